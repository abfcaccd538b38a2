package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holder for an icon image with its position, size, visibility and timestamp.
 */
public final class ImageSlot {
    public int typeId;
    public long timestamp;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    public Image icon;
    public int width;
    public int height;
}
