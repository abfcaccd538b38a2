package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 角色数据类,保存一个怪物/角色的基本信息与行为数据.
 * 包括:角色基本属性(名称、经验、生命值等)、动画帧信息、头像以及
 * 与物品相关的引用等。
 */
public final class CharacterData {

	/** 角色唯一 ID */
	public short id;

	/** 角色名称 */
	public String name;

	/** 描述文字 */
	public String description;

	/** 角色类型 */
	public byte type;

	/** 剩余冷却，使用后由 cooldownMax 开始逐帧递减 */
	public int cooldown;

	/** 使用后的冷却时长 */
	public int cooldownMax;

	/** 动画帧索引表 */
	public byte[] frameIndices;

	/** 每一帧持续的时间 */
	public byte[] frameDelays;

	/** 每一帧的偏移 */
	public short[] frameOffsets;

	/** 精灵状态数据 */
	public SpriteData[] frames;

	/** 每个精灵的标记 */
	public byte[] frameFlags;

	/** 头像图片、可为空 */
	public Image icon;

	/** 买入价格 */
	public int price;

	/** 卖出价格 */
	public int sellPrice;

	/** 临时记录头像对应的资源 id */
	private int imageId;

	/**
	 * 构造函数，从二进制流中读取角色数据。
	 *
	 * @param dis 数据输入流
	 */
	public CharacterData(DataInputStream dis) {
		// Field order must match the data file byte for byte; each skipped read consumes a field
		// that is not stored here.
		try {
			// 读取角色ID
			this.id = dis.readShort();

			// 读取角色名称（UTF-8编码）
			this.name = Utils.readUtf8String(dis);

			// 读取并记录描述
			this.description = Utils.readUtf8String(dis);

			// 跳过一个字节
			dis.readByte();

			// 读取角色类型
			this.type = dis.readByte();

			// 跳过一个字节
			dis.readByte();

			// 跳过一个短整型
            dis.readShort();

			// 读取冷却时长
			this.cooldownMax = (int) dis.readShort();

			// 跳过一个字节
			dis.readByte();

			// 读取买入价格与卖出价格
			this.price = dis.readInt();
            // cooldown is never read from the stream and starts at 0.
            this.sellPrice = dis.readInt();

			// 读取帧数量
			byte frameCount = dis.readByte();

			// 初始化动画帧数组
			this.frameIndices = new byte[frameCount];
			// A negative count byte makes the array creation throw NegativeArraySizeException,
			// which the IOException catch does not handle.
			this.frameDelays = new byte[frameCount];
			this.frameOffsets = new short[frameCount];

			// 读取每帧数据
			for (int i = 0; i < frameCount; ++i) {
				// 读取帧索引
				this.frameIndices[i] = dis.readByte();
				// One unused byte per frame record lies between the index and the delay.
				dis.readByte();

				// 读取帧持续时间
				this.frameDelays[i] = dis.readByte();

				// 读取帧偏移
				this.frameOffsets[i] = dis.readShort();
			}

			// 读取精灵帧数量
			byte spriteCount = dis.readByte();

			// 初始化精灵帧数组
			this.frames = new SpriteData[spriteCount];
			// frames and frameFlags are parallel arrays indexed by sprite slot.
			this.frameFlags = new byte[spriteCount];

			// 读取每个精灵帧的数据
			for (int i = 0; i < spriteCount; ++i) {
				// 获取对应的状态信息
				this.frames[i] = GameDataLoader.getState(dis.readShort());

				// 读取标志位
				this.frameFlags[i] = dis.readByte();
			}

			// 读取物品引用数据
			GameDataLoader.readItemRefs(dis, true);

			// 读取图片ID
			this.imageId = dis.readShort();

			// 如果图片ID对应的贴图已加载，则绑定到当前对象
			if (GameDataLoader.goodsImages.containsKey(new StringBuffer().append(Integer.toString(this.imageId)).toString())) {
				// Icons are looked up by the decimal string of imageId; when no entry exists, icon
				// stays null and callers must allow for that.
				this.icon = (Image) GameDataLoader.goodsImages.get(new StringBuffer().append(Integer.toString(this.imageId)).toString());
			} else {
				this.icon = null;
			}
		} catch (IOException e) {
			// 输出错误信息
			e.printStackTrace();
		}
	}
}
