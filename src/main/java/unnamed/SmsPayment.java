/*
 * Builds SMS billing orders from a bundled config resource. createOrder validates the ids and
 * amount, then findFeeCodeFields reads the config, picks a random fee code whose listed price
 * equals the amount, and buildOrderFields assembles destination, order text and description into a
 * field array that createOrder copies into a PaymentInfo. Config values are stored shifted and are
 * restored by decodeConfig. In short-code mode the order id is compressed by base-62 encoding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsPayment {

    /**
     * Shared generator used by randomIndex to choose among equally priced fee codes.
     */
    private static final Random random = new Random();

    public SmsPayment() {
    }

    /**
     * Rereads and reparses the config on every call; I/O failures are rethrown as
     * IllegalArgumentException.
     */
    private static String[] findFeeCodeFields(String cpId, String gameId, String level, String serverId,
                                              int price) {
        try {
            String config = readConfig();
            String codesStr = findConfigValue(config, "DJSMSCode3");
            boolean hasCode = false;
            Vector codesVec = null;

            if (codesStr != null && codesStr.length() != 0) {
                codesStr = decodeConfig(codesStr);
                int pipePos = -1;
                String[] parts = splitString(codesStr, ";");
                String code = null;
                String prize = null;
                codesVec = new Vector<>();
                int len = parts.length;

                // entries are "code|price"; collect every code matching the requested price
                for (int i = 0; i < len; i++) {
                    // The pipe must be at index 1 or later, so entries with an empty code or no
                    // pipe are ignored; e.g. "ab|10" yields code "ab" with price 10.
                    if ((pipePos = parts[i].indexOf("|")) > 0) {
                        code = parts[i].substring(0, pipePos);
                        prize = parts[i].substring(pipePos + 1);
                        if (price == Integer.parseInt(prize)) {
                            hasCode = true;
                            codesVec.addElement(code);
                        }
                    }
                }
            }

            // An absent or empty code list, or no entry at the requested price, leads here.
            if (!hasCode) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            } else {
                return hasCode
                        ? buildOrderFields(config,
                        (String) codesVec.elementAt(randomIndex(codesVec.size())), String.valueOf(price), cpId,
                        gameId, level, serverId)
                        : null;
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    /**
     * Returns six fields in a fixed order: destination, order text, price, description, mode "2",
     * free code. createOrder reads them by these positions.
     */
    private static String[] buildOrderFields(String config, String feeCode, String price, String cpId,
                                             String gameId, String level, String serverId) {
        String destNum = decodeConfig(findConfigValue(config, "DJSMSDest3"));
        String content = findConfigValue(config, "DJSMSDesc3");
        StringBuffer sb = new StringBuffer();
        String placeholder = "#MONEY#";
        // Only the first #MONEY# is replaced, e.g. "pay #MONEY#" with price "10" becomes "pay 10";
        // the description is used as read, without decodeConfig.
        int pos = content.indexOf(placeholder);
        if (pos != -1) {
            sb.append(content.substring(0, pos));
            sb.append(price);
            sb.append(content.substring(pos + placeholder.length()));
            content = sb.toString();
        }

        String orderId = null;
        boolean isShortCode = "1".equals(findConfigValue(config, "DJSMSShortCode3"));
        String channel = decodeConfig(findConfigValue(config, "DJSMSChan3"));
        if (isShortCode) {
            // The numeric ids are packed into five base-62 characters, e.g. cpId "123", gameId
            // "456" and channel "7" encode the number 1234567.
            orderId = encodeOrderId(cpId, gameId, channel);
            orderId = new StringBuffer().append(feeCode).append(orderId).toString();
        } else {
            // The long form concatenates all ids as text after the fee code, e.g. code "ab" with
            // ids "123", "456", "00", "000", "7" gives "ab123456000007".
            orderId = new StringBuffer().append(feeCode).append(cpId).append(gameId).append(level)
                    .append(serverId).append(channel).toString();
        }

        String freeCode = decodeConfig(findConfigValue(config, "DJSMSFree3"));
        return new String[]{destNum, orderId, price, content, "2", freeCode};
    }

    /**
     * Null level and serverId pass validation and are replaced by "00" and "000" before the
     * lookup.
     */
    public static PaymentInfo createOrder(String cpId, String gameId, String level, String serverId,
                                          int amount) throws IllegalArgumentException {
        String[] fields;
        PaymentInfo orderInfo;
        int price;
        validateOrder(cpId, gameId, level, serverId, amount);
        orderInfo = new PaymentInfo();
        fields = findFeeCodeFields(cpId, gameId, level == null ? "00" : level,
                serverId == null ? "000" : serverId, amount);
        orderInfo.feeNumber = fields[0];
        orderInfo.feeContent = fields[1];
        orderInfo.unitPrice = price = Integer.parseInt(fields[2]);
        orderInfo.feeTip = fields[3];
        // fields[2] holds the amount itself, so this evaluates to 1 for any validated amount.
        orderInfo.count = amount / price;
        // buildOrderFields always places "2" in slot 4, so this branch runs for every order, and
        // the free message reuses the fee order text.
        if ("2".equals(fields[4])) {
            orderInfo.freeNumber = fields[5];
            orderInfo.freeContent = orderInfo.feeContent;
            orderInfo.isFree = true;
        }

        return orderInfo;
    }

    private static boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * cpId and gameId must each be three characters that parse as integers; the amount must be
     * even and between 2 and 30.
     */
    private static void validateOrder(String cpId, String gameId, String level, String serverId,
                                      int price) throws IllegalArgumentException {
        if (cpId != null && gameId != null && cpId.length() == 3 && gameId.length() == 3
                && isNumeric(cpId) && isNumeric(gameId)) {
            if (level != null && (level.length() != 2 || !isNumeric(level))) {
                throw new IllegalArgumentException("无效动作ID！");
            } else if (serverId != null && (serverId.length() != 3 || !isNumeric(serverId))) {
                throw new IllegalArgumentException("无效机型ID！");
            } else if (price <= 0 || price > 30) {
                throw new IllegalArgumentException("无效计费金额！");
            } else if (price % 2 != 0) {
                throw new IllegalArgumentException("无效计费金额！");
            }
        } else {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
    }

    private static String readConfig() throws java.io.IOException {
        Object lock = new Object();
        StringBuffer sb = new StringBuffer();
        InputStream is = null;

        try {
            is = lock.getClass().getResourceAsStream("/dcn.bin");
            byte[] buf = new byte[512];

            int len;
            // Reads the resource in 512-byte chunks, decoding each chunk as UTF-8 and appending it
            // until read returns 0 or less.
            for (len = 0; (len = is.read(buf)) > 0; sb.append(new String(buf, 0, len, "UTF-8"))) {
                ;
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }

        // Carriage returns become spaces, which trim() in findConfigValue then removes from CRLF
        // line ends.
        String config = sb.toString().replace('\r', ' ');
        sb = null;
        return config;
    }

    // config lines have the form "key:value"
    private static String findConfigValue(String config, String key) {
        // Only lines that end with a newline are examined, and the first line starting with the
        // key wins; the value is everything after the first colon (char 58).
        int start = 0;
        int end = config.indexOf("\n");
        String line = null;

        while (end > 0) {
            line = config.substring(start, end).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(58) + 1);
            }

            start = end + 1;
            end = config.indexOf("\n", start);
        }

        return null;
    }

    private static String[] splitString(String str, String separator) {
        Vector parts = new Vector<>();
        int sepLen = separator.length();
        int start = 0;

        int sepPos;
        // Empty fields are kept, e.g. "a;;b" gives "a", "", "b", and a trailing separator adds a
        // final empty string.
        for (; str.indexOf(separator, start) >= start; start = sepPos + sepLen) {
            sepPos = str.indexOf(separator, start);
            String part = "";
            if (sepPos == start) {
                parts.addElement(part);
            } else {
                parts.addElement(str.substring(start, sepPos));
            }
        }

        if (start < str.length()) {
            parts.addElement(str.substring(start));
        } else {
            parts.addElement("");
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        parts = null;
        return result;
    }

    // drops the trailing character and shifts digits and upper-case letters back
    private static String decodeConfig(String value) {
        // Traced: '0' to '2' become '7' to '9', '3' to '9' become '0' to '6', 'A' to 'C' become
        // 'X' to 'Z', 'D' to 'Z' become 'A' to 'W'; other bytes pass through.
        byte pad = 3;
        value = value.substring(0, value.length() - 1);
        byte[] bytes = value.getBytes();
        byte[] decoded = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b >= 48 && b <= 57) {
                b = (byte) (b <= 50 ? b + 7 : b - pad);
            } else if (b >= 65 && b <= 90) {
                b = (byte) (b <= 67 ? b + 23 : b - pad);
            }

            decoded[i] = b;
        }

        return new String(decoded);
    }

    // base-62 encoding of the concatenated ids, left-padded with '0' to five characters
    private static String encodeOrderId(String cpId, String gameId, String channel) {
        int id = Integer.parseInt((new StringBuffer()).append(cpId).append(gameId).append(channel).toString());
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
        if (id > 916132831) {
            throw new IllegalArgumentException((new StringBuffer()).append("cpId:").append(cpId)
                    .append("gameId:").append(gameId).append("channelId:").append(channel)
                    .append(", too large! unsupports!@_@").toString());
        } else {
            byte[] buff = new byte[200];
            int idx = 0;

            while (true) {
                byte rem = (byte) (id % 62);
                byte digit;
                // Digit values 0-9 map to '0'-'9', 10-35 to 'A'-'Z', and 36-61 to 'a'-'z'.
                if (rem >= 10 && rem < 36) {
                    digit = (byte) (rem - 10 + 65);
                } else if (rem >= 36 && rem < 62) {
                    digit = (byte) (rem - 36 + 97);
                } else {
                    digit = (byte) (rem - 0 + 48);
                }

                buff[idx++] = digit;
                // Digits are produced least significant first, so the buffer is reversed before
                // padding; e.g. 62 yields '0' then '1', which becomes "10" and then "00010".
                if (id < 62) {
                    String s = new String(reverseTrimBytes(buff));
                    int padding = 5 - s.length();
                    if (padding == 0) {
                        return s;
                    }

                    StringBuffer sb = new StringBuffer();

                    for (int i = 0; i < padding; i++) {
                        sb.append('0');
                    }

                    sb.append(s);
                    return sb.toString();
                }

                id = (id - rem) / 62;
            }
        }
    }

    /**
     * Maps a random int into 0 to range-1 by taking its absolute value modulo range; range must be
     * positive.
     */
    private static int randomIndex(int range) {
        int value = random.nextInt();
        if (value < 0) {
            value *= -1;
        }

        return value % range;
    }

    // reverses the buffer and keeps only as many trailing bytes as there were positive bytes
    private static byte[] reverseTrimBytes(byte[] buff) {
        byte[] tmp = new byte[buff.length];
        int count = 0;

        int i;
        for (i = 0; i < buff.length; i++) {
            if (buff[i] > 0) {
                ++count;
            }

            // Fills tmp back to front, so the digits written at the start of buff end up,
            // reversed, in the last positions of tmp, after the zero bytes of the unused tail.
            tmp[buff.length - i - 1] = buff[i];
        }

        buff = new byte[count];

        for (i = 0; i < count; i++) {
            // Copies the last count bytes of tmp, which hold the digits in most-significant-first
            // order.
            buff[i] = tmp[tmp.length - count + i];
        }

        tmp = null;
        return buff;
    }
}
