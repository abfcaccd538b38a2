package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameInfo {
	public byte kind;
	public byte group;
	public byte mode;
	public short amount;

	/**
	 * Reads seven bytes: kind, skipped byte, group, skipped byte, mode, then a two-byte amount;
	 * an IOException leaves later fields unchanged.
	 */
	public final void read(DataInputStream in) {
		try {
			this.kind = in.readByte();
			in.readByte();
			this.group = in.readByte();
			in.readByte();
			this.mode = in.readByte();
			this.amount = in.readShort();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
