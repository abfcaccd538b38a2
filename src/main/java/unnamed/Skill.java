package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A skill entry read from game data.
 */
public final class Skill {

    /** Numeric ID */
    public short id;

    /** Display name */
    public String name;

    /** Description shown in the skill menu */
    public String description;

    /** Skill type */
    public byte type;

    /** Category: 4 and 8 are listed as primary skills, 7 as secondary, the rest as others */
    public byte category;

    /** Skill level */
    public byte level;

    /** Linked image key */
    private int imageId;

    public int range;

    public short[] targetIds;

    /** Effect action types */
    public byte[] actionTypes;
    /** Action parameters */
    public byte[] actionParams;
    /** Action flags */
    public byte[] actionFlags;
    /** Action values */
    public short[] actionValues;

    /** Attached FrameInfo effects */
    public FrameInfo[] modifiers;

    /** Status effects a hit may leave, or the buff the skill gives */
    public SpriteData[] statusEffects;
    /** Chance of each status effect */
    public byte[] chances;
    /** Seconds each status effect lasts */
    public byte[] effectDurations;

    /** Visual sprite references for this skill */
    public Animation2[] frames;

    public int cooldown;

    /** Value of the last action of type 3 */
    public int cooldownMax;

    /**
     * Fields are read in the fixed order of the data, so changing any read shifts every later
     * field. On IOException the trace is printed and fields not yet read keep their defaults, so
     * arrays may be null.
     */
    public Skill(DataInputStream in) {
        try {
            this.id = in.readShort();
            this.name = Utils.readUtf8String(in);
            this.description = Utils.readUtf8String(in);
            this.type = in.readByte();
            this.category = in.readByte();
            this.level = in.readByte();

            // Skipped byte
            in.readByte();

            this.range = in.readShort();

            // Counts are signed bytes, so each list holds at most 127 entries.
            byte targetCount = in.readByte();
            this.targetIds = new short[targetCount];
            for (int i = 0; i < targetCount; i++) {
                // A byte precedes each target id and is discarded.
                in.readByte();
                this.targetIds[i] = in.readShort();
            }

            // Read effect actions
            byte actionCount = in.readByte();
            this.actionTypes = new byte[actionCount];
            this.actionParams = new byte[actionCount];
            this.actionFlags = new byte[actionCount];
            this.actionValues = new short[actionCount];
            for (int i = 0; i < actionCount; i++) {
                this.actionTypes[i] = in.readByte();
                this.actionParams[i] = in.readByte();
                this.actionFlags[i] = in.readByte();
                this.actionValues[i] = in.readShort();
                // Type 3 stores its value in cooldownMax
                if (this.actionTypes[i] == 3) {
                    // Several type-3 actions leave the last value; none leaves 0.
                    this.cooldownMax = this.actionValues[i];
                }
            }

            // Read attached FrameInfo effects
            byte fxCount = in.readByte();
            this.modifiers = new FrameInfo[fxCount];
            for (int i = 0; i < fxCount; i++) {
                this.modifiers[i] = new FrameInfo();
                this.modifiers[i].read(in);
            }

            // Read status effects
            byte effectCount = in.readByte();
            this.statusEffects = new SpriteData[effectCount];
            this.chances = new byte[effectCount];
            this.effectDurations = new byte[effectCount];
            for (int i = 0; i < effectCount; i++) {
                // Each status effect is a state id, a chance byte and a duration byte.
                this.statusEffects[i] = GameDataLoader.getState(in.readShort());
                this.chances[i] = in.readByte();
                this.effectDurations[i] = in.readByte();
            }

            // Read sprite references
            this.frames = GameDataLoader.readItemRefsPlain(in);

            // Linked image key
            this.imageId = in.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Loads missing sprites for this skill */
    public final void init() {
        // Every entry must be non-null here; only those whose sprite is null get loaded.
        if (this.frames == null) return;
        int count = this.frames.length;
        for (int i = 0; i < count; i++) {
            if (this.frames[i].sprite == null) {
                this.frames[i].sprite = GameDataLoader.getSprite(this.frames[i].id, true);
            }
        }
    }

    public final void release() {
        // Only category 4 updates; null entries are skipped, unlike in init.
        if (this.category != 4 || this.frames == null) return;
        int count = this.frames.length;
        for (int i = 0; i < count; i++) {
            if (this.frames[i] != null) {
                this.frames[i].update();
            }
        }
    }
}
