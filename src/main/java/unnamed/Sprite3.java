/*
 * Draws one UI element in one of three ways, by type. Type 0 fills a rectangle using imageId as
 * the RGB colour, type 1 copies a frame cut from a shared UI image, and type 2 hands off to an
 * Animation bound by bindAnimation. For type 1, imageId packs the image id in its high 16 bits and
 * the frame id in its low 16, so 0x00050003 names frame 3 of /ui/5. load must run before drawing.
 * Images, their use counts and frame tables are cached in Menu's shared tables, keyed by image id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite3 {
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public byte type;
    public byte transform;
    public int imageId;
    public int state;
    private Image image;
    private short srcX;
    private short srcY;
    private short srcW;
    private short srcH;
    public Animation animation;

    public final void load() {
        this.image = getImage(new Integer(imageId >> 16));
        selectFrame(imageId & 0xffff);
    }

    /**
     * Every call counts one more user. A cache hit increments countTable; a miss loads /ui/<id>
     * and sets the count to 1.
     */
    public static Image getImage(Integer imgId) {
        Image img = null;
        if (Menu.imageTable.containsKey(imgId)) {
            img = (Image) Menu.imageTable.get(imgId);
            int refCount = ((Integer) Menu.countTable.get(imgId)).intValue();
            Menu.countTable.put(imgId, new Integer(refCount + 1));
        } else {
            StringBuffer path = new StringBuffer();
            path.append("/ui/");
            path.append(imgId.intValue());
            img = Utils.loadImage(path.toString(), false);
            Menu.imageTable.put(imgId, img);
            Menu.countTable.put(imgId, new Integer(1));
        }
        return img;
    }

    /**
     * Reads /ui/<id>.bin: an ignored short, a count byte, then per frame an id byte, x and y
     * shorts, and width and height as unsigned bytes. Only a successful read is cached, so after
     * an IOException a later call tries the file again.
     */
    private static short[][] getFrameTable(Integer imgId) {
        short[][] table = null;
        if (Menu.frameTable.containsKey(imgId)) {
            table = (short[][]) Menu.frameTable.get(imgId);
        } else {
            try {
                StringBuffer path = new StringBuffer();
                path.append("/ui/");
                path.append(imgId.intValue());
                path.append(".bin");
                DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path.toString()));
                in.readShort();
                byte count = in.readByte();
                table = new short[count][5];
                for (int i = 0; i < count; i++) {
                    table[i][0] = in.readByte();
                    table[i][1] = in.readShort();
                    table[i][2] = in.readShort();
                    table[i][3] = (short) in.readUnsignedByte();
                    table[i][4] = (short) in.readUnsignedByte();
                }
                in.close();
                Menu.frameTable.put(imgId, table);
            } catch (IOException e) {
                e.printStackTrace();
                table = null;
            }
        }
        return table;
    }

    /**
     * If no row matches, the previous source rectangle is kept, which is all zeros on a new
     * object.
     */
    private void selectFrame(int frameId) {
        short[][] table = getFrameTable(new Integer(imageId >> 16));
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == frameId) {
                this.srcX = table[i][1];
                this.srcY = table[i][2];
                this.srcW = table[i][3];
                this.srcH = table[i][4];
                break;
            }
        }
    }

    /**
     * Takes a plain image id rather than a packed one. Returns an all-zero rectangle when the
     * frame id is not found.
     */
    public final short[] getRect(int imgId, int frameId) {
        short[] rect = new short[4];
        short[][] table = getFrameTable(new Integer(imgId));
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == frameId) {
                rect[0] = table[i][1];
                rect[1] = table[i][2];
                rect[2] = table[i][3];
                rect[3] = table[i][4];
                break;
            }
        }
        return rect;
    }

    public final void bindAnimation() {
        // Only the low 16 bits of imageId are used as the UI element id.
        this.animation = GameDataLoader.getUiElement((short) this.imageId);
        // The element's offset and size are copied onto the animation; paint then receives only
        // the base position.
        this.animation.offsetX = this.offsetX;
        this.animation.offsetY = this.offsetY;
        this.animation.width = this.width;
        this.animation.height = this.height;
    }

    public final void draw(Graphics g, int baseX, int baseY) {
        switch (this.type) {
            case 0:
                g.setColor(this.imageId);
                g.fillRect(baseX + this.offsetX, baseY + this.offsetY, this.width, this.height);
                break;
            case 1:
                Utils.drawFrame(g, this.image, baseX + this.offsetX, baseY + this.offsetY, this.srcX, this.srcY, this.srcW, this.srcH, this.transform);
                break;
            case 2:
                this.animation.paint(g, baseX, baseY, this.state);
                break;
        }
    }

    /**
     * Only type 2 has an animation to advance; other types return at once.
     */
    public final void updateAnimation() {
        if (this.type != 2) {
            return;
        }
        this.animation.update(this.state);
    }
}
