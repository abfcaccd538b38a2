/*
 * Runs the game's single main loop and keeps its global state in static fields. setScreen records
 * a screen id and, through one of three enter methods, builds or reuses the screen object for that
 * id while releasing the others. run() then snapshots keys on each pass, lets the exit confirm,
 * save prompt and pause screen take over first, and otherwise calls update() on whichever screen
 * object matches currentScreen before waitForFrame repaints and sleeps. The public slot, volume
 * and help handlers and the shake and flash counters read and reset these same static fields.
 */
package unnamed;

import base.MainMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable whose run() is the main loop. It holds the game state in static fields and keeps at
 * most one of titleScreen, playScreen and storyScreen, releasing the others on each switch.
 */
public final class GameState
implements Runnable {
    
    /**
     * Volatile so the loop thread sees a write made on another thread; while false, run() restarts
     * its pass at once without snapshotting keys or sleeping.
     */
    public static volatile boolean paintDone = true;

    
    /**
     * While true, run() still snapshots keys and serves the exit and save prompts, but skips the
     * pause screen, every screen update and the frame wait.
     */
    public static volatile boolean skipFrame = false;
    public static boolean inPurchase;
    public static boolean useMap;
    public static Animation data;
    public static boolean pauseScreenActive = false;
    public static long resumeStartTime;
    public static boolean resumeTimerStarted = false;
    
    public static boolean loaderStarted;
    public static boolean initialized = true;
    
    
    /**
     * Replaced by every GameState constructor; waitForFrame repaints and services this canvas once
     * per frame.
     */
    public static GameCanvas2 canvas;

    
    public static GameView titleScreen;
    public static GameScreen playScreen;
    public static IntroScreen storyScreen;

    
    public static Menu volumeMenu;
    public static Menu helpMenu;
    
    public static Image[] recommendImages;
    public static String[][] recommendTexts;
    public static Image promoImage;

    
    public static Menu slotPanel;
    /**
     * Shared cursor: the volume menu uses it as an index into volumeNames, and the recommend
     * screen uses it as 0 or 1 for the game shown. Each handler resets it to 0 when it closes.
     */
    public static int optionIndex = 0;
    /**
     * Read by enterPlayScreen for screen 22; handleSlotKey sets it to 2 before loading a slot.
     */
    public static int startMode = 0;
    /**
     * One-based slot number from 1 to 3; handleSlotKey wraps it and subtracts 1 to index the
     * GameDataLoader slot arrays.
     */
    public static int slotIndex = 1;
    public static boolean saveMode;
    public static boolean paused;
    public static String[] volumeNames;
    public static int loadStep = 0;
    public static PurchaseHandler screenManager;
    public static boolean exitRequested = false;
    public static int recommendTicks;
    public static boolean exitConfirmActive;
    public static boolean savePromptActive;

    public static int shakeFrames = 0;
    public static boolean shakeActive;
    public static int flashFrames = 0;
    public static boolean flashActive;

    
    /**
     * Holds the id last passed to setScreen, even one that no setScreen case handles; run() then
     * updates no screen for that id.
     */
    public static int currentScreen = 0;

    
    /**
     * Creates a fresh canvas, but creates the PurchaseHandler only on the first construction. It
     * ends with setScreen(0), which creates the title screen and starts its intro.
     */
    public GameState(MIDlet midlet) {
        canvas = new GameCanvas2();
        if (screenManager == null) {
            screenManager = new PurchaseHandler(midlet, canvas);
        }
        GameData.listWidth = 200;
        GameState.setScreen(0);
    }

    
    /**
     * Releases the play and story screens and reuses an existing title screen.
     */
    private static void enterMenuScreen(int id) {
        if (playScreen != null) {
            playScreen.reset();
            playScreen = null;
        }
        if (storyScreen != null) {
            storyScreen.dispose();
            storyScreen = null;
        }
        if (titleScreen == null) {
            titleScreen = new GameView();
        }
        // Ids 1 and 4 keep the title screen as it is; 4 is routed here by setScreen but matches no
        // case.
        switch (id) {
            case 0: {
                titleScreen.startIntro();
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                titleScreen.openPopup();
                break;
            }
            case 3: {
                titleScreen.enterMenu();
                break;
            }
        }
    }

    
    /**
     * Releases the title and story screens and reuses an existing play screen.
     */
    private static void enterPlayScreen(int id) {
        if (titleScreen != null) {
            titleScreen.releaseImages();
            titleScreen = null;
        }
        if (storyScreen != null) {
            storyScreen.dispose();
            storyScreen = null;
        }
        if (playScreen == null) {
            playScreen = new GameScreen();
        }
        switch (id) {
            case 20: {
                break;
            }
            case 21: {
                break;
            }
            case 22: {
                // Entering through id 22 turns player control off.
                GameCanvas2.playerControl = false;
                // Only start mode 1 replaces statusText with the start map's name; other modes
                // leave statusText as the play screen holds it.
                if (startMode == 1) {
                    playScreen.statusText = GameDataLoader.mapNameById((short)GameDataLoader.startMapId);
                }
                break;
            }
        }
    }

    
    /**
     * Releases the title and play screens and reuses an existing story screen.
     */
    private static void enterStoryScreen(int id) {
        if (titleScreen != null) {
            titleScreen.releaseImages();
            titleScreen = null;
        }
        if (playScreen != null) {
            playScreen.reset();
            playScreen = null;
        }
        if (storyScreen == null) {
            storyScreen = new IntroScreen();
        }
        // setScreen routes only id 15 here, so only scene 0 is chosen through it; id 31 goes to
        // enterPlayScreen instead.
        switch (id) {
            case 15: {
                storyScreen.setScene(0);
                break;
            }
            case 31: {
                storyScreen.setScene(1);
                break;
            }
        }
    }

    
    /**
     * The images load only while recommendImages is null, but both text files are reread and
     * rewrapped on every call. The text array starts with two empty rows that the loop fills.
     */
    private static void loadRecommendAssets() {
        if (recommendImages == null) {
            recommendImages = new Image[2];
            recommendTexts = new String[2][0];
            GameState.recommendImages[0] = Utils.loadImage("/recommend/game1.png");
            GameState.recommendImages[1] = Utils.loadImage("/recommend/game2.png");
            promoImage = Utils.loadImage("/other/r2.png");
        }
        for (int i = 0; i < GameState.recommendTexts.length; ++i) {
            // The name is built from the index plus one, so index 0 reads game1.bin and index 1
            // reads game2.bin.
            InputStream is = "".getClass().getResourceAsStream(new StringBuffer().append("/recommend/game").append(i + 1).append(".bin").toString());
            DataInputStream dis = new DataInputStream(is);
            try {
                // Wraps one string to a width of 240 with the game font. On an IOException only
                // the trace is printed, and that row keeps its earlier value.
                GameState.recommendTexts[i] = Utils.wrapText(GameData.font, Utils.readUtf8String(dis), 240);
                dis.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Each visit starts on the first game.
        optionIndex = 0;
    }

    
    /**
     * Routes ids 0 to 4 to the title screen, 15 to the story screen, and 9, 20 to 24, 27, 31 and
     * 32 to the play screen. Id 5 loads recommend assets and leaves existing screen objects
     * untouched. Any other id changes only currentScreen.
     */
    public static void setScreen(int id) {
        switch (id) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: {
                GameState.enterMenuScreen(id);
                break;
            }
            case 5: {
                GameState.loadRecommendAssets();
                break;
            }
            case 15: {
                GameState.enterStoryScreen(id);
                break;
            }
            case 9: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 27: 
            case 31: 
            case 32: {
                GameState.enterPlayScreen(id);
                break;
            }
        }
        // Assigned after the enter method returns, so while it runs currentScreen still holds the
        // previous id.
        currentScreen = id;
    }

    @Override
    public final void run() {
        try {
            while (!exitRequested) {
                // Start of this frame; waitForFrame measures from it to size the sleep.
                long start = System.currentTimeMillis();
                if (!paintDone) continue;
                GameCanvas2.snapshotKeys();
                // The exit confirm reads one action: 31 closes it, and 30 lets the rest of this
                // pass run before the loop ends. Any other action leaves it open.
                if (exitConfirmActive) {
                    switch (GameCanvas2.pollAction()) {
                        case 31: {
                            exitConfirmActive = false;
                            break;
                        }
                        case 30: {
                            exitRequested = true;
                            exitConfirmActive = false;
                        }
                    }
                }
                // Action 30 moves to screen 3 and then closes the prompt, so the prompt is not
                // left open over the new screen.
                if (savePromptActive) {
                    switch (GameCanvas2.pollAction()) {
                        case 31: {
                            savePromptActive = false;
                            break;
                        }
                        case 30: {
                            GameState.setScreen(3);
                            savePromptActive = false;
                        }
                    }
                    // Clears key state once the save prompt has read its action.
                    GameCanvas2.clearKeyState();
                }
                // This continue skips waitForFrame, so these passes neither sleep nor repaint
                // through it.
                if (skipFrame) continue;
                if (pauseScreenActive) {
                    // leave the pause screen ten seconds after the key was pressed, then resume music
                    if (resumeTimerStarted && System.currentTimeMillis() - resumeStartTime > 10000L) {
                        resumeTimerStarted = false;
                        pauseScreenActive = false;
                        // Music comes back only when a nonzero setting was chosen (musicVolume) and
                        // no player exists yet.
                        if (GameCanvas2.musicVolume > 0 && GameCanvas2.midiPlayer == null) {
                            GameCanvas2.playMusic("fight.mid");
                            GameCanvas2.midiPlayer.resume();
                        }
                    }
                    // Only the first press starts the ten-second timer; further presses are
                    // ignored until the timer runs out.
                    if (GameCanvas2.isPressed(524288) && !resumeTimerStarted) {
                        resumeTimerStarted = true;
                        resumeStartTime = System.currentTimeMillis();
                    }
                    // A frame like any other: without the wait the loop spins, and a key pressed
                    // while snapshotKeys copies and clears the accumulated keys is lost.
                    GameState.waitForFrame(start);
                    continue;
                }
                // While paused, only screen 32 keeps updating; other screens still repaint through
                // the waitForFrame call below.
                if (!paused || currentScreen == 32) {
                    switch (currentScreen) {
                        case 0: 
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: {
                            if (titleScreen != null) {
                                titleScreen.update();
                            }
                            break;
                        }
                        case 15: {
                            if (storyScreen != null) {
                                storyScreen.update();
                            }
                            break;
                        }
                        case 9: 
                        case 20: 
                        case 21: 
                        case 22: 
                        case 23: 
                        case 24: 
                        case 27: 
                        case 31: 
                        case 32: {
                            if (playScreen != null) {
                                playScreen.update();
                            }
                            break;
                        }
                        // The recommend screen has no screen object, so its keys are handled here
                        // directly.
                        case 5: {
                            GameState.handleRecommendKey();
                            break;
                        }
                    }
                }
                GameState.waitForFrame(start);
            }
            // After the loop ends, the title and play screens are released the same way the enter
            // methods release them, then the MIDlet is destroyed and its static reference cleared.
            if (titleScreen != null) {
                titleScreen.releaseImages();
                titleScreen = null;
            }
            if (playScreen != null) {
                playScreen.reset();
                playScreen = null;
            }
            MainMidlet.instance.destroyApp(true);
            MainMidlet.instance = null;
        }
        catch (Exception ex) {
            // An exception anywhere in the loop ends it and bypasses the cleanup above; only the
            // trace is printed.
            ex.printStackTrace();
        }
    }

    
    // repaints and sleeps so that a frame lasts about 30 ms
    private static void waitForFrame(long start) {
        // serviceRepaints makes the paint finish before elapsed time is measured, so the sleep
        // covers only what is left of 30 ms. For example, 12 ms of work sleeps 18 ms, and 30 ms or
        // more does not sleep.
        canvas.repaint();
        canvas.serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < 30L) {
            try {
                // A negative difference means the clock moved backwards, so a full 30 ms sleep is
                // used instead.
                if (elapsed >= 0L) {
                    Thread.sleep(30L - elapsed);
                } else {
                    Thread.sleep(30L);
                }
            }
            catch (InterruptedException ignored) {
            }
        }
    }

    
    /**
     * Returns true only in save mode when the chosen slot is already taken; every other path
     * returns false.
     */
    public static boolean handleSlotKey(int action) {
        // slotPanel must be set before this call, because it is updated before the action is read.
        GameState.slotPanel.update();
        switch (action) {
            // Actions 0 and 1 move between slots with wraparound: 0 from slot 1 goes to 3, and 1
            // from slot 3 goes to 1.
            case 0: {
                if (slotIndex > 1) {
                    --slotIndex;
                } else {
                    slotIndex = 3;
                }
                break;
            }
            case 1: {
                if (slotIndex < 3) {
                    ++slotIndex;
                } else {
                    slotIndex = 1;
                }
                break;
            }
            case 4: 
            case 30: {
                // Zero-based index into the slot arrays, so slot 2 reads index 1.
                int slot = slotIndex - 1;
                if (saveMode) {
                    // A slot counts as empty when its id or its time is not positive; save mode
                    // writes only into an empty slot.
                    if (GameDataLoader.saveSlotIds[slot] <= 0 || GameDataLoader.saveSlotTimes[slot] <= 0L) {
                        // Player and map save under the one-based slot number. The slot arrays
                        // then record the map id, name, time and formatted time before saveSlots
                        // is called.
                        GameScreen.player.save(slotIndex);
                        GameScreen.map.saveState(slotIndex);
                        GameDataLoader.saveSlotIds[slot] = GameScreen.map.mapId;
                        GameDataLoader.saveSlotNames[slot] = GameScreen.map.mapName;
                        GameDataLoader.saveSlotTimes[slot] = System.currentTimeMillis();
                        GameDataLoader.saveSlotLabels[slot] = Utils.formatTime(GameDataLoader.saveSlotTimes[slot]);
                        GameDataLoader.saveSlots();
                        break;
                    }
                    // A taken slot is not overwritten, and the panel stays open; this true result
                    // is the only sign of that.
                    return true;
                }
                // In load mode an empty slot is ignored and the panel stays open.
                if (GameDataLoader.saveSlotIds[slot] <= 0 || GameDataLoader.saveSlotTimes[slot] <= 0L) break;
                // Loading a filled slot drops the title menu and the slot panel before switching
                // to the play screen, which then releases the title screen as well.
                if (titleScreen != null) {
                    titleScreen.disposeMenu();
                }
                GameState.slotPanel = null;
                // Sets startMode to 2 before switching to screen 22, so enterPlayScreen does not
                // show the start map's name as status text, which is only for mode 1.
                startMode = 2;
                GameState.setScreen(22);
                break;
            }
            case 31: {
                // Closes the panel without saving or loading, and the next panel opens on slot 1.
                GameState.slotPanel = null;
                slotIndex = 1;
            }
        }
        return false;
    }

    
    public static void handleVolumeKey(int action) {
        // volumeMenu must be set before this call, because it is updated first.
        GameState.volumeMenu.update();
        if (volumeNames == null) {
            // The five labels are built lazily and dropped on close, so optionIndex stays between
            // 0 and 4 while the menu is open.
            volumeNames = new String[]{"T\u1eaft", "Nh\u1ecf", "V\u1eeba", "L\u1edbn", "M\u1ea1nh"};
        }
        switch (action) {
            case 2: {
                // Actions 2 and 3 step the index and clamp it at 0 and at the last label rather
                // than wrapping.
                --optionIndex;
                if (optionIndex <= 0) {
                    optionIndex = 0;
                }
                break;
            }
            case 3: {
                ++optionIndex;
                if (optionIndex >= GameState.volumeNames.length) {
                    optionIndex = volumeNames.length - 1;
                }
                break;
            }
            case 4: 
            case 30: {
                // The chosen index is kept in musicVolume, and music is stopped. It restarts only
                // for an index above 0 while a title or play screen exists.
                GameCanvas2.musicVolume = optionIndex;
                GameCanvas2.stopMusic();
                if (optionIndex > 0) {
                    if (titleScreen != null) {
                        GameCanvas2.playMusic("fight.mid");
                        GameCanvas2.midiPlayer.resume();
                    }
                    if (playScreen != null) {
                        GameCanvas2.playMusic("fight.mid");
                        GameCanvas2.midiPlayer.resume();
                    }
                }
                // Both closing paths clear the menu, labels and cursor; only this confirming path
                // changes musicVolume.
                GameState.volumeMenu = null;
                volumeNames = null;
                optionIndex = 0;
                break;
            }
            case 31: {
                GameState.volumeMenu = null;
                volumeNames = null;
                optionIndex = 0;
                break;
            }
        }
    }

    
    public static void handleHelpKey(int action) {
        // helpMenu must be set before this call, because it is updated first; pages are tracked in
        // GameDataLoader.pageIndex.
        GameState.helpMenu.update();
        switch (action) {
            case 0: {
                // Stepping back from page 0 leaves it at 0.
                --GameDataLoader.pageIndex;
                if (GameDataLoader.pageIndex <= 0) {
                    GameDataLoader.pageIndex = 0;
                }
                break;
            }
            case 1: {
                ++GameDataLoader.pageIndex;
                // pageIndex is clamped to 0..lastPageIndex inclusive; lastPageIndex 2 allows pages 0, 1
                // and 2.
                if (GameDataLoader.pageIndex >= GameDataLoader.lastPageIndex + 1) {
                    GameDataLoader.pageIndex = GameDataLoader.lastPageIndex;
                }
                break;
            }
            case 4: 
            case 30: 
            case 31: {
                // Actions 4, 30 and 31 all close help, dropping its lines and returning to page 0
                // for the next opening.
                GameState.helpMenu = null;
                GameDataLoader.helpLines = null;
                GameDataLoader.pageIndex = 0;
            }
        }
    }

    
    public static void startShake(int frames) {
        // Starting again replaces any frames still left, so a new shake restarts the count instead
        // of adding to it.
        GameState.shakeFrames = frames;
        shakeActive = true;
    }

    
    public static void startFlash(int frames) {
        // Like startShake, a new call overwrites the remaining count.
        GameState.flashFrames = frames;
        flashActive = true;
    }

    
    /**
     * Counts down once per call and turns off only after going below zero, so startShake(3) stays
     * active for three ticks and is cleared on the fourth.
     */
    public static void tickShake() {
        if (shakeActive) {
            shakeFrames--;
            if (shakeFrames < 0) {
                shakeFrames = 0;
                shakeActive = false;
            }
        }
    }

    
    /**
     * Same rule as tickShake: startFlash(n) stays active for n ticks and ends on tick n+1.
     */
    public static void tickFlash() {
        if (flashActive) {
            flashFrames--;
            if (flashFrames < 0) {
                flashFrames = 0;
                flashActive = false;
            }
        }
    }

    
    private static void handleRecommendKey() {
        // One action is read per pass; with no matching action, the default branch advances the
        // auto-rotation timer.
        switch (GameCanvas2.pollAction()) {
            case 2: 
            case 3: {
                // Either direction toggles between the two games and restarts the rotation timer
                // so the new choice stays on screen for a full period.
                optionIndex = optionIndex == 0 ? 1 : 0;
                recommendTicks = 0;
                break;
            }
            case 30: 
            case 4: {
                try {
                    // The property name follows the game shown, and its value goes to
                    // platformRequest; an exception from either call is only printed.
                    String urlKey = optionIndex == 0 ? "Url1" : "Url2";
                    String url = MainMidlet.instance.getAppProperty(urlKey);
                    MainMidlet.instance.platformRequest(url);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // On screen 9, confirming also ends the main loop and drops the texts; on other
                // screens the recommend screen stays open.
                if (currentScreen == 9) {
                    exitRequested = true;
                    recommendImages = null;
                    recommendTexts = null;
                    optionIndex = 0;
                }
                break;
            }
            case 31: {
                // Only screen 5 returns to screen 3. The assets are dropped in every case, and
                // setScreen(5) reloads them on the next visit.
                if (currentScreen == 5) {
                    GameState.setScreen(3);
                }
                recommendImages = null;
                promoImage = null;
                recommendTexts = null;
                optionIndex = 0;
                recommendTicks = 0;
                break;
            }
            default: {
                // switch to the other recommended game after a while
                if (recommendTexts.length <= 1) break;
                // recommendTicks counts 0 to 87 and the game switches on the next tick, so one game
                // shows for 88 frames, about 2.6 s at 30 ms per frame.
                if (recommendTicks < 87) {
                    ++recommendTicks;
                    break;
                }
                recommendTicks = 0;
                optionIndex = optionIndex == 0 ? 1 : 0;
            }
        }
    }
}
