/*
 * Runs one monster or boss on the map. It is built from a stream or an enemy id and copies its
 * stats from an enemy template. Each tick, update dispatches on actionState. In the idle and walk
 * states, chooseSkill marks which template skills fit the current distance and cooldown,
 * pickNextAction makes a weighted random pick, and startAction begins that skill in state 6.
 * runAction then steps through the skill's phases, launching projectiles or a hit sprite. Contact
 * damage to the player goes through checkContactHits and hitOnNewFrame, while hits on the monster
 * go through takeDamage into the dying state 19. Scripts drive the monster through
 * startScriptedAction and startScriptedWalk, and copy makes clones that share this class but are
 * marked by isClone.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster2 extends Sprite {
	/**
	 * Stat values for this monster only, indexed like GameDataLoader.category2Slots and copied
	 * from the template at construction. takeDamage lowers the slot found for code 4 as hit
	 * points, so the template's values are left alone.
	 */
	public int[] stats;
	/**
	 * Set false only when a non-clone's death animation ends in update. While false, render draws
	 * nothing and update skips all behaviour but scripts.
	 */
	public boolean alive;
	/**
	 * Within this class it is only set to true, in runAction after skill type 13 has finished.
	 */
	public boolean hasClone;
	/**
	 * True for monsters made by copy. Clones deal no contact damage in checkContactHits, drop no
	 * loot, remove themselves when they die, and free their template with clearAnimations in
	 * dispose.
	 */
	public boolean isClone;
	/**
	 * Left or right image for side-view monsters, using the direction codes 2 and 3. It starts at
	 * 2 in every constructor.
	 */
	public int facing;
	/**
	 * Behaviour state read by update: 0 and 1 are idle or walking, 6 runs a skill, 18 plays once
	 * and returns to 0, 19 is dying, and 90 and 91 are scripted forward and backward walks. Any
	 * other value is a scripted animation that moves on to nextState.
	 */
	public int actionState;
	/**
	 * Enemy definition from GameDataLoader that supplies stats, skills, skill weights, speed and
	 * animations. A clone holds the copy made in copy.
	 */
	public EnemyData template;

	/**
	 * Step inside the current skill for runAction. 0 means no step is running, 1 is the wind-up,
	 * and higher values mean different things per skill type.
	 */
	private int phase;
	/**
	 * Effect sprite shown over the body after a hit. update drops it once its animation is
	 * finished.
	 */
	private Sprite2 hitFlash;

	/**
	 * Last body frame checked for contact damage, or -1 before the first check. hitOnNewFrame
	 * compares against it to decide whether a new frame started.
	 */
	private int lastBodyFrame;
	/**
	 * Type of the last skill picked. chooseSkill uses it to block the opposite move skill (16
	 * after 17, 17 after 16).
	 */
	private int lastSkillType;

	/**
	 * Millisecond timestamp for timed skill steps: the 500 ms gaps between type 9 projectiles and
	 * the 1000 ms walk of types 16 and 17.
	 */
	private long timer;
	/**
	 * When the last skill ended. Most skills need more than 2000 ms since then before chooseSkill
	 * offers them again, so a value of 0 lets that check pass at once.
	 */
	private long lastActionTime;
	private Skill currentSkill; // kỹ năng hiện tại đang được sử dụng
	/**
	 * When true, playSteps draws moving monsters by facing rather than direction, and skills 11
	 * and 18 also need isPlayerInReach to pass.
	 */
	private boolean sideViewOnly;
	/**
	 * One entry per template skill, rebuilt by chooseSkill on every call. pickNextAction treats an
	 * entry of 1 as usable and any other value as not.
	 */
	private byte[] usableSkills; // đánh dấu các kỹ năng có thể dùng lúc này

	/**
	 * Same role as lastBodyFrame, but for hitShape.
	 */
	private int lastHitFrame;

	/**
	 * Holds 0,0 when findSpawnSpot found no free tile. Callers treat the spot as valid only when
	 * both values are above 0.
	 */
	private short[] spawnPos; // vị trí dịch chuyển ngẫu nhiên trên màn hình
	/**
	 * Live projectiles of the current skill, where a null slot means finished or not yet launched.
	 * updateProjectiles ends the skill once every slot is null.
	 */
	private Job[] projectiles;
	/**
	 * Newest clone made by copy. The real monster removes it from the screen when its own death
	 * animation ends.
	 */
	private Monster2 lastClone;

	/**
	 * Reads the stream in a fixed order: sprite id, direction, script data, then x and y, then one
	 * byte. The enemy template is then looked up by the sprite id.
	 */
	public Monster2(DataInputStream dataInputStream) throws IOException {
		facing = 2;
		isClone = false;
		hasClone = false;
        this.lastBodyFrame = -1;
        this.lastHitFrame = -1;
        this.spawnPos = new short[2];
        this.spriteId = dataInputStream.readShort();
        this.direction = dataInputStream.readByte();
        this.loadScripts(dataInputStream);
        this.posX = dataInputStream.readShort();
        this.posY = dataInputStream.readShort();
        // This byte is read only to move past it; its value is not used.
        dataInputStream.readByte();
        this.template = GameDataLoader.getEnemy((short)this.spriteId, true);
        final int length = GameDataLoader.category2Slots.length;
        this.stats = new int[length];
        // The stats are copied one by one, so takeDamage changes only this monster's values and
        // never the template's.
        for (int i = 0; i < length; ++i) {
            this.stats[i] = this.template.stats[i];
        }
        this.damageNumbers = new Vector();
        this.actionState = 0;
        this.alive = true;
        // Starts inactive. update keeps an inactive monster in state 0 and picks no skills until
        // active becomes true.
        this.active = false;
        this.phase = 0;
        // Plays the animation for the current actionState (0) in the current direction, with -1 as
        // the loop count.
        this.refreshShape(-1);
        // Sized to match template.skills, because chooseSkill and pickNextAction index both arrays
        // with the same i.
        this.usableSkills = new byte[this.template.skills.length];
        // A monster whose template has no walk sprite (state 1) for direction 0 is side-view only,
        // and it turns with facing instead.
        final Sprite2 sideSprite = GameDataLoader.applyItemSprite(this.template.animations, null, -1, 1, 0, false);
        this.sideViewOnly = sideSprite == null;
	}

	/**
	 * Bare constructor used by copy, which fills in the template, stats and state itself. The four
	 * fields set here match the other constructors.
	 */
	public Monster2() {
		facing = 2;
		isClone = false;
		hasClone = false;
        this.lastBodyFrame = -1;
        this.lastHitFrame = -1;
        this.spawnPos = new short[2];
    }

	/**
	 * Same setup as the stream constructor, but position, direction and scripts keep their default
	 * values instead of being read.
	 */
	public Monster2(int spriteId) {
        this.facing = 2;
        this.isClone = false;
        this.hasClone = false;
        this.lastBodyFrame = -1;
        this.lastHitFrame = -1;
        this.spawnPos = new short[2];
        this.spriteId = spriteId;
        this.template = GameDataLoader.getEnemy((short)this.spriteId, true);
        final int length = GameDataLoader.category2Slots.length;
        this.stats = new int[length];
        for (int i = 0; i < length; ++i) {
            this.stats[i] = this.template.stats[i];
        }
        this.damageNumbers = new Vector();
        this.actionState = 0;
        this.alive = true;
        this.active = false;
        this.phase = 0;
        this.refreshShape(-1);
        this.usableSkills = new byte[this.template.skills.length];
        final Sprite2 sideSprite = GameDataLoader.applyItemSprite(this.template.animations, null, -1, 1, 0, false);
        this.sideViewOnly = sideSprite == null;
	}

	/**
	 * A clone gets its own copy of the template and has AI on from the start. It is placed on a
	 * random free spot when one exists. Otherwise it stays at 0,0. lastClone keeps only the latest
	 * clone.
	 */
	public final Monster2 copy() {
        final Monster2 clone = new Monster2();
        clone.spriteId = this.spriteId;
        clone.direction = this.direction;
        // The clone gets its own template object, so dispose can clear the clone's animations with
        // clearAnimations instead of calling release on the template the original uses.
        clone.template = this.template.copy();
        clone.isClone = true;
        final int length = GameDataLoader.category2Slots.length;
        clone.stats = new int[length];
        for (int i = 0; i < length; ++i) {
            clone.stats[i] = clone.template.stats[i];
        }
        clone.damageNumbers = new Vector();
        clone.actionState = 0;
        clone.alive = true;
        clone.active = true;
        clone.phase = 0;
        clone.refreshShape(-1);
        clone.usableSkills = new byte[this.template.skills.length];
        clone.sideViewOnly = this.sideViewOnly;
        // findSpawnSpot writes into this monster's spawnPos. After the clone takes the spot,
        // spawnPos is set back to 0,0.
        this.findSpawnSpot();
        if (this.spawnPos[0] > 0 && this.spawnPos[1] > 0) {
            clone.posX = this.spawnPos[0];
            clone.posY = this.spawnPos[1];
            this.spawnPos[0] = 0;
            this.spawnPos[1] = 0;
        }
        this.lastClone = clone;
        return clone;
	}

	/**
	 * Converts world coordinates to screen coordinates by subtracting the camera. The body, hit
	 * flash, damage numbers and head shape also add letterboxHeight to y, but hitShape and
	 * projectiles do not.
	 */
	public final void render(final Graphics graphics) {
        if (this.removed) {
            return;
        }
        if (!this.alive) {
            return;
        }
        final int x = this.posX - GameScreen.map.cameraX;
        final int y = this.posY - GameScreen.map.cameraY + GameCanvas2.letterboxHeight;
        if (this.currentShape != null) {
            this.currentShape.draw(graphics, x, y);
        }
        if (this.hitShape != null) {
            this.hitShape.draw(graphics, this.hitX - GameScreen.map.cameraX, this.hitY - GameScreen.map.cameraY);
        }
        if (this.projectiles != null) {
            for (int length = this.projectiles.length, i = 0; i < length; ++i) {
                if (this.projectiles[i] != null) {
                    if (this.projectiles[i].sprite != null) {
                        this.projectiles[i].sprite.draw(graphics, this.projectiles[i].x - GameScreen.map.cameraX, this.projectiles[i].y - GameScreen.map.cameraY);
                    }
                }
            }
        }
        if (this.hitFlash != null) {
            this.hitFlash.draw(graphics, x, y);
        }
        this.paintDamageNumbers(graphics, x, y);
        // The head shape is drawn above the body, lifted by the height getHeight(2) returns for
        // the current body shape.
        if (this.headShape != null && this.currentShape != null) {
            this.headShape.draw(graphics, x, y - this.currentShape.getHeight(2));
        }
	}

	/**
	 * Runs hitOnNewFrame for the body, the hit sprite and each projectile, and stores each
	 * returned frame back. That way each sprite's next check compares against its own last frame.
	 */
	private void checkContactHits() {
        if (this.isClone) {
            return;
        }
        if (this.currentShape != null) {
            this.lastBodyFrame = this.hitOnNewFrame(this.currentShape, this.lastBodyFrame, this.posX, this.posY);
        }
        if (this.hitShape != null) {
            this.lastHitFrame = this.hitOnNewFrame(this.hitShape, this.lastHitFrame, this.hitX, this.hitY);
        }
        if (this.projectiles != null) {
            for (int length = this.projectiles.length, i = 0; i < length; ++i) {
                if (this.projectiles[i] != null) {
                    if (this.projectiles[i].sprite != null) {
                        this.projectiles[i].lastFrame = this.hitOnNewFrame(this.projectiles[i].sprite, this.projectiles[i].lastFrame, this.projectiles[i].x, this.projectiles[i].y);
                    }
                }
            }
        }
	}

	// When the frame changes while the sprite overlaps the player, the player takes damage.
	private int hitOnNewFrame(final Sprite2 sprite, int frame, final int x, final int y) {
        boolean changed = false;
        if (sprite == null) {
            return -1;
        }
        // A frame of -1 means this sprite has not been checked yet. It counts as a change, so the
        // first frame can already deal damage.
        if (frame == -1) {
            changed = true;
            frame = 0;
        }
        else if (frame != sprite.frameIndex) {
            changed = true;
            frame = sprite.frameIndex;
        }
        // The player is damaged only when the frame has changed and the sprite overlaps the
        // player. A sprite that stays on one frame while touching the player hits only once.
        if (changed && this.overlapsShape(GameScreen.player, sprite, x, y, true)) {
            // The attack value comes from the template's stat slot for code 0, not from
            // this.stats.
            final int slot = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte)0);
            int defense = GameScreen.player.getEffectiveStat((byte)1);
            // The player's defense is a divisor below, so a defense of 0 is treated as 1 to avoid
            // division by zero.
            if (defense == 0) {
                defense++;
            }
            // Integer math runs left to right, so the damage is stat*100/defense, then *20/100,
            // which is about a fifth of stat divided by defense. Example: stat 30, defense 4 gives
            // 3000/4=750, then 750*20=15000, /100=150. Small stats against high levels round down
            // to 0, so the damage is clamped to at least 1.
            int damage = this.template.stats[slot] * 100 / defense * 20 / 100;
            if (damage < 1) {
                damage = 1;
            }
            GameScreen.player.takeDamage(damage);
        }
        // The caller stores this value, so an unchanged frame on the next check does not count as
        // a new hit.
        return frame;
	}

	/**
	 * Amounts of 0 or less are ignored. Otherwise a miss roll comes first, then a random bonus of
	 * up to 10 percent, then the hit-point loss and the death check.
	 */
	public final void takeDamage(final int amount, final int effectId) {
        if (amount <= 0) {
            return;
        }
        // A roll of 20 or less is a miss: a damage number of 0 is shown and hit points are not
        // touched.
        if (Utils.randomRange(0, 100) <= 20) {
            this.addDamageNumber(0, 0, false);
            return;
        }
        // Adds the roll as a percentage bonus. Example: amount 50 with a roll of 7 gives
        // 107*50/100 = 53.
        final int damage = (100 + Utils.randomRange(0, 10)) * amount / 100;
        final int hpSlot = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte)4);
        // A monster already at 0 hit points ignores further hits, so the death handling below runs
        // only once.
        if (this.stats[hpSlot] <= 0) {
            return;
        }
        this.stats[hpSlot] -= damage;
        if (this.stats[hpSlot] <= 0) {
            this.stats[hpSlot] = 0;
            // Only the non-clone monster drops loot and clears GameCanvas2.playerControl. Clones still
            // add to the kill count.
            if (!this.isClone) {
                GameCanvas2.playerControl = false;
                GameScreen.applyDrop(this.template);
            }
            // Pending projectiles and the hit sprite are dropped so that they stop drawing and
            // dealing damage while the monster dies.
            this.projectiles = null;
            this.hitShape = null;
            // State 19 plays the death animation once, and update finishes the defeat when it is
            // done.
            this.actionState = 19;
            this.playSteps(this.template.animations, 1, this.actionState, -1);
            ++GameScreen.player.totalKills;
            return;
        }
        this.addDamageNumber(-damage, 0, false);
        // effectId indexes GameDataLoader.hitSprites. The sprite object from that array is
        // assigned here, not copied.
        this.hitFlash = GameDataLoader.hitSprites[effectId];
        this.hitFlash.play(1);
	}

	/**
	 * For types 11 and 18, checks a box around the monster: x within reach on either side, and y
	 * from 10 above to 40 below. It also needs direction 2 or 3. Example: a monster at 100,200
	 * with reach 30 finds a player at 125,230 inside, but one at 125,245 outside. Any other type
	 * gives false.
	 */
	private boolean isPlayerInReach(final int type, final int reach) {
        final int playerX = GameScreen.player.posX;
        final int playerY = GameScreen.player.posY;
        switch (type) {
            case 11:
            case 18: {
                return this.posX - reach <= playerX && playerX <= this.posX + reach && this.posY - 10 <= playerY && playerY <= this.posY + 40 && (this.direction == 2 || this.direction == 3);
            }
            default: {
                return false;
            }
        }
	}

	/**
	 * Moving monsters (speed above 0) rebuild usableSkills from each skill's type, range and the
	 * 2000 ms cooldown. Stationary monsters mark every skill usable once the cooldown has passed.
	 * Then one skill is picked and started.
	 */
	private void chooseSkill() {
        final int length = this.template.skills.length;
        if (this.template.speed > 0) {
            // The distance is measured before updateFacing runs, from the monster's current
            // position.
            final int distance = Utils.distance(this.posX, this.posY, GameScreen.player.posX, GameScreen.player.posY);
            // Turns toward the player first, so the direction used later by startAction is already
            // up to date.
            this.updateFacing();
            int oppositeIndex = -1;
            for (int i = 0; i < length; ++i) {
                this.usableSkills[i] = 0;
                switch (this.template.skills[i].type) {
                    case 13: {
                        // Skill type 13 is never offered to a clone, and never offered while the
                        // monster's clone is still out. It also waits the 2000 ms cooldown after the
                        // last action.
                        if (System.currentTimeMillis() - this.lastActionTime > 2000L && (this.template.skills[i].range >= distance || this.template.skills[i].range == 0) && !this.hasClone && !this.isClone) {
                            this.usableSkills[i] = 1;
                        }
                        break;
                    }
                    case 11:
                    case 18: {
                        if (System.currentTimeMillis() - this.lastActionTime > 2000L) {
                            if (this.sideViewOnly) {
                                // Side-view monsters need the player both inside the skill range
                                // and inside the strip checked by isPlayerInReach. Other monsters
                                // need only the range.
                                if ((this.template.skills[i].range >= distance || this.template.skills[i].range == 0) && this.isPlayerInReach(this.template.skills[i].type, this.template.skills[i].range)) {
                                    this.usableSkills[i] = 1;
                                }
                            }
                            else if (this.template.skills[i].range >= distance || this.template.skills[i].range == 0) {
                                this.usableSkills[i] = 1;
                            }
                        }
                        break;
                    }
                    // Type 16 is offered when the player is at least range away and ignores the
                    // cooldown. A range of 0 makes it usable at any distance.
                    case 16: {
                        if (this.template.skills[i].range <= distance) {
                            this.usableSkills[i] = 1;
                        }
                        break;
                    }
                    // Type 17 is offered when the player is within range and also ignores the
                    // cooldown. With a range of 0 it is offered only when the distance is 0.
                    case 17: {
                        if (this.template.skills[i].range >= distance) {
                            this.usableSkills[i] = 1;
                        }
                        break;
                    }
                    default: {
                        if (System.currentTimeMillis() - this.lastActionTime > 2000L && (this.template.skills[i].range >= distance || this.template.skills[i].range == 0)) {
                            this.usableSkills[i] = 1;
                        }
                        break;
                    }
                }
                // Remembers the skill opposite to the last 16 or 17 move. If several match, the
                // last matching index is the one stored.
                if (this.lastSkillType == 16 && this.template.skills[i].type == 17) {
                    oppositeIndex = i;
                }
                else if (this.lastSkillType == 17 && this.template.skills[i].type == 16) {
                    oppositeIndex = i;
                }
            }
            if (this.template.speed > 0 && oppositeIndex >= 0) {
                this.usableSkills[oppositeIndex] = 0;
            }
        }
        else {
            // A stationary monster still inside the 2000 ms cooldown picks nothing and just keeps
            // its animation running.
            if (System.currentTimeMillis() - this.lastActionTime <= 2000L) {
                this.currentSkill = null;
                this.currentShape.resume();
                return;
            }
            for (int j = 0; j < length; ++j) {
                this.usableSkills[j] = 1;
            }
        }
        this.pickNextAction();
        this.startAction();
	}

	/**
	 * Advances the current skill by one tick; update calls it while actionState is 6. Most types
	 * play a wind-up in phase 1 and an effect phase after it. They then return to state 1 (moving
	 * monsters) or 0 (stationary ones) and stamp lastActionTime. Types 12 and 13 return without
	 * stamping it, so it keeps the 0 set by startAction.
	 */
	private void runAction() {
        if (this.currentSkill == null) {
            return;
        }
        switch (this.currentSkill.type) {
            case 6: {
                switch (this.phase) {
                    // Phase 1 waits for the wind-up to end. Then it launches 18 projectiles, all
                    // starting at the monster's position, and moves to phase 2 where updateProjectiles
                    // moves them.
                    case 1: {
                        if (this.currentShape.isFinished()) {
                            // Once the wind-up ends, the body goes back to its idle animation
                            // while the projectiles fly.
                            this.playSteps(this.template.animations, -1, 0, this.direction);
                            this.projectiles = new Job[18];
                            for (int i = 0; i < 18; ++i) {
                                this.spawnProjectile(i, 0);
                            }
                            this.phase = 2;
                            GameState.startShake(10);
                            return;
                        }
                        this.currentShape.resume();
                        this.checkContactHits();
                        return;
                    }
                    case 2: {
                        // The skill stays in phase 2 until updateProjectiles finds every slot
                        // empty and resets the state.
                        this.updateProjectiles(this.currentSkill.type);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 10: {
                switch (this.phase) {
                    case 1: {
                        if (this.currentShape.isFinished()) {
                            this.playSteps(this.template.animations, -1, 0, this.direction);
                            // Type 10 launches 9 projectiles. In updateProjectiles they spread over a
                            // 180-degree fan in the facing direction, where type 6 uses a full
                            // circle.
                            this.projectiles = new Job[9];
                            for (int j = 0; j < 9; ++j) {
                                this.spawnProjectile(j, 0);
                            }
                            this.phase = 2;
                            return;
                        }
                        this.currentShape.resume();
                        this.checkContactHits();
                        return;
                    }
                    case 2: {
                        this.updateProjectiles(this.currentSkill.type);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 9: {
                switch (this.phase) {
                    case 1: {
                        if (this.currentShape.isFinished()) {
                            this.playSteps(this.template.animations, -1, 0, this.direction);
                            GameState.startShake(10);
                            // Type 9 has three slots, launched at the player one every 500 ms in
                            // phases 2 to 4. Example: launches at t, t+500 and t+1000. Phase 5
                            // only moves what is still flying.
                            this.projectiles = new Job[3];
                            this.phase = 2;
                            return;
                        }
                        this.currentShape.resume();
                        this.checkContactHits();
                        return;
                    }
                    case 2: {
                        // The timer starts when the first projectile is launched, and phases 3 and
                        // 4 measure from the last launch.
                        this.timer = System.currentTimeMillis();
                        this.phase = 3;
                        this.spawnProjectile(0, 1);
                        return;
                    }
                    case 3: {
                        if (System.currentTimeMillis() - this.timer >= 500L) {
                            this.timer = System.currentTimeMillis();
                            this.phase = 4;
                            this.spawnProjectile(1, 1);
                            return;
                        }
                        this.updateProjectiles(this.currentSkill.type);
                        return;
                    }
                    case 4: {
                        if (System.currentTimeMillis() - this.timer >= 500L) {
                            this.timer = System.currentTimeMillis();
                            this.phase = 5;
                            this.spawnProjectile(2, 1);
                            return;
                        }
                        this.updateProjectiles(this.currentSkill.type);
                        return;
                    }
                    case 5: {
                        this.updateProjectiles(this.currentSkill.type);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3:
            case 8: {
                switch (this.phase) {
                    case 1: {
                        if (this.currentShape.isFinished()) {
                            this.playSteps(this.template.animations, -1, 0, this.direction);
                            // Types 3 and 8 build the hit sprite from the skill's frames for state
                            // 17 in the current direction. It is drawn at hitX and hitY, which
                            // startAction set to the monster (type 3) or the player (type 8).
                            this.hitShape = GameDataLoader.applyItemSprite(this.currentSkill.frames, this.hitShape, 2, 17, this.direction, false);
                            GameState.startShake(10);
                            this.phase = 2;
                            return;
                        }
                        this.currentShape.resume();
                        this.checkContactHits();
                        return;
                    }
                    case 2: {
                        // The hit sprite keeps dealing contact damage on each new frame until it
                        // finishes. The skill then ends.
                        if (this.hitShape.isFinished()) {
                            this.hitShape = null;
                            this.phase = 0;
                            this.actionState = ((this.template.speed > 0) ? 1 : 0);
                            this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                            this.lastActionTime = System.currentTimeMillis();
                            return;
                        }
                        this.hitShape.resume();
                        this.checkContactHits();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                // Type 2 attacks with the body animation alone. Contact damage is checked each
                // tick until that animation ends.
                if (this.currentShape.isFinished()) {
                    this.actionState = ((this.template.speed > 0) ? 1 : 0);
                    this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                    this.phase = 0;
                    this.lastActionTime = System.currentTimeMillis();
                    return;
                }
                this.currentShape.resume();
                this.checkContactHits();
                return;
            }
            case 13: {
                if (this.currentShape.isFinished()) {
                    this.actionState = ((this.template.speed > 0) ? 1 : 0);
                    this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                    // Type 13 adds a clone of this monster to the screen and sets hasClone.
                    // chooseSkill then never offers type 13 again while hasClone stays true.
                    GameState.playScreen.addBoss(this);
                    this.hasClone = true;
                    return;
                }
                this.currentShape.resume();
                return;
            }
            case 12: {
                if (this.currentShape.isFinished()) {
                    this.actionState = ((this.template.speed > 0) ? 1 : 0);
                    this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                    // Type 12 moves the monster to the spot found in startAction. startAction
                    // starts this skill only when such a spot exists.
                    if (this.spawnPos[0] > 0 && this.spawnPos[1] > 0) {
                        this.posX = this.spawnPos[0];
                        this.posY = this.spawnPos[1];
                    }
                    GameState.playScreen.addActor(true, null);
                    return;
                }
                this.currentShape.resume();
                return;
            }
            case 11: {
                switch (this.phase) {
                    case 1: {
                        if (this.currentShape.isFinished()) {
                            // Types 11 and 18 switch the body to the skill's own state-17 frames
                            // after the wind-up and play them once.
                            this.playSteps(this.currentSkill.frames, 1, 17, this.direction);
                            GameState.startShake(10);
                            this.phase = 2;
                            return;
                        }
                        this.currentShape.resume();
                        break;
                    }
                    case 2: {
                        if (this.currentShape.isFinished()) {
                            this.phase = 0;
                            this.actionState = ((this.template.speed > 0) ? 1 : 0);
                            this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                            this.lastActionTime = System.currentTimeMillis();
                            return;
                        }
                        this.currentShape.resume();
                        if (this.template.speed > 0) {
                            // Type 11 also moves during phase 2, passing twice the template speed
                            // to step. Example: speed 3 becomes 6.
                            this.step(true, 1, false, this.template.speed << 1, this.direction);
                            break;
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // Both phases of type 11 reach this contact check through the breaks above.
                this.checkContactHits();
                return;
            }
            case 18: {
                switch (this.phase) {
                    case 1: {
                        if (this.currentShape.isFinished()) {
                            this.playSteps(this.currentSkill.frames, 1, 17, this.direction);
                            GameState.startShake(10);
                            this.phase = 2;
                            return;
                        }
                        this.currentShape.resume();
                        this.checkContactHits();
                        return;
                    }
                    case 2: {
                        if (this.currentShape.isFinished()) {
                            this.phase = 0;
                            this.actionState = ((this.template.speed > 0) ? 1 : 0);
                            this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                            this.lastActionTime = System.currentTimeMillis();
                            return;
                        }
                        this.currentShape.resume();
                        this.checkContactHits();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 17:
            case 16: {
                // Types 16 and 17 walk for 1000 ms after startAction, then switch to state 1.
                // Timer and lastActionTime are set to 0, so the next chooseSkill is not held back
                // by the 2000 ms check.
                if (System.currentTimeMillis() - this.timer > 1000L) {
                    this.actionState = 1;
                    this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                    this.timer = 0L;
                    this.lastActionTime = 0L;
                    return;
                }
                this.playSteps(this.template.animations, -1, 1, this.direction);
                this.step(true, 1, false, this.template.speed, this.direction);
            }
        }
	}

	/**
	 * Each projectile gets its own copy of the skill sprite so that each one can keep its own
	 * frame. It starts at the monster's position. status is the flight result code and distance is
	 * the distance travelled.
	 */
	private void spawnProjectile(final int index, final int mode) {
        this.projectiles[index] = new Job();
        this.projectiles[index].sprite = GameDataLoader.applyItemSprite(this.currentSkill.frames, null, -1, 14, -1, false).copy();
        this.projectiles[index].x = this.posX;
        this.projectiles[index].y = this.posY;
        this.projectiles[index].status = 0;
        this.projectiles[index].distance = 0;
	}

	private void playSteps(final Animation2[] animations, final int loops, final int stateId, final int dir) {
        // Side-view monsters that can move draw with facing (2 or 3) instead of direction, so
        // only left and right images are needed. A dir of -1 skips this.
        if (this.sideViewOnly && dir != -1 && this.template.speed > 0) {
            this.chooseShape(animations, loops, stateId, this.facing, false);
            return;
        }
        this.chooseShape(animations, loops, stateId, dir, false);
	}

	/**
	 * Runs once per tick. It dispatches on actionState, then updates damage numbers, the head
	 * shape and the hit flash, and scrolls the camera when focused. updateScripts runs last on
	 * every path.
	 */
	public final void update() {
        // A removed, inactive or paused monster, or one in canvas state 22, skips its behaviour
        // but still runs updateScripts.
        if (this.removed || !this.alive || !GameCanvas2.inputEnabled || GameState.currentScreen == 22) {
            this.updateScripts();
            return;
        }
        switch (this.actionState) {
            // Scripted animations set by startScriptedAction play with actionLoops until finished.
            // After that the state becomes nextState if it lies in 0 to 1000; otherwise the
            // monster is marked removed. Example: a nextState of 0 returns to idle, and -1 removes
            // the monster.
            default: {
                if (this.currentShape == null || !this.currentShape.isFinished()) {
                    this.playSteps(this.template.animations, this.actionLoops, this.actionState, this.direction);
                    break;
                }
                if (this.nextState >= 0 && this.nextState <= 1000) {
                    this.actionState = this.nextState;
                    this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                }
                else {
                    this.removed = true;
                }
                // Lets a script waiting on this animation go on, whether the monster moved to
                // nextState or was removed.
                this.releaseWaitingScript();
                break;
            }
            case 0:
            case 1: {
                // An inactive monster stays idle in state 0 and never reaches chooseSkill.
                if (!this.active) {
                    this.actionState = 0;
                    this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                    break;
                }
                this.chooseSkill();
                break;
            }
            case 91: {
                // đi lùi: hình quay theo hướng ngược lại
                int reversedDir = 0;
                switch (this.direction) {
                    case 0: {
                        reversedDir = 1;
                        break;
                    }
                    case 1: {
                        reversedDir = 0;
                        break;
                    }
                    case 2: {
                        reversedDir = 3;
                        break;
                    }
                    case 3: {
                        reversedDir = 2;
                        break;
                    }
                }
                // The walk animation faces reversedDir while step moves along direction, so the
                // monster backs up. On arrival it keeps facing reversedDir.
                this.playSteps(this.template.animations, -1, 1, reversedDir);
                this.step(false, 1, true, this.template.speed, this.direction);
                if (this.reachedTarget()) {
                    this.direction = reversedDir;
                    this.actionState = 0;
                    break;
                }
                break;
            }
            case 90: {
                this.playSteps(this.template.animations, -1, 1, this.direction);
                // Walks toward the target tile set by startScriptedWalk, and goes back to idle
                // once reachedTarget reports arrival.
                this.step(false, 1, true, this.template.speed, this.direction);
                if (this.reachedTarget()) {
                    this.actionState = 0;
                    break;
                }
                break;
            }
            case 18: {
                // State 18 plays its animation to the end and then returns to idle state 0.
                if (this.currentShape.isFinished()) {
                    this.actionState = 0;
                    this.playSteps(this.template.animations, -1, this.actionState, this.direction);
                    break;
                }
                this.currentShape.resume();
                break;
            }
            case 6: {
                this.runAction();
                break;
            }
            case 19: {
                if (this.currentShape.isFinished()) {
                    if (!this.isClone) {
                        // The real monster queues its enemy id as an event and then stays
                        // inactive. A clone removes itself from the monster list instead. The
                        // original also removes its latest copy.
                        GameDataLoader.defeatedBossIds.addElement(new Integer(this.template.enemyId));
                        this.countKill(this.template.enemyId);
                        if (this.lastClone != null) {
                            GameScreen.removeBoss(this.lastClone);
                        }
                        // After this, render and update skip the monster entirely.
                        this.alive = false;
                    }
                    else {
                        GameScreen.removeBoss(this);
                    }
                    this.active = false;
                    // Clearing the shape stops the body from being drawn, since render and
                    // hitOnNewFrame both need a non-null shape.
                    this.currentShape = null;
                    break;
                }
                this.currentShape.resume();
                break;
            }
        }
        // This code after the switch runs for every state, including the dying state.
        this.updateDamageNumbers();
        if (this.headShape != null) {
            this.headShape.play(-1);
        }
        if (this.hitFlash != null) {
            if (this.hitFlash.isFinished()) {
                this.hitFlash = null;
            }
            else {
                this.hitFlash.play(1);
            }
        }
        // A focused monster pulls the camera toward its position and direction.
        if (this.focused) {
            GameScreen.map.scrollToward(this.posX, this.posY, this.direction);
        }
        this.updateScripts();
	}

	// chọn ngẫu nhiên một kỹ năng hợp lệ theo trọng số
	private void pickNextAction() {
        int total = 0;
        final int length = this.template.skills.length;
        for (int i = 0; i < length; ++i) {
            if (this.usableSkills[i] == 1) {
                total += this.template.skillWeights[i];
            }
        }
        // Walks through the usable skills, subtracting each weight until the roll falls inside
        // one. Example: weights 3 and 5 give a total of 8. A roll of 4 skips the first (4 is not
        // below 3, so the roll becomes 1) and picks the second (1 is below 5).
        int roll = Utils.randomRange(0, total);
        for (int i = 0; i < length; ++i) {
            if (this.usableSkills[i] == 1) {
                if (roll < this.template.skillWeights[i]) {
                    this.currentSkill = this.template.skills[i];
                    // A cooldownMax above zero resets the skill's cooldown each time the skill is
                    // picked. The Skill object comes from the template, so every monster sharing
                    // that template sees the reset.
                    if (this.currentSkill.cooldownMax > 0) {
                        this.currentSkill.cooldown = this.currentSkill.cooldownMax;
                    }
                    this.lastSkillType = this.currentSkill.type;
                    return;
                }
                roll -= this.template.skillWeights[i];
            }
        }
	}

	/**
	 * If no skill was picked, currentSkill stays as it was. If it is null, the current animation
	 * keeps playing.
	 */
	private void startAction() {
        if (this.currentSkill != null) {
            switch (this.currentSkill.type) {
                // Type 2 turns a moving monster to the first direction getFacingDirs returns for
                // the player's position. It then plays the body's own state-6 animation once.
                case 2: {
                    this.actionState = 6;
                    if (this.template.speed > 0) {
                        this.direction = this.getFacingDirs(GameScreen.player.posX, GameScreen.player.posY)[0];
                    }
                    this.playSteps(this.template.animations, 1, this.actionState, this.direction);
                    break;
                }
                case 3:
                    // Type 3 anchors its later hit sprite at the monster's current position.
                    this.hitX = this.posX;
                    this.hitY = this.posY;
                    // tiếp tục như các kỹ năng bên dưới
                case 6:
                case 9:
                case 10:
                case 11:
                case 13:
                case 18: {
                    // The wind-up plays the skill's state-16 frames once, and any old hit sprite
                    // is dropped.
                    this.playSteps(this.currentSkill.frames, 1, 16, this.direction);
                    this.actionState = 6;
                    this.hitShape = null;
                    break;
                }
                case 8: {
                    this.playSteps(this.currentSkill.frames, 1, 16, this.direction);
                    // Type 8 fixes the strike at the player's position at the start of the skill,
                    // so a player who moves away during the wind-up is no longer there when it
                    // lands.
                    this.hitShape = GameDataLoader.applyItemSprite(this.currentSkill.frames, this.hitShape, -1, 24, -1, false);
                    this.hitX = GameScreen.player.posX;
                    this.hitY = GameScreen.player.posY;
                    this.actionState = 6;
                    break;
                }
                case 12: {
                    // If no free spot is found, actionState stays idle and the skill does not run,
                    // though phase and lastActionTime are still set below.
                    this.findSpawnSpot();
                    if (this.spawnPos[0] > 0 && this.spawnPos[1] > 0) {
                        this.playSteps(this.currentSkill.frames, 1, 16, -1);
                        this.hitShape = null;
                        this.actionState = 6;
                    }
                    break;
                }
                // Type 16 walks in the direction updateFacing chose for 1000 ms, and runAction
                // times it with timer. It returns early because runAction does not use phase for
                // this type.
                case 16: {
                    this.updateFacing();
                    this.actionState = 6;
                    this.playSteps(this.template.animations, -1, 1, this.direction);
                    this.step(true, 1, false, this.template.speed, this.direction);
                    this.timer = System.currentTimeMillis();
                    return;
                }
                case 17: {
                    this.updateFacing();
                    // Type 17 first turns like type 16, then switches to Utils.nextDirection of
                    // that direction before it walks.
                    this.direction = Utils.nextDirection(this.direction);
                    this.actionState = 6;
                    this.playSteps(this.template.animations, -1, 1, this.direction);
                    this.step(true, 1, false, this.template.speed, this.direction);
                    this.timer = System.currentTimeMillis();
                    return;
                }
                default: {
                    break;
                }
            }
            // Phase 1 is the wind-up. lastActionTime is set to 0 here, so the cooldown is counted
            // from the end of the skill, where runAction stamps it.
            this.phase = 1;
            this.lastActionTime = 0L;
            return;
        }
        this.currentShape.resume();
	}

	/**
	 * Calls steerAround with the player's position to update direction. For side-view monsters it
	 * then sets facing: directions 2 and 3 are copied across, and 0 and 1 pick the side the player
	 * is on. Example: a player at x 80 and a monster at x 100 give facing 2.
	 */
	private void updateFacing() {
        this.steerAround(GameScreen.player.posX, GameScreen.player.posY, GameScreen.player);
        if (this.sideViewOnly) {
            switch (this.direction) {
                case 0:
                case 1: {
                    // A player at the same x also gives facing 2.
                    if (GameScreen.player.posX <= this.posX) {
                        this.facing = 2;
                        return;
                    }
                    this.facing = 3;
                    return;
                }
                case 3: {
                    this.facing = 3;
                    return;
                }
                case 2: {
                    this.facing = 2;
                    return;
                }
            }
        }
	}

	/**
	 * Tries up to 10 random points in a 240 by 320 area from the camera's top-left corner and
	 * keeps the first whose collision value is 0 or less. Example: camera 100,50 with rolls 40,60
	 * gives world point 140,110, which with tile size 16 checks cell [6][8].
	 */
	private void findSpawnSpot() {
        for (int i = 0; i < 10; ++i) {
            final int x = Utils.randomRange(0, 240) + GameScreen.map.cameraX;
            final int y = Utils.randomRange(0, 320) + GameScreen.map.cameraY;
            if (GameScreen.map.collisionGrid[y / GameScreen.map.tileSize][x / GameScreen.map.tileSize] <= 0) {
                this.spawnPos[0] = (short)x;
                this.spawnPos[1] = (short)y;
                return;
            }
            // Cleared on each miss, so a search that fails all 10 tries leaves 0,0.
            this.spawnPos[0] = 0;
            this.spawnPos[1] = 0;
        }
	}

	/**
	 * Moves every live projectile according to its status. Status 1 (hit) deals contact damage and
	 * then falls through to disposal, like status 2. Null slots are counted, and once all are null
	 * the skill ends: back to idle, with projectiles and currentSkill cleared.
	 */
	private void updateProjectiles(final int type) {
        final int length = this.projectiles.length;
        int emptyCount = 0;
        for (int i = 0; i < length; ++i) {
            if (this.projectiles[i] == null) {
                ++emptyCount;
            }
            else {
                switch (type) {
                    case 6: {
                        switch (this.projectiles[i].status) {
                            default: {
                                continue;
                            }
                            case 0: {
                                this.projectiles[i].sprite.play(-1);
                                // Type 6 spreads its projectiles over a full 360 degrees starting
                                // at angle 0.
                                this.projectiles[i].status = this.orbit(i, 5, 0, 360, 0);
                                continue;
                            }
                            // A projectile that hit deals its damage through checkContactHits and then
                            // falls through to be disposed, just like one that left the screen.
                            case 1: {
                                this.checkContactHits();
                            }
                            case 2: {
                                this.projectiles[i].sprite.dispose();
                                this.projectiles[i].sprite = null;
                                this.projectiles[i] = null;
                            }
                        }
                        break;
                    }
                    case 10: {
                        switch (this.projectiles[i].status) {
                            default: {
                                continue;
                            }
                            case 0: {
                                this.projectiles[i].sprite.play(-1);
                                int angle = 0;
                                // The start angle of the 180-degree fan comes from facing for
                                // moving side-view monsters, or from direction otherwise. Example:
                                // facing 3 gives 90, so 9 projectiles fly at 90, 110, up to 250.
                                if (this.template.speed > 0 && this.sideViewOnly) {
                                    switch (this.facing) {
                                        case 2: {
                                            angle = 270;
                                            break;
                                        }
                                        case 3: {
                                            angle = 90;
                                            break;
                                        }
                                    }
                                }
                                else {
                                    switch (this.direction) {
                                        case 0: {
                                            angle = 180;
                                            break;
                                        }
                                        case 1: {
                                            angle = 0;
                                            break;
                                        }
                                        case 2: {
                                            angle = 270;
                                            break;
                                        }
                                        case 3: {
                                            angle = 90;
                                            break;
                                        }
                                    }
                                }
                                this.projectiles[i].status = this.orbit(i, 5, angle, 180, 0);
                                continue;
                            }
                            case 1: {
                                this.checkContactHits();
                            }
                            case 2: {
                                this.projectiles[i].sprite.dispose();
                                this.projectiles[i].sprite = null;
                                this.projectiles[i] = null;
                            }
                        }
                        break;
                    }
                    case 9: {
                        switch (this.projectiles[i].status) {
                            default: {
                                continue;
                            }
                            case 0: {
                                this.projectiles[i].sprite.play(-1);
                                // Type 9 homes on the player's current position each tick at 5
                                // pixels per step. It is disposed once it has gone twice the
                                // skill's range.
                                this.projectiles[i].status = this.moveTowardTarget(GameScreen.player, i, 5, this.currentSkill.range << 1);
                                continue;
                            }
                            case 1: {
                                // checkContactHits checks the body and every projectile, not only
                                // the one that reached the player.
                                this.checkContactHits();
                            }
                            case 2: {
                                this.projectiles[i].sprite.dispose();
                                this.projectiles[i].sprite = null;
                                this.projectiles[i] = null;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // The body animation keeps advancing on every call while projectiles fly.
        this.currentShape.resume();
        if (emptyCount == length) {
            this.phase = 0;
            this.actionState = ((this.template.speed > 0) ? 1 : 0);
            this.playSteps(this.template.animations, -1, this.actionState, this.direction);
            this.lastActionTime = System.currentTimeMillis();
            this.projectiles = null;
            this.currentSkill = null;
        }
	}

	/**
	 * Lets a script play any animation state. locked is true while a script is waiting. For states
	 * that update does not handle itself, update's default branch later moves to nextState and
	 * releases the script.
	 */
	public final void startScriptedAction(final int state, final int direction, final int loops, final int nextState, final ScriptRunner script) {
        this.waitingScript = script;
        this.locked = (this.waitingScript != null);
        this.actionState = state;
        this.direction = direction;
        // A loop count of 0 or less is stored as -1, which loops the animation forever.
        this.actionLoops = ((loops > 0) ? loops : -1);
        this.chooseShape(this.template.animations, this.actionLoops, this.actionState, this.direction, false);
        this.nextState = nextState;
	}

	// 0: đang bay, 1: tới mục tiêu, 2: vượt quá tầm
	private int moveTowardTarget(final Sprite target, final int index, final int speed, final int maxDistance) {
        final int dx = target.posX - this.projectiles[index].x;
        final int dy = target.posY - this.projectiles[index].y;
        // The step is scaled to a length of speed. Example: dx 30 and dy 40 give dist 50, so speed
        // 5 moves by 3,4.
        final int dist = (int)Utils.sqrt(dx * dx + dy * dy);
        // A target within one step counts as reached, and the projectile is not moved.
        if (dist <= speed) {
            return 1;
        }
        final int stepX = dx * speed / dist;
        final int stepY = dy * speed / dist;
        this.projectiles[index].x += stepX;
        this.projectiles[index].y += stepY;
        // Adds the full speed rather than the truncated step, so the range check counts the
        // nominal distance.
        this.projectiles[index].distance += speed;
        // A maxDistance of 0 means no range limit.
        if (maxDistance > 0 && this.projectiles[index].distance > maxDistance) {
            return 2;
        }
        return 0;
	}

	// 0: đang bay, 1: trúng hoặc hết tầm, 2: ra khỏi màn hình
	private int orbit(final int index, final int speed, final int startAngle, final int span, final int maxDistance) {
        // Spreads the projectiles evenly over span degrees from startAngle. Angle 0 moves left, 90
        // down, 180 right and 270 up. Example: span 360 with 18 projectiles gives 20-degree steps,
        // so index 5 flies at 100.
        final int angle = (span * index / this.projectiles.length + startAngle) % 360;
        switch (angle) {
            case 0: {
                this.projectiles[index].x -= speed;
                break;
            }
            case 90: {
                this.projectiles[index].y += speed;
                break;
            }
            case 180: {
                this.projectiles[index].x += speed;
                break;
            }
            case 270: {
                this.projectiles[index].y -= speed;
                break;
            }
            default: {
                // Between the four main directions, each quarter takes cos and sin of the offset
                // from its nearest horizontal axis. Example: angle 100 uses 80 degrees, so speed 5
                // moves x by 0 and y by 4 after truncation.
                if (angle < 90) {
                    final double radians = angle * Math.PI / 180.0;
                    final int stepX = (int)(speed * Math.cos(radians));
                    final int stepY = (int)(speed * Math.sin(radians));
                    this.projectiles[index].x -= stepX;
                    this.projectiles[index].y += stepY;
                    break;
                }
                if (angle > 90 && angle < 180) {
                    final double radians = (180 - angle) * Math.PI / 180.0;
                    final int stepX = (int)(speed * Math.cos(radians));
                    final int stepY = (int)(speed * Math.sin(radians));
                    this.projectiles[index].x += stepX;
                    this.projectiles[index].y += stepY;
                    break;
                }
                if (angle > 180 && angle < 270) {
                    final double radians = (angle - 180) * Math.PI / 180.0;
                    final int stepX = (int)(speed * Math.cos(radians));
                    final int stepY = (int)(speed * Math.sin(radians));
                    this.projectiles[index].x += stepX;
                    this.projectiles[index].y -= stepY;
                    break;
                }
                final double radians = (360 - angle) * Math.PI / 180.0;
                final int stepX = (int)(speed * Math.cos(radians));
                final int stepY = (int)(speed * Math.sin(radians));
                this.projectiles[index].x -= stepX;
                this.projectiles[index].y -= stepY;
                break;
            }
        }
        // Leaving the maximum distance also returns 1, so the caller runs the same contact check
        // it runs for a hit.
        if (maxDistance > 0 && Utils.distance(this.projectiles[index].x, this.projectiles[index].y, this.posX, this.posY) >= maxDistance) {
            return 1;
        }
        if (this.overlapsShape(GameScreen.player, this.projectiles[index].sprite, this.projectiles[index].x, this.projectiles[index].y, true)) {
            return 1;
        }
        final int screenX = this.projectiles[index].x - GameScreen.map.cameraX;
        final int screenY = this.projectiles[index].y - GameScreen.map.cameraY;
        // Keeps a projectile alive while it is up to 48 pixels past a 240 by 320 screen on any
        // side: x from -48 to 288 and y from -48 to 368.
        if (screenX >= -48 && screenY >= -48 && screenX <= 288 && screenY <= 368) {
            return 0;
        }
        return 2;
	}

	/**
	 * Removes the monster from GameScreen.monsters.
	 */
	public final void removeFromWorld() {
        GameScreen.monsters.removeElement(this);
	}

	/**
	 * A clone clears the animations of its own template copy, while the original calls release on
	 * its template. Either way template becomes null, so a second call does nothing.
	 */
	public final void dispose() {
        if (this.isClone) {
            if (this.template != null) {
                this.template.clearAnimations();
                this.template = null;
            }
        }
        else if (this.template != null) {
            this.template.release();
            this.template = null;
        }
	}

	/**
	 * Starts a scripted walk to a pixel destination. Mode 0 walks forward in state 90, mode 1
	 * walks backward in state 91, and any other mode is used as both the state and the animation
	 * id. notify becomes locked.
	 */
	public final void startScriptedWalk(final int destX, final int destY, final int direction, final ScriptRunner script, final boolean notify, final int mode) {
        this.waitingScript = script;
        // The start tile is saved in areaX and areaY before the target is set.
        this.areaX = this.getTileX();
        this.areaY = this.getTileY();
        // The destination is given in pixels and stored as tile indices (divided by tileSize).
        this.targetX = destX / GameScreen.map.tileSize;
        this.targetY = destY / GameScreen.map.tileSize;
        this.direction = direction;
        // Side-view monsters take their facing from the given direction, except when walking
        // backward in mode 1, where facing is left as it was.
        if (this.sideViewOnly && mode != 1) {
            switch (direction) {
                case 2: {
                    this.facing = 2;
                    break;
                }
                case 3: {
                    this.facing = 3;
                    break;
                }
            }
        }
        int shapeState = 0;
        switch (mode) {
            case 0: {
                this.actionState = 90;
                shapeState = 1;
                break;
            }
            case 1: {
                this.actionState = 91;
                shapeState = 1;
                break;
            }
            default: {
                this.actionState = mode;
                shapeState = mode;
                break;
            }
        }
        this.chooseShape(this.template.animations, -1, shapeState, this.direction, false);
        this.locked = notify;
	}

	/**
	 * Replays the current actionState in the current direction through playSteps, so the side-view
	 * facing rule still applies.
	 */
	public final void refreshShape(final int loops) {
        this.playSteps(this.template.animations, loops, this.actionState, this.direction);
	}

}
