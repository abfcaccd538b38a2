/*
 * Base for world objects with a pixel position and a layer; subclasses supply drawing, updating
 * and teardown, and tile coordinates divide the position by the current map's tile size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteNode {
    public int posX;
    public int posY;
    public int layer;

    public abstract void render(Graphics graphics);

    public abstract void update();

    public abstract void removeFromWorld();

    public abstract void dispose();

    public final int getTileX() {
        return this.posX / GameScreen.map.tileSize;
    }

    public final int getTileY() {
        return this.posY / GameScreen.map.tileSize;
    }
}
