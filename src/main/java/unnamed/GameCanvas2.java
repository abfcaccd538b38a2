package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas {
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    public static int snapshotHeld = 0;
    public static int snapshotPressed = 0;
    public static boolean playerControl;
    public static boolean inputEnabled = true;
    public static int queuedAction = -1;
    public static int lockedAction = -1;
    public static int menuState;
    public static SoundPlayer midiPlayer;
    public static int musicVolume = 0;
    public static int letterboxHeight = 0;
    public String[] loadingDots = { ".", "..", "..." };
    public int dotIndex;

    public GameCanvas2() {
        setFullScreenMode(true);
        playerControl = true;
    }

    // ===================== Input Polling API =====================

    /** Check if a key mask was pressed in the current snapshot. */
    public static final boolean isPressed(int mask) {
        return (snapshotPressed & mask) != 0;
    }

    /** Check if a key mask is held in the current snapshot. */
    private static boolean isHeld(int mask) {
        return (snapshotHeld & mask) != 0;
    }

    /** Check if any key is currently held. */
    public static final boolean hasHeldKeys() {
        return heldKeys != 0;
    }

    /** Same as getAction(true). */
    public static final int pollAction() {
        return getAction(true);
    }

    /** Maps the key snapshot to an action code, or -1 when none applies.
     *  If respectControl is true and playerControl is false, only the queued action is returned. */
    public static final int getAction(boolean respectControl) {
        int result = -1;
        if (!inputEnabled) {
            return -1;
        }

        // While the player has no control, callers passing true never decode keys here; they only
        // drain queuedAction, which is cleared so each queued value is returned once.
        if (respectControl && !playerControl) {
            if (queuedAction >= 0) {
                int q = queuedAction;
                queuedAction = -1;
                return q;
            }
            return -1;
        }

        // Centre keys (32768 for '5'; bit 64 is tested too, though keyToMask never produces it)
        // take precedence over every other key, pressed or held, and yield action 4.
        if (!isPressed(64) && !isPressed(32768)) {
            // A centre key still held from an earlier frame yields 9, so a long press reads
            // differently from a fresh one.
            if (!isHeld(64) && !isHeld(32768)) {
                if (isPressed(4)) {
                    result = 10;
                } else if (isPressed(16)) {
                    result = 11;
                } else if (isPressed(256)) {
                    result = 12;
                } else if (isPressed(1024)) {
                    result = 13;
                } else if (isPressed(65536)) {
                    result = 20;
                } else if (isPressed(131072)) {
                    result = 21;
                } else if (isPressed(262144) && menuState != 30) {
                    result = 30;
                } else if (isPressed(524288)) {
                    result = 31;
                } else if (isPressed(2)) {
                    result = 99;
                } else if (!isPressed(2048) && !isPressed(8)) {
                    if (!isPressed(4096) && !isPressed(512)) {
                        if (!isPressed(8192) && !isPressed(32)) {
                            if (!isPressed(16384) && !isPressed(128)) {
                                if (!isHeld(2048) && !isHeld(8)) {
                                    if (!isHeld(4096) && !isHeld(512)) {
                                        if (!isHeld(8192) && !isHeld(32)) {
                                            if (!isHeld(16384) && !isHeld(128)) {
                                                // Any other held key yields 999; with nothing held
                                                // the result stays -1.
                                                if (hasHeldKeys()) {
                                                    result = 999;
                                                }
                                            } else {
                                                result = 8;
                                            }
                                        } else {
                                            result = 7;
                                        }
                                    } else {
                                        result = 6;
                                    }
                                } else {
                                    result = 5;
                                }
                            } else {
                                result = 3;
                            }
                        } else {
                            result = 2;
                        }
                    } else {
                        result = 1;
                    }
                } else {
                    result = 0;
                }
            } else {
                result = 9;
            }
        } else {
            result = 4;
        }

        // Lock check
        if (lockedAction != -1 && lockedAction != result) {
            result = -1;
        }
        return result;
    }

    /** Zeros all input fields. */
    public static final void clearKeyState() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        snapshotHeld = 0;
        snapshotPressed = 0;
    }

    /** Copies the accumulated input to the snapshot. */
    public static final void snapshotKeys() {
        snapshotPressed = pressedKeys;
        snapshotHeld = heldKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /** Converts a MIDP keyCode to an internal key bitmask.
     *  Negative keyCodes are negated; other keys are mapped per keyLayout. */
    private static final int keyToMask(int keyCode) {
        // Negative codes are negated first, so a negative code and its positive counterpart map to
        // the same mask.
        int key = keyCode < 0 ? -keyCode : keyCode;
        int mask = 0;

        // '#', '*' and '5' are tested before the digit range because they need masks other than
        // the 1 << (key - 47) rule; '5' would otherwise give 1 << 6 = 64.
        if (key == 35) {
            // '#'
            mask = 131072;
        } else if (key == 42) {
            // '*'
            mask = 65536;
        } else if (key == 53) {
            // '5'
            mask = 32768;
        } else if (key >= 0x30 && key <= 0x39) {
            // 0-9: bit position key-47
            mask = 1 << (key - 0x2F);
        } else {
            // Non-digit codes map differently per GameData.keyLayout; an unlisted code or tab
            // gives 0, which the handlers then treat as no key.
            switch (GameData.keyLayout) {
                case 0:
                case 2:
                    if (key == 5) mask = 32768;
                    else if (key == 6) mask = 262144;
                    else if (key == 7) mask = 524288;
                    else if (key == 1) mask = 2048;
                    else if (key == 2) mask = 4096;
                    else if (key == 3) mask = 8192;
                    else if (key == 4) mask = 16384;
                    break;
                case 1:
                    if (key == 20) mask = 32768;
                    else if (key == 22) mask = 262144;
                    else if (key == 21) mask = 524288;
                    else if (key == 1) mask = 2048;
                    else if (key == 6) mask = 4096;
                    else if (key == 2) mask = 8192;
                    else if (key == 5) mask = 16384;
                    break;
                case 3:
                case 4:
                    if (key == 5) mask = 32768;
                    else if (key == 21) mask = 262144;
                    else if (key == 22) mask = 524288;
                    else if (key == 1) mask = 2048;
                    else if (key == 2) mask = 4096;
                    else if (key == 3) mask = 8192;
                    else if (key == 4) mask = 16384;
                    break;
                default:
                    break;
            }
        }
        return mask;
    }

    public static void playMusic(String song) {
        // Any current player is stopped and nulled first, so the null check below always passes
        // and a new player is always created.
        stopMusic();
        if (midiPlayer == null) {
            midiPlayer = new SoundPlayer();
            // A loop count of -1 asks the player to repeat the song continuously.
            midiPlayer.play(song, "audio/midi", -1);
        }
    }

    public static void stopMusic() {
        if (midiPlayer != null) {
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    // ===================== Key Event Handlers =====================

    /** Accumulates pressed and held keys via OR. */
    public final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    /** Updates released keys and clears held keys. */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        releasedKeys |= mask;
        heldKeys &= ~mask;
    }

    // ===================== Dialogs =====================

    private static void drawConfirmDialog(Graphics g) {
        String title = "Xác nhận thoát trò chơi";
        // The layout assumes a fixed 240x320 screen; the shift by 1 halves the leftover width to
        // centre the title.
        int x = (240 - GameData.font.stringWidth(title)) >> 1;
        int y = (320 - GameData.fontHeight) >> 1;
        drawPanel(g, 0, 0, 240, 320);
        Utils.drawString(g, title, x, y, 0, 0xFFFFFF);
        Utils.drawString(g, "Xác nhận", 4, 320 - GameData.fontHeight, 0, 0xFFFFFF);
        Utils.drawString(g, "Hủy bỏ", 240 - GameData.nameWidth * 2 - 4, 320 - GameData.fontHeight, 0, 0xFFFFFF);
    }

    private static void drawSavePrompt(Graphics g) {
        String line = "Xin kịp thời lưu trữ trò chơi, ";
        // Text wraps to the screen width minus twice GameData.nameWidth, leaving a margin of
        // nameWidth on each side, which matches the x used when drawing.
        String[] wrapped = Utils.wrapText(GameData.font, line, 240 - GameData.nameWidth * 2);
        int lines = wrapped.length;
        drawPanel(g, 0, 0, 240, 320);
        for (int i = 0; i < lines; i++) {
            Utils.drawString(g, wrapped[i], GameData.nameWidth, GameData.fontHeight + i * (GameData.fontHeight + 2), 0, 0xFFFFFF);
        }
        Utils.drawString(g, "Xác nhận", 0, 320 - GameData.fontHeight, 0, 0xFFFFFF);
        Utils.drawString(g, "Hủy bỏ", 240 - GameData.nameWidth * 2, 320 - GameData.fontHeight, 0, 0xFFFFFF);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x2C674C);
        g.fillRect(x, y, w, h);
        // The inner rect is inset by 2 on each side, so the first colour shows as a 2-pixel
        // border.
        g.setColor(0x2A140E);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    public static void applyShake(Graphics g, int intensity) {
        if (GameState.shakeActive) {
            // The shake offset is taken from shakeOffsets cyclically by shakeFrames and scaled by
            // intensity; only y is translated.
            int offset = (GameData.shakeOffsets[GameState.shakeFrames % GameData.shakeOffsets.length]) * intensity;
            g.translate(0, offset);
        }
    }

    public static void drawFlash(Graphics g, int colorA, int colorB) {
        if (GameState.flashActive) {
            // colorA shows on one tick in four and colorB on the other three.
            if (GameState.flashFrames % 4 == 0) {
                g.setColor(colorA);
            } else {
                g.setColor(colorB);
            }
            g.fillRect(0, 0, 240, 320);
        }
    }

    private static void drawRecommendScreen(Graphics g) {
        if (GameState.recommendImages == null || GameState.recommendTexts == null) return;
        int x = (240 - GameState.recommendImages[GameState.optionIndex].getWidth()) >> 1;
        g.drawImage(GameState.recommendImages[GameState.optionIndex], x, 0, 0);
        int y = GameState.recommendImages[GameState.optionIndex].getHeight() + 15;
        for (int i = 0; i < GameState.recommendTexts[GameState.optionIndex].length; i++) {
            g.setColor(0xFFFFFF);
            int lineX = (240 - GameData.font.stringWidth(GameState.recommendTexts[GameState.optionIndex][i])) >> 1;
            g.drawString(GameState.recommendTexts[GameState.optionIndex][i], lineX, y + i * (GameData.fontHeight + 2), 0);
        }
        int barWidth = 90;
        int barHeight = 7;
        int barX = (240 - barWidth) >> 1;
        int barY = 320 - GameData.fontHeight - 5 - barHeight;
        g.setColor(0xFF0000);
        g.drawRect(barX, barY, barWidth, barHeight);
        // Progress is drawn as a pixel width with no clamp, so values above the bar's inner width
        // run past its border.
        g.fillRect(barX + 2, barY + 2, GameState.recommendTicks, barHeight - 3);

        // promoImage is used without a null check, unlike the title data above.
        int bw = GameState.promoImage.getWidth();
        int bh = GameState.promoImage.getHeight();
        int by = (320 - bh) >> 1;
        g.drawImage(GameState.promoImage, 0, by, 0);
        Utils.drawFrame(g, GameState.promoImage, 240 - bw, by, 0, 0, bw, bh, 2);

        switch (GameState.currentScreen) {
            case 5:
                Utils.drawString(g, "Miễn phí tải về", 5, 320 - GameData.fontHeight - 5, 0, 0xFFFFFF);
                Utils.drawString(g, "Trở về trò chơi", 240 - GameData.nameWidth * 2 - 5, 320 - GameData.fontHeight - 5, 0, 0xFFFFFF);
                break;
            default:
                break;
        }
    }

    // ===================== Rendering =====================

    public final void paint(Graphics g) {
        // paintDone stays false while a frame is being drawn and is set true on every exit path,
        // including early returns and caught exceptions.
        GameState.paintDone = false;
        g.setFont(GameData.font);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // Confirm dialog check
        if (GameState.exitConfirmActive) {
            drawConfirmDialog(g);
            GameState.paintDone = true;
            return;
        }
        // Save prompt check
        if (GameState.savePromptActive) {
            drawSavePrompt(g);
            GameState.paintDone = true;
            return;
        }
        // Paused: draw nothing more
        if (GameState.paused) {
            GameState.paintDone = true;
            return;
        }
        // Pause screen
        if (GameState.pauseScreenActive) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            String prompt = "Trò chơi tạm dừng";
            int px = (240 - GameData.font.stringWidth(prompt)) >> 1;
            int py = (320 - GameData.fontHeight) >> 1;
            g.setColor(0xFFFFFF);
            if (!GameState.resumeTimerStarted) {
                g.drawString("Trò chơi tạm dừng", px, py, 0);
                Utils.drawString(g, "Khôi phục trò chơi", 240 - GameData.nameWidth * 4, 320 - GameData.fontHeight, 0, 0xFFFFFF);
            } else {
                // The dots advance once per repaint in the recovering state, cycling through ".",
                // "..", "...".
                if (dotIndex < loadingDots.length - 1) {
                    dotIndex++;
                } else {
                    dotIndex = 0;
                }
                g.drawString("Đang hồi phục" + loadingDots[dotIndex], px, py, 0);
            }
            GameState.paintDone = true;
            return;
        }

        try {
            // Scene 32 always uses the simple path even when the map is enabled.
            if (GameState.useMap && GameState.currentScreen != 32) {
                // Map rendering path
                if (GameState.playScreen != null) {
                    GameState.playScreen.renderWorld(g);
                }
            } else {
                // Simple rendering path
                switch (GameState.currentScreen) {
                    case 0: case 1: case 2: case 3: case 4:
                        if (GameState.titleScreen != null) {
                            GameState.titleScreen.paint(g);
                        }
                        break;
                    case 5:
                        drawRecommendScreen(g);
                        break;
                    case 9: case 20: case 21: case 22: case 23: case 24: case 27: case 32:
                        if (GameState.playScreen != null) {
                            GameState.playScreen.paint(g);
                        }
                        break;
                    case 15: case 31:
                        if (GameState.storyScreen != null) {
                            GameState.storyScreen.render(g);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameState.paintDone = true;
    }

    public final void hideNotify() {
        // When inPurchase is false, hiding the canvas pauses the game and stops music; key state
        // is cleared in every case, so no key stays stuck down while hidden.
        if (!GameState.inPurchase) {
            GameState.paused = true;
            GameState.pauseScreenActive = true;
            stopMusic();
        }
        clearKeyState();
    }

    public final void showNotify() {
        // Only paused is cleared here; pauseScreenActive stays set, so the pause screen remains until
        // something else dismisses it.
        GameState.paused = false;
    }
}
