/*
 * Drives the player character. Each update reads one input action, steps a state machine (idle,
 * walking, attack chain, skill cast, mount, restore and scripted states), then runs the per-tick
 * skill, buff, potion, combo and script helpers. Attacks and skills land through hitWithShape,
 * which tests a shape's hit box against every monster once per animation frame and takes damage
 * from computeDamage. Inventory is four vectors of {id, amount} short pairs, edited by addRecord,
 * removeRecord and the equip methods; equipment changes re-palette and reload sprites through
 * applyEquipment. save and load write and read the hero and shared loader state as one binary
 * record, so both must keep the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Sprite and reads and writes its inherited fields directly: posX, posY, direction, state,
 * currentShape, hitShape, headShape, locked and the area and target tile fields.
 */
public final class Hero extends Sprite
{
	/**
	 * Projectiles of the active type-14 skill. spawnProjectiles fills it only when empty,
	 * updateSkill advances them, and it is emptied once every projectile reports finished.
	 */
	public Vector projectiles = new Vector();
	public Role stats;
	/**
	 * Goods ids used by autoUsePotions: slot 0 restores stat 4 and slot 1 restores stat 6, and
	 * zero or less disables a slot. A new hero starts with ids 1 and 2.
	 */
	public short[] potionSlots = new short[2];
	/**
	 * Each inventory vector holds short[2] records of {id, amount}. mergeRecord keeps one record
	 * per id, and removeRecord drops records whose amount falls to zero or below.
	 */
	public Vector weaponRecords = new Vector();
	public Vector armourRecords = new Vector();
	public Vector goodsRecords = new Vector();
	public Vector mountRecords = new Vector();
	/**
	 * Rebuilt by buildEquipmentList and null until its first call.
	 */
	public Vector equipmentList;
	public int gold = 1000;
	/**
	 * Spent by skills with action type 1 and 100 at a time by the restore state; the special skill
	 * also checks it before casting.
	 */
	public int energy = 200;
	public boolean specialSkillUnlocked;
	/**
	 * Horizontal facing, which the code here keeps at 2 or 3. It replaces direction while riding
	 * and for the mount, dismount and type-11 cast animations.
	 */
	public int sideFacing = 2;
	/**
	 * Step of the type-15 combo in updateComboSkill. update also hands it to handleAttackKey from
	 * idle and walk, and changeDirection resets it.
	 */
	private int comboStep;
	private int hurtCount;
	private boolean attackQueued;
	/**
	 * Moment the current swing was first seen finished, or zero if not yet recorded. The 800 ms
	 * chain window is measured from it.
	 */
	private long swingEndTime;
	/**
	 * Time of the latest landed hit, or zero when no combo is running. updateHitCombo ends the
	 * combo 3000 ms after it.
	 */
	private long lastHitTime;
	/**
	 * Start of the timed cast in states 17 and 28, or zero when none is running.
	 */
	public long lastSkillTime = 0L;
	private Sprite2[] buffEffects;
	private Sprite2 mountEffect;
	public Sprite2 restoreEffect;
	public Sprite2 overlay;
	private Sprite2 levelUpEffect;
	/**
	 * Five positioned effects that render draws in map coordinates on maps with monsters. Entries
	 * may be null.
	 */
	private Job[] effectBoxes;
	public Monster attackTarget;
	public Skill activeSkill;
	/**
	 * Each hit frame id is the animation frame hitWithShape last tested for that shape. A value of
	 * -1 means the shape is untested, so its next frame counts as new.
	 */
	private int bodyHitFrameId = -1;
	private int skillHitFrameId = -1;
	private int[] buffHitFrameIds;
	private int[] projectileHitFrameIds;
	/**
	 * Scratch list for refreshTarget, emptied again before it returns.
	 */
	private Vector nearbyMonsters = new Vector();
	/**
	 * Set by computeDamage on a critical roll and passed to the damaged monster. Cleared after
	 * each landed hit.
	 */
	private boolean critFlag;
	/**
	 * Multiplier applied to experience in addExp.
	 */
	public int speedScale = 1;
	/**
	 * Condition that checkQuest waits for, set by setQuestStep. Zero means none.
	 */
	public int questMode;
	public boolean cannotMount;
	public boolean stunned;
	public boolean autoFlag = false;
	/**
	 * While false, castSkill skips every stat cost (action type 2). unlock(0) sets it, and save
	 * and load keep it.
	 */
	private boolean statCostsEnabled;
	/**
	 * Hits landed in the current combo. After three seconds with no hit, updateHitCombo stores the
	 * best value in maxHitCounter and resets this.
	 */
	public int hitCounter;
	public int maxHitCounter;
	public int totalKills;
	public int totalScore;
	/**
	 * When 1, usePotion shows the automatic-use message. autoUsePotions sets it before each of its
	 * calls.
	 */
	public int autoUse;
	/**
	 * While stunned, update ends the stun once 10000 ms have passed since this time.
	 */
	public long stunStartTime;
	// Cleared by the script mount and dismount opcode; nothing reads it.
	public int moveCount;

	/**
	 * Reads the role id from /role/index.bin, skipping the first short and discarding the trailing
	 * UTF string, and builds the Role from it. With fromSave, the saved slot is loaded over the
	 * defaults. Otherwise the hero gets 10 each of goods 1 and 2, and flags[4] is reset. Any
	 * exception is printed and leaves the hero partly built.
	 */
	public Hero(boolean fromSave) {
		// The resource is loaded through the String class; the leading slash makes the path start
		// at the resource root.
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/role/index.bin"));
		try {
			stream.readShort();
			stats = new Role(stream.readShort(), fromSave);

			Utils.readUtf8String(stream);

			// The role is reset before any save is applied. load calls reset(false) again later,
			// after restoring growth values.
			stats.reset(true);
			stream.close();
			potionSlots[0] = 1;
			potionSlots[1] = 2;
			damageNumbers = new Vector();
			buffEffects = new Sprite2[2];
			buffHitFrameIds = new int[2];

			for (int i = 0; i < 2; ++i) {
				buffHitFrameIds[i] = -1;
			}

			projectileHitFrameIds = new int[4];

			for (int i = 0; i < 4; ++i) {
				projectileHitFrameIds[i] = -1;
			}

			effectBoxes = new Job[5];
			// load runs after stats and the effect arrays exist, because it fills stats and calls
			// applyEquipment, which reloads sprites from stats.animations.
			if (fromSave) {
				load(GameState.slotIndex);
			}

			this.setCurrentState(0);
			this.comboStep = 0;
			this.attackQueued = false;
			this.swingEndTime = 0L;
			if (!fromSave) {
				// Kind 2 goes through addPotion, so a bundle goods id would add its contents
				// instead of itself.
				this.addRecord(2, 1, 10);
				this.addRecord(2, 2, 10);
				GameScreen.flags[4] = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the hero's layers from back to front: mount aura, damage numbers, body, buff effects,
	 * stun sprite, restore effect, head shape, overlay, skill hit shape, level-up effect and
	 * effect boxes. Body layers use the hero position minus the camera, with the letterbox height
	 * added to y.
	 */
	public final void render(Graphics graphics) {
		if (this.removed) {
			return;
		}
		int sx = this.posX - GameScreen.map.cameraX;
		int sy = this.posY - GameScreen.map.cameraY + GameCanvas2.letterboxHeight;
		if (this.mountEffect != null) {
			this.mountEffect.draw(graphics, sx, sy);
		}

		paintDamageNumbers(graphics, sx, sy);
		if (this.currentShape != null) {
			this.currentShape.draw(graphics, sx, sy);
		}
		// Buff effects and effect boxes are drawn only on maps with monsters, the same maps where
		// attacks are processed.
		if (GameDataLoader.mapHasMonsters) {
			for (int i = 0; i < 2; i++) {
				if (this.buffEffects[i] != null) {
					this.buffEffects[i].draw(graphics, sx, sy);
				}
			}

		}
		if (stunned) {
			// The stun sprite is shared through GameDataLoader and advanced here, during drawing.
			GameDataLoader.stunSprite.play(-1);
			GameDataLoader.stunSprite.draw(graphics, sx, sy);
		}
		if (this.restoreEffect != null) {
			this.restoreEffect.draw(graphics, sx, sy);
		}
		if (this.headShape != null && this.currentShape != null) {
			// Lifts the head shape above the body by the height of the current shape's slot-2 box
			// plus 10. For a box 40 high, the head is drawn 50 pixels above the body's point.
			int shift = this.currentShape.getHeight(2) + 10;
			this.headShape.draw(graphics, sx, sy - shift);
		}
		if (this.overlay != null) {
			this.overlay.draw(graphics, sx, sy - 60);
		}
		if (this.hitShape != null) {
			int hx = this.hitX - GameScreen.map.cameraX;
			int hy = this.hitY - GameScreen.map.cameraY;
			// A negative hitX or hitY makes the hit shape follow the hero; updateSkill sets both
			// to -1 for type-1 skills.
			if (this.hitX < 0) {
				hx = this.posX - GameScreen.map.cameraX;
			}

			if (this.hitY < 0) {
				hy = this.posY - GameScreen.map.cameraY;
			}
			this.hitShape.draw(graphics, hx, hy);
		}
		if (this.levelUpEffect != null) {
			this.levelUpEffect.draw(graphics, sx, sy);
		}
		if (GameDataLoader.mapHasMonsters) {
			for (int i = 0; i < 5; i++) {
				if (this.effectBoxes[i] != null && this.effectBoxes[i].sprite != null) {
					int cx = this.effectBoxes[i].x - GameScreen.map.cameraX;
					int cy = this.effectBoxes[i].y - GameScreen.map.cameraY;
					this.effectBoxes[i].sprite.draw(graphics, cx, cy);
				}
			}

		}
	}

	/**
	 * Moves the hero by stepCount, then rebuilds the animation. While mounted, attack and cast
	 * states move along sideFacing instead of the facing direction.
	 */
	public final void handleAction(int newState, int stepCount, int loops, boolean setState) {
		// When setState is false, the state field is left as it is, but the shape is still rebuilt
		// from newState.
		if (setState) {
			this.setCurrentState(newState);
		}

		// Movement happens before the shape is rebuilt, so a zero stepCount only rebuilds the
		// shape.
		if (stepCount > 0) {
			int actualMode = this.direction;
			switch (newState) {
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 28:
					if (this.stats.riding) {

						actualMode = this.sideFacing;

					}
			}

			// The step uses this.direction, or sideFacing for attack and cast states while riding.
			this.step(true, 1, false, stepCount, actualMode);
		}

		// The rebuilt shape uses this.direction; applyActionState itself swaps in sideFacing for
		// riding and mount states.
		this.applyActionState(loops, newState, this.direction);
	}

	/**
	 * Sets attackTarget to the first Monster in GameScreen.monsters that is in view, has lifeState
	 * 0, is not removed and passes isNear with 48, or to null if none qualifies. Monster2 entries
	 * are not considered.
	 */
	private void refreshTarget() {
		this.attackTarget = null;
		this.nearbyMonsters.removeAllElements();
		int monsterCount = GameScreen.monsters.size();

		for (int i = 0; i < monsterCount; i++) {
			Monster monster;
			if (GameScreen.monsters.elementAt(i) instanceof Monster && (monster = (Monster) GameScreen.monsters.elementAt(i)).inView
					&& monster.lifeState == 0
					&& !monster.removed
					&& this.isNear(monster, 48, true)) {

				this.nearbyMonsters.addElement(monster);
			}
		}

		if (this.nearbyMonsters.size() > 0) {
			this.attackTarget = (Monster) this.nearbyMonsters.elementAt(0);
		}

		this.nearbyMonsters.removeAllElements();
	}

	/**
	 * Runs hitWithShape for every shape that can hurt monsters: the body, the skill hit shape,
	 * both buff effects and each projectile. Each returned frame id is stored so the next call
	 * only tests frames not yet tested. hitAction and recoilSpeed are passed on to
	 * Monster.takeHit, and the body and buff shapes pass -1 as their direction.
	 */
	private void applyAttackHits(int hitAction, int recoilSpeed, int sourceDirection) {
		if (GameDataLoader.mapHasMonsters) {
			if (this.currentShape != null) {
				this.bodyHitFrameId = this.hitWithShape(hitAction, recoilSpeed, this.currentShape, this.bodyHitFrameId, this.posX, this.posY, -1);
			}
			if (this.hitShape != null) {
				this.skillHitFrameId = this.hitWithShape(hitAction, recoilSpeed, this.hitShape, this.skillHitFrameId, this.hitX, this.hitY, sourceDirection);
			}
			for (int i = 0; i < 2; ++i) {
				if (this.buffEffects[i] != null) {
					this.buffHitFrameIds[i] = this.hitWithShape(hitAction, recoilSpeed, this.buffEffects[i], this.buffHitFrameIds[i], this.posX, this.posY, -1);
				}
			}
			if (this.projectiles != null && this.projectiles.size() > 0) {
				for (int i = 0; i < this.projectiles.size(); ++i) {
					Projectile projectile = (Projectile) this.projectiles.elementAt(i);
					// projectileHitFrameIds has four entries, indexed by the projectile's position
					// in the vector.
					this.projectileHitFrameIds[i] = this.hitWithShape(hitAction, recoilSpeed, projectile.animation, this.projectileHitFrameIds[i], projectile.posX, projectile.posY, sourceDirection);
				}
			}
		}
	}

	/**
	 * Starts from the stat's display value, applies both buff slots, then the active skill's
	 * modifiers. Buff type 0 subtracts and type 1 adds, either a flat amount (mode 0) or a
	 * percentage of the running value (mode 1). A skill modifier in mode 0 adds, and in mode 1
	 * replaces the value with that percentage of it. Example: display 100 with a type-1 mode-1
	 * buff of 20 gives 120, and a mode-1 skill modifier of 150 then gives 180.
	 */
	public final int getEffectiveStat(byte stat) {
		int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, stat);
		int value = this.stats.displayStats[index];

		for (int i = 0; i < 2; ++i) {
			if (this.stats.buffs[i] != null && this.stats.buffs[i].values != null) {
				switch (this.stats.buffs[i].type) {
					case 0:
						switch (this.stats.buffs[i].mode) {
							case 0:
								value -= this.stats.buffs[i].values[index];
								break;
							case 1:
								value -= value * this.stats.buffs[i].values[index] / 100;
								break;
						}
						break;
					case 1:
						switch (this.stats.buffs[i].mode) {
							case 0:
								value += this.stats.buffs[i].values[index];
								break;
							case 1:
								value += value * this.stats.buffs[i].values[index] / 100;
								break;
						}
				}
			}
		}

		if (this.activeSkill != null) {
			int count = this.activeSkill.modifiers.length;

			for (int j = 0; j < count; ++j) {
				// Skill modifiers match the raw stat code, while buff values are indexed by the
				// slot that category1Slots gives for it.
				if (stat == this.activeSkill.modifiers[j].kind) {
					switch (this.activeSkill.modifiers[j].mode) {
						case 0:
							value += this.activeSkill.modifiers[j].amount;
							break;
						case 1:
							value = value * this.activeSkill.modifiers[j].amount / 100;
					}
				}
			}
		}

		return value;
	}

	/**
	 * Damage is attack times 100 divided by the target's defense, then taken at 20 percent, with a
	 * minimum of 1. A roll at or under the stat with code 10 doubles it, sets critFlag and shakes
	 * the screen. Example: attack 50 and defense 20 give 50*100/20 = 250, then 250*20/100 = 50, or
	 * 100 on a crit. With a null target the base is 0 and the crit roll still runs.
	 */
	private int computeDamage(Sprite target) {
		int value = 0;
		int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte) 1);
		if (target != null) {
			int defense;
			int attack = this.getEffectiveStat((byte) 0);

			// Defense is read from the template's stats at the slot of code 1 in category2Slots.
			// Any target that is not a Monster2 is cast to Monster.
			if (target instanceof Monster2) {
				defense = ((Monster2) target).template.stats[statIndex];
			} else {
				defense = ((Monster) target).template.stats[statIndex];
			}

			// A zero defense is raised to 1 so the division cannot fail.
			if (defense == 0) {
				++defense;
			}

			value = attack * 100 / defense * 20 / 100;
			if (value < 1) {
				value = 1;
			}
		}

		if (Utils.randomRange(0, 100) <= this.stats.displayStats[GameDataLoader
				.indexOfByte(GameDataLoader.category1Slots, (byte) 10)]) {
			this.critFlag = true;
			value *= 2;

			GameState.startShake(10);
		}

		return value;
	}

