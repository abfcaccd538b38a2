/*
 * Reads a scene character either from a map data stream or from its own /npc/<id>.bin resource,
 * then runs it through a per-type state machine kept in mode. Each update call picks the animation
 * with chooseShape and checks how close the player is. Depending on the type it then opens a
 * panel, grants rewards or queues a map change, and finally advances the scripts and the optional
 * camera following. render draws the body and head shapes relative to the camera and skips
 * anything outside the screen margin. Scripts drive the npc through startScriptedAction and
 * startScriptedWalk, which set mode, direction and a waiting script.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Scene character built from a type code: 1 dialog, 4 plain (reads only the shared tail), 5
 * pickup, 6 map link, 7 decoration, 9 scripted, 99 loaded from its own resource file.
 */
public final class Npc extends Sprite {
	/**
	 * Combined with the current map id into a "mapId,recordId" key, which is added to
	 * usedObjectKeys once the npc has been used.
	 */
	public int recordId;
	public int type;
	public int subType;
	/**
	 * Values handled by update are 0 for idle, 1 for interacting, 19 for used or resting, 90 and
	 * 91 for walking, and any other value for a scripted action that moves on to nextState.
	 */
	public int mode;

	/**
	 * When set, the next update takes the npc out of its world list and releases its frames
	 * instead of running it.
	 */
	private boolean pendingRemoval;

	public Animation2[] frames;
	
	public int dialogId;

	// type = 5
	public byte kind;
	private short[][] rewardTable;

	/**
	 * While true, the event still completes, but no panel, reward or map change follows.
	 */
	public boolean busy;
	
	// type = 5, 6
	public short targetId;
	
	/**
	 * Stage of the approach sequence in canStartEvent: 0 idle, 1 prompt shown, 2 script running.
	 */
	public int promptStage = 0;
	
	/**
	 * Set only for type 6 with a positive byte count; otherwise it stays null.
	 */
	public byte[] data = null;

	/**
	 * Reads a type-specific head, then a tail shared by every type: scripts, position and
	 * animation refs. Type 4 and any unlisted type read only the tail.
	 */
	public Npc(int type, DataInputStream input) throws IOException {
		this.type = type;
		switch (type) {
		case 1: // NPC dialog
			// Type 1 starts in mode 19 and then falls through to read the same fields as type 9.
			mode = 19;
		case 9: {
			spriteId = input.readShort();
			dialogId = input.readShort();
			subType = input.readByte();
			direction = input.readByte();
			// A flag byte of 1 loads the npc as already removed; any other value leaves it active.
			if (input.readByte() == 1) {
				removed = true;
			} else {
				removed = false;
			}
			break;
		}
		case 5: {
			spriteId = input.readShort();
			kind = input.readByte();
			// Only kinds 0 and 1 read extra fields; any other kind goes straight to the shared
			// tail.
			switch (kind) {
			case 0: // Chiến hồn
				dialogId = input.readShort();
				targetId = input.readShort();
				break;
			case 1: { // Rewards
				// Each reward row holds a byte kind and two shorts, stored together in the short
				// array.
				byte len = input.readByte();
				rewardTable = new short[len][3];
				for (int i = 0; i < len; ++i) {
					rewardTable[i][0] = input.readByte();
					rewardTable[i][1] = input.readShort();
					rewardTable[i][2] = input.readShort();
				}
			}
			}
			direction = 0;
			break;
		}
		case 6: {
			spriteId = input.readShort();
			targetId = input.readShort();
			subType = input.readByte();
			direction = input.readByte();
			
			// A zero or negative count reads no bytes and leaves data null.
			byte dataCount = input.readByte();
			if (dataCount > 0) {
				data = new byte[dataCount];
				for (int i = 0; i < dataCount; i++) {
					data[i] = input.readByte();
				}
			}
			
			break;
		}
		case 7: {
			spriteId = input.readShort();
			direction = input.readByte();
			break;
		}
		}
		
		loadScripts(input);
		posX = input.readShort();
		posY = input.readShort();

		frames = GameDataLoader.readItemRefs(input, true);
		
		// Type 6 with subType 0 discards the animations it just read and uses one type-0 animation
		// built from a fixed sprite id.
		if (type == 6 && subType == 0) {
			frames = null;
			frames = new Animation2[1];
			frames[0] = new Animation2();
			frames[0].type = 0;
			frames[0].sprite = GameDataLoader.getSprite((short) 263, true);
		}
	}

