/*
 * Reads one sprite record from a binary stream in a fixed field order. It keeps the id, four byte
 * attributes, a value array and part references, and skips two strings and two bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
    public short id;
    public int[] values;
    public byte mode;
    public byte type;
    public byte originY;
    public byte alpha;
    public Animation2[] parts;

    public SpriteData(DataInputStream input) {
        try {
            this.id = input.readShort();
            // Both strings are read only to advance the stream; the read order must match the
            // record layout exactly.
            Utils.readUtf8String(input);
            Utils.readUtf8String(input);
            this.mode = input.readByte();
            input.readByte();
            this.type = input.readByte();
            this.originY = input.readByte();
            this.alpha = input.readByte();
            // values always has one entry per GameDataLoader.enabledSlots.
            int length = GameDataLoader.enabledSlots.length;
            this.values = new int[length];
            GameDataLoader.readValues(input, this.values, length, 0);
            input.readByte();
            this.parts = GameDataLoader.readItemRefs(input, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
