/*
 * Connects the MIDlet lifecycle to the game. On its first start, startApp builds the single
 * GameState, shows its canvas and runs it on a new thread. pauseApp flags a pause and stops music,
 * unless a purchase is in progress. destroyApp clears the display and drops the state.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas2;
import unnamed.GameState;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance;
    public static GameState gameState;

    public MainMidlet() {
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        gameState = null;
    }

    public void pauseApp() {
        if(!GameState.inPurchase) {
            GameState.paused = true;
            GameState.pauseScreenActive = true;
            GameCanvas2.stopMusic();
        }

        GameCanvas2.clearKeyState();
    }

    public void startApp() throws MIDletStateChangeException {
        // startApp is also called on each resume, so this null check keeps a second game thread
        // from being started.
        if(gameState == null) {
            gameState = new GameState(this);
            Display.getDisplay(this).setCurrent(GameState.canvas);
            (new Thread(gameState)).start();
        }

        GameState.paused = false;
    }
}
