/*
 * Holds one enemy type's definition. The id-based constructor reads it from a bundled binary
 * resource, field by field in a fixed order, using GameDataLoader helpers for stats, skills and
 * animation references. copy() derives a variant with stats divided by 20, fresh animation copies,
 * shared skill objects and no drops. release() counts refCount down and frees the held skills and
 * animations only when it reaches zero. clearAnimations() frees just the animation sprites.
 */
package unnamed;

import java.io.DataInputStream;

public final class EnemyData {
    public short enemyId;
    public String name;
    public String description;
    public byte level;
    public int aggroRange;
    public byte healThreshold;
    public int attackRange;
    public byte speed;
    /**
     * Filled by GameDataLoader.readValues, with one entry per slot of
     * GameDataLoader.category2Slots.
     */
    public int[] stats;
    /**
     * The four drop arrays are parallel: index i of each describes the same drop record.
     */
    public byte[] dropKinds;
    public short[] dropIds;
    public short[] dropCounts;
    public byte[] dropChances;
    public Skill[] skills;
    public byte[] skillWeights;
    public Animation2[] animations;
    /**
     * Starts at 1 for every new instance, copies included, so one release() call frees an unshared
     * instance.
     */
    public int refCount = 1;
    public int scale = 1;

    public EnemyData() {
    }

    /**
     * Requires stats, skills and animations to be non-null, as they are after a successful load; a
     * null array here throws NullPointerException.
     */
    public final EnemyData copy() {
        EnemyData newData = new EnemyData();
        newData.enemyId = this.enemyId;
        newData.name = this.name;
        newData.description = this.description;
        newData.scale = this.scale;
        newData.level = this.level;
        newData.aggroRange = this.aggroRange;
        newData.healThreshold = this.healThreshold;
        newData.attackRange = this.attackRange;
        newData.speed = this.speed;
        int length = this.stats.length;
        newData.stats = new int[length];

        for (int i = 0; i < length; ++i) {
            // Integer division truncates, e.g. a stat of 450 becomes 22 and any stat below 20
            // becomes 0.
            newData.stats[i] = this.stats[i] / 20;
        }

        length = this.skills.length;
        newData.skills = new Skill[length];
        newData.skillWeights = new byte[length];

        for (int i = 0; i < length; ++i) {
            // Skill objects are shared with the source, not duplicated, while the weights array is
            // a fresh copy.
            newData.skills[i] = this.skills[i];
            newData.skillWeights[i] = this.skillWeights[i];
        }

        length = this.animations.length;
        newData.animations = new Animation2[length];

        for (int i = 0; i < length; ++i) {
            // Each animation gets its own copy, so releasing the copy's animations does not touch
            // the source's array entries.
            newData.animations[i] = this.animations[i].copy();
        }

        // The copy carries no drops; empty arrays rather than null keep loops over drop counts
        // working.
        newData.dropKinds = new byte[0];
        newData.dropIds = new short[0];
        newData.dropCounts = new short[0];
        newData.dropChances = new byte[0];
        return newData;
    }

    /**
     * Loads the resource named after the id, e.g. id 12 reads /enemy/12.bin; the reads below must
     * follow the file's byte order exactly.
     */
    public EnemyData(short enemyId) {
        this.enemyId = enemyId;
        StringBuffer path = new StringBuffer();
        path.append("/enemy/");
        path.append(this.enemyId);
        path.append(".bin");
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(("")
                    .getClass().getResourceAsStream(path.toString()));
            this.name = Utils.readUtf8String(stream);
            this.description = Utils.readUtf8String(stream);
            this.level = stream.readByte();
            // One byte and one short are read and discarded to stay aligned with the next field.
            stream.readByte();
            stream.readShort();
            // Unsigned reads give 0 to 255, whereas level, healThreshold and speed are signed
            // bytes (-128 to 127).
            this.aggroRange = stream.readUnsignedByte();
            this.healThreshold = stream.readByte();
            this.attackRange = stream.readUnsignedByte();
            this.speed = stream.readByte();
            int statCount = GameDataLoader.category2Slots.length;
            this.stats = new int[statCount];
            GameDataLoader.readValues(stream, this.stats, statCount, 2);
            byte count = stream.readByte();

            // unused records, skipped
            for (int i = 0; i < count; ++i) {
                stream.readShort();
                stream.readByte();
                stream.readByte();
            }

            count = stream.readByte();
            this.dropKinds = new byte[count];
            this.dropIds = new short[count];
            this.dropCounts = new short[count];
            this.dropChances = new byte[count];

            // Each drop record is six bytes: kind byte, id short, count short, chance byte.
            for (int i = 0; i < count; ++i) {
                this.dropKinds[i] = stream.readByte();
                this.dropIds[i] = stream.readShort();
                this.dropCounts[i] = stream.readShort();
                this.dropChances[i] = stream.readByte();
            }

            // Each skill record is a short id followed by a one-byte weight.
            count = stream.readByte();
            this.skills = new Skill[count];
            this.skillWeights = new byte[count];

            for (int i = 0; i < count; ++i) {
                this.skills[i] = GameDataLoader.getSkill(stream.readShort(), 4);
                this.skillWeights[i] = stream.readByte();
            }

            // Animation references come last in the file, after the skill records.
            this.animations = GameDataLoader.readItemRefs(stream, true);
            stream.close();
        } catch (java.io.IOException e) {
            // On a read failure, fields read before the error keep their values and the rest stay
            // null or zero, which release() tolerates through its null checks.
            e.printStackTrace();
        }
    }

    /**
     * Calls after refCount reaches zero return at once, so resources are freed only once; e.g.
     * with refCount 2, the first call only decrements and the second frees.
     */
    public final void release() {
        if (this.refCount <= 0) {
            return;
        }
        --this.refCount;
        if (this.refCount <= 0) {
            int length;
            int index;
            if (this.animations != null) {
                length = this.animations.length;

                for (index = 0; index < length; ++index) {
                    if (this.animations[index] != null) {
                        this.animations[index].release();
                    }
                }
            }

            if (this.skills != null) {
                length = this.skills.length;

                for (index = 0; index < length; ++index) {
                    if (this.skills[index] != null) {
                        this.skills[index].release();
                    }
                }
            }

            this.refCount = 0;
        }

    }

    /**
     * Releases only each animation's sprite and drops the array, so a later release() finds
     * animations null and skips them.
     */
    public final void clearAnimations() {
        if (this.animations != null) {
            int length = this.animations.length;

            for (int index = 0; index < length; ++index) {
                if (this.animations[index] != null) {
                    this.animations[index].sprite.release();
                    this.animations[index] = null;
                }
            }

            this.animations = null;
        }

    }
}
