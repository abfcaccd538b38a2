/*
 * Parses one record from a data stream into public fields, skipping bytes and shorts whose values
 * are not kept. The fixed read order is: id and two strings, level, category, prices, durability,
 * a stat bonus block, element, a second stat block that is read and discarded, drop entries, then
 * animation refs and an image id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NpcData {
    public short id;
    public String name;
    public String description;
    public byte type;
    public byte category;
    public int price;
    public int sellPrice;
    public int durability;
    public int maxDurability;
    public int requiredLevel;
    public int[] statBonuses;
    public byte elementType;
    public short[] dropIds;
    public byte[] dropRates;
    public Animation2[] frames;
    private int imageId;
    /**
     * Starts false for every freshly parsed record.
     */
    public boolean owned;

    public NpcData(DataInputStream input) {
        try {
            owned = false;
            
            id = input.readShort();
            name = Utils.readUtf8String(input);
            description = Utils.readUtf8String(input);
            type = input.readByte();
            // The byte after the type is the lowest hero level that may equip the piece.
            requiredLevel = input.readByte();
            input.readShort();
            category = input.readByte();

            price = input.readInt();
            sellPrice = input.readInt();
            // Read unsigned, so durability ranges from 0 to 255.
            durability = input.readUnsignedByte();
            // Maximum durability starts equal to the current value.
            maxDurability = durability;
            input.readByte();
            
            // Both stat blocks hold one value per entry of category1Slots, so that array must be
            // filled before any record is read.
            int statCount = GameDataLoader.category1Slots.length;
            statBonuses = new int[statCount];
            GameDataLoader.readValues(input, statBonuses, statCount, 3);

            elementType = input.readByte();

            int[] skippedStats = new int[statCount];
            input.readByte();
            GameDataLoader.readValues(input, skippedStats, statCount, 3);

            input.readByte();
            input.readByte();
            
            // A zero or negative count leaves dropIds and dropRates null. Each entry is a skipped
            // byte, a short id and a byte rate.
            byte dropCount = input.readByte();
            if (dropCount > 0) {
                dropIds = new short[dropCount];
                dropRates = new byte[dropCount];
                for (int i = 0; i < dropCount; i++) {
                	input.readByte();
                	dropIds[i] = input.readShort();
                	dropRates[i] = input.readByte();
                }
            }

            input.readByte();
            
            input.readShort();
            input.readShort();

            this.frames = GameDataLoader.readItemRefs(input, true);
            
            imageId = input.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
