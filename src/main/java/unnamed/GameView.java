/*
 * Drives the front-end screens chosen by GameState.currentScreen: 0 intro logos, 1 music prompt, 2
 * popup animation, 3 main menu, 4 about text over the menu. update and paint dispatch on the same
 * screen number. Each stage moves on by calling GameState.setScreen and
 * GameDataLoader.loadResources with the next group. lastTime is shared by the intro timer, the
 * popup and the menu's ad slide, so each stage resets it on entry. Menu resources load lazily in
 * initMenu and are freed by disposeMenu, and the dim overlay built there is also drawn by the
 * about screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {

    private Image[] logos;               // intro logos
    private long lastTime;
    private Image recommendImage;
    /**
     * Source x offset into recommendImage. updateMenuInput flips it between 0 and half the image
     * width every 500 ms, so the two halves show in turn as two frames.
     */
    private int slideOffset;
    /**
     * ARGB pixels for the full 240x320 screen (76800 ints), drawn with alpha on to darken whatever
     * lies beneath.
     */
    private int[] dimBuffer;
    private Image[] menuImages;            // menu bar, its edges and the item labels

    /**
     * Drops only the logo and menu image arrays; the sprites, the overlay and the ad image stay
     * referenced.
     */
    public final void releaseImages() {
        this.logos = null;
        this.menuImages = null;
    }

    /**
     * Resets introStep and lastTime, so updateIntro times the first logo from this call.
     */
    public final void startIntro() {
        this.logos = new Image[2];
        this.logos[0] = Utils.loadImage("/other/logo_mobile.png");
        this.logos[1] = Utils.loadImage("/other/logo");
        this.lastTime = System.currentTimeMillis();
        this.introStep = 0;
    }

    private int introStep;
    /**
     * Intro state machine: cycle through logos
     * introStep 0 → showing mobile logo
     * introStep 1 → resources loaded + showing second logo
     */
    private void updateIntro() {
        // Step 0 waits just over 1000 ms, loads resource groups 0 and 1, and only then restarts
        // the timer, so the load time does not count against step 1's 1500 ms.
        switch (this.introStep) {
            case 0:
                if (System.currentTimeMillis() - this.lastTime > 1000L) {
                    GameDataLoader.loadResources(0);
                    GameDataLoader.loadResources(1);
                    this.introStep = 1;
                    this.lastTime = System.currentTimeMillis();
                }
                break;
            case 1:
                if (System.currentTimeMillis() - this.lastTime > 1500L) {
                    this.clearLogos();
                    GameState.setScreen(1);
                }
                break;
        }
    }

    private void paintIntro(Graphics graphics) {
        // White behind the first logo and black behind the second. introStep is only 0 or 1 here,
        // so it doubles as the index into logos.
        if(this.introStep > 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }

        graphics.fillRect(0, 0, 240, 320);
        if(this.logos != null) {
            // The shift binds after the subtraction, so a 100-pixel-wide logo gets x = (240 - 100)
            // >> 1 = 70; with anchor 0, x and y are the top-left corner.
            graphics.drawImage(this.logos[this.introStep], 240 - this.logos[this.introStep].getWidth() >> 1, 320 - this.logos[this.introStep].getHeight() >> 1, 0);
        }

    }

    private void clearLogos() {
        if(this.logos != null) {
            this.logos = null;
        }

        // With lastTime zeroed, the next timed stage must set its own start time, as openPopup and
        // initMenu do.
        this.lastTime = 0L;
    }

    /**
     * Music prompt state: "Bạn có muốn mở nhạc?"
     * Remembers the answer in GameCanvas2.musicVolume and moves on to the popup.
     */
    private static void handleMusicPromptKeys() {
        // The first branch leaves music off (musicVolume 0) and the other keys turn it on (musicVolume
        // 1); enterMenu later restarts music only when musicVolume is above 0.
        if (GameCanvas2.isPressed(524288)) {
            GameCanvas2.clearKeyState();
            GameCanvas2.musicVolume = 0;
            // Both prompt branches go to screen 2 and load resource group 2; only the music state
            // differs.
            GameState.setScreen(2);
            GameDataLoader.loadResources(2);
        } else if (GameCanvas2.isPressed(262144)
                || GameCanvas2.isPressed(32768)) {
            GameCanvas2.clearKeyState();
            GameCanvas2.musicVolume = 1;
            GameCanvas2.playMusic("fight.mid");
            GameCanvas2.midiPlayer.resume();
            GameState.setScreen(2);
            GameDataLoader.loadResources(2);
        }
    }

    private static void paintMusicPrompt(Graphics graphics) {
        GameCanvas2.drawPanel(graphics, 0, 0, 240, 320);
        Utils.drawString(graphics, "Bạn có muốn mở nhạc?", 120, 160, 65, 16777215);
        Utils.drawString(graphics, "ok", 5, 320 - GameData.fontHeight - 5, 0, 16777215);
        Utils.drawString(graphics, "ko", 240 - GameData.nameWidth - 5, 320 - GameData.fontHeight - 5, 0, 16777215);
    }

    public final void openPopup() {
        // Sprite 236 is played with count 1, unlike the menu sprite's -1, and updatePopup waits on
        // isFinished.
        this.popup = GameDataLoader.getSprite((short)236, false);
        this.popup.play(1);
        this.lastTime = System.currentTimeMillis();
    }

    /** Release popup animation. If this was the last instance, remove from cache */
    private void closePopup() {
        if (this.popup != null) {
            this.popup.release();
            String key = "" + this.popup.animId;
            // release always runs, but the cache entry, keyed by the animId as a decimal string,
            // is removed and the field cleared only once refCount is 0 or below; otherwise the
            // shared sprite stays cached and referenced here.
            if (this.popup.refCount <= 0) {
                GameDataLoader.spriteCache.remove(key);
                this.popup = null;
            }
        }
    }

    private Sprite2 menuSprite;         // menu background sprite

    private Sprite2 popup;             // popup sprite 236

    /** Advance popup animation; when it has finished, go to the main menu */
    private void updatePopup() {
        // resume is called on each update while the animation runs; a null popup skips straight to
        // the menu.
        if (this.popup != null && !this.popup.isFinished()) {
            this.popup.resume();
            return;
        }

        GameState.setScreen(3);
        // Keys buffered during the popup are discarded so they are not read as a menu action.
        GameCanvas2.clearKeyState();
        this.closePopup();
        GameDataLoader.loadResources(3);
    }

    private void paintPopup(Graphics graphics) {
        GameCanvas2.drawPanel(graphics, 0, 0, 240, 320);
        if(this.popup != null) {
            this.popup.draw(graphics, 120, 160);
        }

    }

    /** Load menu sprite, menu images and the dim overlay (once only) */
    private void initMenu() {
        // Each resource has its own null check, so a repeat call reloads only what disposeMenu
        // released; disposeMenu keeps menuSprite while other references remain.
        if (this.menuSprite == null) {
            this.menuSprite = GameDataLoader.getSprite((short)237, false);
            this.menuSprite.play(-1);
        }

        if (this.menuImages == null) {
            this.menuImages = new Image[4];
            this.menuImages[0] = Utils.loadImage("/other/r0");
            this.menuImages[1] = Utils.loadImage("/other/r1");
            this.menuImages[2] = Utils.loadImage("/other/r2");
            this.menuImages[3] = Utils.loadImage("/other/fmenu");
        }

        if (this.recommendImage == null) {
            this.recommendImage = Utils.loadImage("/recommend.png");
        }

        if (this.dimBuffer == null) {
            // The overlay is built by filling an offscreen image with black, reading its pixels
            // back with getRGB, then forcing the alpha byte in the loop below.
            Image offscreen = Image.createImage(240, 320);
            Graphics gfx = offscreen.getGraphics();
            gfx.setClip(0, 0, 240, 320);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 320);

            this.dimBuffer = new int[240 * 320];
            offscreen.getRGB(this.dimBuffer, 0, 240, 0, 0, 240, 320);

            for (int i = 0; i < this.dimBuffer.length; ++i) {
                // half-transparent black overlay
                this.dimBuffer[i] = 0x80000000 | this.dimBuffer[i] & 0xffffff;
            }
        }

        // Restarts the ad-slide timer, so the first swap of halves comes 500 ms after entering the
        // menu.
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Enter menu state — entry point for menu rendering.
     * Restarts the music if it is enabled but not playing.
     */
    public final void enterMenu() {
        // resume is called on midiPlayer at once, so playMusic must have set it.
        if (GameCanvas2.musicVolume > 0 && GameCanvas2.midiPlayer == null) {
            GameCanvas2.playMusic("fight.mid");
            GameCanvas2.midiPlayer.resume();
        }
        this.initMenu();
    }

    /** Release menu images, menu sprite and the dim overlay */
    public final void disposeMenu() {
        this.menuImages = null;
        // menuSprite is released without a null check, so disposeMenu requires initMenu to have
        // run first.
        this.menuSprite.release();
        String key = "" + this.menuSprite.animId;
        if (this.menuSprite.refCount <= 0) {
            GameDataLoader.spriteCache.remove(key);
            this.menuSprite = null;
        }

        this.dimBuffer = null;
        this.recommendImage = null;
        this.slideOffset = 0;
        this.lastTime = 0L;
    }

    /**
     * Paint menu — just renders cached elements.
     * All textures loaded once in initMenu().
     */
    private void paintMenu(Graphics graphics) {
        GameCanvas2.drawPanel(graphics, 0, 0, 240, 320);

        // Menu background sprite
        if(this.menuSprite != null) {
            this.menuSprite.draw(graphics, 120, 160);
        }

        if(this.menuImages != null) {
            // fmenu holds six labels stacked vertically; top sits one label row plus 18 pixels
            // above the bottom. With a 120-pixel-tall fmenu a row is 20, so top = 320 - 20 - 18 =
            // 282.
            int left = 240 - this.menuImages[3].getWidth() >> 1;
            int top = 320 - this.menuImages[3].getHeight() / 6 - 18;
            // One extra tile covers the remainder: a 50-pixel tile gives 240 / 50 + 1 = 5 tiles
            // spanning 250 pixels.
            int tiles = 240 / this.menuImages[0].getWidth() + 1;

            for(int i = 0; i < tiles; ++i) {
                graphics.drawImage(this.menuImages[0], i * this.menuImages[0].getWidth(), top - 2, 0);
            }

            // Edges, each drawn plain and mirrored
            Utils.drawFrame(graphics, this.menuImages[1], left - 19, top - 3, 0, 0, this.menuImages[1].getWidth(), this.menuImages[1].getHeight(), 0);
            Utils.drawFrame(graphics, this.menuImages[1], left - 19 + this.menuImages[1].getWidth(), top - 3, 0, 0, this.menuImages[1].getWidth(), this.menuImages[1].getHeight(), 2);
            Utils.drawFrame(graphics, this.menuImages[2], left - 24 - this.menuImages[2].getWidth(), top + 6, 0, 0, this.menuImages[2].getWidth(), this.menuImages[2].getHeight(), 0);
            Utils.drawFrame(graphics, this.menuImages[2], left - 19 + 2 * this.menuImages[1].getWidth() + 5, top + 6, 0, 0, this.menuImages[2].getWidth(), this.menuImages[2].getHeight(), 2);

            // Selected item label
            for(int item = 0; item < 6; ++item) {
                // Only the row matching optionIndex is cut out, at source y = row height * item;
                // item 2 with 20-pixel rows reads y 40. An optionIndex outside 0 to 5 draws no
                // label.
                if(item == GameState.optionIndex) {
                    int labelY = this.menuImages[3].getHeight() / 6 * item;
                    Utils.drawFrame(graphics, this.menuImages[3], left, top, 0, labelY, this.menuImages[3].getWidth(), this.menuImages[3].getHeight() / 6, 0);
                    break;
                }
            }
        }

        // Bottom ad slide animation
        if(this.recommendImage != null) {
            int halfWidth = this.recommendImage.getWidth() >> 1;
            int height = this.recommendImage.getHeight();
            // Half the ad image is drawn flush with the bottom-right corner, and slideOffset picks
            // which half is cut out.
            Utils.drawFrame(graphics, this.recommendImage, 240 - halfWidth, 320 - height, this.slideOffset, 0, halfWidth, height, 0);
        }

        // Each open panel is painted over the darkened menu with its own soft-key labels; input
        // goes to the first open panel in the same order: slot, help, volume.
        if(GameState.slotPanel != null) {
            graphics.drawRGB(this.dimBuffer, 0, 240, 0, 0, 240, 320, true);
            GameState.slotPanel.paint(graphics);
            Utils.drawString(graphics, "Đọc đến", 5, 320 - GameData.fontHeight - 5, 0, 16777215);
            Utils.drawString(graphics, "Trở về", 240 - GameData.nameWidth * 2 - 5, 320 - GameData.fontHeight - 5, 0, 16777215);
        }

        if(GameState.helpMenu != null) {
            graphics.drawRGB(this.dimBuffer, 0, 240, 0, 0, 240, 320, true);
            GameState.helpMenu.paint(graphics);
            Utils.drawString(graphics, "Trở về", 240 - GameData.nameWidth * 2 - 5, 320 - GameData.fontHeight - 5, 0, 16777215);
        }

        if(GameState.volumeMenu != null) {
            graphics.drawRGB(this.dimBuffer, 0, 240, 0, 0, 240, 320, true);
            GameState.volumeMenu.paint(graphics);
            Utils.drawString(graphics, "Xác nhận", 5, 320 - GameData.fontHeight - 5, 0, 16777215);
            Utils.drawString(graphics, "Trở về", 240 - GameData.nameWidth * 2 - 5, 320 - GameData.fontHeight - 5, 0, 16777215);
        }

    }

    /**
     * Handle menu navigation
     * 0/2 move the cursor up, 1/3 move it down, 4/30 select, 31 switches to state 5
     */
    private void updateMenuInput() {
        // A 200-pixel-wide ad image makes slideOffset alternate between 0 and 100.
        if(this.recommendImage != null && System.currentTimeMillis() - this.lastTime > 500L) {
            this.slideOffset = this.slideOffset == 0 ? this.recommendImage.getWidth() >> 1 : 0;
            this.lastTime = System.currentTimeMillis();
        }

        if(this.menuSprite != null) {
            this.menuSprite.resume();
        }

        // One action is read per update; while a panel is open it goes only to that panel's
        // handler.
        int action = GameCanvas2.pollAction();
        if(GameState.slotPanel != null) {
            GameState.handleSlotKey(action);
        } else if(GameState.helpMenu != null) {
            GameState.handleHelpKey(action);
        } else if(GameState.volumeMenu != null) {
            GameState.handleVolumeKey(action);
        } else {
            switch(action) {
                case 4:
                case 30:
                    // Row 0 frees the menu and goes to screen 15, 1 opens the slot panel, 2
                    // volume, 3 help, 4 about, and 5 raises exitRequested.
                    switch(GameState.optionIndex) {
                        case 0:
                            this.disposeMenu();
                            GameState.setScreen(15);
                            return;
                        case 1:
                            GameState.saveMode = false;
                            GameState.slotIndex = 1;
                            GameDataLoader.loadSlots();
                            GameState.slotPanel = GameDataLoader.getPanel(10);
                            return;
                        case 2:
                            // optionIndex doubles as the volume cursor, starting at the current
                            // musicVolume.
                            GameState.optionIndex = GameCanvas2.musicVolume;
                            GameState.volumeMenu = GameDataLoader.getPanel(11);
                            return;
                        case 3:
                            GameState.helpMenu = GameDataLoader.getPanel(12);
                            GameDataLoader.loadHelp();
                            return;
                        case 4:
                            GameDataLoader.loadAbout();
                            // Key state is cleared before screen 4, because its handleBackKey
                            // returns to the menu as soon as hasHeldKeys reports a key.
                            GameCanvas2.clearKeyState();
                            GameState.setScreen(4);
                            return;
                        case 5:
                            GameState.exitRequested = true;
                        default:
                            return;
                    }
                case 0:
                case 2:
                    // The cursor wraps: up from 0 gives 5 and down from 5 gives 0, keeping
                    // optionIndex in 0 to 5.
                    --GameState.optionIndex;
                    if(GameState.optionIndex < 0) {
                        GameState.optionIndex = 5;
                    }
                    break;
                case 1:
                case 3:
                    ++GameState.optionIndex;
                    if(GameState.optionIndex == 6) {
                        GameState.optionIndex = 0;
                    }
                    break;
                case 31:
                    // Switches to screen 5 without freeing the menu.
                    GameState.setScreen(5);
                default:
                    break;
            }
        }

    }

    private static void handleBackKey() {
        if(GameCanvas2.hasHeldKeys()) {
            GameState.setScreen(3);
        }

    }

    private void paintAbout(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawRGB(this.dimBuffer, 0, 240, 0, 0, 240, 320, true);

        for(int line = 0; line < GameDataLoader.aboutLines.length; ++line) {
            Utils.drawString(graphics, GameDataLoader.aboutLines[line], 10, line * GameData.fontHeight + 30, 0, 16777215);
        }

    }

    public final void update() {
        // Screens outside 0 to 4 get no update here.
        switch(GameState.currentScreen) {
            case 0:
                this.updateIntro();
                return;
            case 1:
                handleMusicPromptKeys();
                return;
            case 2:
                this.updatePopup();
                return;
            case 3:
                this.updateMenuInput();
                return;
            case 4:
                handleBackKey();
            default:
        }
    }

    public final void paint(Graphics graphics) {
        switch(GameState.currentScreen) {
            case 0:
                this.paintIntro(graphics);
                return;
            case 1:
                paintMusicPrompt(graphics);
                return;
            case 2:
                this.paintPopup(graphics);
                return;
            case 3:
                this.paintMenu(graphics);
                return;
            case 4:
                // The about screen first paints the full menu, then darkens it and lists the text
                // on top.
                this.paintMenu(graphics);
                this.paintAbout(graphics);
            default:
        }
    }
}
