/*
 * Moves a sprite-drawn projectile in two stages, one step per update call: first along an arc
 * chosen by group size, index in group and direction, then in a straight line toward
 * GameScreen.player. update resumes the animation and calls stepArc until phase reaches 180 and
 * arrived is set. On later calls it uses moveTowardTarget and disposes once within 8 pixels.
 * render draws the animation at its world position minus the map camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends SpriteNode {
    /**
     * Resumed on every update and drawn by render; dispose sets it to null, after which update and
     * render do nothing.
     */
    public Sprite2 animation;

    /**
     * Fixed coordinate of the arc: stepArc sets posX from originX on axis 0 and posY from originY
     * on axis 1, while the other coordinate moves 4 per step.
     */
    public int originX;
    public int originY;

    public boolean finished;
    private boolean delayed;
    private boolean arrived;

    /**
     * Compared with System.currentTimeMillis in the delay checks for group size 1.
     */
    public long startTime;

    /**
     * Arc progress rises from 0 to 180 in steps of 4, so an arc takes 45 updates and arrived is
     * set on the 46th.
     */
    private int phase;

    /** How many projectiles were spawned together; picks the movement */
    public int groupSize;
    /** This projectile's index in its group */
    public int indexInGroup;
    /** The hero's direction when it was spawned */
    public int direction;

    public final void render(Graphics g) {
        int drawX = posX - GameScreen.map.cameraX;
        int drawY = posY - GameScreen.map.cameraY;
        if (animation != null && !finished && !delayed) {
            animation.draw(g, drawX, drawY);
        }
    }

    // Moves along a half-circle arc of radius 90; axis 0 arcs on X, axis 1 arcs on Y
    private void stepArc(int axis, int dirX, int dirY) {
        if (phase < 180) {
            phase += 4;
            switch (axis) {
                case 0:
                    // The sqrt argument is 8100 minus (90 - phase) squared: 704 at phase 4, 8100
                    // at phase 90 and 0 at phase 180. The offset from the origin therefore rises
                    // to its peak mid-arc and falls back.
                    posX = originX + dirX * (int) Utils.sqrt(8100 - (90 - phase) * (90 - phase));
                    posY += 4 * dirY;
                    break;
                case 1:
                    posX += dirX * 4;
                    posY = originY + dirY * (int) Utils.sqrt(8100 - (90 - phase) * (90 - phase));
                    break;
                default:
                    break;
            }
        } else {
            arrived = true;
        }
    }

    public final void update() {
        if (animation != null) {
            animation.resume();
            // Every arc branch below returns, so the homing move starts only on the call after
            // arrived becomes true.
            if (!arrived) {
                switch (groupSize) {
                    case 1:
                        switch (indexInGroup) {
                            case 0:
                                // Index 0 holds still until 500 ms after startTime; index 1
                                // waits 700 ms.
                                if (delayed && System.currentTimeMillis() - startTime > 500L) {
                                    delayed = false;
                                }
                                if (!delayed) {
                                    // Each table row gives the axis, x sign and y sign, in the
                                    // order stepArc takes them.
                                    stepArc(GameData.directionDeltas[direction][0],
                                            GameData.directionDeltas[direction][1],
                                            GameData.directionDeltas[direction][2]);
                                    return;
                                }
                                return;
                            case 1:
                                if (delayed && System.currentTimeMillis() - startTime > 700L) {
                                    delayed = false;
                                }
                                if (!delayed) {
                                    stepArc(GameData.reverseDeltas[direction][0],
                                            GameData.reverseDeltas[direction][1],
                                            GameData.reverseDeltas[direction][2]);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (indexInGroup) {
                            case 0:
                                stepArc(GameData.directionDeltas[direction][0],
                                        GameData.directionDeltas[direction][1],
                                        GameData.directionDeltas[direction][2]);
                                return;
                            case 1:
                                stepArc(GameData.directionDeltas[GameData.rotationOrder[direction]][0],
                                        GameData.directionDeltas[GameData.rotationOrder[direction]][1],
                                        GameData.directionDeltas[GameData.rotationOrder[direction]][2]);
                                return;
                            case 2:
                                stepArc(GameData.directionDeltas[GameData.reverseOrder[direction]][0],
                                        GameData.directionDeltas[GameData.reverseOrder[direction]][1],
                                        GameData.directionDeltas[GameData.reverseOrder[direction]][2]);
                                return;
                            default:
                                return;
                        }
                    case 3:
                    case 4:
                        // Groups of 3 and 4 pick the row by indexInGroup, not by direction.
                        stepArc(GameData.directionDeltas[indexInGroup][0],
                                GameData.directionDeltas[indexInGroup][1],
                                GameData.directionDeltas[indexInGroup][2]);
                        return;
                    default:
                        // Any other group size or index never steps the arc, so arrived stays false
                        // and the projectile stays put.
                        return;
                }
            }
            // Disposes when the projectile is within 8 pixels of the player, whether before or
            // after this step.
            if (moveTowardTarget(8)) {
                dispose();
            }
        }
    }

    /**
     * Moves speed pixels along the line to the player using integer scaling. If Utils.sqrt gives
     * 50 for dx 30 and dy 40, the step is 30*8/50 = 4 and 40*8/50 = 6, because division truncates.
     * Returns true without moving if already within speed.
     */
    private boolean moveTowardTarget(int speed) {
        int dx = GameScreen.player.posX - posX;
        int dy = GameScreen.player.posY - posY;
        int dist = (int) Utils.sqrt(dx * dx + dy * dy);
        if (dist <= speed) {
            return true;
        }
        int stepX = dx * speed / dist;
        int stepY = dy * speed / dist;
        posX = posX + stepX;
        posY = posY + stepY;
        int newDx = GameScreen.player.posX - posX;
        int newDy = GameScreen.player.posY - posY;
        if ((int) Utils.sqrt(newDx * newDx + newDy * newDy) <= speed) {
            return true;
        }
        return false;
    }

    public final void removeFromWorld() {
    }

    /**
     * Setting finished stops render; update checks only animation, which is now null.
     */
    public final void dispose() {
        animation = null;
        finished = true;
    }
}
