/*
 * Draws black screen transitions on a 240x320 display, keeping all state in static fields so only
 * one transition runs at a time. start chooses a mode and direction and sets up the cells, update
 * advances them once per frame until done is set, and paint fills the covered area each frame
 * until then. Direction 0 grows the black shapes from nothing, and direction 1 shrinks them from
 * full size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition {
	// 0: no check
	// 1: xoa dong
	// 2: xoa doc
	// 3: xoa ngang
	// 4: thu phong
	// 5: xuay chong

	public static int mode;
	public static int dir;
	public static int offset;
	public static boolean done;
	public static int limit;
	public static int tick;
	public static int cols;
	public static int rows;
	public static int[][] cells;
	/**
	 * Grid pitch in pixels. With 16, the grid has 16 columns and 21 rows, counting one extra
	 * beyond each screen edge.
	 */
	public static int cellSize = 16;

	public static void start(int mode, int dir, int offset, int limit) {
		Transition.mode = mode;
		Transition.dir = dir;
		Transition.cols = 0;
		Transition.rows = 0;
		// Mode 2 keeps one row of strip widths and mode 3 one row of strip heights, while modes 4
		// and 5 keep a full grid of square sides.
		switch (Transition.mode) {
			case 1:
				Transition.offset = offset;
				Transition.limit = limit;
				break;
			case 2:
				Transition.cols = 240 / Transition.cellSize + 1;
				Transition.cells = new int[1][Transition.cols];
				for (int i = 0; i < Transition.cols; i++) {
					switch (Transition.dir) {
						case 0:
							Transition.cells[0][i] = 0;
							break;
						case 1:
							Transition.cells[0][i] = Transition.cellSize;
							break;
					}
				}
				break;
			case 3:
				Transition.rows = 320 / Transition.cellSize + 1;
				Transition.cells = new int[1][Transition.rows];
				for (int i = 0; i < Transition.rows; i++) {
					switch (Transition.dir) {
						case 0:
							Transition.cells[0][i] = 0;
							break;
						case 1:
							Transition.cells[0][i] = Transition.cellSize;
							break;
					}
				}
				break;
			case 4:
			case 5:
				Transition.cols = 240 / Transition.cellSize + 1;
				Transition.rows = 320 / Transition.cellSize + 1;
				Transition.cells = new int[Transition.cols][Transition.rows];
				for (int i = 0; i < Transition.cols; i++) {
					for (int j = 0; j < Transition.rows; j++) {
						switch (Transition.dir) {
							case 0:
								Transition.cells[i][j] = 0;
								break;
							case 1:
								Transition.cells[i][j] = Transition.cellSize;
								break;
						}
					}
				}
				break;
		}
		Transition.done = false;
		tick = 0;
	}

	public static void update() {
		// Mode 0 never advances and never sets done.
		if (Transition.done || Transition.mode == 0) {
			return;
		}
		tick++;
		switch (Transition.mode) {
			case 1:
				switch (Transition.dir) {
					case 0:
						// done is checked before the step, so one more 6-pixel step is applied
						// after offset reaches limit.
						if (offset >= limit)
							done = true;
						offset += 6;
						break;
					case 1:
						offset -= 6;
						if (offset <= limit)
							done = true;
						break;
				}
				break;
			case 2:
				// Strip i starts changing only once tick >> 1 exceeds i, which gives a wave. For
				// direction 0, the last of the 16 strips starts at tick 32, reaches 16 at tick 39,
				// and done is set on tick 40.
				for (int i = 0; i < tick >> 1 && i < cols; i++) {
					switch (Transition.dir) {
						case 0:
							if (cells[0][cols - 1] >= cellSize)
								done = true;
							Transition.cells[0][i] += 2;
							break;
						case 1:
							Transition.cells[0][i] -= 2;
							if (cells[0][cols - 1] <= 0)
								done = true;
							break;
					}
				}
				break;
			case 3:
				for (int i = 0; i < tick >> 1 && i < rows; i++) {
					switch (Transition.dir) {
						case 0:
							if (cells[0][rows - 1] >= cellSize)
								done = true;
							Transition.cells[0][i] += 2;
							break;
						case 1:
							Transition.cells[0][i] -= 2;
							if (cells[0][rows - 1] <= 0)
								done = true;
							break;
					}
				}
				break;
			case 4:
			case 5:
				for (int i = 0; i < tick >> 1 && i < cols; i++) {
					// A cell moves only when both its column and row index are below tick >> 1, so
					// the wave spreads diagonally from the top-left corner.
					for (int j = 0; j < tick >> 1 && j < rows; j++) {
						switch (Transition.dir) {
							case 0:
								if (cells[cols - 1][rows - 1] >= cellSize)
									done = true;
								Transition.cells[i][j] += 2;
								break;
							case 1:
								Transition.cells[i][j] -= 2;
								if (cells[cols - 1][rows - 1] <= 0)
									done = true;
								break;
						}
					}
				}
				break;
		}
	}

	public static void paint(Graphics g) {
		if (Transition.done)
			return;
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		switch (Transition.mode) {
			case 0:
				// Mode 0 keeps the whole screen black for as long as it is set, because update
				// never finishes it.
				g.fillRect(0, 0, 240, 320);
				break;
			case 1:
				g.fillRect(0, 0, 240, Transition.offset);
				g.fillRect(0, 320 - Transition.offset, 240, Transition.offset);
				break;
			case 2:
				for (int i = 0; i < Transition.cols; i++) {
					g.fillRect(i * Transition.cellSize, 0, Transition.cells[0][i], 320);
				}
				break;
			case 3:
				for (int i = 0; i < Transition.rows; i++) {
					g.fillRect(0, i * Transition.cellSize, 240, Transition.cells[0][i]);
				}
				break;
			case 4:
				for (int i = 0; i < Transition.cols; i++) {
					for (int j = 0; j < Transition.rows; j++) {
						// Each square is centred on its grid point with side cells[i][j], so a
						// full size of 16 covers the gaps between neighbours.
						g.fillRect(i * Transition.cellSize - Transition.cells[i][j] / 2,
								j * Transition.cellSize - Transition.cells[i][j] / 2, cells[i][j], cells[i][j]);
					}
				}
				break;
			case 5:
				for (int i = 0; i < Transition.cols; i++) {
					for (int j = 0; j < Transition.rows; j++) {
						g.fillRoundRect(i * Transition.cellSize - Transition.cells[i][j] / 2,
								j * Transition.cellSize - Transition.cells[i][j] / 2, cells[i][j], cells[i][j], 5, 5);
					}
				}
				break;
		}
	}
}