	/**
	 * Tests the sprite's slot-1 box, placed at (x, y), against each monster, but only when the
	 * sprite's frame differs from lastFrameId, so one animation frame hurts each monster at most
	 * once. Returns the frame id to store for the next call, or -1 for a null sprite. Monster2
	 * targets take damage directly; Monster targets also get the action, recoil and direction, and
	 * may receive a status effect from the active skill.
	 */
	private int hitWithShape(int hitAction, int recoilSpeed, Sprite2 sprite, int lastFrameId, int x, int y, int sourceDirection) {
		boolean frameChanged = false;
		if (sprite == null) {
			return -1;
		}

		// On the first call the stored id becomes 0, not the sprite's frame, so the next call
		// treats any frame other than 0 as new.
		if (lastFrameId == -1) {
			frameChanged = true;
			lastFrameId = 0;
		} else if (lastFrameId != sprite.frameIndex) {
			frameChanged = true;
			lastFrameId = sprite.frameIndex;
		}

		if (frameChanged) {
			// A shape with no slot-1 box still records the id, so it is not checked again.
			if (sprite.getWidth(1) <= 0) {
				return lastFrameId;
			}

			int count = GameScreen.monsters.size();

			for (int i = 0; i < count; ++i) {
				Sprite entity = (Sprite) GameScreen.monsters.elementAt(i);
				if (entity instanceof Monster2) {
					Monster2 monster = (Monster2) entity;
					if (monster.alive && !monster.removed
							&& overlapsShape(monster, sprite, x, y, true)) {
						// computeDamage runs once per target, so each target gets its own crit
						// roll, and critFlag is cleared after each hit.
						monster.takeDamage(this.computeDamage(entity), this.critFlag ? 1 : 0);
						// Every landed hit raises the combo counter and restarts its three-second
						// timeout.
						++this.hitCounter;
						this.lastHitTime = System.currentTimeMillis();

						GameState.playScreen.comboBumped = true;
						this.critFlag = false;
					}
				} else {
					Monster monster = (Monster) entity;
					if (monster.inView && monster.lifeState == 0
							&& !entity.removed
							&& overlapsShape(entity, sprite, x, y, true)) {
						monster.takeHit(this.computeDamage(entity), hitAction, recoilSpeed, sourceDirection, this.critFlag);

						if (this.activeSkill != null && this.activeSkill.statusEffects != null
								&& this.activeSkill.statusEffects.length > 0) {
							int dropCount = this.activeSkill.statusEffects.length;

							// The first type-0 status effect whose chance roll succeeds is
							// applied, and the search stops; entries of other types are skipped.
							for (int idx = 0; idx < dropCount; ++idx) {
								if (this.activeSkill.statusEffects[idx].type == 0
										&& Utils.randomRange(0, 100) < this.activeSkill.chances[idx]) {
									monster.statusEffect = this.activeSkill.statusEffects[idx];
									monster.statusSeconds = this.activeSkill.effectDurations[idx];
									monster.statusSinceMillis = System.currentTimeMillis();
									break;
								}
							}
						}
						++this.hitCounter;
						this.lastHitTime = System.currentTimeMillis();
						GameState.playScreen.comboBumped = true;
						this.critFlag = false;
					}
				}
			}

		}

		return lastFrameId;
	}

	/**
	 * Drives state 28, which a type-11 skill enters. For 1000 ms after lastSkillTime, the hero
	 * slides 10 per tick along sideFacing while the cast shape hits with action 28. After that the
	 * shape is reset, the hero idles and the skill is cleared.
	 */
	private void updateCast() {
		if (this.activeSkill == null) {
			return;
		}
		if (System.currentTimeMillis() - this.lastSkillTime > 1000L) {
			this.currentShape.reset();
			this.handleAction(0, 0, -1, true);
			this.clearSkill();
			return;
		}
		this.currentShape.resume();
		this.step(true, 1, true, 10, this.sideFacing);
		this.applyAttackHits(28, -1, -1);
	}

	/**
	 * attackIndex is the combo step. Step 0 starts the first swing. Later steps wait for the
	 * current shape to finish; an attack more than 800 ms after the swing finished restarts at the
	 * first swing, and letting go of the attack key returns to idle.
	 */
	private void handleAttackKey(int key, int attackIndex) {
		if (GameDataLoader.mapHasMonsters) {
			switch (attackIndex) {
				case 0:
					// A new chain starts with a fresh target search. The step distance is
					// levelCaps for this step, doubled while riding, so a value of 8 becomes 16.
					this.refreshTarget();
					this.handleAction(6, this.stats.riding ? GameData.levelCaps[attackIndex] << 1 : GameData.levelCaps[attackIndex], 1, true);

					this.applyAttackHits(18, -2, -1);
					// Clearing swingEndTime makes the next finished swing record its own end time.
					this.swingEndTime = 0L;
					break;
				default:
					if (this.currentShape != null && this.currentShape.isFinished()) {
						if (this.swingEndTime == 0L) {
							this.swingEndTime = System.currentTimeMillis();
						}

						long elapsedMillis = System.currentTimeMillis() - this.swingEndTime;
						// attackQueued is set when the attack key was pressed while a swing
						// was still playing, so the next step can chain.
						if (!this.attackQueued && key != 4 && key != 9) {
							if (elapsedMillis > 800L) {
								this.swingEndTime = 0L;
							}

							// With no attack queued and neither attack key pressed, the hero idles
							// once the swing is done.
							this.handleAction(0, 0, -1, true);
						} else {
							// An attack more than 800 ms after the swing ended restarts the chain
							// with state 6.
							if (elapsedMillis > 800L) {
								this.handleAction(6, this.stats.riding ? GameData.levelCaps[attackIndex] << 1 : GameData.levelCaps[attackIndex], 1, true);
							} else {
								// Steps 1 and 2 chain to states 7 and 8. Step 3 wraps back to
								// state 6, using levelCaps[0] when not riding. Higher steps change
								// no state but still test hits.
								switch (attackIndex) {
									case 1:
										this.handleAction(7, this.stats.riding ? GameData.levelCaps[attackIndex] << 1 : GameData.levelCaps[attackIndex], 1, true);
										break;
									case 2:
										this.handleAction(8, this.stats.riding ? GameData.levelCaps[attackIndex] << 1 : GameData.levelCaps[attackIndex], 1, true);
										break;
									case 3:
										this.handleAction(6, this.stats.riding ? GameData.levelCaps[attackIndex] << 1 : GameData.levelCaps[0], 1, true);
										break;
									default:
										break;
								}
							}

							this.swingEndTime = 0L;
							this.applyAttackHits(18, -2, -1);
							this.attackQueued = false;
						}
					} else {
						// While the swing still plays, the current state's shape keeps running and
						// hits are tested on each tick.
						this.handleAction(this.state, 0, 1, false);
						this.applyAttackHits(18, -2, -1);
						switch (key) {
							case 4:
							case 9:
								this.attackQueued = true;
								break;
							default:
								break;
						}
					}
			}
		}

	}

