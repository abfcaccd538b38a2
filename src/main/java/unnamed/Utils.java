package unnamed;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 游戏工具类 - 提供图片加载、字符串处理、存档管理等通用工具方法
 * 
 * 主要功能：
 * - 图片加载和渲染
 * - 文本换行和分割
 * - RMS存档录存储
 * - 绘图辅助功能
 * - 随机数生成
 * - 数据读取工具
 */
public final class Utils {
    // 随机数生成器
    private static Random random = new Random();
    
    /**
     * 加载图片资源
     * @param path 图片路径
     * @param addPng 是否自动添加.png扩展名
     * @return 加载的Image对象，失败返回null
     */
    public static Image loadImage(String path, boolean addPng) {
        try {
            // The ".png" suffix is appended only when the path does not already contain it, so
            // passing a full file name with addPng set is harmless.
            if (addPng && path.indexOf(".png") == -1) {
                path = path + ".png";
            }
            // Any failure, including a missing resource, is swallowed and reported as null, so
            // callers must null-check before drawing.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 加载图片资源（默认添加.png扩展名）
     * @param path 图片路径
     * @return 加载的Image对象，失败返回null
     */
    public static Image loadImage(String path) {
        return loadImage(path, true);
    }
    
    /**
     * 文本换行处理
     * @param font 字体对象
     * @param text 要换行的文本
     * @param maxWidth 每行最大宽度
     * @return 换行后的字符串数组
     */
    public static String[] wrapText(Font font, String text, int maxWidth) {
        Vector vector = new Vector();
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // With maxWidth of 0 there is no width limit; only '|' breaks a line, and the '|'
            // itself is dropped.
            if (maxWidth == 0) {
                if (text.charAt(i) == '|') {
                    vector.addElement(stringbuffer.toString());
                    stringbuffer.delete(0, stringbuffer.toString().length());
                } else {
                    stringbuffer.append(text.charAt(i));
                }
            } else if (font.stringWidth(stringbuffer.toString() + text.charAt(i)) <= maxWidth && text.charAt(i) != '|') {
                stringbuffer.append(text.charAt(i));
            } else {
                vector.addElement(stringbuffer.toString());
                stringbuffer.delete(0, stringbuffer.toString().length());
                // The character that overflowed starts the next line; a '|' is consumed. A single
                // glyph wider than maxWidth still gets its own line, and an empty line can come
                // first.
                if (text.charAt(i) != '|') {
                    stringbuffer.append(text.charAt(i));
                }
            }
        }
        // The last partial line is always added, so the result has at least one entry, even for an
        // empty string.
        vector.addElement(stringbuffer.toString());
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }
    
    /**
     * 字符串分割工具
     * @param original 要分割的原始字符串
     * @param separator 分隔符
     * @return 分割后的字符串数组
     */
    public static String[] split(String original, String separator) {
        int tokenStart = 0;
        int matched = 0;
        // Null or empty input or separator returns a one-element array holding the original, which
        // may be null.
        if (original == null || original.length() <= 0 || separator == null || separator.length() <= 0) {
            return new String[]{original};
        }
        int length = original.length();
        int lastSepIndex = separator.length() - 1;
        Vector vector = new Vector();
        for (int i = 0; i < length; i++) {
            // matched counts how many separator characters have matched so far; only the last match
            // (matched == lastSepIndex) ends a token.
            if (original.charAt(i) == separator.charAt(matched)) {
                if (matched < lastSepIndex) {
                    matched++;
                    continue;
                }
                // Empty tokens between adjacent separators are skipped, e.g. "a,,b" split on ","
                // gives ["a", "b"].
                if (tokenStart < i - lastSepIndex) {
                    vector.addElement(original.substring(tokenStart, i - lastSepIndex));
                }
                tokenStart = i + 1;
            } else if (original.charAt(i) == separator.charAt(0)) {
                matched = 1;
                continue;
            }
            matched = 0;
        }
        if (tokenStart < length) {
            vector.addElement(original.substring(tokenStart));
        }
        if (vector.isEmpty()) {
            // Input made only of separators yields null rather than an empty array.
            return null;
        }
        String[] result = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }
    
    /**
     * 保存数据到RMS存档
     * @param data 要保存的数据
     * @param name 存档名称
     * @param recordId 记录ID
     */
    public static void saveRecord(byte[] data, String name, int recordId) {
        RecordStore recordstore = null;
        try {
            String storeName = "yjj_" + name;
            recordstore = RecordStore.openRecordStore(storeName, true);
            // RMS ids are assigned in sequence, so writing id recordId past the end needs every
            // lower id to exist first.
            if (recordstore.getNextRecordID() <= recordId) {
                if (recordId > 1) {
                    byte[] zero = new byte[1];
                    for (int id = 1; id < recordId; id++) {
                        // Each missing lower id is padded with a one-byte placeholder so the next
                        // addRecord lands on id recordId.
                        if (loadRecord(name, id) == null) {
                            recordstore.addRecord(zero, 0, zero.length);
                        }
                    }
                }
                recordstore.addRecord(data, 0, data.length);
            } else {
                // Ids that already exist are overwritten in place.
                recordstore.setRecord(recordId, data, 0, data.length);
            }
            recordstore.closeRecordStore();
        } catch (Exception e) {
            // Failures are only printed; the caller gets no sign that the save did not happen.
            e.printStackTrace();
            closeStore(recordstore);
        }
    }
    
    /**
     * 从RMS存档加载数据
     * @param name 存档名称
     * @param recordId 记录ID
     * @return 加载的数据，失败返回null
     */
    public static byte[] loadRecord(String name, int recordId) {
        byte[] data = null;
        RecordStore recordstore = null;
        try {
            name = "yjj_" + name;
            recordstore = RecordStore.openRecordStore(name, false);
            // A missing store or record falls into the catch and yields null, the same as
            // failure.
            data = recordstore.getRecord(recordId);
            recordstore.closeRecordStore();
        } catch (Exception e) {
            closeStore(recordstore);
        }
        return data;
    }

    /** Closes a store that a failed read or write left open. */
    private static void closeStore(RecordStore recordstore) {
        try {
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 检查是否存在指定存档
     * @param name 存档名称
     * @return 存档是否存在
     */
    public static boolean hasRecord(String name) {
        boolean exists = false;
        name = "yjj_" + name;
        String[] list = RecordStore.listRecordStores();
        if (list == null)
            return false;
        int k = list.length;
        // Scans from the end; listRecordStores returns null when the MIDlet owns no stores.
        while (--k >= 0) {
            if (list[k].equals(name)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * 绘制彩色文字
     * @param g 图形上下文
     * @param text 要绘制的文字
     * @param x 绘制位置X坐标
     * @param y 绘制位置Y坐标
     * @param anchor 锚点
     * @param color 文字颜色
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        // Empty strings are skipped without changing the colour.
        if (text.length() > 0) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
        }
    }

    /**
     * 绘制图片帧
     * @param g 图形上下文
     * @param image 源图片
     * @param x 目标位置X
     * @param y 目标位置Y
     * @param srcX 源图片区域X
     * @param srcY 源图片区域Y
     * @param width 区域宽度
     * @param height 区域高度
     * @param transform 变换类型（旋转/镜像）
     */
    public static void drawFrame(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        try {
            // Transforms 0..7 are the valid Sprite transform constants; anything higher falls back
            // to no transform.
            if (transform > 7) {
                transform = 0;
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Transforms 4..7 swap width and height, so the clip is swapped to match the rotated
            // output.
            if (transform < 4)
                g.setClip(x, y, width, height);
            else
                g.setClip(x, y, height, width);
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
            // The caller's clip is restored so later drawing is not cut to this frame.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制数字精灵图
     * @param g 图形上下文
     * @param img 数字图片
     * @param x 绘制位置X坐标
     * @param y 绘制位置Y坐标
     * @param num 要显示的数字
     * @param w 单个数字宽度
     * @param h 单个数字高度
     */
    public static void drawDigits(Graphics g, Image img, int x, int y, int num, int w, int h) {
        int digits = digitCount(num);
        // Zero and negative values draw only the glyph for 0 at column 0.
        if (num <= 0) {
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_NONE, x, y, 0);
            return;
        }

        int div = 1;
        int offset = digits - 1;
        while (num / div > 0) {
            // The sheet holds the digits 0-9 side by side, each w wide; digits are drawn from the
            // rightmost one leftwards. For 305, with w=8, '5' is drawn at x+16 and '3' at x.
            g.drawRegion(img, w * (num / div % 10), 0, w, h, Sprite.TRANS_NONE, x + w * offset, y, 0);
            offset--;
            div *= 10;
        }
    }

    private static int nextNonNegative() {
        // Shifting left then unsigned right clears the sign bit, giving 0..Integer.MAX_VALUE.
        return (random.nextInt() << 1) >>> 1;
    }

    /**
     * 生成指定范围内的随机数
     * @param min 最小值
     * @param max 最大值
     * @return 指定范围内的随机数
     */
    public static int randomRange(int min, int max) {
        // An inverted range returns the lower bound instead of failing.
        if (min > max) return min;
        // Both ends are inclusive, e.g. (0,3) gives 0..3; the modulo adds a slight bias toward low
        // values.
        return nextNonNegative() % (max - min + 1) + min;
    }

    /**
     * 从数据流读取Unicode字符串
     * @param dis 数据输入流
     * @return 读取的字符串
     * @throws Exception 读取异常
     */
    public static String readString(DataInputStream dis) throws Exception {
        // The length is a count of 16-bit chars, not bytes.
        int length = dis.readUnsignedShort();
        StringBuffer unicodeStringBuffer = new StringBuffer(length);

        for (int i = 0; i < length; i++)
            unicodeStringBuffer.append(dis.readChar());

        return unicodeStringBuffer.toString();
    }

    /**
     * 从数据流读取UTF-8字符串
     * @param dis 数据输入流
     * @return 读取的字符串
     */
    public static String readUtf8String(DataInputStream dis) {
        try {
            // readShort is signed, so a length above 32767 becomes negative and the array creation
            // throws, which yields "".
            int len = dis.readShort();
            byte[] bs = new byte[len];
            for (int i = 0; i < bs.length; i++) {
                bs[i] = dis.readByte();
            }
            return new String(bs, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // On any read failure the stream position is undefined, and later reads from the same
            // stream are misaligned.
            return new String("");
        }
    }

    /**
     * 获取方向的相反方向（0与1互换，2与3互换）
     * @param dir 原始方向
     * @return 相反方向
     */
    public static int opposite(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                // Values other than 0..3 are returned unchanged.
                break;
        }
        return dir;
    }

    /**
     * The next direction clockwise (up, right, down, left), by GameData.rotationOrder.
     */
    public static int nextDirection(int dir) {
        return GameData.rotationOrder[dir];
    }

    /**
     * 计算长整型数的平方根
     * @param value 要开平方的数
     * @return 平方根
     */
    public static long sqrt(long value) {
        long root = 0;
        // Bit-by-bit integer square root: bit walks the powers of four down from 2^62, and the
        // result is the floor, e.g. sqrt(10) = 3.
        long bit = 1L << 62;
        while (bit > 0) {
            if (value >= root + bit) {
                value = value - (root + bit);
                root = (root >> 1) + bit;
            } else {
                root = root >> 1;
            }
            bit = bit >> 2;
        }
        return root;
    }

    /**
     * 获取绝对值
     * @param i 输入数值
     * @return 绝对值
     */
    public static int abs(int i) {
        if (i >= 0)
            return i;
        // Integer.MIN_VALUE has no positive counterpart and comes back negative.
        return -i;
    }

    /**
     * 计算两点间距离
     * @param x1 first point x
     * @param y1 first point y
     * @param x2 second point x
     * @param y2 second point y
     * @return 两点间的距离（整数）
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // The squares are summed in int before widening, so deltas beyond about 32767 overflow.
        return (int) sqrt(dx * dx + dy * dy);
    }

    /**
     * 计算数字的位数
     * @param value 输入数字
     * @return 位数
     */
    public static int digitCount(int value) {
        // Zero and negatives count as one digit, matching drawDigits.
        if (value <= 0)
            return 1;
        int power = 1;
        int count = 0;
        // Counts the powers of ten up to value, e.g. 305 gives 3; for value above 999999999, power
        // overflows.
        while (value / power > 0) {
            power *= 10;
            count++;
        }
        return count;
    }

    /**
     * 格式化时间为字符串
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatTime(long time) {
        Date date = new Date(time);
        TimeZone timezone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTime(date);
        StringBuffer sb = new StringBuffer();
        
        // 拼接各时间部分
        sb.append(calendar.get(Calendar.MONTH) + 1).append("-");
        sb.append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ");
        sb.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":");
        sb.append(calendar.get(Calendar.MINUTE)).append(":");
        sb.append(calendar.get(Calendar.SECOND));
        
        return sb.toString();
    }


}