	/**
	 * Builds a type 99 npc from a resource named after the sprite id; for example, spriteId 12
	 * opens /npc/12.bin.
	 */
	public Npc(int spriteId) {
		this.spriteId = spriteId;
		this.type = 99;

		StringBuffer buffer = new StringBuffer();
		buffer.append("/npc/");
		buffer.append(this.spriteId);
		buffer.append(".bin");

		DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(buffer.toString()));
		try {
			// The leading string is read only to move past it.
			Utils.readUtf8String(input);

			short scriptId = input.readShort();
			// A script id of 0 or below leaves that script slot null.
			if (scriptId > 0) {
				primaryScript = new ScriptRunner(scriptId);
			}
			scriptId = input.readShort();
			if (scriptId > 0) {
				secondaryScript = new ScriptRunner(scriptId);
			}

			input.readByte();

			frames = GameDataLoader.readItemRefs(input, true);

			input.close();
			this.mode = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void render(Graphics g) {
		if (removed || pendingRemoval)
			return;

		// Screen position; y includes the letterbox offset.
		int x = posX - GameScreen.map.cameraX;
		int y = posY - GameScreen.map.cameraY + GameCanvas2.letterboxHeight;
		
		// With a 48 pixel margin, the npc is drawn only while x is within -48..288 and y within
		// -48..368. For example, posX 300 with cameraX 0 gives x 300, so it is skipped.
		int distance = 48;
		int limit = 320 + distance;
		if (x < -distance || y < -distance || x > 240 + distance || y > limit) {
			return;
		}

		if (currentShape != null) {
			// The shape's frame is set from shapeIndex before each draw.
			currentShape.frameIndex = shapeIndex;
			currentShape.draw(g, x, y);
		}

		if (headShape != null && currentShape != null) {
			// The head shape sits 10 pixels above the top of the body shape.
			int height = currentShape.getHeight(2) + 10;
			headShape.draw(g, x, y - height);
		}
	}

	/**
	 * Advances the secondary script one step and keeps state at 1 while it runs. Without a
	 * secondary script, state goes to 2 at once, which callers read as finished. Any other state
	 * value is left unchanged here, so callers stop on state 2.
	 */
	private void stepScript() {
		if (secondaryScript != null) {
			switch (state) {
			case 0:
			case 1:
				secondaryScript.executeNext();
				state = 1;
				break;
			}
		} else {
			state = 2;
		}
	}

	/**
	 * Three-stage approach: promptStage 0 shows the prompt when in range, 1 waits for action 4 or 9, 2
	 * runs the script until it finishes. True only once the script ends while the player is still
	 * within 30 and the npc is not busy.
	 */
	private boolean canStartEvent() {
		// Outside player control, or while the player is in state 90, the prompt is cleared and
		// the stage does not move.
		if (GameCanvas2.playerControl && GameScreen.player.state != 90) {
			switch (promptStage) {
			case 1:
				// Walking out of the 30 range drops back to stage 0 and removes the prompt.
				if (!isNear(GameScreen.player, 30, true)) {
					promptStage = 0;
					GameScreen.player.overlay = null;

					break;
				}

				switch (GameCanvas2.pollAction()) {
				case 4:
				case 9:
					GameScreen.player.overlay = null;
					promptStage = 2;

					break;
				}

				break;
				
			case 2:
				stepScript();
				
				// Once the script ends, stage and state reset so the next approach starts over,
				// even when the result is false.
				if (state == 2) {
					promptStage = 0;
					state = 0;

					GameScreen.player.overlay = null;

					if (busy || !isNear(GameScreen.player, 30, true)) {
						break;
					}

					return true;
				}

				break;
				
			default:
				// Stage 0 advances only when no overlay is showing, so an npc does not replace an
				// overlay already on the player.
				if (GameScreen.player.overlay == null && isNear(GameScreen.player, 30, true)) {
					promptStage = 1;
					
					if (GameScreen.player.overlay == null) {
						GameScreen.player.overlay = GameDataLoader.promptSprite;
					}
				}

				break;
			}
		} else {
			GameScreen.player.overlay = null;
		}

		return false;
	}

	public final void update() {
		// Removal is done here, inside update, and nothing else runs for this npc afterwards.
		if (pendingRemoval) {
			removeFromWorld();
			dispose();

			return;
		}

		// A removed npc keeps updating while it has a secondary script whose state is not 2, so
		// that script can finish.
		if (removed && !(secondaryScript != null && state != 2)) {
			return;
		}

		switch (type) {
		case 1: {
			switch (mode) {
			case 0:
				chooseShape(frames, -1, mode, direction, false);

				if (canStartEvent()) {
					switch (dialogId) {
					case 13: { // Hồi sinh
						// The panel opens only when at least one of the two looked-up stats
						// differs between displayStats and totalStats; otherwise a message is
						// shown instead.
						int hpIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
						int mpIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
						boolean needHeal = false;
						if (GameScreen.player.stats.displayStats[hpIdx] != GameScreen.player.stats.totalStats[hpIdx]) {
							needHeal = true;
						}
						if (GameScreen.player.stats.displayStats[mpIdx] != GameScreen.player.stats.totalStats[mpIdx]) {
							needHeal = true;
						}
						if (needHeal) {
							GameState.playScreen.shopPanel = GameDataLoader.getPanel(dialogId);
						} else {
							GameState.playScreen.showDialog("Trạng thái đã đầy, không cần khôi phục", 2, 2, null);
						}
						break;
					}
					case 14: // Cửa hàng
						GameState.playScreen.shopPanel = GameDataLoader.getPanel(dialogId);
						GameScreen.shopMode = subType;
						GameScreen.selectedRow = 0;
						GameScreen.scrollOffset = 0;
						break;
					case 15:
						GameScreen.selectedRow = 0;
						GameState.playScreen.shopPanel = GameDataLoader.getPanel(dialogId);
						break;
					default:
						break;
					}
					
					// Mode 1 is entered after any started event, whatever the dialog id.
					mode = 1;
				}

				break;

			case 1:
				// A pending refresh marks the npc as used and moves it to mode 19. Otherwise,
				// moving beyond 50 returns it to idle; the wider range than the prompt's 30 stops
				// flicker at the edge.
				if (GameState.playScreen.refreshPending) {
					GameDataLoader.usedObjectKeys.addElement(GameScreen.map.mapId + "," + recordId);
					GameState.playScreen.refreshPending = false;

					mode = 19;
				} else if (!isNear(GameScreen.player, 50, true)) {
					mode = 0;
					state = 0;
				}

				chooseShape(frames, -1, 0, -1, false);

				break;

			case 19:

				// Mode 19 returns to idle only when both shapes exist and the player is more than
				// 50 away.
				if (GameScreen.player.currentShape != null && currentShape != null) {
					if (!isNear(GameScreen.player, 50, true)) {
						mode = 0;
					}
				}

				chooseShape(frames, -1, 0, direction, false);
				break;

			case 90:
				chooseShape(frames, -1, 1, direction, false);
				step(false, 1, false, 3, direction);

				if (reachedTarget()) {
					mode = 0;
				}

				break;

			default:
				// When currentShape reports playing, the scripted action ends and the waiting
				// script is released. Otherwise the shape is refreshed with the remaining
				// actionLoops.
				if (currentShape != null && currentShape.playing) {
					// A nextState outside 0..1000 ends the one-shot animation by removing the npc.
					if (nextState < 0 || nextState > 1000) {
						removed = true;
					} else {
						mode = nextState;

						chooseShape(frames, -1, mode, direction, false);
					}

					releaseWaitingScript();
				} else {
					chooseShape(frames, actionLoops, mode, direction, false);
				}
				break;
			}
			break;
		}
		case 5: {
			switch (mode) {
			case 0:
				chooseShape(frames, -1, 0, -1, false);

				if (canStartEvent() && isNear(GameScreen.player, 30, true) && GameScreen.player.state != 90) {
					// canStartEvent has reset state once the event and its script ended.
					state = 2;

					if (!busy) {
						switch (kind) {
						case 0: // Chiến hồn
							// With autoFlag set, the player gets 10 energy at once and the npc is
							// marked used. Otherwise a panel opens, but only if dialogId is
							// positive.
							if (GameScreen.player.autoFlag) {
								GameScreen.player.energy += 10;
								GameScreen.showMessage("Đạt được chiến hồn: 10", true, true);
								GameDataLoader.usedObjectKeys.addElement(GameScreen.map.mapId + "," + recordId);
								mode = 19;
							} else {
								if (dialogId > 0) {
									GameState.playScreen.shopPanel = GameDataLoader.getPanel(dialogId);
									GameScreen.selectedRow = 0;
									mode = 1;
								}
							}
							break;
						case 1: // Rewards
							mode = 19;
							// Each row is {kind, id, amount}; kind 3 adds goods (record kind 2), kind 4
							// adds equipment (record kind 1), kind 99 adds gold, others are ignored.
							int len = rewardTable.length;
							for (int i = 0; i < len; ++i) {
								switch (rewardTable[i][0]) {
								case 3:
									GameScreen.player.addRecord(2, rewardTable[i][1], rewardTable[i][2]);
									break;
								case 4:
									GameScreen.player.addRecord(1, rewardTable[i][1], rewardTable[i][2]);
									break;
								case 99: // vàng
									GameScreen.player.gold += rewardTable[i][2];
									GameScreen.showMessage(
											"Đạt được tiền: " + rewardTable[i][2], false, false);
									break;
								}
							}
							// Recording the key marks the npc as used; it then plays mode 19 once.
							GameDataLoader.usedObjectKeys.addElement(GameScreen.map.mapId + "," + recordId);
							chooseShape(frames, 1, 19, -1, false);
							break;
						}
					}
				}

				break;

			case 1: // Hiện đọc thoại
				switch (kind) {
				case 0:
					if (GameState.playScreen.refreshPending) {
						GameDataLoader.usedObjectKeys.addElement(GameScreen.map.mapId + "," + recordId);
						GameState.playScreen.refreshPending = false;

						mode = 19;
					} else {
						if (!isNear(GameScreen.player, 30, true)) {
							mode = 0;
							state = 0;
						}
					}
					break;
				}

				chooseShape(frames, -1, 0, -1, false);
				
				break;

			case 19: {
				// The mode 19 animation is restarted only when there is no shape or the current
				// one is not playing.
				if (currentShape == null || !currentShape.playing) {
					chooseShape(frames, -1, 19, -1, false);
				}
				break;
			}
			}
			break;
		}
		case 6: {
			switch (mode) {
			case 0:
				switch (subType) {
				case 0:
					// Fires only when the target map differs from the current one, so a link into
					// the same map never triggers.
					if (GameScreen.map.mapId != targetId && GameCanvas2.playerControl
							&& isNear(GameScreen.player, 30, false) && GameScreen.player.state != 90) {
						stepScript();

						if (state == 2) {
							// Mode 1 latches until the player leaves the 30 range, so the link
							// fires once per approach.
							mode = 1;
							if (!busy) {
								GameState.playScreen.pendingMapId = targetId;
							}
						}
					}
					break;
				}
				break;

			case 1:
				if (!isNear(GameScreen.player, 30, false)) {
					mode = 0;
					state = 0;
				}
				break;
			}

			chooseShape(frames, -1, 0, -1, false);
			break;
		}
		case 9:
		case 99: {
			switch (mode) {
			case 0:
			case 19:
				chooseShape(frames, -1, mode, direction, false);

				if (GameCanvas2.playerControl && isNear(GameScreen.player, 30, true)
						&& GameScreen.player.state != 90) {
					// With a script to run, the player's head shape is cleared first.
					if (GameScreen.player.headShape != null && secondaryScript != null) {
						GameScreen.player.setHeadShape(0);
						GameScreen.player.headShape = null;
					}
					
					// The script is stepped unless the npc is removed and its script is inactive.
					if (secondaryScript == null || !removed || secondaryScript.active) {
						stepScript();
					}
				}
				break;

			case 90:
				chooseShape(frames, -1, 1, direction, false);
				step(false, 1, true, 3, direction);
				
				if (reachedTarget()) {
					mode = 0;
				}
				break;
				
			case 91:
				// walk while facing the opposite way
				int newDir = 0;

				switch (direction) {
					case 0:
						newDir = 1;
						break;
					case 1:
						newDir = 0;
						break;
					case 2:
						newDir = 3;
						break;
					case 3:
						newDir = 2;
						break;
				}
				
				chooseShape(frames, -1, 1, newDir, false);
				// The step uses the old direction while the shape faces newDir. On arrival,
				// direction becomes newDir; for example, direction 2 walks along 2 while facing 3
				// and ends facing 3.
				step(false, 1, true, 3, direction);
				
				if (reachedTarget()) {
					direction = newDir;
					mode = 0;
				}
				break;

			default:
				if (currentShape != null && currentShape.playing) {
					// Unlike type 1, removal here also resets mode to 0 and refreshes the shape.
					if (nextState < 0 || nextState > 1000) {
						removed = true;
						mode = 0;

						chooseShape(frames, -1, mode, direction, false);
					} else {
						mode = nextState;

						chooseShape(frames, -1, mode, direction, false);
					}

					releaseWaitingScript();
				} else {
					chooseShape(frames, actionLoops, mode, direction, false);
				}
				break;
			}
			break;
		}
		case 7: {
			chooseShape(frames, -1, mode, direction, false);
			break;
		}
		}

		if (headShape != null) {
			headShape.play(-1);
		}

		// Scripts advance after the state machine, so any mode change made this step is seen by
		// them.
		updateScripts();

		// A focused npc pulls the camera toward its position each update.
		if (focused) {
			GameScreen.map.scrollToward(posX, posY, direction);
		}
	}

	/**
	 * For example, newMode 40, loops 2 and nextMode 0 play mode 40 twice. When currentShape then
	 * reports playing, update sets mode 0 and releases the script. A nextMode of -1 removes the
	 * npc instead.
	 */
	public final void startScriptedAction(int newMode, int newDirection, int loops, int nextMode,
			ScriptRunner script) {
		waitingScript = script;
		// A linked script marks the npc locked until releaseWaitingScript.
		locked = (script != null);
		
		mode = newMode;
		direction = newDirection;
		// A loop count of 0 or below becomes -1 (loop forever).
		actionLoops = (loops > 0 ? loops : -1);
		chooseShape(frames, actionLoops, mode, direction, false);
		
		// nextState is set after chooseShape and is read only once the action ends.
		nextState = nextMode;
	}

	/**
	 * Type 1 leaves npcs and types 4 to 7 leave mapNodes; types 9 and 99 are taken out of neither
	 * list.
	 */
	public final void removeFromWorld() {
		switch (type) {
		case 1: {
			GameScreen.npcs.removeElement(this);

			return;
		}
		case 4:
		case 5:
		case 6:
		case 7: {
			GameScreen.mapNodes.removeElement(this);
		}
		}
	}

	/**
	 * Releases each non-null animation and drops the reward table; the frames array is null
	 * afterwards.
	 */
	public final void dispose() {
		rewardTable = null;

		if (frames != null) {
			int len = frames.length;
			for (int i = 0; i < len; ++i) {
				if (frames[i] == null) {
					continue;
				}
				frames[i].release();
				frames[i] = null;
			}
			frames = null;
		}
	}

	/**
	 * Pixel targets become tile coordinates by integer division; for example, with a tile size of
	 * 16, x 100 becomes tile 6. The walk ends when update sees reachedTarget and returns to mode
	 * 0.
	 */
	public final void startScriptedWalk(int x, int y, int facing, ScriptRunner script, boolean lock, int action) {
		waitingScript = script;

		areaX = getTileX();
		areaY = getTileY();
		targetX = (x / GameScreen.map.tileSize);
		targetY = (y / GameScreen.map.tileSize);
		direction = facing;

		switch (action) {
		case 0: // GOTO
			mode = 90;
			// Reassigns the parameter to pick the walking animation, 1.
			action = 1;
			break;
		case 1:
			mode = 91;
			action = 1;
			break;
		// Any other action becomes the mode directly, and its own animation is used.
		default:
			mode = action;
			break;
		}
		
		chooseShape(frames, -1, action, direction, false);
		
		// The lock is applied last, after the walk mode and shape are set.
		locked = lock;
	}

	/**
	 * Replays the current mode and direction with a new loop count.
	 */
	public final void refreshShape(int loops) {
		chooseShape(frames, loops, mode, direction, false);
	}
}
