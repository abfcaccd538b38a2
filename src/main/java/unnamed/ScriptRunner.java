/*
 * Runs one script loaded from a resource as a table of command strings, executing one command per
 * executeNext call. The first char of each string is the opcode, and the chars after it are
 * operands, mostly read as raw char values. Assignment and arithmetic commands carry embedded
 * expressions: evaluate reads them and applyChange writes them against the shared static state on
 * GameScreen, GameDataLoader and the player. pc and compareResult form the interpreter state, with
 * opcode 8 setting compareResult and the jump opcodes 2 to 7 testing it. Commands that start
 * dialogs, walks, effects, timers or transitions set waiting, which halts stepping until it is
 * cleared. Opcode 39 queues entries, and opcode 40 dispatches them together through
 * processPending.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * executeNext is the only synchronized entry point, and the private helpers are called only from
 * it or from each other, so they run under its lock.
 */
public final class ScriptRunner {

    /**
     * Builds the resource path /script/<scriptId>.scr in the constructor and stays readable
     * afterwards.
     */
    public int scriptId;
    /**
     * Index of the next command in commands. Most opcodes advance it by one and jumps set it
     * directly. executeNext wraps it to 0 once it reaches the table length, and reset returns it
     * to 0.
     */
    private int pc = 0;
    /**
     * Absolute command index read from a jump command's char 1; it is read only right after it is
     * written.
     */
    private int jumpTarget;
    /**
     * One decoded string per command. It is null when loading failed or after release, and
     * executeNext treats that as a finished script.
     */
    private String[] commands = null;
    /**
     * While true, executeNext returns without running a command. Blocking opcodes set it, and in
     * this class the constructor, reset and synced entries in processPending clear it; being
     * public, it can also be cleared from outside.
     */
    public boolean waiting;
    /**
     * Set true by every executeNext call on a loaded script, even one that is waiting or finished;
     * cleared by reset and by the null-table path.
     */
    public boolean active;
    /**
     * Set by opcode 99 and by opcode 43 with target 999. Once set, executeNext does nothing until
     * something clears it, as reset does.
     */
    public boolean finished;
    /**
     * Queue of int[7] entries that opcode 39 appends and opcode 40 dispatches and then empties.
     */
    private Vector pending = new Vector();

    /**
     * lhs minus rhs from the last opcode 8; only its sign matters to the jumps. It starts at 0, so
     * before any compare, opcodes 2, 6 and 7 jump while 3, 4 and 5 fall through.
     */
    private int compareResult;

