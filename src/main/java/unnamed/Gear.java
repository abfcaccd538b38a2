package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Gear {
    public short typeId;
    public String name;
    public String description;
    public int attackPower;
    public int defense;
    public int[] stats;
    public short initialSpeed;
    public short speed;
    public Skill[] skills;
    public Animation2[] equipment;
    public boolean locked;

    /**
     * An IOException is printed and leaves the remaining fields at their defaults. speed starts
     * equal to initialSpeed.
     */
    public Gear(DataInputStream in) {
        try {
            this.locked = false;
            this.typeId = in.readShort();
            this.name = Utils.readUtf8String(in);
            this.description = Utils.readUtf8String(in);
            in.readByte();
            this.attackPower = in.readInt();
            this.defense = in.readInt();
            this.speed = this.initialSpeed = in.readShort();
            int statCount = GameDataLoader.category1Slots.length;
            this.stats = new int[statCount];
            GameDataLoader.readValues(in, this.stats, statCount, 3);

            byte skillCount;
            // skills stays null when the count is zero or negative.
            if ((skillCount = in.readByte()) > 0) {
                this.skills = new Skill[skillCount];

                for(int i = 0; i < skillCount; ++i) {
                    short skillId = in.readShort();
                    this.skills[i] = GameDataLoader.getSkill(skillId, 7);
                }
            }

            this.equipment = GameDataLoader.readItemRefs(in, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
