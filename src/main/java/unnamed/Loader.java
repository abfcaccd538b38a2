package unnamed;

/**
 * The thread behind the loading screen (state 22). A new game (startMode 1) or a loaded save
 * (startMode 2) creates the hero and the map, a map change (loadStep 3) only the target map.
 * The hero then joins the screen's lists and play starts in state 20, through the map script when
 * the map has one. The main loop is held through skipFrame from the moment the latch in
 * GameScreen.update creates the loader until play starts, so only one loader runs.
 */
public final class Loader extends Thread {

    public Loader() {
        // Set when the loader is built, not in run, so the main loop is held from the moment the
        // latch creates it.
        GameState.skipFrame = true;
    }

    public void run() {
        GameScreen screen = GameState.playScreen;
        screen.pickHint();
        GameState.canvas.repaint();
        if (GameState.loadStep == 3) {
            GameState.loadStep = 0;
            // Cleared before the map is built, so element 0 below is a spawn point of the new map
            // and not one left over from the old map.
            GameMap.spawnPoints.removeAllElements();
            GameScreen.map = new GameMap(screen.loadingMapId, false);
            // The hero enters the new map at its first spawn point.
            if (GameMap.spawnPoints.size() > 0) {
                short[] point = (short[]) GameMap.spawnPoints.elementAt(0);
                GameScreen.player.posX = point[0];
                GameScreen.player.posY = point[1];
            }
        } else {
            // A load in the game starts from clean tasks and event lists, as one from the title does.
            GameDataLoader.resetState();
            GameDataLoader.initSprites();
            GameState.screenManager.loadUnlocks();
            GameScreen.player = new Hero(GameState.startMode == 2);
            GameScreen.map = new GameMap(GameDataLoader.startMapId, GameState.startMode == 2);
            // Reset only after both the hero and the map have read it.
            GameState.startMode = 0;
            // Unlocks once bought stay in the record store and hold for every game.
            if (GameState.screenManager.unlockFlags[1] == 1) {
                GameScreen.player.autoFlag = true;
            }
            if (GameState.screenManager.unlockFlags[2] == 1) {
                GameScreen.player.speedScale = 2;
            }
        }
        screen.initPanels();
        screen.firstBuild = true;
        screen.addActor(true, null);
        GameScreen.player.refreshShape(-1);
        GameScreen.player.focused = true;
        // The map scrolls to the hero before the cache is refreshed, so the cache holds the part
        // of the map around the hero.
        GameScreen.map.scrollTo(GameScreen.player.posX, GameScreen.player.posY);
        GameScreen.map.refreshCache();
        if (GameScreen.map.script != null) {
            // The script now owns the start of play; control stays off until the script hands it
            // back.
            screen.paused = true;
            GameScreen.map.script.executeNext();
        } else {
            GameCanvas2.inputEnabled = true;
            GameCanvas2.playerControl = true;
        }
        GameState.setScreen(20);
        // Cleared last, after state 20 is set, so the loop never resumes on the loading screen.
        GameState.skipFrame = false;
    }
}
