package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One floating damage number: its value (0 for a miss), digit strip, phase, start time,
 * critical flag, glyph image and glyph size.
 */
public final class DamageNumber {
    /**
     * Every field keeps its Java default, 0, false or null, until a caller sets it.
     */
    public int digitSet;
    public long startTime;
    public int phase;
    public int value;
    public boolean critical;
    public Image image;
    public int width;
    public int height;
}
