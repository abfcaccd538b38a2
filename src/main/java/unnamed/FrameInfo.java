package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameInfo {
	public byte kind;
	public byte group;
	public byte slot;
	public short duration;

	/**
	 * Reads seven bytes: kind, skipped byte, group, skipped byte, slot, then a two-byte duration;
	 * an IOException leaves later fields unchanged.
	 */
	public final void read(DataInputStream in) {
		try {
			this.kind = in.readByte();
			in.readByte();
			this.group = in.readByte();
			in.readByte();
			this.slot = in.readByte();
			this.duration = in.readShort();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
