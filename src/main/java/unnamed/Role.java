/*
 * Holds one playable character's level, experience and stats, read from /role/<id>.bin and from
 * level-range files /role/<id>_<n>.bin. The constructor reads the level ranges, starting equipment
 * and animations. reset or addLevels then copies the level's base values into stats, and
 * refreshStats adds growth, durable equipment and a ridden mount to give totalStats and
 * displayStats. addExperience carries surplus experience through several level-ups. statTable
 * caches one range file and is reloaded whenever a needed level is missing from it.
 */
package unnamed;

import java.io.DataInputStream;

public final class Role {
    public short roleId;
    /**
     * The 99 is replaced by the byte read in the constructor unless reading fails before that
     * point.
     */
    public byte startLevel = 99;
    public byte maxLevel;
    public NpcData[] equipment;
    public Gear mount;
    public boolean riding;
    /**
     * Each row holds the file suffix n, the first level and the last level, both inclusive. A
     * row's span also sets how many rows its range file holds.
     */
    private byte[][] levelTable;
    /**
     * Base values for the current level, indexed by position in category1Slots like every stat
     * array here; growth is added on top.
     */
    public int[] stats;
    public int[] growth;
    /**
     * Rows of the one range file currently loaded, as laid out in loadStatTable.
     */
    private int[][] statTable;
    public byte level;
    public int exp;
    public int expToNext;
    /**
     * Current values. For slots 4 and 6 they may differ from totalStats until refreshStats(true)
     * copies or clamps them.
     */
    public int[] displayStats;
    public int[] totalStats;
    public Animation2[] animations;
    public Skill[] skills;
    public Skill[] mountSkills;
    public Skill specialSkill;
    /**
     * buffs, buffDurations and buffStartTimes are parallel arrays of two entries.
     */
    public SpriteData[] buffs;
    public int[] buffDurations;
    public long[] buffStartTimes;

