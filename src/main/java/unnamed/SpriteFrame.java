/*
 * Holds one animation frame: a list of AnimSprite parts drawn at one origin, a display duration,
 * and parallel arrays of id-tagged rectangles (partIds, partX, partY, partW, partH). read fills it
 * from a stream, copy builds a separate duplicate, and draw paints the parts. release drops the
 * frame's arrays, while releaseParts releases each part but keeps the array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame {
    private AnimSprite[] parts;
    public byte[] partIds;
    public short[] partX;
    public short[] partY;
    public short[] partW;
    public short[] partH;
    public short duration;

    /**
     * Each part is duplicated through AnimSprite.copy and each array is newly made. This must run
     * before release, which nulls the source arrays.
     */
    public final SpriteFrame copy() {
        SpriteFrame copy = new SpriteFrame();
        int len = this.parts.length;
        copy.parts = new AnimSprite[len];
        for (int i = 0; i < copy.parts.length; i++) {
            copy.parts[i] = this.parts[i].copy();
        }
        len = this.partIds.length;
        copy.partIds = new byte[len];
        copy.partX = new short[len];
        copy.partY = new short[len];
        copy.partW = new short[len];
        copy.partH = new short[len];
        for (int i = 0; i < len; i++) {
            copy.partIds[i] = this.partIds[i];
            copy.partX[i] = this.partX[i];
            copy.partY[i] = this.partY[i];
            copy.partW[i] = this.partW[i];
            copy.partH[i] = this.partH[i];
        }
        copy.duration = this.duration;
        return copy;
    }

    public final void release() {
        this.parts = null;
        this.partIds = null;
        this.partX = null;
        this.partY = null;
        this.partW = null;
        this.partH = null;
    }

    /**
     * Parts are painted in array order, so later parts cover earlier ones.
     */
    public final void draw(Graphics g, int x, int y, int flipMode) {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].draw(g, x, y, flipMode);
        }
    }

    /**
     * Stream order: a duration short, a part count byte, each part's own data, a rectangle count
     * byte, then per rectangle an id byte and four shorts for x, y, width and height.
     */
    public final void read(DataInputStream in) throws IOException {
        this.duration = in.readShort();
        this.parts = new AnimSprite[in.readByte()];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new AnimSprite();
            this.parts[i].read(in);
        }
        int count = in.readByte();
        this.partIds = new byte[count];
        this.partX = new short[count];
        this.partY = new short[count];
        this.partW = new short[count];
        this.partH = new short[count];
        for (int i = 0; i < count; i++) {
            this.partIds[i] = in.readByte();
            this.partX[i] = in.readShort();
            this.partY[i] = in.readShort();
            this.partW[i] = in.readShort();
            this.partH[i] = in.readShort();
        }
    }

    /**
     * Restores the part images from the cache.
     */
    public final void restoreParts() {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].restoreImage();
        }
    }

    /**
     * Releases every part.
     */
    public final void releaseParts() {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].release();
        }
    }
}
