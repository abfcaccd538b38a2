/*
 * Runs in-game purchases. startPurchase reads the item's pipe-separated config from a /bin
 * resource chosen by type, marks GameState as in a purchase and shows a GameCanvas that keeps a
 * back-reference to this handler. confirmChoice takes the outcome: it grants the reward for the
 * static purchaseType or runs the failure path. reset then saves unlockFlags under the record
 * "cheat". loadUnlocks must run before types 1 and 2 are bought, since their check reads
 * unlockFlags.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PurchaseHandler {

    public MIDlet midlet;
    private static String partnerId = "YOUR_PARTNER_ID";
    private static String partnerKey = "YOUR_PARTNER_KEY";

    // Values read from the .bin config file for the purchase item
    private String productCode;
    private String shortCode;
    private String smsSyntax;
    private String smsContact;
    private String productName;
    /**
     * Set at the start of startPurchase even when the purchase is refused as already owned; both
     * outcome paths switch on it.
     */
    public static int purchaseType;

    private int productPrice;

    public GameCanvas canvas;

    /**
     * Three bytes for purchase types 0 to 2, where 1 means bought.
     */
    public byte[] unlockFlags;

    public String[] lines;

    public PurchaseHandler(MIDlet midlet, Displayable returnScreen) {
        this.midlet = midlet;
        this.returnScreen = returnScreen;
    }

    public Displayable returnScreen;

    /** Load a purchase item config from a .bin resource file */
    private void loadConfig(String fileName) {
        String path = "/bin/" + fileName;
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            // Read the pipe-delimited config line
            String configLine = in.readUTF();
            String[] parts = Utils.split(configLine, "|");
            // Exactly six fields are accepted. Any other count throws into the catch, which only
            // prints the trace, so the fields keep their earlier values.
            if (parts == null || parts.length != 6) {
                throw new Exception();
            }

            this.productCode = parts[0];
            this.productName = parts[1];
            // A non-numeric price throws after productCode and productName are set, so only those
            // two change.
            this.productPrice = Integer.parseInt(parts[2]);
            this.shortCode   = parts[3];
            this.smsSyntax   = parts[4];
            this.smsContact  = parts[5];

            in.close();
        } catch (Exception ex) {
            Exception e = ex;
            e.printStackTrace();
        }
    }

    public final void startPurchase(int type) {
        purchaseType = type;
        switch (purchaseType) {
            case 0:
                this.loadConfig("0.bin");
                break;
            case 1:
                if (this.unlockFlags[1] == 1) {
                    GameState.playScreen.showDialog("Chức năng đã mở", 2, 2, null);
                    return;
                }

                this.loadConfig("1.bin");
                break;
            case 2:
                if (this.unlockFlags[2] == 1) {
                    GameState.playScreen.showDialog("Chức năng đã mở", 2, 2, null);
                    return;
                }

                this.loadConfig("2.bin");
                break;
            case 3:
                this.loadConfig("3.bin");
                break;
            case 4:
                this.loadConfig("4.bin");
        }

        // inPurchase makes MainMidlet.pauseApp skip pausing and stopping music while the purchase
        // canvas is shown.
        GameState.inPurchase = true;
        GameState.skipFrame = true;
        this.canvas = new GameCanvas(this.midlet, this.returnScreen, partnerId, partnerKey, this.productCode, this.productName, this.productPrice, this.shortCode, this.smsSyntax, this.smsContact);
        this.canvas.purchaseHandler = this;
        Display.getDisplay(this.midlet).setCurrent(this.canvas);
    }

    /** Load the unlocked purchase flags from the record store */
    public final synchronized void loadUnlocks() {
        if (Utils.hasRecord("cheat")) {
            this.unlockFlags = Utils.loadRecord("cheat", 1);
        }

        // A missing record, or one not exactly three bytes long, yields three zero bytes, so every
        // unlock starts off.
        if (this.unlockFlags == null || this.unlockFlags.length != 3) {
            this.unlockFlags = new byte[3];
        }

    }

    /** Save the unlocked purchase flags to the record store */
    private synchronized void saveUnlocks() {
        Utils.saveRecord(this.unlockFlags, "cheat", 1);
    }

    /**
     * Handle script actions
     * action 16 starts purchase type 0
     */
    public final void onAction(int action, ScriptRunner script) {
        if(script != null) {
            // A null script leaves the earlier menuCallback in place; the callback goes to the
            // success dialog and is deactivated when a type 0 purchase fails.
            GameState.playScreen.menuCallback = script;
        }

        switch(action) {
            case 16:
                this.startPurchase(0);
            default:
        }
    }

    /** Called on successful payment → grant corresponding reward */
    private void applyPurchase() {
        switch (purchaseType) {
            case 0:
                GameScreen.flags[16] = 1;
                this.unlockFlags[0] = 1;
                break;
            case 1:
                // The 10 bonus soul points are granted only while the shop panel that offered them is
                // still open, and that panel is then closed.
                if (GameState.playScreen.shopPanel != null) {
                    GameScreen.player.energy += 10;
                    GameScreen.selectedRow = 0;
                    GameState.playScreen.refreshPending = true;
                    GameState.playScreen.shopPanel = null;
                    GameScreen.showMessage("Đạt được chiến hồn: 10", false, true);
                }

                GameScreen.player.autoFlag = true;
                this.unlockFlags[1] = 1;
                break;
            case 2:
                GameScreen.player.speedScale = 2;
                this.unlockFlags[2] = 1;
                break;
            case 3:
                GameScreen.player.energy += 888;
                break;
            case 4:
            {
                // Looks up where bytes 4 and 6 sit in category1Slots and copies those totalStats
                // entries into displayStats.
                int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
                GameScreen.player.stats.displayStats[index] = GameScreen.player.stats.totalStats[index];
                index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
                GameScreen.player.stats.displayStats[index] = GameScreen.player.stats.totalStats[index];
                GameScreen.player.stunned = true;
                GameScreen.player.stunStartTime = System.currentTimeMillis();
                break;
            }
        }

        switch (purchaseType) {
            case 0:
                GameState.playScreen.showDialog("Mua thành công, xin kịp thời lưu trữ", 8, 2, GameState.playScreen.menuCallback);
                break;
            case 4:
                GameScreen.showMessage("Mua thành công, xin kịp thời lưu trữ", true, true);
                break;
            default:
                GameState.playScreen.showDialog("Mua thành công, xin kịp thời lưu trữ", 2, 2, GameState.playScreen.menuCallback);
        }

        // reset saves unlockFlags on every outcome, so types 3 and 4, which set no unlock byte,
        // still rewrite the record.
        this.reset();
        GameState.inPurchase = false;
    }

    /** Called when the payment did not succeed; purchase type 4 ends the game */
    private void applyGameOver() {
        switch (purchaseType) {
            case 0:
                if (GameState.playScreen.menuCallback != null) {
                    GameState.playScreen.menuCallback.active = false;
                }
                break;
            case 4:
                GameState.playScreen.showDialog("Trò chơi kết thúc", 2, 2, null);
                GameState.playScreen.returnToMenu = 1;
                break;
            default:
                // No-op for the other purchase types
                break;
        }

        this.reset();
        GameState.inPurchase = false;
    }

    private void reset() {
        this.lines = null;
        GameState.skipFrame = false;
        this.saveUnlocks();
    }

    /**
     * Sole caller of both private outcome paths, each of which ends with reset and clears
     * inPurchase.
     */
    public final void confirmChoice(boolean success) {
        if(success) {
            this.applyPurchase();
        } else {
            this.applyGameOver();
        }

    }
}
