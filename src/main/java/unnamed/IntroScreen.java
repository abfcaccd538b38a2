/*
 * Plays a four-page story intro in which each page shows a sprite and a wrapped caption under a
 * full-screen black overlay. The overlay fades out, the page holds, and the overlay fades back to
 * black before the next page. setScene(0) must run first: it loads the page sprites and builds the
 * opaque 240x320 overlay in pixels. update then drives tick, which advances page and step, and
 * render paints through drawScene. The overlay's per-pixel alpha is the fade state shared by
 * fadeImage, tick and drawScene. The checked key, or the last page ending, sets startMode to 1 and
 * switches to screen 22.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {
    private long startTime;
    private Image buffer;
    private int[] pixels;
    /**
     * Indexes both pageSprites and storyLines. It only grows after a step-2 fade, which page 3
     * never reaches, so it stays within 0 to 3.
     */
    private int page = 0;
    /**
     * Step 0 fades the overlay out, step 1 holds the page, and step 2 fades the overlay back in.
     */
    private int step = 0;
    private Sprite2[] pageSprites;
    private String[] storyLines;
    /**
     * Vertical anchor for the page: with 145 the sprite is drawn at y 175 and the first caption
     * line at y 215.
     */
    private int textY;

    public IntroScreen() {
        this.storyLines = new String[]{"Công nguyên năm 979, Liêu quốc xâm chiếm Trung Nguyên, sinh linh oán thán, dân bất liêu sinh", "Tống Thái Tông tức giận, phái Dương Đại cùng 8 con trai trấn thủ biên cương", "Dương Gia Tướng đến, Liêu quân nghe tin đã sợ mất mật, nhất thời không dám coi thường Trung Nguyên", "Nhưng tiệc vui chóng tàn, Liêu quốc phái Hô Diên bố trí mai phục, Dương Gia Tướng trung liệt bị quân địch bao vây..."};
        this.textY = 145;
    }

    public final void setScene(int scene) {
        switch (scene) {
            case 0:
                this.pageSprites = new Sprite2[4];
                this.pageSprites[0] = GameDataLoader.getSprite((short) 230, false);
                this.pageSprites[1] = GameDataLoader.getSprite((short) 231, false);
                this.pageSprites[2] = GameDataLoader.getSprite((short) 232, false);
                this.pageSprites[3] = GameDataLoader.getSprite((short) 233, false);
                this.page = 0;
                this.step = 0;
                // The buffer is filled black only so getRGB yields a black pixel array whose alpha
                // is 255 everywhere, since a mutable image is opaque; step 0 fades that alpha
                // down.
                this.buffer = Image.createImage(240, 320);
                Graphics g = this.buffer.getGraphics();
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // 240 times 320 is 76800, one int per screen pixel.
                this.pixels = new int[76800];
                this.buffer.getRGB(this.pixels, 0, 240, 0, 0, 240, 320);
                GameCanvas2.playerControl = false;
                return;
            default:
                return;
        }
    }

    /**
     * Moves every pixel's alpha by 9 per call in the given direction, clamped to 0..255, and keeps
     * the colour bits. It returns true while any pixel was short of the end value. From 255, 28
     * calls reach 3, the 29th clamps to 0, and the 30th returns false; fading in from 0 takes the
     * same count.
     */
    private static boolean fadeImage(int[] pixels, int direction) {
        boolean changed = false;
        int alpha = 0;
        int newAlpha = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift keeps alpha in 0..255, because a set top bit makes the int
            // negative.
            alpha = (pixels[i] & 0xFF000000) >>> 24;
            newAlpha = alpha + (direction * 9);
            if (direction > 0) {
                if (alpha < 255) {
                    if (newAlpha > 255) {
                        newAlpha = 255;
                    }
                    pixels[i] = (newAlpha << 24) | (pixels[i] & 0x00FFFFFF);
                    changed = true;
                }
            } else if (alpha > 0) {
                if (newAlpha < 0) {
                    newAlpha = 0;
                }
                pixels[i] = (newAlpha << 24) | (pixels[i] & 0x00FFFFFF);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Page 3 is played with argument 1, either when it has just started or while isFinished is
     * false, so tick can tell when it ends. Other pages are played with -1 on every call.
     */
    private void playPageSprite(boolean pageStarted) {
        switch (this.page) {
            case 3:
                if (pageStarted) {
                    this.pageSprites[this.page].play(1);
                    return;
                } else if (!this.pageSprites[this.page].isFinished()) {
                    this.pageSprites[this.page].play(1);
                    return;
                } else {
                    return;
                }
            default:
                this.pageSprites[this.page].play(-1);
                return;
        }
    }

    /**
     * Advances the intro by one frame. When update calls it on screen 31, the first check sends
     * the game to screen 3 instead.
     */
    private void tick() {
        if (GameState.currentScreen != 15) {
            GameState.setScreen(3);
            return;
        }
        // The key is checked before the step logic, so skipping also works in the middle of a
        // fade.
        if (GameCanvas2.isPressed(524288)) {
            GameState.startMode = 1;
            GameState.setScreen(22);
            return;
        }
        switch (this.step) {
            case 0:
                if (fadeImage(this.pixels, -1)) {
                    playPageSprite(false);
                    return;
                } else {
                    this.step++;
                    // The hold timer starts only after the fade-out completes, so fade time is not
                    // counted.
                    this.startTime = System.currentTimeMillis();
                    return;
                }
            case 1:
                // The last page ends when its sprite finishes or 7000 ms pass. Either break leaves
                // the switch for the exit code below; earlier pages just hold for 5000 ms.
                if (this.page >= 3) {
                    if (this.pageSprites[this.page].isFinished()) {
                        break;
                    } else if (System.currentTimeMillis() - this.startTime <= 7000) {
                        playPageSprite(false);
                        return;
                    } else {
                        break;
                    }
                } else if (System.currentTimeMillis() - this.startTime > 5000) {
                    this.step++;
                    this.startTime = 0;
                    return;
                } else {
                    playPageSprite(false);
                    return;
                }
            case 2:
                if (fadeImage(this.pixels, 1)) {
                    playPageSprite(false);
                    return;
                } else {
                    // Step is reset before page grows so the new page starts with a fade-out.
                    // Passing true starts page 3's single play at once.
                    this.step = 0;
                    this.page++;
                    playPageSprite(true);
                    return;
                }
            default:
                return;
        }
        // Reached only through a break from step 1 on the last page.
        GameState.startMode = 1;
        GameState.setScreen(22);
    }

    public final void update() {
        switch (GameState.currentScreen) {
            case 15:
                tick();
                return;
            case 31:
                tick();
                return;
            default:
                return;
        }
    }

    private void drawScene(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.pageSprites[this.page].draw(g, 120, this.textY + 30);
        // Captions wrap to the screen width minus twice the left margin. For example, with
        // nameWidth 6 the wrap width is 216 and x is 12.
        String[] lines = Utils.wrapText(GameData.font, this.storyLines[this.page], 240 - ((GameData.nameWidth * 2) * 2));
        for (int i = 0; i < lines.length; i++) {
            Utils.drawString(g, lines[i], GameData.nameWidth * 2, (GameData.fontHeight * i) + this.textY + 70, 0, 16777215);
        }
        // The overlay is drawn only during the fades, so in step 1 the page shows unobscured.
        switch (this.step) {
            case 0:
            case 2:
                g.drawRGB(this.pixels, 0, 240, 0, 0, 240, 320, true);
                break;
        }
        Utils.drawString(g, "Bỏ qua", 240 - (GameData.nameWidth * 2) - 5, (320 - GameData.fontHeight) - 5, 0, 16711680);
    }

    /**
     * Only screen 15 is painted, although update also ticks on screen 31.
     */
    public final void render(Graphics g) {
        switch (GameState.currentScreen) {
            case 15:
                drawScene(g);
                return;
            default:
                return;
        }
    }

    /**
     * setScene(0) must have run first, since pageSprites is walked directly. Each sprite's cache
     * entry, keyed by its animId as text, is removed before the sprite is released.
     */
    public final void dispose() {
        this.buffer = null;
        this.pixels = null;
        for (int i = 0; i < this.pageSprites.length; i++) {
            String key = String.valueOf(this.pageSprites[i].animId);
            GameDataLoader.spriteCache.remove(key);
            this.pageSprites[i].release();
            this.pageSprites[i] = null;
        }
        this.pageSprites = null;
        this.storyLines = null;
    }
}
