package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the purchase screen of the SMS billing SDK (outside code; no SMS is sent and no
 * billing service is asked). It shows the product's name and price and answers unpaid when the
 * player confirms or goes back, then gives the display back to the game.
 */
public class GameCanvas extends Canvas {
    public PurchaseHandler purchaseHandler;
    private final MIDlet midlet;
    private final Displayable returnScreen;
    private final String productName;
    private final int productPrice;

    public GameCanvas(MIDlet midlet, Displayable returnScreen, String partnerId, String partnerKey,
            String productCode, String productName, int productPrice, String shortCode,
            String smsSyntax, String smsContact) {
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.productName = productName;
        this.productPrice = productPrice;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(String.valueOf(productName), 10, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(productPrice), 10, 70, Graphics.TOP | Graphics.LEFT);
        g.drawString("Xác nhận", 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Trở về", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || getGameAction(keyCode) == FIRE) {
            answer(false);
        }
    }

    /** Gives the display back and reports the payment; the screen's keys always report unpaid. */
    public void answer(boolean paid) {
        Display.getDisplay(midlet).setCurrent(returnScreen);
        purchaseHandler.confirmChoice(paid);
    }
}