    public Role(short id, boolean fromSave) {
        this.roleId = id;
        StringBuffer sb = new StringBuffer();
        sb.append("/role/");
        sb.append(this.roleId);
        sb.append(".bin");
        // Stream order: an ignored byte, startLevel, maxLevel, another ignored byte, the equipment
        // ids, the level table, then the animations.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
        try {
            dis.readByte();
            this.startLevel = dis.readByte();
            this.maxLevel = dis.readByte();
            dis.readByte();
            // One equipment id is read per equipSlotTypes entry so the stream stays aligned; when
            // fromSave is true or the id is 0 or less, the slot stays null.
            int len = GameDataLoader.equipSlotTypes.length;
            this.equipment = new NpcData[len];
            for (int i = 0; i < len; i++) {
                short itemId = dis.readShort();
                if (!fromSave && itemId > 0) {
                    this.equipment[i] = GameDataLoader.getEquipment(itemId);
                }
            }
            // A count byte, then three bytes per row.
            this.levelTable = new byte[dis.readByte()][3];
            for (int i = 0; i < this.levelTable.length; i++) {
                this.levelTable[i][0] = dis.readByte();
                this.levelTable[i][1] = dis.readByte();
                this.levelTable[i][2] = dis.readByte();
            }
            this.animations = GameDataLoader.readTimedItemRefs(dis, 30, true);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Skills and stat arrays are set up even when the resource could not be read.
        initSkills(fromSave);
        int statCount = GameDataLoader.category1Slots.length;
        this.displayStats = new int[statCount];
        this.totalStats = new int[statCount];
        this.stats = new int[statCount];
        this.growth = new int[statCount];
        this.buffs = new SpriteData[2];
        this.buffDurations = new int[2];
        this.buffStartTimes = new long[2];
    }

    /**
     * With resetLevel the level returns to startLevel and experience to 0. Otherwise only the
     * stats are rebuilt for the current level.
     */
    public final void reset(boolean resetLevel) {
        if (resetLevel) {
            this.level = this.startLevel;
            this.exp = 0;
        }
        applyLevelStats(this.level);
        refreshStats(true);
        // At maxLevel, expToNext keeps whatever value it held before.
        if (this.level < this.maxLevel) {
            this.expToNext = getExpToNext((byte) (this.level + 1));
        }
    }

    /**
     * The sum is cast to byte before being compared. For example, level 8 plus 5 with maxLevel 10
     * gives 10.
     */
    public final void addLevels(byte delta) {
        byte newLevel = (byte) (this.level + delta);
        if (newLevel >= this.maxLevel) {
            this.level = this.maxLevel;
        } else {
            this.level = newLevel;
        }
        applyLevelStats(this.level);
        refreshStats(true);
        if (this.level < this.maxLevel) {
            this.expToNext = getExpToNext((byte) (this.level + 1));
        }
    }

    /**
     * Slots with id 10 and 11 are set to 10 and 5 at every level; all other slots come from the
     * range file.
     */
    private void applyLevelStats(byte targetLevel) {
        int statCount = GameDataLoader.category1Slots.length;
        int[] levelStats = loadLevelStats(targetLevel);
        for (int i = 0; i < statCount; i++) {
            switch (GameDataLoader.category1Slots[i]) {
                case 10:
                    this.stats[i] = 10;
                    break;
                case 11:
                    this.stats[i] = 5;
                    break;
                default:
                    this.stats[i] = levelStats[i];
                    break;
            }
        }
    }

    /**
     * For example, a level-table row {2, 11, 20} maps level 15 to /role/<id>_2.bin with 20 - 11 +
     * 1 = 10 rows. Returns null when no range contains the level.
     */
    private int[] loadLevelStats(byte targetLevel) {
        int tableRow = findTableRow(targetLevel);
        int[] result = null;
        if (tableRow >= 0) {
            StringBuffer filename = new StringBuffer();
            filename.append("/role/");
            filename.append(this.roleId);
            filename.append("_");
            filename.append(this.levelTable[tableRow][0]);
            filename.append(".bin");
            int rowCount = (this.levelTable[tableRow][2] - this.levelTable[tableRow][1]) + 1;
            int statCount = GameDataLoader.category1Slots.length;
            // On later calls the cached table is searched first, so a file is read again only when
            // the level is not in it.
            if (this.statTable == null) {
                loadStatTable(filename.toString(), rowCount);
            }
            result = findStats(targetLevel, rowCount, statCount);
            if (result == null) {
                loadStatTable(filename.toString(), rowCount);
                result = findStats(targetLevel, rowCount, statCount);
            }
        }
        return result;
    }

    // Returns the stats of the level followed by the experience it needs
    private int[] findStats(byte targetLevel, int rowCount, int statCount) {
        int[] result = new int[statCount + 1];
        for (int row = 0; row < this.statTable.length; row++) {
            if (this.statTable[row][0] == targetLevel) {
                System.arraycopy(this.statTable[row], 1, result, 0, statCount + 1);
                return result;
            }
        }
        return null;
    }

    /**
     * Each row is stored as the level in column 0, the stats in columns 1 to statCount, and the
     * experience in the last column. The array is made again when a file has another row count.
     */
    private void loadStatTable(String filename, int rowCount) {
        int statCount = GameDataLoader.category1Slots.length;
        if (this.statTable == null || this.statTable.length != rowCount) {
            this.statTable = new int[rowCount][statCount + 2];
        }
        int[] buffer = new int[statCount];
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(filename));
        try {
            for (int row = 0; row < rowCount; row++) {
                // The file row holds the level byte, then the experience int, then the stats read
                // through readValues. This differs from the column order.
                this.statTable[row][0] = dis.readByte();
                this.statTable[row][statCount + 1] = dis.readInt();
                GameDataLoader.readValues(dis, buffer, statCount, 1);
                for (int col = 0; col < statCount; col++) {
                    this.statTable[row][col + 1] = buffer[col];
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dis.close();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Slots 4 and 6 keep their displayed values here; refreshStats decides whether they follow the
     * totals. Slots 10 and 11 are capped at 100 after equipment and mount are added.
     */
    private void computeTotals() {
        int hpIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
        int mpIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
        int critIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 10);
        int dodgeIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 11);
        // Slots 4 and 6 are skipped here so that recomputing totals does not raise their current
        // values.
        for (int i = 0; i < this.displayStats.length; i++) {
            this.totalStats[i] = this.stats[i] + this.growth[i];
            if (i != hpIdx && i != mpIdx) {
                this.displayStats[i] = this.totalStats[i];
            }
        }
        int equipCount = this.equipment.length;
        for (int i = 0; i < equipCount; i++) {
            // Only equipped pieces with a durability above 0 add their statBonuses.
            if (this.equipment[i] != null && this.equipment[i].statBonuses != null && this.equipment[i].durability > 0) {
                int statCount = this.equipment[i].statBonuses.length;
                for (int statIdx = 0; statIdx < statCount; statIdx++) {
                    if (statIdx != hpIdx && statIdx != mpIdx) {
                        this.totalStats[statIdx] = this.totalStats[statIdx] + this.equipment[i].statBonuses[statIdx];
                        this.displayStats[statIdx] = this.totalStats[statIdx];
                    } else {
                        this.totalStats[statIdx] = this.totalStats[statIdx] + this.equipment[i].statBonuses[statIdx];
                    }
                }
            }
        }
        // Mount stats count only while riding and while the mount's stamina is above 0.
        if (this.mount != null && this.mount.stamina > 0 && this.riding) {
            int mountStatCount = this.mount.stats.length;
            for (int statIdx = 0; statIdx < mountStatCount; statIdx++) {
                if (statIdx != hpIdx && statIdx != mpIdx) {
                    this.totalStats[statIdx] = this.totalStats[statIdx] + this.mount.stats[statIdx];
                    this.displayStats[statIdx] = this.totalStats[statIdx];
                } else {
                    this.totalStats[statIdx] = this.totalStats[statIdx] + this.mount.stats[statIdx];
                }
            }
        }
        if (this.totalStats[critIdx] > 100) {
            this.totalStats[critIdx] = 100;
            this.displayStats[critIdx] = 100;
        }
        if (this.totalStats[dodgeIdx] > 100) {
            this.totalStats[dodgeIdx] = 100;
            this.displayStats[dodgeIdx] = 100;
        }
    }

    /**
     * With syncCurrent the current values of slots 4, 6, 0 and 1 are set to their totals, as
     * reset, addLevels and level-ups do. Slots 4 and 6 are then never left above their totals.
     */
    public final void refreshStats(boolean syncCurrent) {
        computeTotals();
        int hpIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
        int mpIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
        int attackIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 0);
        int defenseIdx = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 1);
        // If slot 4 or 6 is absent from category1Slots, the method returns after computing totals.
        if (hpIdx < 0 || hpIdx >= GameDataLoader.category1Slots.length || mpIdx < 0 || mpIdx >= GameDataLoader.category1Slots.length) {
            return;
        }
        if (syncCurrent) {
            this.displayStats[hpIdx] = this.totalStats[hpIdx];
            this.displayStats[mpIdx] = this.totalStats[mpIdx];
            this.displayStats[attackIdx] = this.totalStats[attackIdx];
            this.displayStats[defenseIdx] = this.totalStats[defenseIdx];
        }
        // For example, a total of 120 with a current value of 150 drops the current value to 120;
        // lower values are kept.
        if (this.displayStats[hpIdx] > this.totalStats[hpIdx]) {
            this.displayStats[hpIdx] = this.totalStats[hpIdx];
        }
        if (this.displayStats[mpIdx] > this.totalStats[mpIdx]) {
            this.displayStats[mpIdx] = this.totalStats[mpIdx];
        }
    }

