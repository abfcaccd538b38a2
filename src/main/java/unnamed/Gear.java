/*
 * Reads one gear definition from a data stream: id, name, description, prices, stamina and a stat
 * array sized by GameDataLoader.category1Slots. Optional aura skills are then fetched through
 * GameDataLoader.getSkill, followed by frame references. Every field is read in stream order, so
 * the layout must match the stream exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Gear {
    public short id;
    public String name;
    public String description;
    public int price;
    public int sellPrice;
    public int[] stats;
    public short maxStamina;
    public short stamina;
    public Skill[] auras;
    public Animation2[] frames;
    public boolean owned;

    /**
     * An IOException is printed and leaves the remaining fields at their defaults. stamina starts
     * equal to maxStamina.
     */
    public Gear(DataInputStream in) {
        try {
            this.owned = false;
            this.id = in.readShort();
            this.name = Utils.readUtf8String(in);
            this.description = Utils.readUtf8String(in);
            in.readByte();
            this.price = in.readInt();
            this.sellPrice = in.readInt();
            this.stamina = this.maxStamina = in.readShort();
            // The stat count is not in the stream; category1Slots must already be loaded so its
            // length matches the writer's.
            int statCount = GameDataLoader.category1Slots.length;
            this.stats = new int[statCount];
            GameDataLoader.readValues(in, this.stats, statCount, 3);

            byte skillCount = in.readByte();
            // auras stays null when the count is zero or negative.
            if (skillCount > 0) {
                this.auras = new Skill[skillCount];

                for(int i = 0; i < skillCount; ++i) {
                    short skillId = in.readShort();
                    // Each aura is looked up by id with category 7, rather than being read inline.
                    this.auras[i] = GameDataLoader.getSkill(skillId, 7);
                }
            }

            this.frames = GameDataLoader.readItemRefs(in, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