	/**
	 * A roll over the dodge stat lands the hit, scaled by 100 to 105 percent; 200 damage becomes
	 * 200 to 210. HP is clamped at 0 and triggers game over. Wear applies only once flags[4] is at
	 * least 100.
	 */
	public final void takeDamage(int damage) {
		// Non-positive damage is ignored, and so is any damage while stunned.
		if (damage > 0 && !stunned) {
			int roll = Utils.randomRange(0, 100);
			int dodgeIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 11);
			if (roll > stats.displayStats[dodgeIndex]) {
				int amount = (Utils.randomRange(0, 5) + 100) * damage / 100;
				int hpIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
				stats.displayStats[hpIndex] -= amount;
				if (stats.displayStats[hpIndex] <= 0) {
					stats.displayStats[hpIndex] = 0;
					// Below 100 the game over dialog is shown; otherwise purchase 4, the revive, is
					// offered.
					if (GameScreen.flags[4] < 100) {
						GameState.playScreen.showDialog("Tr\u00f2 ch\u01a1i k\u1ebft th\u00fac", 2, 2, null);
						GameState.playScreen.returnToMenu = 1;
						return;
					}
					GameState.screenManager.startPurchase(4);
					return;
				}
				// The damage number is shown only when the hero survives the hit.
				addDamageNumber(-amount, 1, false);
				if (GameScreen.flags[4] >= 100) {
					hurtCount++;
					// every tenth hit wears down the equipment and the mount
					if (hurtCount >= 10) {
						int length = stats.equipment.length;
						for (int i = 0; i < length; i++) {
							// Items already at zero durability are skipped. An item that reaches
							// zero is passed back through applyEquipment(0, ...), which uses a
							// different palette flag at zero durability, and the stats are
							// refreshed.
							if (stats.equipment[i] != null && stats.equipment[i].durability > 0) {
								stats.equipment[i].durability--;
								if (stats.equipment[i].durability == 0) {
									applyEquipment(0, stats.equipment[i]);
									GameScreen.showMessage("Trang b\u1ecb c\u1ee7a b\u1ea1n \u0111\u00e3 h\u01b0 h\u1ecfng, c\u00f3 th\u1ec3 nh\u1ea5n # \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng kh\u00f4i ph\u1ee5c!",
											true, false);
									stats.refreshStats(false);
								}
							}
						}
						tickMountStamina();
						hurtCount = 0;
					}
				}
				return;
			}
			// A dodged hit shows a damage number of zero.
			addDamageNumber(0, 0, false);
		}
	}

	/**
	 * Removes one point of mount stamina while riding. At zero, the hero plays the dismount action
	 * and stops riding, the screen blinks and the stats are refreshed. Returns true only when this
	 * call used up the mount's stamina.
	 */
	private boolean tickMountStamina() {
		if (stats.riding && stats.mount != null && stats.mount.stamina > 0) {
			stats.mount.stamina--;
			if (stats.mount.stamina == 0) {
				handleAction(21, 0, 1, true);
				stats.riding = false;
				GameState.playScreen.startBlink();
				GameScreen.showMessage("Ng\u1ef1a c\u1ee7a b\u1ea1n \u0111\u00e3 m\u1ec7t, c\u00f3 th\u1ec3 nh\u1ea5n # \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng kh\u00f4i ph\u1ee5c!",
						true, false);
				stats.refreshStats(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends the active skill: drops it, resets and releases the hit shape, zeroes the hit position
	 * and the timed-cast start, and runs a quest check with key 0.
	 */
	public final void clearSkill() {
		activeSkill = null;
		hitX = 0;
		hitY = 0;
		if (hitShape != null) {
			hitShape.reset();
			hitShape = null;
		}
		checkQuest(0);
		lastSkillTime = 0L;
	}

	/**
	 * Per-tick work for the active skill, skipped in state 16 while the cast animation plays. Type
	 * 1 creates a hit shape that follows the hero and raises stats by its modifiers; type 3 plays
	 * a hit shape fixed at the hero's current position; type 6 runs state 17 until its duration
	 * ends; type 14 moves projectiles. Each type clears the skill when its effect ends, and type 7
	 * needs no work here.
	 */
	private void updateSkill() {
		if (GameDataLoader.mapHasMonsters && activeSkill != null && state != 16) {
			switch (activeSkill.type) {
				case 1:
					{
						if (hitShape != null) {
							if (hitShape.isFinished()) {
								clearSkill();
								return;
							}
							hitShape.resume();
							return;
						}
						// The shape is created only on the first tick; later ticks resume it until
						// it finishes.
						hitShape = GameDataLoader.applyItemSprite(activeSkill.frames, hitShape, 2, 17, direction, false);
						hitX = -1;
						hitY = -1;
						int length = activeSkill.modifiers.length;
						for (int i = 0; i < length; i++) {
							// kind picks the stat whose total caps the result, and group picks the
							// stat that is raised. Example: a mode-1 amount of 30 with a cap of
							// 500 adds 150, and the result is clamped to 500.
							int maxIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, activeSkill.modifiers[i].kind);
							int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, activeSkill.modifiers[i].group);
							int max = stats.totalStats[maxIndex];
							switch (activeSkill.modifiers[i].mode) {
								case 0:
									stats.displayStats[index] += activeSkill.modifiers[i].amount;
									break;
								case 1:
									stats.displayStats[index] += activeSkill.modifiers[i].amount * max / 100;
									break;
								default:
									break;
							}
							if (stats.displayStats[index] > max) {
								stats.displayStats[index] = max;
							}
						}
						return;
					}
				case 3:
					if (hitShape != null) {
						if (hitShape.isFinished()) {
							hitShape.reset();
							clearSkill();
							return;
						}
						hitShape.resume();
						applyAttackHits(18, -2, -1);
						return;
					}
					hitShape = GameDataLoader.applyItemSprite(activeSkill.frames, hitShape, 2, 17, -1, false);
					hitX = this.posX;
					hitY = posY;
					return;
				case 6:
					if (state == 17 && lastSkillTime > 0L) {
						// The duration in seconds comes from skillDurations, indexed by skill
						// level minus one, so level 2 uses the second entry.
						if (System.currentTimeMillis() - lastSkillTime > GameData.skillDurations[activeSkill.level - 1] * 1000) {
							currentShape.reset();
							handleAction(0, 0, -1, true);
							clearSkill();
							return;
						}
						currentShape.resume();
						applyAttackHits(18, -3, -1);
						return;
					}
					break;
				case 7:
					return;
				case 14:
					if (projectiles != null && projectiles.size() > 0) {
						int finished = 0;
						for (int i = 0; i < projectiles.size(); i++) {
							Projectile projectile = (Projectile) projectiles.elementAt(i);
							projectile.update();
							if (projectile.finished) {
								finished++;
							}
						}
						applyAttackHits(18, -2, -1);
						// The skill ends only when every projectile has reported finished.
						if (finished == projectiles.size()) {
							projectiles.removeAllElements();
							clearSkill();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only buff slot 0 is timed and animated here. When its seconds run out, the buff, its
	 * duration, start time, effect and hit frame id are cleared, and a type-3 buff ends the stun.
	 * While active, a type-2 buff hits monsters with its effect and a type-3 buff keeps the hero
	 * stunned.
	 */
	private void updateBuff() {
		if (buffEffects[0] != null && stats.buffs[0] != null) {
			// Elapsed whole seconds. With a duration of 5, the buff ends on the first tick at
			// least 5000 ms after it started.
			int elapsed = (int) ((System.currentTimeMillis() - stats.buffStartTimes[0]) / 1000L);
			if (elapsed >= stats.buffDurations[0]) {
				switch (stats.buffs[0].type) {
					case 3:
						stunned = false;
						break;
					default:
						break;
				}
				stats.buffs[0] = null;
				stats.buffDurations[0] = 0;
				stats.buffStartTimes[0] = 0L;
				buffEffects[0] = null;
				buffHitFrameIds[0] = -1;
				return;
			}
			buffEffects[0].resume();
			switch (stats.buffs[0].type) {
				case 2:
					applyAttackHits(18, -2, -1);
					return;
				case 3:
					stunned = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Drives state 16: it resumes the cast animation and, once that finishes, starts the skill's
	 * effect by type. It then calls updateSkill at once, so the effect starts on the same tick.
	 * Type 6 switches to state 17 with the skill's own shape, type 11 to state 28 facing
	 * sideFacing, type 7 rolls a buff, type 14 spawns projectiles, and others return to idle.
	 */
	private void updateSkillCast() {
		if (GameDataLoader.mapHasMonsters && activeSkill != null && currentShape != null) {
			if (currentShape.isFinished()) {
				currentShape.reset();
				switch (activeSkill.type) {
					case 6:
						currentShape = GameDataLoader.applyItemSprite(activeSkill.frames, currentShape, -1, 17, -1, false);
						setCurrentState(17);
						lastSkillTime = System.currentTimeMillis();
						GameState.startShake(10);
						break;
					case 7:
						{
							buffEffects[0] = null;
							stats.buffs[0] = null;
							// pick one of the skill's buffs, weighted by its chance
							int total = 0;
							int length = activeSkill.chances.length;
							for (int i = 0; i < length; i++) {
								total += activeSkill.chances[i];
							}
							// Example: chances {30, 70} give a total of 100. A roll of 45 exceeds
							// 30 and leaves 15, which is within 70, so the second buff is chosen.
							// If the roll passes every entry, slot 0 stays empty.
							int roll = Utils.randomRange(0, total);
							int j = 0;
							while (j < length) {
								if (roll > activeSkill.chances[j]) {
									roll -= activeSkill.chances[j];
									j++;
									continue;
								}
								stats.buffs[0] = activeSkill.statusEffects[j];
								stats.buffDurations[0] = activeSkill.effectDurations[j];
								stats.buffStartTimes[0] = System.currentTimeMillis();
								buffEffects[0] = GameDataLoader.applyItemSprite(stats.buffs[0].parts, buffEffects[0], -1, 17, -1, false);
								break;
							}
							// The type-7 skill is dropped here directly, without clearSkill.
							activeSkill = null;
							handleAction(0, 0, -1, true);
							break;
						}
					case 11:
						currentShape = GameDataLoader.applyItemSprite(activeSkill.frames, currentShape, -1, 28, sideFacing, false);
						setCurrentState(28);
						lastSkillTime = System.currentTimeMillis();
						GameState.startShake(10);
						break;
					case 14:
						handleAction(0, 0, -1, true);
						spawnProjectiles(direction, activeSkill.level);
						GameState.startShake(10);
						break;
					default:
						handleAction(0, 0, -1, true);
						GameState.startShake(10);
						break;
				}
				updateSkill();
				return;
			}
			currentShape.resume();
		}
	}

	/**
	 * Turning to a new direction drops any attack chain, rebuilds the idle shape facing that way,
	 * and lets a walking hero keep walking. Pressing the direction already faced starts a walk
	 * from idle, or continues a walk without resetting its state.
	 */
	private void changeDirection(int newDirection) {
		if (this.direction != newDirection) {
			comboStep = 0;
			attackQueued = false;
			swingEndTime = 0L;
		}
		if (this.direction != newDirection) {
			this.direction = newDirection;
			switch (state) {
				case 0:
					handleAction(state, 0, -1, true);
					return;
				case 1:
					handleAction(1, 6, -1, true);
					break;
				default:
					break;
			}
			return;
		}
		switch (state) {
			case 0:
				handleAction(1, 6, -1, true);
				return;
			case 1:
				handleAction(1, 6, -1, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Plays one mount aura at a time. While one plays it only advances; otherwise each aura's
	 * cooldown counts down one per tick, and an aura at zero starts its effect and reloads its
	 * cooldown. update calls this only while riding a mount with stamina.
	 */
	private void updateMountAura() {
		if (GameDataLoader.mapHasMonsters && stats.mount.auras != null) {
			if (mountEffect != null) {
				if (mountEffect.isFinished()) {
					mountEffect = null;
					return;
				}
				mountEffect.resume();
				return;
			}
			int length = stats.mount.auras.length;
			for (int i = 0; i < length; i++) {
				if (stats.mount.auras[i].cooldown == 0) {
					mountEffect = GameDataLoader.applyItemSprite(stats.mount.auras[i].frames, mountEffect, 1, 17, -1, false);
					stats.mount.auras[i].cooldown = stats.mount.auras[i].cooldownMax;
				} else if (stats.mount.auras[i].cooldown > 0) {
					stats.mount.auras[i].cooldown--;
				}
			}
		}
	}

	/**
	 * Runs the type-15 skill in state 27 as a chain of swings through states 6, 7, 8, 6 and 7,
	 * stepping 6, 6, 6, 10 and 10. Each swing waits for the previous shape to finish, and hits are
	 * tested on every tick a swing plays. The last step idles the hero, clears the skill and
	 * releases the input lock that castSkill set.
	 */
	private void updateComboSkill() {
		if (activeSkill != null && activeSkill.type == 15) {
			switch (comboStep) {
				case 0:
					handleAction(6, 6, 1, false);
					comboStep++;
					return;
				case 1:
					if (currentShape != null && currentShape.isFinished()) {
						handleAction(7, 6, 1, false);
						comboStep++;
						return;
					}
					handleAction(6, 0, 1, false);
					applyAttackHits(18, -2, -1);
					return;
				case 2:
					if (currentShape != null && currentShape.isFinished()) {
						handleAction(8, 6, 1, false);
						comboStep++;
						return;
					}
					handleAction(7, 0, 1, false);
					applyAttackHits(18, -2, -1);
					return;
				case 3:
					if (currentShape != null && currentShape.isFinished()) {
						handleAction(6, 10, 1, false);
						comboStep++;
						return;
					}
					handleAction(8, 0, 1, false);
					applyAttackHits(18, -2, -1);
					return;
				case 4:
					if (currentShape != null && currentShape.isFinished()) {
						handleAction(7, 10, 1, false);
						comboStep++;
						return;
					}
					handleAction(6, 0, 1, false);
					applyAttackHits(18, -2, -1);
					return;
				case 5:
					if (currentShape != null && currentShape.isFinished()) {
						handleAction(0, 0, -1, true);
						comboStep = 0;
						clearSkill();
						GameScreen.inputLocked = false;
						return;
					}
					handleAction(7, 0, 1, false);
					applyAttackHits(18, -2, -1);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Pays a skill's costs, then starts it; nothing happens while another skill is active. Action
	 * type 1 spends energy. Type 2 spends a stat when statCostsEnabled: flag 0 takes a flat amount
	 * and refuses when the stat is below it, flag 1 takes a percentage of the current value and
	 * refuses at zero or less. Type 3 refuses while the cooldown runs and otherwise starts it. A
	 * refusal stops the loop, and the skill does not start.
	 */
	private void castSkill(short skillId) {
		if (activeSkill != null) {
			return;
		}
		Skill skill = GameDataLoader.getSkill(skillId, -1);
		if (skill != null) {
			int length = skill.actionTypes.length;
			for (int i = 0; i < length; i++) {
				switch (skill.actionTypes[i]) {
					case 1:
						energy -= skill.actionValues[i];
						break;
					case 2:
						if (statCostsEnabled) {
							int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, skill.actionParams[i]);
							switch (skill.actionFlags[i]) {
								case 0:
									if (stats.displayStats[index] < skill.actionValues[i]) {
										if (skill.actionParams[i] == 6) {
											GameScreen.showMessage("N\u1ed9i l\u1ef1c kh\u00f4ng \u0111\u1ee7", true, true);
										}
										skill = null;
										break;
									}
									if (skill.cooldown > 0) {
										break;
									}
									stats.displayStats[index] -= skill.actionValues[i];
									break;
								case 1:
									{
										if (stats.displayStats[index] <= 0) {
											if (skill.actionParams[i] == 6) {
												GameScreen.showMessage("N\u1ed9i l\u1ef1c kh\u00f4ng \u0111\u1ee7", true, true);
											}
											skill = null;
											break;
										}
										// Example: with the stat at 200 and a value of 10, 20 is
										// deducted.
										int cost = stats.displayStats[index] * skill.actionValues[i] / 100;
										stats.displayStats[index] -= cost;
										break;
									}
								default:
									break;
							}
						}
						break;
					case 3:
						if (skill.cooldown > 0) {
							skill = null;
							GameScreen.showMessage("Th\u1eddi gian h\u1ed3i ph\u1ee5c", true, true);
							break;
						}
						skill.cooldown = skill.actionValues[i];
						break;
					default:
						break;
				}
				if (skill == null) {
					break;
				}
			}
			if (skill != null) {
				activeSkill = skill;
				// Type 11 builds its cast shape facing sideFacing, and type 15 goes straight into
				// the combo state and locks input. Other types face sideFacing only while riding.
				// A skill with no cast shape skips state 16 and starts its effect through
				// updateSkill at once.
				switch (activeSkill.type) {
					case 11:
						{
							Sprite2 shape = GameDataLoader.applyItemSprite(activeSkill.frames, null, 1, 16, sideFacing, false);
							if (shape != null) {
								setCurrentState(16);
								currentShape = shape;
							}
							GameState.startShake(10);
							break;
						}
					case 15:
						setCurrentState(27);
						comboStep = 0;
						updateComboSkill();
						GameState.startShake(10);
						GameState.startFlash(6);
						GameScreen.inputLocked = true;
						return;
					default:
						{
							int dir = this.direction;
							if (stats.riding) {
								dir = sideFacing;
							}
							Sprite2 shape = GameDataLoader.applyItemSprite(activeSkill.frames, null, 1, 16, dir, false);
							if (shape != null) {
								setCurrentState(16);
								currentShape = shape;
								break;
							}
							if (activeSkill.type == 7) {
								buffEffects[0] = null;
								stats.buffs[0] = null;
							}
							updateSkill();
							break;
						}
				}
				GameState.startFlash(6);
			}
			return;
		}
	}

	/**
	 * Creates total projectiles at the hero's position, all heading in dir, each told its index
	 * and the group size; updateSkillCast passes the skill level as total. Nothing is spawned
	 * while earlier projectiles remain.
	 */
	private void spawnProjectiles(int dir, int total) {
		if (projectiles.size() <= 0) {
			for (int i = 0; i < total; i++) {
				Projectile projectile = new Projectile();
				projectile.animation = GameDataLoader.applyItemSprite(activeSkill.frames, projectile.animation, -1, 17, -1, false);
				projectile.posX = posX;
				projectile.posY = posY;
				projectile.originX = posX;
				projectile.originY = posY;
				projectile.direction = dir;
				projectile.groupSize = total;
				projectile.indexInGroup = i;
				projectiles.addElement(projectile);
			}
		}
	}

	/**
	 * Maps keys 10 to 13 to slots 0 to 3 of the mounted or unmounted skill set, and key 99 to the
	 * special skill. The special skill needs the unlock and at least the energy of its first
	 * type-1 action. An empty slot shows a message naming the default skill for that slot from
	 * GameData.skillIds instead of casting. Key state is cleared after each handled key.
	 */
	private void useSkillKey(int key) {
		if (GameDataLoader.mapHasMonsters) {
			short skillId = 0;
			switch (key) {
				case 10:
					skillId = (short) getSkillId(0);
					break;
				case 11:
					skillId = (short) getSkillId(1);
					break;
				case 12:
					skillId = (short) getSkillId(2);
					break;
				case 13:
					skillId = (short) getSkillId(3);
					break;
				case 99:
					{
						if (!specialSkillUnlocked) {
							GameScreen.showMessage("Ch\u01b0a k\u00edch ho\u1ea1t", true, true);
							return;
						}
						short cost = 0;
						int length = stats.specialSkill.actionTypes.length;
						for (int i = 0; i < length; i++) {
							if (stats.specialSkill.actionTypes[i] == 1) {
								cost = stats.specialSkill.actionValues[i];
								break;
							}
						}
						if (energy >= cost) {
							skillId = stats.specialSkill.id;
							break;
						}
						GameScreen.showMessage("Chi\u1ebfn h\u1ed3n kh\u00f4ng \u0111\u1ee7, hay mua trong c\u1eeda h\u00e0ng!", true,
								true);
						return;
					}
				default:
					break;
			}
			// getSkillId gives -1 only for an empty slot. Key 99 either sets a real id or has
			// already returned.
			if (skillId == -1) {
				int form = stats.riding ? 1 : 0;
				Skill skill = GameDataLoader.getSkill(GameData.skillIds[form][key - 10], -1);
				GameScreen.showMessage(new StringBuffer().append(skill.name).append("Ch\u01b0a k\u00edch ho\u1ea1t")
						.append(", xin v\u00e0o menu k\u1ef9 n\u0103ng \u0111\u1ec3 k\u00edch ho\u1ea1t!").toString(),
						true, true);
			} else {
				castSkill(skillId);
			}
			GameCanvas2.clearKeyState();
		}
	}

	/**
	 * Returns the id in the given slot of the mount skill set while riding, else of the normal
	 * set, or -1 for an empty slot.
	 */
	private int getSkillId(int slot) {
		Skill skill;
		if (stats.riding) {
			skill = stats.mountSkills[slot];
		} else {
			skill = stats.skills[slot];
		}
		if (skill == null) {
			return -1;
		}
		return skill.id;
	}

	/**
	 * Uses the slot-0 potion when stat 4 drops below half its total, and the slot-1 potion when
	 * stat 6 does, as long as the slot holds an id. Example: with a total of 300 the threshold is
	 * 150, so a value of 149 triggers it.
	 */
	private void autoUsePotions() {
		if (potionSlots[0] > 0) {
			int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
			int threshold = stats.totalStats[index] * 50 / 100;
			// At zero stat 4 the method returns before the stat-6 check as well, so no potion is
			// taken.
			if (stats.displayStats[index] <= 0) {
				return;
			}
			if (stats.displayStats[index] < threshold) {
				autoUse = 1;
				usePotion(potionSlots[0]);
			}
		}
		if (potionSlots[1] > 0) {
			int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
			int threshold = stats.totalStats[index] * 50 / 100;
			if (stats.displayStats[index] < threshold) {
				autoUse = 1;
				usePotion(potionSlots[1]);
			}
		}
	}

	/**
	 * Tests the condition set by setQuestStep. When it holds, the hero idles where the mode
	 * requires, the condition is cleared and the waiting script is released. Mode 1 waits for the
	 * hero's tile to lie inside the rectangle from (areaX, areaY) to (targetX, targetY), bounds
	 * included. Modes 2 and 9 count defeated monsters with enemy id areaX against areaY, mode 3
	 * waits for key areaX, and modes 4 to 8 complete on the next call.
	 */
	private void checkQuest(int key) {
		switch (questMode) {
			case 1:
				{
					int tileX = getTileX();
					int tileY = getTileY();
					if (tileX >= areaX && tileX <= targetX && tileY >= areaY && tileY <= targetY) {
						handleAction(0, 0, -1, true);
						areaX = 0;
						areaY = 0;
						targetX = 0;
						targetY = 0;
						releaseWaitingScript();
						questMode = 0;
						return;
					}
					break;
				}
			case 2:
			case 9:
				{
					int size = GameScreen.monsters.size();
					if (size > 0) {
						int defeated = 0;
						for (int i = 0; i < size; i++) {
							// A Monster counts as defeated at lifeState 2; any other entry is read
							// as a Monster2 and counts as defeated when not alive.
							if (GameScreen.monsters.elementAt(i) instanceof Monster) {
								Monster monster = (Monster) GameScreen.monsters.elementAt(i);
								if (monster.template.enemyId == areaX && monster.lifeState == 2) {
									defeated++;
								}
							} else {
								Monster2 monster = (Monster2) GameScreen.monsters.elementAt(i);
								if (monster.template.enemyId == areaX && !monster.alive) {
									defeated++;
								}
							}
						}
						if (defeated >= areaY) {
							handleAction(0, 0, -1, true);
							areaX = 0;
							releaseWaitingScript();
							questMode = 0;
						}
						return;
					}
					break;
				}
			case 3:
				if (areaX == key) {
					// Mode 3 releases the script only when areaY is nonzero, and it always clears
					// the locked action that setQuestStep set.
					if (areaY != 0) {
						releaseWaitingScript();
					}
					areaX = 0;
					areaY = 0;
					targetX = 0;
					targetY = 0;
					questMode = 0;
					GameCanvas2.lockedAction = -1;
					return;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				handleAction(0, 0, -1, true);
				releaseWaitingScript();
				questMode = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * After 3000 ms with no hit, the combo is capped at 9999, kept as the best if it beats
	 * maxHitCounter, and reset.
	 */
	private void updateHitCombo() {
		if (lastHitTime > 0L && System.currentTimeMillis() - lastHitTime > 3000L) {
			if (hitCounter > 9999) {
				hitCounter = 9999;
			}
			if (hitCounter > maxHitCounter) {
				maxHitCounter = hitCounter;
			}
			hitCounter = 0;
			lastHitTime = 0L;
		}
	}

	/**
	 * Side 0 is row 5 or above (the top 6 rows), side 1 within the last 2 rows.
	 */
	public final boolean isNearMapEdge(int side) {
		// Row is the hero's tile row. With a tile size of 16, a posY of 96 is row 6, which is not
		// near the top.
		int row = posY / GameScreen.map.tileSize;
		switch (side) {
			case 0:
				if (row <= 5) {
					return true;
				}
				break;
			case 1:
				if (row >= GameScreen.map.mapHeight - 2) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Runs one tick: it ends a stun after ten seconds, reads one action (ignored while input is
	 * locked), updates sideFacing and dispatches on the state. It then advances the head, level-up
	 * and overlay effects, runs the skill, buff, damage number, potion, combo and script helpers,
	 * ticks the mount aura while riding with stamina, and scrolls the camera when focused.
	 */
	public final void update() {
		if (stunned && System.currentTimeMillis() - stunStartTime >= 10000L) {
			stunStartTime = 0L;
			stunned = false;
		}
		int key = GameCanvas2.pollAction();
		if (GameScreen.inputLocked) {
			key = -1;
		}
		// Facing is frozen in attack and cast states, so the side those actions use cannot change
		// mid-action. Keys 7 and 8 map to facings 2 and 3.
		if (state != 28 && state != 16 && state != 6 && state != 7 && state != 8 && state != 9 && state != 10) {
			switch (key) {
				case 2:
				case 3:
					sideFacing = key;
					break;
				case 7:
				case 8:
					sideFacing = key - 5;
					break;
				default:
					break;
			}
		}
		switch (state) {
			case 0:
			case 1:
				switch (key) {
					// No action, or 999, returns the hero to idle.
					case -1:
					case 999:
						handleAction(0, 0, -1, true);
						break;
					case 0:
					case 1:
					case 2:
					case 3:
						changeDirection(key);
						checkQuest(key);
						break;
					case 4:
					case 9:
						if (GameDataLoader.mapHasMonsters) {
							handleAttackKey(key, comboStep);
						}
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						// Keys 5 to 8 turn to direction key minus 5 and walk at once, while keys 0
						// to 3 go through changeDirection, which turns in place first.
						if (direction != key - 5) {
							direction = key - 5;
						}
						handleAction(1, 6, -1, true);
						checkQuest(key);
						break;
					case 10:
					case 11:
					case 12:
					case 13:
					case 99:
						useSkillKey(key);
						checkQuest(key);
						break;
					case 20:
						// The mount toggle is ignored while the blink from a previous toggle is
						// still active.
						if (GameState.playScreen.blinkActive) {
							return;
						}
						if (stats.mount == null) {
							GameScreen.showMessage("B\u1ea1n c\u00f2n kh\u00f4ng c\u00f3 trang b\u1ecb!", true, true);
							return;
						}
						if (stats.riding) {
							handleAction(21, 0, 1, true);
							stats.riding = false;
							GameState.playScreen.startBlink();
							stats.refreshStats(false);
							break;
						}
						if (GameDataLoader.mapHasMonsters) {
							if (cannotMount) {
								GameScreen.showMessage("Kh\u00f4ng th\u1ec3 c\u01b0\u1ee1i ng\u1ef1a", true, true);
								break;
							}
							// Mounting needs a map with monsters, no cannotMount flag, and mount
							// stamina above zero.
							if (stats.mount.stamina > 0) {
								handleAction(20, 0, 1, true);
								stats.riding = true;
								GameState.playScreen.startBlink();
								stats.refreshStats(false);
								GameCanvas2.clearKeyState();
								break;
							}
							GameScreen.showMessage("Ng\u1ef1a c\u1ee7a b\u1ea1n \u0111\u00e3 m\u1ec7t, c\u00f3 th\u1ec3 nh\u1ea5n # \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng kh\u00f4i ph\u1ee5c!",
									true, false);
							break;
						}
						GameScreen.showMessage("Kh\u00f4ng th\u1ec3 c\u01b0\u1ee1i ng\u1ef1a", true, true);
						break;
					case 21:
						// The restore dialog appears only when flags[4] exceeds 70, something is
						// below its maximum, and energy is at least 100; it also sets dialogMode
						// to 2.
						if (GameScreen.flags[4] > 70) {
							boolean needsRestore = false;
							int hpIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
							if (stats.displayStats[hpIndex] < stats.totalStats[hpIndex]) {
								needsRestore = true;
							}
							int mpIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
							if (!needsRestore && stats.displayStats[mpIndex] < stats.totalStats[mpIndex]) {
								needsRestore = true;
							}
							if (!needsRestore && stats.equipment[0] != null && stats.equipment[0].durability < stats.equipment[0].maxDurability) {
								needsRestore = true;
							}
							if (!needsRestore && stats.equipment[1] != null && stats.equipment[1].durability < stats.equipment[1].maxDurability) {
								needsRestore = true;
							}
							if (!needsRestore && stats.mount != null && stats.mount.stamina < stats.mount.maxStamina) {
								needsRestore = true;
							}
							if (needsRestore) {
								if (energy >= 100) {
									GameState.playScreen.showDialog("X\u00e1c nh\u1eadn ti\u00eau hao 100 chi\u1ebfn h\u1ed3n \u0111\u1ec3 h\u1ed3i ph\u1ee5c tr\u1ea1ng th\u00e1i, k\u1ec3 c\u1ea3 trang b\u1ecb v\u00e0 v\u1eadt ph\u1ea9m!",
											4, 2, waitingScript);
									GameState.playScreen.dialogMode = 2;
									break;
								}
								GameState.playScreen.showDialog("Chi\u1ebfn h\u1ed3n kh\u00f4ng \u0111\u1ee7, hay mua trong c\u1eeda h\u00e0ng!",
										2, 2, waitingScript);
								break;
							}
							GameScreen.showMessage("Tr\u1ea1ng th\u00e1i b\u00ecnh th\u01b0\u1eddng kh\u00f4ng c\u1ea7n kh\u00f4i ph\u1ee5c!",
									true, true);
							break;
						}
						if (GameScreen.flags[4] > 100) {
							GameScreen.showMessage("Ch\u1ee9c n\u0103ng m\u1edf", true, true);
							break;
						}
						GameScreen.showMessage("Chi\u1ebfn h\u1ed3n kh\u00f4ng \u0111\u1ee7!", true, true);
						break;
					default:
						break;
				}
				break;
			case 4:
			case 5:
				{
					// States 4 and 5 move 12 per tick in the facing direction until reachedTarget,
					// then idle.
					applyActionState(-1, state, direction);
					step(false, 1, true, 12, direction);
					if (reachedTarget()) {
						handleAction(0, 0, -1, true);
					}
					break;
				}
			case 6:
				// Each attack state passes the next chain index, from index 1 in state 6 up to
				// index 5 in state 10.
				handleAttackKey(key, 1);
				break;
			case 7:
				handleAttackKey(key, 2);
				break;
			case 8:
				handleAttackKey(key, 3);
				break;
			case 9:
				handleAttackKey(key, 4);
				break;
			case 10:
				handleAttackKey(key, 5);
				break;
			case 16:
				updateSkillCast();
				break;
			case 17:
				// In state 17 during a type-6 skill, direction keys steer the hero 6 per tick.
				if (activeSkill != null && activeSkill.type == 6) {
					switch (key) {
						case 0:
						case 1:
						case 2:
						case 3:
							{
								direction = key;
								step(true, 1, false, 6, direction);
								break;
							}
						case 5:
						case 6:
						case 7:
						case 8:
							{
								if (direction != key - 5) {
									direction = key - 5;
								}
								step(true, 1, false, 6, direction);
								break;
							}
						default:
							break;
					}
				}
				break;
			case 20:
				// The mount and dismount animations play once; then the hero idles and any pending
				// quest check gets the key.
				if (currentShape != null && currentShape.isFinished()) {
					handleAction(0, 0, -1, true);
					checkQuest(key);
					break;
				}
				handleAction(state, 0, 1, false);
				break;
			case 21:
				if (currentShape != null && currentShape.isFinished()) {
					handleAction(0, 0, -1, true);
					checkQuest(key);
					break;
				}
				handleAction(state, 0, 1, false);
				break;
			case 22:
				// State 22 plays the restore effect. When it finishes, 100 energy is spent, stats
				// 4 and 6, both equipment durabilities and mount stamina are refilled, and then
				// the stats are refreshed.
				currentShape.resume();
				if (restoreEffect != null && restoreEffect.isFinished()) {
					energy -= 100;
					int hpIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
					stats.displayStats[hpIndex] = stats.totalStats[hpIndex];
					int mpIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
					stats.displayStats[mpIndex] = stats.totalStats[mpIndex];
					if (stats.equipment[0] != null) {
						stats.equipment[0].durability = stats.equipment[0].maxDurability;
						applyEquipment(0, stats.equipment[0]);
					}
					if (stats.equipment[1] != null) {
						stats.equipment[1].durability = stats.equipment[1].maxDurability;
						applyEquipment(1, stats.equipment[1]);
					}
					if (stats.mount != null) {
						stats.mount.stamina = stats.mount.maxStamina;
					}
					stats.refreshStats(true);
					restoreEffect = null;
					handleAction(0, 0, -1, true);
					GameScreen.showMessage("\u0110\u00e3 kh\u00f4i ph\u1ee5c tr\u1ea1ng th\u00e1i th\u00e0nh c\u00f4ng!", true, true);
					break;
				}
				restoreEffect.resume();
				break;
			case 27:
				updateComboSkill();
				break;
			case 28:
				updateCast();
				break;
			case 90:
				{
					// States 90 and 91 are the scripted walks that startScriptedWalk sets, moving
					// 3 per tick.
					applyActionState(-1, 1, direction);
					step(false, 1, true, 3, direction);
					if (reachedTarget()) {
						handleAction(0, 0, -1, true);
					}
					break;
				}
			case 91:
				{
					// walk while facing the opposite direction
					int facing = 0;
					switch (direction) {
						case 0:
							facing = 1;
							break;
						case 1:
							facing = 0;
							break;
						case 2:
							facing = 3;
							break;
						case 3:
							facing = 2;
							break;
						default:
							break;
					}
					applyActionState(-1, 1, facing);
					// The hero moves along direction while the shape faces the other way, and
					// turns to face that way on arrival.
					step(false, 1, true, 3, direction);
					if (reachedTarget()) {
						direction = facing;
						handleAction(0, 0, -1, true);
					}
					break;
				}
			default:
				// Any other state plays its shape for actionLoops. When it finishes, a nextState
				// from 0 to 1000 follows; any other value marks the hero removed. The waiting
				// script is released either way.
				if (currentShape != null && currentShape.isFinished()) {
					if (nextState >= 0 && nextState <= 1000) {
						handleAction(nextState, 0, -1, true);
					} else {
						removed = true;
						handleAction(0, 0, -1, true);
					}
					releaseWaitingScript();
					break;
				}
				handleAction(state, 0, actionLoops, false);
				break;
		}
		if (headShape != null) {
			headShape.play(-1);
		}
		if (levelUpEffect != null) {
			if (levelUpEffect.isFinished()) {
				levelUpEffect = null;
			} else {
				levelUpEffect.resume();
			}
		}
		if (overlay != null) {
			overlay.play(-1);
		}
		// These helpers run on every tick after the state dispatch, whatever the state.
		updateSkill();
		updateBuff();
		updateDamageNumbers();
		autoUsePotions();
		updateHitCombo();
		updateScripts();
		if (stats.riding && stats.mount != null && stats.mount.stamina > 0) {
			updateMountAura();
		} else {
			mountEffect = null;
		}
		if (focused) {
			GameScreen.map.scrollToward(this.posX, this.posY, direction);
		}
	}

	/**
	 * Rebuilds the shape for the current state and direction with the given loop count.
	 */
	public final void refreshShape(int loops) {
		applyActionState(loops, state, direction);
	}

	/**
	 * Rebuilds the shape keeping the current shape's repeat count, so currentShape must not be
	 * null.
	 */
	public final void refreshAnimation() {
		applyActionState(currentShape.repeatCount, state, direction);
	}

	/**
	 * Picks the animation for a state from three sources, each used only if it has a shape for
	 * that state: the mount's frames while riding with stamina, else the first worn item of type
	 * 1, else the role's base animations through chooseShape. Idle, walk and attack states face
	 * sideFacing while riding, and states 20 and 21 always do.
	 */
	public final void applyActionState(int loops, int newState, int dir) {
		switch (newState) {
			case 0:
			case 1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				if (stats.riding) {
					dir = sideFacing;
				}
				break;
			case 20:
			case 21:
				dir = sideFacing;
				break;
			default:
				break;
		}
		Sprite2 shape;
		if (stats.riding && stats.mount != null && stats.mount.stamina > 0 && (shape = GameDataLoader.applyItemSprite(stats.mount.frames, null, loops, newState, dir, false)) != null) {
			currentShape = shape;
			return;
		}
		NpcData weapon = null;
		int length = stats.equipment.length;
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				if (stats.equipment[i] != null && stats.equipment[i].type == 1) {
					weapon = stats.equipment[i];
					break;
				}
			}
		}
		Sprite2 weaponShape;
		if (weapon != null && (weaponShape = GameDataLoader.applyItemSprite(weapon.frames, null, loops, newState, dir, false)) != null) {
			currentShape = weaponShape;
			return;
		}
		chooseShape(stats.animations, loops, newState, dir, false);
	}

	public final void setCurrentState(int state) {
		this.state = state;
	}

	/**
	 * Plays a scripted action. The hero is locked when a callback waits, faces the given direction
	 * (updating sideFacing for 2 and 3), and drops any skill and projectiles when the action is
	 * idle. nextState is stored for update's default branch to follow when the shape finishes.
	 */
	public final void startScriptedAction(int newState, int direction, int loops, int nextState, ScriptRunner callback) {
		this.waitingScript = callback;
		locked = callback != null;
		this.direction = direction;
		switch (direction) {
			case 2:
				sideFacing = 2;
				break;
			case 3:
				sideFacing = 3;
				break;
			default:
				break;
		}
		switch (newState) {
			case 0:
				clearSkill();
				clearProjectiles();
				break;
			default:
				break;
		}
		// A loop count of zero or less becomes -1.
		actionLoops = loops > 0 ? loops : -1;
		handleAction(newState, 0, actionLoops, true);
		this.nextState = nextState;
	}

	public final void clearProjectiles() {
		if (projectiles != null && projectiles.size() > 0) {
			projectiles.removeAllElements();
		}
	}

	/**
	 * Collects both item lists into equipmentList, reusing the vector; equipped items can be added
	 * as records of amount 1.
	 */
	public final void buildEquipmentList(boolean includeEquipped) {
		if (equipmentList == null) {
			equipmentList = new Vector();
		} else {
			equipmentList.removeAllElements();
		}
		for (int i = 0; i < weaponRecords.size(); i++) {
			short[] record = (short[]) weaponRecords.elementAt(i);
			// The inventory arrays themselves are added, not copies, so changes made through
			// equipmentList change the records.
			equipmentList.addElement(record);
		}
		for (int i = 0; i < armourRecords.size(); i++) {
			short[] record = (short[]) armourRecords.elementAt(i);
			equipmentList.addElement(record);
		}
		if (includeEquipped) {
			int length = stats.equipment.length;
			for (int i = 0; i < length; i++) {
				if (stats.equipment[i] != null) {
					short[] record = new short[2];
					record[0] = stats.equipment[i].id;
					record[1] = 1;
					equipmentList.addElement(record);
				}
			}
		}
	}

	/**
	 * Writes the hero into the record named hero in the given slot. The order is: header values
	 * and flags, worn equipment and mount with durability or stamina, the four inventory vectors,
	 * ownership flags for every equipment and mount id, done and active quest ids, task goals,
	 * defeated bosses, used objects, level and experience, both buffs, growth and display stats,
	 * and both skill sets. load reads the same fields in the same order; any exception is printed.
	 */
	public final void save(int slot) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeInt(gold);
			out.writeInt(posX);
			out.writeInt(posY);
			out.writeInt(direction);
			out.writeShort(potionSlots[0]);
			out.writeShort(potionSlots[1]);
			out.writeInt(maxHitCounter);
			out.writeInt(totalKills);
			out.writeInt(totalScore);
			out.writeInt(energy);
			out.writeBoolean(specialSkillUnlocked);
			out.writeBoolean(statCostsEnabled);
			// autoFlag, riding and cannotMount are written as bytes 1 or 0, which load compares
			// against 1.
			if (autoFlag) {
				out.writeByte(1);
			} else {
				out.writeByte(0);
			}
			if (stats.riding) {
				out.writeByte(1);
			} else {
				out.writeByte(0);
			}
			if (cannotMount) {
				out.writeByte(1);
			} else {
				out.writeByte(0);
			}
			// An empty slot is written as id 0, which load treats as no item because it only loads
			// ids above zero.
			for (int i = 0; i < stats.equipment.length; i++) {
				if (stats.equipment[i] != null) {
					out.writeShort(stats.equipment[i].id);
					out.writeShort(stats.equipment[i].durability);
				} else {
					out.writeShort(0);
					out.writeShort(0);
				}
			}
			if (stats.mount != null) {
				out.writeShort(stats.mount.id);
				out.writeShort(stats.mount.stamina);
			} else {
				out.writeShort(0);
				out.writeShort(0);
			}
			int weaponCount = weaponRecords.size();
			out.writeInt(weaponCount);
			for (int i = 0; i < weaponCount; i++) {
				short[] record = (short[]) weaponRecords.elementAt(i);
				for (int j = 0; j < record.length; j++) {
					out.writeShort(record[j]);
				}
				// Inventory records carry no durability of their own, so the shared template's
				// current durability follows each record.
				out.writeShort(GameDataLoader.getEquipment(record[0]).durability);
			}
			int armourCount = armourRecords.size();
			out.writeInt(armourCount);
			for (int i = 0; i < armourCount; i++) {
				short[] record = (short[]) armourRecords.elementAt(i);
				for (int j = 0; j < record.length; j++) {
					out.writeShort(record[j]);
				}
				out.writeShort(GameDataLoader.getEquipment(record[0]).durability);
			}
			int goodsCount = goodsRecords.size();
			out.writeInt(goodsCount);
			for (int i = 0; i < goodsCount; i++) {
				short[] record = (short[]) goodsRecords.elementAt(i);
				for (int j = 0; j < record.length; j++) {
					out.writeShort(record[j]);
				}
			}
			int mountCount = mountRecords.size();
			out.writeInt(mountCount);
			for (int i = 0; i < mountCount; i++) {
				short[] record = (short[]) mountRecords.elementAt(i);
				for (int j = 0; j < record.length; j++) {
					out.writeShort(record[j]);
				}
				out.writeShort(GameDataLoader.getMount(record[0]).stamina);
			}
			int equipIdCount = GameDataLoader.equipIds.length;
			for (int i = 0; i < equipIdCount; i++) {
				// One owned flag per entry of equipIds, in that order; load relies on the same
				// table order and length.
				out.writeBoolean(((NpcData) GameDataLoader.equipments.get(String.valueOf(GameDataLoader.equipIds[i]))).owned);
			}
			int mountIdCount = GameDataLoader.mountIds.length;
			for (int i = 0; i < mountIdCount; i++) {
				out.writeBoolean(((Gear) GameDataLoader.mounts.get(String.valueOf(GameDataLoader.mountIds[i]))).owned);
			}
			// The count comes from countTasksWithState and the loop writes one id per quest with that
			// status, so the two must agree for load to stay aligned.
			out.writeInt(GameDataLoader.countTasksWithState((byte) 2));
			for (int i = 0; i < GameDataLoader.tasks.length; i++) {
				if (GameDataLoader.tasks[i].state == 2) {
					out.writeShort(GameDataLoader.tasks[i].id);
				}
			}
			out.writeInt(GameDataLoader.countTasksWithState((byte) 1));
			for (int i = 0; i < GameDataLoader.tasks.length; i++) {
				if (GameDataLoader.tasks[i].state == 1) {
					out.writeShort(GameDataLoader.tasks[i].id);
				}
			}
			int markerCount = GameScreen.taskGoals.size();
			// The goal count is written as one byte, and load reads it back as a signed byte.
			out.writeByte(markerCount);
			for (int i = 0; i < markerCount; i++) {
				int[] marker = (int[]) GameScreen.taskGoals.elementAt(i);
				out.writeShort(marker[0]);
				out.writeShort(marker[1]);
				out.writeShort(marker[2]);
				out.writeShort(marker[3]);
				out.writeShort(marker[4]);
				out.writeShort(marker[5]);
				out.writeShort(marker[6]);
				out.writeShort(marker[7]);
			}
			int bossCount = GameDataLoader.defeatedBossIds.size();
			out.writeInt(bossCount);
			for (int i = 0; i < bossCount; i++) {
				out.writeShort(((Integer) GameDataLoader.defeatedBossIds.elementAt(i)).shortValue());
			}
			int objectCount = GameDataLoader.usedObjectKeys.size();
			out.writeInt(objectCount);
			for (int i = 0; i < objectCount; i++) {
				// Used-object keys are held as mapId,objectId strings and written as two shorts.
				String[] parts = Utils.split((String) GameDataLoader.usedObjectKeys.elementAt(i), ",");
				int mapId = Integer.parseInt(parts[0]);
				int objectId = Integer.parseInt(parts[1]);
				out.writeShort(mapId);
				out.writeShort(objectId);
			}
			out.writeByte(stats.level);
			out.writeInt(stats.exp);
			for (int i = 0; i < 2; i++) {
				if (stats.buffs[i] != null) {
					// Elapsed is whole seconds since the buff started, so a buff under one second
					// old is saved as absent.
					int elapsed = (int) (System.currentTimeMillis() - stats.buffStartTimes[i]) / 1000;
					if (elapsed > 0) {
						out.writeByte(1);
						out.writeShort(stats.buffs[i].id);
						// The seconds left are written here, and load stores this number as the
						// buff's duration with a fresh start time.
						out.writeInt(stats.buffDurations[i] - elapsed);
					} else {
						out.writeByte(0);
					}
				} else {
					out.writeByte(0);
				}
			}
			// Both the growth and the display arrays are written using displayStats.length as
			// their count.
			for (int i = 0; i < stats.displayStats.length; i++) {
				out.writeInt(stats.growth[i]);
			}
			for (int i = 0; i < stats.displayStats.length; i++) {
				out.writeInt(stats.displayStats[i]);
			}
			for (int i = 0; i < stats.skills.length; i++) {
				if (stats.skills[i] != null) {
					out.writeShort(stats.skills[i].id);
				} else {
					out.writeShort(0);
				}
			}
			for (int i = 0; i < stats.mountSkills.length; i++) {
				if (stats.mountSkills[i] != null) {
					out.writeShort(stats.mountSkills[i].id);
				} else {
					out.writeShort(0);
				}
			}
			Utils.saveRecord(stream.toByteArray(), "hero", slot);
			out.close();
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the record written by save, in the same order, and applies it. Worn equipment and the
	 * mount go through applyEquipment to refresh palettes, inventory records restore the shared
	 * templates' durability and stamina, and quest states and loader lists are overwritten.
	 * restoreWorld then removes defeated bosses and used objects from the current map. A missing
	 * record or a read error is printed and leaves in place whatever was already applied.
	 */
	private final void load(int slot) {
		try {
			byte[] data = Utils.loadRecord("hero", slot);
			if (data == null) {
				throw new Exception();
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(stream);
			gold = in.readInt();
			posX = in.readInt();
			posY = in.readInt();
			direction = in.readInt();
			potionSlots[0] = in.readShort();
			potionSlots[1] = in.readShort();
			maxHitCounter = in.readInt();
			totalKills = in.readInt();
			totalScore = in.readInt();
			energy = in.readInt();
			specialSkillUnlocked = in.readBoolean();
			// When the special skill is unlocked and the role has none, it is loaded as skill 29,
			// as unlock(1) does.
			if (specialSkillUnlocked && stats.specialSkill == null) {
				stats.specialSkill = GameDataLoader.getSkill((short) 29, -1);
			}
			statCostsEnabled = in.readBoolean();
			autoFlag = false;
			if (in.readByte() == 1) {
				autoFlag = true;
			}
			stats.riding = false;
			if (in.readByte() == 1) {
				stats.riding = true;
			}
			cannotMount = false;
			if (in.readByte() == 1) {
				cannotMount = true;
			}
			for (int i = 0; i < stats.equipment.length; i++) {
				short itemId = in.readShort();
				short durability = in.readShort();
				if (itemId > 0) {
					stats.equipment[i] = GameDataLoader.getEquipment(itemId);
					stats.equipment[i].durability = durability;
					applyEquipment(i, stats.equipment[i]);
				} else {
					stats.equipment[i] = null;
					applyEquipment(i, null);
				}
			}
			short mountId = in.readShort();
			short stamina = in.readShort();
			if (mountId > 0) {
				stats.mount = GameDataLoader.getMount(mountId);
				stats.mount.stamina = stamina;
				applyEquipment(3, stats.mount);
			} else {
				stats.mount = null;
			}
			weaponRecords.removeAllElements();
			int weaponCount = in.readInt();
			for (int i = 0; i < weaponCount; i++) {
				short[] record = new short[2];
				for (int j = 0; j < record.length; j++) {
					record[j] = in.readShort();
				}
				weaponRecords.addElement(record);
				GameDataLoader.getEquipment(record[0]).durability = in.readShort();
			}
			armourRecords.removeAllElements();
			int armourCount = in.readInt();
			for (int i = 0; i < armourCount; i++) {
				short[] record = new short[2];
				for (int j = 0; j < record.length; j++) {
					record[j] = in.readShort();
				}
				armourRecords.addElement(record);
				GameDataLoader.getEquipment(record[0]).durability = in.readShort();
			}
			goodsRecords.removeAllElements();
			int goodsCount = in.readInt();
			for (int i = 0; i < goodsCount; i++) {
				short[] record = new short[2];
				for (int j = 0; j < record.length; j++) {
					record[j] = in.readShort();
				}
				goodsRecords.addElement(record);
			}
			mountRecords.removeAllElements();
			int mountCount = in.readInt();
			for (int i = 0; i < mountCount; i++) {
				short[] record = new short[2];
				for (int j = 0; j < record.length; j++) {
					record[j] = in.readShort();
				}
				mountRecords.addElement(record);
				GameDataLoader.getMount(record[0]).stamina = in.readShort();
			}
			int equipIdCount = GameDataLoader.equipIds.length;
			for (int i = 0; i < equipIdCount; i++) {
				GameDataLoader.getEquipment(GameDataLoader.equipIds[i]).owned = in.readBoolean();
			}
			int mountIdCount = GameDataLoader.mountIds.length;
			for (int i = 0; i < mountIdCount; i++) {
				GameDataLoader.getMount(GameDataLoader.mountIds[i]).owned = in.readBoolean();
			}
			// Only tasks listed in the save change state; all others keep their current state.
			int doneQuests = in.readInt();
			for (int i = 0; i < doneQuests; i++) {
				GameDataLoader.taskById(in.readShort()).state = 2;
			}
			int activeQuests = in.readInt();
			for (int i = 0; i < activeQuests; i++) {
				GameDataLoader.taskById(in.readShort()).state = 1;
			}
			byte markerCount = in.readByte();
			GameScreen.taskGoals.removeAllElements();
			for (int i = 0; i < markerCount; i++) {
				int[] marker = new int[8];
				marker[0] = in.readShort();
				marker[1] = in.readShort();
				marker[2] = in.readShort();
				marker[3] = in.readShort();
				marker[4] = in.readShort();
				marker[5] = in.readShort();
				marker[6] = in.readShort();
				marker[7] = in.readShort();
				GameScreen.taskGoals.addElement(marker);
			}
			int bossCount = in.readInt();
			GameDataLoader.defeatedBossIds.removeAllElements();
			for (int i = 0; i < bossCount; i++) {
				short bossId = in.readShort();
				GameDataLoader.defeatedBossIds.addElement(new Integer(bossId));
			}
			int objectCount = in.readInt();
			GameDataLoader.usedObjectKeys.removeAllElements();
			for (int i = 0; i < objectCount; i++) {
				short mapId = in.readShort();
				short objectId = in.readShort();
				GameDataLoader.usedObjectKeys.addElement(new StringBuffer().append(mapId).append(",").append(objectId).toString());
			}
			stats.level = in.readByte();
			stats.exp = in.readInt();
			for (int i = 0; i < 2; i++) {
				if (in.readByte() == 1) {
					stats.buffs[i] = GameDataLoader.getState(in.readShort());
					stats.buffDurations[i] = in.readInt();
					stats.buffStartTimes[i] = System.currentTimeMillis();
				}
			}
			for (int i = 0; i < stats.displayStats.length; i++) {
				stats.growth[i] = in.readInt();
			}
			// reset(false) runs after growth is restored and before the saved display values are
			// read, so those values are the last ones written.
			stats.reset(false);
			for (int i = 0; i < stats.displayStats.length; i++) {
				stats.displayStats[i] = in.readInt();
			}
			for (int i = 0; i < stats.skills.length; i++) {
				short skillId = in.readShort();
				if (skillId > 0) {
					stats.skills[i] = GameDataLoader.getSkill(skillId, -1);
				} else {
					stats.skills[i] = null;
				}
			}
			for (int i = 0; i < stats.mountSkills.length; i++) {
				short skillId = in.readShort();
				if (skillId > 0) {
					stats.mountSkills[i] = GameDataLoader.getSkill(skillId, -1);
				} else {
					stats.mountSkills[i] = null;
				}
			}
			in.close();
			stream.close();
			// restoreWorld depends on the boss and object lists filled just above.
			restoreWorld();
			attackTarget = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the palette for a worn item and reloads every loaded sprite so the change shows.
	 * Slot 0 looks up the item id in weaponPalettes and passes flag 2095 when durability is zero
	 * or less; slot 3 looks up the mount in mountPalettes. A slot-0 item with no palette entry, or
	 * a null for slot 0, falls back to the base palette, while a null for any other slot returns
	 * without reloading. playScreen.skipTurn is set at the end.
	 */
	public final void applyEquipment(int slot, Object equipment) {
		int paletteFlag = -1;
		boolean applied = false;
		if (equipment != null) {
			switch (slot) {
				case 0:
					{
						NpcData item = (NpcData) equipment;
						short id = item.id;
						if (item.durability <= 0) {
							paletteFlag = 2095;
						}
						int length = GameData.weaponPalettes.length;
						for (int i = 0; i < length; i++) {
							if (GameData.weaponPalettes[i][0] == id) {
								GameDataLoader.applyPalette(1, GameData.weaponPaletteBase, GameData.weaponPalettes[i], paletteFlag);
								applied = true;
								break;
							}
						}
						break;
					}
				case 3:
					{
						short id = ((Gear) equipment).id;
						int length = GameData.mountPalettes.length;
						for (int i = 0; i < length; i++) {
							if (GameData.mountPalettes[i][0] == id) {
								GameDataLoader.applyPalette(1, GameData.mountPaletteBase, GameData.mountPalettes[i], -1);
								applied = true;
								break;
							}
						}
						break;
					}
				default:
					break;
			}
		} else {
			if (slot != 0) {
				return;
			}
			paletteFlag = 2095;
		}
		// Only slot 0 has a fallback palette; a mount without a matching entry keeps the current
		// palette.
		if (!applied) {
			switch (slot) {
				case 0:
					GameDataLoader.applyPalette(0, GameData.weaponPaletteBase, null, paletteFlag);
					break;
				default:
					break;
			}
		}
		// reload every image so the new palette takes effect
		for (int i = 0; i < stats.animations.length; i++) {
			if (stats.animations[i].sprite != null) {
				stats.animations[i].sprite.reload();
			}
		}
		if (stats.mount != null) {
			for (int i = 0; i < stats.mount.frames.length; i++) {
				if (stats.mount.frames[i].sprite != null) {
					stats.mount.frames[i].sprite.reload();
				}
			}
		}
		for (int i = 0; i < GameScreen.npcs.size(); i++) {
			Npc npc = (Npc) GameScreen.npcs.elementAt(i);
			if (npc != null && npc.frames != null) {
				for (int j = 0; j < npc.frames.length; j++) {
					if (npc.frames[j] != null && npc.frames[j].sprite != null) {
						npc.frames[j].sprite.reload();
					}
				}
			}
		}
		Enumeration otherSkillKeys = GameDataLoader.otherSkills.keys();
		while (otherSkillKeys.hasMoreElements()) {
			String key = otherSkillKeys.nextElement().toString();
			Skill skill = (Skill) GameDataLoader.otherSkills.get(key);
			for (int i = 0; i < skill.frames.length; i++) {
				if (skill.frames[i] != null && skill.frames[i].sprite != null) {
					skill.frames[i].sprite.reload();
				}
			}
		}
		Enumeration secondarySkillKeys = GameDataLoader.secondarySkills.keys();
		while (secondarySkillKeys.hasMoreElements()) {
			String key = secondarySkillKeys.nextElement().toString();
			Skill skill = (Skill) GameDataLoader.secondarySkills.get(key);
			for (int i = 0; i < skill.frames.length; i++) {
				if (skill.frames[i] != null && skill.frames[i].sprite != null) {
					skill.frames[i].sprite.reload();
				}
			}
		}
		Enumeration equipmentKeys = GameDataLoader.equipments.keys();
		while (equipmentKeys.hasMoreElements()) {
			String key = equipmentKeys.nextElement().toString();
			NpcData item = (NpcData) GameDataLoader.equipments.get(key);
			for (int i = 0; i < item.frames.length; i++) {
				if (item.frames[i] != null && item.frames[i].sprite != null) {
					item.frames[i].sprite.reload();
				}
			}
		}
		Enumeration mountKeys = GameDataLoader.mounts.keys();
		while (mountKeys.hasMoreElements()) {
			String key = mountKeys.nextElement().toString();
			Gear mount = (Gear) GameDataLoader.mounts.get(key);
			for (int i = 0; i < mount.frames.length; i++) {
				if (mount.frames[i] != null && mount.frames[i].sprite != null) {
					mount.frames[i].sprite.reload();
				}
			}
		}
		GameState.playScreen.skipTurn = true;
	}

	/**
	 * Removes world entities the save marks as gone: a Monster2 whose enemy id is in
	 * defeatedBossIds, and, on the current map, any Npc whose record id is in usedObjectKeys. The
	 * boss search stops at the first defeated boss it finds present.
	 */
	public static void restoreWorld() {
		boolean found = false;
		int bossCount = GameDataLoader.defeatedBossIds.size();
		for (int i = 0; i < bossCount; i++) {
			short bossId = ((Integer) GameDataLoader.defeatedBossIds.elementAt(i)).shortValue();
			int count = GameScreen.monsters.size();
			for (int j = 0; j < count; j++) {
				SpriteNode entity = (SpriteNode) GameScreen.monsters.elementAt(j);
				if (entity instanceof Monster2 && ((Monster2) entity).template.enemyId == bossId) {
					entity.removeFromWorld();
					entity.dispose();
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		int objectCount = GameDataLoader.usedObjectKeys.size();
		for (int i = 0; i < objectCount; i++) {
			String[] parts = Utils.split((String) GameDataLoader.usedObjectKeys.elementAt(i), ",");
			int mapId = Integer.parseInt(parts[0]);
			if (mapId == GameScreen.map.mapId) {
				int objectId = Integer.parseInt(parts[1]);
				int count = GameScreen.mapNodes.size();
				for (int j = 0; j < count; j++) {
					SpriteNode entity = (SpriteNode) GameScreen.mapNodes.elementAt(j);
					if (entity instanceof Npc && ((Npc) entity).recordId == objectId) {
						entity.removeFromWorld();
						entity.dispose();
						break;
					}
				}
			}
		}
	}

	public final void removeFromWorld() {}

	/**
	 * Releases the role and drops it and the damage numbers; update reads stats, so it cannot run
	 * after this.
	 */
	public final void dispose() {
		stats.release();
		stats = null;
		if (damageNumbers != null) {
			damageNumbers.removeAllElements();
			damageNumbers = null;
		}
	}

	/**
	 * Adds amount of an item to the vector for its kind (0 weapons, 1 armour, 2 goods, 3 mounts),
	 * merging with any existing record of the same id. Goods go through addPotion. Weapons, armour
	 * and mounts are then marked owned.
	 */
	public final void addRecord(int kind, int id, int amount) {
		short[] record = {(short) id, (short) amount};
		switch (kind) {
			case 0:
				mergeRecord(weaponRecords, record);
				break;
			case 1:
				mergeRecord(armourRecords, record);
				break;
			case 2:
				addPotion(id, amount);
				break;
			case 3:
				mergeRecord(mountRecords, record);
				break;
			default:
				break;
		}
		markOwned(kind, id);
	}

	/**
	 * Sets a template's owned flag only when its id appears in equipIds or mountIds, the same
	 * tables that save and load walk.
	 */
	private static void markOwned(int kind, int id) {
		switch (kind) {
			case 0:
			case 1:
				{
					int length = GameDataLoader.equipIds.length;
					for (int i = 0; i < length; i++) {
						if (GameDataLoader.equipIds[i] == (short) id) {
							GameDataLoader.getEquipment((short) id).owned = true;
							return;
						}
					}
					return;
				}
			case 3:
				{
					int length = GameDataLoader.mountIds.length;
					for (int i = 0; i < length; i++) {
						if (GameDataLoader.mountIds[i] == (short) id) {
							GameDataLoader.getMount((short) id).owned = true;
						}
					}
					break;
				}
			default:
				break;
		}
	}

	private void addPotion(int id, int amount) {
		CharacterData potion = GameDataLoader.getGoods((short) id);
		if (potion != null) {
			// a bundle adds each of its contents instead of itself
			if (potion.type == 5) {
				for (int i = 0; i < potion.effectStats.length; i++) {
					// The bundle's effectStats entries serve as goods ids, and its effectAmounts
					// as their counts.
					short[] record = {(short) potion.effectStats[i], potion.effectAmounts[i]};
					mergeRecord(goodsRecords, record);
				}
				return;
			}
			short[] record = {(short) id, (short) amount};
			mergeRecord(goodsRecords, record);
		}
	}

	/**
	 * Adds record's amount to an existing record with the same id, or appends record itself when
	 * there is none. Example: merging {5, 3} into a vector holding {5, 2} leaves {5, 5}. A null
	 * record, or one whose length is not 2, is ignored.
	 */
	private static void mergeRecord(Vector records, short[] record) {
		if (record != null && record.length == 2) {
			short added = 0;
			for (int i = 0; i < records.size(); i++) {
				short[] existing = (short[]) records.elementAt(i);
				if (existing[0] == record[0]) {
					added = record[1];
					existing[1] += added;
					records.setElementAt(existing, i);
					break;
				}
			}
			if (added <= 0) {
				records.addElement(record);
			}
		}
	}

	/**
	 * Takes amount from the first record with the id, and returns false without changing amounts
	 * when that record holds fewer. It then drops every record whose amount is zero or less. For
	 * weapons, armour and mounts, the owned flag is cleared before the count is checked. Example:
	 * removing 2 from {7, 2} leaves {7, 0}, which is then dropped.
	 */
	public final boolean removeRecord(int kind, int id, int amount) {
		Vector records = null;
		switch (kind) {
			case 0:
				{
					records = weaponRecords;
					GameDataLoader.getEquipment((short) id).owned = false;
					break;
				}
			case 1:
				{
					records = armourRecords;
					GameDataLoader.getEquipment((short) id).owned = false;
					break;
				}
			case 2:
				records = goodsRecords;
				break;
			case 3:
				{
					records = mountRecords;
					GameDataLoader.getMount((short) id).owned = false;
					break;
				}
			default:
				break;
		}
		int i = 0;
		while (i < records.size()) {
			short[] record = (short[]) records.elementAt(i);
			if (record[0] != id) {
				i++;
				continue;
			}
			if (amount > record[1]) {
				return false;
			}
			record[1] -= amount;
			records.setElementAt(record, i);
			break;
		}
		int j = 0;
		do {
			short[] record = (short[]) records.elementAt(j);
			if (record[1] <= 0) {
				records.removeElementAt(j);
			} else {
				j++;
			}
		} while (j < records.size());
		return true;
	}

	/**
	 * Returns the amount in the first record with the id, or zero when there is none. With
	 * includeEquipped, one is added when a worn item or the mount has that id.
	 */
	public final int countRecord(int kind, int id, boolean includeEquipped) {
		int count = 0;
		Vector records = null;
		switch (kind) {
			case 0:
				records = weaponRecords;
				break;
			case 1:
				records = armourRecords;
				break;
			case 2:
				records = goodsRecords;
				break;
			case 3:
				records = mountRecords;
				break;
			default:
				break;
		}
		for (int i = 0; i < records.size(); i++) {
			short[] record = (short[]) records.elementAt(i);
			if (record[0] == id) {
				count = record[1];
				break;
			}
		}
		if (includeEquipped) {
			switch (kind) {
				case 0:
				case 1:
					{
						for (int i = 0; i < stats.equipment.length; i++) {
							if (stats.equipment[i] != null && stats.equipment[i].id == id) {
								count++;
								break;
							}
						}
						break;
					}
				case 3:
					if (stats.mount != null && stats.mount.id == id) {
						count++;
					}
					break;
				default:
					break;
			}
		}
		return count;
	}

	/**
	 * Applies a goods item's effects when at least one is held and its cooldown is zero or less.
	 * Mode 0 adds a flat amount and mode 1 a percentage of the stat's total, each capped at the
	 * total. One item is then removed and, when more than one was held, the cooldown restarts.
	 * Returns true only when the potion was used. Example: a mode-1 amount of 25 on a total of 400
	 * adds 100.
	 */
	public final boolean usePotion(short id) {
		boolean used = false;
		short count = 0;
		for (int i = 0; i < goodsRecords.size(); i++) {
			short[] record = (short[]) goodsRecords.elementAt(i);
			if (record[0] == id) {
				count = record[1];
				used = true;
				break;
			}
		}
		if (count <= 0) {
			return false;
		}
		if (count > 0) {
			CharacterData potion = GameDataLoader.getGoods(id);
			int length = potion.effectStats.length;
			byte statType = 0;
			int amount = 0;
			if (potion.cooldown <= 0) {
				for (int i = 0; i < length; i++) {
					statType = potion.effectStats[i];
					int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, potion.effectStats[i]);
					switch (potion.effectModes[i]) {
						case 0:
							amount = potion.effectAmounts[i];
							stats.displayStats[index] += amount;
							break;
						case 1:
							amount = stats.totalStats[index] * potion.effectAmounts[i] / 100;
							stats.displayStats[index] += amount;
							break;
						default:
							break;
					}
					if (stats.displayStats[index] > stats.totalStats[index]) {
						stats.displayStats[index] = stats.totalStats[index];
					}
				}
				switch (autoUse) {
					case 1:
						GameScreen.showMessage(new StringBuffer().append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng").append(potion.name)
								.append("Th\u00e0nh c\u00f4ng!").toString(), true, true);
						break;
					default:
						break;
				}
				// The number shown uses the last effect's stat and amount, with style 0 for stat 4
				// and style 1 for stat 6.
				switch (statType) {
					case 4:
						addDamageNumber(amount, 0, false);
						break;
					case 6:
						addDamageNumber(amount, 1, false);
						break;
					default:
						break;
				}
				removeRecord(2, id, 1);
				if (count > 1) {
					potion.cooldown = potion.cooldownMax;
				}
			} else {
				used = false;
			}
		}
		return used;
	}

	/**
	 * Wears one held mount with this id: it is taken out of mountRecords, its palette is applied
	 * and the stats are refreshed. Returns the id of the mount worn before, or 0. The previous
	 * mount is not put back into mountRecords here.
	 */
	public final short equipMount(short id) {
		short previous = 0;
		Gear mount = GameDataLoader.getMount(id);
		if (mount != null && countRecord(3, id, false) > 0) {
			if (stats.mount == null) {
				stats.mount = mount;
				applyEquipment(3, mount);
				removeRecord(3, id, 1);
			} else {
				previous = stats.mount.id;
				stats.mount = mount;
				applyEquipment(3, mount);
				removeRecord(3, id, 1);
			}
			stats.refreshStats(false);
		}
		return previous;
	}

	/**
	 * Wears one held item in the first slot whose type matches, taking it out of weaponRecords or
	 * armourRecords. Returns the replaced item's id, or 0 when the slot was empty, no slot matched
	 * or none is held, and -1 when the hero's level is below requiredLevel. The replaced item is
	 * not returned to inventory here.
	 */
	public final short equipItem(short id) {
		short previous = 0;
		NpcData item = GameDataLoader.getEquipment(id);
		if (item != null) {
			// Type 1 items are counted in weaponRecords, all others in armourRecords.
			int kind = item.type == 1 ? 0 : 1;
			if (countRecord(kind, id, false) > 0) {
				if (item.requiredLevel <= stats.level) {
					int length = GameDataLoader.equipSlotTypes.length;
					for (int i = 0; i < length; i++) {
						if (item.type == GameDataLoader.equipSlotTypes[i]) {
							if (stats.equipment[i] == null) {
								stats.equipment[i] = item;
								// applyEquipment is called with slot 0 for every item type, so its
								// palette lookup always uses weaponPalettes.
								applyEquipment(0, item);
								removeRecord(kind, id, 1);
							} else {
								previous = stats.equipment[i].id;
								stats.equipment[i] = item;
								applyEquipment(0, item);
								removeRecord(kind, id, 1);
							}
							stats.refreshStats(false);
							return previous;
						}
					}
					return previous;
				}
				// the level is too low for this item
				previous = -1;
			}
		}
		return previous;
	}

	/**
	 * Action 0 takes off what is in slot and returns it to inventory, with slot 2 meaning the
	 * mount. Action 1 wears the item or mount with this id, returns the old one to inventory and
	 * marks the new one owned, without taking it from inventory. Action 2 changes nothing. Actions
	 * 0 to 2 then idle the hero and refresh the stats, and any other action returns at once.
	 */
	public final void setEquipment(int action, int slot, int id) {
		switch (action) {
			case 0:
				if (slot == 2) {
					if (stats.mount != null) {
						addRecord(3, stats.mount.id, 1);
						stats.mount = null;
					}
					break;
				}
				if (stats.equipment[slot] != null) {
					if (slot == 0) {
						addRecord(0, stats.equipment[slot].id, 1);
					} else if (slot == 1) {
						addRecord(1, stats.equipment[slot].id, 1);
					}
					stats.equipment[slot] = null;
				}
				break;
			case 1:
				{
					if (slot == 2) {
						Gear mount = GameDataLoader.getMount((short) id);
						if (stats.mount != null) {
							addRecord(3, stats.mount.id, 1);
						}
						mount.owned = true;
						stats.mount = mount;
						applyEquipment(3, mount);
						break;
					}
					NpcData item = GameDataLoader.getEquipment((short) id);
					if (stats.equipment[slot] != null) {
						// A slot-1 item goes back to armourRecords, and any other slot to
						// weaponRecords.
						addRecord(slot == 1 ? 1 : 0, stats.equipment[slot].id, 1);
					}
					item.owned = true;
					stats.equipment[slot] = item;
					applyEquipment(0, item);
					break;
				}
			case 2:
				break;
			default:
				return;
		}
		handleAction(0, 0, -1, true);
		stats.refreshStats(false);
	}

	/**
	 * Multiplies the amount by speedScale before adding it. When addExperience reports a level-up,
	 * the role's state-25 animation plays once as the level-up effect.
	 */
	public final void addExp(int amount) {
		int scaled = amount * speedScale;
		if (stats.addExperience(scaled)) {
			levelUpEffect = GameDataLoader.applyItemSprite(stats.animations, null, 1, 25, -1, false);
		}
	}

	/**
	 * Starts a scripted walk: areaX and areaY take the current tile, and targetX and targetY the
	 * destination tile. Mode 0 walks in state 90, mode 1 walks facing backwards in state 91, and
	 * any other mode is used as the state itself; locked follows notify. Example: with 16-pixel
	 * tiles, a destX of 100 is tile 6.
	 */
	public final void startScriptedWalk(int destX, int destY, int direction, ScriptRunner callback, boolean notify, int mode) {
		this.waitingScript = callback;
		areaX = getTileX();
		areaY = getTileY();
		this.targetX = destX / GameScreen.map.tileSize;
		this.targetY = destY / GameScreen.map.tileSize;
		this.direction = direction;
		switch (direction) {
			case 2:
				sideFacing = 2;
				break;
			case 3:
				sideFacing = 3;
				break;
			default:
				break;
		}
		switch (mode) {
			case 0:
				setCurrentState(90);
				break;
			case 1:
				setCurrentState(91);
				break;
			default:
				setCurrentState(mode);
				break;
		}
		locked = notify;
	}

	/**
	 * Sets the condition checkQuest watches and the script it releases. Mode 1 takes pixel
	 * coordinates, with param0 0 setting the rectangle's first corner and 1 its second, in tiles;
	 * if the hero is already locked, the lock is left as it is. Modes 2 and 9 take an enemy id and
	 * a count. Mode 3 takes a key and whether to release the script, and also stores that key as
	 * GameCanvas2.lockedAction.
	 */
	public final void setQuestStep(int questMode, int param0, int param1, int param2, ScriptRunner callback, boolean notify) {
		this.waitingScript = callback;
		this.questMode = questMode;
		setCurrentState(0);
		switch (this.questMode) {
			case 1:
				switch (param0) {
					case 0:
						this.areaX = param1 / GameScreen.map.tileSize;
						this.areaY = param2 / GameScreen.map.tileSize;
						break;
					case 1:
						targetX = param1 / GameScreen.map.tileSize;
						targetY = param2 / GameScreen.map.tileSize;
						break;
					default:
						break;
				}
				if (!locked) {
					break;
				}
				return;
			case 2:
			case 9:
				this.areaX = param0;
				this.areaY = param1;
				break;
			case 3:
				this.areaX = param0;
				this.areaY = param1;
				GameCanvas2.lockedAction = param0;
				break;
			default:
				break;
		}
		locked = notify;
	}

	/**
	 * Feature 0 turns on stat costs for skills and empties both skill sets and the active skill.
	 * Feature 1 unlocks the special skill, loaded as skill 29.
	 */
	public final void unlock(int feature) {
		switch (feature) {
			case 0:
				statCostsEnabled = true;
				activeSkill = null;
				stats.skills[0] = null;
				stats.skills[1] = null;
				stats.skills[2] = null;
				stats.skills[3] = null;
				stats.mountSkills[0] = null;
				stats.mountSkills[1] = null;
				stats.mountSkills[2] = null;
				stats.mountSkills[3] = null;
				return;
			case 1:
				specialSkillUnlocked = true;
				stats.specialSkill = GameDataLoader.getSkill((short) 29, -1);
				break;
			default:
				break;
		}
	}
}
