/*
 * Base class for map actors, covering script execution, floating damage numbers, tile-and-sprite
 * collision probing, stepping and facing logic, and kill counting for task goals. A move goes step
 * → tryMove → tryMoveShape. That path probes collisionGrid at three points from gridCells, then
 * asks isPathClear, which calls canPass on each relevant sprite, and canPass calls rangesOverlap.
 * The numeric code that comes back is what step applies to posX or posY. Damage numbers follow a
 * queue-advance-paint cycle: addDamageNumber appends, updateDamageNumbers moves each one through
 * phases 0 to 7 on a 50 ms timer, and paintDamageNumbers draws those still in phases 0 to 6.
 * Scripts advance one instruction per updateScripts call, and reachedTarget steers a walk toward
 * the target tile and releases the waiting script on arrival.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 所有游戏精灵的抽象基类，处理移动、渲染、碰撞检测和脚本执行
public abstract class Sprite extends SpriteNode {

    public int actionId;
    /**
     * Facing, 0 to 3, as applied in step: 0 moves toward smaller y, 1 toward larger y, 2 toward
     * smaller x and 3 toward larger x. The same codes pick the probe edge in gridCells and the
     * blocking axis in canPass.
     */
    public int direction;
    public int actionLoops;
    public int speed;
    /**
     * Runs one instruction per updateScripts call whatever the state is, and is released and set
     * to null once finished.
     */
    public ScriptRunner primaryScript;
    /**
     * Steps only while state is 1. When finished it is reset rather than dropped, so it can run
     * again.
     */
    public ScriptRunner secondaryScript;
    /**
     * Cleared by releaseWaitingScript. Its waiting flag is only lowered if locked is set at that
     * moment.
     */
    public ScriptRunner waitingScript;
    public boolean locked;
    /**
     * updateScripts reads 1 and 2. A finished secondary script moves the state from 1 to 2.
     */
    public int state;
    /**
     * Frame 0 of this shape is the hit box used by canPass, isNear and overlapsShape. When it is
     * null, those checks let the sprite pass or report no contact.
     */
    public Sprite2 currentShape;
    /**
     * Kept by setHeadShape, which reloads it only when the requested id changes.
     */
    public Sprite2 headShape;
    public Sprite2 hitShape;
    public int areaX;
    public int areaY;
    public int hitX;
    public int hitY;
    /**
     * Target tile coordinates that reachedTarget compares with getTileX and getTileY, not pixel
     * positions.
     */
    public int targetX;
    public int targetY;
    public boolean busy;
    /**
     * Holds DamageNumber entries. update and paint return early when it is null, but
     * addDamageNumber needs it already created.
     */
    public Vector damageNumbers;
    /**
     * Removed NPCs, players and monsters are skipped by isPathClear, so they never block movement.
     */
    public boolean removed;
    public boolean active;
    /**
     * Frame index of the last shape chosen, or -1 until chooseShape gets a non-null shape.
     */
    public int shapeIndex;
    // The camera follows a focused sprite.
    public boolean focused;
    public int nextState;
    // Id of the template or data file this sprite was built from.
    public int spriteId;

    public Sprite() {
        actionId = 0;
        direction = 0;
        actionLoops = 0;
        // -1 means no shape has been picked yet. chooseShape overwrites it with the chosen shape's
        // frameIndex.
        shapeIndex = -1;
    }

    public abstract void startScriptedWalk(int x, int y, int direction, ScriptRunner script, boolean notify, int mode);

    public abstract void startScriptedAction(int state, int direction, int loops, int nextState, ScriptRunner script);

    public abstract void refreshShape(int loops);

    /**
     * The reference is dropped even when locked is false. In that case the script's waiting flag
     * is left as it was. reachedTarget calls this on arrival.
     */
    public final void releaseWaitingScript() {
        if (waitingScript != null) {
            if (locked) {
                waitingScript.waiting = false;
            }
            waitingScript = null;
        }
    }

    public final void setPosition(int x, int y, int dir) {
        posX = x;
        posY = y;
        direction = dir;
        // Makes the same addActor(true, null) call that step makes after a vertical move.
        GameState.playScreen.addActor(true, null);
    }

    /**
     * The format is a count byte, then for each script an id (short) and a flag byte. Flag 0
     * sets the primary script and any other value sets the secondary. Ids of 0 or less are skipped,
     * and later entries overwrite earlier ones. On a read error, scripts read so far are kept.
     */
    public final void loadScripts(DataInputStream input) {
        try {
            // The count is a signed byte, so a stored value above 127 reads as negative and no
            // scripts are loaded.
            byte count = input.readByte();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    short scriptId = input.readShort();
                    // The flag byte is read before the id is checked, so a skipped entry still
                    // consumes all three bytes and the stream stays aligned for the next entry.
                    if (input.readByte() == 0) {
                        if (scriptId > 0) {
                            primaryScript = new ScriptRunner(scriptId);
                        }
                    } else if (scriptId > 0) {
                        secondaryScript = new ScriptRunner(scriptId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void chooseShape(Animation2 animations[], int loops, int state, int dir, boolean mirror) {
        // The previous currentShape is handed to the loader along with the state and direction.
        // Whatever it returns, including null, replaces currentShape.
        currentShape = GameDataLoader.applyItemSprite(animations, currentShape, loops, state, dir, false);
        if (currentShape != null) {
            // Guarded, so a null result keeps the previous shapeIndex instead of clearing it.
            shapeIndex = currentShape.frameIndex;
        }
    }

    /**
     * A positive value uses 15×17 glyphs and a negative value uses 17×22 glyphs. In both cases
     * digitSet picks one of two image strips. Zero shows the miss image at its own size. A digitSet
     * other than 0 or 1 leaves the image null for any nonzero value. damageNumbers must be non-null
     * before this is called.
     */
    public final void addDamageNumber(int value, int digitSet, boolean critical) {
        DamageNumber number = new DamageNumber();
        // Seeds the 50 ms timer that updateDamageNumbers uses to advance phase.
        number.startTime = System.currentTimeMillis();
        number.phase = 0;
        number.value = value;
        number.critical = critical;
        number.digitSet = digitSet;
        if (number.value > 0) {
            switch (digitSet) {
                case 0:
                    number.image = GameDataLoader.digitImage2;
                    number.width = 15;
                    number.height = 17;
                    break;

                case 1:
                    number.image = GameDataLoader.digitImage3;
                    number.width = 15;
                    number.height = 17;
                    break;
            }

        } else if (number.value < 0) {
            number.width = 17;
            number.height = 22;
            switch (digitSet) {
                case 0:
                    number.image = GameDataLoader.digitImage1;
                    break;

                case 1:
                    number.image = GameDataLoader.digitImage4;
                    break;
            }
        } else {
            number.image = GameDataLoader.missImage;
            number.width = number.image.getWidth();
            number.height = number.image.getHeight();
        }
        // Appended at the end. updateDamageNumbers removes finished entries one per call.
        damageNumbers.addElement(number);
    }

    public final void updateDamageNumbers() {
        if (damageNumbers == null) {
            return;
        }
        int count = damageNumbers.size();
        if (count <= 0) {
            return;
        }
        // The loop bound is fixed before the loop, and nothing is removed inside it, so every
        // entry present at the start is visited once.
        for (int i = 0; i < count; i++) {
            DamageNumber number = (DamageNumber) damageNumbers.elementAt(i);
            // Type is derived from the sign exactly as in addDamageNumber: 1 for positive, 2 for
            // negative, 0 for the miss case.
            int type;
            if (number.value > 0) {
                type = 1;
            } else if (number.value < 0) {
                type = 2;
            } else {
                type = 0;
            }
            long now = System.currentTimeMillis();
            // A phase advances at most once per call, and only after more than 50 ms has passed
            // since the last advance. Reaching phase 7 therefore takes at least about 350 ms, and
            // longer if calls are sparse.
            if ((now - number.startTime > 50L) && number.phase >= 0 && number.phase < 7) {
                number.phase++;
                number.startTime = now;
            }
            // Phases 0 to 3 keep the image set in addDamageNumber. From phase 4 the image switches
            // to the Alias variant of the same strip. A digitSet other than 0 or 1 keeps its
            // image.
            if (number.phase >= 0 && number.phase < 7) {
                switch (type) {
                    case 0:
                        if (number.phase > 3) {
                            number.image = GameDataLoader.missImageAlias;
                        }
                        break;

                    case 1:
                        switch (number.digitSet) {
                            case 0:
                                if (number.phase > 3) {
                                    number.image = GameDataLoader.digitImage2Alias;
                                }
                                break;

                            case 1:
                                if (number.phase > 3) {
                                    number.image = GameDataLoader.digitImage3Alias;
                                }
                                break;
                        }
                        break;

                    case 2:
                        switch (number.digitSet) {
                            case 0:
                                if (number.phase > 3) {
                                    number.image = GameDataLoader.digitImage1Alias;
                                }
                                break;

                            case 1:
                                if (number.phase > 3) {
                                    number.image = GameDataLoader.digitImage4Alias;
                                }
                                break;
                        }
                        break;
                }
            }
        }

        // Only the first entry found at phase 7 is removed, and the loop breaks right after
        // removeElement. That avoids walking a shifted Vector, and it means several finished
        // numbers leave over several calls.
        for (int i = 0; i < damageNumbers.size(); i++) {
            DamageNumber number = (DamageNumber) damageNumbers.elementAt(i);
            if (number.phase == 7) {
                damageNumbers.removeElement(number);
                // The image is dropped only after removal, so the entry is never drawn with a null
                // image.
                number.image = null;
                break;
            }
        }

    }

    public final void paintDamageNumbers(Graphics g, int screenX, int screenY) {
        if (damageNumbers == null) {
            return;
        }
        int count = damageNumbers.size();
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            DamageNumber number = (DamageNumber) damageNumbers.elementAt(i);
            int type;
            int digits;
            if (number.value > 0) {
                type = 1;
                // Digit counts size the centring and the clip. For example, 123 gives 3 digits and
                // -45 is counted as 45, giving 2.
                digits = Utils.digitCount(number.value);
            } else if (number.value < 0) {
                type = 2;
                digits = Utils.digitCount(-number.value);
            } else {
                type = 0;
                digits = 1;
            }
            // Phase 7 and any negative phase are skipped, so an entry waiting to be removed is not
            // drawn.
            if (number.phase < 0 || number.phase >= 7) {
                continue;
            }
            // Centres the digit run, not counting the leading glyph, on screenX. For width 15 and
            // 3 digits, left is screenX - 22.
            int left = screenX - ((number.width * digits) >> 1);
            // Rises 4 pixels per phase, starting 60 pixels above screenY. Phase 0 draws at screenY
            // - 60 and phase 6 at screenY - 84.
            int top = screenY - (60 + (number.phase << 2));
            switch (type) {
                case 0:
                    // The miss image is drawn whole from its origin, using the width and height
                    // taken from the image itself.
                    Utils.drawFrame(g, number.image, left, top, 0, 0, number.width, number.height, 0);
                    break;

                case 1:
                    // Column 10 of the digit strip is drawn first as a leading sign glyph. The
                    // digits follow one glyph-width to the right, clipped to the width of
                    // the digits.
                    Utils.drawFrame(g, number.image, left, top, number.width * 10, 0, number.width, number.height, 0);
                    g.setClip(left + number.width, top, number.width * digits, number.height);
                    Utils.drawDigits(g, number.image, left + number.width, top, number.value, number.width, number.height);
                    break;

                case 2:
                    // The critical marker only appears for negative values. It is placed
                    // immediately left of the number, and from phase 4 it swaps to the Alias image
                    // like the digits do.
                    if (number.critical) {
                        Image critImg = GameDataLoader.critImage;
                        if (number.phase > 3) {
                            critImg = GameDataLoader.critImageAlias;
                        }
                        Utils.drawFrame(g, critImg, left - critImg.getWidth(), top, 0, 0, critImg.getWidth(), critImg.getHeight(), 0);
                    }
                    Utils.drawFrame(g, number.image, left, top, number.width * 10, 0, number.width, number.height, 0);
                    g.setClip(left + number.width, top, number.width * digits, number.height);
                    // The value is negated so drawDigits gets the positive magnitude. Column 10 is
                    // drawn first, as in the positive case.
                    Utils.drawDigits(g, number.image, left + number.width, top, -number.value, number.width, number.height);
                    break;
            }
        }

    }

    /**
     * For directions 0 and 1 it compares the x spans, and for 2 and 3 the y spans, which is the
     * axis across the motion. It checks whether an end of the narrower span lies inside the wider
     * one. That way containment is caught too. For example, from 0..20 and to 5..10 is true
     * because 5 lies in 0..20. Any other direction gives false.
     */
    private static boolean rangesOverlap(int dir, int fromX, int fromY, int fromRight, int fromBottom, int toX, int toY, int toRight, int toBottom) {
        switch (dir) {
            case 0:
            case 1:
                if (toRight - toX < fromRight - fromX) {
                    if (fromX <= toX && toX <= fromRight || fromX <= toRight && toRight <= fromRight) {
                        return true;
                    }
                } else if (toX <= fromX && fromX <= toRight || toX <= fromRight && fromRight <= toRight) {
                    return true;
                }
                break;

            case 2:
            case 3:
                if (toBottom - toY < fromBottom - fromY) {
                    if (fromY <= toY && toY <= fromBottom || fromY <= toBottom && toBottom <= fromBottom) {
                        return true;
                    }
                } else if (toY <= fromY && fromY <= toBottom || toY <= fromBottom && fromBottom <= toBottom) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Returns true (passable) when other is this sprite or either sprite has no shape. Otherwise
     * both frame-0 boxes are placed at their positions, with other passed as the from box.
     */
    private boolean canPass(Sprite otherSprite, int dir) {
        if (otherSprite == this || otherSprite.currentShape == null) {
            return true;
        }
        if (currentShape == null) {
            return true;
        }
        int otherX = otherSprite.currentShape.getX(0) + otherSprite.posX;
        int otherY = otherSprite.currentShape.getY(0) + otherSprite.posY;
        int otherRight = otherX + otherSprite.currentShape.getWidth(0);
        int otherBottom = otherY + otherSprite.currentShape.getHeight(0);
        int selfX = currentShape.getX(0) + posX;
        int selfY = currentShape.getY(0) + posY;
        int selfRight = selfX + currentShape.getWidth(0);
        int selfBottom = selfY + currentShape.getHeight(0);
        // Direction decides the axis: 0 and 1 test x overlap, while 2 and 3 test y overlap. The
        // gap is then measured along the direction of motion.
        boolean overlapping = rangesOverlap(dir, otherX, otherY, otherRight, otherBottom, selfX, selfY, selfRight, selfBottom);
        switch (dir) {
            case 0:
                if (overlapping) {
                    // Moving toward smaller y, the sprite is blocked when its top is 0 to 12
                    // pixels below other's bottom, or already inside other's y span. If other's
                    // bottom is 100, a top at 108 is blocked and a top at 115 passes.
                    if (selfY - otherBottom <= 12 && selfY - otherBottom >= 0) {
                        return false;
                    } else if (otherY <= selfY && selfY <= otherBottom) {
                        return false;
                    }
                }
                break;

            case 1:
                if (overlapping) {
                    // This mirrors direction 0: it measures from this sprite's bottom to other's
                    // top, toward larger y.
                    if (otherY - selfBottom <= 12 && otherY - selfBottom >= 0) {
                        return false;
                    } else if (otherY <= selfBottom && selfBottom <= otherBottom) {
                        return false;
                    }
                }
                break;

            case 2:
                if (overlapping) {
                    // Toward smaller x, the gap is from other's right edge to this sprite's left
                    // edge, with the same 12-pixel reach.
                    if (selfX - otherRight <= 12 && selfX - otherRight >= 0) {
                        return false;
                    } else if (otherX <= selfX && selfX <= otherRight) {
                        return false;
                    }
                }
                break;

            case 3:
                if (overlapping) {
                    // Toward larger x, the gap is from this sprite's right edge to other's left
                    // edge.
                    if (otherX - selfRight <= 12 && otherX - selfRight >= 0) {
                        return false;
                    } else if (otherX <= selfRight && selfRight <= otherRight) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Checks the NPCs first; these always block. The player, type 5 NPCs from mapNodes, and
     * monsters are checked only when excludePlayer is false. A monster blocks only while its active
     * flag is set. Any one that is not a Monster is cast to Monster2.
     */
    private boolean isPathClear(boolean excludePlayer, int dir) {
        // These NPCs are checked before the excludePlayer test, so they block even when
        // excludePlayer is true.
        int npcNum = GameScreen.npcs.size();
        for (int i = 0; i < npcNum; i++) {
            Npc npc = (Npc) GameScreen.npcs.elementAt(i);
            if (!npc.removed && !canPass(npc, dir)) {
                return false;
            }
        }

        if (excludePlayer) {
            return true;
        }

        // The player, map nodes and monsters are checked only from this point, which is reached
        // only when excludePlayer is false.
        if (!GameScreen.player.removed && !canPass(GameScreen.player, dir)) {
            return false;
        }
        int count = GameScreen.mapNodes.size();
        int i;
        for (i = 0; i < count; i++) {
            SpriteNode node = (SpriteNode) GameScreen.mapNodes.elementAt(i);
            if (node instanceof Npc) {
                Npc npc = (Npc) node;
                if (!npc.removed) {
                    // Only type 5 NPCs in mapNodes are checked. Map nodes that are not Npc
                    // instances are ignored.
                    if (npc.type == 5 && !canPass(npc, dir)) {
                        return false;
                    }
                }
            }
        }

        count = GameScreen.monsters.size();
        for (i = 0; i < count; i++) {
            SpriteNode node = (SpriteNode) GameScreen.monsters.elementAt(i);
            Monster m1;
            if (!(node instanceof Monster)) {
                // Non-Monster entries are cast to Monster2 and block only while alive. Monster
                // entries block only while inView.
                Monster2 m2 = (Monster2) node;
                if (!m2.removed) {
                    if (m2.alive) {
                        if (!canPass(m2, dir)) {
                            return false;
                        }
                    }
                }
            } else if (!(m1 = (Monster) node).removed) {
                if (m1.inView) {
                    if (!canPass(m1, dir)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public final int tryMove(boolean checkCollision, int passableBelow, boolean excludePlayer, int dir, int moveDistance) {
        // Probes from the current position with currentShape. The return codes are the ones
        // described in tryMoveShape.
        return tryMoveShape(currentShape, posX, posY, checkCollision, passableBelow, excludePlayer, dir, moveDistance);
    }

    /**
     * Returns three [column, row] tile cells on the leading edge of the box at (x + offX, y +
     * offY) with size sw×sh. The edge is pushed outward by extend pixels. For example, with
     * tileSize 16, x 40, offX -8, sw 16 and direction 0, the columns are 2, 2 and 3. Integer
     * division truncates toward zero, so a point a few pixels left of or above 0 still maps to
     * column or row 0. Directions outside 0 to 3 leave all cells at 0,0.
     */
    private static int[][] gridCells(int dir, int x, int y, int offX, int offY, int sw, int sh, int extend) {
        int cells[][] = new int[3][2];
        switch (dir) {
            case 0:
                cells[0][0] = (x + offX) / GameScreen.map.tileSize;
                cells[0][1] = (y + offY - extend) / GameScreen.map.tileSize;
                cells[1][0] = (x + (offX + (sw >> 1))) / GameScreen.map.tileSize;
                cells[1][1] = cells[0][1];
                cells[2][0] = (x + (offX + sw)) / GameScreen.map.tileSize;
                cells[2][1] = cells[0][1];
                break;

            case 1:
                cells[0][0] = (x + offX) / GameScreen.map.tileSize;
                cells[0][1] = (y + (offY + sh) + extend) / GameScreen.map.tileSize;
                cells[1][0] = (x + (offX + (sw >> 1))) / GameScreen.map.tileSize;
                cells[1][1] = cells[0][1];
                cells[2][0] = (x + (offX + sw)) / GameScreen.map.tileSize;
                cells[2][1] = cells[0][1];
                break;

            case 2:
                cells[0][0] = (x + offX - extend) / GameScreen.map.tileSize;
                cells[0][1] = (y + offY) / GameScreen.map.tileSize;
                cells[1][0] = cells[0][0];
                cells[1][1] = (y + (offY + (sh >> 1))) / GameScreen.map.tileSize;
                cells[2][0] = cells[0][0];
                cells[2][1] = (y + (offY + sh)) / GameScreen.map.tileSize;
                break;

            case 3:
                cells[0][0] = (x + (offX + sw) + extend) / GameScreen.map.tileSize;
                cells[0][1] = (y + offY) / GameScreen.map.tileSize;
                cells[1][0] = cells[0][0];
                cells[1][1] = (y + (offY + (sh >> 1))) / GameScreen.map.tileSize;
                cells[2][0] = cells[0][0];
                cells[2][1] = (y + (offY + sh)) / GameScreen.map.tileSize;
                break;
        }
        return cells;
    }

    public final int tryMoveShape(Sprite2 shape, int x, int y, boolean checkCollision, int passableBelow, boolean excludePlayer, int dir, int moveDistance) {
        final int CLEAR = 9;   // path is clear, move freely
        final int SLIDE_LEFT = 2;      // half step toward smaller x
        final int SLIDE_RIGHT = 3;      // half step toward larger x
        final int STAY = 10;   // cannot move
        final int SLIDE_UP = 0;   // half step toward smaller y
        
        // With no shape, or with checkCollision false, the result stays CLEAR without any probing.
        int result = CLEAR;
        if (shape != null) {
            short hitOffX = shape.getX(0);
            short hitOffY = shape.getY(0);
            short hitW = shape.getWidth(0);
            short hitH = shape.getHeight(0);
            // Two probe sets are built. aheadCells sits on the leading edge pushed forward by
            // moveDistance, and edgeCells sits on the edge as it is now. A tile only counts as open
            // if it is open in both sets.
            int aheadCells[][] = gridCells(dir, x, y, hitOffX, hitOffY, hitW, hitH, moveDistance);
            int edgeCells[][] = gridCells(dir, x, y, hitOffX, hitOffY, hitW, hitH, 0);
            if (checkCollision) {
                boolean cellOpen[] = new boolean[3];
                for (int i = 0; i < 3; i++) {
                    byte aheadTile;
                    try {
                        // collisionGrid is indexed [row][column], so the y cell comes first. A probe
                        // outside the map throws, and the sprite then stays put instead of walking
                        // off the grid.
                        aheadTile = GameScreen.map.collisionGrid[aheadCells[i][1]][aheadCells[i][0]];
                    } catch (RuntimeException e) {
                        return STAY;
                    }
                    byte edgeTile;
                    try {
                        edgeTile = GameScreen.map.collisionGrid[edgeCells[i][1]][edgeCells[i][0]];
                    } catch (RuntimeException e) {
                        return STAY;
                    }
                    // Tile ids below passableBelow are walkable. For example, with a cap of 1 only
                    // id 0 passes. Even on a walkable tile, a sprite in the way still blocks it. A
                    // true value here means the probe point is passable.
                    if (aheadTile < passableBelow && edgeTile < passableBelow) {
                        // isPathClear does not depend on i, so when another sprite is in the way,
                        // every probe whose tiles are open turns false together and the result is
                        // STAY.
                        cellOpen[i] = isPathClear(excludePlayer, dir);
                    } else {
                        cellOpen[i] = false;
                    }
                }
                // Probe 0 is the low-coordinate end of the leading edge, probe 1 its middle and
                // probe 2 the high end. Moving vertically, when not all three are open, an open
                // low-x end gives 2, a half-step toward smaller x. Otherwise an open high end gives
                // 3. Moving horizontally, the same cases give 0 or 1 along y.
                switch (dir) {
                    case 0:
                        if (cellOpen[0] && cellOpen[1] && cellOpen[2]) {
                            result = CLEAR;
                        } else if (cellOpen[0]) {
                            result = SLIDE_LEFT;
                        } else if (cellOpen[2]) {
                            result = SLIDE_RIGHT;
                        } else {
                            result = STAY;
                        }
                        break;

                    case 1:
                        if (cellOpen[0] && cellOpen[1] && cellOpen[2]) {
                            result = CLEAR;
                        } else if (cellOpen[0]) {
                            result = SLIDE_LEFT;
                        } else if (cellOpen[2]) {
                            result = SLIDE_RIGHT;
                        } else {
                            result = STAY;
                        }
                        break;

                    case 2:
                        if (cellOpen[0] && cellOpen[1] && cellOpen[2]) {
                            result = CLEAR;
                        } else if (cellOpen[0]) {
                            result = SLIDE_UP;
                        } else if (cellOpen[2]) {
                            // Code 1 is the half step toward larger y. step handles it by adding
                            // half the step to posY.
                            result = 1;
                        } else {
                            result = STAY;
                        }
                        break;

                    case 3:
                        if (cellOpen[0] && cellOpen[1] && cellOpen[2]) {
                            result = CLEAR;
                        } else if (cellOpen[0]) {
                            result = SLIDE_UP;
                        } else if (cellOpen[2]) {
                            result = 1;
                        } else {
                            result = STAY;
                        }
                        break;
                }
            }
        }
        // Possible results are 0, 1, 2, 3, 9 and 10. step moves only on 0 to 3 and 9.
        return result;
    }

    /**
     * When byBox is set, this tests whether the two boxes, each grown by range, intersect.
     * Otherwise it compares the distance between positions with range. Equal screen positions
     * always count as near.
     */
    public final boolean isNear(Sprite other, int range, boolean byBox) {
        if (other.currentShape == null) {
            return false;
        }
        if (byBox && currentShape == null) {
            return false;
        }
        // This tile check comes before the box or distance test. Sharing a tile on both axes
        // counts as near for any range, including 0.
        if (getTileX() == other.getTileX() && getTileY() == other.getTileY()) {
            return true;
        }
        if (byBox) {
            int otherX = other.currentShape.getX(0) + other.posX;
            int otherY = other.currentShape.getY(0) + other.posY;
            int otherRight = otherX + other.currentShape.getWidth(0);
            int otherBottom = otherY + other.currentShape.getHeight(0);
            int selfX = currentShape.getX(0) + posX;
            int selfY = currentShape.getY(0) + posY;
            int selfRight = selfX + currentShape.getWidth(0);
            int selfBottom = selfY + currentShape.getHeight(0);
            // Both boxes are compared with each side widened by range. With range 6 and other
            // spanning x 100..120, a right edge at 95 passes the x test because 95 > 94.
            if (selfX < otherRight + range && selfY < otherBottom + range && selfRight > otherX - range && selfBottom > otherY - range) {
                return true;
            }
        } else {
            // Compares the Utils.distance value between positions, not boxes, so shapes only
            // matter through the null check on other.
            if (Utils.distance(other.posX, other.posY, posX, posY) <= range) {
                return true;
            }
        }
        return false;
    }

    public final int[] getFacingDirs(int toX, int toY) {
        // The difference is self minus target, so a positive dx means the target lies at smaller
        // x, which is direction 2.
        int dx = posX - toX;
        int dy = posY - toY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int dirs[];
        // The larger offset picks the primary direction. When the two are equal, the vertical
        // branch is used.
        if (absDx > absDy) {
            dirs = new int[2];
            dirs[0] = dx <= 0 ? 3 : 2;
            // The secondary direction is only set along the minor axis when that offset is more
            // than 3 pixels, and otherwise it repeats the primary. For self at (100,50) and target
            // at (60,45), the result is {2, 0}.
            if (dy > 3) {
                dirs[1] = 0;
            } else if (dy < -3) {
                dirs[1] = 1;
            } else {
                dirs[1] = dirs[0];
            }
        } else {
            dirs = new int[2];
            dirs[0] = dy <= 0 ? 1 : 0;
            if (dx > 3) {
                dirs[1] = 2;
            } else if (dx < -3) {
                dirs[1] = 3;
            } else {
                dirs[1] = dirs[0];
            }
        }
        return dirs;
    }

    /**
     * Zones for a range of 40: distance 50 gives 0 and 30 gives 1. A distance of 15 gives 2
     * only if a 6-pixel step backward is clear, otherwise 3. A distance of 10 or less gives 3.
     */
    public final int getDistanceZone(Sprite other, int range) {
        // 判断sprite与指定目标对象之间的距离在哪个区域内
        int distance = Utils.distance(other.posX, other.posY, posX, posY);
        if (distance > range) {
            return 0;
        }
        if (distance > range >> 1) {
            return 1;
        }
        if (distance > range >> 2) {
            // The backward probe uses tile cap 1 and counts the player and monsters. Any code
            // other than 9, including a slide, falls through to 3.
            if (tryMove(true, 1, false, Utils.opposite(direction), 6) == 9) {
                return 2;
            }
        }
        return 3;
    }

    /**
     * With useShapeBox set, shape's frame-1 box is placed at (x, y) and tested against other's
     * box. Without it, (x, y) is treated as a point that must lie strictly inside other's box.
     */
    public static boolean overlapsShape(Sprite other, Sprite2 shape, int x, int y, boolean useShapeBox) {
        if (other.currentShape == null) {
            return false;
        }
        if (useShapeBox && shape == null) {
            return false;
        }
        int otherLeft = other.currentShape.getX(0) + other.posX;
        int otherTop = other.currentShape.getY(0) + other.posY;
        int otherRight = otherLeft + other.currentShape.getWidth(0);
        int otherBottom = otherTop + other.currentShape.getHeight(0);
        if (useShapeBox) {
            // The probe box uses frame 1 of the given shape, while other is always measured with
            // its frame-0 box.
            int boxLeft = shape.getX(1) + x;
            int boxTop = shape.getY(1) + y;
            int boxRight = boxLeft + shape.getWidth(1);
            int boxBottom = boxTop + shape.getHeight(1);
            if (boxLeft < otherRight && boxTop < otherBottom && boxRight > otherLeft && boxBottom > otherTop) {
                return true;
            }
        } else {
            // The inequalities are strict, so a point exactly on other's border does not count as
            // inside.
            if (otherLeft < x && x < otherRight && otherTop < y && y < otherBottom) {
                return true;
            }

        }
        return false;
    }

    public final int step(boolean checkCollision, int passableBelow, boolean excludePlayer, int stepCount, int dir) {
        // A zero step returns -1 without probing or moving.
        if (stepCount == 0) {
            return -1;
        }
        int probeDir = dir;
        // Moving a negative distance in dir is a move the other way, so the probe faces the
        // opposite direction. stepCount is still passed unchanged as the probe distance.
        if (stepCount < 0) {
            switch (dir) {
                case 2:
                    probeDir = 3;
                    break;

                case 3:
                    probeDir = 2;
                    break;

                case 0:
                    probeDir = 1;
                    break;

                case 1:
                    probeDir = 0;
                    break;
            }
        }
        // A half-step uses integer division: a step of 5 slides 2, and a step of -5 slides -2.
        // Only vertical moves call addActor. Horizontal moves change posX without it.
        int moveCode = tryMove(checkCollision, passableBelow, excludePlayer, probeDir, stepCount);
        switch (moveCode) {
            case 0:
                posY -= stepCount / 2;
                GameState.playScreen.addActor(true, null);
                break;

            case 1:
                posY += stepCount / 2;
                GameState.playScreen.addActor(true, null);
                break;

            case 2:
                posX -= stepCount / 2;
                break;

            case 3:
                posX += stepCount / 2;
                break;

            case 9:
                switch (dir) {
                    case 0:
                        // On CLEAR the signed stepCount is applied along dir, not probeDir. With
                        // dir 0 and stepCount -4, posY grows by 4, which matches the flipped
                        // probe.
                        posY -= stepCount;
                        GameState.playScreen.addActor(true, null);
                        break;

                    case 1:
                        posY += stepCount;
                        GameState.playScreen.addActor(true, null);
                        break;

                    case 2:
                        posX -= stepCount;
                        break;

                    case 3:
                        posX += stepCount;
                        break;
                }
                break;
        }
        return moveCode;
    }

    /**
     * Keeps the current direction if it is one of the two facing directions and is clear for 6
     * pixels. Otherwise it turns to the other facing direction, if that one is clear. When other is
     * given and already within 6 pixels, the sprite does not turn.
     */
    public final void steerAround(int toX, int toY, Sprite other) {
        int dirs[] = getFacingDirs(toX, toY);
        // If direction matches neither facing entry, the first one (dirs[0]) is treated as
        // current.
        int cur = 0;
        for (int i = 0; i < 2; i++) {
            if (dirs[i] == direction) {
                cur = i;
                break;
            }
        }
        // The 6-pixel probe uses tile cap 1 and includes the player. Only a full CLEAR keeps the
        // current direction, and any slide code counts as blocked.
        if (tryMove(true, 1, false, dirs[cur], 6) != 9) {
            if (other != null) {
                // The box test is widened by 6 pixels. When other is that close, the sprite keeps
                // its direction instead of turning toward the alternative.
                if (!isNear(other, 6, true)) {
                    // The index picks the other entry of dirs. Both branches turn only if that
                    // direction probes CLEAR, and otherwise leave direction as it was.
                    int alt = cur != 0 ? 0 : 1;
                    if (alt == 1) {
                        if (tryMove(true, 1, false, dirs[alt], 6) != 9) {
                            return;
                        } else {
                            direction = dirs[alt];
                            return;
                        }
                    } else {
                        if (tryMove(true, 1, false, dirs[alt], 6) != 9) {
                            return;
                        } else {
                            direction = dirs[alt];
                            return;
                        }
                    }
                }
            } else {
                int alt = cur != 0 ? 0 : 1;
                if (alt == 1) {
                    if (tryMove(true, 1, false, dirs[alt], 6) != 9) {
                        return;
                    } else {
                        direction = dirs[alt];
                        return;
                    }
                } else {
                    if (tryMove(true, 1, false, dirs[alt], 6) != 9) {
                        return;
                    } else {
                        direction = dirs[alt];
                        return;
                    }
                    
                }
            }
        } else {
            direction = dirs[cur];
        }
        
    }

    public final void setHeadShape(int shapeId) {
        // Zero or a negative id clears the head shape.
        if (shapeId <= 0) {
            headShape = null;
            return;
        }
        // The same id is kept as it is, so the loader is not called again for an unchanged head.
        if (headShape != null && headShape.animId == shapeId) {
            return;
        }
        // The id is cast to short, so values above 32767 wrap before lookup.
        headShape = GameDataLoader.getSprite((short) shapeId, true);
    }

    /**
     * In state 1 the secondary script runs step by step. In state 2 it is only reset once
     * finished. Finishing also clears the view's active script if it is the same one. The primary
     * script is released and dropped once finished.
     */
    public final void updateScripts() {
        if (secondaryScript != null) {
            switch (state) {
                case 1:
                    if (secondaryScript.finished) {
                        secondaryScript.reset();
                        // After a reset in state 1 the sprite moves to state 2, where the
                        // secondary script no longer steps. In any state other than 1 or 2 the
                        // secondary script is left untouched.
                        state = 2;
                        if (GameState.playScreen.menuCallback != null) {
                            if (secondaryScript.scriptId == GameState.playScreen.menuCallback.scriptId) {
                                GameState.playScreen.menuCallback = null;
                            }
                        }
                    } else if (secondaryScript.active) {
                        GameScreen.mapDirty = true;
                        secondaryScript.executeNext();
                    }
                    break;

                case 2:
                    if (secondaryScript.finished) {
                        secondaryScript.reset();
                        state = 2;
                        if (GameState.playScreen.menuCallback != null) {
                            if (secondaryScript.scriptId == GameState.playScreen.menuCallback.scriptId) {
                                GameState.playScreen.menuCallback = null;
                            }
                        }
                    }
                    break;
            }
        }
        if (primaryScript != null) {
            if (primaryScript.finished) {
                // The script is released before the reference is dropped. The next call then sees
                // no primary script.
                primaryScript.release();
                primaryScript = null;

            } else {
                GameScreen.mapDirty = true;
                primaryScript.executeNext();
            }
        }

    }

    public final boolean reachedTarget() {
        // Works in tiles. A vertical walk continues until the row matches, then turns toward the
        // target column or finishes. Horizontal walks mirror this. For direction 1 at tile (3,5)
        // with target (7,5), direction becomes 3 and the result is false.
        switch (direction) {
            case 0:
            case 1:
                if (targetY == getTileY()) {
                    if (targetX == getTileX()) {
                        releaseWaitingScript();
                        return true;
                    }
                    if (targetX > getTileX()) {
                        direction = 3;
                    } else {
                        direction = 2;
                    }
                }
                return false;
            // Here the column is matched first, then the sprite turns toward the target row. A
            // direction outside 0 to 3 always gives false.
            case 2:
            case 3:
                if (targetX == getTileX()) {
                    if (targetY == getTileY()) {
                        releaseWaitingScript();
                        return true;
                    }
                    if (targetY > getTileY()) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                }
                return false;
        }
        return false;
    }

    /**
     * Entries are int arrays where [1]==3 marks an enemy goal. [2] is the enemy id, [3] the cap
     * and [4] the index into GameScreen.counters. The counter is raised by one and clamped to the cap.
     */
    public static void countKill(int enemyId) {
        int size = GameScreen.taskGoals.size();
        for (int i = 0; i < size; i++) {
            int goal[] = (int[]) GameScreen.taskGoals.elementAt(i);
            // Null entries and goals whose type is not 3 are skipped without stopping the scan.
            if (goal == null) {
                continue;
            }
            if (goal[1] != 3) {
                continue;
            }
            if (goal[2] == enemyId) {
                // With a cap of 10 and a counter already at 10, the counter briefly reaches 11 and
                // is set back to 10. An index in goal[4] outside counters throws.
                GameScreen.counters[goal[4]]++;
                if (GameScreen.counters[goal[4]] > goal[3]) {
                    GameScreen.counters[goal[4]] = goal[3];
                }
                // only the first matching entry is counted
                break;
            }
        }

    }
}
