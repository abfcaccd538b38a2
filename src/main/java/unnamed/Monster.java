/*
 * Monster is one map enemy. The constructor reads it from a stream and copies its template's
 * stats, update advances it once per tick, and render draws it. update switches on action to run
 * idle wandering, chasing, melee or ranged attacks, recoil, death and scripted moves, then ticks
 * the projectile, status effect, self-heal and scripts. Health lives in currentStats at the slot
 * found by looking up code 4 in GameDataLoader.category2Slots. takeHit and status damage lower it
 * through damage, checkHealth or updateStatusEffect switch to action 19, and die then sets
 * lifeState 2 until respawn restores it. The player, map and camera are read and changed through
 * the static GameScreen fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite
{
    /**
     * Set true at the start of each update and false while off-screen or dead awaiting respawn;
     * render draws nothing unless it is true.
     */
    public boolean inView;
    /**
     * State code switched on in update: 0 idle, 1 walk or chase, 6 attack, 18 recoil, 19 death, 28
     * pushed back, 90 and 91 scripted walks, and any other value a scripted animation.
     */
    public int action;

    /**
     * Base data from GameDataLoader.getEnemy: stats, animations, drops, skills and ranges; it is
     * set to null by dispose.
     */
    public EnemyData template;
    /**
     * Per-monster stats copied from template.stats and indexed through
     * GameDataLoader.category2Slots; only health changes in this class.
     */
    public int[] currentStats;
    /**
     * Length of the status effect in seconds; 0 keeps it with no time limit.
     */
    public int statusSeconds;
    /**
     * Time the status effect began; both expiry and damage-over-time count from it.
     */
    public long statusSinceMillis;
    /**
     * Active status effect; modes 4 and 6 stop all movement and aggro.
     */
    public SpriteData statusEffect;
    /**
     * 0 while the projectile flies, 1 after it hits the player, 2 after it runs out of range.
     */
    public int projectileState;

    /**
     * Looping sprite taken from the status effect and cleared with it.
     */
    private Sprite2 aura;
    /**
     * Sprite played while a self-heal skill fires; no new heal starts until it finishes.
     */
    private Sprite2 healEffect;
    /**
     * Drawn under the body only when template.level is 1.
     */
    private Sprite2 shadow;
    /**
     * Sprite played on a landed hit, with index 1 for a critical hit.
     */
    private Sprite2 hitFlash;

    /**
     * Spawn point, used as the centre of the wander leash and as the respawn position.
     */
    private int spawnX;
    private int spawnY;

    /**
     * Read as a byte from the stream; 0 or less makes checkLeash return speed 0, so the monster
     * never wanders.
     */
    private int wanderRadius;
    /**
     * Wander ticks since the last random turn; at 50 the monster picks a new direction.
     */
    private int idleTicks;

    /**
     * Pixels the projectile has flown, compared against template.attackRange.
     */
    private int projectileTravel;
    /**
     * Number of whole seconds of status damage already applied.
     */
    private int statusTicks;
    /**
     * Seconds a dead monster waits before respawn brings it back.
     */
    private int respawnTime;

    private long deathMillis;
    /**
     * Time the last attack ended; a new attack waits until 1000 ms have passed. Resetting it to 0
     * lets the next attack go at once.
     */
    private long lastActionMillis;

    /**
     * Speed for the recoil tick, set by takeHit and cleared after one tick of action 18.
     */
    private int recoilSpeed;
    /**
     * True once the player is within aggro range or has hit the monster; it switches action 1 from
     * wandering to chasing.
     */
    private boolean chasing;
    /**
     * Set when a melee swing lands and cleared when the attack animation ends.
     */
    private boolean hasHit;

    /**
     * 0 alive, 1 health reached 0 and the kill is counted, 2 dead and waiting for respawn.
     */
    public int lifeState;

    /**
     * Stream layout: sprite id, respawn seconds, wander radius, scripts, x, y and one more byte,
     * in that order.
     */
    public Monster(DataInputStream stream) throws IOException {
        this.spriteId = stream.readShort();
        this.respawnTime = stream.readShort();
        this.wanderRadius = stream.readByte();
        loadScripts(stream);
        this.posX = stream.readShort();
        this.posY = stream.readShort();
        // The last byte is read only to keep the stream in step; its value is not used.
        stream.readByte();
        this.spawnX = this.posX;
        this.spawnY = this.posY;
        // The direction is -1 while the shadow sprite is chosen; a random facing replaces it
        // below.
        this.direction = -1;
        this.template = GameDataLoader.getEnemy((short) this.spriteId, true);
        // currentStats is sized by the slot table, so template.stats must have at least that many
        // entries.
        int statsLength = GameDataLoader.category2Slots.length;
        this.currentStats = new int[statsLength]; 
        for (int i = 0; i < statsLength; i++) {
            this.currentStats[i] = this.template.stats[i];
        }
        this.shadow = GameDataLoader.applyItemSprite(this.template.animations, this.shadow, -1, 30, this.direction, false);
        this.damageNumbers = new Vector<>();
        this.lifeState = 0;
        this.inView = false;
        this.active = true;
        this.action = 1;
        this.direction = Utils.randomRange(0, 3);
        // Picks the shape for action 1 with loops -1 in the random direction.
        refreshShape(-1);
    }

    public final void render(Graphics graphics) {
        if (this.removed) {
            return;
        }
        // The body gets the letterbox offset on Y; the projectile drawn below uses hitX and hitY
        // without it.
        int screenX = this.posX - GameScreen.map.cameraX;
        int screenY = this.posY - GameScreen.map.cameraY + GameCanvas2.letterboxHeight;
        if (this.inView && this.lifeState != 2 && this.template != null) {
            this.paintDamageNumbers(graphics, screenX, screenY);
            if (this.template.level == 1 && this.shadow != null) {
                this.shadow.draw(graphics, screenX, screenY);
            }
            // Facing direction 0 draws the projectile before the body, so the body covers it; any
            // other facing draws it on top.
            if (this.direction == 0) {
                if (this.hitShape != null && this.lifeState == 0) {
                    int projX = this.hitX - GameScreen.map.cameraX;
                    int projY = this.hitY - GameScreen.map.cameraY;
                    this.hitShape.draw(graphics, projX, projY);
                }
                if (this.currentShape != null) {
                    this.currentShape.frameIndex = this.shapeIndex;
                    this.currentShape.draw(graphics, screenX, screenY);
                }
                if (this.healEffect != null) {
                    this.healEffect.draw(graphics, screenX, screenY);
                }
            } else {
                if (this.currentShape != null) {
                    this.currentShape.frameIndex = this.shapeIndex;
                    this.currentShape.draw(graphics, screenX, screenY);
                }

                if (this.healEffect != null) {
                    this.healEffect.draw(graphics, screenX, screenY);
                }

                if (this.hitShape != null && this.lifeState == 0) {
                    int projX = this.hitX - GameScreen.map.cameraX;
                    int projY = this.hitY - GameScreen.map.cameraY;
                    this.hitShape.draw(graphics, projX, projY);
                }
            }

            if (this.aura != null) {
                this.aura.draw(graphics, screenX, screenY);
            }
            if (this.hitFlash != null) {
                this.hitFlash.draw(graphics, screenX, screenY);
            }
            if (this.headShape != null && this.currentShape != null) {
                // The head shape sits 10 pixels above the top of the current body shape.
                int labelOffset = this.currentShape.getHeight(2) + 10;
                this.headShape.draw(graphics, screenX, screenY - labelOffset);
            }
        }
    }

    /**
     * Attack power comes from template.stats at the slot for code 0. The player's defense is
     * getEffectiveStat(1).
     */
    private void hitPlayer() {
		int slot = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte)0);
        int power = this.template.stats[slot];
        int defense = GameScreen.player.getEffectiveStat((byte) 1);
        if (defense == 0) {
            ++defense;
        }

        // The defense is clamped to at least 1 first so this never divides by zero; with power
        // 40 and a defense of 10 the damage is 40*100/10*20/100 = 80.
        int damage = power * 100 / defense * 20 / 100;
        // Integer division can round a weak monster's damage down to 0, so every landed hit deals
        // at least 1.
        if (damage < 1) {
            damage = 1;
        }

        GameScreen.player.takeDamage(damage);
    }
    
    /**
     * Returns the health left after the hit (0 once dead), so a caller testing the result for
     * <= 0 fires when this hit killed the monster or it was already dead.
     */
    private int damage(int amount, boolean critical) {
    	// Health is the slot holding code 4 in category2Slots.
    	int slot = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte) 4);
        int current = currentStats[slot];
    	// A monster with no health left takes no further damage and shows no effect, so a dead
    	// monster cannot drive totalKills up twice.
    	if (current > 0) {
    		switch (lifeState) {
			case 0:
				currentStats[slot] -= amount;
                if (currentStats[slot] <= 0) {
                    currentStats[slot] = 0;
                    // A killing blow also ends any status effect, so a dead monster does not keep
                    // its aura or status damage.
                    if (statusEffect != null) {
                        statusEffect = null;
                        aura = null;
                        lastActionMillis = 0L;
                        statusSeconds = 0;
                        statusTicks = 0;
                    }

                    GameScreen.player.totalKills++;
                    // State 1 marks the kill as counted; only state 0 takes damage, so later hits
                    // this tick are ignored until respawn resets lifeState.
                    lifeState = 1;
                    countKill(template.enemyId);
                }
                // The amount is passed negated to addDamageNumber, and a number is shown even for
                // the killing hit.
                addDamageNumber(-amount, 0, critical);
				break;

			default:
				break;
			}
    	}
		return currentStats[slot];
    }

    /**
     * action and recoilSpeed come from the caller, so the hit sets the next update state (such as
     * 18 recoil or 28 push back). A sourceDirection of -1 leaves the facing unchanged.
     */
    public final void takeHit(int amount, int action, int recoilSpeed, int sourceDirection, boolean critical) {
        // Only a live monster (lifeState 0) reacts, and a zero or negative amount is dropped without
        // any effect.
        if (amount > 0 && this.lifeState == 0) {
            // A roll of 20 or less is a miss and shows a 0 damage number, with no damage, flash or
            // state change.
            int roll = Utils.randomRange(0, 100);
            if (roll > 20) {
                if (sourceDirection != -1) {
                    // The monster turns to face the attacker.
                    this.direction = Utils.opposite(sourceDirection);
                }

                this.action = action;
                this.recoilSpeed = recoilSpeed;
                // Damage is scaled to 100 to 105 percent: with amount 40 and a roll of 3 it is
                // 103*40/100 = 41.
                int dealt = (Utils.randomRange(0, 5) + 100) * amount / 100;
                damage(dealt, critical);
                int spriteIndex = critical ? 1 : 0;
                this.hitFlash = GameDataLoader.hitSprites[spriteIndex];
                this.hitFlash.play(1);
            } else {
                this.addDamageNumber(0, 0, false);
            }
        }
    }


    /**
     * inView is set first and cleared again on the paths that should hide the monster.
     */
    public final void update() {
        inView = true;
        int screenX = this.posX - GameScreen.map.cameraX;
        int screenY = this.posY - GameScreen.map.cameraY;
        // Only monsters within a margin of 48 pixels around a 240 by 320 view are simulated;
        // off-screen ones drop their status effect and projectile so they come back idle.
        if (screenX >= -48 && screenY >= -48 && screenX <= 288 && screenY <= 368 && this.template != null) {
            // A dead monster only waits on the respawn timer; it stays inactive until respawn
            // clears lifeState.
            if (this.lifeState == 2) {
                this.hitShape = null;
                this.headShape = null;
                // respawn may set lifeState back to 0; if the timer has not run out, the monster
                // stays hidden for this tick.
                this.respawn();
                if (this.lifeState == 2) {
                    this.inView = false;
                    return;
                }
            }

            if (this.template.level == 1 && this.shadow != null) {
                this.shadow.resume();
            }

            // An inactive live monster only shows its idle shape and runs no scripts.
            if (!this.active && this.lifeState == 0) {
                this.action = 0;
                this.chooseShape(this.template.animations, -1, action, direction, false);
            } else {
                // While input is disabled or screen 22 is showing, nothing moves and the
                // projectile is dropped.
                if (!this.removed && GameCanvas2.inputEnabled && GameState.currentScreen != 22) {
                    // By default the monster steps 1 pixel and its animation loops forever (-1).
                    int speed = 1;
                    byte loops = -1;
                    switch(this.action) {
                        // An active monster in action 0 falls through into the walk and chase
                        // logic of action 1.
                        case 0:
                            if (!this.active) {
                                speed = 0;
                                break;
                            }
                        case 1:
                            if (!this.chasing) {
                                this.tryAggro();
                            }

                            if (!this.chasing) {
                                if (this.statusEffect != null && (this.statusEffect.mode == 6 || this.statusEffect.mode == 4)) {
                                    speed = 0;
                                } else {
                                    speed = this.checkLeash();
                                }
                            } else {
                                speed = this.template.speed;
                                // lastActionMillis spaces attacks at least one second apart;
                                // between attacks a chasing monster stands still.
                                if (System.currentTimeMillis() - this.lastActionMillis > 1000L) {
                                    // An attackRange of 0 or less means melee at 50 pixels; a
                                    // positive one is the ranged attack reach and projectile
                                    // range.
                                    if (this.template.attackRange <= 0) {
                                        if (this.isNear(GameScreen.player, 50, false)) {
                                            this.direction = this.getFacingDirs(GameScreen.player.posX, GameScreen.player.posY)[0];
                                            this.action = 6;
                                            loops = 1;
                                        } else {
                                            this.tryAggro();
                                        }
                                    } else {
                                        // Zone 0 re-runs aggro and zone 2 negates the speed passed
                                        // to step. Any other zone stops the monster, turns it to
                                        // the player and starts a ranged attack.
                                        switch(this.getDistanceZone(GameScreen.player, this.template.attackRange)) {
                                            case 0:
                                                this.tryAggro();
                                                break;
                                            case 2:
                                                speed = -speed;
                                                break;
                                            default:
                                                speed = 0;
                                                this.direction = this.getFacingDirs(GameScreen.player.posX, GameScreen.player.posY)[0];
                                                this.action = 6;
                                                this.chooseShape(this.template.animations, 1, action, direction, false);
                                                loops = 1;
                                                break;
                                        }
                                    }
                                } else {
                                    speed = 0;
                                }
                            }
                            break;
                        // The attack state never moves the monster and plays its animation once.
                        case 6:  // ATTACK
                            speed = 0;
                            loops = 1;
                            if (this.template.attackRange > 0) {
                                // On the first attack tick the projectile is made 30 pixels above
                                // the monster's position; later ticks move it.
                                if (this.hitShape == null) {
                                    this.hitX = this.posX;
                                    this.hitY = this.posY - 30;
                                    this.projectileTravel = 0;
                                    this.projectileState = 0;
                                    this.hitShape = GameDataLoader.applyItemSprite(this.template.animations, this.hitShape, 1, 14, direction, false);
                                } else {
                                    this.updateProjectile();
                                }
                            } else if (this.currentShape.isFinished()) {
                                this.action = 1;
                                this.lastActionMillis = System.currentTimeMillis();
                                this.hasHit = false;
                            } else {
                                // hasHit keeps a melee swing from hitting more than once per
                                // animation.
                                if (!this.hasHit) {
                                    int distX = Utils.abs(this.posX - GameScreen.player.posX);
                                    int distY = Utils.abs(this.posY - GameScreen.player.posY);
                                    
                                    if (distX <= 50 && distY <= 50) {
                                        this.hitPlayer();
                                        this.hasHit = true;
                                    }
                                }
                            }
                            break;
                        // Recoil lasts until the hit flash finishes, then checkHealth picks chase
                        // or death.
                        case 18:  // HIT/RECOIL
                            this.chooseShape(this.template.animations, -1, 18, direction, false);
                            // The recoil distance passed in takeHit is used for one tick
                            // only, then cleared.
                            speed = this.recoilSpeed;
                            this.recoilSpeed = 0;
                            loops = 1;
                            if (this.hitFlash != null) {
                                if (this.hitFlash.isFinished()) {
                                    this.checkHealth();
                                    this.hitFlash = null;
                                } else {
                                    this.hitFlash.play(1);
                                }
                            } else {
                                this.checkHealth();
                            }
                            break;
                        // die sets lifeState 2, so from the next update the monster only waits in
                        // respawn.
                        case 19:  // DEATH
                            this.die();
                            break;
                        // The monster is pushed 4 pixels a tick by moveByStep while it stays
                        // still; after the flash, checkHealth picks the next state.
                        case 28:
                            this.moveByStep(4);
                            speed = 0;
                            loops = 1;
                            if (this.hitFlash != null) {
                                if (this.hitFlash.isFinished()) {
                                    this.checkHealth();
                                    this.hitFlash = null;
                                } else {
                                    this.hitFlash.play(1);
                                }
                            } else {
                                this.checkHealth();
                            }
                            break;
                        // Scripted walk toward targetX and targetY at template speed, then idle
                        // once the target is reached.
                        case 90:
                            this.chooseShape(this.template.animations, -1, 1, direction, false);
                            this.step(false, 1, true, this.template.speed, direction);
                            if (this.reachedTarget()) {
                                this.action = 0;
                            }
                            break;
                        // Walks in the given direction while drawing the shape for the opposite
                        // facing (0 and 1 swap, as do 2 and 3).
                        case 91:
                            byte reversedDir = 0;
                            switch(this.direction) {
                                case 0:
                                    reversedDir = 1;
                                    break;
                                case 1:
                                    reversedDir = 0;
                                    break;
                                case 2:
                                    reversedDir = 3;
                                    break;
                                case 3:
                                    reversedDir = 2;
                            }
                            this.chooseShape(this.template.animations, -1, 1, reversedDir, false);
                            this.step(false, 1, true, this.template.speed, direction);
                            if (this.reachedTarget()) {
                                this.action = 0;
                            }
                            break;
                        // Any other action is a scripted animation from startScriptedAction. It
                        // runs with actionLoops, then moves on to nextState.
                        default:
                            if (this.currentShape != null && this.currentShape.isFinished()) {
                                // A nextState outside 0 to 1000 marks the monster removed once
                                // the scripted animation ends.
                                if (this.nextState >= 0 && this.nextState <= 1000) {
                                    this.action = this.nextState;
                                    this.chooseShape(this.template.animations, -1, action, direction, false);
                                } else {
                                    this.removed = true;
                                }
                                // The waiting script is released whether the monster moves on to
                                // nextState or is removed.
                                this.releaseWaitingScript();
                            } else {
                                this.chooseShape(this.template.animations, actionLoops, action, direction, false);
                            }
                            break;
                    }
                    
                    // A monster that died or was killed this tick skips movement, projectile and
                    // flash handling.
                    if (this.lifeState == 0) {
                        // The attack action moves its projectile itself.
                        if (this.template.attackRange > 0 && this.hitShape != null && this.action != 6) {
                            this.updateProjectile();
                        }
                        
                        // Status effect modes 4 and 6 freeze the monster in idle and drop aggro every
                        // tick.
                        if (this.statusEffect != null && (this.statusEffect.mode == 6 || this.statusEffect.mode == 4)) {
                            this.action = 0;
                            this.chasing = false;
                            this.chooseShape(this.template.animations, -1, action, direction, false);
                        } else {
                            this.chooseShape(this.template.animations, loops, action, direction, false);
                            this.step(true, 1, false, speed, this.direction);
                        }
                        
                        if (this.hitFlash != null) {
                            if (this.hitFlash.isFinished()) {
                                this.hitFlash = null;
                            } else {
                                this.hitFlash.resume();
                            }
                        }
                    }
                    
                    // These run for any lifeState once the monster passes the range check.
                    this.updateDamageNumbers();
                    this.trySelfHeal();
                    this.updateStatusEffect();
                    // The head shape plays until it finishes and is then dropped.
                    if (this.headShape != null && !this.headShape.isFinished()) {
                        this.headShape.resume();
                    } else {
                        this.headShape = null;
                    }

                    // A focused monster makes the camera follow it.
                    if (this.focused) {
                        GameScreen.map.scrollToward(this.posX, this.posY, this.direction);
                    }
                } else {
                    this.hitShape = null;
                }
                
                // Scripts run even when the input check above skipped the simulation.
                this.updateScripts();
            }
        } else {
            // Off-screen monsters lose their projectile, head shape and status effect, and their
            // attack cooldown is reset.
            this.hitShape = null;
            this.headShape = null;
            this.inView = false;
            this.statusEffect = null;
            this.aura = null;
            this.lastActionMillis = 0L;
            this.statusSeconds = 0;
            this.statusTicks = 0;
        }
    }

    /**
     * Clearing currentShape and the effects hides the body; the kill was already counted by
     * damage.
     */
    private void die() {
    	deathMillis = System.currentTimeMillis();
        lifeState = 2;
        damageNumbers.removeAllElements();
        currentShape = null;
        headShape = null;
        hitShape = null;
        statusEffect = null;
        aura = null;
        lastActionMillis = 0L;
        statusSeconds = 0;
        statusTicks = 0;
        // Counts entries handled here, to decide below whether applyDrop is needed.
        byte dropped = 0;
        int length = template.dropKinds.length;
        // Each drop entry uses the same index j into dropKinds, dropCounts and dropIds, so
        // these arrays must be as long as each other.
        if (length > 0) {
        	for (int j = 0; j < length; j++) {
				switch(template.dropKinds[j]) {
                case 0: // experience
                    GameScreen.player.addExp(template.dropCounts[j]);
                    dropped++;
                    break;
                case 3: // goods
                    switch(GameDataLoader.getGoods(template.dropIds[j]).type) {
                        case 0:
                            // Each drop becomes a 4 by 3 array: every row holds the count in its
                            // third column, and only row 0 holds the monster's position. It is
                            // appended to GameScreen.pathTrails.
                            int[][] cells = new int[4][3];
                            for (int k = 0; k < 4; k++) {
                                cells[k][0] = 0;
                            	cells[k][1] = 0;
                                cells[k][2] = template.dropCounts[j];
                            }
                            cells[0][0] = this.posX;
                            cells[0][1] = this.posY;
                            GameScreen.pathTrails.addElement(cells);
                            dropped++;
                            break;
                    }
				}
        	}
        	// If any entry was not handled here (kinds other than experience and type 0 goods), the
        	// whole template goes to GameScreen.applyDrop, which rolls every entry.
        	if (length > dropped) {
        		GameScreen.applyDrop(template);
        	}
		}
    }

    /**
     * Called at the end of recoil or push back: a live monster starts chasing, and a monster at 0
     * health moves to death (19).
     */
    private void checkHealth() {
        int slot = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte) 4);
        if (this.currentStats[slot] > 0) {
            this.action = 1;
            this.chasing = true;
        } else {
            this.action = 19;
            this.lifeState = 1;
        }

    }

    /**
     * Returns the speed for a wandering tick. While the monster is within wanderRadius of the
     * spawn point on both axes it walks at speed 1, turning at random every 50 ticks. Otherwise it
     * returns 0 and resets to action 1. With a radius of 40, a dx of 39 keeps it wandering and a
     * dx of 40 stops it.
     */
    private int checkLeash() {
        int speed = 0;
        if (this.template != null) {
            int dx = Math.abs(this.posX - this.spawnX);
            int dy = Math.abs(this.posY - this.spawnY);
            if (this.wanderRadius > 0) {
                if (dx < this.wanderRadius && dy < this.wanderRadius) {
                    if (this.idleTicks >= 50) {
                        this.direction = Utils.randomRange(0, 3);
                        this.idleTicks = 0;
                        this.chooseShape(this.template.animations, -1, action, direction, false);
                    }
                    speed = 1;
                    idleTicks++;
                } else {
                    this.action = 1;
                    this.idleTicks = 0;
                    this.chooseShape(this.template.animations, -1, action, direction, false);
                }
            } else {
                this.idleTicks = 0;
                this.action = 1;
                this.chooseShape(this.template.animations, -1, action, direction, false);
            }
        }

        return speed;
    }

    /**
     * Only the first self-cast skill (type 1) is checked each tick. While its cooldown is above 0
     * the cooldown drops by one and no heal happens, so the cooldown counts ticks spent below the
     * threshold.
     */
    private void trySelfHeal() {
        // healThreshold is a health percentage; below healThreshold percent of max health a
        // self-cast skill heals.
        if (this.template.healThreshold > 0 && this.template.skills != null && this.template.skills.length > 0) {
            if (this.healEffect != null) {
                if (this.healEffect.isFinished()) {
                    this.healEffect = null;
                } else {
                    this.healEffect.resume();
                }
            } else {
            	int slot = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte) 4);
                int max = this.template.stats[slot];
                // With healThreshold 30 and max health 200, the heal fires when health is below
                // 60.
                if (this.currentStats[slot] < this.template.healThreshold * max / 100) {
                    int length = this.template.skills.length;
                    for (int k = 0; k < length; k++) {
                    	Skill skill = this.template.skills[k];
                    	if (skill.type == 1) {  // self cast
                            if (skill.cooldown > 0) {
                                skill.cooldown--;
                                break;
                            } else {
                                this.healEffect = GameDataLoader.getSprite(skill.frames[0].id, false);
                                this.healEffect.play(2);
                                // The cooldown is stored on the template's Skill object and
                                // restarts from actionValues[0].
                                skill.cooldown = skill.actionValues[0];
                                switch(skill.modifiers[0].mode) {
                                    case 0:
                                        this.currentStats[slot] += skill.modifiers[0].amount;
                                        break;
                                    case 1:
                                        // Mode 1 heals a percentage of max health: 25 with a max
                                        // of 200 restores 50. Mode 0 adds a flat amount.
                                        this.currentStats[slot] += skill.modifiers[0].amount * this.template.stats[slot] / 100;
                                }

                                if (this.currentStats[slot] > max) {
                                    this.currentStats[slot] = max;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called each tick. It expires the status effect, keeps its aura looping and charges damage
     * over time.
     */
    private void updateStatusEffect() {
        if (this.statusEffect != null) {
            long now = System.currentTimeMillis();
        	// A statusSeconds of 0 means the effect is kept with no time limit.
        	if ((now - this.statusSinceMillis) / 1000L > this.statusSeconds && this.statusSeconds > 0) {
                this.statusEffect = null;
                this.aura = null;
                this.lastActionMillis = 0L;
                this.statusSeconds = 0;
                this.statusTicks = 0;
            } else {
            	// The aura is the part with code 17 in the status effect and is played in a loop.
            	Animation2 anim = GameDataLoader.findItemRef(this.statusEffect.parts, (byte) 17, (byte) -1, true);
                if (anim != null) {
                    this.aura = anim.sprite;
                    this.aura.play(-1);
                }

                // Damage is applied once for each full second since the effect began; statusTicks
                // counts the seconds already charged.
                if (this.statusEffect.originY == 0 && this.statusEffect.alpha == 0 && now - this.statusSinceMillis > (this.statusTicks + 1) * 1000) {
                    ++this.statusTicks;
					// The damage value is indexed through enabledSlots, not category2Slots.
					int slot = GameDataLoader.indexOfByte(GameDataLoader.enabledSlots, (byte) 4);
                    // damage returns the health left, so a result of 0 or less sends the monster
                    // to the death state.
                    if (this.statusEffect.values[slot] > 0 && damage(this.statusEffect.values[slot], false) <= 0) {
                        this.action = 19;
                    }
                }

            }
        }
    }

    /**
     * Starts a scripted animation, which update's default branch plays. locked is true while a
     * script waits on it.
     */
    public final void startScriptedAction(int state, int direction, int loops, int nextState, ScriptRunner script) {
        this.waitingScript = script;
        this.locked = script != null;
        this.action = state;
        this.direction = direction;
        // Any loop count of 0 or below is stored as -1, which loops forever.
        this.actionLoops = loops > 0 ? loops : -1;
        this.chooseShape(this.template.animations, this.actionLoops, this.action, this.direction, false);
        this.nextState = nextState;
    }

    /**
     * Moves the projectile toward the target by speed pixels and returns 0 flying, 1 hit or 2 out
     * of range. The early return for dist <= speed also keeps dist above zero for the division.
     * With dx 30, dy 40 and speed 3, dist is 50 and the step is 1 on X and 2 on Y after
     * truncation.
     */
    private int moveProjectile(Sprite target, int speed) {
        int dx = target.posX - this.hitX;
        int dy = target.posY - this.hitY;
        int dist = (int) Utils.sqrt(dx * dx + dy * dy);
        if (dist <= speed) {
            return 1;
        }
        this.hitX += dx * speed / dist;
        this.hitY += dy * speed / dist;
        this.projectileTravel += speed;
        if (this.overlapsShape(target, this.hitShape, this.hitX, this.hitY, false)) {
            return 1;
        }
        // Past attackRange pixels of travel the projectile gives up (2) without a hit.
        if (this.projectileTravel > this.template.attackRange) {
            return 2;
        }
        return 0;
    }

    /**
     * Pushes the monster step pixels on X when the player faces 0 or 1 and on Y when the player
     * faces 2 or 3. The sign comes from where the monster lies relative to the player. Position
     * changes only when tryMove returns 9.
     */
    private void moveByStep(int step) {
    	// The result is mirrored because towardPlayer is false, so it points from the player toward
    	// the monster.
    	int facing = this.getDirection(false);
    	switch(GameScreen.player.direction) {
    	case 0:
    	case 1:
            switch(facing) {
                case 0:
                case 3:
                case 4:
                case 5:
                    if (this.tryMove(true, 1, true, 3, step) == 9) {
                        this.posX += step;
                    }
                    break;
                case 1:
                case 2:
                case 6:
                case 7:
                    if (this.tryMove(true, 1, true, 2, step) == 9) {
                        this.posX -= step;
                    }
                    break;
                // Every facing from 0 to 7 is caught above, so this branch only handles -1, and
                // that matches no inner case.
                default:
                	switch(facing) {
	                    case 0:
	                        if (this.tryMove(true, 1, true, 3, step) == 9) {
	                            this.posX += step;
	                        }
	                        break;
	                    case 1:
	                        if (this.tryMove(true, 1, true, 2, step) == 9) {
	                            this.posX -= step;
	                        }
                	}
                	break;
            }
            break;
        case 2:
        case 3:
            switch(facing) {
                case 0:
                case 2:
                case 5:
                case 7:
                    if (this.tryMove(true, 1, true, 0, step) == 9) {
                        this.posY -= step;
                    }
                    break;
                case 1:
                case 3:
                case 4:
                case 6:
                    if (this.tryMove(true, 1, true, 1, step) == 9) {
                        this.posY += step;
                    }
                    break;
                default:
                	switch(facing) {
                		case 2:
	                        if (this.tryMove(true, 1, true, 0, step) == 9) {
	                            this.posY -= step;
	                        }
	                        break;
	                    case 3:
	                        if (this.tryMove(true, 1, true, 1, step) == 9) {
	                            this.posY += step;
	                        }
                	}
                	break;
            }
    	}
    }
    
	/**
	 * Sorts the monster into one of three zones per axis around the player, with a band one tile
	 * wide on each side. With tile 16 and player x 100, x 90 is zone 0, x 84 is zone 1 and x 116
	 * is zone 2. Both zones 0 gives -1, one zone 0 gives 0 to 3, and diagonals give 4 to 7.
	 */
	private int getDirection(boolean towardPlayer) {
        int px = GameScreen.player.posX;
        int py = GameScreen.player.posY;
        int mx = this.posX;
        int my = this.posY;
        int tile = GameScreen.map.tileSize;
        int zoneX;
        int zoneY;
        int dir = -1;
		if (px - tile < mx && mx < px + tile) {
			zoneX = 0;
		} else if (mx <= px - tile) {
			zoneX = 1;
		} else {
			zoneX = 2;
		}
		if (py - tile < my && my < py + tile) {
			zoneY = 0;
		} else if (my <= py - tile) {
			zoneY = 1;
		} else {
			zoneY = 2;
		}
		if (zoneX == 0 && zoneY == 0) {
			dir = -1;
		} else if (zoneX == 0) {
			dir = zoneY == 1 ? 1 : 0;
		} else if (zoneY == 0) {
			dir = zoneX == 2 ? 2 : 3;
		} else if (zoneX == 1 && zoneY == 1) {
			dir = 4;
		} else if (zoneX == 1 && zoneY == 2) {
			dir = 5;
		} else if (zoneX == 2 && zoneY == 1) {
			dir = 6;
		} else if (zoneX == 2 && zoneY == 2) {
			dir = 7;
		}
		// with towardPlayer false the direction is mirrored
		if (!towardPlayer) {
			switch (dir) {
			case 0:
			case 1:
				dir = dir == 1 ? 0 : 1;
				break;
			case 2:
			case 3:
				dir = dir == 2 ? 3 : 2;
				break;
			case 4:
			case 7:
				dir = dir == 4 ? 7 : 4;
				break;
			case 5:
			case 6:
				dir = dir == 5 ? 6 : 5;
				break;
			}
		}
		return dir;
	}

    /**
     * Waits respawnTime whole seconds after death; a respawnTime of 0 respawns on the next
     * in-range update. Only the health slot is restored from the template.
     */
    private void respawn() {
        int elapsed = (int) ((System.currentTimeMillis() - this.deathMillis) / 1000L);
		if (elapsed >= this.respawnTime) {
			int slot = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte) 4);
			this.currentStats[slot] = this.template.stats[slot];
            this.posX = this.spawnX;
            this.posY = this.spawnY;
            this.lifeState = 0;
            this.deathMillis = 0L;
            this.chasing = false;
            this.headShape = null;
            this.statusEffect = null;
            this.statusSeconds = 0;
            this.statusSinceMillis = 0L;
            this.action = 1;
            this.direction = Utils.randomRange(0, 3);
            this.refreshShape(-1);
        }
    }

    /**
     * Moves the projectile 3 pixels a tick toward the player. It damages the player only once the
     * impact animation has finished.
     */
    private void updateProjectile() {
        // projectileState 0 means the projectile is still flying; 1 is a hit and 2 is out of range, and
        // both stay fixed until the impact animation ends.
        if (projectileState == 0) {
            projectileState = moveProjectile(GameScreen.player, 3);
        }
        switch(projectileState) {
            case 0:
                hitShape.play(-1);
                break;
            case 1:
            case 2:
                if (hitShape != null && hitShape.isFinished()) {
                    // Only a hit damages the player; a projectile that ran out of range just
                    // finishes.
                    if (projectileState == 1) {
                        hitPlayer();
                    }
                    // Recoil and death are not overridden when the projectile ends.
                    if (action != 18 && action != 19) {
                        action = 1;
                    }
                    hitFlash = null;
                    lastActionMillis = System.currentTimeMillis();
                    hitShape = null;
                    hitX = 0;
                    hitY = 0;
                    projectileTravel = 0;
                    projectileState = 0;
                    return;
                }
                // Until it finishes, the impact keeps being drawn with the player's animation code
                // 15.
                hitShape = GameDataLoader.applyItemSprite(GameScreen.player.stats.animations, hitShape, 1, 15, -1, true);
        }
    }

    /**
     * Returns false only with no template or when frozen by status mode 4 or 6; each call in this
     * class discards the result.
     */
    private boolean tryAggro() {
        if (this.template == null) {
            return false;
        }

        if (this.statusEffect != null && (this.statusEffect.mode == 6 || this.statusEffect.mode == 4)) {
            return false;
        }

        int dx = this.posX - GameScreen.player.posX;
        int dy = this.posY - GameScreen.player.posY;
        int distX = Utils.abs(dx);
        int distY = Utils.abs(dy);

        // template.aggroRange applies on each axis.
        if (distX <= this.template.aggroRange && distY <= this.template.aggroRange) {
            // steerAround is pointed at the player's position before chasing starts.
            this.steerAround(GameScreen.player.posX, GameScreen.player.posY, GameScreen.player);
            this.chasing = true;
            this.action = 1;
            return true;
        } else {
            this.chasing = false;
            return true;
        }
    }

    /**
     * Removing the monster from GameScreen.monsters ends its updates only if the game loop
     * iterates that vector.
     */
    public final void removeFromWorld() {
		GameScreen.monsters.removeElement(this);
	}
    
    /**
     * After dispose, template is null, so update takes the out-of-range branch and render draws
     * nothing.
     */
    public final void dispose() {
        if (this.template != null) {
            this.template.release();
            this.template = null;
        }

    }

    /**
     * Issues a move order toward the given pixel position.
     */
    public final void startScriptedWalk(int px, int py, int direction, ScriptRunner script, boolean notify, int mode) {
    	// Converts the target pixel to a tile: with tileSize 16, px 100 gives tile 6. update's 90
    	// and 91 cases walk until reachedTarget.
    	int shapeState = 0;
        this.waitingScript = script;
        areaX = this.getTileX();
        areaY = this.getTileY();
        targetX = px / GameScreen.map.tileSize;
        targetY = py / GameScreen.map.tileSize;
        this.direction = direction;
        // Mode 0 becomes move (90) and 1 becomes reverse move (91); any other value is used as
        // the action itself.
        switch(mode) {
            case 0:
                this.action = 90;  // MOVE
                shapeState = 1;
                break;
            case 1:
                this.action = 91;
                shapeState = 1;
                break;
            default:
                this.action = mode;
                shapeState = mode;
        }
        this.chooseShape(this.template.animations, -1, shapeState, this.direction, false);
        // locked takes the notify flag, unlike startScriptedAction, which locks whenever a script
        // is given.
        this.locked = notify;
    }

    /**
     * Reselects the shape for the current action and direction; loops -1 loops forever.
     */
    public final void refreshShape(int loops) {
        chooseShape(this.template.animations, loops, action, direction, false);
    }
}
