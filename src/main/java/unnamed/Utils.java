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
     * @param s 图片路径
     * @param flag 是否自动添加.png扩展名
     * @return 加载的Image对象，失败返回null
     */
    public static Image loadImage(String s, boolean flag) {
        try {
            // The ".png" suffix is appended only when the path does not already contain it, so
            // passing a full file name with flag set is harmless.
            if (flag && s.indexOf(".png") == -1) {
                s = s + ".png";
            }
            // Any failure, including a missing resource, is swallowed and reported as null, so
            // callers must null-check before drawing.
            return Image.createImage(s);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 加载图片资源（默认添加.png扩展名）
     * @param s 图片路径
     * @return 加载的Image对象，失败返回null
     */
    public static Image loadImage(String s) {
        return loadImage(s, true);
    }
    
    /**
     * 文本换行处理
     * @param font 字体对象
     * @param s 要换行的文本
     * @param k 每行最大宽度
     * @return 换行后的字符串数组
     */
    public static String[] wrapText(Font font, String s, int k) {
        Object obj = null;
        Vector vector = new Vector();
        StringBuffer stringbuffer = new StringBuffer();
        for (int l = 0; l < s.length(); l++) {
            // With k of 0 there is no width limit; only '|' breaks a line, and the '|' itself is
            // dropped.
            if (k == 0) {
                if (s.charAt(l) == '|') {
                    vector.addElement(stringbuffer.toString());
                    stringbuffer.delete(0, stringbuffer.toString().length());
                    if (s.charAt(l) != '|') {
                        stringbuffer.append(s.charAt(l));
                    }
                } else {
                    stringbuffer.append(s.charAt(l));
                }
            } else if (font.stringWidth(stringbuffer.toString() + s.charAt(l)) <= k && s.charAt(l) != '|') {
                stringbuffer.append(s.charAt(l));
            } else {
                vector.addElement(stringbuffer.toString());
                stringbuffer.delete(0, stringbuffer.toString().length());
                // The character that overflowed starts the next line; a '|' is consumed. A single
                // glyph wider than k still gets its own line, and an empty line can come first.
                if (s.charAt(l) != '|') {
                    stringbuffer.append(s.charAt(l));
                }
            }
        }
        // The last partial line is always added, so the result has at least one entry, even for an
        // empty string.
        vector.addElement(stringbuffer.toString());
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }
    
    /**
     * 字符串分割工具
     * @param original 要分割的原始字符串
     * @param separator 分隔符
     * @return 分割后的字符串数组
     */
    public static String[] split(String original, String separator) {
        int j = 0;
        int k = 0;
        int l = 0;
        // Null or empty input or separator returns a one-element array holding the original, which
        // may be null.
        if (original == null || original.length() <= 0 || separator == null || separator.length() <= 0) {
            String[] as1 = new String[1];
            as1[0] = original;
            String as[] = as1;
            return as;
        }
        int i1 = original.length();
        int j1 = separator.length() - 1;
        Vector vector = new Vector();
        for (int k1 = 0; k1 < i1; k1++) {
            // l counts how many separator characters have matched so far; only the last match (l
            // == j1) ends a token.
            if (original.charAt(k1) == separator.charAt(l)) {
                if (l < j1) {
                    l++;
                    continue;
                }
                // Empty tokens between adjacent separators are skipped, e.g. "a,,b" split on ","
                // gives ["a", "b"].
                if (j < k1 - j1) {
                    vector.addElement(original.substring(j, k1 - j1));
                }
                j = k1 + 1;
            } else if (original.charAt(k1) == separator.charAt(0)) {
                l = 1;
                continue;
            }
            l = 0;
        }
        if (j < i1) {
            vector.addElement(original.substring(j));
        }
        if (vector.isEmpty()) {
            // Input made only of separators yields null rather than an empty array.
            return null;
        }
        String as2[] = new String[vector.size()];
        for (k = 0; k < vector.size(); k++) {
            as2[k] = (String) vector.elementAt(k);
        }
        return as2;
    }
    
    /**
     * 保存数据到RMS存档
     * @param data 要保存的数据
     * @param s 存档名称
     * @param k 记录ID
     */
    public static void saveRecord(byte[] data, String s, int k) {
        RecordStore recordstore = null;
        try {
            String storeName = "yjj_" + s;
            recordstore = RecordStore.openRecordStore(storeName, true);
            // RMS ids are assigned in sequence, so writing id k past the end needs every lower id
            // to exist first.
            if (recordstore.getNextRecordID() <= k) {
                if (k > 1) {
                    byte[] zero = new byte[1];
                    int k1 = 1;
                    for (/* */; k1 < k; k1++) {
                        // Each missing lower id is padded with a one-byte placeholder so the next
                        // addRecord lands on id k.
                        byte[] d = loadRecord(s, k1);
                        if (d == null) {
                            recordstore.addRecord(zero, 0, zero.length);
                        }
                    }
                }
                recordstore.addRecord(data, 0, data.length);
            } else {
                // Ids that already exist are overwritten in place.
                recordstore.setRecord(k, data, 0, data.length);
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
     * @param s 存档名称
     * @param k 记录ID
     * @return 加载的数据，失败返回null
     */
    public static byte[] loadRecord(String s, int k) {
        byte[] data = null;
        RecordStore recordstore = null;
        try {
            s = "yjj_" + s;
            recordstore = RecordStore.openRecordStore(s, false);
            // A missing store or record falls into the catch and yields null, the same as
            // failure.
            data = recordstore.getRecord(k);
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
     * @param s 存档名称
     * @return 存档是否存在
     */
    public static boolean hasRecord(String s) {
        String list[] = null;
        boolean exists = false;
        s = "yjj_" + s;
        list = RecordStore.listRecordStores();
        if (list == null)
            return false;
        int k = list.length;
        // Scans from the end; listRecordStores returns null when the MIDlet owns no stores.
        while (--k >= 0) {
            if (list[k].equals(s)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * 绘制彩色文字
     * @param g 图形上下文
     * @param s 要绘制的文字
     * @param k 绘制位置X坐标
     * @param l 绘制位置Y坐标
     * @param i1 锚点
     * @param j1 文字颜色
     */
    public static void drawString(Graphics g, String s, int k, int l, int i1, int j1) {
        // Empty strings are skipped without changing the colour.
        if (s.length() > 0) {
            g.setColor(j1);
            g.drawString(s, k, l, i1);
        }
    }

    /**
     * 绘制图片帧
     * @param g 图形上下文
     * @param d 源图片
     * @param i 目标位置X
     * @param j 目标位置Y
     * @param k 源图片区域X
     * @param l 源图片区域Y
     * @param i1 区域宽度
     * @param j1 区域高度
     * @param k1 变换类型（旋转/镜像）
     */
    public static void drawFrame(Graphics g, Image d, int i, int j, int k, int l, int i1, int j1, int k1) {
        try {
            int l1 = 0;
            int i2 = 0;
            int j2 = 0;
            int k2 = 0;
            // Transforms 0..7 are the valid Sprite transform constants; anything higher falls back
            // to no transform.
            if (k1 > 7) {
                k1 = 0;
            }
            l1 = g.getClipX();
            i2 = g.getClipY();
            j2 = g.getClipWidth();
            k2 = g.getClipHeight();
            // Transforms 4..7 swap width and height, so the clip is swapped to match the rotated
            // output.
            if (k1 < 4)
                g.setClip(i, j, i1, j1);
            else
                g.setClip(i, j, j1, i1);
            g.drawRegion(d, k, l, i1, j1, k1, i, j, 0);
            // The caller's clip is restored so later drawing is not cut to this frame.
            g.setClip(l1, i2, j2, k2);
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
     * @param k 最小值
     * @param l 最大值
     * @return 指定范围内的随机数
     */
    public static int randomRange(int k, int l) {
        // An inverted range returns the lower bound instead of failing.
        if (k > l) return k;
        // Both ends are inclusive, e.g. (0,3) gives 0..3; the modulo adds a slight bias toward low
        // values.
        return nextNonNegative() % (l - k + 1) + k;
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
     * @param i 原始方向
     * @return 相反方向
     */
    public static int opposite(int i) {
        switch (i) {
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
        return i;
    }

    /**
     * The next direction clockwise (up, right, down, left), by GameData.rotationOrder.
     */
    public static int nextDirection(int i) {
        return GameData.rotationOrder[i];
    }

    /**
     * 计算长整型数的平方根
     * @param l 要开平方的数
     * @return 平方根
     */
    public static long sqrt(long l) {
        long k = 0;
        // Bit-by-bit integer square root: j walks the even powers of four down from 2^62, and the
        // result is the floor, e.g. sqrt(10) = 3.
        long j = (long) 1 << 62;
        while (j > 0) {
            if (l >= k + j) {
                l = l - (k + j);
                k = (k >> 1) + j;
            } else {
                k = k >> 1;
            }
            j = j >> 2;
        }
        return k;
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
     * @param i x1
     * @param j y1
     * @param k x2
     * @param l y2
     * @return 两点间的距离（整数）
     */
    public static int distance(int i, int j, int k, int l) {
        int i1 = i - k;
        int j1 = j - l;
        // The squares are summed in int before widening, so deltas beyond about 32767 overflow.
        return (int) sqrt((long) (i1 * i1 + j1 * j1));
    }

    /**
     * 计算数字的位数
     * @param i 输入数字
     * @return 位数
     */
    public static int digitCount(int i) {
        // Zero and negatives count as one digit, matching drawDigits.
        if (i <= 0)
            return 1;
        int j = 1;
        int k;
        // Counts the powers of ten up to i, e.g. 305 gives 3; for i above 999999999, j overflows.
        for (k = 0; i / j > 0;) {
            j *= 10;
            k++;
        }
        return k;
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
        StringBuffer time_FormatBuffer = new StringBuffer();
        
        // 拼接各时间部分
        time_FormatBuffer.append(calendar.get(Calendar.MONTH) + 1).append("-");
        time_FormatBuffer.append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ");
        time_FormatBuffer.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":");
        time_FormatBuffer.append(calendar.get(Calendar.MINUTE)).append(":");
        time_FormatBuffer.append(calendar.get(Calendar.SECOND));
        
        return time_FormatBuffer.toString();
    }


}
