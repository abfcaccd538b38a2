package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One goods record (potions and other consumables) from /goods/game.bin: name, description, type,
 * cooldown, the stat effects it applies, prices and icon.
 */
public final class CharacterData {

	/** Goods id */
	public short id;

	/** Name */
	public String name;

	/** Description */
	public String description;

	/** Goods type */
	public byte type;

	/**
	 * Cooldown left; not read from the stream, so 0 at load. Set to cooldownMax on use and counted
	 * down each frame.
	 */
	public int cooldown;

	/** Cooldown after a use */
	public int cooldownMax;

	/** Stat slot id of each effect (for a bundle, the id of each goods it holds) */
	public byte[] effectStats;

	/** Mode of each effect: 0 adds the amount, 1 adds that percentage */
	public byte[] effectModes;

	/** Amount of each effect */
	public short[] effectAmounts;

	/** Status records */
	public SpriteData[] states;

	/** One flag per status record */
	public byte[] stateFlags;

	/** Icon, may be null */
	public Image icon;

	/** Buying price */
	public int price;

	/** Selling price */
	public int sellPrice;

	/** Key of the icon in GameDataLoader.goodsImages */
	private int imageId;

	/**
	 * Reads one goods record from the stream.
	 */
	public CharacterData(DataInputStream dis) {
		// Field order must match the data file byte for byte; each skipped read consumes a field
		// that is not stored here.
		try {
			this.id = dis.readShort();

			this.name = Utils.readUtf8String(dis);

			this.description = Utils.readUtf8String(dis);

			// Skipped byte
			dis.readByte();

			this.type = dis.readByte();

			// Skipped byte
			dis.readByte();

			// Skipped short
            dis.readShort();

			// Cooldown after a use
			this.cooldownMax = dis.readShort();

			// Skipped byte
			dis.readByte();

			// Buying and selling prices
			this.price = dis.readInt();
            this.sellPrice = dis.readInt();

			byte effectCount = dis.readByte();

			this.effectStats = new byte[effectCount];
			// A negative count byte makes the array creation throw NegativeArraySizeException,
			// which the IOException catch does not handle.
			this.effectModes = new byte[effectCount];
			this.effectAmounts = new short[effectCount];

			for (int i = 0; i < effectCount; ++i) {
				this.effectStats[i] = dis.readByte();
				// One unused byte per effect record lies between the stat and the mode.
				dis.readByte();

				this.effectModes[i] = dis.readByte();

				this.effectAmounts[i] = dis.readShort();
			}

			byte stateCount = dis.readByte();

			this.states = new SpriteData[stateCount];
			// states and stateFlags are parallel arrays.
			this.stateFlags = new byte[stateCount];

			for (int i = 0; i < stateCount; ++i) {
				// Status record for the id
				this.states[i] = GameDataLoader.getState(dis.readShort());

				// Its flag
				this.stateFlags[i] = dis.readByte();
			}

			// Item references; the result is not kept
			GameDataLoader.readItemRefs(dis, true);

			// Icon key
			this.imageId = dis.readShort();

			// Use the icon goodsImages holds for imageId, if any
			if (GameDataLoader.goodsImages.containsKey(Integer.toString(this.imageId))) {
				// Icons are looked up by the decimal string of imageId; when no entry exists, icon
				// stays null and callers must allow for that.
				this.icon = (Image) GameDataLoader.goodsImages.get(Integer.toString(this.imageId));
			} else {
				this.icon = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