    /**
     * Reads a big-endian short count followed by that many strings from Utils.readString; for
     * scriptId 12 the path is /script/12.scr. A missing resource gives a null stream, so readShort
     * throws NullPointerException; the exception is printed, commands stays null, and executeNext
     * then reports the script finished.
     */
    public ScriptRunner(int scriptId) {
        InputStream in;
        DataInputStream dis;
        short count;
        int i;
        this.scriptId = scriptId;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("/script/");
        stringbuffer.append(scriptId);
        stringbuffer.append(".scr");
        in = getClass().getResourceAsStream(stringbuffer.toString());
        dis = new DataInputStream(in);
        try {
            count = dis.readShort();
            commands = new String[count];
            for (i = 0; i < count; i++) {
                commands[i] = Utils.readString(dis);
            }
            pc = 0;
            this.waiting = false;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the command table and the queue. Afterwards executeNext only reports finished, and
     * pending is null.
     */
    public final void release() {
        commands = null;
        pending.removeAllElements();
        pending = null;
    }

    /**
     * Reads an operand: the first char picks a source and the rest is a decimal number parsed with
     * Integer.parseInt. "L42" gives the literal 42, "R3" gives flags[3], "V3" gives counters[3],
     * and "P0" and "P1" give the player's x and y. Ids past the end of flags or counters, P or H
     * ids without a case, and unknown leading chars all give 0.
     */
    private static int evaluate(String expr) {
        char op;
        int id;
        String argText;
        op = expr.charAt(0);
        argText = expr.substring(1);
        int result = 0;
        switch (op) {
        case 'P':
            id = Integer.parseInt(argText);
            switch (id) {
            case 0:
                result = GameScreen.player.posX;
                break;
            case 1:
                result = GameScreen.player.posY;
                break;
            }
            break;
        // G, W and E read through countRecord with stores 2, 0 and 1. These are the same store
        // numbers applyChange writes for those letters.
        case 'G':
            id = Integer.parseInt(argText);
            result = GameScreen.player.countRecord(2, id, false);
            break;
        case 'W':
            id = Integer.parseInt(argText);
            result = GameScreen.player.countRecord(0, id, true);
            break;
        case 'E':
            id = Integer.parseInt(argText);
            result = GameScreen.player.countRecord(1, id, true);
            // The loop bound comes from equipSlotTypes.length while the elements come from
            // stats.equipment, so equipment must be at least that long. Each matching entry adds 1
            // to the count already read.
            for (int n = 0; n < GameDataLoader.equipSlotTypes.length; n++) {
                NpcData npcData = GameScreen.player.stats.equipment[n];
                if (npcData != null && npcData.id == id) {
                    result++;
                }
            }
            break;
        case 'R':
            id = Integer.parseInt(argText);
            if (id < GameScreen.flags.length) {
                result = GameScreen.flags[id];
            }
            break;
        case 'V':
            id = Integer.parseInt(argText);
            if (id < GameScreen.counters.length) {
                result = GameScreen.counters[id];
            }
            break;
        case 'B':
            id = Integer.parseInt(argText);

            // Returns 1 if the boss id is already in defeatedBossIds, otherwise 0.
            for (int i = 0, n = GameDataLoader.defeatedBossIds.size(); i < n; i++) {
                short bossId = ((Integer) GameDataLoader.defeatedBossIds.elementAt(i))
                        .shortValue();
                if (bossId == id) {
                    result = 1;
                    break;
                }
            }
            break;

        case 'L':
            result = Integer.parseInt(argText);
            break;
        case 'H':
            id = Integer.parseInt(argText);
            switch (id) {
            case 22:
                result = GameScreen.player.gold;
                break;
            case 31:
                result = GameScreen.player.energy;
                break;
            }
            break;
        case '%':
            // percentage of the monster's current stat relative to its maximum
            id = Integer.parseInt(argText);
            // Defaults to 100 when no matching Monster2 is on the map, so a missing target reads
            // as full. Otherwise the monster's stat at the index that indexOfByte finds for byte 4
            // in category2Slots is scaled against the template's stat with integer division: 30 of
            // 120 gives 25.
            result = 100;
            Sprite found;
            if (GameScreen.monsters != null && GameScreen.monsters.size() > 0
                    && (found = GameScreen.findEntity(GameScreen.monsters, id, 2)) != null
                    && found instanceof Monster2 && found.spriteId == id) {
                Monster2 monster = (Monster2) found;
                EnemyData template = GameDataLoader.getEnemy((short) id, false);
                int hpIndex = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte) 4);
                result = monster.stats[hpIndex] * 100 / template.stats[hpIndex];
            }
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Writes value into the target named by expr, using the letter-plus-number form that evaluate
     * reads. opcode is the calling command's char: '\t' (9) sets, '\f' (12) adds and '\r' (13)
     * subtracts, and any other opcode changes nothing. Example: expr "V2", value 5 and opcode '\f'
     * add 5 to counters[2]. Letters with no case here, such as P, L and %, are ignored.
     */
    private static void applyChange(String expr, int value, char opcode) {
        char op = expr.charAt(0);
        String idText = expr.substring(1);
        int id = 0;
        switch (op) {
        // Ids at or past the array length are skipped, the same bound evaluate applies when
        // reading.
        case 'R':
            id = Integer.parseInt(idText);
            if (id < GameScreen.flags.length) {
                switch (opcode) {
                case '\t':
                    GameScreen.flags[id] = value;
                    break;

                case '\f':
                    GameScreen.flags[id] += value;
                    break;

                case '\r':
                    GameScreen.flags[id] -= value;
                    break;
                }
            }
            break;
        case 'V':
            id = Integer.parseInt(idText);
            if (id < GameScreen.counters.length) {
                switch (opcode) {
                case '\t':
                    GameScreen.counters[id] = value;
                    break;

                case '\f':
                    GameScreen.counters[id] += value;
                    break;

                case '\r':
                    GameScreen.counters[id] -= value;
                    break;
                }

            }
            break;
        case 'W':
            id = Integer.parseInt(idText);
            switch (opcode) {
            // A set is done through add or remove because the store only takes deltas, so a
            // negative value is sent to removeRecord as a positive amount.
            case '\t':
                if (value > 0) {
                    GameScreen.player.addRecord(0, id, value);
                } else {
                    GameScreen.player.removeRecord(0, id, -value);
                }
                break;

            case '\f':
                GameScreen.player.addRecord(0, id, value);
                break;

            case '\r':
                GameScreen.player.removeRecord(0, id, value);
                break;
            }
            break;
        case 'E':
            id = Integer.parseInt(idText);
            switch (opcode) {
            case '\t':
                if (value > 0) {
                    GameScreen.player.addRecord(1, id, value);
                } else {
                    GameScreen.player.removeRecord(1, id, -value);
                }
                break;
            case '\f':
                GameScreen.player.addRecord(1, id, value);
                break;
            case '\r':
                GameScreen.player.removeRecord(1, id, value);
                break;
            }
            break;
        // M can only be written; evaluate has no M case, so an expression reading M gives 0.
        case 'M':
            id = Integer.parseInt(idText);
            switch (opcode) {
            case '\t':
                if (value > 0) {
                    GameScreen.player.addRecord(3, id, value);
                } else {
                    GameScreen.player.removeRecord(3, id, -value);
                }
                break;
            case '\f':
                GameScreen.player.addRecord(3, id, value);
                break;
            case '\r':
                GameScreen.player.removeRecord(3, id, value);
                break;
            }
            break;

        case 'G':
            id = Integer.parseInt(idText);
            switch (opcode) {
            case '\t':
                if (value > 0) {
                    GameScreen.player.addRecord(2, id, value);
                } else {
                    GameScreen.player.removeRecord(2, id, -value);
                }
                break;
            // For G, add and subtract always pass 1 to the store and ignore value; set still uses
            // value.
            case '\f':
                GameScreen.player.addRecord(2, id, 1);
                break;
            case '\r':
                GameScreen.player.removeRecord(2, id, 1);
                break;
            }
            break;

        case 'B':
            id = Integer.parseInt(idText);
            // Boss id 0 and below are never added. Only a set with value 1 adds an id, and the
            // membership check below keeps defeatedBossIds free of duplicates.
            if (id <= 0) {
                break;
            }
            switch (opcode) {
            case '\t':
                // No branch removes an id, so a set with value 0 leaves an already recorded boss
                // in place.
                if (GameDataLoader.defeatedBossIds != null && value == 1) {
                    boolean exists = false;
                    for (int i = 0, n = GameDataLoader.defeatedBossIds.size(); i < n; i++) {
                        short bossId = ((Integer) GameDataLoader.defeatedBossIds
                                .elementAt(i)).shortValue();
                        if (bossId == id) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        GameDataLoader.defeatedBossIds
                                .addElement(new Integer(id));
                    }
                }
                break;
            }
            break;

        // Ids 22 and 31 mirror evaluate's reads of gold and energy. Id 21 writes stats.level as a
        // byte, so values wrap: setting 300 stores 44, and += and -= also narrow back to byte.
        // evaluate has no case 21, so reading H21 gives 0.
        case 'H':
            id = Integer.parseInt(idText);
            switch (opcode) {
            case '\t':
                switch (id) {
                case 22:
                    GameScreen.player.gold = value;
                    break;
                case 21:
                    GameScreen.player.stats.level = (byte) value;
                    break;
                case 31:
                    GameScreen.player.energy = value;
                    break;
                }
                break;
            case '\f':
                switch (id) {
                case 22:
                    GameScreen.player.gold += value;
                    break;
                case 21:
                    GameScreen.player.stats.level += value;
                    break;
                case 31:
                    GameScreen.player.energy += value;
                    break;
                }
                break;
            case '\r':
                switch (id) {
                case 22:
                    GameScreen.player.gold -= value;
                    break;
                case 21:
                    GameScreen.player.stats.level -= value;
                    break;
                case 31:
                    GameScreen.player.energy -= value;
                    break;
                }
                break;
            }
            break;
            
        // For 'A', set does nothing, add writes store 1 and subtract writes store 0. Both go
        // through setEquipment, not through an add or remove.
        case 'A':
            
            id = Integer.parseInt(idText);
            switch (opcode) {
            case '\t':
                break;
            case '\f':
                GameScreen.player.setEquipment(1, id, value);
                break;
            case '\r':
                GameScreen.player.setEquipment(0, id, value);
                break;
            }
            break;
        }
    }

    /**
     * Evaluates both operands and combines them by opcode. Opcode 8 stores the difference in
     * compareResult for the jump opcodes. Opcodes 10, 11, 14 and 15 write the sum, difference,
     * product and quotient into flags[0] to flags[3], which later expressions read back as R0 to
     * R3. Example: "L7" and "L2" give compareResult 5 under opcode 8 and flags[3] = 3 under opcode
     * 15, since integer division truncates.
     */
    private void applyBinary(String left, String right, char opcode) {
        int lhs = evaluate(left);
        int rhs = evaluate(right);

        switch (opcode) {
        case 8:
            compareResult = lhs - rhs;
            break;
        case 10:
            GameScreen.flags[0] = lhs + rhs;
            break;
        case 11:
            GameScreen.flags[1] = lhs - rhs;
            // The difference is clamped at 0: "L2" minus "L7" stores 0 rather than -5.
            if (GameScreen.flags[1] < 0) {
                GameScreen.flags[1] = 0;
            }
            break;
        case 14:
            GameScreen.flags[2] = lhs * rhs;
            break;
        case 15:
            GameScreen.flags[3] = lhs / rhs;
            break;
        }
    }

    /**
     * Moves a sprite only when both coordinates are positive, so 0 in either keeps its position
     * while the direction still changes. refreshShape(-1) restarts its animation.
     */
    private static void placeSprite(Vector list, int id, int x, int y,
            int direction, int findMode) {
        // findMode is passed straight to findEntity: callers use 1 for type 2 targets, 2 for
        // monsters and 0 for type 6 targets.
        Sprite sprite = GameScreen.findEntity(list, id, findMode);
        if (sprite != null) {
            if (x > 0 && y > 0) {
                sprite.posX = x;
                sprite.posY = y;
            }
            sprite.direction = direction;
            sprite.refreshShape(-1);
        }
    }

    /**
     * kind picks the kind of target; hidden is written to its removed field (or to the panel's
     * hidden flag for kind 5). Panel id 0 is ignored.
     */
    private static void setHidden(int kind, int targetId, boolean hidden) {
        int size;
        int n;
        Sprite sprite;
        switch (kind) {
        case 1:
            GameScreen.player.removed = hidden;
            break;
        case 2:
            // Kind 2 uses find mode 1 and kind 6 uses mode 0, matching how other opcodes address
            // type 2 and type 6 targets.
            sprite = GameScreen.findEntity(GameScreen.npcs, targetId, 1);
            if (sprite != null) {
                sprite.removed = hidden;
            }
            break;
        case 5:
            switch (targetId) {
            case 0:
                break;
            default:
                GameDataLoader.setPanelHidden(targetId, hidden);
            }
            break;
        case 6:
            // Kind 6 looks in npcs first and falls back to mapNodes.
            sprite = GameScreen.findEntity(GameScreen.npcs, targetId, 0);
            if (sprite == null) {
                sprite = GameScreen.findEntity(GameScreen.mapNodes, targetId, 0);
            }
            if (sprite != null) {
                sprite.removed = hidden;
            }
            break;
        case 4:
            // Kind 4 changes every Monster2 whose template.enemyId equals targetId, so several
            // monsters sharing that id all change together.
            n = GameScreen.monsters.size();
            for (int j = 0; j < n; j++) {
                sprite = (Sprite) GameScreen.monsters.elementAt(j);
                if (sprite instanceof Monster2) {
                    Monster2 boss = (Monster2) sprite;
                    if (targetId == boss.template.enemyId) {
                        boss.removed = hidden;
                    }
                }
            }
            break;
        case 3:
            // Kind 3 ignores targetId and marks every plain Monster in the list.
            for (n = 0, size = GameScreen.monsters.size(); n < size; n++) {
                sprite = (Sprite) GameScreen.monsters.elementAt(n);
                if (sprite instanceof Monster) {
                    Monster monster = (Monster) sprite;
                    monster.removed = hidden;
                }
            }
            break;
        }
    }

    /**
     * Clears focused on the player and on every sprite in npcs and monsters. mapNodes is not
     * visited. Opcode 37 calls this before a camera pan.
     */
    private static void clearFocus() {
        GameScreen.player.focused = false;
        for (int n = 0, size = GameScreen.npcs.size(); n < size; n++) {
            Sprite event = (Sprite) GameScreen.npcs.elementAt(n);
            event.focused = false;
        }
        for (int n = 0, size = GameScreen.monsters.size(); n < size; n++) {
            ((Sprite) GameScreen.monsters.elementAt(n)).focused = false;
        }
    }

    /**
     * Dispatches every queued entry (built by opcode 39) in order, then empties the queue. Only
     * the entry at syncedIndex runs with synced set, so only that one clears waiting or reports back
     * to this script.
     */
    private void processPending(int syncedIndex) {
        int n = 0;
        int size = pending.size(); 
        boolean synced;
        while (n < size) {
            if (n != syncedIndex) {
                synced = false;
            } else {
                synced = true;
            }
            // Layout as copied by opcode 39: [0] group, [1] subtype, then operands [2] to [6],
            // whose use depends on the group.
            int[] entry = (int[]) pending.elementAt(n);
            int group = entry[0];
            switch (group) {
            // Group 0 starts walks: subtype 1 is the player, 2 an npc found with mode 1, 3 and 4 a
            // monster found with mode 2, and 6 an npc found with mode 0. [3] and [4] are the
            // destination, [5] the direction and [6] the walk mode, as in opcode 41.
            case 0:
                switch (entry[1]) {
                case 1:
                    GameScreen.player.startScriptedWalk(entry[3], entry[4], entry[5],
                            this, synced, entry[6]);
                    break;
                case 2:
                {
                    Sprite target = GameScreen.findEntity(GameScreen.npcs,
                            entry[2], 1);
                    if (target != null) {
                        target.startScriptedWalk(entry[3], entry[4], entry[5], this,
                                synced, entry[6]);
                    }
                    break;
                }
                case 3:
                case 4:
                {
                    Sprite target = GameScreen.findEntity(GameScreen.monsters,
                            entry[2], 2);
                    if (target != null) {
                        target.startScriptedWalk(entry[3], entry[4], entry[5], this,
                                synced, entry[6]);
                    }
                    break;
                }
                case 6:
                {
                    Sprite target = GameScreen.findEntity(GameScreen.npcs,
                            entry[2], 0);
                    if (target != null) {
                        target.startScriptedWalk(entry[3], entry[4], entry[5], this,
                                synced, entry[6]);
                    }
                    break;
                }
                }
                break;
            // Group 2 completes at once, so its synced entry clears waiting right away. Subtype 2
            // stores [5] in queuedAction, 1 opens a menu with [3] to [5], and 4 and 5 start a
            // shake or a flash with [2].
            case 2:
                switch (entry[1]) {
                case 2:
                    GameCanvas2.queuedAction = entry[5];
                    if (synced) {
                        waiting = false;
                    }
                    break;
                case 1:
                    GameScreen.openMenu(entry[3], entry[4], entry[5]);
                    if (synced) {
                        waiting = false;
                    }
                    break;
                case 4:
                    GameState.startShake(entry[2]);
                    if (synced) {
                        waiting = false;
                    }
                    break;
                case 5:
                    GameState.startFlash(entry[2]);
                    if (synced) {
                        waiting = false;
                    }
                    break;
                }
                break;
            // Maps subtypes onto setQuestStep codes. Subtype 1 passes 1 and [2] to [4]; 2 passes 2
            // or 9 depending on [5]; 3 picks code 6, 3 or 5 or a queuedAction write by [2]; 4
            // passes 7; and 5 passes 8.
            case 3:
                switch (entry[1]) {
                case 2:
                    switch (entry[5]) {
                    case 1:
                        GameScreen.player.setQuestStep(entry[1], entry[2], entry[3], 0,
                                this, synced);
                        break;
                    case 0:
                        GameScreen.player.setQuestStep(9, entry[2], entry[3], 0,
                                this, synced);
                        break;
                    }
                    break;
                case 3:
                    switch (entry[2]) {
                    case 9:
                        GameScreen.player
                                .setQuestStep(6, 0, 0, 0, this, synced);
                        break;
                    case 1:
                        // Unlike the other branches, this sets waiting whether or not the entry is
                        // synced.
                        waiting = true;
                        GameScreen.player.setQuestStep(3, entry[3], entry[4], 0,
                                this, synced);
                        break;
                    case 3:
                        GameCanvas2.queuedAction = entry[3];
                        if (synced) {
                            waiting = false;
                        }
                        break;
                    case 7:
                        GameScreen.player
                                .setQuestStep(5, 0, 0, 0, this, synced);
                        break;
                    }
                    break;
                case 1:
                    GameScreen.player.setQuestStep(entry[1], entry[2], entry[3], entry[4],
                            this, synced);
                    break;
                case 4:
                    GameScreen.player.setQuestStep(7, 0, 0, 0, this, synced);
                    break;
                case 5:
                    GameScreen.player.setQuestStep(8, 0, 0, 0, this, synced);
                    break;
                }
                break;
            // Group 1 spawns an effect from sprite [2] at ([3], [4]), and an animation [1] of 0
            // plays with -1. The synced entry goes on layer 0, the same layer on which opcode 42
            // waits, and the others go on layer 1. [6] becomes the effect's mode.
            case 1:
                Effect effect = new Effect();
                effect.sprite = GameDataLoader.getSprite(
                        (short) entry[2], true);
                if (entry[1] == 0) {
                    effect.sprite.play(-1);
                } else {
                    effect.sprite.play(entry[1]);
                }
                effect.posX = entry[3];
                effect.posY = entry[4];
                if (synced) {
                    effect.layer = 0;
                } else {
                    effect.layer = 1;
                }
                effect.waitingScript = this;
                effect.mode = entry[6];
                GameScreen.effects.addElement(effect);
                GameState.playScreen.addActor(true, effect);
                break;
            // Group 4 starts a timer of [1] bound to this runner; the synced flag is not used
            // here.
            case 4:
                GameState.playScreen.setTimer(entry[1], this);
                break;
            }

            n++;
        }

        // The queue is emptied even when a target was not found, so a later opcode 40 never
        // replays these entries.
        pending.removeAllElements();
    }

    /**
     * Rewinds to the first command and clears the three status flags so the script can run again.
     * pending, compareResult and the loaded commands are kept.
     */
    public final void reset() {
        this.active = false;
        this.finished = false;
        this.waiting = false;
        this.pc = 0;
    }
    
    /**
     * Runs at most one command per call, chosen by the first char of commands[pc]. Most branches
     * advance pc by one, jumps replace it, and opcode 99 leaves it. An opcode with no case here
     * changes nothing, not even pc, so the same command is met again on the next call.
     */
    public final synchronized void executeNext() {
        if (this.commands == null) {
            this.active = false;
            this.finished = true;
            return;
        }
        // Wraps past the end: with 10 commands and pc 10 the next command is commands[0], so a
        // script without opcode 99 loops.
        if (this.pc >= this.commands.length) {
            this.pc = 0;
        }

        // active is set before the waiting and finished checks, so a blocked or finished script
        // still reports as active.
        this.active = true;
        if (this.waiting) {
            return;
        }
        if (this.finished) {
            return;
        }

        String cmdStr = this.commands[this.pc];
        char cmd = cmdStr.charAt(0); 
        
        switch (cmd) {
        // Dialog: char 1 is the dialog type and the text starts at char 3. pc is advanced before
        // waiting, so the next run continues after this command.
        case 21:
        {
            char dialogType = cmdStr.charAt(1);
            cmdStr.charAt(2);
            String text = cmdStr.substring(3);
            GameState.playScreen.showDialog(text, dialogType, 1, this);
            waiting = true;
            pc++;
            break;
        }

        // Chat line: chars 1 to 3 are the side, portrait id and frame, and the text starts at char
        // 5. It waits like opcode 21.
        case 20:
        {
            char side = cmdStr.charAt(1);
            char portraitId = cmdStr.charAt(2);
            char portraitFrame = cmdStr.charAt(3); 
            cmdStr.charAt(4); 
            String text = cmdStr.substring(5);

            GameState.playScreen.showChat(side, portraitId, portraitFrame, text, this);

            waiting = true;
            pc++;
            break;
        }

        // Char 1 is the kind passed to setHidden and char 2 the id; opcode 31 passes hidden false
        // and opcode 32 passes true.
        case 31:
        {
            char target = cmdStr.charAt(1); 
            setHidden(target, cmdStr.charAt(2), false);
            pc++;
            break;
        }

        case 32:
        {
            char target = cmdStr.charAt(1); 
            setHidden(target, cmdStr.charAt(2), true);

            pc++;
            break;
        }

        case 9:
        case 12:
        case 13:
        {
            // second char holds the length of the target expression
            char nameLength = cmdStr.charAt(1); 
            // After the length n, chars 2 to n+1 are the target, one char is skipped, and the
            // value expression runs to the end. For the chars op, 2, 'R', '5', any, 'L', '1', '0',
            // applyChange receives "R5" and 10, and cmd decides whether it sets, adds or
            // subtracts.
            applyChange(cmdStr.substring(2, nameLength + 2),
                    evaluate(cmdStr.substring(nameLength + 3)), cmd); 
            pc++;
            break;
        }

        case 8:
        case 10:
        case 11:
        case 14:
        case 15:
        {
            // second char holds the length of the left operand
            char leftLength = cmdStr.charAt(1);
            // Same layout as opcodes 9, 12 and 13, but both sides go to applyBinary as text and
            // are evaluated there.
            applyBinary(cmdStr.substring(2, leftLength + 2),
                    cmdStr.substring(leftLength + 3), cmd);
            pc++;
            break;
        }

        case 23:
        {
            // Task setup record kept in taskGoals: [0] task id, [4] index of the counter that
            // is reset to 0 here, and the other fields are stored as given.
            int setup[] = new int[8];
            setup[0] = cmdStr.charAt(1); // task id
            setup[1] = cmdStr.charAt(2);
            setup[2] = cmdStr.charAt(3);
            setup[3] = cmdStr.charAt(4);
            setup[4] = cmdStr.charAt(5); // counter index
            setup[5] = cmdStr.charAt(6);
            setup[6] = cmdStr.charAt(7);
            setup[7] = cmdStr.charAt(8);
            GameScreen.taskGoals.addElement(setup);
            GameScreen.counters[setup[4]] = 0;
            // Only the first task with a matching id is started and shown. When none matches, the
            // setup is still recorded but the script does not wait.
            for (int i = 0, n = GameDataLoader.tasks.length; i < n; i++) {
                if (GameDataLoader.tasks[i].id == setup[0]) {
                    GameDataLoader.tasks[i].state = 1;
                    GameState.playScreen.showDialog(GameDataLoader.tasks[i].description, 2, 1, this);
                    waiting = true;
                    break;
                }
            }
            pc++;
            break;
        }

        // Ends the task in char 1. It removes the first goal record with that id from taskGoals
        // and sets the first matching task's state to 2, the counterpart of the state 1 set by
        // opcode 23. Unknown ids are passed over.
        case 24:
        {
            int taskId = cmdStr.charAt(1); 
            int count = GameScreen.taskGoals.size();
            for (int n = 0; n < count; n++) {
                int goal[] = (int[]) GameScreen.taskGoals.elementAt(n);
                if (goal[0] == taskId) {
                    GameScreen.taskGoals.removeElement(goal);
                    break;
                }
            }
            for (int i = 0, n = GameDataLoader.tasks.length; i < n; i++) {
                if (GameDataLoader.tasks[i].id == taskId) {
                    GameDataLoader.tasks[i].state = 2;
                    break;
                }
            }
            pc++;
            break;
        }

        // Opcodes 4 to 7 jump to the absolute index in char 1 when compareResult is greater, less,
        // less or equal, or greater or equal, and otherwise fall through. With compareResult -3,
        // opcodes 5 and 6 jump while 4 and 7 go on to pc+1.
        case 4:
            jumpTarget = cmdStr.charAt(1);
            if (compareResult > 0) {
                pc = jumpTarget;
            } else {
                pc++;
            }
            break;

        case 5:
            jumpTarget = cmdStr.charAt(1);
            if (compareResult < 0) {
                pc = jumpTarget;
            } else {
                pc++;
            }
            break;

        case 6:
            jumpTarget = cmdStr.charAt(1);
            if (compareResult <= 0) {
                pc = jumpTarget;
            } else {
                pc++;
            }
            break;

        case 7:
            jumpTarget = cmdStr.charAt(1);
            if (compareResult >= 0) {
                pc = jumpTarget;
            } else {
                pc++;
            }
            break;

        // Places a target; chars 1 to 5 are the target type, id, x, y and direction.
        case 30:
        {
            char targetType = cmdStr.charAt(1);
            char targetId = cmdStr.charAt(2);
            char x = cmdStr.charAt(3); 
            char y = cmdStr.charAt(4); 
            char direction = cmdStr.charAt(5);
            // Target types used by opcodes 30, 34, 35 and 47: 1 is the player, 2 an npc found with
            // mode 1, 3 every monster filterByEnemyId returns, 4 one monster found with mode 2,
            // and 6 an npc found with mode 0.
            switch (targetType) {
            case 2:
                placeSprite(GameScreen.npcs, targetId, x, y, direction, 1);
                break;
            case 3:
                Vector group = GameScreen.filterByEnemyId(
                        GameScreen.monsters, targetId);
                if (group != null && group.size() > 0) {
                    for (int i = 0; i < group.size(); i++) {
                        Sprite member = (Sprite) group.elementAt(i);
                        if (member != null) {
                            // Same rule as placeSprite: a coordinate of 0 keeps the current
                            // position.
                            if (x > 0 && y > 0) {
                                member.posX = x;
                                member.posY = y;
                            }
                            member.direction = direction;
                            member.refreshShape(-1);
                        }
                    }

                    // Empties the vector returned by filterByEnemyId after use.
                    group.removeAllElements();
                }
                break;
            case 1:
                // Skills are cleared only when it actually moves. The facing is applied in
                // every case, though directions above 3 leave direction unchanged.
                if (x > 0 && y > 0) {
                    GameScreen.player.posX = x;
                    GameScreen.player.posY = y;
                    GameScreen.player.clearProjectiles();
                    GameScreen.player.clearSkill();
                }
                switch (direction) {
                case 0:
                case 1:
                    GameScreen.player.direction = direction;
                    break;
                case 2:
                    GameScreen.player.direction = direction;
                    GameScreen.player.sideFacing = direction;
                    break;
                case 3:
                    GameScreen.player.direction = direction;
                    GameScreen.player.sideFacing = direction;
                    break;
                default:
                    break;
                }

                GameScreen.player.refreshAnimation();

                break;
            case 4:
                placeSprite(GameScreen.monsters, targetId, x, y, direction, 2);
                break;
            case 6:
                placeSprite(GameScreen.npcs, targetId, x, y, direction, 0);
                break;
            }

            // addActor is called with null after any placement, including when no target was
            // found.
            GameState.playScreen.addActor(true, null);

            pc++;
            break;
        }

        // Spawns from template char 2 at chars 3 and 4 facing char 5. Kind 4 adds a Monster2 to
        // monsters, and any other kind adds an Npc to npcs.
        case 33:
        {
            char kind = cmdStr.charAt(1);
            char templateId = cmdStr.charAt(2);
            char x = cmdStr.charAt(3);
            char y = cmdStr.charAt(4);
            char direction = cmdStr.charAt(5);
            switch (kind) {
            case 4:
            {
                Monster2 monster = new Monster2(templateId);
                monster.posX = x;
                monster.posY = y;
                monster.direction = direction;
                GameScreen.monsters.addElement(monster);
                GameState.playScreen.addActor(true, monster);
                break;
            }
            default:
            {
                Npc npc = new Npc(templateId);
                npc.posX = x;
                npc.posY = y;
                npc.direction = direction;
                // Spawned npcs get type 99 and a recordId taken from the map counter after it is
                // incremented. With entityCounter 7, the new npc and the counter both become 8.
                npc.type = 99;
                GameScreen.map.entityCounter++;
                npc.recordId = GameScreen.map.entityCounter;
                GameScreen.npcs.addElement(npc);
                GameState.playScreen.addActor(true, npc);
                break;
            }
            }
            pc++;
            break;
        }

        // Sets the head shape from char 3 on the target chosen by type and id, using the same type
        // numbering as opcode 30.
        case 35:
        {
            char targetType = cmdStr.charAt(1);
            char targetId = cmdStr.charAt(2);
            char shape = cmdStr.charAt(3); 
            switch (targetType) {
            case 1:
                GameScreen.player.setHeadShape(shape);
                break;
            case 6:
                Sprite npc = GameScreen.findEntity(
                        GameScreen.npcs, targetId, 0);
                if (npc != null) {
                    npc.setHeadShape(shape);
                }
                break;
            case 3:
                Vector group = GameScreen.filterByEnemyId(
                        GameScreen.monsters, targetId);
                if (group != null
                        && group.size() > 0) {
                    for (int i = 0; i < group.size(); i++) {
                        Sprite member = (Sprite) group.elementAt(i);
                        if (member != null) {
                            member.setHeadShape(shape);
                        }
                    }
                    group.removeAllElements();
                }
                break;
            case 4:
                Sprite boss = GameScreen.findEntity(GameScreen.monsters,
                        targetId, 2);
                if (boss != null) {
                    boss.setHeadShape(shape);
                }
                break;
            case 2:
                Sprite spawned = GameScreen.findEntity(
                        GameScreen.npcs, targetId, 1);
                if (spawned != null) {
                    spawned.setHeadShape(shape);
                }
                break;
            }
            pc++;
            break;
        }

        // Removes the target from its own list and from entities and disposes it. A rebuild is
        // requested only when something was actually removed.
        case 34:
        {
            char targetType = cmdStr.charAt(1);
            char targetId = cmdStr.charAt(2);
            switch (targetType) {
            case 6:
                Sprite npc = GameScreen.findEntity(
                        GameScreen.npcs, targetId, 0);
                if (npc != null) {
                    GameScreen.npcs.removeElement(npc);
                    GameScreen.entities.removeElement(npc);
                    npc.dispose();
                    GameState.playScreen.needsRebuild = true;
                }
                break;
            case 4:
                Sprite boss = GameScreen.findEntity(GameScreen.monsters,
                        targetId, 2);
                if (boss != null) {
                    GameScreen.monsters.removeElement(boss);
                    GameScreen.entities.removeElement(boss);
                    boss.dispose();
                    GameState.playScreen.needsRebuild = true;
                }
                break;
            case 3:
                Vector group = GameScreen.filterByEnemyId(
                        GameScreen.monsters, targetId);
                if (group != null
                        && group.size() > 0) {
                    // Each member is removed from monsters and entities, but the group is iterated,
                    // so removing from the source lists does not skip anyone.
                    for (int i = 0; i < group.size(); i++) {
                        Sprite member = (Sprite) group
                                .elementAt(i);
                        GameScreen.monsters.removeElement(member);
                        GameScreen.entities.removeElement(member);
                        member.dispose();
                    }

                    group.removeAllElements();
                    GameState.playScreen.needsRebuild = true;
                }
                break;
            case 2:
                Sprite spawned = GameScreen.findEntity(GameScreen.npcs,
                        targetId, 1);
                if (spawned != null) {
                    GameScreen.npcs.removeElement(spawned);
                    GameScreen.entities.removeElement(spawned);
                    spawned.dispose();
                    GameState.playScreen.needsRebuild = true;
                }
                break;
            }
            pc++;
            break;
        }

        // Opcode 0 only advances.
        case 0:
            this.pc++;
            break;

        // Unconditional jump to the absolute index in char 1.
        case 1:
            this.pc = cmdStr.charAt(1);
            break;

        // Opcode 2 jumps when the last compare was equal and opcode 3 when it was not; comparing
        // L4 with L4 gives 0, so opcode 2 jumps.
        case 2:
            jumpTarget = cmdStr.charAt(1);
            if (compareResult == 0) {
                this.pc = jumpTarget;
            } else {
                this.pc++;
            }
            break;

        case 3:
            jumpTarget = cmdStr.charAt(1);
            if (compareResult != 0) {
                this.pc = jumpTarget;
            } else {
                this.pc++;
            }
            break;

        // Copies chars 1 to 7 into one queued entry without running anything. Entries build up
        // until the next opcode 40.
        case 39:
        {
            int[] setup = new int[7];
            for (int i = 0; i < 7; i++) {
                setup[i] = cmdStr.charAt(i + 1);
            }
            pending.addElement(setup);

            this.pc++;
            break;
        }

        // waiting is set before dispatch so the synced entry can clear it during processPending.
        // If the index matches no entry, nothing clears it here.
        case 40:
            this.waiting = true;
            processPending(cmdStr.charAt(1));

            this.pc++;

            break;

        // Immediate form of a group 0 walk: chars 1 to 6 are the target type, id, x, y, direction
        // and mode, and the walker is always synced. Here types 3 and 4 both look up a single
        // monster with mode 2.
        case 41:
        {
            char targetType = cmdStr.charAt(1); 
            char targetId = cmdStr.charAt(2);
            char targetX = cmdStr.charAt(3); 
            char targetY = cmdStr.charAt(4); 
            char direction = cmdStr.charAt(5); 
            char mode = cmdStr.charAt(6);
            switch (targetType) {
            case 1:
                GameScreen.player.startScriptedWalk(targetX, targetY, direction, this, true,
                        mode);
                break;
            case 4:
            case 3:
                Sprite boss = GameScreen.findEntity(
                        GameScreen.monsters, targetId, 2);
                if (boss != null) {
                    boss
                            .startScriptedWalk(targetX, targetY, direction, this, true,
                                    mode);
                }
                break;
            case 6:
                Sprite npc = GameScreen.findEntity(
                        GameScreen.npcs, targetId, 0);
                if (npc != null) {
                    npc.startScriptedWalk(targetX, targetY, direction, this, true, mode);
                }
                break;
            case 2:
                Sprite spawned = GameScreen.findEntity(
                        GameScreen.npcs, targetId, 1);
                if (spawned != null) {
                    spawned.startScriptedWalk(targetX, targetY, direction, this, true, mode);
                }
                break;
            }
            this.waiting = true;
            pc++;
            break;
        }

        // Char 1 is the animation (0 plays with -1), 2 the sprite id, 3 and 4 the position, 5 the
        // layer and 6 the mode. Only layer 0 makes the script wait.
        case 42:
        {
            char frame = cmdStr.charAt(1); 
            char spriteId = cmdStr.charAt(2);
            char x = cmdStr.charAt(3);
            char y = cmdStr.charAt(4);
            char layer = cmdStr.charAt(5);
            Effect visualFx = new Effect();
            visualFx.sprite = GameDataLoader.getSprite(
                    (short) spriteId, true);
            if (frame == 0) {
                visualFx.sprite.playRepeated(-1, -1);
            } else {
                visualFx.sprite.playRepeated(frame, -1);
            }
            visualFx.posX = x;
            visualFx.posY = y;
            visualFx.layer = layer;
            visualFx.waitingScript = this;
            visualFx.mode = cmdStr.charAt(6);
            GameScreen.effects.addElement(visualFx);
            GameState.playScreen.addActor(true, visualFx);
            if (layer == 0) {
                this.waiting = true;
            }
            pc++;
            break;
        }

        // Char 1 picks the target and char 2 the value. Target 0 sets the player's state; 999
        // restores control, ends the script and switches to screen 31; and 1002 locks input for
        // value 0 and unlocks it for 1. Any other target names a mapNodes entry whose busy flag is
        // set for value 0 and cleared otherwise.
        case 43:
        {
            char target = cmdStr.charAt(1);
            char value = cmdStr.charAt(2);
            switch (target) {
            case 0:
                GameScreen.player.setCurrentState(value);
                break;
            case 999:
                GameCanvas2.playerControl = true;
                finished = true;
                GameState.setScreen(31);
                break;
            // Each 1002 branch advances pc and returns, skipping the shared pc++ below, so pc
            // still moves by exactly one.
            case 1002:
                switch (value) {
                case 0: 
                    GameScreen.inputLocked = true;
                    pc++;
                    return;

                case 1:
                    GameScreen.inputLocked = false;
                    pc++;
                    return;

                default:
                    pc++;
                    return;
                }
            default:
                // The cast assumes any match found in mapNodes is an Npc, and throws
                // ClassCastException otherwise.
                Npc npc = (Npc) GameScreen.findEntity(
                        GameScreen.mapNodes, target, 0);
                if (npc != null) {
                    switch (value) {
                    case 0:
                        npc.busy = true;
                        break;
                    default:
                        npc.busy = false;
                        break;
                    }

                }
                break;
            }
            pc++;
            break;
        }

        // Starts a transition with kind, opening and bar height from chars 1 to 3, then waits.
        case 44:
        {
            char kind = cmdStr.charAt(1);
            char opening = cmdStr.charAt(2);
            char barHeight = cmdStr.charAt(3); 
            cmdStr.charAt(4);
            GameState.playScreen.startTransition(this, kind, opening, barHeight);
            this.waiting = true;
            pc++;
            break;
        }

        // Only kind 5 is handled, passing char 2 to finishEffect; other kinds just advance.
        case 45:
        {
            char kind = cmdStr.charAt(1);
            char value = cmdStr.charAt(2); 
            switch (kind) {
            case 5:
                GameScreen.finishEffect(value);
                break;
            }
            pc++;
            break;
        }

        // Mode 1 mounts and mode 0 dismounts, each only when riding is not already in that state,
        // so a repeat neither resets moveCount nor blinks again. Modes 3 and 4 set and clear
        // cannotMount.
        case 46:
        {
            char mode = cmdStr.charAt(1);
            switch (mode) {
            case 1:
                if (!GameScreen.player.stats.riding) {
                    GameScreen.player.moveCount = 0;
                    GameScreen.player.stats.riding = true;
                    GameScreen.player.refreshShape(-1);
                    GameState.playScreen.startBlink();
                }
                break;
            case 0:
                if (GameScreen.player.stats.riding) {
                    GameScreen.player.moveCount = 0;
                    GameScreen.player.stats.riding = false;
                    GameScreen.player.refreshShape(-1);
                    GameState.playScreen.startBlink();
                }
                break;
            case 3:
                GameScreen.player.cannotMount = true;
                break;
            case 4:
                GameScreen.player.cannotMount = false;
                break;
            }
            pc++;
            break;
        }

        case 47:
        {
            char targetType = cmdStr.charAt(1);
            char targetId = cmdStr.charAt(2);
            char state = cmdStr.charAt(3);
            char direction = cmdStr.charAt(4);
            char loops = cmdStr.charAt(5);
            char nextState = cmdStr.charAt(6);
            char wait = cmdStr.charAt(7);
            // A loop count of 0 forces nextState and wait to 0, so the command never blocks.
            if (loops <= 0) {
                nextState = 0;
                wait = 0;
            }
            // With wait nonzero each target receives this runner and the script waits below; with
            // wait 0 it receives null.
            switch (targetType) {
            case 1:
                if (wait == 0) {
                    GameScreen.player.startScriptedAction(state, direction, loops, nextState, null);
                    break;
                }
                GameScreen.player.startScriptedAction(state, direction, loops, nextState, this);
                break;
            case 2:
                Sprite spawned = GameScreen.findEntity(GameScreen.npcs,
                        targetId, 1);
                if (spawned != null) {
                    if (wait == 0) {
                        spawned.startScriptedAction(state, direction, loops, nextState, null);
                        break;
                    }
                    spawned.startScriptedAction(state, direction, loops, nextState, this);
                }
                break;
            case 3:
                Vector group = GameScreen.filterByEnemyId(GameScreen.monsters,
                        targetId);
                if (group != null && group.size() > 0) {
                    for (int i = 0; i < group.size(); i++) {
                        Sprite member = (Sprite) group.elementAt(i);
                        if (member != null) {
                            if (wait == 0) {
                                member.startScriptedAction(state, direction, loops, nextState, null);
                            } else {
                                member.startScriptedAction(state, direction, loops, nextState, this);
                            }
                        }
                    }

                    group.removeAllElements();
                }
                break;
            case 4:
                Sprite boss = GameScreen.findEntity(GameScreen.monsters,
                        targetId, 2);
                if (boss != null) {
                    if (wait == 0) {
                        boss.startScriptedAction(state, direction, loops, nextState, null);
                        break;
                    }
                    boss.startScriptedAction(state, direction, loops, nextState, this);
                }
                break;
            case 6:
                Sprite npc = GameScreen.findEntity(GameScreen.npcs,
                        targetId, 0);
                if (npc != null) {
                    if (wait == 0) {
                        npc.startScriptedAction(state, direction, loops, nextState, null);
                        break;
                    }
                    npc.startScriptedAction(state, direction, loops, nextState, this);
                }
                break;
            }
            if (wait != 0) {
                waiting = true;
            }
            pc++;
            break;
        }

        // Sets active from char 3, where nonzero means true. Type 3 matches Monster instances by
        // spriteId rather than through filterByEnemyId, and type 4 takes one Monster2 found with
        // mode 2.
        case 48:
        {
            char targetType = cmdStr.charAt(1);
            char targetId = cmdStr.charAt(2);
            char value = cmdStr.charAt(3);
            switch (targetType) {
            case 3:
                for (int i = 0, n = GameScreen.monsters.size(); i < n; i++) {
                    Sprite member = (Sprite) GameScreen.monsters.elementAt(i);
                    if (member instanceof Monster
                            && member.spriteId == targetId) {
                        member.active = value != 0;
                    }
                }
                break;
            case 4:
                Sprite boss = GameScreen.findEntity(GameScreen.monsters,
                        targetId, 2);
                if (boss != null && boss instanceof Monster2) {
                    boss.active = value != 0;
                }
                break;
            }
            pc++;
            break;
        }

        // Mode 0 removes player control and clears the skill, 1 restores control with menuState 0,
        // 98 and 99 set and clear saveLocked, and any other mode is stored as menuState.
        case 49:
        {
            char mode = cmdStr.charAt(1);
            switch (mode) {
            case 0:
                GameCanvas2.playerControl = false;
                GameScreen.player.clearSkill();
                break;
            case 1:
                GameCanvas2.playerControl = true;
                GameCanvas2.menuState = 0;
                break;
            case 98:
                GameScreen.saveLocked = true;
                break;
            case 99:
                GameScreen.saveLocked = false;
                break;
            default:
                GameCanvas2.menuState = mode;
                break;
            }
            pc++;
            break;
        }

        // Prints the action type, hands it and this runner to the screen manager, then waits.
        case 52:
        {
            char type = cmdStr.charAt(1);
            System.out.println(new StringBuffer().append("type=")
                    .append((int) type).toString());
            GameState.screenManager.onAction(type, this);
            waiting = true;
            pc++;
            break;
        }

        // Ends the script without advancing pc; later calls return early until finished is
        // cleared, and reset also rewinds pc to 0.
        case 99:
            finished = true;
            break;

        // Stores the current map id, char 1 as the choice parameter and this runner on the play
        // screen, raises savePromptPending and waits.
        case 36:
            GameState.playScreen.mapId = GameScreen.map.mapId;
            GameState.playScreen.choiceParam = cmdStr.charAt(1);
            GameState.playScreen.savePromptScript = this;
            GameState.playScreen.savePromptPending = true;
            waiting = true;
            pc++;
            break;

        // Chars 1 to 3 are the pan mode and target x and y, passed with this runner to
        // startCameraPan.
        case 37:
        {
            char mode = cmdStr.charAt(1); 
            char x = cmdStr.charAt(2); 
            char y = cmdStr.charAt(3); 
            // Focus is cleared on all sprites before the wait begins.
            clearFocus();
            GameState.playScreen.startCameraPan(mode, x, y, this);
            waiting = true;
            pc++;
            break;
        }

        // Waits on a timer of char 1 ticks; group 4 in processPending starts the same kind of
        // timer without waiting itself.
        case 38:
        {
            char duration = cmdStr.charAt(1);
            GameState.playScreen.setTimer(duration, this);
            waiting = true;
            pc++;
            break;
        }
        }
    }
}
