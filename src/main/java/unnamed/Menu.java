/*
 * Builds a positioned panel from a binary stream and drives it each frame. The constructor reads
 * five header shorts and a list of item records, then calls layout to place the panel on a 240x320
 * screen by its type code. update recomputes a vertical slide offset and visibility from game
 * state and advances item animations. paint clips to the panel, draws the items shifted by that
 * offset, and for list types draws a paged name list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Menu {
	public static Hashtable imageTable = new Hashtable();
	public static Hashtable frameTable = new Hashtable();
	public static Hashtable countTable = new Hashtable();

	public int type;
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * baseX and baseY keep the position read from the stream, because layout may overwrite x and
	 * y.
	 */
	public int baseX;
	public int baseY;
	private Sprite3[] items;
	public boolean hidden;
	/**
	 * Slide distances in pixels that persist between frames: index 0 is for type 1, which slides
	 * up, and index 1 is for types 3, 30 and 31, which slide down.
	 */
	private int[] slideStep = new int[2];

	private int slideOffset;

	public Menu(DataInputStream in) {
		try {
			type = in.readShort();
			x = in.readShort();
			y = in.readShort();
			width = in.readShort();
			height = in.readShort();
			baseX = x;
			baseY = y;

			// Item records vary in length: types 2 and 3 carry an extra state int, and type 1
			// loads its image immediately.
			int nItems = in.readUnsignedByte();
			items = new Sprite3[nItems];
			for (int i = 0; i < items.length; i++) {
				items[i] = new Sprite3();
				items[i].offsetX = in.readShort();
				items[i].offsetY = in.readShort();
				items[i].width = in.readShort();
				items[i].height = in.readShort();
				items[i].type = in.readByte();
				items[i].transform = in.readByte();
				items[i].imageId = in.readInt();
				switch (items[i].type) {
					case 1:
						items[i].load();
						break;
					case 2:
						items[i].state = in.readInt();
						items[i].bindAnimation();
						break;
					case 3:
						items[i].state = in.readInt();
						break;
				}
			}

			// Runs only after the whole record is read, because the computed position depends on
			// width and height.
			layout();

		} catch (IOException e) {
			e.printStackTrace();
		}

		slideOffset = 0;
	}

	public final void layout() {
		// Shift binds looser than subtraction, so 240 - width >> 1 centres the panel: a 200-pixel
		// panel gets x = 20. Types not listed keep the x and y read from the stream.
		switch (type) {
			case 1:
				y = GameCanvas2.letterboxHeight;
				return;
			case 2:
				x = 240 - width;
				y = GameCanvas2.letterboxHeight;
				return;
			case 3:
				x = 240 - width >> 1;
				y = 320 - height;
				return;

			case 4:
			case 10:
			case 11:
			case 12:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 74:
				x = 240 - width >> 1;
				y = 320 - height >> 1;
				return;

			case 13:
			case 14:
			case 15:
			case 40:
			case 41:
			case 44:
			case 76:
			case 104:
				x = 240 - width >> 1;
				y = 320 - height >> 1;
				return;
			case 42:
			case 43:
				// The panel moves only when both anchor values are positive; otherwise it stays
				// where it was.
				if (GameScreen.popupAnchorX > 0 && GameScreen.popupAnchorY > 0) {
					x = GameScreen.popupAnchorX;
					y = GameScreen.popupAnchorY;
				}
				return;

			case 75:
				x = 240 - width >> 1;
				y = 320 - height >> 1;
				return;
		}
	}

	public final int getItemWidth(int id) {
		// Returns the width of the first type-2 item whose imageId equals id, or 0 when none
		// matches; getItemHeight works the same way.
		int w = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].type == 2 && items[i].imageId == id) {
				w = items[i].width;
				break;
			}
		}
		return w;
	}

	public final int getItemHeight(int id) {
		int h = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].type == 2 && items[i].imageId == id) {
				h = items[i].height;
				break;
			}
		}
		return h;
	}

	/**
	 * Stores the screen point of the matching type-2 item in GameScreen.popupAnchorX and popupAnchorY;
	 * only ids 21 and 32 are handled.
	 */
	public final void setPopupAnchor(int id) {
		boolean found = false;
		for (int i = 0; i < items.length; i++) {
			if (items[i].type == 2 && items[i].imageId == id) {
				// For id 21, only the item whose state equals the current menu selection counts,
				// and the anchor is its centre. Any other id matches no case, so found stays false
				// and nothing is stored.
				switch (id) {
					case 21:
						if (items[i].state == GameScreen.menuState[GameScreen.menuDepth]) {
							GameScreen.popupAnchorX = x + items[i].offsetX + (items[i].width >> 1);
							GameScreen.popupAnchorY = y + items[i].offsetY + (items[i].height >> 1);
							found = true;
						}
						break;
					case 32:
						short itemX = items[i].offsetX;
						short itemY = items[i].offsetY;
						short itemWidth = items[i].width;
						short itemHeight = items[i].height;
						GameScreen.popupAnchorX = this.x + itemX + itemWidth;
						// Rows are itemHeight+5 apart, counted from the visible scroll start; for
						// example, selection 3 with scroll 1 gives the third row.
						GameScreen.popupAnchorY = this.y + itemY + (itemHeight + 5) * (GameScreen.menuState[GameScreen.menuDepth] - GameScreen.scrollOffset + 1);
						found = true;
						break;
				}
			}
			if (found) {
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		if (hidden) {
			return;
		}
		g.setClip(x, y, width, height);
		for (int i = 0; i < items.length; i++) {
			items[i].draw(g, x, y + slideOffset);
		}

		// Type 104 first draws two labels along the bottom edge of the screen, then shares the
		// list drawing with type 74.
		switch (type) {
			case 104:
				Utils.drawString(g, "Xác nhận", 0, 320 - GameData.fontHeight, 0, 0xFFFFFF);
				Utils.drawString(g, "Trở về", 240 - 2 * GameData.nameWidth, 320 - GameData.fontHeight, 0, 0xFFFFFF);
				// falls through to draw the text list
			case 74:
				// The clip limits output to visibleRows rows, so the loop may run to the end of
				// names while only the current page shows. With visibleRows 6 and listPage 2,
				// drawing starts at name 12 on the first row.
				g.setClip(x + (GameData.nameWidth >> 1), y + (GameData.fontHeight >> 1), width, GameData.visibleRows * GameData.fontHeight);
				for (int i = GameData.listPage * GameData.visibleRows; i < GameState.data.names.length; i++) {
					Utils.drawString(g, GameState.data.names[i],
							x + (GameData.nameWidth >> 1), y + (GameData.fontHeight >> 1) + (i - (GameData.listPage * GameData.visibleRows)) * GameData.fontHeight,
							0, 0xFFFFB600);
				}
				g.setColor(0xFFFFFF);
				g.setClip(x, y, width, height);
				// The page label is one-based, such as 3/5. It is centred horizontally and set
				// fontHeight+5 above the panel's bottom.
				String pageText = "" + (GameData.listPage + 1) + "/" + GameData.listPageCount;
				g.drawString(pageText, x + ((width - GameData.font.stringWidth(pageText)) >> 1), y + height - (GameData.fontHeight + 5), 0);
				break;
		}
	}

	public final void update() {
		// Offset is rebuilt each frame from slideStep, so a panel slides away while the hero is
		// near its edge of the map and eases back afterwards.
		slideOffset = 0;
		switch (type) {
			case 1:
				hidden = false;
				// While letterboxHeight is positive, the panel hides and returns before its items
				// animate.
				if (GameCanvas2.letterboxHeight > 0) {
					hidden = true;
					return;
				}
				if (GameScreen.player.isNearMapEdge(0)) {
					// The step moves by 2 per call toward height, so it can pass an odd height by
					// 1: height 31 ends at 32.
					if (slideStep[0] < height) {
						slideStep[0] += 2;
					}
				} else {
					if (slideStep[0] > 0) {
						slideStep[0] -= 2;
					}
				}
				slideOffset -= slideStep[0];
				break;

			case 2:
				hidden = false;
				if (GameState.playScreen.actionPanel == null) {
					hidden = true;
					break;
				}
				if (GameScreen.actionCost != 0 || GameScreen.actionQuantity != 0) {
					hidden = true;
					break;
				}
				break;

			case 3:
			case 30:
			case 31:
				if (GameScreen.player.isNearMapEdge(1)) {
					if (slideStep[1] < height) {
						slideStep[1] += 2;
					}
				} else {
					if (slideStep[1] > 0) {
						slideStep[1] -= 2;
					}
				}
				slideOffset += slideStep[1];
				break;
		}
		for (int i = 0; i < items.length; i++) {
			items[i].updateAnimation();
		}
	}
}
