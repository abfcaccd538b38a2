/*
 * Decorative map cells read from the map stream, each carrying an image, a transform and a map
 * position. Images come from a static cache keyed by image id, so cells that share an id share one
 * Image. render converts the stored position to screen space using the current camera and skips
 * cells wholly outside the 240x320 view. Which list the cell lives in depends on layer2, and
 * removeFromWorld uses the same test as GameMap.loadMap to take it out again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellObject extends SpriteNode {
    /**
     * Shared by every cell. GameMap.unloadMap clears it, so images are only reused within one map.
     */
    public static Hashtable imageCache = new Hashtable();
    private byte transform;
    public byte layer2;
    public Image image;
    public int drawX;
    public int drawY;
    public int imageWidth;
    public int imageHeight;

    /**
     * Returns the cached image when present; otherwise it loads the resource "/cell/<id>" and
     * caches it. For example, id 7 loads "/cell/7".
     */
    private static Image loadImage(Integer id) throws IOException {
        Image image;
        if (imageCache.containsKey(id)) {
            image = (Image)imageCache.get(id);
        } else {
            StringBuffer path = new StringBuffer();
            path.append("/cell/");
            path.append(id.intValue());
            image = Utils.loadImage(path.toString(), false);
            imageCache.put(id, image);
        }

        return image;
    }

    public CellObject(DataInputStream in) throws IOException {
        short imageId = in.readShort();
        this.image = loadImage(new Integer(imageId));
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
        this.transform = in.readByte();
        this.layer2 = in.readByte();
        in.readByte();
        this.posX = in.readShort();
        this.posY = in.readShort();
        // posY is kept at the cell's bottom edge, so that GameMap.insertSorted orders cells by
        // their base. render subtracts imageHeight again to get the top.
        this.posY += this.imageHeight;
        in.readShort();
        in.readShort();
    }

    public final void render(Graphics g) {
        if (this.image != null) {
            this.drawX = this.posX - GameScreen.map.cameraX;
            this.drawY = this.posY - GameScreen.map.cameraY - this.imageHeight;
            // Cull test against the 240x320 view. With imageWidth 32, a drawX of -32 puts the
            // right edge at 0, so the cell is skipped; a drawX of -31 is drawn.
            if (this.drawX + this.imageWidth <= 0 || this.drawY + this.imageHeight <= 0 || this.drawX >= 240 || this.drawY >= 320) {
                return;
            }

            Utils.drawFrame(g, this.image, this.drawX, this.drawY + GameCanvas2.letterboxHeight, 0, 0, this.imageWidth, this.imageHeight, this.transform);
        }

    }

    public final void update() {
    }

    /**
     * layer2 0 cells were put into GameScreen.mapNodes by GameMap.loadMap, and all others into
     * GameMap.dynamicCells.
     */
    public final void removeFromWorld() {
        if (this.layer2 == 0) {
            GameScreen.mapNodes.removeElement(this);
        } else {
            GameMap.dynamicCells.removeElement(this);
        }

    }

    public final void dispose() {
    }
}
