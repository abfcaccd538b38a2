/*
 * Reads the game's bundled binary resources into static tables and caches that the rest of the
 * game looks up by numeric id. Startup runs in stages through loadResources, plus initSprites,
 * which builds the fixed HUD sprites and loads the state, skill, equipment, goods and mount
 * tables. Stage 1 must run before stage 3, because stage 3 builds its slot index lists from arrays
 * that stage 1 fills. readValues then uses those lists to decode variable-width attribute fields
 * from other records. Most tables are Hashtables keyed by the id's decimal string. The sprite and
 * enemy caches keep a shared instance per id and count references, portraits are created only on
 * request, and UI elements are handed out as copies. Save-slot persistence, help and about text
 * wrapping, and a palette swap for animation images complete the file.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameDataLoader {
    /**
     * Read by other classes; nothing in this file changes it.
     */
    public static int startMapId = 1;
    public static boolean mapHasMonsters = false;
    public static int pageSize;
    public static String[] helpLines;
    public static int lastPageIndex;
    public static int pageIndex;
    public static String[] aboutLines;
    /**
     * enabledFlags, valueTypes, categories and hiddenFlags are parallel 12-entry arrays indexed by
     * slot number, filled in base.bin order by loadBaseData.
     */
    private static byte[] enabledFlags;
    private static byte[] valueTypes;
    private static byte[] categories;
    private static byte[] hiddenFlags;
    /**
     * Slot numbers, in ascending order, selected by buildIndexLists: every enabled slot here,
     * category 0 or 1 in category1Slots, and category 0 or 2 in category2Slots.
     */
    public static byte[] enabledSlots;
    public static byte[] category1Slots;
    public static byte[] category2Slots;
    public static int[] baseIds;
    /**
     * allSlotTypes and slotFlags are parallel 9-entry arrays read as pairs from base.bin;
     * buildEquipSlotTypes filters the first by the second.
     */
    private static byte[] allSlotTypes;
    public static byte[] slotFlags;
    public static byte[] equipSlotTypes;
    public static short[] equipIds;
    public static short[] goodsIds;
    public static short[] mountIds;
    /**
     * Image tables keyed by the decimal string of the id read before each image blob.
     */
    public static Hashtable equipImages = new Hashtable();
    public static Hashtable goodsImages = new Hashtable();
    public static Hashtable skillImages = new Hashtable();
    /**
     * One entry per map from map/index.bin, with code as the map id and label as its name.
     */
    public static Attribute[] mapEntries;
    public static String[] hintStrings;
    /**
     * The three save slots use parallel arrays; saveSlotLabels is derived from saveSlotTimes on
     * load and is never written to storage.
     */
    public static int[] saveSlotIds = new int[3];
    public static String[] saveSlotNames = new String[]{"", "", ""};
    public static long[] saveSlotTimes = new long[3];
    public static String[] saveSlotLabels = new String[]{"", "", ""};
    /**
     * Menu records from ui/game.bin keyed by their type; getPanel lays out the stored instance in
     * place rather than copying it.
     */
    public static Hashtable panels = new Hashtable();
    /**
     * Shared Sprite2 instances per sprite id; resetState clears this cache.
     */
    public static Hashtable spriteCache = new Hashtable();
    /**
     * Shared EnemyData instances per enemy id, with the same reference counting as spriteCache.
     */
    public static Hashtable enemyCache = new Hashtable();
    public static Hashtable otherSkills = new Hashtable();
    public static Hashtable primarySkills = new Hashtable();
    public static Hashtable secondarySkills = new Hashtable();
    public static Hashtable equipments = new Hashtable();
    public static Hashtable mounts = new Hashtable();
    public static Hashtable goods = new Hashtable();
    public static Hashtable states = new Hashtable();
    public static Hashtable portraits = new Hashtable();
    public static Hashtable uiElements = new Hashtable();
    public static ItemInfo[] tasks;
    /**
     * Both lists are emptied by resetState.
     */
    public static Vector defeatedBossIds = new Vector();
    public static Vector usedObjectKeys = new Vector();
    public static Image digitImage1;
    public static Image digitImage1Alias;
    public static Image digitImage1Alias2;
    public static Image digitImage2;
    public static Image digitImage2Alias;
    public static Image digitImage3;
    public static Image digitImage3Alias;
    public static Image digitImage4;
    public static Image digitImage4Alias;
    public static Image missImage;
    public static Image missImageAlias;
    public static Image critImage;
    public static Image critImageAlias;
    public static Image levelNumberImageAlias;
    public static Image multiplierNumberImage;
    public static Image levelNumberImage;
    public static Image jumpNumberImage;
    public static Image batterImage;
    public static Image batterImageAlias;
    public static Image locusImage;
    public static Sprite2 promptSprite;
    public static Sprite2 selectionSprite;
    public static Sprite2 cursorSprite;
    public static Sprite2 coinSprite;
    public static Sprite2 gemSprite;
    public static Sprite2 keySprite;
    public static Sprite2 stunSprite;
    public static Sprite2 hpBarSprite;
    public static Sprite2 mpBarSprite;
    public static Sprite2[] hitSprites;
    public static Sprite2[] taskStateSprites;
    public static Sprite2[] tabSprites;

    /**
     * Every fixed sprite here is fetched with reference false, so a cache hit does not raise its
     * refCount. After resetState clears spriteCache, getSprite builds new Sprite2 objects for
     * these ids, while these fields keep the earlier ones. The five table loaders that follow each
     * read their own resource file and do not depend on each other.
     */
    public static final void initSprites() {
        promptSprite = getSprite((short) 287, false);
        selectionSprite = getSprite((short) 246, false);
        cursorSprite = getSprite((short) 225, false);
        hpBarSprite = getSprite((short) 241, false);
        mpBarSprite = getSprite((short) 242, false);
        coinSprite = getSprite((short) 238, false);
        gemSprite = getSprite((short) 239, false);
        keySprite = getSprite((short) 240, false);
        stunSprite = getSprite((short) 296, false);
        // Three task-state sprites, in the order 245, 244, 243 at indexes 0 to 2.
        taskStateSprites = new Sprite2[3];
        GameDataLoader.taskStateSprites[0] = getSprite((short) 245, false);
        GameDataLoader.taskStateSprites[1] = getSprite((short) 244, false);
        GameDataLoader.taskStateSprites[2] = getSprite((short) 243, false);
        // One sprite per entry of GameData.hitSpriteIds, in the same order.
        hitSprites = new Sprite2[GameData.hitSpriteIds.length];
        for (int i = 0, n = hitSprites.length; i < n; i++)
            GameDataLoader.hitSprites[i] = getSprite((short) GameData.hitSpriteIds[i], false);
        loadStates();
        loadSkills();
        loadEquipments();
        loadGoods();
        loadMounts();
    }

    /**
     * Stage 2 does nothing. Stage 3 reads enabledFlags and categories, which stay null until stage
     * 1 has run, so running stage 3 first makes buildIndexLists throw a NullPointerException.
     */
    public static final void loadResources(int stage) {
        switch (stage) {
            case 0:
                loadUi();
                GameDataLoader.tabSprites = new Sprite2[2];
                GameDataLoader.tabSprites[0] = getSprite((short) 295, false);
                GameDataLoader.tabSprites[1] = getSprite((short) 294, false);
                break;
            case 1:
                loadBaseData();
                loadHints();
                break;
            case 2:
                break;
            case 3:
                // Modes 0, 1 and 2 fill enabledSlots, category1Slots and category2Slots in turn.
                buildIndexLists(0);
                buildIndexLists(1);
                buildIndexLists(2);
                loadMapIndex();
                // Reads slotFlags and allSlotTypes, which are also filled in stage 1.
                buildEquipSlotTypes();
                loadTasks();
        }
    }

    /**
     * base.bin holds a signed count byte, then per entry a byte, a UTF-8 string and an int. Next
     * come 12 slot records (enabled, string, skipped byte, value type, category, hidden) and 9
     * equipment slot pairs (type, flag). Field order must match the file exactly. The image loads
     * after close still run only if no IOException came before them.
     */
    private static final void loadBaseData() {
        // The absolute path is looked up through String's Class, which resolves against the root
        // of the application's resources.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/base.bin"));
        try {
            // The count is a signed byte, so it can cover 0 to 127 entries.
            int n = in.readByte();
            GameDataLoader.baseIds = new int[n];
            for (int i = 0; i < n; i++) {
                // The leading byte and the name string are read only to step past them, so the
                // stream stays in step; only the int is kept.
                in.readByte();
                Utils.readUtf8String(in);
                GameDataLoader.baseIds[i] = in.readInt();
            }
            enabledFlags = new byte[12];
            valueTypes = new byte[12];
            categories = new byte[12];
            hiddenFlags = new byte[12];
            // Each of the 12 records takes six reads in a fixed order, and the third byte is
            // discarded.
            for (int i = 0; i < 12; i++) {
                enabledFlags[i] = in.readByte();
                Utils.readUtf8String(in);
                in.readByte();
                valueTypes[i] = in.readByte();
                categories[i] = in.readByte();
                hiddenFlags[i] = in.readByte();
            }
            GameDataLoader.allSlotTypes = new byte[9];
            GameDataLoader.slotFlags = new byte[9];
            for (int i = 0; i < 9; i++) {
                GameDataLoader.allSlotTypes[i] = in.readByte();
                GameDataLoader.slotFlags[i] = in.readByte();
            }
            // The stream is closed before the images load, so a failed image load does not leave
            // base.bin open.
            in.close();
            // The Alias fields hold the same Image object as the field they copy; no new image is
            // created.
            GameDataLoader.digitImage1 = Utils.loadImage("/other/n1");
            GameDataLoader.digitImage1Alias = GameDataLoader.digitImage1;
            GameDataLoader.digitImage1Alias2 = GameDataLoader.digitImage1;
            GameDataLoader.digitImage2 = Utils.loadImage("/other/n2");
            GameDataLoader.digitImage2Alias = GameDataLoader.digitImage2;
            GameDataLoader.digitImage3 = Utils.loadImage("/other/n3");
            GameDataLoader.digitImage3Alias = GameDataLoader.digitImage3;
            GameDataLoader.digitImage4 = Utils.loadImage("/other/n4");
            GameDataLoader.digitImage4Alias = GameDataLoader.digitImage4;
            GameDataLoader.jumpNumberImage = Utils.loadImage("/other/numj");
            GameDataLoader.levelNumberImage = Utils.loadImage("/other/numlv");
            GameDataLoader.levelNumberImageAlias = GameDataLoader.levelNumberImage;
            GameDataLoader.multiplierNumberImage = Utils.loadImage("/other/numm");
            GameDataLoader.locusImage = Utils.loadImage("/other/locus");
            GameDataLoader.missImage = Utils.loadImage("/other/miss");
            GameDataLoader.missImageAlias = GameDataLoader.missImage;
            GameDataLoader.critImage = Utils.loadImage("/other/crit");
            GameDataLoader.critImageAlias = GameDataLoader.critImage;
            GameDataLoader.batterImage = Utils.loadImage("/other/batter");
            GameDataLoader.batterImageAlias = GameDataLoader.batterImage;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final void loadHints() {
        // hs.bin holds a signed count byte followed by that many UTF-8 strings.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/hs.bin"));
        try {
            int n = in.readByte();
            GameDataLoader.hintStrings = new String[n];
            for (int i = 0; i < n; i++)
                GameDataLoader.hintStrings[i] = Utils.readUtf8String(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses two passes: the first counts the matching slots so the array can be sized exactly, and
     * the second copies their slot numbers in ascending order. Example: enabled 1,1,0,1 with
     * categories 0,2,1,1 gives enabledSlots {0,1,3}, category1Slots {0,3} and category2Slots
     * {0,1}. Any mode other than 0 or 1 builds category2Slots.
     */
    private static final void buildIndexLists(int mode) {
        // A byte is enough here because at most 12 slots can match.
        byte count = 0;
        for (int i = 0; i < 12; i++) {
            switch (mode) {
                case 0:
                    // Only a strictly positive flag counts as enabled; zero and negative values
                    // are skipped.
                    if (GameDataLoader.enabledFlags[i] > 0)
                        count++;
                    break;
                case 1:
                    if (GameDataLoader.enabledFlags[i] > 0
                            && (GameDataLoader.categories[i] == 0 || GameDataLoader.categories[i] == 1))
                        count++;
                    break;
                default:
                    if (GameDataLoader.enabledFlags[i] > 0
                            && (GameDataLoader.categories[i] == 0 || GameDataLoader.categories[i] == 2))
                        count++;
                    break;
            }
        }
        switch (mode) {
            case 0:
                enabledSlots = new byte[count];
                byte idx = 0;
                for (byte i = 0; i < 12; i++) {
                    if (GameDataLoader.enabledFlags[i] > 0) {
                        enabledSlots[idx] = i;
                        idx++;
                    }
                }
                break;
            case 1:
                category1Slots = new byte[count];
                idx = 0;
                for (byte i = 0; i < 12; i++) {
                    if (GameDataLoader.enabledFlags[i] > 0
                            && (GameDataLoader.categories[i] == 0 || GameDataLoader.categories[i] == 1)) {
                        category1Slots[idx] = i;
                        idx++;
                    }
                }
                break;
            default:
                category2Slots = new byte[count];
                idx = 0;
                for (byte i = 0; i < 12; i++) {
                    if (GameDataLoader.enabledFlags[i] > 0
                            && (GameDataLoader.categories[i] == 0 || GameDataLoader.categories[i] == 2)) {
                        category2Slots[idx] = i;
                        idx++;
                    }
                }
                break;
        }
    }

    /**
     * Returns the position of the first element equal to val, or -1 when there is none or the
     * array is empty.
     */
    public static final int indexOfByte(byte[] array, byte val) {
        int index = -1;
        for (int i = 0, n = array.length; i < n; i++) {
            if (array[i] == val) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Keeps allSlotTypes whose flag is above 0, in their original order. The loop walks backward and
     * decrements count, so the last enabled id lands at the end. Example: flags 1,0,1 with ids
     * 5,6,7 give {5,7}.
     */
    private static final void buildEquipSlotTypes() {
        // The first pass only sizes equipSlotTypes; the second pass uses count as a write cursor
        // that moves down from the end.
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (GameDataLoader.slotFlags[i] > 0)
                count++;
        }
        GameDataLoader.equipSlotTypes = new byte[count];
        for (int i = 8; i >= 0; i--) {
            if (GameDataLoader.slotFlags[i] > 0) {
                count--;
                GameDataLoader.equipSlotTypes[count] = GameDataLoader.allSlotTypes[i];
            }
        }
    }

    private static final void loadMapIndex() {
        // index.bin holds a signed short count, then per map a short code, a UTF-8 name and one
        // trailing byte that is skipped.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/map/index.bin"));
        try {
            int n = in.readShort();
            GameDataLoader.mapEntries = new Attribute[n];
            for (int i = 0; i < n; i++) {
                GameDataLoader.mapEntries[i] = new Attribute();
                GameDataLoader.mapEntries[i].code = in.readShort();
                GameDataLoader.mapEntries[i].label = Utils.readUtf8String(in);
                in.readByte();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear scan that returns the label of the first entry whose code equals mapId, or null
     * when there is none. mapEntries must already be loaded by stage 3.
     */
    public static final String mapNameById(short mapId) {
        String name = null;
        for (int i = 0, n = GameDataLoader.mapEntries.length; i < n; i++) {
            if (GameDataLoader.mapEntries[i].code == mapId) {
                name = GameDataLoader.mapEntries[i].label;
                break;
            }
        }
        return name;
    }

    private static final void loadMounts() {
        // Each Gear constructor consumes its own record from the stream, so records are read
        // strictly one after another.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/mount/game.bin"));
        try {
            int n = in.readShort();
            GameDataLoader.mountIds = new short[n];
            for (int i = 0; i < n; i++) {
                Gear gear = new Gear(in);
                // A repeated id replaces the earlier entry in mounts, but both ids stay in
                // mountIds, which keeps file order.
                GameDataLoader.mounts.put(String.valueOf(gear.id), gear);
                GameDataLoader.mountIds[i] = gear.id;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file holds an image table (short id, int length, then that many bytes; a length of 0
     * means no image) followed by the data records.
     */
    private static final void loadEquipments() {
        // The image table is read to the end before the second count, because the NpcData records
        // follow straight after it.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/equip/game.bin"));
        try {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                short id = in.readShort();
                int imgLen = in.readInt();
                // Only a positive length reads bytes; with zero the next record starts
                // immediately.
                if (imgLen > 0) {
                    byte[] imgData = new byte[imgLen];
                    in.readFully(imgData, 0, imgLen);
                    GameDataLoader.equipImages.put(String.valueOf(id), Image.createImage(imgData, 0, imgData.length));
                }
            }
            n = in.readShort();
            GameDataLoader.equipIds = new short[n];
            for (int i = 0; i < n; i++) {
                // Each NpcData reads its own record, and it is stored under its own id, not the
                // image table's id.
                NpcData data = new NpcData(in);
                GameDataLoader.equipments.put(String.valueOf(data.id), data);
                GameDataLoader.equipIds[i] = data.id;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final void loadGoods() {
        // Same two-part layout as equip/game.bin, with CharacterData records after the image
        // table.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/goods/game.bin"));
        try {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                short id = in.readShort();
                int imgLen = in.readInt();
                if (imgLen > 0) {
                    byte[] imgData = new byte[imgLen];
                    in.readFully(imgData, 0, imgLen);
                    goodsImages.put(String.valueOf(id),
                            Image.createImage(imgData, 0, imgData.length));
                }
            }
            n = in.readShort();
            GameDataLoader.goodsIds = new short[n];
            for (int i = 0; i < n; i++) {
                CharacterData data = new CharacterData(in);
                GameDataLoader.goods.put(String.valueOf(data.id), data);
                GameDataLoader.goodsIds[i] = data.id;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id must already be in goods; unlike getGoods, there is no check for a missing key before
     * name is read.
     */
    public static final String goodsNameById(short id) {
        CharacterData data = (CharacterData) GameDataLoader.goods.get(String.valueOf(id));
        return data.name;
    }

    /**
     * skill/game.bin starts with the same image table layout as the equipment and goods files,
     * followed by Skill records.
     */
    private static final void loadSkills() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/skill/game.bin"));
        try {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                short id = in.readShort();
                int imgLen = in.readInt();
                if (imgLen > 0) {
                    byte[] imgData = new byte[imgLen];
                    in.readFully(imgData, 0, imgLen);
                    skillImages.put(String.valueOf(id),
                            Image.createImage(imgData, 0, imgData.length));
                }
            }
            Skill skill;
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                skill = new Skill(in);
                // Categories 4 and 8 both go to primarySkills, so getSkill with category 4 also
                // finds category 8 skills. Category 7 goes to secondarySkills, and everything else
                // to otherSkills.
                switch (skill.category) {
                    case 4:
                    case 8:
                        primarySkills.put(String.valueOf(skill.id), skill);
                        break;
                    case 7:
                        secondarySkills.put(String.valueOf(skill.id), skill);
                        break;
                    default:
                        otherSkills.put(String.valueOf(skill.id), skill);
                        break;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A count of zero or less creates no array and leaves tasks as it was, which is null if no
     * task file has been loaded before.
     */
    public static final void loadTasks() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/task/game.bin"));
        try {
            int n = in.readShort();
            if (n > 0) {
                GameDataLoader.tasks = new ItemInfo[n];
                for (int i = 0; i < n; i++) {
                    GameDataLoader.tasks[i] = new ItemInfo();
                    // Each task record is a short id, a UTF-8 name and a UTF-8 description; its
                    // state is not read from the file.
                    GameDataLoader.tasks[i].id = in.readShort();
                    GameDataLoader.tasks[i].name = Utils.readUtf8String(in);
                    GameDataLoader.tasks[i].description = Utils.readUtf8String(in);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear scan that returns the first task with a matching id, or null. tasks must not be
     * null.
     */
    public static final ItemInfo taskById(short id) {
        ItemInfo task = null;
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].id == id) {
                task = tasks[i];
                break;
            }
        }
        return task;
    }

    /**
     * Counts the tasks whose state equals the given value; resetState sets every non-null task's
     * state back to 0.
     */
    public static final int countTasksWithState(byte state) {
        int count = 0;
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].state == state)
                count++;
        }
        return count;
    }

    private static final void loadStates() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/state/game.bin"));
        try {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                SpriteData data = new SpriteData(in);
                // States are keyed by the id field of each record, and getState looks them up
                // by the same value.
                GameDataLoader.states.put(String.valueOf(data.id), data);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ui/game.bin has three sections in a fixed order: image and frame tables, Animation records,
     * and Menu records.
     */
    private static final void loadUi() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/ui/game.bin"));
        try {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                // Unlike the String keys used elsewhere, the Menu tables are keyed by Integer
                // objects built from the id.
                int id = in.readShort();
                int imgLen = in.readInt();
                if (imgLen > 0) {
                    byte[] imgData = new byte[imgLen];
                    in.readFully(imgData, 0, imgLen);
                    Menu.imageTable.put(new Integer(id), Image.createImage(imgData, 0, imgData.length));
                    // Each image that is loaded gets a starting count of 1 in countTable.
                    Menu.countTable.put(new Integer(id), new Integer(1));
                }
                // The frame list is read and stored even when the id had no image.
                int frameCount = in.readByte();
                short[][] frames = new short[frameCount][5];
                for (int j = 0; j < frameCount; j++) {
                    // Each frame holds five values: a signed byte, two signed shorts and two
                    // unsigned bytes, all widened to short.
                    frames[j][0] = in.readByte();
                    frames[j][1] = in.readShort();
                    frames[j][2] = in.readShort();
                    frames[j][3] = (short) in.readUnsignedByte();
                    frames[j][4] = (short) in.readUnsignedByte();
                }
                Menu.frameTable.put(new Integer(id), frames);
            }
            Animation anim;
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                anim = new Animation(in);
                // Stored under the decimal string of the animation type, which getUiElement looks
                // up by its id argument.
                uiElements.put(String.valueOf(anim.type), anim);
            }
            Menu m;
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                m = new Menu(in);
                // A later Menu with the same type replaces the earlier one.
                panels.put(String.valueOf(m.type), m);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes count values into array, and the width of each value comes from valueTypes of the
     * slot picked by position i in the chosen list. Mode 1 uses category1Slots, mode 2 uses
     * category2Slots and any other mode uses enabledSlots, so count must not exceed that list's
     * length. Example: mode 0 with enabledSlots {0,1,3} and valueTypes 2,0,_,1 reads an int, a
     * byte and a short, 7 bytes in all. Any exception is printed and stops the loop, so the
     * entries after it keep their old values.
     */
    public static final void readValues(DataInputStream in, int[] array, int count, int mode) {
        try {
            byte idx;
            for (int i = 0; i < count; i++) {
                switch (mode) {
                    case 1:
                        idx = category1Slots[i];
                        break;
                    case 2:
                        idx = category2Slots[i];
                        break;
                    default:
                        idx = enabledSlots[i];
                        break;
                }
                byte type = valueTypes[idx];
                // In mode 1 a hidden slot reads nothing, and array[i] keeps whatever it held
                // before.
                if (mode != 1 || hiddenFlags[idx] <= 0) {
                    switch (type) {
                        case 0:
                            array[i] = in.readByte();
                            break;
                        case 1:
                            array[i] = in.readShort();
                            break;
                        case 2:
                            array[i] = in.readInt();
                            break;
                        // A value type other than 0, 1 or 2 consumes no bytes and stores -1.
                        default:
                            array[i] = -1;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same as readTimedItemRefs with a timeAdjust of 0.
     */
    public static final Animation2[] readItemRefs(DataInputStream in, boolean reference) throws IOException {
        return readTimedItemRefs(in, 0, reference);
    }

    /**
     * Reads a signed count byte, then per reference a short sprite id, a type byte, an index byte
     * and one discarded byte. Each sprite comes from getSprite at once, and reference decides
     * whether a cache hit raises its refCount.
     */
    public static final Animation2[] readTimedItemRefs(DataInputStream in, int timeAdjust, boolean reference)
            throws IOException {
        int n = in.readByte();
        Animation2[] itemRefs = new Animation2[n];
        for (int i = 0; i < n; i++) {
            short id = in.readShort();
            byte type = in.readByte();
            byte index = in.readByte();
            in.readByte();
            itemRefs[i] = new Animation2();
            itemRefs[i].id = id;
            itemRefs[i].sprite = getSprite(id, reference);
            itemRefs[i].type = type;
            itemRefs[i].index = index;
            // itemRefs[i] was just created, so only the sprite null check can fail here. timeAdjust
            // is set on the shared cached sprite, so every holder of that sprite sees the change.
            if (itemRefs[i] != null && itemRefs[i].sprite != null)
                itemRefs[i].sprite.timeAdjust = timeAdjust;
        }
        return itemRefs;
    }

    /**
     * Same record layout as readTimedItemRefs, but no sprite is resolved. findItemRef creates
     * the sprite lazily on the first match.
     */
    public static final Animation2[] readItemRefsPlain(DataInputStream in) throws IOException {
        int n = in.readByte();
        Animation2[] itemRefs = new Animation2[n];
        for (int i = 0; i < n; i++) {
            short id = in.readShort();
            byte type = in.readByte();
            byte index = in.readByte();
            in.readByte();
            itemRefs[i] = new Animation2();
            itemRefs[i].id = id;
            itemRefs[i].sprite = null;
            itemRefs[i].type = type;
            itemRefs[i].index = index;
            if (itemRefs[i] != null && itemRefs[i].sprite != null)
                itemRefs[i].sprite.timeAdjust = 0;
        }
        return itemRefs;
    }

    /**
     * With index -1, the first entry of the given type matches whatever its index. With forceNew
     * true, nothing ever matches and the result is null. On a match the sprite is created on
     * demand with a counted reference, and flipMode is reset to -1.
     */
    public static final Animation2 findItemRef(Animation2[] items, byte type, byte index, boolean forceNew) {
        Animation2 found = null;
        if (items != null) {
            for (int i = 0, n = items.length; i < n; i++) {
                if (index == -1) {
                    // Entries are checked in array order, so the first match wins.
                    if (items[i] != null && items[i].type == type && !forceNew) {
                        found = items[i];
                        if (found.sprite == null)
                            found.sprite = getSprite(found.id, true);
                        found.sprite.flipMode = -1;
                        break;
                    }
                } else if (items[i] != null && items[i].type == type && items[i].index == index && !forceNew) {
                    found = items[i];
                    if (found.sprite == null)
                        found.sprite = getSprite(found.id, true);
                    found.sprite.flipMode = -1;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Indexes 2 and 3 stand in for each other when the exact one is missing. The substitute's
     * flipMode is set to 0 instead of the -1 that findItemRef leaves. The forceNew argument is not
     * passed on; every lookup here uses false.
     */
    public static final Animation2 findItemRefOrAlternate(Animation2[] items, byte type, byte index,
                                                          boolean forceNew) {
        Animation2 found = findItemRef(items, type, index, false);
        // Only indexes 2 and 3 have a fallback; for any other index a miss returns null.
        if (found == null) {
            switch (index) {
                case 2:
                    found = findItemRef(items, type, (byte) 3, false);
                    if (found != null)
                        found.sprite.flipMode = 0;
                    break;
                case 3:
                    found = findItemRef(items, type, (byte) 2, false);
                    if (found != null)
                        found.sprite.flipMode = 0;
                    break;
            }
        }
        return found;
    }

    /**
     * When items is null or empty, the incoming sprite is returned untouched. Otherwise the result
     * is the matched sprite or null, and the incoming sprite is discarded. Action 99 releases the
     * matched sprite. Any other action plays it repeatedly using the flipMode that the lookup
     * left: -1 for an exact match and 0 for a substitute from index 2 or 3.
     */
    public static final Sprite2 applyItemSprite(Animation2[] items, Sprite2 sprite, int action, int type, int index,
                                                boolean forceNew) {
        if (items != null && items.length > 0) {
            Animation2 found = findItemRefOrAlternate(items, (byte) type, (byte) index, forceNew);
            if (found != null) {
                sprite = found.sprite;
            } else
                sprite = null;
            if (sprite != null) {
                if (action == 99)
                    sprite.release();
                else
                    sprite.playRepeated(action, sprite.flipMode);
            }
        }
        return sprite;
    }

    /**
     * On a miss a new Sprite2 is built and cached without touching refCount here. On a hit the
     * count goes up only when reference is true. The put after the increment stores the same
     * object again, so the table does not change.
     */
    public static final Sprite2 getSprite(short spriteId, boolean reference) {
        String key = String.valueOf(spriteId);
        Sprite2 sprite = null;
        if (spriteCache.containsKey(key)) {
            sprite = (Sprite2) spriteCache.get(key);
            if (reference) {
                sprite.refCount++;
                spriteCache.put(key, sprite);
            }
        } else {
            sprite = new Sprite2(spriteId);
            spriteCache.put(key, sprite);
        }
        return sprite;
    }

    /**
     * Category 4 reads primarySkills, category 7 reads secondarySkills and any other value reads
     * otherSkills. The result is null when the id is not in the chosen table.
     */
    public static final Skill getSkill(short skillId, int categoryId) {
        String key = String.valueOf(skillId);
        Skill skill = null;
        Hashtable table = null;
        switch (categoryId) {
            case 4:
                table = primarySkills;
                break;
            case 7:
                table = secondarySkills;
                break;
            default:
                table = otherSkills;
                break;
        }
        if (table.containsKey(key))
            skill = (Skill) table.get(key);
        return skill;
    }

    /**
     * A search happens only when targetId is itself a key in otherSkills; if it is not, the result
     * is null. Then the first skill in otherSkills whose targetIds contains targetId is returned.
     * Hashtable enumeration order is unspecified, so when several skills match, which one comes
     * back is not fixed. The skill found by the first lookup is a candidate like any other.
     */
    public static final Skill findSkillByTarget(short targetId) {
        Skill found = getSkill(targetId, -1);
        if (found != null) {
            Skill skill;
            Enumeration keys = otherSkills.keys();
            while (keys.hasMoreElements()) {
                skill = (Skill) otherSkills.get(keys.nextElement());
                if (skill.targetIds != null) {
                    for (int i = 0; i < skill.targetIds.length; i++) {
                        if (skill.targetIds[i] == targetId)
                            return skill;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like getMount, getEquipment and getGoods below, this is a plain table lookup that returns
     * null for an unknown id and creates nothing.
     */
    public static final SpriteData getState(short stateId) {
        String key = String.valueOf(stateId);
        SpriteData data = null;
        if (states.containsKey(key))
            data = (SpriteData) states.get(key);
        return data;
    }

    public static final Gear getMount(short mountId) {
        String key = String.valueOf(mountId);
        Gear mount = null;
        if (mounts.containsKey(key))
            mount = (Gear) mounts.get(key);
        return mount;
    }

    public static final NpcData getEquipment(short equipId) {
        String key = String.valueOf(equipId);
        NpcData data = null;
        if (equipments.containsKey(key))
            data = (NpcData) equipments.get(key);
        return data;
    }

    public static final CharacterData getGoods(short id) {
        String key = String.valueOf(id);
        CharacterData data = null;
        if (goods.containsKey(key))
            data = (CharacterData) goods.get(key);
        return data;
    }

    /**
     * Follows the same caching and reference rule as getSprite, but uses enemyCache and builds
     * EnemyData on a miss.
     */
    public static final EnemyData getEnemy(short id, boolean reference) {
        String key = String.valueOf(id);
        EnemyData enemy = null;
        if (enemyCache.containsKey(key)) {
            enemy = (EnemyData) enemyCache.get(key);
            if (reference) {
                enemy.refCount++;
                enemyCache.put(key, enemy);
            }
        } else {
            enemy = new EnemyData(id);
            enemyCache.put(key, enemy);
        }
        return enemy;
    }

    /**
     * layout() runs on every lookup, including the one made inside setPanelHidden.
     */
    public static final Menu getPanel(int type) {
        String key = String.valueOf(type);
        Menu menu = null;
        if (panels.containsKey(key)) {
            menu = (Menu) panels.get(key);
            menu.layout();
        }
        return menu;
    }

    /**
     * An unknown type does nothing. The put stores the same object that getPanel returned, which
     * was laid out during the lookup.
     */
    public static final void setPanelHidden(int type, boolean hidden) {
        String key = String.valueOf(type);
        Menu menu = getPanel(type);
        if (menu != null) {
            menu.hidden = hidden;
            panels.put(key, menu);
        }
    }

    /**
     * Creates and caches an Animation when the id is missing. The caller always gets the result of
     * copy(), so changes to the returned element do not touch the cached one.
     */
    public static final Animation getUiElement(short id) {
        String key = String.valueOf(id);
        Animation element = null;
        if (uiElements.containsKey(key))
            element = (Animation) uiElements.get(key);
        else {
            element = new Animation(id);
            uiElements.put(key, element);
        }
        if (element != null)
            element = element.copy();
        return element;
    }

    /**
     * A cached portrait is returned whatever the value of reference. A missing one is created and
     * cached only when reference is true; otherwise the result is null. No reference count is
     * kept.
     */
    public static final HeadSprite getPortrait(int id, boolean reference) {
        String key = String.valueOf(id);
        HeadSprite portrait = null;
        if (portraits.containsKey(key)) {
            portrait = (HeadSprite) portraits.get(key);
        } else {
            if (reference) {
                portrait = new HeadSprite((short) id);
                portraits.put(key, portrait);
            }
        }
        return portrait;
    }

    /**
     * Id 0 clears all portraits without calling dispose on any of them.
     */
    public static final void removePortrait(int id) {
        if (id == 0) {
            portraits.clear();
            return;
        }
        // For a nonzero id, dispose runs before the entry is removed; an id that is not cached
        // does nothing.
        String key = String.valueOf(id);
        HeadSprite portrait = null;
        if (portraits.containsKey(key))
            portrait = (HeadSprite) portraits.get(key);
        if (portrait != null) {
            portrait.dispose();
            portraits.remove(key);
        }
    }

    /**
     * Each of the three slots is written as a short id, a modified-UTF-8 name and a long time, in
     * the order loadSlots reads them back. Ids are stored in 16 bits, so only values from -32768
     * to 32767 come back unchanged. Labels are not stored. Any exception is printed and nothing is
     * rethrown.
     */
    public static void saveSlots() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            for (int i = 0; i < 3; i++) {
                out.writeShort(saveSlotIds[i]);
                out.writeUTF(saveSlotNames[i]);
                out.writeLong(saveSlotTimes[i]);
            }
            // The buffer is complete at this point, so closing the streams afterwards does not
            // change what was saved.
            Utils.saveRecord(buf.toByteArray(), "index", 1);
            out.close();
            buf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the "index" record is missing or its data is null, every slot keeps its current values.
     * A read failure partway through leaves the earlier slots updated and the later ones
     * unchanged.
     */
    public static void loadSlots() {
        try {
            if (Utils.hasRecord("index")) {
                byte[] data = Utils.loadRecord("index", 1);
                if (data != null) {
                    ByteArrayInputStream buf = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(buf);
                    for (int i = 0; i < 3; i++) {
                        saveSlotIds[i] = in.readShort();
                        saveSlotNames[i] = in.readUTF();
                        saveSlotTimes[i] = in.readLong();
                        // The label is rebuilt from the loaded time every time, so it always
                        // matches saveSlotTimes.
                        saveSlotLabels[i] = Utils.formatTime(saveSlotTimes[i]);
                    }
                    in.close();
                    buf.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lastPageIndex is the last page index, not the number of pages. Example: 20 lines at pageSize
     * 5 give 3, and 21 lines give 4. The division throws when the text area is shorter than one
     * line.
     */
    public static void loadHelp() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/help.bin"));
        try {
            // The help text is a single modified-UTF-8 string, wrapped to the width of item 46 of
            // the help menu.
            helpLines = Utils.wrapText(GameData.font, in.readUTF(), GameState.helpMenu.getItemWidth(46));
            in.close();
            // Integer division, so a partial line of height is dropped. Example: a height of 100
            // with a font height of 18 gives 5 lines per page.
            pageSize = GameState.helpMenu.getItemHeight(46) / GameData.fontHeight;
            if (helpLines.length % pageSize == 0)
                lastPageIndex = helpLines.length / pageSize - 1;
            else
                lastPageIndex = helpLines.length / pageSize;
            // Each load starts again at the first page.
            pageIndex = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadAbout() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/about.bin"));
        try {
            // Wrapped to a fixed width of 220 rather than to a menu item's width.
            aboutLines = Utils.wrapText(GameData.font, in.readUTF(), 220);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets only task flags, the sprite and enemy caches and the defeated-boss and used-object
     * lists; all loaded data tables stay.
     */
    public static final void resetState() {
        // tasks must have been loaded, because its length is read without a null check.
        for (int i = 0, l = tasks.length; i < l; i++) {
            if (tasks[i] != null)
                tasks[i].state = 0;
        }
        spriteCache.clear();
        enemyCache.clear();
        defeatedBossIds.removeAllElements();
        usedObjectKeys.removeAllElements();
    }

    /**
     * In mode 0, each non-negative spriteIds entry gets its own /ani/ image again under its id. In
     * mode 1 it gets /ani/changeIds[i+1] instead, so changeIds must be at least one longer than
     * spriteIds, and its index 0 is not read. After the loop, spriteId holds the last spriteIds
     * entry. In any other mode, or when spriteIds is empty, it stays 0. When both it and
     * stateSpriteId are non-negative, that key gets /ani/stateSpriteId last. Example: mode 1,
     * spriteIds {10,11}, changeIds {_,20,21}, stateSpriteId 30 maps 10 to /ani/20 and 11 to
     * /ani/30.
     */
    public static void applyPalette(int mode, int[] spriteIds, int[] changeIds, int stateSpriteId) {
        int spriteId = 0;
        switch (mode) {
            case 0:
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] >= 0)
                        Sprite2.images.put(new Integer(spriteIds[i]),
                                Utils.loadImage(new StringBuffer().append("/ani/").append(spriteIds[i]).toString(),
                                        false));
                    if (i == spriteIds.length - 1)
                        spriteId = spriteIds[i];
                }
                break;
            case 1:
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] >= 0)
                        Sprite2.images.put(new Integer(spriteIds[i]),
                                Utils.loadImage(
                                        new StringBuffer().append("/ani/").append(changeIds[i + 1]).toString(), false));
                    if (i == spriteIds.length - 1)
                        spriteId = spriteIds[i];
                }
                break;
        }
        // This runs after the loop, so it replaces any image the loop has just stored under the
        // same key.
        if (stateSpriteId >= 0 && spriteId >= 0)
            Sprite2.images.put(new Integer(spriteId),
                    Utils.loadImage(new StringBuffer().append("/ani/").append(stateSpriteId).toString(), false));
    }

}
