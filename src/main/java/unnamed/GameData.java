/*
 * Static tables and UI metrics shared across the game: font-derived layout values, color and
 * palette tables, prices and rewards, direction and symmetry lookup tables, skill ids, and display
 * strings. Everything is set once at class initialization, either in field initializers or in the
 * static block. A few fields (listWidth, listPage, listPageCount, keyLayout, upgradeLevels) are
 * non-final and can change at runtime.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GameData {
    public static int listWidth = 120;
    /**
     * MIDP font constants: face 0, style 0, size 8 select the system face, plain style, small
     * size; fontHeight, nameWidth and visibleRows rely on this being initialized first, as textual
     * order guarantees.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * Pixel width of a fixed sample string in this font, measured on the running device.
     */
    public static final int nameWidth = font.stringWidth("Cường");
    public static int listPage = 0;
    /**
     * Rows that fit in 208 pixels minus one; e.g. with a 16-pixel font this is 208/16 - 1 = 12.
     */
    public static int visibleRows = 208 / fontHeight - 1;
    public static int listPageCount = 1;
    public static final int[] colorPalette = new int[]{65280, 16776960, 16711680, 16711935};
    public static final int[] weaponPaletteBase = new int[]{2, 75};
    public static final int[] mountPaletteBase = new int[]{6};
    public static final int[][] weaponPalettes;
    public static final int[][] mountPalettes;
    public static final int[] levelCaps;
    public static final int[] priceList;
    public static final int[] rewardList;
    public static final int[] skillCosts;
    public static final String[] heroNames;
    public static final String[][] brackets;
    public static final int[] teamColors;
    public static int keyLayout = 0;
    public static final int[][] symmetryTable;
    public static final int[][] directionDeltas;
    public static final int[][] reverseDeltas;
    public static final int[] rotationOrder;
    public static final int[] reverseOrder;
    public static final short[][] skillIds;
    public static final int[] shakeOffsets;
    public static final int[] hitSpriteIds;
    public static final int[] skillDurations;
    public static int upgradeLevels;
    public static final String[] tipTexts;
    public static final String[][] skillDescriptions;

    public GameData() {

    }

    static {
        // Six rows of three values, with first entries 1 to 6 and the third always 75, the second
        // entry of weaponPaletteBase.
        weaponPalettes = new int[][]{{1, 2002, 75}, {2, 2004, 75}, {3, 2003, 75}, {4, 2002, 75}, {5, 2004, 75}, {6, 2003, 75}};
        // Five rows of two values, with first entries 1 to 5; the first row's second value matches
        // mountPaletteBase.
        mountPalettes = new int[][]{{1, 6}, {2, 3003}, {3, 3002}, {4, 3003}, {5, 3002}};
        levelCaps = new int[]{6, 6, 6, 10, 10};
        priceList = new int[]{100, 200, 500, 1000};
        // Each reward is one tenth of the price at the same index, e.g. 500 pairs with 50.
        rewardList = new int[]{10, 20, 50, 100};
        // Five increasing costs, one for each step of an ascending upgrade sequence.
        skillCosts = new int[]{10, 30, 70, 150, 300};
        // Seven display names.
        heroNames = new String[]{"Dương Lục Lang", "Dương Đại Chiêu", "Dương Đại Lang", "Dương Nhị Lang", "Phan Phân Mỹ", "Hô Diên Chước", "Hô Diên Khen"};
        brackets = new String[][]{{"{", "}"}};
        // The same values as colorPalette entries 0 and 2.
        teamColors = new int[]{65280, 16711680};
        // Eight rows of eight; each row is a permutation of 0 to 7, and row 0 and column 0 are the
        // identity.
        symmetryTable = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 6, 7, 4, 5}, {2, 3, 0, 1, 5, 4, 7, 6}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 1, 2, 3}, {5, 7, 4, 6, 2, 3, 0, 1}, {6, 4, 7, 5, 1, 0, 3, 2}, {7, 5, 6, 4, 3, 2, 1, 0}};
        // Four rows of three; the two deltas tables share the same first entries (0, 0, 1, 1) and
        // differ in the signed entries.
        directionDeltas = new int[][]{{0, 1, -1}, {0, -1, 1}, {1, -1, -1}, {1, 1, 1}};
        reverseDeltas = new int[][]{{0, -1, -1}, {0, 1, 1}, {1, -1, 1}, {1, 1, -1}};
        rotationOrder = new int[]{3, 2, 0, 1};
        // Inverse permutation of rotationOrder: rotationOrder maps 0 to 3 and reverseOrder maps 3
        // back to 0, and likewise for every index.
        reverseOrder = new int[]{2, 3, 1, 0};
        // Two rows of four ids, matching the two-by-four shape of skillDescriptions.
        skillIds = new short[][]{{1, 3, 6, 10}, {15, 17, 20, 24}};
        shakeOffsets = new int[]{-3, -6, 3, 6};
        hitSpriteIds = new int[]{38, 38};
        skillDurations = new int[]{5, 5, 5};
        upgradeLevels = 1;
        tipTexts = new String[]{"Ngay lập tức đạt được 888 chiến hồn", "Nhân đôi kinh nghiệm khi chiến đấu", "20 Bình HP, 20 Bình MP chỉ cần 50 chiến hồn", "100 chiến hồn đổi 1000 vàng", "666 chiến hồn trong nháy mắt tăng lên 6 cấp ( cấp cao nhất là 99 cấp )"};
        // Two groups of four description strings, one for each row of skillIds.
        skillDescriptions = new String[][]{{"Kim Xà Cuồng Vũ, nhấn phím 1, trong nháy mắt tung ra liên tục kỹ năng, tăng lực công kích 200%, tiêu hao nội lực 10; có thể tiếp tục thăng cấp, tăng lên uy lực", "Gió Lốc Thương, nhấn phím 3, nhân vật biến thành phong quyển, có thể điều khiển phong quyển đánh sâu vào quân địch tạo thành 100% toàn bộ thương tổn, tiêu hao nội lực 20, có thể tiếp tục thăng cấp tăng lên uy lực", "Hồi Mã Thương, nhấn phím 7, ném ra hai hồi thương, phạm vi sát thương lớn, tạo thành 100% thương tổn, tiêu hao nội lực 10, thăng cấp có thể gia tăng uy lực cùng số lượng thương", "Kim Chung Trảo, nhấn phim 9, trở thành kim cương bất hoại thân, sơ cấp duy trì liên tục 3 giây, tiêu hao nội lực 10, thăng cấp nhiều nhất có thể duy trì 18 giây"}, {"Đột Kích Trảm, cưỡi ngựa, nhấn phím 1, xông tới quân địch tạo thành 100% thương tổn, tiêu hao 20 nội lực, thăng cấp uy lực càng mạnh", "Sóng Địa Chấn, cưỡi ngữa, nhấn phím 3, tạo thành 100% quân địch thương tổn, còn có thể làm cho quân địch mê muội, duy trì liên tục 3 giây, thăng cấp càng thêm uy lực", "Vô Lượng Hỏa, cưỡi ngựa, nhấn phím 7, 3 giây trong sử dụng hỏa diễm quấn thân, duy trì liên tục tạo thành 100% thương tổn, tiêu hao 20 nội lực, thăng cấp có thể tăng lên uy lực và thương tổn thời gian", "Hồi Hồn, cưỡi ngựa, nhấn phím 9, trong nháy mắt khôi phục 200 sinh mạng, tiêu hao nội lực 20, thăng cấp nhiều nhất có thể khôi phục 800 sinh mạng"}};
    }
}
