/*
 * Records what one paint of the game's canvas draws. This Graphics subclass wraps the Graphics of
 * an off-screen image: read() paints the canvas into a fresh 240x320 image through a recorder, and
 * every string drawn lands in its list together with its translated anchor point. all() joins
 * those strings for contains() checks, and rgb() paints into its own image and reads back a single
 * pixel. Each call paints anew from the current game state. A recorder lives for one paint only,
 * so no results are carried from one call to the next.
 */
package unnamed;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What one paint of the game's canvas shows, as a player would see it: the strings it draws (each
 * with the point it is drawn at) and the colour of a pixel. Drawing goes to an off-screen image.
 */
final class Screen extends Graphics {
    /** One drawn string and its anchor point. */
    static final class Text {
        final String text;
        /**
         * Image coordinates: the anchor point plus the translation in force at draw time, so
         * drawString at (10, 5) after translate(20, 30) records 30,35; the anchor flags themselves
         * are not kept.
         */
        final int x, y;

        Text(String text, int x, int y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            // For example "Ngựa@30,35", the string, then its recorded point.
            return text + "@" + x + "," + y;
        }
    }

    /**
     * The image's own Graphics; translation, clip, colour and font state all live here, which is
     * why drawString reads the translation back from it.
     */
    private final Graphics g;
    /**
     * One entry per drawn string in drawing order, characters and substrings included.
     */
    private final List<Text> texts = new ArrayList<>();

    /**
     * Only read() makes a recorder; rgb() paints through a plain image Graphics and records
     * nothing.
     */
    private Screen(Graphics g) {
        this.g = g;
    }

    /** Paints the canvas once and returns what it wrote. */
    static List<Text> read() {
        // A new image on each call, so nothing from an earlier paint shows through; the pixels are
        // thrown away and only the texts are returned.
        Screen recorder = new Screen(Image.createImage(240, 320).getGraphics());
        paint(recorder);
        return recorder.texts;
    }

    /**
     * The canvas's paint, called through a method handle: Method.invoke, repeated, makes the JVM
     * generate an accessor class, which MicroEmulator's MIDlet class loader cannot load.
     */
    private static void paint(Graphics g) {
        // The canvas is read from GameState's static field on every call, so each paint shows the
        // canvas in use right now.
        Object canvas = Midlet.get("unnamed.GameState", "canvas");
        try {
            // publicLookup only finds the method if the canvas class and its paint(Graphics) are
            // public.
            MethodHandles.publicLookup().findVirtual(canvas.getClass(), "paint",
                    MethodType.methodType(void.class, Graphics.class)).invoke(canvas, g);
        } catch (Throwable e) {
            // Anything paint throws, checked or not, comes back unchecked, so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The colour (0xRRGGBB) of the pixel at (x, y) after one paint. */
    static int rgb(int x, int y) {
        // (x, y) must lie inside 0..239 by 0..319, or getRGB rejects the region.
        Image image = Image.createImage(240, 320);
        paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB returns 0xAARRGGBB; the mask drops the alpha, e.g. 0xFF336699 becomes 0x336699.
        return pixel[0] & 0xFFFFFF;
    }

    /** All strings drawn in one paint, joined with newlines. */
    static String all() {
        StringBuilder b = new StringBuilder();
        // read() paints again here, so the text reflects the game at this moment; a trailing
        // newline after each string keeps separate strings from joining into a false match.
        for (Text t : read()) {
            b.append(t.text).append('\n');
        }
        return b.toString();
    }

    @Override
    public void drawString(String s, int x, int y, int anchor) {
        // Recorded first and then drawn, so the image gets the same pixels a real paint would.
        texts.add(new Text(s, x + g.getTranslateX(), y + g.getTranslateY()));
        g.drawString(s, x, y, anchor);
    }

    @Override
    public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
        // Turned into the substring it covers, e.g. ("Hello", 1, 3) records "ell", and then goes
        // through drawString so it is recorded and drawn exactly once.
        drawString(s.substring(offset, offset + len), x, y, anchor);
    }

    @Override
    public void drawChar(char c, int x, int y, int anchor) {
        // A single character is recorded as a one-character string at its own point.
        drawString(String.valueOf(c), x, y, anchor);
    }

    @Override
    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        // Like drawSubstring: only the chars from offset to offset + length are recorded.
        drawString(new String(data, offset, length), x, y, anchor);
    }

    // Everything else goes to the off-screen image's own Graphics.
    @Override public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    @Override public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
    @Override public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    @Override public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    @Override public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    @Override public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    @Override public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
    @Override public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    @Override public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    @Override public int getBlueComponent() { return g.getBlueComponent(); }
    @Override public int getClipHeight() { return g.getClipHeight(); }
    @Override public int getClipWidth() { return g.getClipWidth(); }
    @Override public int getClipX() { return g.getClipX(); }
    @Override public int getClipY() { return g.getClipY(); }
    @Override public int getColor() { return g.getColor(); }
    @Override public Font getFont() { return g.getFont(); }
    @Override public int getGrayScale() { return g.getGrayScale(); }
    @Override public int getGreenComponent() { return g.getGreenComponent(); }
    @Override public int getRedComponent() { return g.getRedComponent(); }
    @Override public int getStrokeStyle() { return g.getStrokeStyle(); }
    @Override public int getTranslateX() { return g.getTranslateX(); }
    @Override public int getTranslateY() { return g.getTranslateY(); }
    @Override public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    @Override public void setColor(int rgb) { g.setColor(rgb); }
    @Override public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
    @Override public void setFont(Font font) { g.setFont(font); }
    @Override public void setGrayScale(int v) { g.setGrayScale(v); }
    @Override public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
    /**
     * The translation is applied to g, where drawString reads it back to record image coordinates.
     */
    @Override public void translate(int x, int y) { g.translate(x, y); }
    @Override public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int anchor) { g.drawRegion(src, x, y, w, h, t, dx, dy, anchor); }
    @Override public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) { g.drawRGB(rgb, off, scan, x, y, w, h, alpha); }
    @Override public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
    @Override public void copyArea(int x, int y, int w, int h, int dx, int dy, int anchor) { g.copyArea(x, y, w, h, dx, dy, anchor); }
    @Override public int getDisplayColor(int rgb) { return g.getDisplayColor(rgb); }
}
