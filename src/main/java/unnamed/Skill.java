package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A skill entry read from game data.
 */
public final class Skill {

    /** Numeric ID */
    public short typeId;

    /** Display name */
    public String name;

    /** Skin/image variant name */
    public String skinName;

    /** Skill category */
    public byte category;

    /** Current state type */
    public byte stateType;

    /** Flag bits */
    public byte flags;

    /** Linked image key */
    private int linkedId;

    public int maxHealth;

    public short[] soundIds;

    /** Effect action types */
    public byte[] actionTypes;
    /** Action parameters */
    public byte[] actionParams;
    /** Action flags */
    public byte[] actionFlags;
    /** Action values */
    public short[] actionValues;

    /** Attached FrameInfo effects */
    public FrameInfo[] effects;

    /** Attack state descriptors */
    public SpriteData[] attacks;
    /** Attack level thresholds */
    public byte[] attackLevels;
    /** Attack animation durations */
    public byte[] attackDurations;

    /** Visual sprite references for this skill */
    public Animation2[] sprites;

    public int rank;

    /** Value of the last action of type 3 */
    public int specialValue;

    /**
     * Fields are read in the fixed order of the data, so changing any read shifts every later
     * field. On IOException the trace is printed and fields not yet read keep their defaults, so
     * arrays may be null.
     */
    public Skill(DataInputStream in) {
        try {
            this.typeId = in.readShort();
            this.name = Utils.readUtf8String(in);
            this.skinName = Utils.readUtf8String(in);
            this.category = in.readByte();
            this.stateType = in.readByte();
            this.flags = in.readByte();

            // Skipped byte
            in.readByte();

            this.maxHealth = in.readShort();

            // Counts are signed bytes, so each list holds at most 127 entries.
            byte soundCount = in.readByte();
            this.soundIds = new short[soundCount];
            for (int i = 0; i < soundCount; i++) {
                // A byte precedes each sound id and is discarded.
                in.readByte();
                this.soundIds[i] = in.readShort();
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
                // Type 3 stores its value in specialValue
                if (this.actionTypes[i] == 3) {
                    // Several type-3 actions leave the last value; none leaves 0.
                    this.specialValue = (int) this.actionValues[i];
                }
            }

            // Read attached FrameInfo effects
            byte fxCount = in.readByte();
            this.effects = new FrameInfo[fxCount];
            for (int i = 0; i < fxCount; i++) {
                this.effects[i] = new FrameInfo();
                this.effects[i].read(in);
            }

            // Read attack state descriptors
            byte attackCount = in.readByte();
            this.attacks = new SpriteData[attackCount];
            this.attackLevels = new byte[attackCount];
            this.attackDurations = new byte[attackCount];
            for (int i = 0; i < attackCount; i++) {
                // Each attack entry is a state id, a level byte and a duration byte.
                this.attacks[i] = GameDataLoader.getState(in.readShort());
                this.attackLevels[i] = in.readByte();
                this.attackDurations[i] = in.readByte();
            }

            // Read sprite references
            this.sprites = GameDataLoader.readItemRefsPlain(in);

            // Look up linked image key
            this.linkedId = in.readShort();
            // Image keys are the decimal text of linkedId, so 42 is looked up as "42".
            if (GameDataLoader.skillImages.containsKey(new StringBuffer().append("").append(this.linkedId).toString())) {
                GameDataLoader.skillImages.get(new StringBuffer().append("").append(this.linkedId).toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Loads missing sprites for this skill */
    public final void resolveSprites() {
        // Every entry must be non-null here; only those whose sprite is null get loaded.
        if (this.sprites == null) return;
        int count = this.sprites.length;
        for (int i = 0; i < count; i++) {
            if (this.sprites[i].sprite == null) {
                this.sprites[i].sprite = GameDataLoader.getSprite(this.sprites[i].spriteId, true);
            }
        }
    }

    public final void updateSprites() {
        // Only state type 4 updates; null entries are skipped, unlike in resolveSprites.
        if (this.stateType != 4 || this.sprites == null) return;
        int count = this.sprites.length;
        for (int i = 0; i < count; i++) {
            if (this.sprites[i] != null) {
                this.sprites[i].update();
            }
        }
    }
}
