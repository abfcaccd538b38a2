/*
 * Animated effects drawn by a Sprite2, whose screen position is chosen by triggerType. The
 * position can come from world coordinates, raw screen coordinates, the player, or an npc. update
 * runs each frame: it resumes the sprite, clears a waiting script's flag, and removes the effect
 * once the sprite reports it has finished. removeFromWorld takes the effect out of the GameScreen
 * lists and then calls dispose, which releases the shared sprite and drops it from
 * GameDataLoader.spriteCache when its refCount reaches zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect extends SpriteNode {
    public Sprite2 sprite;
    /**
     * Picks the placement rule in render. removeFromWorld also uses it to decide whether
     * GameScreen.entities holds this effect.
     */
    public int triggerType;
    public int mode;
    /**
     * Script whose waiting flag update clears. update does not touch it unless mode is 0.
     */
    public ScriptRunner waitingScript;

    public final void render(Graphics g) {
        if (this.sprite != null) {
            int x = 0;
            int y = 0;
            // Cases 0, 2 and 3 treat posX/posY as map coordinates. Cases 1 and 5 use them
            // unchanged as screen coordinates, without letterboxHeight. Case 4 tracks the player.
            // Any other type leaves x and y at 0.
            switch(this.triggerType) {
                case 0:
                case 2:
                case 3:
                    x = this.posX - GameScreen.map.cameraX;
                    y = this.posY - GameScreen.map.cameraY + GameCanvas2.letterboxHeight;
                    break;
                case 1:
                case 5:
                    x = this.posX;
                    y = this.posY;
                    break;
                case 4:
                    x = GameScreen.player.posX - GameScreen.map.cameraX;
                    y = GameScreen.player.posY - GameScreen.map.cameraY + GameCanvas2.letterboxHeight;
                    break;
                case 6:
                    // follows the npc whose layer matches posX
                    if (GameScreen.npcs != null && GameScreen.npcs.size() > 0 && this.posX > 0) {
                        for(int i = 0; i < GameScreen.npcs.size(); ++i) {
                            Npc npc = (Npc)GameScreen.npcs.elementAt(i);
                            if (npc.layer == this.posX) {
                                x = npc.posX - GameScreen.map.cameraX;
                                y = npc.posY - GameScreen.map.cameraY + GameCanvas2.letterboxHeight;
                                break;
                            }
                        }
                    }
            }

            // Draws only within a 48-pixel margin around the 240x320 view: for example, x = -48 is
            // drawn and x = -49 is not.
            if (x >= -48 && y >= -48 && x <= 288 && y <= 368) {
                this.sprite.draw(g, x, y);
            }
        }

    }

    /**
     * A finished sprite releases the waiting script (in mode 0) and removes this effect. A
     * looping sprite (repeatCount -1) in mode 0 releases the script at once.
     */
    public final void update() {
        if (this.sprite != null) {
            if (this.sprite.isFinished()) {
                if (this.mode == 0 && this.waitingScript != null) {
                    this.waitingScript.waiting = false;
                }

                this.removeFromWorld();
            } else {
                if (this.mode == 0 && this.sprite.repeatCount == -1 && this.waitingScript != null) {
                    this.waitingScript.waiting = false;
                }

                this.sprite.resume();
            }
        }

    }

    public final void removeFromWorld() {
        // Only triggerType 0 is also removed from GameScreen.entities. Every effect is removed
        // from GameScreen.effects.
        if (this.triggerType == 0) {
            GameScreen.entities.removeElement(this);
        }

        GameScreen.effects.removeElement(this);
        this.dispose();
    }

    /**
     * After release, the sprite and its spriteCache entry under animId are dropped only when
     * refCount is 0 or below; otherwise the field keeps referring to the shared sprite.
     */
    public final void dispose() {
        if (this.sprite != null) {
            this.sprite.release();
            String key = String.valueOf(this.sprite.animId);
            if (this.sprite.refCount <= 0) {
                GameDataLoader.spriteCache.remove(key);
                this.sprite = null;
            }
        }

        this.waitingScript = null;
    }
}
