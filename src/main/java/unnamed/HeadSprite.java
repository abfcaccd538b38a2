/*
 * Loads a portrait from /head/<id>.bin and its image, then draws it as a base region plus animated
 * parts, mirrored or not. The constructor reads the layout, selectFrame picks which frame's part
 * regions paint uses, and side chooses plain or mirrored drawing. When the file's first short is
 * not positive, the whole image is the portrait and the part arrays stay null. dispose clears the
 * arrays and removes the sprite from GameDataLoader.portraits.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeadSprite {

	// 精灵的id
	public short id;

	// 精灵的宽度
	public short w;

	// 精灵的高度
	public short h;

	// 底图在图片中的x坐标
	private short sheetX;

	// 底图在图片中的y坐标
	private short sheetY;

	// 各部件相对头像的x坐标数组
	private short[] partX;

	// 各部件相对头像的y坐标数组
	private short[] partY;

	// 每帧各部件在图片中的x坐标
	private short[][] partSrcX;

	// 每帧各部件在图片中的y坐标
	private short[][] partSrcY;

	// 每帧各部件的宽度
	private short[][] partWidth;

	// 每帧各部件的高度
	private short[][] partHeight;

	// 头像的帧ID数组
	private int[] frameIds;

	// 精灵图片对象
	private Image sheet;

	// 当前帧索引
	private int frameIndex;

	// 头像朝向(0=正常,其他=水平翻转)
	public int side;

	/**
	 * 构造函数,加载并初始化精灵头像数据
	 * 
	 * @param id 精灵的ID
	 */
	public HeadSprite(short id) {
		this.id = id;
		DataInputStream dataInputStream;
		int i;
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("/head/");
		stringbuffer.append(this.id);
		stringbuffer.append(".bin");
		// The layout stream and the image share the base path; the image is loaded with addPng
		// false, so that path is passed to image creation exactly as built, with no ".png" added.
		dataInputStream = new DataInputStream("".getClass().getResourceAsStream(stringbuffer.toString()));
		try {
			stringbuffer = new StringBuffer();
			stringbuffer.append("/head/");
			stringbuffer.append(this.id);
			this.sheet = Utils.loadImage(stringbuffer.toString(), false);
			this.w = dataInputStream.readShort();
			if (this.w > 0) {
				this.h = dataInputStream.readShort();
				this.sheetX = dataInputStream.readShort();
				this.sheetY = dataInputStream.readShort();
				// Each part has one fixed offset within the head, while the per-frame data below
				// only says where its pixels come from in the sheet, so every frame holds exactly
				// partCount entries.
				int partCount = dataInputStream.readByte();
				this.partX = new short[partCount];
				this.partY = new short[partCount];
				for (i = 0; i < partCount; i++) {
					this.partX[i] = dataInputStream.readShort();
					this.partY[i] = dataInputStream.readShort();
				}
				int frameCount = dataInputStream.readByte();
				this.partSrcX = new short[frameCount][];
				this.partSrcY = new short[frameCount][];
				this.partWidth = new short[frameCount][];
				this.partHeight = new short[frameCount][];
				this.frameIds = new int[frameCount];
				for (i = 0; i < frameCount; i++) {
					this.partSrcX[i] = new short[this.partX.length];
					this.partSrcY[i] = new short[this.partX.length];
					this.partWidth[i] = new short[this.partX.length];
					this.partHeight[i] = new short[this.partX.length];
					// Each frame record starts with a one-byte frame id, the value selectFrame
					// searches for, followed by srcX, srcY, width and height for each part in
					// order.
					this.frameIds[i] = dataInputStream.readByte();
					for (int p = 0; p < this.partX.length; p++) {
						this.partSrcX[i][p] = dataInputStream.readShort();
						this.partSrcY[i][p] = dataInputStream.readShort();
						this.partWidth[i][p] = dataInputStream.readShort();
						this.partHeight[i][p] = dataInputStream.readShort();
					}
				}
			} else {
				// Without layout data the whole sheet is the portrait, so its size becomes w and h
				// and paint draws it from the image's top-left corner.
				this.w = (short) this.sheet.getWidth();
				this.h = (short) this.sheet.getHeight();
			}
			dataInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 选择特定帧进行显示
	 * 
	 * @param frameId 目标帧ID
	 */
	public final void selectFrame(int frameId) {
		// frameIndex becomes the position of the first frame whose id matches, or -1 when none
		// does, which makes paint draw only the base; with no frame data the call changes nothing.
		// frameIndex starts at 0, so the first frame's parts show before any selection.
		if (this.frameIds != null) {
			this.frameIndex = -1;
			for (int count = this.frameIds.length, i = 0; i < count; i++) {
				if (this.frameIds[i] != frameId)
					continue;
				this.frameIndex = i;
				break;
			}
		}
	}

	/**
	 * 绘制精灵头像
	 * 
	 * @param g 图形上下文
	 * @param x 绘制x坐标
	 * @param y 绘制y坐标
	 */
	public final void paint(Graphics g, int x, int y) {
		switch (this.side) {
		case 0:
			if (this.partX == null) {
				Utils.drawFrame(g, this.sheet, x, y, 0, 0, this.w, this.h, 0);
				break;
			}
			Utils.drawFrame(g, this.sheet, x, y, this.sheetX, this.sheetY, this.w, this.h, 0);
			if (this.frameIndex >= 0) {
				for (int count = this.partX.length, i = 0; i < count; i++) {
					// 计算绘制偏移量，根据部件宽度和当前精灵宽度调整位置
					int partLeft = (this.w - this.partX[i] - this.partWidth[this.frameIndex][i]);
					Utils.drawFrame(g, this.sheet, x + partLeft, y + this.partY[i], this.partSrcX[this.frameIndex][i], this.partSrcY[this.frameIndex][i], this.partWidth[this.frameIndex][i], this.partHeight[this.frameIndex][i], 0);
				}
			}
			break;
		// Any non-zero side draws with transform 2, and parts then use partX directly as their
		// left offset.
		default:
			if (this.partX == null) {
				Utils.drawFrame(g, this.sheet, x, y, 0, 0, this.w, this.h, 2);
				break;
			}
			Utils.drawFrame(g, this.sheet, x, y, this.sheetX, this.sheetY, this.w, this.h, 2);
			if (this.frameIndex >= 0) {
				for (int count = this.partX.length, i = 0; i < count; i++) {
					Utils.drawFrame(g, this.sheet, x + this.partX[i], y + this.partY[i], this.partSrcX[this.frameIndex][i], this.partSrcY[this.frameIndex][i], this.partWidth[this.frameIndex][i], this.partHeight[this.frameIndex][i], 2);
				}
			}
			break;
		}
	}

	/**
	 * 释放精灵资源
	 */
	public final void dispose() {
		this.sheet = null;
		this.partX = null;
		this.partY = null;
		this.partSrcX = null;
		this.partSrcY = null;
		this.partWidth = null;
		this.partHeight = null;
		// The cache key is the decimal id, so this must match the key used when the sprite was
		// stored in portraits.
		GameDataLoader.portraits.remove(String.valueOf(this.id));
	}
}
