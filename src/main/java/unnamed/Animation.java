/*
 * Describes one on-screen interface element whose behaviour is chosen by its numeric type. A
 * constructor reads a list of named entries, each holding an integer or a text. update(state)
 * copies current values from the shared static game objects into private drawing fields, and
 * paint(graphics, x, y, state) draws from those fields or reads game values directly. Bar and icon
 * types go through setBar, which turns a current/total pair into a source rectangle, an image and
 * a capped pixel width that drawFrame uses later. For most types paint only shows what update last
 * stored, so update with the same state must run first, and paint ends by resetting the clip to
 * the full 240 by 320 area.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    /**
     * Chooses the branch taken in both paint and update. The resource constructor also builds its
     * file path from it, and the stream constructor reads it as a signed short.
     */
    public int type;
    /**
     * One slot per loaded entry. Bar and icon types read entries in pairs starting at an even
     * index, image key first and frame second, as setBar expects. Types 32, 39, 44, 45 and 47 pick
     * entries by index and pass them on as colours, so those types need at least two entries.
     */
    public int[] values;
    /**
     * width and height bound the element: they scale bars, centre sprites and size the clip and
     * wrapping area. None of the constructors assign them, so they stay 0 until set from outside.
     */
    public short width;
    public short height;
    /**
     * offsetX and offsetY are added to the x and y given to paint in every drawing call, which
     * places the element inside whatever is painting it.
     */
    public short offsetX;
    public short offsetY;
    /**
     * Entry count from the data. It is a signed byte, so at most 127 entries fit, and it sizes
     * names, texts and values together, so index i refers to the same entry in all three.
     */
    private byte count;
    /**
     * Entry names from the data, parallel to values. copy does not carry them over.
     */
    public String[] names;
    /**
     * Text entries (tag 3) are kept only by the stream constructor; the resource constructor
     * leaves every slot null. Type 55 draws texts[state] as its row label.
     */
    public String[] texts;

    /**
     * Empty element used by copy, which then fills in the fields it needs.
     */
    public Animation()
    {
    }

    /**
     * Loads the element's entries from the bundled resource named after the type, so type 12 reads
     * /ui/12.mp. Each entry is a UTF-8 name followed by a tag byte that says how its value is
     * stored.
     */
    public Animation(int type)
    {
        this.type = type;
        StringBuffer path = new StringBuffer();
        path.append("/ui/");
        path.append(this.type);
        path.append(".mp");
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path.toString()));

        try
        {
            // The first byte is the entry count, and all three arrays are allocated from it before
            // any entry is read.
            this.count = stream.readByte();
            this.names = new String[this.count];
            this.texts = new String[this.count];
            this.values = new int[this.count];

            for (int i = 0; i < this.count; i++)
            {
                this.names[i] = Utils.readUtf8String(stream);
                // Tags 0, 1 and 2 read a signed byte, short or int and sign-extend it into the int
                // slot, so a stored byte 0xFF becomes -1. A tag outside 0 to 3 reads nothing more
                // and leaves values[i] at 0.
                byte valueType = stream.readByte();

                if (valueType == 0)
                {
                    this.values[i] = stream.readByte();
                }
                else if (valueType == 1)
                {
                    this.values[i] = stream.readShort();
                }
                else if (valueType == 2)
                {
                    this.values[i] = stream.readInt();
                }
                else if (valueType == 3)
                {
                    // text values are read but not kept here
                    Utils.readUtf8String(stream);
                }
            }

            // The stream is closed here because this constructor opened it. On a read error the
            // handler only prints the trace, and the arrays keep whatever entries were read before
            // the failure.
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Drawing state starts empty: with image and srcRect null, drawFrame draws nothing until
        // an update has called setBar.
        this.image = null;
        this.srcRect = null;
        this.barWidth = 0;
        this.value = 0;
        this.text = "";
    }

    /**
     * Reads an element embedded in a larger stream: a signed short type first, then the same entry
     * list as the resource format, this time keeping tag-3 texts. The stream belongs to the caller
     * and is not closed here. A null stream leaves type 0 and all three arrays null.
     */
    public Animation(DataInputStream stream)
    {
        try
        {
            if (stream != null)
            {
                this.type = stream.readShort();
                this.count = stream.readByte();
                this.names = new String[this.count];
                this.texts = new String[this.count];
                this.values = new int[this.count];

                for (int i = 0; i < this.count; i++)
                {
                    this.names[i] = Utils.readUtf8String(stream);
                    byte valueType = stream.readByte();

                    if (valueType == 0)
                    {
                        this.values[i] = stream.readByte();
                    }
                    else if (valueType == 1)
                    {
                        this.values[i] = stream.readShort();
                    }
                    else if (valueType == 2)
                    {
                        this.values[i] = stream.readInt();
                    }
                    else if (valueType == 3)
                    {
                        // A text entry leaves values[i] at 0 and a numeric entry leaves texts[i]
                        // null, so each slot holds one kind of value.
                        this.texts[i] = Utils.readUtf8String(stream);
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        this.image = null;
        this.srcRect = null;
        this.barWidth = 0;
        this.value = 0;
        this.text = "";
    }

    /**
     * Makes a new element with the same type and count and fresh arrays holding the same numbers
     * and string references, so replacing an entry in the copy does not touch the original.
     * Drawing state starts empty as in the constructors. names stays null and width, height,
     * offsets and scrollX stay 0, so the caller must set position and size before painting.
     */
    public final Animation copy()
    {
        Animation copy = new Animation();
        copy.type = this.type;
        copy.count = this.count;
        copy.values = new int[this.count];
        copy.texts = new String[this.count];

        for (int i = 0; i < this.count; i++)
        {
            copy.values[i] = this.values[i];
            copy.texts[i] = this.texts[i];
        }

        copy.image = null;
        copy.srcRect = null;
        copy.barWidth = 0;
        copy.value = 0;
        copy.text = "";
        return copy;
    }

    /**
     * Draws the source rectangle at the element's position. The width drawn is barWidth, capped by
     * setBar, rather than srcRect[2], so a bar shows only its left part. Nothing is drawn until
     * setBar has produced both an image and a rectangle.
     */
    private void drawFrame(Graphics graphics, int x, int y)
    {
        if (this.image != null && this.srcRect != null)
        {
            Utils.drawFrame(graphics, this.image, x + this.offsetX, y + this.offsetY, this.srcRect[0], this.srcRect[1], this.barWidth, this.srcRect[3], 0);
        }
    }

    /**
     * pairStart indexes a pair in values: values[pairStart] is the image key and
     * values[pairStart + 1] the frame within it. Bars with an index out of range or a zero or
     * negative total are left untouched.
     */
    private void setBar(int pairStart, int currentValue, int totalValue)
    {
        // Checking totalValue here also keeps the division below from dividing by zero.
        if (this.values.length > pairStart + 1 && totalValue > 0)
        {
            this.srcRect = new Sprite3().getRect(this.values[pairStart], this.values[pairStart + 1]);
            // Multiplying before dividing keeps integer division from rounding the fraction to
            // zero: width 100, current 30 and total 120 give 3000 / 120 = 25 pixels. The result is
            // then capped at the frame's own width in srcRect[2]. A 1-of-1 call fills the whole
            // element width, capped the same way, which is how icons are shown whole.
            int barPixels = this.width * currentValue / totalValue;
            this.barWidth = barPixels <= this.srcRect[2] ? barPixels : this.srcRect[2];
            // The image is looked up with the same key as the rectangle, boxed in an Integer.
            this.image = Sprite3.getImage(new Integer(this.values[pairStart]));
        }
    }

    /**
     * Draws the element at container position (x, y) for one state. Most types only read what
     * update stored in image, srcRect, barWidth, value, text and scrollX; others read shared game
     * objects here. Some types also change shared objects while painting: type 24 advances the
     * text-scroll counters and type 60 sets the hidden flag of two panels.
     */
    public final void paint(Graphics graphics, int x, int y, int state)
    {
        // Full-screen size used to reset the clip at the end, after types that narrow the clip to
        // their own box.
        int screenWidth = 240;
        int screenHeight = 320;

        switch (this.type)
        {
            // These types show only the frame their update case chose, drawn at the capped bar
            // width.
            case 1:
            case 9:
            case 11:
            case 13:
            case 20:
            case 21:
            case 27:
            case 34:
                this.drawFrame(graphics, x, y);
                break;

            case 2:
            case 3:
                this.drawFrame(graphics, x, y);

                // State 0 also prints the current and total of the stat whose index update stored
                // in value, right-aligned in the element and raised 5 pixels. With 7-pixel digits,
                // current 45 and total 120 take 14 and 21 pixels plus 7 for the separator, so the
                // text starts 42 pixels left of the right edge.
                switch (state)
                {
                    case 0:
                    {
                        int current = GameScreen.player.stats.displayStats[this.value];
                        int total = GameScreen.player.stats.totalStats[this.value];
                        int currentWidth = Utils.digitCount(current) * 7;
                        int totalWidth = Utils.digitCount(total) * 7;
                        int realX = x + this.width - (currentWidth + totalWidth + 7);
                        y -= 5;
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, realX + this.offsetX, y + this.offsetY, current, 7, 7);
                        // The separator between the two numbers is the 7 by 7 cell at source (70,
                        // 0) of the same digit image.
                        Utils.drawFrame(graphics, GameDataLoader.jumpNumberImage, realX + this.offsetX + currentWidth, y + this.offsetY, 70, 0, 7, 7, 0);
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, realX + this.offsetX + currentWidth + 7, y + this.offsetY, total, 7, 7);
                    }
                    break;
                }

                break;

            // State 0 draws the frame normally. State 1 reads barWidth as a percentage from 0 to
            // 100 set by update and fills the two halves of the source one after the other.
            case 4:
                switch (state)
                {
                    case 0:
                        this.drawFrame(graphics, x, y);
                        break;

                    case 1:
                        if (this.image != null && this.srcRect != null)
                        {
                            int realX = x + this.offsetX;
                            int realY = y + this.offsetY;

                            // Up to 50 per cent, the left half of the source grows downward from
                            // the top: height 40 at 25 per cent gives 40 * 25 / 50 = 20 rows.
                            if (this.barWidth <= 50)
                            {
                                int fillHeight = this.height * this.barWidth / 50;
                                Utils.drawFrame(graphics, this.image, realX, realY, this.srcRect[0], this.srcRect[1], this.srcRect[2] >> 1, fillHeight, 0);
                            }
                            else
                            {
                                // Above 50 per cent the left half is drawn whole and the right
                                // half fills upward from the bottom: height 40 at 75 per cent
                                // gives fillHeight 20, drawn 20 rows below the top from the
                                // matching source row.
                                int fillHeight = this.height * (this.barWidth - 50) / 50;
                                Utils.drawFrame(graphics, this.image, realX, realY, this.srcRect[0], this.srcRect[1], this.srcRect[2] >> 1, this.srcRect[3], 0);
                                Utils.drawFrame(graphics, this.image, realX + (this.srcRect[2] >> 1), realY + (this.height - fillHeight), this.srcRect[0] + (this.srcRect[2] >> 1), this.srcRect[1] + (this.height - fillHeight), this.srcRect[2] >> 1, fillHeight, 0);
                            }
                        }

                        break;
                }

                break;

            case 5: // attack target name
                // The name is drawn only while the player has a target with a template, in white
                // (0xFFFFFF), with anchor 20, which in MIDP is TOP | LEFT.
                if (GameScreen.player.attackTarget != null && GameScreen.player.attackTarget.template != null)
                {
                    graphics.setColor(16777215);
                    graphics.drawString(GameScreen.player.attackTarget.template.name, x + this.offsetX, y + this.offsetY, 20);
                }

                break;

            case 6: // attack target level
                if (GameScreen.player.attackTarget != null && GameScreen.player.attackTarget.template != null)
                {
                    Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, GameScreen.player.attackTarget.template.level, 7, 7);
                }

                break;

            // A red (0xFF0000) column grows up from the bottom of the box. Here barWidth is a
            // height, set by update to height times current over total: height 30 with 20 of 60
            // left gives 10, drawn starting 20 pixels down.
            case 7:
                if (this.barWidth > 0)
                {
                    graphics.setColor(16711680);
                    graphics.fillRect(x + this.offsetX, y + this.offsetY + (this.height - this.barWidth), this.width, this.barWidth);
                }

                break;

            case 8: // level indicator
            {
                byte level = GameScreen.player.stats.level;

                switch (state)
                {
                    case 0:
                    {
                        int realX = x + this.offsetX;

                        // A one-digit level moves one 10-pixel digit to the right so it lines up
                        // with the last digit of a two-digit level: level 7 draws at offset 10,
                        // level 12 at offset 0.
                        if (level < 10)
                        {
                            realX += 10;
                        }

                        Utils.drawDigits(graphics, GameDataLoader.levelNumberImageAlias, realX, y + this.offsetY, level, 10, 12);
                    }

                    break;

                    // Any other state prints the level in the 7 by 7 digits without that
                    // alignment.
                    default:
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, level, 7, 7);
                        break;
                }

                break;
            }

            case 10:
                this.drawFrame(graphics, x, y);

                // value holds the cooldown width from update, and a black (0) rectangle of that
                // width covers the left part of the icon: width 24 with 6 of 12 cooldown remaining
                // covers 12 pixels.
                if (this.value > 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(x + this.offsetX, y + this.offsetY, this.value, this.height);
                }

                break;

            case 19:
                // value is set by update, for example to a skill level, which is 0 for an empty
                // slot.
                Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, this.value, 7, 7);
                break;

            case 22: // preview sprite
                if (GameScreen.previewSprite != null)
                {
                    // The sprite is anchored at the horizontal centre of the element's bottom edge.
                    GameScreen.previewSprite.draw(graphics, x + this.offsetX + (this.width >> 1), y + this.offsetY + this.height);
                }

                break;

            case 23: // number display
                // state chooses which shared number to print; each digit image is used with its
                // own cell size, 8 by 11, 10 by 12 or 7 by 7.
                switch (state)
                {
                    case 22:
                    {
                        int gold = GameScreen.player.gold;
                        Utils.drawDigits(graphics, GameDataLoader.multiplierNumberImage, x + this.offsetX, y + this.offsetY, gold, 8, 11);
                    }

                    break;

                    case 20:
                    {
                        byte lvl = GameScreen.player.stats.level;
                        Utils.drawDigits(graphics, GameDataLoader.levelNumberImage, x + this.offsetX, y + this.offsetY, lvl, 10, 12);
                    }

                    break;

                    case 25:
                    {
                        int cost = GameScreen.actionCost;
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, cost, 7, 7);
                    }

                    break;

                    case 24:
                    {
                        int quantity = GameScreen.actionQuantity;
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, quantity, 7, 7);
                    }

                    break;

                    case 0:
                    case 1:
                    case 10:
                    case 11:
                    {
                        // The stat code is turned into an array position by looking it up in
                        // category1Slots, and that position indexes the stat arrays.
                        int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) state);
                        int total = GameScreen.player.stats.totalStats[statIndex];
                        Utils.drawDigits(graphics, GameDataLoader.multiplierNumberImage, x + this.offsetX, y + this.offsetY, total, 8, 11);
                    }

                    break;

                    case 6:
                    case 4:
                    {
                        // Codes 4 and 6 print current and total left-aligned, joined by the same
                        // separator cell as types 2 and 3.
                        int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) state);
                        int current = GameScreen.player.stats.displayStats[statIndex];
                        int total = GameScreen.player.stats.totalStats[statIndex];
                        int currentWidth = Utils.digitCount(current) * 7;
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, current, 7, 7);
                        Utils.drawFrame(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX + currentWidth, y + this.offsetY, 70, 0, 7, 7, 0);
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX + currentWidth + 7, y + this.offsetY, total, 7, 7);
                    }

                    break;

                    case 26: // price in shop
                        // Only for shop panel type 14 with a non-empty list. In shop mode 0 the
                        // selected row may hold either item class, and any other mode reads the
                        // row as goods. A mode-0 row of neither class leaves price 0, and 0 is
                        // printed.
                        if (GameState.playScreen.shopPanel != null && GameState.playScreen.shopPanel.type == 14 && GameScreen.listItems.size() > 0)
                        {
                            int price = 0;

                            switch (GameScreen.shopMode)
                            {
                                case 0:
                                    if (GameScreen.listItems.elementAt(GameScreen.selectedRow) instanceof NpcData)
                                    {
                                        NpcData data = (NpcData) GameScreen.listItems.elementAt(GameScreen.selectedRow);
                                        price = data.price;
                                    }
                                    else if (GameScreen.listItems.elementAt(GameScreen.selectedRow) instanceof Gear)
                                    {
                                        Gear gear = (Gear) GameScreen.listItems.elementAt(GameScreen.selectedRow);
                                        price = gear.price;
                                    }

                                    break;

                                default:
                                    CharacterData goods = (CharacterData) GameScreen.listItems.elementAt(GameScreen.selectedRow);
                                    price = goods.price;
                                    break;
                            }

                            Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, price, 7, 7);
                        }

                        break;

                    case 29:
                    {
                        int maxHits = GameScreen.player.maxHitCounter;
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, maxHits, 7, 7);
                    }

                    break;

                    case 30:
                    {
                        int kills = GameScreen.player.totalKills;
                        Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, kills, 7, 7);
                    }

                    break;

                    case 31:
                    {
                        int energy = GameScreen.player.energy;
                        Utils.drawDigits(graphics, GameDataLoader.multiplierNumberImage, x + this.offsetX, y + this.offsetY, energy, 8, 11);
                    }

                    break;
                }

                break;

            case 24: // wrapped text
                if (this.text != null)
                {
                    // Lines are wrapped to the element width and each takes one font height, so 5
                    // lines of 12 pixels give totalHeight 60.
                    String[] lines = Utils.wrapText(GameData.font, this.text, this.width);
                    int totalHeight = 0;
                    int i = 0;

                    for (i = 0; i < lines.length; ++i)
                    {
                        totalHeight += GameData.fontHeight;
                    }

                    int scrollOffset = 0;
                    int alignX = 0;

                    // text taller than the box scrolls upward over time
                    if (totalHeight > this.height)
                    {
                        // textScroll counts up from 0, so the text first sits lower by half the
                        // box height and then rises; it is halved when applied, moving one pixel
                        // every two timer steps.
                        scrollOffset = GameScreen.textScroll - this.height;
                    }

                    // The clip keeps scrolled lines inside the box; the reset at the end of paint
                    // removes it for whatever is drawn next.
                    graphics.setClip(x + this.offsetX, y + this.offsetY, this.width, this.height);
                    int textColor = 0;

                    // States 11 and 12 centre the whole string and pass 0xFF0000 (red in RGB) as
                    // the colour: width 100 and a 60-pixel string give alignX 20. A string wider
                    // than the box keeps the negative difference unhalved and starts left of the
                    // box.
                    switch (state)
                    {
                        case 11:
                        case 12:
                        {
                            alignX = this.width - GameData.font.stringWidth(this.text);

                            if (alignX > 0)
                            {
                                alignX >>= 1;
                            }

                            textColor = 16711680;
                        }

                        break;
                    }

                    for (i = 0; i < lines.length; ++i)
                    {
                        // Each line sits one font height below the previous one and is raised by
                        // half of scrollOffset.
                        Utils.drawString(graphics, lines[i], x + this.offsetX + alignX, y + this.offsetY + GameData.fontHeight * i - (scrollOffset >> 1), 20, textColor);
                    }

                    // The scroll counters live in GameScreen, so every overflowing type-24 element
                    // painted in a frame advances the same pair. tickCount alternates between 0
                    // and 1, so textScroll rises by one every second call, and it returns to 0
                    // once scrollOffset reaches totalHeight. With height 40 and totalHeight 60
                    // that happens at textScroll 100, about 200 calls after starting.
                    if (totalHeight > this.height)
                    {
                        if (scrollOffset >= totalHeight)
                        {
                            GameScreen.textScroll = 0;
                        }
                        else if (GameScreen.tickCount < 1)
                        {
                            ++GameScreen.tickCount;
                        }
                        else
                        {
                            ++GameScreen.textScroll;
                            GameScreen.tickCount = 0;
                        }
                    }
                }

                break;

            case 25:
                if (this.text != null)
                {
                    // With an upgrade panel open the text is centred. The shift binds after the
                    // subtraction, so this is (width minus string width) >> 1: width 120 and a
                    // 60-pixel string give 30. Text as wide as the box or wider is not moved.
                    if (GameState.playScreen.upgradePanel != null)
                    {
                        int alignX = 0;

                        if (this.width - GameData.font.stringWidth(this.text) > 0)
                        {
                            alignX = this.width - GameData.font.stringWidth(this.text) >> 1;
                        }

                        Utils.drawString(graphics, this.text, x + this.offsetX + alignX, y + this.offsetY, 0, 0);
                    }
                    else
                    {
                        Utils.drawString(graphics, this.text, x + this.offsetX, y + this.offsetY, 20, 0);
                    }
                }

                break;

            case 26:
                // Draws the tab sprite for this state at the centre of the box; update advances
                // the same sprite.
                GameDataLoader.tabSprites[state].draw(graphics, x + this.offsetX + (this.width >> 1), y + this.offsetY + (this.height >> 1));
                break;

            case 31: // scroll bar
                // value is the thumb offset worked out by update, so the frame slides down the
                // track.
                this.drawFrame(graphics, x, y + this.value);
                break;

            case 32:
            case 41:
                // Types 32 and 41 clip the text to the box and move it left by scrollX for long
                // names. The colour is values[value], so values needs more than value entries.
                if (this.text != null)
                {
                    graphics.setClip(x + this.offsetX, y + this.offsetY, this.width, this.height);
                    Utils.drawString(graphics, this.text, x + this.offsetX - this.scrollX, y + this.offsetY, 20, this.values[this.value]);
                }

                break;

            case 33:
                // Prints value in the 10 by 12 digits; update fills it with a price, a reward or
                // the upgrade level.
                Utils.drawDigits(graphics, GameDataLoader.levelNumberImage, x + this.offsetX, y + this.offsetY, this.value, 10, 12);
                break;

            case 38:
                // Task-state icon for the row set by update, anchored at the bottom centre of the
                // box, and skipped when there are no tasks.
                if (GameDataLoader.tasks.length > 0)
                {
                    GameDataLoader.taskStateSprites[this.value].draw(graphics, x + this.offsetX + (this.width >> 1), y + this.offsetY + this.height);
                }

                break;

            case 39:
                if (GameDataLoader.tasks.length > 0 && this.text != null)
                {
                    // Task name in colour values[value], where value is 1 for the highlighted row
                    // and 0 otherwise.
                    Utils.drawString(graphics, this.text, x + this.offsetX, y + this.offsetY, 20, this.values[this.value]);
                }

                break;

            case 40: // hp/mp bar
                // States 0 and 1 pick which of the two bar sprites is drawn at the top-left of the
                // box; update advances the same sprite.
                switch (state)
                {
                    case 0:
                        GameDataLoader.hpBarSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                        break;

                    case 1:
                        GameDataLoader.mpBarSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                        break;
                }

                break;

            case 42:
            case 43:
                // Drawn only for the selected row, using the frame pair update picked for that
                // row.
                if (GameScreen.selectedRow == state)
                {
                    this.drawFrame(graphics, x, y);
                }

                break;

            case 44: // save slot
                // value is the colour picked by update, values[1] for the current slot and
                // values[0] otherwise. update assigns text on both of its branches for this type,
                // and the constructors start it as an empty string.
                Utils.drawString(graphics, this.text, x + this.offsetX, y + this.offsetY, 20, this.value);
                break;

            case 45:
                // update sets text and colour only for slots whose save time is above zero; other
                // slots keep their earlier values.
                if (this.text != null)
                {
                    Utils.drawString(graphics, this.text, x + this.offsetX, y + this.offsetY, 20, this.value);
                }

                break;

            case 46: // help text
            {
                // Draws one page of help lines: page 2 with 6 lines per page starts at index 12
                // and draws 12 to 17, stopping early at the end of helpLines.
                int startIndex = GameDataLoader.pageIndex * GameDataLoader.pageSize;

                for (int i = 0; i < GameDataLoader.pageSize; ++i)
                {
                    if ((startIndex + i) < GameDataLoader.helpLines.length)
                    {
                        Utils.drawString(graphics, GameDataLoader.helpLines[startIndex + i], x + this.offsetX, y + this.offsetY + GameData.fontHeight * i, 20, 0);
                    }
                }

                break;
            }

            case 49: // selection marker
                if (GameDataLoader.selectionSprite != null)
                {
                    // menuDepth is the menu depth being browsed; state encodes the row, offset by
                    // 100 at depth 2 and by 200 or 300 for the input panels.
                    switch (GameScreen.menuDepth)
                    {
                        case 0:
                            // At depth 0 the marker follows the shop list: panel 14 compares the
                            // selected row with the visible row plus scrollOffset, while panel 15
                            // compares it with the row itself.
                            if (GameState.playScreen.shopPanel != null)
                            {
                                switch (GameState.playScreen.shopPanel.type)
                                {
                                    case 14:
                                        if (GameScreen.selectedRow == (state + GameScreen.scrollOffset))
                                        {
                                            GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                        }

                                        break;

                                    case 15:
                                        if (GameScreen.selectedRow == state)
                                        {
                                            GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                        }

                                        break;
                                }
                            }

                            break;

                        case 1:
                            // At depth 1 the top-level choice in menuState[0] decides how rows are
                            // matched. In choice 0 the marked row may also get an animated hint
                            // icon beside the marker.
                            switch (GameScreen.menuState[0])
                            {
                                case 0:
                                    if (state == GameScreen.menuState[GameScreen.menuDepth])
                                    {
                                        GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);

                                        switch (GameScreen.menuState[GameScreen.menuDepth])
                                        {
                                            case 0:
                                                // Row 0 shows a coin while the level is below
                                                // maxLevel. It is the only hint placed 10 pixels
                                                // above the row; the others go 10 below.
                                                if (GameScreen.player.stats.level < GameScreen.player.stats.maxLevel)
                                                {
                                                    // play(-1) is called before each marker draw;
                                                    // the same call is used for every sprite drawn this
                                                    // way.
                                                    GameDataLoader.coinSprite.play(-1);
                                                    GameDataLoader.coinSprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY - 10);
                                                }

                                                break;

                                            case 1:
                                                // Shown while unlock flag 2 is not 1 and flags[4] is
                                                // at least 100; row 5 makes the same test with
                                                // unlock flag 1.
                                                if (GameState.screenManager.unlockFlags[2] != 1 && GameScreen.flags[4] >= 100)
                                                {
                                                    GameDataLoader.gemSprite.play(-1);
                                                    GameDataLoader.gemSprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY + 10);
                                                }

                                                break;

                                            case 2:
                                            case 3:
                                            case 4:
                                            {
                                                // Rows 2 to 4 map to slots 0 to 2. Rows 2 and 3
                                                // check the equipment at index 0 and 1 for lost
                                                // durability, row 4 checks the mount for lost
                                                // stamina, and an empty slot shows no icon.
                                                int index = state - 2;
                                                boolean showKey = false;

                                                switch (index)
                                                {
                                                    case 0:
                                                    case 1:
                                                        if (GameScreen.player.stats.equipment[index] != null && GameScreen.player.stats.equipment[index].durability < GameScreen.player.stats.equipment[index].maxDurability)
                                                        {
                                                            showKey = true;
                                                        }

                                                        break;

                                                    case 2:
                                                        if (GameScreen.player.stats.mount != null && GameScreen.player.stats.mount.stamina < GameScreen.player.stats.mount.maxStamina)
                                                        {
                                                            showKey = true;
                                                        }

                                                        break;
                                                }

                                                if (showKey)
                                                {
                                                    GameDataLoader.keySprite.play(-1);
                                                    GameDataLoader.keySprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY + 10);
                                                }
                                            }

                                            break;

                                            case 5:
                                                if (GameState.screenManager.unlockFlags[1] != 1 && GameScreen.flags[4] >= 100)
                                                {
                                                    GameDataLoader.gemSprite.play(-1);
                                                    GameDataLoader.gemSprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY + 10);
                                                }

                                                break;

                                            case 6:
                                            {
                                                // Rows 6 to 9 show a coin while the stat for codes
                                                // 4, 6, 0 and 1 is below 9999. Rows 6 and 7 test
                                                // totalStats, rows 8 and 9 test displayStats.
                                                int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);

                                                if (GameScreen.player.stats.totalStats[statIndex] < 9999)
                                                {
                                                    GameDataLoader.coinSprite.play(-1);
                                                    GameDataLoader.coinSprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY + 10);
                                                }
                                            }

                                            break;

                                            case 7:
                                            {
                                                int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);

                                                if (GameScreen.player.stats.totalStats[statIndex] < 9999)
                                                {
                                                    GameDataLoader.coinSprite.play(-1);
                                                    GameDataLoader.coinSprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY + 10);
                                                }
                                            }

                                            break;

                                            case 8:
                                            {
                                                int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 0);

                                                if (GameScreen.player.stats.displayStats[statIndex] < 9999)
                                                {
                                                    GameDataLoader.coinSprite.play(-1);
                                                    GameDataLoader.coinSprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY + 10);
                                                }
                                            }

                                            break;

                                            case 9:
                                            {
                                                int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 1);

                                                if (GameScreen.player.stats.displayStats[statIndex] < 9999)
                                                {
                                                    GameDataLoader.coinSprite.play(-1);
                                                    GameDataLoader.coinSprite.draw(graphics, x + this.offsetX + 23, y + this.offsetY + 10);
                                                }
                                            }

                                            break;
                                        }
                                    }

                                    break;

                                case 3:
                                    // Choice 3 is a scrolled list, so the visible row plus
                                    // scrollOffset is compared with the stored choice.
                                    if ((GameScreen.scrollOffset + state) == GameScreen.menuState[GameScreen.menuDepth])
                                    {
                                        GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                    }

                                    break;

                                default:
                                    if (state == GameScreen.menuState[GameScreen.menuDepth])
                                    {
                                        GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                    }

                                    break;
                            }

                            break;

                        case 2:
                            switch (GameScreen.menuState[0])
                            {
                                case 1:
                                    // At depth 2 rows arrive as state 100 and up, so 100 is taken
                                    // off before comparing. In choice 1 the same row number
                                    // indexes skills or mountSkills according to menuState[1], and
                                    // a coin is drawn 23 pixels under the marker when
                                    // canUpgradeSkill allows it.
                                    if ((state - 100) == GameScreen.menuState[GameScreen.menuDepth])
                                    {
                                        GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                        Skill skill = null;

                                        switch (GameScreen.menuState[1])
                                        {
                                            case 0:
                                                skill = GameScreen.player.stats.skills[state - 100];
                                                break;

                                            case 1:
                                                skill = GameScreen.player.stats.mountSkills[state - 100];
                                                break;
                                        }

                                        if (skill != null && Role.canUpgradeSkill(skill.id))
                                        {
                                            GameDataLoader.coinSprite.play(-1);
                                            GameDataLoader.coinSprite.draw(graphics, x + this.offsetX, y + this.offsetY + 23);
                                        }
                                    }

                                    break;

                                case 2:
                                    // With an action panel open, panel 42 uses the 200 offset and
                                    // panel 43 the 300 offset against selectedRow. Without one,
                                    // the depth-2 row is scrolled like choice 3 at depth 1.
                                    if (GameState.playScreen.actionPanel != null)
                                    {
                                        switch (GameState.playScreen.actionPanel.type)
                                        {
                                            case 42:
                                                if (GameScreen.selectedRow == (state - 200))
                                                {
                                                    GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                                }

                                                break;

                                            case 43:
                                                if (GameScreen.selectedRow == (state - 300))
                                                {
                                                    GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                                }

                                                break;
                                        }
                                    }
                                    else if ((GameScreen.scrollOffset + (state - 100)) == GameScreen.menuState[GameScreen.menuDepth])
                                    {
                                        GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                    }

                                    break;

                                default:
                                    if ((state - 100) == GameScreen.menuState[GameScreen.menuDepth])
                                    {
                                        GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX, y + this.offsetY);
                                    }

                                    break;
                            }

                            break;
                    }
                }

                break;

            case 50: // cursor
                // The cursor shows only when the map has monsters, the special skill exists with
                // cooldown 0 and the sprite is loaded. It is anchored at the bottom centre of the
                // box.
                if (GameDataLoader.mapHasMonsters && GameScreen.player.stats.specialSkill != null && GameScreen.player.stats.specialSkill.cooldown == 0 && GameDataLoader.cursorSprite != null)
                {
                    GameDataLoader.cursorSprite.draw(graphics, x + this.offsetX + (this.width >> 1), y + this.offsetY + this.height);
                }

                break;

            case 54: // stat preview for the selected item
                switch (state)
                {
                    case 0:
                    case 1:
                    case 4:
                    case 6:
                    {
                        int previewValue = 0;
                        int equippedValue = 0;

                        // Previews the stat value the hero would have after equipping or using the
                        // selected item; change records whether it rises (1), falls (0) or is
                        // unchanged (-1).
                        if (GameScreen.menuState[0] == 1)
                        {
                            int index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) state);
                            int change = -1;
                            int bonus = 0;
                            // The preview starts from the current total and is only changed at
                            // menu depth 2. At any other depth the plain total is printed with
                            // change -1.
                            previewValue = GameScreen.player.stats.totalStats[index];

                            switch (GameScreen.menuDepth)
                            {
                                case 2:
                                {
                                    int row = GameScreen.menuState[2];

                                    switch (GameScreen.menuState[1])
                                    {
                                        case 0: // Equipment
                                        {
                                            int recordCount = 0;

                                            if (GameScreen.player.equipmentList != null)
                                            {
                                                recordCount = GameScreen.player.equipmentList.size();
                                            }

                                            // The row must be inside the player's equipment list;
                                            // an empty list or a row past its end leaves the plain
                                            // total.
                                            if (recordCount != 0 && row < recordCount)
                                            {
                                                short[] itemData = (short[]) GameScreen.player.equipmentList.elementAt(row);
                                                NpcData item = GameDataLoader.getEquipment(itemData[0]);
                                                int itemValue = item.statBonuses[index];

                                                if (GameScreen.player.stats.equipment.length > 0)
                                                {
                                                    // The loop overwrites equippedValue on each non-null
                                                    // slot, so it ends as the last non-null slot's bonus
                                                    // for this stat, or 0 when every slot is empty.
                                                    for (int i = 0; i < GameScreen.player.stats.equipment.length; ++i)
                                                    {
                                                        if (GameScreen.player.stats.equipment[i] != null)
                                                        {
                                                            equippedValue = GameScreen.player.stats.equipment[i].statBonuses[index];
                                                        }
                                                    }

                                                    int diff = itemValue - equippedValue;

                                                    if (diff > 0)
                                                    {
                                                        change = 1;
                                                    }
                                                    else if (diff < 0)
                                                    {
                                                        change = 0;
                                                    }
                                                    else
                                                    {
                                                        change = -1;
                                                    }

                                                    // With an equipped bonus above zero, that bonus is
                                                    // swapped for the new one; otherwise the new bonus
                                                    // is added. Total 50, equipped 8 and candidate 12
                                                    // give 54 with change 1. An empty equipment array
                                                    // skips all of this and keeps the plain total.
                                                    if (equippedValue > 0)
                                                    {
                                                        previewValue = previewValue - equippedValue + itemValue;
                                                    }
                                                    else
                                                    {
                                                        previewValue = previewValue + itemValue;
                                                    }
                                                }
                                            }

                                            break;
                                        }

                                        default: // Goods
                                        {
                                            if (GameScreen.player.goodsRecords != null)
                                            {
                                                int recordCount = GameScreen.player.goodsRecords.size();

                                                if (recordCount != 0 && row < recordCount)
                                                {
                                                    short[] itemData = (short[]) GameScreen.player.goodsRecords.elementAt(row);
                                                    CharacterData goods = GameDataLoader.getGoods(itemData[0]);

                                                    if (goods != null)
                                                    {
                                                        int length = goods.effectStats.length;

                                                        if (length > 0)
                                                        {
                                                            // Only the first effect aimed at this stat counts.
                                                            // Mode 0 adds a flat amount and mode 1 a percentage
                                                            // of the current total: total 200 with amount 15
                                                            // adds 30. Any other mode leaves bonus 0.
                                                            for (int i = 0; i < length; ++i)
                                                            {
                                                                if (index == GameDataLoader.indexOfByte(GameDataLoader.category1Slots, goods.effectStats[i]))
                                                                {
                                                                    switch (goods.effectModes[i])
                                                                    {
                                                                        case 0:
                                                                            bonus = goods.effectAmounts[i];
                                                                            break;

                                                                        case 1:
                                                                            bonus = GameScreen.player.stats.totalStats[index] * goods.effectAmounts[i] / 100;
                                                                            break;
                                                                    }

                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        // A bonus of 0 or less counts as no change and adds
                                                        // nothing, so goods never show a lower value.
                                                        if (bonus > 0)
                                                        {
                                                            change = 1;
                                                        }
                                                        else
                                                        {
                                                            change = -1;
                                                            bonus = 0;
                                                        }

                                                        previewValue = previewValue + bonus;
                                                    }
                                                }
                                                else
                                                {
                                                    change = -1;
                                                }
                                            }

                                            break;
                                        }
                                    }

                                    break;
                                }
                            }

                            // The number moves 7 pixels right when change is 0 or 1, leaving a
                            // 7-pixel space at its left; change itself is not drawn here.
                            if (change == -1)
                            {
                                Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX, y + this.offsetY, previewValue, 7, 7);
                            }
                            else
                            {
                                Utils.drawDigits(graphics, GameDataLoader.jumpNumberImage, x + this.offsetX + 7, y + this.offsetY, previewValue, 7, 7);
                            }
                        }

                        break;
                    }
                }

                break;

            case 47:
                // Fills the box with values[1] for every state up to optionIndex and values[0]
                // above it: with optionIndex 3, states 0 to 3 use values[1]. values needs at least
                // two entries.
                int color = this.values[0];

                if (state <= GameState.optionIndex)
                {
                    color = this.values[1];
                }

                graphics.setColor(color);
                graphics.fillRect(x + this.offsetX, y + this.offsetY, this.width, this.height);
                break;

            case 55:
                boolean selected = false;
                // color is the local declared under case 47; all cases of a switch share one block
                // scope in Java, so it is assigned here before use. The label is white (0xFFFFFF)
                // whether or not its row is selected.
                color = 16777215;

                if (GameState.playScreen.actionPanel != null && GameScreen.selectedRow == state)
                {
                    selected = true;
                }

                // The label is drawn only if the stream constructor kept a text for this state.
                // The marker goes 10 pixels below the bottom-right corner of the box.
                if (this.texts != null && state < this.texts.length)
                {
                    Utils.drawString(graphics, this.texts[state], x + this.offsetX + 2, y + this.offsetY, 0, color);
                }

                if (selected)
                {
                    GameDataLoader.selectionSprite.draw(graphics, x + this.offsetX + this.width, y + this.offsetY + this.height + 10);
                }

                break;

            case 60:
            {
                Menu menu = null;

                // States 0 and 1 host panels 70 and 71. Only the one whose state matches
                // menuState[1] is moved to this box and painted; the other is marked hidden. Its
                // hidden flag is therefore rewritten from the menu choice each time this element
                // is painted.
                switch (state)
                {
                    case 0:
                        menu = GameDataLoader.getPanel(70);
                        break;

                    case 1:
                        menu = GameDataLoader.getPanel(71);
                        break;
                }

                if (menu != null)
                {
                    if (GameScreen.menuState[1] == state)
                    {
                        menu.hidden = false;
                        menu.x = x + this.offsetX;
                        menu.y = y + this.offsetY;
                        menu.paint(graphics);
                    }
                    else
                    {
                        menu.hidden = true;
                    }
                }

                break;
            }

            case 61:
            {
                Menu menu = GameDataLoader.getPanel(72);

                // Panel 72 is painted here for the matching choice; unlike type 60, its hidden
                // flag is left as it is.
                if (menu != null && GameScreen.menuState[1] == state)
                {
                    menu.x = x + this.offsetX;
                    menu.y = y + this.offsetY;
                    menu.paint(graphics);
                }

                break;
            }

            case 62:
            {
                Menu menu = GameDataLoader.getPanel(73);

                if (menu != null)
                {
                    // Panel 73 is painted only at menu depth 1 and only for the matching choice.
                    if (GameScreen.menuDepth == 1)
                    {
                        if (GameScreen.menuState[1] == state)
                        {
                            menu.x = x + this.offsetX;
                            menu.y = y + this.offsetY;
                            menu.paint(graphics);
                        }
                    }
                }

                break;
            }

            case 63: // centered text
                if (this.text != null)
                {
                    // Centres text without clamping: width 100 and an 80-pixel string move it 10
                    // pixels right, and a wider string starts left of the box.
                    Utils.drawString(graphics, this.text, x + this.offsetX + (this.width - GameData.font.stringWidth(this.text) >> 1), y + this.offsetY, 0, 0);
                }

                break;
        }

        // Every branch ends here. This removes the clips set by types 24, 32 and 41 so later
        // drawing is not cut to this box.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Refreshes the element's private drawing fields from the shared game objects for one state,
     * with the work chosen by type. paint for the same type and state reads what is stored here.
     * Types without a case, and cases whose conditions fail, keep the earlier fields, so a bar can
     * go on showing its last value.
     */
    public final void update(int state)
    {
        switch (this.type)
        {
            case 1:
                // The special-skill bar is refreshed only while energy is at least 30. It fills as
                // the cooldown runs down: cooldownMax 10 with cooldown 4 gives 6 of 10, or 60 per
                // cent of the width.
                if (GameScreen.player.stats.specialSkill != null && GameScreen.player.energy >= 30)
                {
                    int cooldownMax = GameScreen.player.stats.specialSkill.cooldownMax;
                    int filled = cooldownMax - GameScreen.player.stats.specialSkill.cooldown;

                    if (cooldownMax > 0)
                    {
                        this.setBar(0, filled, cooldownMax);
                    }
                }

                break;

            case 2:
                // The stat index for code 4 (code 6 for type 3) is stored in value for paint's
                // text, and state * 2 picks the frame pair, so state 1 uses values[2] and
                // values[3].
                this.value = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 4);
                this.setBar(state * 2, GameScreen.player.stats.displayStats[this.value], GameScreen.player.stats.totalStats[this.value]);
                return;

            case 3:
                this.value = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte) 6);
                this.setBar(state * 2, GameScreen.player.stats.displayStats[this.value], GameScreen.player.stats.totalStats[this.value]);
                return;

            case 4: // exp bar
            {
                int exp = GameScreen.player.stats.exp;
                int expMax = GameScreen.player.stats.expToNext;

                if (expMax > 0)
                {
                    // State 0 gives an ordinary capped bar. State 1 needs at least four entries
                    // and stores a percentage in barWidth for paint's two-half fill: exp 300 of
                    // 1200 gives 25.
                    int start = state * 2;

                    switch (state)
                    {
                        case 0:
                            this.setBar(start, exp, expMax);
                            break;

                        case 1:
                            if (this.values.length > 3)
                            {
                                this.srcRect = new Sprite3().getRect(this.values[start], this.values[start + 1]);
                                this.barWidth = 100 * exp / expMax;
                                this.image = Sprite3.getImage(new Integer(this.values[start]));
                            }

                            break;
                    }
                }

                return;
            }

            case 7:
                // Reset first so an empty slot or a missing mount shows no column. States 0 and 1
                // read the equipment at that index and state 2 the mount, and barWidth becomes a
                // pixel height, height times current over total.
                this.barWidth = 0;

                switch (state)
                {
                    case 0:
                    case 1:
                    {
                        NpcData weapon = GameScreen.player.stats.equipment[state];

                        if (weapon != null)
                        {
                            int current = weapon.durability;
                            int total = weapon.maxDurability;
                            this.barWidth = this.height * current / total;
                        }

                        break;
                    }

                    case 2:
                        if (GameScreen.player.stats.mount != null)
                        {
                            short current = GameScreen.player.stats.mount.stamina;
                            short total = GameScreen.player.stats.mount.maxStamina;
                            this.barWidth = this.height * current / total;
                        }

                        break;
                }

                return;

            case 9:
                if (GameScreen.player.attackTarget != null)
                {
                    // The target's health bar uses the position of code 4 in category2Slots for
                    // both the current stats and the template's full stats.
                    int index = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte) 4);

                    if (GameScreen.player.attackTarget.template != null)
                    {
                        this.setBar(0, GameScreen.player.attackTarget.currentStats[index], GameScreen.player.attackTarget.template.stats[index]);
                        return;
                    }
                }

                break;

            case 10:
            {
                Skill skill;

                // The skills index is checked against mountSkills length; states beyond
                // that length map into mountSkills.
                if (GameScreen.player.stats.mountSkills.length > state)
                {
                    skill = GameScreen.player.stats.skills[state];
                }
                else
                {
                    skill = GameScreen.player.stats.mountSkills[state - GameScreen.player.stats.mountSkills.length];
                }

                // An existing skill shows its icon pair at full width and stores the covered
                // cooldown width in value, capped at the element width. An empty slot gets
                // barWidth 0 from a 0-of-1 call.
                if (skill != null)
                {
                    this.setBar(state * 2, 1, 1);

                    if (skill.cooldown >= 0 && skill.cooldownMax > 0)
                    {
                        int cooldownWidth = this.width * skill.cooldown / skill.cooldownMax;
                        this.value = cooldownWidth <= this.width ? cooldownWidth : this.width;
                    }
                }
                else
                {
                    this.setBar(state * 2, 0, 1);
                }

                return;
            }

            case 11:
            {
                int frame;
                Skill skill;

                // Skills use frame state and mount skills are shifted by mountSkills.length; an
                // empty slot is shifted further by both list lengths. With 4 mount skills and 6
                // skills, an empty mount slot at state 1 gives frame 1 + 4 + 10 = 15, so pair
                // start 30.
                if (GameScreen.menuState[1] == 0)
                {
                    skill = GameScreen.player.stats.skills[state];
                    frame = state;
                }
                else
                {
                    skill = GameScreen.player.stats.mountSkills[state];
                    frame = state + GameScreen.player.stats.mountSkills.length;
                }

                if (skill == null)
                {
                    frame += GameScreen.player.stats.mountSkills.length + GameScreen.player.stats.skills.length;
                }

                this.setBar(frame * 2, 1, 1);
                return;
            }

            case 13:
                // Pair 0 when not riding, pair 2 while riding.
                if (!GameScreen.player.stats.riding)
                {
                    this.setBar(0, 1, 1);
                }
                else
                {
                    this.setBar(2, 1, 1);
                }

                return;

            case 19: // skill level
                // value becomes the level of the skill at state in the list chosen by
                // menuState[1], or 0 for an empty slot; any other menu choice leaves it unchanged.
                switch (GameScreen.menuState[1])
                {
                    case 0:
                    {
                        Skill skill = GameScreen.player.stats.skills[state];

                        if (skill != null)
                        {
                            this.value = skill.level;
                        }
                        else
                        {
                            this.value = 0;
                        }

                        break;
                    }

                    case 1:
                    {
                        Skill skill = GameScreen.player.stats.mountSkills[state];

                        if (skill != null)
                        {
                            this.value = skill.level;
                        }
                        else
                        {
                            this.value = 0;
                        }

                        break;
                    }
                }

                return;

            case 20:
                // The pair follows the top-level menu choice: choice 3 uses values[6] and
                // values[7].
                this.setBar(GameScreen.menuState[0] * 2, 1, 1);
                return;

            case 21:
                // Pairs rotate through six entries: with menuState[0] 4 and state 3, (4 + 3) % 6 =
                // 1, so pair start 2.
                this.setBar(((GameScreen.menuState[0] + state) % 6) * 2, 1, 1);
                return;

            case 22: // preview sprite
                if (GameScreen.previewSprite != null)
                {
                    GameScreen.previewSprite.resume();
                    return;
                }

                break;

            case 24:
                // text is cleared first. Branches that return early leave it null, and paint's
                // type 24 then draws nothing.
                this.text = null;

                switch (state)
                {
                    case 0:
                    case 1:
                        if (GameScreen.player.stats.equipment[state] != null)
                        {
                            this.text = GameScreen.player.stats.equipment[state].name;
                        }
                        else
                        {
                            // Fixed text for an empty equipment slot; state 2 uses the same text
                            // for a missing mount.
                            this.text = "Không";
                        }

                        return;

                    case 2:
                        if (GameScreen.player.stats.mount != null)
                        {
                            this.text = GameScreen.player.stats.mount.name;
                        }
                        else
                        {
                            this.text = "Không";
                        }

                        return;

                    case 3:
                    {
                        // Skill descriptions appear only at depth 2, for the row in menuState[2]
                        // of the list chosen by menuState[1]. An empty slot falls back to the
                        // fixed table entry for that list and row.
                        if (GameScreen.menuDepth != 2)
                        {
                            return;
                        }

                        Skill skill;

                        if (GameScreen.menuState[1] == 1)
                        {
                            skill = GameScreen.player.stats.mountSkills[GameScreen.menuState[2]];
                        }
                        else
                        {
                            skill = GameScreen.player.stats.skills[GameScreen.menuState[2]];
                        }

                        if (skill != null)
                        {
                            this.text = skill.description;
                        }
                        else
                        {
                            this.text = GameData.skillDescriptions[GameScreen.menuState[1]][GameScreen.menuState[2]];
                        }

                        return;
                    }

                    case 4:
                    {
                        int taskIndex = GameScreen.menuState[GameScreen.menuDepth];

                        // The task row must be a valid index into tasks, and the menu must be
                        // below depth 0.
                        if (taskIndex < 0 || taskIndex >= GameDataLoader.tasks.length || GameScreen.menuDepth <= 0)
                        {
                            return;
                        }

                        ItemInfo task = GameDataLoader.tasks[taskIndex];

                        if (task == null)
                        {
                            return;
                        }

                        // Task state 0 gives a fixed message and state 2 the description. State 1
                        // appends progress from the first goal row in taskGoals with this task id
                        // and row[1] equal to 3: row[4] picks the counter and row[3] is the
                        // target, so counter 2 with target 5 appends (2/5). Any other task state
                        // leaves text null.
                        switch (task.state)
                        {
                            case 0:
                                this.text = "Nhiệm vụ chưa kích hoạt";
                                return;

                            case 1:
                            {
                                this.text = task.description;
                                int size = GameScreen.taskGoals.size();

                                for (int i = 0; i < size; ++i)
                                {
                                    int[] row = (int[]) GameScreen.taskGoals.elementAt(i);

                                    if (row[0] == task.id && row[1] == 3)
                                    {
                                        this.text = this.text + "(" + GameScreen.counters[row[4]] + "/" + row[3] + ")";
                                        return;
                                    }
                                }

                                return;
                            }

                            case 2:
                                this.text = task.description;
                                break;
                        }

                        return;
                    }

                    case 5:
                        // Item descriptions need depth 2. menuState[1] picks goods, equipment or
                        // mounts, and the stored row must lie inside that list.
                        if (GameScreen.menuDepth != 2)
                        {
                            return;
                        }

                        switch (GameScreen.menuState[1])
                        {
                            case 0: // Goods
                                if (GameScreen.player.goodsRecords.size() > 0)
                                {
                                    int index = GameScreen.menuState[GameScreen.menuDepth];

                                    if (index >= 0 && index < GameScreen.player.goodsRecords.size())
                                    {
                                        short[] record = (short[]) GameScreen.player.goodsRecords.elementAt(index);
                                        this.text = GameDataLoader.getGoods(record[0]).description;
                                        return;
                                    }
                                }

                                break;

                            case 1: // Equipment
                                if (GameScreen.player.equipmentList.size() > 0)
                                {
                                    int index = GameScreen.menuState[GameScreen.menuDepth];

                                    if (index >= 0 && index < GameScreen.player.equipmentList.size())
                                    {
                                        short[] record = (short[]) GameScreen.player.equipmentList.elementAt(index);
                                        this.text = GameDataLoader.getEquipment(record[0]).description;
                                        return;
                                    }
                                }

                                break;

                            case 2: // Mounts
                                if (GameScreen.player.mountRecords.size() > 0)
                                {
                                    int index = GameScreen.menuState[GameScreen.menuDepth];

                                    if (index >= 0 && index < GameScreen.player.mountRecords.size())
                                    {
                                        short[] record = (short[]) GameScreen.player.mountRecords.elementAt(index);
                                        this.text = GameDataLoader.getMount(record[0]).description;
                                    }
                                }

                                break;
                        }

                        return;

                    case 6: // tip
                        // Tips need a depth above 0 and a stored row below the number of tips.
                        if (GameScreen.menuDepth <= 0 || GameScreen.menuState[GameScreen.menuDepth] >= GameData.tipTexts.length)
                        {
                            return;
                        }

                        this.text = GameData.tipTexts[GameScreen.menuState[GameScreen.menuDepth]];
                        return;

                    case 7:
                        // Text for the option at optionIndex, if the option names are loaded.
                        if (GameState.volumeNames != null)
                        {
                            this.text = GameState.volumeNames[GameState.optionIndex];
                        }

                        return;

                    case 8:
                        // The fixed message chosen depends on whether energy has reached 20.
                        if (GameScreen.player.energy >= 20)
                        {
                            this.text = "Hoàn toàn hồi phục cần 20 chiến hồn";
                        }
                        else
                        {
                            this.text = "Hoàn toàn hồi phục cần 20 chiến hồn, số lượng của bạn không đủ!";
                        }

                        return;

                    case 9:
                        // Row 0 and every other row get different fixed texts.
                        if (GameScreen.selectedRow == 0)
                        {
                            this.text = "Tốn hao 100 vàng hấp thụ 10 chiến hồn!";
                        }
                        else
                        {
                            this.text = "Kích hoạt thu thập hồn khí, không cần tốn tiền tự động đạt được chiến hồn!";
                        }

                        return;

                    case 10: // shop item description
                        // Shop descriptions for panel 14. Mode 0 reads the selected list object,
                        // mode 2 uses goods id selectedRow + 1 so row 0 is goods 1, and other
                        // modes leave text null.
                        if (GameState.playScreen.shopPanel != null && GameState.playScreen.shopPanel.type == 14 && GameScreen.listItems.size() > 0)
                        {
                            switch (GameScreen.shopMode)
                            {
                                case 0:
                                {
                                    int row = GameScreen.selectedRow;

                                    if (GameScreen.listItems.elementAt(row) instanceof NpcData)
                                    {
                                        NpcData data = (NpcData) GameScreen.listItems.elementAt(row);
                                        this.text = data.description;
                                    }
                                    else if (GameScreen.listItems.elementAt(row) instanceof Gear)
                                    {
                                        Gear gear = (Gear) GameScreen.listItems.elementAt(row);
                                        this.text = gear.description;
                                    }

                                    break;
                                }

                                case 2:
                                {
                                    int goodsId = GameScreen.selectedRow + 1;
                                    CharacterData goods = GameDataLoader.getGoods((short) goodsId);
                                    this.text = goods.description;
                                    break;
                                }
                            }
                        }

                        return;

                    case 11:
                        this.text = "Sử dụng";
                        return;

                    case 12:
                        this.text = "Thu hồn khí ";
                        break;
                }

                return;

            case 25:
            {
                int cost = 0;

                if (GameState.playScreen.upgradePanel != null)
                {
                    // With an upgrade panel the cost is upgradeLevels times 111, so 3 levels cost
                    // 333. Otherwise menu choices 6 and 7 double priceList[state], choices 8 and 9
                    // multiply rewardList[state] by 5, and any other choice shows 0.
                    cost = GameData.upgradeLevels * 111;
                }
                else
                {
                    switch (GameScreen.menuState[1])
                    {
                        case 6:
                            cost = GameData.priceList[state] * 2;
                            break;

                        case 7:
                            cost = GameData.priceList[state] * 2;
                            break;

                        case 8:
                            cost = GameData.rewardList[state] * 5;
                            break;

                        case 9:
                            cost = GameData.rewardList[state] * 5;
                            break;
                    }
                }

                this.text = " Cần " + cost + " Chiến hồn ";
                return;
            }

            case 26:
                // Advances the tab sprite that paint draws for this state.
                GameDataLoader.tabSprites[state].play(-1);
                return;

            case 27:
                // The image is cleared first so drawFrame shows nothing unless the slot passes its
                // test. States 0 and 1 need equipment with durability left, state 2 a mount with
                // stamina left, and state 3 the special skill unlocked.
                this.image = null;

                switch (state)
                {
                    case 0:
                    case 1:
                        if (GameScreen.player.stats.equipment[state] != null && GameScreen.player.stats.equipment[state].durability > 0)
                        {
                            this.setBar(state * 2, 1, 1);
                        }

                        break;

                    case 2:
                        if (GameScreen.player.stats.mount != null && GameScreen.player.stats.mount.stamina > 0)
                        {
                            this.setBar(state * 2, 1, 1);
                        }

                        break;

                    case 3:
                        if (GameScreen.player.specialSkillUnlocked)
                        {
                            this.setBar(state * 2, 1, 1);
                        }

                        break;
                }

                return;

            case 31: // scroll bar position
            {
                int total = 0;
                int position;

                // state chooses the list: 0 the inventory list in menuState[1], 3 the shop list, 4
                // the help pages, any other the tasks. The thumb offset is position times height
                // over total: row 3 of 12 in an 80-pixel track gives 20, and an empty list gives
                // 0.
                switch (state)
                {
                    case 0:
                        position = GameScreen.menuState[2];

                        switch (GameScreen.menuState[1])
                        {
                            case 0: // Goods
                                total = GameScreen.player.goodsRecords.size();
                                break;

                            case 1: // Equipment
                                total = GameScreen.player.equipmentList.size();
                                break;

                            case 2: // Mounts
                                total = GameScreen.player.mountRecords.size();
                                break;
                        }

                        break;

                    case 3:
                        position = GameScreen.selectedRow;
                        total = GameScreen.listItems.size();
                        break;

                    case 4: // Help
                        position = GameDataLoader.pageIndex;
                        total = GameDataLoader.lastPageIndex;
                        break;

                    default:
                        position = GameScreen.menuState[1];
                        total = GameDataLoader.tasks.length;
                        break;
                }

                if (total == 0)
                {
                    this.value = 0;
                }
                else
                {
                    this.value = position * this.height / total;
                }

                // The thumb is always the first pair at full width.
                this.setBar(0, 1, 1);
                return;
            }

            case 32: // item text in list
            {
                // Each list case clears text, sets value 1 when scrollOffset + state is the stored
                // choice at depth 2, and builds the label if that row exists. Goods labels add a
                // multiplication sign and the count from record[1].
                switch (GameScreen.menuState[1])
                {
                    case 0: // Goods
                        this.text = null;

                        if (GameScreen.player.goodsRecords.size() > 0)
                        {
                            int row = GameScreen.scrollOffset + state;
                            this.value = 0;

                            if (GameScreen.menuState[2] == row && GameScreen.menuDepth == 2)
                            {
                                this.value = 1;
                            }

                            if (row >= 0 && row < GameScreen.player.goodsRecords.size())
                            {
                                short[] record = (short[]) GameScreen.player.goodsRecords.elementAt(row);
                                CharacterData goods = GameDataLoader.getGoods(record[0]);
                                this.text = goods.name + "×" + record[1];
                            }
                        }

                        break;

                    case 1: // Equipment
                        this.text = null;
                        // The equipment list is rebuilt on every update of this type before it is
                        // read.
                        GameScreen.player.buildEquipmentList(false);

                        if (GameScreen.player.equipmentList.size() > 0)
                        {
                            int row = GameScreen.scrollOffset + state;
                            this.value = 0;

                            if (GameScreen.menuState[2] == row && GameScreen.menuDepth == 2)
                            {
                                this.value = 1;
                            }

                            if (row >= 0 && row < GameScreen.player.equipmentList.size())
                            {
                                short[] record = (short[]) GameScreen.player.equipmentList.elementAt(row);
                                this.text = GameDataLoader.getEquipment(record[0]).name;
                            }
                        }

                        break;

                    case 2: // Mounts
                        this.text = null;

                        if (GameScreen.player.mountRecords.size() > 0)
                        {
                            int row = GameScreen.scrollOffset + state;
                            this.value = 0;

                            if (GameScreen.menuState[2] == row && GameScreen.menuDepth == 2)
                            {
                                this.value = 1;
                            }

                            if (row >= 0 && row < GameScreen.player.mountRecords.size())
                            {
                                short[] record = (short[]) GameScreen.player.mountRecords.elementAt(row);
                                this.text = GameDataLoader.getMount(record[0]).name;
                            }
                        }

                        break;
                }

                // a selected text wider than the box scrolls sideways
                if (this.text != null && this.value == 1)
                {
                    int textWidth = GameData.font.stringWidth(this.text);

                    if (textWidth > this.width)
                    {
                        // scrollX rises by one per update up to the overflow and then holds: a
                        // 130-pixel name in a 100-pixel box stops at 30. An unselected row or a
                        // null text puts it back to 0.
                        int maxScroll = textWidth - this.width;

                        if (this.scrollX < maxScroll)
                        {
                            ++this.scrollX;
                        }
                    }
                }
                else
                {
                    this.scrollX = 0;
                }

                return;
            }

            case 33:
                // value is cleared, then set from the upgrade level or from priceList or
                // rewardList at state for menu choices 6 to 9; paint prints it in the 10 by 12
                // digits.
                this.value = 0;

                if (GameState.playScreen.upgradePanel != null)
                {
                    this.value = GameData.upgradeLevels;
                }
                else
                {
                    switch (GameScreen.menuState[1])
                    {
                        case 6:
                            this.value = GameData.priceList[state];
                            break;

                        case 7:
                            this.value = GameData.priceList[state];
                            break;

                        case 8:
                            this.value = GameData.rewardList[state];
                            break;

                        case 9:
                            this.value = GameData.rewardList[state];
                            break;
                    }
                }

                return;

            case 34:
                // Menu choices 6 to 9 map to pairs 0 to 3, so choice 8 uses values[4] and
                // values[5].
                this.setBar((GameScreen.menuState[1] - 6) * 2, 1, 1);
                return;

            case 38:
                if (GameDataLoader.tasks.length > 0)
                {
                    // The row is the visible slot plus scrollOffset. Its task state goes into
                    // value and picks which state sprite is advanced here and drawn by paint.
                    int row = GameScreen.scrollOffset + state;
                    this.value = GameDataLoader.tasks[row].state;
                    GameDataLoader.taskStateSprites[this.value].play(-1);
                    return;
                }

                break;

            case 39:
                if (GameDataLoader.tasks.length > 0)
                {
                    int row = GameScreen.scrollOffset + state;
                    this.value = 0;

                    // value becomes 1 for the stored choice at any depth other than 0, which makes
                    // paint use the second colour.
                    if (GameScreen.menuState[GameScreen.menuDepth] == row && GameScreen.menuDepth != 0)
                    {
                        this.value = 1;
                    }

                    this.text = GameDataLoader.tasks[row].name;
                    return;
                }

                break;

            case 40: // hp/mp bar
                switch (state)
                {
                    case 0:
                        GameDataLoader.hpBarSprite.play(-1);
                        break;

                    case 1:
                        GameDataLoader.mpBarSprite.play(-1);
                        break;
                }

                return;

            case 41: // shop item text in list
                this.text = null;

                // In shop mode 0 the row's object supplies the name. Mode 2 maps the row to goods
                // id scrollOffset + state + 1, which must not exceed the list size: offset 3 and
                // state 2 give id 6.
                switch (GameScreen.shopMode)
                {
                    case 0:
                    {
                        int row = GameScreen.scrollOffset + state;

                        if (row < GameScreen.listItems.size())
                        {
                            if (GameScreen.listItems.elementAt(row) instanceof NpcData)
                            {
                                NpcData data = (NpcData) GameScreen.listItems.elementAt(row);
                                this.text = data.name;
                            }
                            else if (GameScreen.listItems.elementAt(row) instanceof Gear)
                            {
                                Gear gear = (Gear) GameScreen.listItems.elementAt(row);
                                this.text = gear.name;
                            }
                        }

                        break;
                    }

                    case 2:
                    {
                        int goodsId = GameScreen.scrollOffset + state + 1;

                        if (goodsId >= 0 && goodsId <= GameScreen.listItems.size())
                        {
                            CharacterData goods = GameDataLoader.getGoods((short) goodsId);
                            this.text = goods.name;
                        }

                        break;
                    }
                }

                return;

            case 42:
            case 43:
                // Only the selected row updates, and its frame pair follows selectedRow, so row 2
                // uses values[4] and values[5].
                if (GameScreen.selectedRow == state)
                {
                    this.setBar(GameScreen.selectedRow * 2, 1, 1);
                    return;
                }

                break;

            case 44: // save slot
                this.value = this.values[0];

                // slotIndex is 1-based while state is 0-based.
                if (state == (GameState.slotIndex - 1))
                {
                    this.value = this.values[1];
                }

                // A slot id above zero shows the stored name, otherwise a fixed text. With
                // slotIndex 2, state 1 takes values[1] as its colour.
                if (GameDataLoader.saveSlotIds[state] > 0)
                {
                    this.text = GameDataLoader.saveSlotNames[state];
                }
                else
                {
                    this.text = "Không sử dụng";
                }

                return;

            case 45:
                // Slots whose save time is 0 or less are skipped and keep their earlier text and
                // colour.
                if (GameDataLoader.saveSlotTimes[state] > 0L)
                {
                    this.value = this.values[0];

                    if (state == (GameState.slotIndex - 1))
                    {
                        this.value = this.values[1];
                    }

                    this.text = GameDataLoader.saveSlotLabels[state];
                    return;
                }

                break;

            case 63:
                // With shop panel 14 open, the title names the selected shop item the same way the
                // type-24 text does for state 10. Otherwise it names selectedEntry[0] from the
                // goods, equipment or mount table chosen by menuState[1].
                if (GameState.playScreen.shopPanel != null && GameState.playScreen.shopPanel.type == 14)
                {
                    if (GameScreen.listItems.size() > 0)
                    {
                        switch (GameScreen.shopMode)
                        {
                            case 0:
                            {
                                int row = GameScreen.selectedRow;

                                if (GameScreen.listItems.elementAt(row) instanceof NpcData)
                                {
                                    NpcData data = (NpcData) GameScreen.listItems.elementAt(row);
                                    this.text = data.name;
                                }
                                else if (GameScreen.listItems.elementAt(row) instanceof Gear)
                                {
                                    Gear gear = (Gear) GameScreen.listItems.elementAt(row);
                                    this.text = gear.name;
                                }

                                break;
                            }

                            case 2:
                            {
                                int goodsId = GameScreen.selectedRow + 1;
                                CharacterData goods = GameDataLoader.getGoods((short) goodsId);
                                this.text = goods.name;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    switch (GameScreen.menuState[1])
                    {
                        case 0: // Goods
                            // selectedEntry[0] holds the id of the item currently previewed.
                            this.text = GameDataLoader.getGoods(GameScreen.selectedEntry[0]).name;
                            return;

                        case 1: // Equipment
                            this.text = GameDataLoader.getEquipment(GameScreen.selectedEntry[0]).name;
                            return;

                        case 2: // Mounts
                            this.text = GameDataLoader.getMount(GameScreen.selectedEntry[0]).name;
                            break;
                    }
                }

                break;
        }
    }

    /**
     * Set together by setBar and read by drawFrame. srcRect holds x, y, width and height in the
     * source image, and its width also caps barWidth.
     */
    private Image image;
    private short[] srcRect;
    /**
     * Drawn width for most bars, but a pixel height for type 7 and a percentage for type 4 in
     * state 1.
     */
    private int barWidth;
    /**
     * Meaning depends on type: a stat index, a cooldown width, a thumb offset, a level or price, a
     * colour, a task state, or a 0/1 highlight used to index values.
     */
    private int value;
    /**
     * Horizontal text scroll for types 32 and 41, advanced only by update for type 32.
     */
    private int scrollX;
    /**
     * Text drawn by the text types; the types that check it draw nothing while it is null.
     */
    private String text;
}