    /**
     * statTable must already be loaded by reset or addLevels. Returns true when at least one level
     * was gained, after rebuilding stats.
     */
    public final boolean addExperience(int amount) {
        if (this.level >= this.maxLevel) {
            return false;
        }
        int rowCount = this.statTable.length;
        // For example, if the cached file ends at level 10 and the level is 10, the file for level
        // 11's range is loaded before its experience is looked up.
        if (this.statTable[rowCount - 1][0] == this.level) {
            int tableRow = findTableRow((byte) (this.level + 1));
            StringBuffer filename = new StringBuffer();
            filename.append("/role/");
            filename.append(this.roleId);
            filename.append("_");
            filename.append(this.levelTable[tableRow][0]);
            filename.append(".bin");
            int fileRows = (this.levelTable[tableRow][2] - this.levelTable[tableRow][1]) + 1;
            loadStatTable(filename.toString(), fileRows);
        }
        this.exp += amount;
        this.expToNext = getExpToNext((byte) (this.level + 1));
        boolean leveled = false;
        // For example, exp 80 needing 100 plus a gain of 150 gives 230. That levels up, leaving
        // 130; if the next level needs 120, it levels up again, leaving 10. At maxLevel expToNext
        // becomes 0 and the loop stops, leaving the surplus in exp.
        while (this.exp >= this.expToNext) {
            this.level += 1;
            this.exp -= this.expToNext;
            if (this.level >= this.maxLevel) {
                this.expToNext = 0;
            } else {
                this.expToNext = getExpToNext((byte) (this.level + 1));
            }
            leveled = true;
            if (this.level >= this.maxLevel) {
                break;
            }
        }
        if (leveled) {
            applyLevelStats(this.level);
            refreshStats(true);
        }
        return leveled;
    }

