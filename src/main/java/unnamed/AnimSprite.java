package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame region of a shared image; images and frame tables are cached in Sprite2 with
 * reference counts.
 */
public final class AnimSprite {

	/** image id */
	private int imageId;

	/** frame id, looked up in the frame table */
	private byte frameId;

	/** x/y in the image */
	private short srcX;
	private short srcY;

	/** width and height of the sprite */
	private short width;
	private short height;

	/** drawing offset */
	private short offsetX;
	private short offsetY;

	/** drawRegion transform */
	private byte transform;

	private Image image;

	public final AnimSprite copy() {
		AnimSprite s = new AnimSprite();
		s.imageId = imageId;
		s.frameId = frameId;
		s.srcX = srcX;
		s.srcY = srcY;
		s.width = width;
		s.height = height;
		s.offsetX = offsetX;
		s.offsetY = offsetY;
		s.transform = transform;
		s.image = image;
		return s;
	}

	public final void draw(Graphics graphics, int posX, int posY, int flipMode) {
		if (image == null)
			return;
		int drawX = posX + offsetX;
		int drawY = posY + offsetY;
		byte rotation = transform;

		switch (flipMode) {
			case 0:
				// Flipping maps the rotation through symmetryTable; rotations 4 and above swap
				// width and height, so the mirrored extent uses the other side.
				rotation = (byte) GameData.symmetryTable[transform][2];
				short mirrorX = width;
				if (rotation >= 4)
					mirrorX = height;
				// Mirrors the offset about posX so the frame ends where it started; for example,
				// offsetX 3 and width 10 put it at posX-13.
				drawX = posX - (offsetX + mirrorX);
				break;
			case 1:
				rotation = (byte) GameData.symmetryTable[transform][1];
				short mirrorY = height;
				if (rotation >= 4)
					mirrorY = width;

				drawY = posY - (offsetY + mirrorY);
				break;
		}

		Utils.drawFrame(graphics, image, drawX, drawY, srcX, srcY, width,
				height, rotation);
	}

	/**
	 * Reads the part and loads its image.
	 */
	public final void read(DataInputStream in) throws IOException {
		// selectFrame needs imageId already set, since it loads that id's frame table.
		imageId = in.readUnsignedByte();
		image = loadImage(new Integer(imageId));
		frameId = in.readByte();
		selectFrame(frameId);
		offsetX = in.readShort();
		offsetY = in.readShort();
		transform = in.readByte();
	}

    /**
     * Reloads the image from the cache without changing its reference count.
     */
    public final void restoreImage() {
        image = (Image) Sprite2.images.get(new Integer(imageId));
    }

    /**
     * Every call adds one reference; each must be matched by a release.
     */
    private Image loadImage(Integer id) {
		image = null;
		if (Sprite2.images.containsKey(id)) {
			image = (Image) Sprite2.images.get(id);
			int count = ((Integer) Sprite2.refCounts.get(id)).intValue();
			Sprite2.refCounts.put(id, new Integer(count + 1));
		} else {
			StringBuffer path = new StringBuffer();
			path.append("/ani/").append(id.intValue());
			image = Utils.loadImage(path.toString(), false);
			Sprite2.images.put(id, image);
			Sprite2.refCounts.put(id, new Integer(1));
		}
		return image;
	}

	/**
	 * Frame file: a skipped short, a frame count, then per frame an id byte and x, y, width and
	 * height shorts.
	 */
	private static short[][] loadFrames(Integer id) {
		DataInputStream in = null;
		short[][] table = null;
		if (Sprite2.frameTables.containsKey(id)) {
			return (short[][]) Sprite2.frameTables.get(id);
		}
		try {
			StringBuffer path = new StringBuffer();
			path.append("/ani/").append(id.intValue()).append(".bin");
			in = new DataInputStream("".getClass().getResourceAsStream(
					path.toString()));
			in.readShort();
			int nFrames = in.readUnsignedByte();
			table = new short[nFrames][5];
			for (int i = 0; i < nFrames; i++) {
				table[i][0] = in.readByte();
				table[i][1] = in.readShort();
				table[i][2] = in.readShort();
				table[i][3] = in.readShort();
				table[i][4] = in.readShort();
			}
			in.close();

			Sprite2.frameTables.put(id, table);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (IOException closeError) {
			}
			return null;
		}

		return table;
	}

	/**
	 * If no frame matches wantedId, or the frame table could not be read, the source rectangle
	 * keeps its previous values.
	 */
	private void selectFrame(byte wantedId) throws IOException {
		short[][] table = loadFrames(new Integer(imageId));
		for (int i = 0; table != null && i < table.length; i++) {
			if (table[i][0] == wantedId) {
				srcX = table[i][1];
				srcY = table[i][2];
				width = table[i][3];
				height = table[i][4];
				break;
			}
		}
	}

	/**
	 * On the last reference, drops the image, count and frame table together.
	 */
	public final void release() {
		Integer id = new Integer(imageId);
		Integer refs = (Integer) Sprite2.refCounts.get(id);
		if (refs != null) {
			int count = refs.intValue();
			count--;
			if (count <= 0) {
				Sprite2.refCounts.remove(id);
				Sprite2.images.remove(id);
				Sprite2.frameTables.remove(id);
			} else {
				Sprite2.refCounts.put(id, new Integer(count));
			}
		}
	}
}
