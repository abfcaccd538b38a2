/*
 * Loads a map resource "/map/<id>.map" into two tile layers, a collision grid and several object
 * lists, and draws it relative to a camera. The constructor empties the previous map's lists
 * before loading. When restoring, restoreState reads the saved record first, so the map id and
 * camera come from the save and readObject can reapply saved Monster2 stats. Without backdrop
 * cells, paint draws from an off-screen cache image in which tiles sit at their column and row
 * modulo the cache size; only strips newly scrolled into view are redrawn. With backdrop cells, it
 * draws every visible tile on each frame. Camera moves go through scrollToward, scrollTo and the
 * cameraQueue, and clampCamera limits them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    public int mapId;
    public String mapName = "NoName";
    /**
     * Tile sheets, indexed by a cell's first byte.
     */
    private Image[] tileImages;
    public int mapWidth;
    public int mapHeight;
    /**
     * Pixels per tile. blockSize is the number of pixels per collision cell.
     */
    public int tileSize;
    public int blockSize;
    private int pixelWidth;
    private int pixelHeight;
    public int cameraX;
    public int cameraY;
    /**
     * visibleLeft/Top/Right/Bottom record the tile range currently drawn into the cache. paint
     * compares the new range against it to find the strips that need redrawing.
     */
    private int visibleLeft;
    private int visibleTop;
    private int blocksX;
    private int blocksY;
    /**
     * Indexed [row][col]. Each cell holds: sheet index, 1-based tile number, transform, column in
     * the sheet and row in the sheet; readCell fills the last two.
     */
    private byte[][][] baseLayer;
    private byte[][][] overlayLayer;
    /**
     * Indexed [blockRow][blockCol], each cell holding one byte read straight from the file.
     */
    public byte[][] collisionGrid;
    public static Vector dynamicCells = new Vector();
    public static Vector spawnPoints = new Vector();
    public static Vector backdropCells = new Vector();
    // Camera pans (int[] {mode, x, y}) waiting to follow the current one; see processQueue.
    public static Vector cameraQueue = new Vector();
    private int scrollMarginTop;
    private int scrollMarginBottom;
    private int scrollMarginX;
    /**
     * Wrap-around tile cache, one tile larger than cacheWidth by cacheHeight. unloadMap does not
     * free it, so it is reused across later loads.
     */
    private Image cacheImage;
    private Graphics cacheGraphics;
    /**
     * cacheWidth and cacheHeight are 240 and 320 rounded up to whole tiles, as set by buildCache.
     */
    private int cacheWidth;
    private int cacheHeight;
    public ScriptRunner script;
    private int monsterCount;
    private int visibleRight;
    private int visibleBottom;
    public int entityCounter;
    public ParticleField effectSystem;
    /**
     * {spriteId, stat} pairs. saveState builds them from the live monsters, and restoreState reads
     * them back; readObject then applies them to Monster2 objects as they load.
     */
    private Vector savedStates = new Vector();

    /**
     * Unload first so that the static and GameScreen lists from the previous map are empty before this
     * file appends to them.
     */
    public GameMap(int id, boolean restore) {
        this.unloadMap();
        this.loadMap(id, restore);
    }

    public final void loadMap(int id, boolean restore) {
        this.scrollMarginTop = 160;
        this.scrollMarginX = 120;
        this.scrollMarginBottom = this.scrollMarginTop;

        try {
            // restoreState catches its own errors, so when no record exists, mapId and the camera
            // keep their previous values and id is ignored.
            if (restore) {
                this.restoreState(GameState.slotIndex);
            } else {
                this.mapId = id;
                this.cameraX = 0;
                this.cameraY = 0;
            }

            StringBuffer path = new StringBuffer();
            path.append("/map/");
            path.append(this.mapId);
            path.append(".map");
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path.toString()));
            // The name is a short length followed by that many bytes, decoded as UTF-8.
            byte[] nameBytes = new byte[in.readShort()];

            for(int i = 0; i < nameBytes.length; ++i) {
                nameBytes[i] = in.readByte();
            }

            this.mapName = new String(nameBytes, "UTF-8");
            this.mapWidth = in.readShort();
            this.mapHeight = in.readShort();
            // each of these sizes is stored twice; the second value is the one kept
            this.tileSize = in.readByte();
            this.tileSize = in.readByte();
            this.blockSize = in.readByte();
            this.blockSize = in.readByte();
            in.readByte();
            // A byte count of tile sheets, each named by a byte id and loaded from
            // "/mapblock/<id>".
            this.tileImages = new Image[in.readByte()];

            for(int i = 0; i < this.tileImages.length; ++i) {
                path.delete(0, path.length());
                path.append("/mapblock/");
                path.append(in.readByte());
                this.tileImages[i] = Utils.loadImage(path.toString(), false);
            }

            // The arrays are [y][x], but the file stores cells column by column (x outer, y
            // inner), with base then overlay for each position.
            this.baseLayer = new byte[this.mapHeight][this.mapWidth][5];
            this.overlayLayer = new byte[this.mapHeight][this.mapWidth][5];

            for(int x = 0; x < this.mapWidth; ++x) {
                for(int y = 0; y < this.mapHeight; ++y) {
                    // readCell needs tileImages to be loaded already, because it divides the sheet
                    // width by tileSize.
                    this.readCell(in, this.baseLayer[y][x]);
                    this.readCell(in, this.overlayLayer[y][x]);
                }
            }

            this.monsterCount = 0;
            short count = in.readShort();

            for(int i = 0; i < count; ++i) {
                this.readObject(in);
            }

            // True only when GameScreen.monsters holds at least one entry after the objects are read.
            if (GameScreen.monsters != null && GameScreen.monsters.size() > 0) {
                GameDataLoader.mapHasMonsters = true;
            } else {
                GameDataLoader.mapHasMonsters = false;
            }

            // layer2 0 cells are y-sorted into GameScreen.mapNodes together with npc types 4 to 7.
            // All other cells go to dynamicCells, which paint does not draw.
            count = in.readShort();

            for(int i = 0; i < count; ++i) {
                CellObject cell = new CellObject(in);
                if (cell.layer2 == 0) {
                    insertSorted(cell, cell.posY);
                } else {
                    dynamicCells.addElement(cell);
                }
            }

            // Example: 50x40 tiles of 16 px give 800x640 pixels. With blockSize 8 this gives a
            // 100x80 collision grid. Integer division drops any partial block.
            this.pixelWidth = this.mapWidth * this.tileSize;
            this.pixelHeight = this.mapHeight * this.tileSize;
            this.blocksX = this.pixelWidth / this.blockSize;
            this.blocksY = this.pixelHeight / this.blockSize;
            this.collisionGrid = new byte[this.blocksY][this.blocksX];

            // The collision grid is also stored column by column.
            for(int x = 0; x < this.blocksX; ++x) {
                for(int y = 0; y < this.blocksY; ++y) {
                    this.collisionGrid[y][x] = in.readByte();
                }
            }

            // Backdrop cells. drawBackdrop draws only the first of them, and having any at all
            // makes buildCache and paint skip the cache.
            count = in.readShort();
            for(int i = 0; i < count; ++i) {
                backdropCells.addElement(new CellObject(in));
            }

            in.close();
            // The cache is built last, because it needs tileSize, both layers and the backdrop
            // count.
            this.buildCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout, mirrored by restoreState: mapId, cameraX, cameraY, every flag, every counter, a
     * one-byte count, then a short id and an int stat per Monster2. No array lengths are stored,
     * so GameScreen.flags and GameScreen.counters must have the same lengths on restore.
     */
    public final void saveState(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.mapId);
            out.writeInt(this.cameraX);
            out.writeInt(this.cameraY);

            int flagCount = GameScreen.flags.length;
            for(int i = 0; i < flagCount; ++i) {
                out.writeInt(GameScreen.flags[i]);
            }

            int counterCount = GameScreen.counters.length;
            for(int i = 0; i < counterCount; ++i) {
                out.writeInt(GameScreen.counters[i]);
            }

            int monsterTotal = GameScreen.monsters.size();
            this.savedStates.removeAllElements();
            int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte)4);

            Monster2 monster;
            int[] state;
            for(int i = 0; i < monsterTotal; ++i) {
                // Only Monster2 entries are saved; plain Monster entries are skipped.
                if (GameScreen.monsters.elementAt(i) instanceof Monster2) {
                    monster = (Monster2)GameScreen.monsters.elementAt(i);
                    state = new int[2];
                    state[0] = monster.spriteId;
                    state[1] = monster.stats[statIndex];
                    this.savedStates.addElement(state);
                }
            }

            int stateCount = this.savedStates.size();
            out.writeByte(stateCount);

            for(int i = 0; i < stateCount; ++i) {
                state = (int[])this.savedStates.elementAt(i);
                out.writeShort(state[0]);
                out.writeInt(state[1]);
            }

            // Stored through Utils.saveRecord under the name "map" and the given slot.
            // restoreState reads it back with the same pair.
            Utils.saveRecord(bytes.toByteArray(), "map", slot);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreState(int slot) {
        try {
            byte[] data = Utils.loadRecord("map", slot);
            // Thrown only to reach the catch below, leaving every field as it was.
            if (data == null) {
                throw new Exception();
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.mapId = in.readInt();
            this.cameraX = in.readInt();
            this.cameraY = in.readInt();

            int flagCount = GameScreen.flags.length;
            for(int i = 0; i < flagCount; ++i) {
                GameScreen.flags[i] = in.readInt();
            }

            int counterCount = GameScreen.counters.length;
            for(int i = 0; i < counterCount; ++i) {
                GameScreen.counters[i] = in.readInt();
            }

            this.savedStates.removeAllElements();
            // One byte count, then a short id and an int stat per entry, matching what saveState
            // writes.
            byte stateCount = in.readByte();

            int[] state;
            for(int i = 0; i < stateCount; ++i) {
                state = new int[2];
                state[0] = in.readShort();
                state[1] = in.readInt();
                this.savedStates.addElement(state);
            }

            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void update() {
        if (this.effectSystem != null) {
            // Keeps the particle field anchored to the camera before it advances.
            this.effectSystem.setOrigin(this.cameraX, this.cameraY);
            this.effectSystem.update();
        }

    }

    /**
     * Frees everything tied to the current map. GameScreen.entities is only emptied, while the other
     * lists are disposed element by element.
     */
    public final void unloadMap() {
        this.baseLayer = null;
        this.overlayLayer = null;
        this.collisionGrid = null;
        this.tileImages = null;
        this.entityCounter = 0;
        // Clearing the shared image cache makes the next map load its own cell images.
        CellObject.imageCache.clear();
        GameScreen.previewSprite = null;
        GameScreen.entities.removeAllElements();
        disposeAll(dynamicCells);
        disposeAll(GameScreen.mapNodes);
        disposeAll(GameScreen.monsters);
        disposeAll(GameScreen.npcs);
        disposeAll(GameScreen.extras);
        disposeAll(GameScreen.effects);
        // A script that has not finished is kept, so it carries over into the next loadMap.
        if (this.script != null && this.script.finished) {
            this.script.release();
            this.script = null;
        }

        backdropCells.removeAllElements();
        if (this.effectSystem != null) {
            this.effectSystem.release();
            this.effectSystem = null;
        }

        GameDataLoader.removePortrait(0);
        // Clears the sprite reference in every frame of every primary skill; the Skill objects
        // themselves stay in the table.
        Enumeration keys = GameDataLoader.primarySkills.keys();

        while(keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            Skill skill = (Skill)GameDataLoader.primarySkills.get(key);

            for(int i = 0; i < skill.frames.length; ++i) {
                if (skill.frames[i] != null) {
                    skill.frames[i].sprite = null;
                }
            }
        }

        GameDataLoader.enemyCache.clear();
    }

    /**
     * The size is read once, so the dispose calls must not add to or remove from the same list.
     * The list is emptied only after every element has been disposed.
     */
    private static void disposeAll(Vector nodes) {
        int size = nodes.size();

        for(int i = 0; i < size; ++i) {
            ((SpriteNode)nodes.elementAt(i)).dispose();
        }

        nodes.removeAllElements();
    }

    /**
     * Reads four bytes per cell; the fourth is discarded.
     */
    private void readCell(DataInputStream in, byte[] cell) throws IOException {
        cell[0] = in.readByte();
        cell[1] = in.readByte();
        cell[2] = in.readByte();
        in.readByte();
        // A negative sheet index marks an empty cell. drawTile also skips any cell whose tile
        // number is 0 or below.
        if (cell[0] < 0) {
            cell[3] = 0;
            cell[4] = 0;
        } else {
            // column and row of the tile inside its tile sheet
            int tilesPerRow = this.tileImages[cell[0]].getWidth() / this.tileSize;
            // Example: a 128 px sheet with tileSize 16 holds 8 tiles per row. Tile number 11 then
            // gives column (10 % 8) = 2 and row 10 / 8 = 1.
            cell[3] = (byte)((cell[1] - 1) % tilesPerRow);
            cell[4] = (byte)((cell[1] - 1) / tilesPerRow);
        }
    }

    private void readObject(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch(type) {
            case 0:
                // Type 0 reads script tracks. Each positive id replaces this.script, so only the
                // last one is kept.
                byte trackCount = in.readByte();
                if (trackCount > 0) {
                    for(int i = 0; i < trackCount; ++i) {
                        short scriptId = in.readShort();
                        if (scriptId > 0) {
                            this.script = new ScriptRunner(scriptId);
                        }

                        in.readByte();
                    }
                }

                in.readShort();
                in.readShort();
                in.readByte();
                return;
            case 1:
            case 9:
                // entityCounter gives npc types 1, 9 and 4 to 7 a shared 1-based recordId in file
                // order.
                ++this.entityCounter;
                Npc npc = new Npc(type, in);
                npc.recordId = this.entityCounter;
                GameScreen.npcs.addElement(npc);
                return;
            case 2:
                ++this.monsterCount;
                Monster monster = new Monster(in);
                GameScreen.monsters.addElement(monster);
                return;
            case 3:
                Monster2 monster2 = new Monster2(in);
                int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte)4);
                int size = this.savedStates.size();

                // Every saved entry with a matching spriteId is applied, so a later match
                // overwrites an earlier one.
                for(int i = 0; i < size; ++i) {
                    int[] state = (int[])this.savedStates.elementAt(i);
                    if (monster2.spriteId == state[0]) {
                        monster2.stats[statIndex] = state[1];
                    }
                }

                GameScreen.monsters.addElement(monster2);
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                ++this.entityCounter;
                Npc sortedNpc = new Npc(type, in);
                sortedNpc.recordId = this.entityCounter;
                // Types 4 to 7 are y-sorted with the cells; types 1 and 9 go to npcs instead.
                insertSorted(sortedNpc, sortedNpc.posY);
                return;
            case 8:
                byte effectType = in.readByte();
                in.readByte();
                in.readShort();
                in.readShort();
                in.readByte();
                // Only effect type 5 creates a ParticleField; every other type is read and
                // ignored.
                switch(effectType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    default:
                        return;
                    case 5:
                        this.effectSystem = new ParticleField(200);
                        this.effectSystem.setOrigin(this.cameraX, this.cameraY);
                        return;
                }
            case 10:
                in.readByte();
                // Spawn point stored as {x, y} shorts.
                short[] point = new short[2];
                point[0] = in.readShort();
                point[1] = in.readShort();
                spawnPoints.addElement(point);
                in.readByte();
                return;
            default:
        }
    }

    /**
     * Keeps GameScreen.mapNodes in ascending posY. A node equal to existing ones goes after
     * them, so lower nodes are drawn later. The scan is linear.
     */
    private static void insertSorted(SpriteNode node, int y) {
        int size = GameScreen.mapNodes.size();
        boolean inserted = false;

        for(int i = 0; i < size; ++i) {
            // Strict less-than puts ties after existing nodes. Example: inserting 20 into 10, 20,
            // 20, 30 places it at index 3.
            if (y < ((SpriteNode)GameScreen.mapNodes.elementAt(i)).posY) {
                GameScreen.mapNodes.insertElementAt(node, i);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            GameScreen.mapNodes.addElement(node);
        }

    }

    private void drawTile(Graphics g, int x, int y, byte[] cell) {
        if (cell[0] >= 0 && cell[1] > 0) {
            // The source rectangle comes from the sheet column and row times tileSize, and cell[2]
            // is passed as the transform.
            Utils.drawFrame(g, this.tileImages[cell[0]], x, y, this.tileSize * cell[3], this.tileSize * cell[4], this.tileSize, this.tileSize, cell[2]);
        }

    }

    /**
     * The screen is 240x320. While letterboxHeight is positive, the visible height shrinks by twice that
     * value. The bottom and right limits are applied last, so a map smaller than the screen gives
     * a negative camera.
     */
    public final void clampCamera() {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        if (this.cameraX > this.pixelWidth - 240) {
            this.cameraX = this.pixelWidth - 240;
        }

        // Example: with letterboxHeight 20 and pixelHeight 640, cameraY is capped at 640 - 280 =
        // 360.
        if (GameCanvas2.letterboxHeight > 0) {
            if (this.cameraY > this.pixelHeight - (320 - 2 * GameCanvas2.letterboxHeight)) {
                this.cameraY = this.pixelHeight - (320 - 2 * GameCanvas2.letterboxHeight);
            }
        } else if (this.cameraY > this.pixelHeight - 320) {
            this.cameraY = this.pixelHeight - 320;
        }

    }

    private static void drawBackdrop(Graphics g) {
        if (backdropCells.size() > 0) {
            g.drawImage(((CellObject)backdropCells.elementAt(0)).image, 0, 0, 20);
        }

    }

    public final void paint(Graphics g) {
        this.clampCamera();
        // endCol and endRow include the partly visible tile at the far edge.
        int startCol = this.cameraX / this.tileSize;
        int startRow = this.cameraY / this.tileSize;
        int endCol = (this.cameraX + this.cacheWidth) / this.tileSize;
        int endRow = (this.cameraY + this.cacheHeight) / this.tileSize;
        // Backdrop path: no cache, so every visible tile of both layers is drawn over the backdrop
        // on each frame.
        if (backdropCells.size() > 0) {
            drawBackdrop(g);
            int offsetX = startCol * this.tileSize - this.cameraX;
            int offsetY = startRow * this.tileSize - this.cameraY;
            int row = 0;

            for(int y = startRow; y <= endRow && y < this.mapHeight; ++y) {
                int col = 0;

                for(int x = startCol; x <= endCol && x < this.mapWidth; ++x) {
                    this.drawTile(g, offsetX + col * this.tileSize, offsetY + row * this.tileSize, this.baseLayer[y][x]);
                    this.drawTile(g, offsetX + col * this.tileSize, offsetY + row * this.tileSize, this.overlayLayer[y][x]);
                    ++col;
                }

                ++row;
            }

        } else {
            // Only the strip that has newly entered view is drawn into the cache. For example,
            // moving from columns 0..15 to 1..16 fills column 16 for the current rows.
            if (startCol != this.visibleLeft || endCol != this.visibleRight) {
                if (endCol > this.visibleRight) {
                    this.fillCache(this.visibleRight + 1, startRow, endCol, endRow);
                } else if (startCol < this.visibleLeft) {
                    this.fillCache(startCol, startRow, this.visibleLeft - 1, endRow);
                }

                this.visibleLeft = startCol;
                this.visibleRight = endCol;
            }

            if (startRow != this.visibleTop || endRow != this.visibleBottom) {
                if (endRow > this.visibleBottom) {
                    this.fillCache(startCol, this.visibleBottom + 1, endCol, endRow);
                } else if (startRow < this.visibleTop) {
                    this.fillCache(startCol, startRow, endCol, this.visibleTop - 1);
                }

                this.visibleTop = startRow;
                this.visibleBottom = endRow;
            }

            int cacheW = this.cacheImage.getWidth();
            int cacheH = this.cacheImage.getHeight();
            // Cache dimensions are whole tiles, so camera modulo cache size matches the spots
            // where fillCache put each tile (x % cacheCols * tileSize).
            int srcX = this.cameraX % cacheW;
            int srcY = this.cameraY % cacheH;
            int srcEndX = (this.cameraX + this.cacheWidth) % cacheW;
            int srcEndY = (this.cameraY + this.cacheHeight) % cacheH;
            // When the end wraps below the start, the view is split into two or four pieces.
            // Example: cacheW 256, cameraX 200, cacheWidth 240 gives srcX 200 and srcEndX 184, so
            // 56 px are taken from x 200, then 184 px from x 0 placed at dest x 56.
            boolean noWrapX = srcX <= srcEndX;
            boolean noWrapY = srcY <= srcEndY;
            int splitX;
            int splitY;
            if (noWrapX && noWrapY) {
                this.drawClipped(g, srcX, srcY, this.cacheWidth, this.cacheHeight, 0, 0);
            } else if (noWrapY) {
                splitX = cacheW - srcX;
                this.drawClipped(g, srcX, srcY, splitX, this.cacheHeight, 0, 0);
                this.drawClipped(g, 0, srcY, srcEndX, this.cacheHeight, splitX, 0);
            } else if (noWrapX) {
                splitY = cacheH - srcY;
                this.drawClipped(g, srcX, srcY, this.cacheWidth, splitY, 0, 0);
                this.drawClipped(g, srcX, 0, this.cacheWidth, srcEndY, 0, splitY);
            } else {
                splitX = cacheW - srcX;
                splitY = cacheH - srcY;
                this.drawClipped(g, srcX, srcY, splitX, splitY, 0, 0);
                this.drawClipped(g, 0, srcY, srcEndX, splitY, splitX, 0);
                this.drawClipped(g, srcX, 0, splitX, srcEndY, 0, splitY);
                this.drawClipped(g, 0, 0, srcEndX, srcEndY, splitX, splitY);
            }

        }
    }

    /**
     * Clips to the destination rectangle and offsets the whole cache so that src lands on dest.
     * letterboxHeight shifts the result down.
     */
    private final void drawClipped(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip set here is left in place on g after the call returns.
        g.setClip(destX, destY + GameCanvas2.letterboxHeight, width, height);
        g.drawImage(this.cacheImage, destX - srcX, destY - srcY + GameCanvas2.letterboxHeight, 0);
    }

    /**
     * direction selects which axis uses the configurable margin. The camera closes a quarter of
     * the gap on each call (>> 2 applies to the whole difference). Example for direction 0:
     * cameraY 200, y 300 and margin 160 give 100 < 160, so cameraY -= (200 - 140) >> 2, which
     * makes it 185.
     */
    public final void scrollToward(int x, int y, int direction) {
        switch(direction) {
            case 0:
                if (y - this.cameraY < this.scrollMarginTop) {
                    this.cameraY -= this.cameraY - (y - this.scrollMarginTop) >> 2;
                }

                if (x - this.cameraX < 120) {
                    this.cameraX -= this.cameraX - (x - 120) >> 2;
                } else if (x - this.cameraX > 120) {
                    this.cameraX += x - 120 - this.cameraX >> 2;
                }
                break;
            case 1:
                if (y - this.cameraY > 320 - this.scrollMarginBottom) {
                    this.cameraY += y - 320 + this.scrollMarginBottom - this.cameraY >> 2;
                }

                if (x - this.cameraX < 120) {
                    this.cameraX -= this.cameraX - (x - 120) >> 2;
                } else if (x - this.cameraX > 120) {
                    this.cameraX += x - 120 - this.cameraX >> 2;
                }
                break;
            case 2:
                if (x - this.cameraX < this.scrollMarginX) {
                    this.cameraX -= this.cameraX - (x - this.scrollMarginX) >> 2;
                }

                if (y - this.cameraY < 160) {
                    this.cameraY -= this.cameraY - (y - 160) >> 2;
                } else if (y - this.cameraY > 160) {
                    this.cameraY += y - 160 - this.cameraY >> 2;
                }
                break;
            case 3:
                if (x - this.cameraX > 240 - this.scrollMarginX) {
                    this.cameraX += x - 240 + this.scrollMarginX - this.cameraX >> 2;
                }

                if (y - this.cameraY < 160) {
                    this.cameraY -= this.cameraY - (y - 160) >> 2;
                } else if (y - this.cameraY > 160) {
                    this.cameraY += y - 160 - this.cameraY >> 2;
                }
        }

        this.clampCamera();
    }

    /**
     * Centres the view on (x, y) without clamping; paint and refreshCache clamp later.
     */
    public final void scrollTo(int x, int y) {
        this.cameraX = x - 120;
        this.cameraY = y - 160;
    }

    /**
     * Starts the first queued pan once the current one has arrived. The running script stays
     * attached, because startCameraPan replaces the screen's callback.
     */
    public final void processQueue() {
        // Expects a non-empty queue; Vector.elementAt(0) throws on an empty one.
        int[] move = (int[])cameraQueue.elementAt(0);
        cameraQueue.removeElementAt(0);
        GameState.playScreen.startCameraPan(move[0], move[1], move[2], GameState.playScreen.menuCallback);
    }

    /**
     * Back to the default follow margins that loadMap sets and scrollToward uses.
     */
    public final void resetScrollMargins() {
        this.scrollMarginTop = 160;
        this.scrollMarginX = 120;
        this.scrollMarginBottom = this.scrollMarginTop;
    }

    /**
     * Clamps the camera, then redraws the whole visible range into the cache and records it as the
     * current range.
     */
    public final void refreshCache() {
        this.clampCamera();
        this.visibleLeft = this.cameraX / this.tileSize;
        this.visibleTop = this.cameraY / this.tileSize;
        this.visibleRight = (this.cameraX + this.cacheWidth) / this.tileSize;
        this.visibleBottom = (this.cameraY + this.cacheHeight) / this.tileSize;
        this.fillCache(this.visibleLeft, this.visibleTop, this.visibleRight, this.visibleBottom);
    }

    // draws the given tile range into the wrap-around cache image
    private final void fillCache(int left, int top, int right, int bottom) {
        // Uses cacheImage, so it is only valid after buildCache has created it, which happens only
        // for maps without backdrop cells.
        int cacheCols = this.cacheImage.getWidth() / this.tileSize;
        int cacheRows = this.cacheImage.getHeight() / this.tileSize;
        // Only the lower bounds are clamped here; the loop tests stop at mapWidth and mapHeight.
        if (left < 0) {
            left = 0;
        }

        if (top < 0) {
            top = 0;
        }

        for(int y = top; y <= bottom && y < this.mapHeight; ++y) {
            for(int x = left; x <= right && x < this.mapWidth; ++x) {
                int destX = x % cacheCols * this.tileSize;
                int destY = y % cacheRows * this.tileSize;
                this.drawTile(this.cacheGraphics, destX, destY, this.baseLayer[y][x]);
                this.drawTile(this.cacheGraphics, destX, destY, this.overlayLayer[y][x]);
            }
        }
    }

    private final void buildCache() {
        // Example: with tileSize 24, 240 % 24 is 0, so the width stays 240. The height becomes 320
        // / 24 * 24 + 24 = 336.
        if (240 % this.tileSize == 0) {
            this.cacheWidth = 240;
        } else {
            this.cacheWidth = 240 / this.tileSize * this.tileSize + this.tileSize;
        }

        if (320 % this.tileSize == 0) {
            this.cacheHeight = 320;
        } else {
            this.cacheHeight = 320 / this.tileSize * this.tileSize + this.tileSize;
        }

        if (backdropCells.size() <= 0) {
            if (this.cacheImage == null) {
                this.cacheImage = Image.createImage(this.cacheWidth + this.tileSize, this.cacheHeight + this.tileSize);
                this.cacheGraphics = this.cacheImage.getGraphics();
            }

            // Clears the whole cache to black, so tiles from a previous map do not show through
            // empty cells.
            this.cacheGraphics.setColor(0);
            this.cacheGraphics.fillRect(0, 0, this.cacheImage.getWidth(), this.cacheImage.getHeight());
            this.refreshCache();
        }
    }
}