    /**
     * The experience sits after the stats in the row returned by loadLevelStats, at index
     * statCount.
     */
    private int getExpToNext(byte targetLevel) {
        int expSlotIdx = GameDataLoader.category1Slots.length;
        int[] levelStats = loadLevelStats(targetLevel);
        return levelStats[expSlotIdx];
    }

    /**
     * Returns the first row whose inclusive range contains the level, or -1 if none does.
     */
    private int findTableRow(byte targetLevel) {
        int result = -1;
        for (int i = 0; i < this.levelTable.length; i++) {
            if (targetLevel >= this.levelTable[i][1] && targetLevel <= this.levelTable[i][2]) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * True when findSkillByTarget finds a skill for this id.
     */
    public static boolean canUpgradeSkill(int skillId) {
        Skill skill = GameDataLoader.findSkillByTarget((short) skillId);
        if (skill != null) {
            return true;
        }
        return false;
    }

    /**
     * Category 0 is the primary grid and 1 the secondary grid; any other category returns false. A
     * filled slot is replaced by the skill found for its id; an empty slot gets its default from
     * skillIds.
     */
    public final boolean upgradeSkill(int slotIndex, int category) {
        Skill[] targetArray;
        switch (category) {
            case 0:
                targetArray = this.skills;
                break;
            case 1:
                targetArray = this.mountSkills;
                break;
            default:
                return false;
        }
        if (targetArray[slotIndex] != null) {
            short skillTarget = targetArray[slotIndex].id;
            Skill found = GameDataLoader.findSkillByTarget(skillTarget);
            if (found == null) {
                return false;
            }
            // The old skill is released before its slot takes the skill that was found.
            targetArray[slotIndex].release();
            targetArray[slotIndex] = found;
        } else {
            targetArray[slotIndex] = GameDataLoader.getSkill(GameData.skillIds[category][slotIndex], -1);
        }
        return true;
    }

    /**
     * Both arrays always get four slots. They are filled and each skill's init called only when
     * fromSave is false; otherwise the slots stay null.
     */
    private void initSkills(boolean fromSave) {
        this.skills = new Skill[4];
        this.mountSkills = new Skill[4];
        if (!fromSave) {
            this.skills[0] = GameDataLoader.getSkill(GameData.skillIds[0][0], -1);
            this.skills[1] = GameDataLoader.getSkill(GameData.skillIds[0][1], -1);
            // Slot 2 uses the fixed skill id 9 instead of skillIds.
            this.skills[2] = GameDataLoader.getSkill((short) 9, -1);
            this.skills[3] = GameDataLoader.getSkill(GameData.skillIds[0][3], -1);
            this.mountSkills[0] = GameDataLoader.getSkill(GameData.skillIds[1][0], -1);
            this.mountSkills[1] = GameDataLoader.getSkill(GameData.skillIds[1][1], -1);
            this.mountSkills[2] = GameDataLoader.getSkill(GameData.skillIds[1][2], -1);
            this.mountSkills[3] = GameDataLoader.getSkill(GameData.skillIds[1][3], -1);
            for (int i = 0; i < 4; i++) {
                this.skills[i].init();
                this.mountSkills[i].init();
            }
        }
    }

    /**
     * Each animation is released before the arrays are dropped; the role is not usable afterwards.
     */
    public final void release() {
        this.levelTable = null;
        this.stats = null;
        this.displayStats = null;
        this.totalStats = null;
        if (this.animations != null) {
            int count = this.animations.length;
            for (int i = 0; i < count; i++) {
                if (this.animations[i] != null) {
                    this.animations[i].release();
                    this.animations[i] = null;
                }
            }
            this.animations = null;
        }
        this.skills = null;
        this.mountSkills = null;
        this.equipment = null;
    }
}
