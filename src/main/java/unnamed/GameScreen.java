/*
 * Runs the main play state of the game, one call to update and one to paint per frame, and both
 * dispatch on GameState.currentScreen: 20 is the world, 21 is paused, 22 is loading and 23 is the
 * in-game menu. Scripts block on menuCallback by setting its waiting flag. Dialogs, chat, camera
 * pans, transitions and timers clear that flag when they finish, which lets the script step again
 * in stepScripts. Dialogs of most types are modal: update hands them the frame before anything
 * else runs. The many static fields (entities, the actor vectors, flags, counters, menuState, the
 * message queues) form shared game state that other classes read and write directly. The order of
 * calls matters: showDialog, showChat, startTransition and startCameraPan only set fields, and
 * later update calls advance them while paint calls draw them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen {
    /**
     * The script currently blocked on this screen. Dialogs, chat, pans, transitions and timers
     * release it by setting waiting to false, and stepScripts steps it or drops it once it has
     * finished.
     */
    public ScriptRunner menuCallback;
    public static Hero player;
    public static GameMap map;
    /**
     * Checked in stepScripts. When it is set and menuCallback finishes, the map script advances
     * one step before the callback is released.
     */
    public boolean transitionPending;
    /**
     * The id of the map that the loader should load next. startMapLoad sets it just before
     * switching to the loading state.
     */
    public int loadingMapId;
    /**
     * Starts at the configured start map. startMapLoad overwrites it with the id of the map being
     * left.
     */
    public int currentMapId = GameDataLoader.startMapId;
    /**
     * A value above 0 requests a map change. update either loads that map at once or starts a
     * closing transition first, and updateTransition loads it when the close finishes and then
     * resets it to 0.
     */
    public int pendingMapId = 0;
    public String statusText;
    /**
     * Set through addActor. flushActors then rebuilds or re-sorts the draw list on the next world
     * frame and clears the flag again.
     */
    public boolean needsRebuild;
    /**
     * True until the first rebuild. That first rebuild assembles the draw list from the map nodes
     * and the actor vectors, and every later rebuild only re-sorts it.
     */
    public boolean firstBuild = true;
    /**
     * The draw and update list for the world. insertSorted keeps it in ascending posY order, so
     * actors lower on the screen are drawn later and appear in front.
     */
    public static Vector entities = new Vector();
    /**
     * Static map nodes. These are copied into entities first during the first rebuild, before the
     * actors are inserted by depth.
     */
    public static Vector mapNodes = new Vector();
    /**
     * Script flags. flags[13] receives dialog answers (1 or 2 for yes or no, or a 1-based choice
     * number), and flags[4] gates menu features: 0 or above opens the main menu, and 100 or above
     * unlocks the extra tab and the paid actions.
     */
    public static int[] flags = new int[20];
    /**
     * Progress counters for task goals. They are indexed by entry[4] of a taskGoals entry and
     * compared against entry[3].
     */
    public static int[] counters = new int[10];
    private Menu hudPanel;
    /**
     * Tab panels 20 to 25, indexed by the tab kind in menuState[0]. initPanels fills them once.
     */
    private Menu[] tabPanels;
    /**
     * Modal sub-panels. A non-null panel takes the keys before the normal menu or world handling
     * does, and setting it to null closes it.
     */
    public Menu actionPanel, shopPanel, trainingPanel, upgradePanel;
    /**
     * Set after the shop changes the player's stats or souls, and cleared when a shop panel is
     * cancelled.
     */
    public boolean refreshPending;
    /**
     * Blink animation of HUD panels 30 and 31. startBlink sets the timer to 1, updateHudPanels
     * advances it, and the animation ends once the timer passes 20.
     */
    public boolean blinkActive;
    private int blinkTimer;
    /**
     * Selects which of panels 30 and 31 is updated and drawn first. The panel drawn second ends up
     * on top.
     */
    private int blinkPhase = 0;
    /**
     * The shop item that is being bought. It holds an NpcData, a Gear or a CharacterData depending
     * on the shop mode and the row chosen.
     */
    public Object selectedObject;
    /**
     * The current menu level. menuState[menuDepth] is the selection at that level.
     */
    public static int menuDepth = 0;
    /**
     * menuState[0] is the tab kind. menuState[1] and menuState[2] are the selections at depths 1
     * and 2. The array has three entries, so menuDepth stays within 0 to 2.
     */
    public static int[] menuState;
    /**
     * The first visible row of the current list. The chat box also uses it as the first of its two
     * visible lines.
     */
    public static int scrollOffset = 0;
    /**
     * The character or item preview in the menu. updateMenu rebuilds it on every menu frame.
     */
    public static Sprite2 previewSprite;
    /**
     * actionCost is kept at actionQuantity times the unit price. textScroll is the pixel scroll of
     * the ticker message and is reset whenever a selection moves.
     */
    public static int actionCost, actionQuantity, textScroll;
    public static int tickCount;
    public static long messageTimer;
    /**
     * The record kind for shop purchases. It is passed straight to player.addRecord and also
     * chooses which list a type-14 shop builds.
     */
    public static int shopMode;
    /**
     * The rows of a type-14 shop. handleShop rebuilds them from the data tables on every frame.
     */
    public static Vector listItems = new Vector();
    /**
     * The row cursor in shop lists and two-row popups.
     */
    public static int selectedRow;
    /**
     * The inventory record under the cursor, stored as {id, count}. It is null when no popup or
     * action panel is open on an inventory entry.
     */
    public static short[] selectedEntry;
    /**
     * Popup position. It is reset to 0 whenever a goods or equipment popup closes.
     */
    public static int popupAnchorX;
    public static int popupAnchorY;
    /**
     * A ticker queue of strings. Only element 0 is shown, and drawMessages removes it once it has
     * scrolled off.
     */
    public static Vector messages = new Vector();
    /**
     * Drop notices, each {kind, sub-kind or id, amount}. They are drawn for 3 seconds after
     * dropNoticeTime and then cleared together.
     */
    public static Vector dropNotices = new Vector();
    /**
     * Chooses which action a menu-owned yes/no dialog (type 4 with owner other than 1) performs on
     * confirm: 1 double experience, 2 restore, 3 overwrite save, 4 buy, 5 skill, 10 and 11
     * equipment repair, 12 mount repair.
     */
    public int dialogMode;
    private String[] dialogLines, dialogChoices;
    /**
     * 0 means no dialog is open. Every close path in updateDialog sets it back to 0.
     */
    private int dialogType = 0;
    /**
     * When it is 1, closing a type-2 or type-6 dialog switches to screen state 3.
     */
    public int returnToMenu = 0;
    /**
     * 1 marks a script-owned dialog, whose close releases menuCallback. Menu dialogs pass 2.
     */
    private int dialogOwner;
    /**
     * The box rectangle that showDialog computes. The box is centred on the 240 by 320 screen.
     */
    private int dialogX, dialogY, dialogWidth, dialogHeight;
    /**
     * The grey level of type-5 text. It rises 2 per frame up to 250 and then falls back to 0.
     */
    private int dialogFade;
    private boolean fadingIn, fadingOut;
    /**
     * The highlighted choice of a type-7 dialog, counted from 0.
     */
    private int choiceIndex;
    public static boolean chatActive = false;
    private HeadSprite chatPortrait;
    private String[] chatLines;
    /**
     * Each entry is {start, end exclusive, colour}, measured as character offsets into the text
     * after markup removal. It is null when the text has no markup and no hero names, in which
     * case drawing falls back to plain white.
     */
    private int[][] colorRanges;
    /**
     * The typewriter position. Lines before chatLine are shown in full, and chatLine itself is
     * revealed up to chatChar characters.
     */
    private int chatLine, chatChar;
    private String chatName;
    /**
     * Frames since the chat opened. One more character is revealed on every third frame.
     */
    private int chatTick;
    /**
     * Shows the prompt arrow while the chat waits for key 4 to page on or to close.
     */
    private boolean chatWaitArrow = false;
    /**
     * 0 puts the portrait on the left and the name tab on the right. 1 mirrors this.
     */
    private int chatSide = 0;
    /**
     * While it is set, paint shows a black screen with dialogs, chat and the loading text instead
     * of the world, and the map script steps in stepScripts.
     */
    public boolean paused;
    /**
     * Timer fields. Timed dialogs of types 1 and 3 compare them in milliseconds, while setTimer's
     * script timer, checked in update when no dialog is open, compares them in seconds.
     */
    private long dialogStartTime;
    private int dialogDuration;
    /**
     * Set from outside to make the combo counter use its alternate images for one frame.
     */
    public boolean comboBumped;
    private boolean panActive;
    /**
     * panX and panY are the current pan position in world coordinates and panToX and panToY are
     * its goal. panTarget is the id of the entity being followed.
     */
    private int panMode, panTarget, panToX, panToY, panX, panY;
    /**
     * Once set during the entity update loop, the rest of the entities are skipped for this frame
     * and the flag is cleared.
     */
    public boolean skipTurn;
    /**
     * The index into GameDataLoader.hintStrings of the hint shown on the loading screen.
     */
    private int hintIndex;
    /**
     * While set, the save entry of the system tab shows a not-available message instead of the
     * save slots.
     */
    public static boolean saveLocked;
    public static Vector npcs = new Vector();
    public static Vector extras = new Vector();
    public static Vector monsters = new Vector();
    public static Vector effects = new Vector();
    public static Vector taskGoals = new Vector();
    /**
     * The time of the last drop notice. drawMessages clears all notices 3000 ms after it.
     */
    public static long dropNoticeTime;
    /**
     * Soul trails, each an int[4][3]. Row 0 is the moving head {x, y, reward}, and rows 1 to 3
     * hold its last three positions for drawing the tail.
     */
    public static Vector pathTrails = new Vector();
    /**
     * When set, renderWorld repaints the map layer. Any script step sets it.
     */
    public static boolean mapDirty = true;
    // While set, Hero ignores keys (during a type-15 combo skill, or script opcode '+' 1002).
    public static boolean inputLocked;
    // Opcode '$': savePromptPending raises the save reminder; savePromptScript resumes once it is answered.
    public int mapId, choiceParam;
    public ScriptRunner savePromptScript;
    public boolean savePromptPending;

    /**
     * Zeroes the dialog, pan and menu fields, including the static menu selection fields, so that
     * a new screen starts with no dialog, pan or menu open. The static vectors, flags and counters
     * are left for reset to clear.
     */
    public GameScreen() {
      menuCallback = null;
      loadingMapId = 0;
      pendingMapId = 0;
      needsRebuild = false;
      menuDepth = 0;
      scrollOffset = 0;
      actionCost = 0;
      actionQuantity = 0;
      textScroll = 0;
      shopMode = 0;
      selectedRow = 0;
      popupAnchorX = 0;
      popupAnchorY = 0;
      dialogMode = 0;
      dialogType = 0;
      returnToMenu = 0;
      dialogOwner = 0;
      dialogX = 0;
      dialogY = 0;
      dialogWidth = 0;
      dialogHeight = 0;
      chatLine = 0;
      paused = false;
      dialogDuration = 0;
      dialogStartTime = 0L;
      comboBumped = false;
      hintIndex = 0;
      skipTurn = false;
      panX = 0;
      panY = 0;
      panToX = 0;
      panToY = 0;
      panActive = false;
      panMode = 0;
      panTarget = 0;
    }

    /**
     * Tears down a session. It requires player and map to be non-null because it disposes both
     * before nulling them. It then clears flags, counters, the loader state and the task goals,
     * but it does not touch the entity and actor vectors.
     */
    public final void reset() {
      player.dispose();
      player = null;
      map.unloadMap();
      map = null;
      menuCallback = null;
      for(int i = 0;i < flags.length;i++) {
        flags[i] = 0;
      }
      for(int i = 0;i < counters.length;i++) {
        counters[i] = 0;
      }
      GameDataLoader.resetState();
      taskGoals.removeAllElements();
    }

    /**
     * Picks a random hint for the loading screen. For example, with 7 hints a roll of 52 gives
     * index 52 % 7 = 3. When there are no hints, the previous index is kept.
     */
    public final void pickHint() {
      if(GameDataLoader.hintStrings != null && GameDataLoader.hintStrings.length > 0) {
          hintIndex = Utils.randomRange(0, 100) % GameDataLoader.hintStrings.length;
      }

    }

    /**
     * Only draws in loading state 22. The hint is wrapped to the screen width minus four character
     * widths, indented two character widths, and starts three text rows down.
     */
    private void drawLoading(Graphics g) {
      if(GameState.currentScreen != 22) return;
      int x = GameData.nameWidth * 2;
      if(GameDataLoader.hintStrings != null && GameDataLoader.hintStrings.length > 0 && hintIndex >= 0 && hintIndex < GameDataLoader.hintStrings.length) {
        String[] lines = Utils.wrapText(GameData.font, GameDataLoader.hintStrings[hintIndex], 240 - GameData.nameWidth * 4);
        int length = lines.length, y = GameData.fontHeight * 3;
        for(int i = 0;i < length;i++) {
          Utils.drawString(g, lines[i], x, y + i * GameData.fontHeight, 0, 0xFFFFFF);
        }
      }
      if(statusText != null) {
        String prefix = "Đi tới ";
        String suffix = "Đang. . .";
        // Centres prefix, name and suffix as one line on the 240-pixel screen, measured with the
        // font. The three pieces are then drawn in two colours at offsets from the same widths.
        int startX = (240 - GameData.font.stringWidth(prefix + statusText + suffix)) >> 1;
        // The destination line sits at the bottom of the screen, 4 pixels above the lower edge.
        int baseY = 316 - GameData.fontHeight;
        Utils.drawString(g, prefix, startX, baseY, 0, 0xFFFFFF);
        int nameX = startX + GameData.font.stringWidth(prefix);
        Utils.drawString(g, statusText, nameX, baseY, 0, 0xFF0000);
        Utils.drawString(g, suffix, nameX + GameData.font.stringWidth(statusText), baseY, 0, 0xFFFFFF);
      }
    }

    /**
     * Linear lookup by id. Mode 0 matches NPCs whose type is not 99, and mode 1 matches only
     * type-99 NPCs. Any other mode matches Monster by data id, or a Monster2 that is not removed.
     * Returns null when nothing matches.
     */
    public static Sprite findEntity(Vector vector, int id, int mode) {
      // Modes 0 and 1 skip elements that are not Npc. The default case casts each element to
      // Sprite, so a vector searched in any other mode must hold only Sprite objects.
      int size = vector.size();
      for(int i = 0;i < size;i++) {
        switch(mode) {
          case 0:
            if(vector.elementAt(i) instanceof Npc) {
              Npc npc = (Npc) vector.elementAt(i);
              if(id == npc.recordId && npc.type != 99) {
                return npc;
              }
            }
            break;
          case 1:
            if(vector.elementAt(i) instanceof Npc) {
              Npc npc = (Npc) vector.elementAt(i);
              if(id == npc.recordId && npc.type == 99) {
                return npc;
              }
            }
            break;
          default: {
            Sprite sprite = (Sprite) vector.elementAt(i);
            if(sprite instanceof Monster) {
              if(id == ((Monster)sprite).template.enemyId) {
                return sprite;
              }
              // A Monster whose id differs ends the check for that element here, so the Monster2
              // test below runs only for elements that are not a Monster.
              break;
            }
            if(sprite instanceof Monster2) {
              Monster2 monster = (Monster2) sprite;
              if(id == monster.template.enemyId && !monster.removed) {
                return sprite;
              }
            }
            break;
          }
        }
      }

      return null;
    }

    /**
     * Collects, in vector order, every Monster whose template enemyId equals id, into a new
     * vector. Monster2 entries are not included unless they are also Monster instances, and the
     * result is empty when nothing matches.
     */
    public static Vector filterByEnemyId(Vector vector, int id) {
      Vector result = new Vector();
      int size = vector.size();
      for(int i = 0;i < size;i++) {
        Sprite sprite = (Sprite) vector.elementAt(i);
        if(sprite instanceof Monster && id == ((Monster)sprite).template.enemyId) {
          result.addElement(sprite);
        }
      }
      return result;
    }

    /**
     * Begins a camera pan that panStep advances by 10 pixels per frame. Every pan starts from the
     * screen centre in world coordinates, which is cameraX + 120 and cameraY + 160, half of the
     * 240 by 320 screen. Mode 0 pans to (x, y), mode 1 to the player, mode 2 to the type-99 NPC
     * with id x, modes 3 and 4 to the monster with id x, and mode 6 to the other NPC with id x. In
     * modes 2, 3, 4 and 6 a missing target releases the callback at once, so these modes need a
     * non-null callback.
     */
    public final void startCameraPan(int mode, int x, int y, ScriptRunner callback) {
      this.menuCallback = callback;
      panActive = true;
      panMode = mode;
      switch(panMode) {
        case 0:
          panX = map.cameraX + 120;
          panY = map.cameraY + 160;
          panToX = x;
          panToY = y;
          return;
        case 1:
          panX = map.cameraX + 120;
          panY = map.cameraY + 160;
          panToX = player.posX;
          panToY = player.posY;
          return;
        case 2: {
          panTarget = x;
          Sprite sprite = findEntity(npcs, panTarget, 1);
          if(sprite != null) {
            panX = map.cameraX + 120;
            panY = map.cameraY + 160;
            panToX = sprite.posX;
            panToY = sprite.posY;
            return;
          }
          this.menuCallback.waiting = false;
          panActive = false;
          return;
        }
        case 3:
        case 4: {
          panTarget = x;
          Sprite sprite = findEntity(monsters, panTarget, 2);
          if(sprite != null) {
            panX = map.cameraX + 120;
            panY = map.cameraY + 160;
            panToX = sprite.posX;
            panToY = sprite.posY;
            return;
          }
          this.menuCallback.waiting = false;
          panActive = false;
          return;
        }
        case 6: {
          panTarget = x;
          Sprite sprite = findEntity(npcs, panTarget, 0);
          if(sprite != null) {
            panX = map.cameraX + 120;
            panY = map.cameraY + 160;
            panToX = sprite.posX;
            panToY = sprite.posY;
            return;
          }
          this.menuCallback.waiting = false;
          panActive = false;
          break;
        }
        default:
          break;
      }
    }

    /**
     * Moves the pan one step of 10 pixels along the straight line to its goal. For example, dx 30
     * and dy 40 give a distance of 50 and a step of (6, 8). Within 10 pixels, the camera snaps to
     * the goal, which also avoids dividing by a zero distance. The pan then releases the callback,
     * gives focus to the target for modes 1 to 4, and either runs the next queued camera move or
     * resets the scroll margins.
     */
    private void panStep() {
      int dx = panToX - panX;
      int dy = panToY - panY;
      int dist = (int)Utils.sqrt(dx * dx + dy * dy);
      // A paused screen finishes the pan on this frame instead of animating it.
      if(paused) {
        dist = 0;
      }

      if(dist <= 10) {
        map.scrollTo(panToX, panToY);
        if(menuCallback != null) {
          menuCallback.waiting = false;
        }

        panActive = false;
        switch(panMode) {
          case 1:
            player.focused = true;
            break;
          case 2:
            findEntity(npcs, panTarget, 1).focused = true;
            break;
          case 3:
          case 4:
            findEntity(monsters, panTarget, 2).focused = true;
            break;
          default:
            break;
        }
        if(GameMap.cameraQueue.size() > 0) {
          map.processQueue();
          return;
        }
        map.resetScrollMargins();
        return;
      }
      int stepX = dx * 10 / dist;
      int stepY = dy * 10 / dist;
      panX += stepX;
      panY += stepY;
      map.scrollTo(panX, panY);
    }

    /**
     * Prepares the dialog that update and paint then run. Markup is stripped first, which also
     * sets colorRanges. Types 4 and 7 split the text on '&' into a prompt followed by the choices,
     * and default to two choices when there is no '&'. For any other type, dialogChoices keeps its
     * previous value. A null callback leaves menuCallback unchanged.
     */
    public final void showDialog(String text, int type, int owner, ScriptRunner callback) {
      dialogLines = null;
      text = parseMarkup(text);
      if(type != 4 && type != 7) {
        dialogLines = Utils.wrapText(GameData.font, text, GameData.listWidth);
      } else {
        String[] parts = Utils.split(text, "&");
        if(parts.length > 1) {
          dialogChoices = new String[parts.length - 1];

          for(int i = 1;i < parts.length;i++) {
            dialogChoices[i - 1] = parts[i];
          }
          dialogLines = Utils.wrapText(GameData.font, parts[0], GameData.listWidth);
        } else {
          dialogChoices = new String[2];
          dialogChoices[0] = "ok";
          dialogChoices[1] = "Ko";
          dialogLines = Utils.wrapText(GameData.font, text, GameData.listWidth);
        }
      }

      // A single line gets a width of one character only when it is one character long. For
      // example, "OK" has width 2 × nameWidth, which is more than nameWidth, so it takes the full
      // listWidth.
      if(dialogLines.length == 1) {
        dialogWidth = dialogLines[0].length() * GameData.nameWidth;
        if(dialogWidth > GameData.nameWidth) {
          dialogWidth = GameData.listWidth;
        }
        dialogHeight = dialogLines.length * GameData.fontHeight;
      } else {
        dialogWidth = GameData.listWidth;
        // Lines are spaced 2 pixels apart. For example, 3 lines of 12-pixel font give a height of
        // 36 + 4 = 40.
        dialogHeight = dialogLines.length * GameData.fontHeight + 2 * (dialogLines.length - 1);
      }

      // The box is centred on the 240 by 320 screen.
      dialogX = (240 - dialogWidth) >> 1;
      dialogY = (320 - dialogHeight) >> 1;
      dialogType = type;
      dialogOwner = owner;
      if(callback != null) {
        menuCallback = callback;
      }

      // Clears the key state so that the key press which opened the dialog does not answer it on
      // the same frame.
      GameCanvas2.clearKeyState();
      switch(dialogType) {
        case 1:
        case 3:
        case 6:
          // Types 1, 3 and 6 start a 3000 ms timer. Only types 1 and 3 close on it in
          // updateDialog, and type 6 waits for a key.
          dialogStartTime = System.currentTimeMillis();
          dialogDuration = 3000;
          return;
        case 2:
        case 4:
        case 8:
          // Types 2, 4 and 8 get one extra row for the prompt arrow or the two choices. Type 5
          // starts its fade-in from black, and type 7 gets one row per choice with the cursor on
          // the first.
          dialogHeight += GameData.fontHeight;
          return;
        case 5:
          dialogFade = 0;
          fadingIn = true;
          return;
        case 7:
          dialogHeight += GameData.fontHeight * dialogChoices.length;
          choiceIndex = 0;
          break;
        default:
          break;
      }
    }

    /**
     * Draws each character on a fixed nameWidth grid and colours it by the first range that
     * contains its absolute offset. For example, with the range {5, 8, red} and offset 4,
     * character i = 2 has absolute offset 6 and is drawn red. Characters outside every range are
     * drawn white.
     */
    private void drawColoredText(Graphics g, String text, int x, int y, int offset) {
      for(int i = 0;i < text.length();i++) {
        boolean colored = false;
        int cx = x + GameData.nameWidth * i;

        for(int j = 0;j < colorRanges.length;j++) {
          if(colorRanges[j][0] <= offset + i && offset + i < colorRanges[j][1]) {
            g.setColor(colorRanges[j][2]);
            colored = true;
            break;
          }
        }

        if(!colored) {
          g.setColor(0xFFFFFF);
        }

        g.drawChar(text.charAt(i), cx, y, 0);
      }

    }

    /**
     * Dialogs of type 5 draw bare fading text on a cleared clip. Every other type draws in a panel
     * with a 10-pixel margin around the box. Lines are spaced fontHeight + 2 apart, and textY ends
     * as the top of the last line, which anchors the prompt and the choices below it.
     */
    private void drawDialog(Graphics g) {
      if(dialogType > 0 && dialogType != 5) {
        GameCanvas2.drawPanel(g, dialogX - 10, dialogY - 10, dialogWidth + 20, dialogHeight + 20);
        int length = dialogLines.length;
        int extra = 0;
        int textY = 0;
        int offset = 0;

        for(int i = 0;i < length;i++) {
          if(i > 0) {
            extra = 2 * i;
          }

          textY = i * GameData.fontHeight + extra;
          if(colorRanges != null) {
            // The absolute offset of a line is the length of the wrapped lines before it.
            drawColoredText(g, dialogLines[i], dialogX, dialogY + textY, offset);
            offset += dialogLines[i].length();
          } else {
            g.setColor(0xFFFFFF);
            g.drawString(dialogLines[i], dialogX, dialogY + textY, 0);
          }
        }

        switch(dialogType) {
          case 2:
          case 8:
            // The prompt arrow is centred at x 120, two rows below the last text line.
            GameDataLoader.promptSprite.draw(g, 120, dialogY + textY + 2 + GameData.fontHeight * 2);
            return;
          case 3:
          case 6:
            return;
          case 4:
            if(dialogChoices.length >= 2) {
              // A type-4 dialog shows the first choice at the left edge, indented one character.
              // The second is right-aligned with one character of margin.
              Utils.drawString(g, dialogChoices[0], dialogX + GameData.nameWidth, dialogY + textY + 2 + GameData.fontHeight, 0, 0xFFFFFF);
              Utils.drawString(g, dialogChoices[1], dialogX + dialogWidth - GameData.nameWidth * (dialogChoices[1].length() + 1), dialogY + textY + 2 + GameData.fontHeight, 0, 0xFFFFFF);
              return;
            }
            break;
          case 7:
            length = dialogChoices.length;

            for(int i = 0;i < length;i++) {
              // Type-7 choices are indented two characters, one per row below the text, and the
              // selection sprite sits one character in.
              Utils.drawString(g, dialogChoices[i], dialogX + GameData.nameWidth * 2, dialogY + textY + 2 + GameData.fontHeight * (i + 1), 0, 0xFFFFFF);
            }

            GameDataLoader.selectionSprite.draw(g, dialogX + GameData.nameWidth, dialogY + textY + 2 + GameData.fontHeight * choiceIndex);
            break;
          default:
            break;
        }
        return;
      }

      g.setClip(0, 0, 240, 320);
      int length = dialogLines.length;
      int extra = 0;

      for(int i = 0;i < length;i++) {
        if(i > 0) {
          extra = 2 * i;
        }
        int y = i * GameData.fontHeight + extra;
        // The same value is used for red, green and blue, so the text fades through shades of grey
        // from black to near white.
        g.setColor(dialogFade, dialogFade, dialogFade);
        g.drawString(dialogLines[i], dialogX, dialogY + y, 0);
      }
      // The skip hint is shown only during the fade-out, centred at the bottom in red.
      if(fadingOut) {
        String hint = "Phím bất kì bỏ qua";
        int hintX = (240 - hint.length() * GameData.nameWidth) >> 1;
        int hintY = 320 - GameData.fontHeight - 10;
        g.setColor(0xFF0000);
        g.drawString(hint, hintX, hintY, 0);
      }

    }

    /**
     * Advances the open dialog by type. Every close path resets dialogType to 0 and drops the
     * lines. Only dialogs owned by a script (owner 1) release menuCallback, except type 8, which
     * releases the play screen's callback whatever the owner.
     */
    private void updateDialog() {
      // Timed dialogs close only when a callback exists. A dialog with a timer but no callback
      // stays open.
      switch(dialogType) {
        case 1:
        case 3:
          if(dialogDuration > 0 && dialogStartTime > 0L && menuCallback != null
                  && System.currentTimeMillis() - dialogStartTime >= dialogDuration) {
            if(dialogOwner == 1) {
              menuCallback.waiting = false;
            }

            dialogStartTime = 0L;
            dialogDuration = 0;
            dialogType = 0;
            dialogLines = null;
            return;
          }
          break;
        case 2:
          // Keys 64 and 32768 confirm. Until one is pressed, the prompt arrow animates and the
          // dialog stays open.
          if(!GameCanvas2.isPressed(64) && !GameCanvas2.isPressed(32768)) {
            GameDataLoader.promptSprite.play(-1);
            return;
          }
          dialogType = 0;
          dialogLines = null;
          GameCanvas2.clearKeyState();
          if(dialogOwner == 1) {
            menuCallback.waiting = false;
          }
          if(returnToMenu == 1) {
            GameState.setScreen(3);
            return;
          }
          break;
        case 4: {
          if(dialogOwner == 1) {
            // A script's yes/no question is answered with key 262144 (flags[13] = 1) or key 524288
            // (flags[13] = 2). No other key is read.
            if(GameCanvas2.isPressed(262144)) {
              flags[13] = 1;
              menuCallback.waiting = false;
              dialogType = 0;
              dialogLines = null;
              return;
            }

            if(GameCanvas2.isPressed(524288)) {
              flags[13] = 2;
              menuCallback.waiting = false;
              dialogType = 0;
              dialogLines = null;
              return;
            }
            break;
          }
          // Menu-owned questions read the next polled action, where 4 and 30 confirm and 31
          // cancels, and perform the action chosen by dialogMode.
          int key = GameCanvas2.pollAction();
          switch(dialogMode) {
            case 1:
              switch(key) {
                case 4:
                case 30:
                  // The double-experience purchase costs 666 souls. It is recorded in unlockFlags[2]
                  // and saved immediately to the "cheat" record.
                  if(player.energy >= 666) {
                    player.energy -= 666;
                    // The purchase sets player.speedScale to 2.
                    player.speedScale = 2;
                    GameState.screenManager.unlockFlags[2] = 1;
                    Utils.saveRecord(GameState.screenManager.unlockFlags, "cheat", 1);
                    dialogMode = 0;
                    showDialog("Mua thành công, xin kịp thời lưu trữ", 2, 2, menuCallback);
                    break;
                  }
                  dialogMode = 0;
                  showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, menuCallback);
                  break;
                case 31:
                  dialogMode = 0;
                  dialogType = 0;
                  dialogLines = null;
                  break;
                default:
                  break;
              }
              break;
            case 2:
              switch(key) {
                case 4:
                case 30:
                  // The restore plays animation 22 on the player and puts the player into state
                  // 22.
                  player.restoreEffect = GameDataLoader.applyItemSprite(player.stats.animations, null, 1, 22, -1, false);
                  player.state = 22;
                  // falls through to close the dialog
                case 31:
                  dialogType = 0;
                  dialogLines = null;
                  break;
                default:
                  break;
              }
              break;
            case 3:
              switch(key) {
                case 30:
                  // Overwrites the chosen slot. Slot numbers start at 1, so the slot info arrays
                  // are indexed by slotIndex - 1.
                  player.save(GameState.slotIndex);
                  map.saveState(GameState.slotIndex);
                  GameDataLoader.saveSlotIds[GameState.slotIndex - 1] = map.mapId;
                  GameDataLoader.saveSlotNames[GameState.slotIndex - 1] = map.mapName;
                  GameDataLoader.saveSlotTimes[GameState.slotIndex - 1] = System.currentTimeMillis();
                  GameDataLoader.saveSlotLabels[GameState.slotIndex - 1] = Utils.formatTime(GameDataLoader.saveSlotTimes[GameState.slotIndex - 1]);
                  GameDataLoader.saveSlots();
                  // falls through to close the dialog
                case 31:
                  dialogType = 0;
                  dialogLines = null;
                  break;
                default:
                  break;
              }
              break;
            case 4:
              switch(key) {
                case 30:
                  // Buys the selected shop item for its price and adds one record of kind
                  // shopMode. It then opens a notice with no callback.
                  player.gold -= ((NpcData)selectedObject).price;
                  player.addRecord(shopMode, ((NpcData)selectedObject).id, 1);
                  dialogType = 0;
                  dialogLines = null;
                  showDialog("Mua thành công, xin kịp thời lưu trữ", 2, 2, null);
                  break;
                case 31:
                  dialogType = 0;
                  dialogLines = null;
                  break;
                default:
                  break;
              }
              break;
            case 5:
              switch(key) {
                case 30: {
                  Skill skill = null;
                  // menuState[1] selects the primary (0) or secondary (1) skill list, and the
                  // skill index is menuState[menuDepth]. An empty slot costs skillCosts[0] to
                  // unlock. An existing skill costs skillCosts[level] to upgrade. Both are
                  // silently skipped when souls are short.
                  switch(menuState[1]) {
                    case 0:
                      skill = player.stats.skills[menuState[menuDepth]];
                      break;
                    case 1:
                      skill = player.stats.mountSkills[menuState[menuDepth]];
                      break;
                    default:
                      break;
                  }
                  if(skill == null) {
                    if(player.energy >= GameData.skillCosts[0]) {
                      player.energy -= GameData.skillCosts[0];
                      player.stats.upgradeSkill(menuState[menuDepth], menuState[1]);
                    }
                  } else if(Role.canUpgradeSkill(skill.id)) {
                    byte level = skill.level;
                    if(player.energy >= GameData.skillCosts[level]) {
                      player.energy -= GameData.skillCosts[level];
                      player.stats.upgradeSkill(menuState[menuDepth], menuState[1]);
                    }
                  }
                  dialogType = 0;
                  dialogLines = null;
                  break;
                }
                case 31:
                  dialogType = 0;
                  dialogLines = null;
                  break;
                default:
                  break;
              }
              break;
            case 10:
            case 11:
              switch(key) {
                case 30: {
                  // Modes 10 and 11 repair equipment slots 0 and 1 at 1 soul per missing point.
                  // For example, durability 3/10 costs 7. The affordability check happened when the
                  // prompt was shown.
                  int index = dialogMode - 10;
                  NpcData item = player.stats.equipment[index];
                  int cost = (item.maxDurability - item.durability);
                  item.durability = item.maxDurability;
                  player.energy -= cost;
                  if(index == 0) {
                    // Only slot 0 is reapplied to the player through applyEquipment. Both slots
                    // refresh the stats.
                    player.applyEquipment(index, item);
                  }

                  player.stats.refreshStats(false);
                }
                  // falls through to close the dialog
                case 31:
                  dialogType = 0;
                  dialogLines = null;
                  dialogMode = 0;
                  break;
                default:
                  break;
              }
              break;
            case 12:
              switch(key) {
                case 30: {
                  // Refills the mount's stamina at 1 soul per missing point. For example, stamina
                  // 40 out of 100 costs 60 souls.
                  Gear gear = player.stats.mount;
                  int cost = (gear.maxStamina - gear.stamina);
                  gear.stamina = gear.maxStamina;
                  player.energy -= cost;
                  player.stats.refreshStats(false);
                }
                  // falls through to close the dialog
                case 31:
                  dialogType = 0;
                  dialogLines = null;
                  dialogMode = 0;
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
          return;
        }
        case 5:
          // The fade-in adds 2 per frame until it reaches 250, about 125 frames, and then switches
          // to fading out.
          if(fadingIn) {
            if(dialogFade < 250) {
              dialogFade += 2;
            } else {
              fadingOut = true;
              fadingIn = false;
            }
          }

          if(fadingOut) {
            // The fade-out lowers the level by 2 per frame while no key is held. A held key, or
            // reaching 0, closes the dialog at once.
            if(!GameCanvas2.hasHeldKeys() && dialogFade > 0) {
              dialogFade -= 2;
              break;
            }

            dialogType = 0;
            dialogLines = null;
            if(dialogOwner == 1) {
              menuCallback.waiting = false;
            }

            fadingOut = false;
            dialogFade = 0;
            return;
          }
          break;
        case 6:
          // Type 6 closes like type 2, but it draws and animates no prompt arrow.
          if(!GameCanvas2.isPressed(64) && !GameCanvas2.isPressed(32768)) {
            break;
          }
          dialogType = 0;
          dialogLines = null;
          GameCanvas2.clearKeyState();
          if(dialogOwner == 1) {
            menuCallback.waiting = false;
          }
          if(returnToMenu == 1) {
            GameState.setScreen(3);
            return;
          }
          break;
        case 7:
          // Only script-owned type-7 dialogs are advanced here. Keys 2048 and 8 move up and keys
          // 4096 and 512 move down, wrapping at both ends. For example, with 3 choices, up from 0
          // goes to 2.
          if(dialogOwner == 1) {
            int count = dialogChoices.length;
            if(!GameCanvas2.isPressed(2048) && !GameCanvas2.isPressed(8)) {
              if(!GameCanvas2.isPressed(4096) && !GameCanvas2.isPressed(512)) {
                if(GameCanvas2.isPressed(64) || GameCanvas2.isPressed(32768)) {
                  // The answer is stored as a 1-based choice number. For example, the second
                  // choice stores 2.
                  flags[13] = choiceIndex + 1;
                  menuCallback.waiting = false;
                  dialogType = 0;
                  dialogLines = null;
                }
              } else {
                choiceIndex++;
                if(choiceIndex >= count) {
                  choiceIndex = 0;
                }
              }
            } else {
              choiceIndex--;
              if(choiceIndex < 0) {
                choiceIndex = count - 1;
              }
            }

            GameDataLoader.selectionSprite.play(-1);
            return;
          }
          break;
        case 8:
          if(!GameCanvas2.isPressed(64) && !GameCanvas2.isPressed(32768)) {
            GameDataLoader.promptSprite.play(-1);
            return;
          }
          dialogType = 0;
          dialogLines = null;
          // Type 8 releases the play screen's script rather than this instance's, and it does so
          // whatever the owner.
          if(GameState.playScreen.menuCallback != null) {
            GameState.playScreen.menuCallback.waiting = false;
            return;
          }
          break;
        default:
          break;
      }

    }

    /**
     * Removes colour markup and records where the coloured spans lie in the remaining text,
     * storing them in colorRanges for the drawing code. Bracket pair i colours its span with
     * teamColors[i]. Each occurrence of a hero name then gets the last team colour.
     */
    private String parseMarkup(String text) {
      String result = text;
      colorRanges = null;
      Vector ranges = new Vector();
      StringBuffer buffer = new StringBuffer();

      // Each bracket pair splits the input text on its opening mark. A part whose closing mark is
      // missing, or sits at index 0, is appended as plain text, and scanning for that pair stops.
      for(int i = 0;i < GameData.brackets.length;i++) {
        String[] parts = Utils.split(text, GameData.brackets[i][0]);
        if(parts.length > 1) {
          buffer.append(parts[0]);

          for(int j = 1;j < parts.length;j++) {
            int close = parts[j].indexOf(GameData.brackets[i][1], 0);
            if(close <= 0) {
              buffer.append(parts[j]);
              break;
            }

            int[] range = new int[3];
            range[0] = buffer.toString().length();
            range[1] = range[0] + close;
            range[2] = GameData.teamColors[i];
            ranges.addElement(range);
            // Both marks are removed. The opening mark is consumed by the split, and the single
            // character at index close is the closing mark. For example, "a[bc]d" with "[" and "]"
            // becomes "abcd" with range [1, 3).
            buffer.append(parts[j].substring(0, close));
            buffer.append(parts[j].substring(close + 1));
          }

          result = buffer.toString();
        }
      }

      // Hero names are searched in the stripped text, so their ranges line up with the text that
      // is drawn.
      for(int i = 0;i < GameData.heroNames.length;i++) {
        int start;
        int[] range;
        // each search resumes after the previous match
        for(int from = 0;(start = result.indexOf(GameData.heroNames[i], from)) >= 0; from = range[1]) {
          range = new int[3];
          range[0] = start;
          range[1] = range[0] + GameData.heroNames[i].length();
          range[2] = GameData.teamColors[GameData.teamColors.length - 1];
          ranges.addElement(range);
        }
      }

      // colorRanges stays null when nothing matched, and drawDialog and drawChat then draw plain
      // white text.
      if(ranges.size() > 0) {
        colorRanges = new int[ranges.size()][3];

        for(int i = 0;i < colorRanges.length;i++) {
          colorRanges[i] = (int[])ranges.elementAt(i);
        }
      }

      return result;
    }

    /**
     * Opens a chat box that updateChat then advances one typewriter step per frame. The text must
     * contain a full-width colon that separates the speaker name from the body, and otherwise the
     * call does nothing, not even storing the callback. A portrait is loaded only for an id above
     * 0. The body is wrapped to 208 pixels.
     */
    public final void showChat(int side, int portraitId, int portraitFrame, String text, ScriptRunner callback) {
      String[] parts = Utils.split(text, "：");
      if(parts.length >= 2) {
        chatName = parts[0];
        String body = parseMarkup(parts[1]);
        menuCallback = callback;
        chatSide = side;
        if(portraitId > 0) {
          chatPortrait = GameDataLoader.getPortrait(portraitId, true);
          chatPortrait.selectFrame(portraitFrame);
          chatPortrait.side = side;
        }

        chatLines = Utils.wrapText(GameData.font, body, 208);
        chatLine = 0;
        chatChar = 0;
        chatTick = 0;
        scrollOffset = 0;
        chatWaitArrow = false;
        chatActive = true;
      }

    }

    /**
     * Draws the chat panel across the bottom 70 pixels of the screen, with the speaker name in a
     * tab just above it. Without a portrait, the name tab starts at x = 0.
     */
    private final void drawChat(Graphics g) {
      if(chatActive) {
        GameCanvas2.drawPanel(g, 1, 249, 238, 70);
        int x = 0;
        int y = 249 - GameData.fontHeight - 2;
        int w = GameData.nameWidth * chatName.length() + 12;
        int h = GameData.fontHeight + 4;
        if(chatPortrait != null) {
          int graphicX = 0;
          int graphicY = 249 - chatPortrait.h;
          switch(chatSide) {
            case 0:
              graphicX = 0;
              x = 240 - w - 1 - 2;
              break;
            case 1:
              graphicX = 240 - chatPortrait.w;
              x = 3;
              break;
            default:
              break;
          }
          g.setClip(graphicX, graphicY, chatPortrait.w, chatPortrait.h);
          chatPortrait.paint(g, graphicX, graphicY);
          g.setClip(0, 0, 240, 320);
        }

        GameCanvas2.drawPanel(g, x, y, w, h);
        Utils.drawString(g, chatName, x + 6, y + 3, 20, 0xFFFFFF);
        if(chatLines != null) {
          // Two text lines are visible, starting from scrollOffset. Earlier lines are drawn whole,
          // the current line is clipped to chatChar characters to give the typewriter effect, and
          // later lines stop the loop.
          for(int line = scrollOffset; line < scrollOffset + 2; line++) {
            int width;
            if(line < chatLine) {
              width = 238;
            } else {
              if(line != chatLine) {
                break;
              }
              width = chatChar * GameData.nameWidth;
            }

            g.setClip(11, 257 + (GameData.fontHeight + 5) * (line - scrollOffset), width, GameData.fontHeight);
            if(colorRanges != null) {
              int offset = 0;
              for(int i = 0;i < line;i++) {
                // The absolute character offset of a line is the total length of the lines before
                // it, which is the offset that colorRanges uses.
                offset += chatLines[i].length();
              }

              drawColoredText(g, chatLines[line], 11, 257 + (GameData.fontHeight + 5) * (line - scrollOffset), offset);
            } else {
              Utils.drawString(g, chatLines[line], 11, 257 + (GameData.fontHeight + 5) * (line - scrollOffset), 20, 0xFFFFFF);
            }
          }
        }

        if(chatWaitArrow) {
          GameDataLoader.promptSprite.play(-1);
          GameDataLoader.promptSprite.draw(g, 226, 312);
        }
      }

    }

    private final void updateChat() {
      if(chatActive) {
        chatTick++;
        int key = GameCanvas2.getAction(false);
        if(chatChar < chatLines[chatLine].length()) {
          if(chatTick % 3 == 0) {
            chatChar++;
          }

          switch(key) {
            case 4:
              chatLine = scrollOffset + 2 - 1;
              if(chatLine > chatLines.length - 1) {
                chatLine = chatLines.length - 1;
              }

              chatChar = chatLines[chatLine].length() - 1;
              break;
            default:
              break;
          }
          return;
        }

        if(chatLine < chatLines.length - 1) {
          if(chatLine - scrollOffset < 1) {
            chatLine++;
            chatChar = 0;

            switch(key) {
              case 4:
                chatLine = scrollOffset + 2 - 1;
                if(chatLine > chatLines.length - 1) {
                  chatLine = chatLines.length - 1;
                }

                chatChar = chatLines[chatLine].length() - 1;
                break;
              default:
                break;
            }
            return;
          }

          chatWaitArrow = true;
          switch(key) {
            case 4:
              chatLine++;
              chatChar = 0;
              scrollOffset += 2;
              chatWaitArrow = false;
              break;
            default:
              break;
          }
          return;
        }

        // On the last line, key 4 releases the script and clears every chat field, closing the
        // box.
        chatWaitArrow = true;
        switch(key) {
          case 4:
            menuCallback.waiting = false;
            chatName = null;
            chatPortrait = null;
            chatLines = null;
            chatLine = 0;
            chatChar = 0;
            chatTick = 0;
            scrollOffset = 0;
            chatWaitArrow = false;
            chatActive = false;
            break;
          default:
            break;
        }
      }
    }

    /**
     * True hides panels 2, 30 and 31, false shows them. Panels 30 and 31 trade a
     * 4-pixel offset depending on riding, so the active one sits at its base position.
     */
    public static void setPanelsHidden(boolean hidden) {
      Menu panel;
      if((panel = GameDataLoader.getPanel(2)) != null) {
        panel.hidden = hidden;
      }

      if((panel = GameDataLoader.getPanel(30)) != null) {
        panel.hidden = hidden;
        if(player.stats.riding) {
          panel.x = panel.baseX + 4;
          panel.y = panel.baseY - 4;
        } else {
          panel.x = panel.baseX;
          panel.y = panel.baseY;
        }
      }

      if((panel = GameDataLoader.getPanel(31)) != null) {
        panel.hidden = hidden;
        if(!player.stats.riding) {
          panel.x = panel.baseX + 4;
          panel.y = panel.baseY - 4;
        } else {
          panel.x = panel.baseX;
          panel.y = panel.baseY;
        }
      }
    }

    /**
     * Panels 1 and 3 update on every world frame. The combat panels update only on maps with
     * monsters.
     */
    private void updateHudPanels() {
      Menu panel;
      if((panel = GameDataLoader.getPanel(1)) != null) {
        panel.update();
      }

      if((panel = GameDataLoader.getPanel(3)) != null) {
        panel.update();
      }

      if(GameDataLoader.mapHasMonsters) {
        if((panel = GameDataLoader.getPanel(2)) != null) {
          panel.update();
        }

        // When not blinking, the mount state chooses the panel order, phase 0 while riding and
        // phase 1 otherwise. A blink swaps that order for timer values 1 to 12, keeps the normal
        // order from 13 to 20, and ends once the timer passes 20. That makes 20 frames of movement
        // after startBlink.
        if(player.stats.riding) {
          blinkPhase = 0;
          if(blinkActive) {
            if(blinkTimer > 0 && blinkTimer <= 12) {
              blinkPhase = 1;
              ++blinkTimer;
            } else if(blinkTimer > 20) {
              blinkActive = false;
              blinkTimer = 0;
            } else {
              blinkPhase = 0;
              ++blinkTimer;
            }
          }
        } else {
          blinkPhase = 1;
          if(blinkActive) {
            if(blinkTimer > 0 && blinkTimer <= 12) {
              blinkPhase = 0;
              ++blinkTimer;
            } else if(blinkTimer > 20) {
              blinkActive = false;
              blinkTimer = 0;
            } else {
              blinkPhase = 1;
              ++blinkTimer;
            }
          }
        }

        // While blinking, the panel that comes first moves one pixel left and down each frame, and
        // the other one pixel right and up. Only setPanelsHidden resets their positions from baseX
        // and baseY.
        switch(blinkPhase) {
          case 0:
            if((panel = GameDataLoader.getPanel(30)) != null) {
              if(blinkActive) {
                --panel.x;
                ++panel.y;
              }

              panel.update();
            }

            if((panel = GameDataLoader.getPanel(31)) != null) {
              if(blinkActive) {
                ++panel.x;
                --panel.y;
              }

              panel.update();
            }
            break;
          case 1:
            if((panel = GameDataLoader.getPanel(31)) != null) {
              if(blinkActive) {
                --panel.x;
                ++panel.y;
              }

              panel.update();
            }

            if((panel = GameDataLoader.getPanel(30)) != null) {
              if(blinkActive) {
                ++panel.x;
                --panel.y;
              }

              panel.update();
            }
            break;
          default:
            break;
        }
      }

    }

    /**
     * Starts a screen transition and disables input until it finishes. Mode 0 is a plain
     * transition, mode 1 a letterbox, and other modes a transition without bars. Dir 0 closes and
     * dir 1 opens; mode 0 dir 1 starts no transition and re-enables input at once. A letterbox
     * close grows the bars to barHeight (160, the whole screen, when 0). An open shrinks them from
     * the current height (160 when none) to barHeight. The callback, if any, is released when
     * updateTransition sees the transition finish.
     */
    public final void startTransition(ScriptRunner callback, int mode, int dir, int barHeight) {
      GameCanvas2.inputEnabled = false;
      GameCanvas2.playerControl = false;
      switch(mode) {
        case 0:
          switch(dir) {
            case 0:
              // A plain close also drops the player's projectiles and current skill before the
              // screen fades.
              player.clearProjectiles();
              player.clearSkill();
              Transition.start(mode, dir, 0, 0);
              break;
            case 1:
              GameCanvas2.inputEnabled = true;
              paused = false;
              break;
            default:
              break;
          }
          break;
        case 1:
          GameCanvas2.clearKeyState();
          switch(dir) {
            case 0: {
              int toHeight = barHeight > 0 ? barHeight : 160;
              Transition.start(mode, dir, GameCanvas2.letterboxHeight, toHeight);
              // Closing a letterbox leaves bars of height barHeight, or none. This becomes the
              // start height for the matching opening.
              GameCanvas2.letterboxHeight = barHeight > 0 ? barHeight : 0;
              break;
            }
            case 1: {
              int fromHeight = GameCanvas2.letterboxHeight > 0 ? GameCanvas2.letterboxHeight : 160;
              int toHeight = barHeight > 0 ? barHeight : 0;
              Transition.start(mode, dir, fromHeight, toHeight);
              GameCanvas2.letterboxHeight = toHeight;
              statusText = null;
              paused = false;
              break;
            }
            default:
              break;
          }

          // While letterbox bars remain, the HUD panels stay hidden so that they do not show
          // through a cutscene.
          if(GameCanvas2.letterboxHeight > 0) {
            setPanelsHidden(true);
          }
          break;
        default:
          GameCanvas2.letterboxHeight = 0;
          GameCanvas2.clearKeyState();
          switch(dir) {
            case 0:
              Transition.start(mode, dir, 0, 0);
              break;
            case 1:
              Transition.start(mode, dir, 0, 0);
              statusText = null;
              paused = false;
              break;
            default:
              break;
          }
          break;
      }

      if(callback != null) {
        menuCallback = callback;
      }

    }

    /**
     * Runs while input is disabled. When the transition ends it re-enables input and releases the
     * script, or gives control back to the player. A finished close then loads any pending map and
     * pauses. A finished open restores the HUD panels.
     */
    private final void updateTransition() {
      Transition.update();
      if(Transition.done) {
        GameCanvas2.inputEnabled = true;
        if(menuCallback != null) {
          menuCallback.waiting = false;
        } else {
          GameCanvas2.playerControl = true;
        }
        // Fight music restarts only when it is enabled and the player is not already started.
        if(GameCanvas2.musicVolume > 0 && GameCanvas2.midiPlayer != null && GameCanvas2.midiPlayer.player != null && GameCanvas2.midiPlayer.player.getState() != Player.STARTED) {
          GameCanvas2.playMusic("fight.mid");
          GameCanvas2.midiPlayer.resume();
        }

        switch(Transition.dir) {
          case 0:
            if(pendingMapId > 0) {
              startMapLoad(pendingMapId);
              pendingMapId = 0;
            }

            switch(Transition.mode) {
              case 1:
                // A letterbox close that leaves bars on screen does not pause. Only a close to a
                // full black screen sets paused, which hides the world and lets the map script
                // run.
                if(GameCanvas2.letterboxHeight == 0) {
                  paused = true;
                }
                break;
              default:
                paused = true;
                break;
            }
            break;
          case 1:
            switch(Transition.mode) {
              case 1:
                // After an opening, panels 2, 30 and 31 show only when there are no bars and the
                // map has monsters.
                if(GameCanvas2.letterboxHeight == 0) {
                  if(GameDataLoader.mapHasMonsters) {
                    setPanelsHidden(false);
                  } else {
                    setPanelsHidden(true);
                  }
                } else {
                  setPanelsHidden(true);
                }
                break;
              default:
                if(GameDataLoader.mapHasMonsters) {
                  setPanelsHidden(false);
                } else {
                  setPanelsHidden(true);
                }
                break;
            }
            break;
          default:
            break;
        }

      }
    }

    private static void drawTransition(Graphics g) {
      Transition.paint(g);
    }

    /**
     * Starts loading map mapId through state 22, remembering the map being left. The loading text
     * shows the new map's name.
     */
    private void startMapLoad(int mapId) {
      GameCanvas2.clearKeyState();
      GameCanvas2.letterboxHeight = 0;
      currentMapId = map.mapId;
      loadingMapId = mapId;
      statusText = GameDataLoader.mapNameById((short)mapId);
      // GameState.loadStep is set to 3 before switching to state 22, where update starts a Loader
      // thread.
      GameState.loadStep = 3;
      GameState.setScreen(22);
    }

    /**
     * Starts a script timer of time seconds, which update checks while no dialog is open. For
     * example, a time of 2 releases the callback once at least 2000 ms have passed, since the
     * check divides the elapsed milliseconds by 1000. It shares its fields with the timed dialogs.
     */
    public final void setTimer(int time, ScriptRunner callback) {
      dialogStartTime = System.currentTimeMillis();
      dialogDuration = time;
      menuCallback = callback;
    }

    /**
     * Both forms insert into the static entities list, whatever vector is passed. With a node, it
     * goes in front of the first entity whose posY is the same or larger, or at the end. For
     * example, posY 50 inserted into [10, 40, 60] lands at index 2. With a vector, each of its
     * items is inserted the same way, except that effects on a non-zero layer are not used as
     * insertion points.
     */
    private static void insertSorted(Vector vector, SpriteNode node) {
      boolean inserted = false;
      int size;

      if(node != null) {
        size = entities.size();

        for(int i = 0;i < size;i++) {
          if(((SpriteNode)entities.elementAt(i)).posY >= node.posY) {
            entities.insertElementAt(node, i);
            inserted = true;
            break;
          }
        }

        if(!inserted) {
          entities.addElement(node);
        }

        return;
      }

      size = vector.size();

      for(int i = 0;i < size;i++) {
        SpriteNode item = (SpriteNode)vector.elementAt(i);
        boolean done = false;
        int entityCount = entities.size();

        for(int j = 0;j < entityCount;j++) {
          SpriteNode other = (SpriteNode)entities.elementAt(j);
          if((!(other instanceof Effect) || ((Effect)other).layer == 0) && other.posY >= item.posY) {
            entities.insertElementAt(item, j);
            done = true;
            break;
          }
        }

        if(!done) {
          entities.addElement(item);
        }
      }

    }

    /**
     * Inserts node into the draw list at once, if it is given. The rebuild flag only requests a
     * re-sort or rebuild on the next world frame.
     */
    public final void addActor(boolean rebuild, SpriteNode node) {
      if(node != null) {
        insertSorted(null, node);
      }

      needsRebuild = rebuild;
    }

    /**
     * The first build copies the map nodes and then inserts NPCs, monsters, extras, effects and
     * finally the player by depth. Later builds only re-sort the existing list through
     * SpriteSorter.
     */
    private void flushActors() {
      if(needsRebuild) {
        if(firstBuild) {
          int size = mapNodes.size();
          entities.removeAllElements();

          for(int i = 0;i < size;i++) {
            entities.addElement(mapNodes.elementAt(i));
          }

          if(npcs.size() > 0) {
            insertSorted(npcs, null);
          }

          if(monsters.size() > 0) {
            insertSorted(monsters, null);
          }

          if(extras.size() > 0) {
            insertSorted(extras, null);
          }

          if(effects.size() > 0) {
            insertSorted(effects, null);
          }

          insertSorted(null, player);
          firstBuild = false;
        } else {
          SpriteSorter.sortSprites(entities);
        }

        needsRebuild = false;
      }

    }

    /**
     * In paused state 21, key 524288 returns to world state 20.
     */
    private static void checkResumeKey() {
      if(GameCanvas2.isPressed(524288)) {
        GameState.setScreen(20);
      }

    }

    /**
     * Centres the paused title using its character count times nameWidth. The resume label starts
     * four character widths from the right edge, on the bottom row.
     */
    private static void drawPaused(Graphics g) {
      int x = (240 - "Trò chơi tạm dừng".length() * GameData.nameWidth) >> 1;
      int y = (320 - GameData.fontHeight) >> 1;
      g.setColor(0xFFFFFF);

      g.drawString("Trò chơi tạm dừng", x, y, 20);
      g.drawString("Khôi phục trò chơi", 240 - 4 * GameData.nameWidth, 320 - GameData.fontHeight, 0);
    }

    /**
     * Actions 2 and 3 cycle the value at menuState[menuDepth] through 0..count-1 with wrap-around.
     * Changing the top tab (depth 0) resets all sub-selection state.
     */
    private void changeSelection(int action, int count) {
      if(count > 0) {
        boolean changed = false;
        switch(action) {
          case 2:
            if(menuState[menuDepth] > 0) {
              menuState[menuDepth]--;
            } else {
              menuState[menuDepth] = count - 1;
            }

            changed = true;
            break;
          case 3:
            if(menuState[menuDepth] < count - 1) {
              menuState[menuDepth]++;
            } else {
              menuState[menuDepth] = 0;
            }

            changed = true;
            break;
          default:
            break;
        }

        if(changed) {
          // Only a change of the top tab clears the sub-selections. Changes at deeper levels keep
          // their state.
          switch(menuDepth) {
            case 0:
              scrollOffset = 0;
              menuState[1] = 0;
              menuState[2] = 0;
              selectedEntry = null;
              actionPanel = null;
              break;
            default:
              break;
          }
        }

      }
    }

    /**
     * Actions 0 and 1 move within the current menu. Kinds 2 and 3 scroll menuState[2] or
     * menuState[1] in windows of 3 or 4 rows, stepping from the tab row into the list. Other kinds
     * move menuDepth between 0 and count - 1.
     */
    private static void moveCursor(int action, int count) {
      switch(menuState[0]) {
        case 2:
          switch(action) {
            case 0:
              // At the top of the list, up only resets the scroll. Leaving the list is done with
              // the back key.
              if(menuState[2] == 0) {
                scrollOffset = 0;
              } else if(menuState[2] > 0) {
                menuState[2]--;
                if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                  scrollOffset--;
                }
              }

              actionQuantity = 0;
              textScroll = 0;
              break;
            case 1:
              if(menuState[2] < count - 1) {
                // From the tab row (depth 0), down enters the list without moving the selection.
                if(menuDepth == 0) {
                  menuDepth = 1;
                } else {
                  menuState[2]++;
                  // The list window holds 3 rows. For example, with scrollOffset 0, moving to row
                  // 3 scrolls to offset 1.
                  if(menuState[menuDepth] >= scrollOffset + 3) {
                    scrollOffset++;
                  }
                }
              }

              actionQuantity = 0;
              textScroll = 0;
              break;
            default:
              break;
          }
          return;
        case 3:
          switch(action) {
            case 0:
              if(menuState[1] == 0) {
                menuDepth = 0;
                scrollOffset = 0;
              } else if(menuState[1] > 0) {
                menuState[1]--;
                if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                  scrollOffset--;
                }
              }

              actionQuantity = 0;
              textScroll = 0;
              break;
            case 1:
              // Down from the last entry wraps back to the tab row and resets the selection. For
              // example, with 5 entries at index 4, down returns to depth 0 with index 0.
              if(menuState[1] == count - 1) {
                if(menuDepth > 0) {
                  menuDepth = 0;
                  menuState[1] = 0;
                  scrollOffset = 0;
                } else {
                  menuDepth = 1;
                }
              } else if(menuState[1] < count - 1) {
                if(menuDepth == 0) {
                  menuDepth = 1;
                } else {
                  menuState[1]++;
                  // This list window holds 4 rows.
                  if(menuState[menuDepth] >= scrollOffset + 4) {
                    scrollOffset++;
                  }
                }
              }

              actionQuantity = 0;
              textScroll = 0;
              break;
            default:
              break;
          }
          return;
        default:
          switch(action) {
            case 0:
              if(menuDepth > 0) {
                menuDepth--;
                return;
              }
              break;
            case 1:
              if(menuDepth < count - 1) {
                menuDepth++;
                // Entering a deeper level starts its selection at 0.
                menuState[menuDepth] = 0;
              }
              break;
            default:
              break;
          }
          break;
      }

    }

    /**
     * Back (31) climbs one menu level. At the top level it closes the menu, returning to state 20.
     */
    private static void handleBack(int key) {
      switch(key) {
        case 31:
          if(menuDepth > 0) {
            menuDepth--;
            scrollOffset = 0;
            // The depth-2 selection is cleared, so the list starts from its top row on the next
            // entry.
            menuState[2] = 0;
            return;
          }
          previewSprite = null;
          GameState.setScreen(20);
          textScroll = 0;
          break;
        default:
          break;
      }

    }

    /**
     * Builds the preview from the item's frames. It falls back to the player's base animations
     * when the item is null or no sprite was produced.
     */
    private static void previewItem(NpcData item) {
      previewSprite = null;
      if(item != null) {
        previewSprite = GameDataLoader.applyItemSprite(item.frames, previewSprite, -1, 0, 1, false);
      }

      if(previewSprite == null) {
        previewSprite = GameDataLoader.applyItemSprite(player.stats.animations, null, -1, 0, 1, false);
      }

    }

    /**
     * Handles the active popup or quantity panel, using panel types as keys: 41 and 76 choose a
     * quantity to buy or sell, 42 is the goods popup, 43 the equipment and mount popup, and 44 a
     * quantity panel that reads listItems. The key state is cleared at the end, so a press is
     * handled once.
     */
    private void handleActionKey(int action) {
      actionPanel.update();
      switch(actionPanel.type) {
        case 41:
        case 76: {
          int cost = 0;
          int owned = 0;
          // With a type-14 shop open, this is a purchase: cost is the unit price of the selected
          // object and owned stays 0. Otherwise it is a sale from the inventory: owned is the sum
          // of the counts of matching records and cost is the sell price.
          if(shopPanel != null && shopPanel.type == 14) {
            switch(shopMode) {
              case 0:
              case 1:
              case 3:
                if(selectedObject instanceof NpcData) {
                  cost = ((NpcData)selectedObject).price;
                  break;
                }
                if(selectedObject instanceof Gear) {
                  cost = ((Gear)selectedObject).price;
                }
                break;
              case 2:
                cost = ((CharacterData)selectedObject).price;
                break;
              default:
                break;
            }
          } else {
            if(selectedEntry == null) {
              return;
            }

            Vector list = null;
            switch(menuState[1]) {
              case 0: {
                Vector items = player.goodsRecords;
                int size = items.size();

                for(int i = 0;i < size;i++) {
                  short[] entry = (short[])items.elementAt(i);
                  if(entry[0] == selectedEntry[0]) {
                    owned += entry[1];
                  }
                }

                CharacterData goods = GameDataLoader.getGoods(selectedEntry[0]);
                cost = goods.sellPrice;
                break;
              }
              case 1: {
                NpcData equipment = GameDataLoader.getEquipment(selectedEntry[0]);
                if(equipment != null) {
                  switch(equipment.type) {
                    case 1:
                      list = player.weaponRecords;
                      break;
                    case 3:
                      list = player.armourRecords;
                      break;
                    default:
                      break;
                  }
                }

                if(list != null) {
                  int size = list.size();
                  if(size > 0) {
                    for(int i = 0;i < size;i++) {
                      short[] entry = (short[])list.elementAt(i);
                      if(entry[0] == selectedEntry[0]) {
                        owned += entry[1];
                      }
                    }
                  }

                  cost = equipment.sellPrice;
                }
                break;
              }
              case 2: {
                Gear gear = GameDataLoader.getMount(selectedEntry[0]);
                Vector mountList = player.mountRecords;
                int size = mountList.size();
                if(size > 0) {
                  for(int i = 0;i < size;i++) {
                    short[] entry = (short[])mountList.elementAt(i);
                    if(entry[0] == selectedEntry[0]) {
                      owned += entry[1];
                    }
                  }
                }

                cost = gear.sellPrice;
                break;
              }
              default:
                break;
            }
          }

          switch(action) {
            case 2:
              if(owned > 0) {
                // With owned stock, the quantity steps down and wraps from 1 to the owned count.
                // For example, owned 5 and quantity 1 give 5.
                if(actionQuantity > 1) {
                  actionQuantity--;
                } else {
                  actionQuantity = owned;
                }
              } else {
                switch(shopMode) {
                  case 0:
                  case 1:
                  case 3:
                    actionQuantity = 1;
                    break;
                  default:
                    if(actionQuantity > 1) {
                      actionQuantity--;
                      break;
                    }
                    // Without stock, the quantity wraps from 1 to the largest affordable amount.
                    // For example, gold 250 and cost 60 give 4.
                    actionQuantity = player.gold / cost;
                    break;
                }
              }

              actionCost = actionQuantity * cost;
              break;
            case 3:
              if(owned > 0) {
                // The quantity rises up to the owned count, or, outside shop modes 0, 1 and 3,
                // while one more unit stays within the player's gold.
                if(actionQuantity < owned) {
                  actionQuantity++;
                }
              } else {
                switch(shopMode) {
                  case 0:
                  case 1:
                  case 3:
                    break;
                  default:
                    if((actionQuantity + 1) * cost <= player.gold) {
                      actionQuantity++;
                    }
                    break;
                }
              }

              actionCost = actionQuantity * cost;
              break;
            case 4:
            case 30:
              if(shopPanel != null) {
                player.gold -= actionCost;
                switch(shopMode) {
                  case 0:
                  case 1:
                  case 3:
                    // In shop modes 0, 1 and 3 the row cursor steps up one, and the scroll follows
                    // it.
                    if(selectedRow > 0) {
                      selectedRow--;
                      if(selectedRow < scrollOffset) {
                        scrollOffset--;
                      }
                    }

                    if(selectedObject instanceof NpcData) {
                      // The record kind depends on the object: equipment of type 1 goes to kind 0,
                      // other equipment to kind 1, Gear to kind 3 and goods to kind 2.
                      if(((NpcData)selectedObject).type == 1) {
                        player.addRecord(0, ((NpcData)selectedObject).id, actionQuantity);
                        break;
                      }
                      player.addRecord(1, ((NpcData)selectedObject).id, actionQuantity);
                      break;
                    }
                    if(selectedObject instanceof Gear) {
                      player.addRecord(3, ((Gear)selectedObject).id, actionQuantity);
                    }
                    break;
                  case 2:
                    player.addRecord(2, ((CharacterData)selectedObject).id, actionQuantity);
                    break;
                  default:
                    break;
                }

                showDialog("Mua thành công, xin kịp thời lưu trữ", 2, 2, null);
              } else {
                // A sale credits the gold first and then removes the records. For goods, the
                // cursor steps up only when every owned unit was sold.
                player.gold += actionCost;
                switch(menuState[1]) {
                  case 0:
                    if(owned == actionQuantity && menuState[menuDepth] > 0) {
                      menuState[menuDepth]--;
                      if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                        scrollOffset--;
                      }
                    }

                    player.removeRecord(2, selectedEntry[0], actionQuantity);
                    break;
                  case 1: {
                    NpcData equipment = GameDataLoader.getEquipment(selectedEntry[0]);
                    switch(equipment.type) {
                      case 1:
                        if(menuState[menuDepth] > 0) {
                          menuState[menuDepth]--;
                          if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                            scrollOffset--;
                          }
                        }

                        player.removeRecord(0, selectedEntry[0], actionQuantity);
                        break;
                      case 3:
                        if(menuState[menuDepth] > 0) {
                          menuState[menuDepth]--;
                          if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                            scrollOffset--;
                          }
                        }

                        player.removeRecord(1, selectedEntry[0], actionQuantity);
                        break;
                      default:
                        break;
                    }
                    break;
                  }
                  case 2:
                    if(menuState[menuDepth] > 0) {
                      menuState[menuDepth]--;
                      if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                        scrollOffset--;
                      }
                    }

                    player.removeRecord(3, selectedEntry[0], actionQuantity);
                    break;
                  default:
                    break;
                }
              }
              // falls through to close the panel
            case 31:
              actionPanel = null;
              selectedEntry = null;
              if(shopPanel != null) {
                selectedObject = null;
              }
              break;
            default:
              break;
          }

          // Recomputes the total after any change, so the panel shows quantity times unit price.
          actionCost = actionQuantity * cost;
          break;
        }
        case 42:
          if(selectedEntry == null) {
            return;
          }
          // Up and down toggle between rows 0 and 1, which are use and sell.
          switch(action) {
            case 0:
              if(selectedRow > 0) {
                selectedRow--;
                break;
              }
              selectedRow = 1;
              break;
            case 1:
              if(selectedRow < 1) {
                selectedRow++;
                break;
              }
              selectedRow = 0;
              break;
            case 4:
            case 30:
              switch(selectedRow) {
                case 0: {
                  int statIndex = -1;
                  // Goods ids 1 and 2 check whether the stat found by category byte 4 or 6 is
                  // already at its total. The check runs only when the index found is above 0.
                  switch(selectedEntry[0]) {
                    case 1:
                      statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)4);
                      break;
                    case 2:
                      statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)6);
                      break;
                    default:
                      break;
                  }
                  if(statIndex > 0 && player.stats.displayStats[statIndex] >= player.stats.totalStats[statIndex]) {
                    showDialog("Trạng thái đã đầy! Không cần sử dụng.", 2, 2, null);
                    actionPanel = null;
                    selectedEntry = null;
                    return;
                  }
                  player.autoUse = 0;
                  if(!player.usePotion(selectedEntry[0])) {
                    showDialog("Thời gian hồi phục ", 2, 2, null);
                  } else {
                    // When the last unit is used, the cursor steps up so that it stays on an
                    // existing row.
                    if(player.countRecord(2, selectedEntry[0], false) <= 0 && menuState[menuDepth] > 0) {
                      menuState[menuDepth]--;
                      if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                        scrollOffset--;
                      }
                    }
                    showDialog("Vật phẩm sử dụng thành công", 2, 2, menuCallback);
                  }
                  actionPanel = null;
                  selectedEntry = null;
                  break;
                }
                case 1:
                  if(selectedEntry[1] > 0) {
                    CharacterData goods = GameDataLoader.getGoods(selectedEntry[0]);
                    // Goods of type 4 cannot be sold. Other goods open quantity panel 41 starting
                    // at one unit.
                    if(goods.type == 4) {
                      showDialog("Không thể bán nhiệm vụ vật phẩm", 2, 2, null);
                      actionPanel = null;
                      selectedEntry = null;
                      break;
                    }
                    actionPanel = GameDataLoader.getPanel(41);
                    actionQuantity = 1;
                    actionCost = actionQuantity * goods.sellPrice;
                  }
                  break;
                case 2:
                  actionPanel = null;
                  selectedEntry = null;
                  break;
                default:
                  break;
              }
              popupAnchorX = 0;
              popupAnchorY = 0;
              selectedRow = 0;
              break;
            case 31:
              actionPanel = null;
              selectedEntry = null;
              popupAnchorX = 0;
              popupAnchorY = 0;
              selectedRow = 0;
              break;
            default:
              break;
          }
          break;
        case 43:
          if(selectedEntry == null) {
            return;
          }
          switch(action) {
            case 0:
              if(selectedRow > 0) {
                selectedRow--;
                break;
              }
              selectedRow = 1;
              break;
            case 1:
              if(selectedRow < 1) {
                selectedRow++;
                break;
              }
              selectedRow = 0;
              break;
            case 4:
            case 30:
              switch(selectedRow) {
                case 0: {
                  short result = 0;
                  if(menuState[1] == 1) {
                    result = player.equipItem(selectedEntry[0]);
                  } else if(menuState[1] == 2) {
                    result = player.equipMount(selectedEntry[0]);
                  }
                  actionPanel = null;
                  selectedEntry = null;
                  selectedRow = 0;
                  // The equip result is -1 when the level is too low, and 0 when nothing was
                  // replaced. Any other value is the id of the item taken off, which goes back
                  // into the records.
                  switch(result) {
                    case -1:
                      showDialog("Cấp bậc không đủ, không thể trang bị", 2, 2, null);
                      break;
                    case 0:
                      if(menuState[menuDepth] > 0) {
                        menuState[menuDepth]--;
                        if(menuState[menuDepth] < scrollOffset && menuState[menuDepth] >= 0) {
                          scrollOffset--;
                        }
                      }
                      break;
                    default:
                      if(menuState[1] == 1) {
                        NpcData equipment = GameDataLoader.getEquipment(result);
                        player.applyActionState(-1, 0, player.direction);
                        // Equipment of type 1 returns to record kind 0, and any other type to kind
                        // 1.
                        int recordType = equipment.type == 1 ? 0 : 1;
                        player.addRecord(recordType, result, 1);
                        break;
                      }
                      if(menuState[1] == 2) {
                        // Equipping over a broken bonus item (stamina 0 or below) removes the
                        // bonus state and plays its break animation and panel blink.
                        if(player.stats.riding && player.stats.mount != null && player.stats.mount.stamina <= 0) {
                          player.handleAction(21, 0, 1, true);
                          player.stats.riding = false;
                          GameState.playScreen.startBlink();
                          player.stats.refreshStats(false);
                        } else {
                          player.applyActionState(-1, 0, player.direction);
                        }
                        player.addRecord(3, result, 1);
                      }
                      break;
                  }
                  // Every equipped item is marked owned, so the shop no longer lists it.
                  int length = player.stats.equipment.length;
                  for(int i = 0;i < length;i++) {
                    if(player.stats.equipment[i] != null) {
                      player.stats.equipment[i].owned = true;
                    }
                  }
                  if(player.stats.mount != null) {
                    player.stats.mount.owned = true;
                  }
                  break;
                }
                case 1:
                  if(selectedEntry[1] > 0) {
                    NpcData equipment = GameDataLoader.getEquipment(selectedEntry[0]);
                    actionPanel = GameDataLoader.getPanel(76);
                    actionQuantity = 1;
                    actionCost = actionQuantity * equipment.sellPrice;
                  }
                  break;
                case 2:
                  actionPanel = null;
                  selectedEntry = null;
                  break;
                default:
                  break;
              }
              popupAnchorX = 0;
              popupAnchorY = 0;
              selectedRow = 0;
              break;
            case 31:
              actionPanel = null;
              selectedEntry = null;
              popupAnchorX = 0;
              popupAnchorY = 0;
              selectedRow = 0;
              break;
            default:
              break;
          }
          break;
        case 44: {
          int cost = 0;
          short id = 0;
          // Modes 0 and 1 read equipment and mode 2 reads goods from listItems at selectedRow.
          switch(shopMode) {
            case 0:
            case 1: {
              NpcData equipment = (NpcData)listItems.elementAt(selectedRow);
              cost = equipment.sellPrice;
              id = equipment.id;
              break;
            }
            case 2: {
              CharacterData goods = (CharacterData)listItems.elementAt(selectedRow);
              cost = goods.sellPrice;
              id = goods.id;
              break;
            }
            default:
              break;
          }
          switch(action) {
            case 2:
              if(actionQuantity > 1) {
                actionQuantity--;
              }
              actionCost = actionQuantity * cost;
              break;
            case 3:
              // The quantity grows only while the new total stays strictly below the player's
              // gold.
              if(actionCost + cost < player.gold) {
                actionQuantity++;
              }
              actionCost = actionQuantity * cost;
              break;
            case 30:
              player.gold -= actionCost;
              player.addRecord(shopMode, id, actionQuantity);
              actionPanel = null;
              break;
            case 31:
              actionPanel = null;
              break;
            default:
              break;
          }
          break;
        }
        default:
          break;
      }

      GameCanvas2.clearKeyState();
    }

    /**
     * Dispatches shop input. An open dialog takes the frame first, then an open quantity panel,
     * and only then the shop panel itself, by its type.
     */
    private void handleShop() {
      int key = GameCanvas2.pollAction();
      if(dialogType > 0) {
        updateDialog();
        return;
      }
      if(actionPanel != null) {
        handleActionKey(key);
        return;
      }
      animateSelectionSprite();
      switch(shopPanel.type) {
        case 13:
          switch(key) {
            case 4:
            case 30:
              // Type 13 refills the two stats found by category bytes 4 and 6 for 20 souls,
              // charged only if either one changed. The panel closes either way.
              if(player.energy >= 20) {
                int hpIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)4);
                int mpIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)6);
                boolean changed = false;
                if(player.stats.displayStats[hpIndex] != player.stats.totalStats[hpIndex]) {
                  player.stats.displayStats[hpIndex] = player.stats.totalStats[hpIndex];
                  changed = true;
                }

                if(player.stats.displayStats[mpIndex] != player.stats.totalStats[mpIndex]) {
                  player.stats.displayStats[mpIndex] = player.stats.totalStats[mpIndex];
                  changed = true;
                }

                if(changed) {
                  player.energy -= 20;
                }
              } else {
                showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, menuCallback);
              }

              refreshPending = true;
              shopPanel = null;
              break;
            case 31:
              shopPanel = null;
              refreshPending = false;
              break;
            default:
              break;
          }
          break;
        case 14: {
          // The list is rebuilt on every frame. Mode 0 lists unowned category-0 equipment followed
          // by unowned mounts, and mode 2 lists goods of type 1 or 3.
          listItems.removeAllElements();
          switch(shopMode) {
            case 0: {
              int length = GameDataLoader.equipIds.length;

              for(int i = 0;i < length;i++) {
                NpcData equipment = GameDataLoader.getEquipment(GameDataLoader.equipIds[i]);
                if(equipment.category == 0 && !equipment.owned) {
                  listItems.addElement(equipment);
                }
              }

              int mountCount = GameDataLoader.mountIds.length;
              for(int i = 0;i < mountCount;i++) {
                Gear gear = GameDataLoader.getMount(GameDataLoader.mountIds[i]);
                if(!gear.owned) {
                  listItems.addElement(gear);
                }
              }
              break;
            }
            case 2: {
              int length = GameDataLoader.goodsIds.length;

              for(int i = 0;i < length;i++) {
                CharacterData goods = GameDataLoader.getGoods(GameDataLoader.goodsIds[i]);
                if(goods.type == 1 || goods.type == 3) {
                  listItems.addElement(goods);
                }
              }
              break;
            }
            default:
              break;
          }

          int size = listItems.size();
          switch(key) {
            case 0:
              if(selectedRow > 0) {
                selectedRow--;
                if(selectedRow < scrollOffset) {
                  scrollOffset--;
                }
              }

              textScroll = 0;
              break;
            case 1:
              if(selectedRow < size - 1) {
                selectedRow++;
                // The shop list window holds 3 rows.
                if(selectedRow >= scrollOffset + 3) {
                  scrollOffset++;
                }
              }

              textScroll = 0;
              break;
            case 4:
            case 30:
              if(selectedRow >= 0 && selectedRow < size) {
                switch(shopMode) {
                  case 0:
                    if(listItems.elementAt(selectedRow) instanceof NpcData) {
                      NpcData equipment = (NpcData)listItems.elementAt(selectedRow);
                      // Confirm checks that one unit is affordable before opening quantity panel
                      // 76 for equipment or mounts, or panel 41 for goods.
                      if(player.gold >= equipment.price) {
                        actionQuantity = 1;
                        actionCost = actionQuantity * equipment.price;
                        actionPanel = GameDataLoader.getPanel(76);
                        selectedObject = equipment;
                        break;
                      }
                      showDialog("Tiền không đủ", 2, 2, null);
                      break;
                    }
                    if(listItems.elementAt(selectedRow) instanceof Gear) {
                      Gear gear = (Gear)listItems.elementAt(selectedRow);
                      if(player.gold >= gear.price) {
                        actionQuantity = 1;
                        actionCost = actionQuantity * gear.price;
                        actionPanel = GameDataLoader.getPanel(76);
                        selectedObject = gear;
                        break;
                      }
                      showDialog("Tiền không đủ", 2, 2, null);
                    }
                    break;
                  case 2: {
                    CharacterData goods = (CharacterData)listItems.elementAt(selectedRow);
                    if(player.gold >= goods.price) {
                      actionPanel = GameDataLoader.getPanel(41);
                      actionQuantity = 1;
                      actionCost = actionQuantity * goods.price;
                      selectedObject = goods;
                      break;
                    }
                    showDialog("Tiền không đủ", 2, 2, null);
                    break;
                  }
                  default:
                    break;
                }
              }
              break;
            case 31:
              shopPanel = null;
              selectedRow = 0;
              scrollOffset = 0;
              listItems.removeAllElements();
              break;
            default:
              break;
          }

          if(shopPanel != null) {
            shopPanel.update();
          }
          break;
        }
        case 15:
          switch(key) {
            case 0:
            case 1:
              // Type 15 has two rows. Row 0 trades 100 gold for 10 souls, and row 1 starts
              // purchase 1 unless it is already unlocked.
              selectedRow = (selectedRow == 0) ? 1 : 0;
              break;
            case 4:
            case 30:
              switch(selectedRow) {
                case 0:
                  if(player.gold >= 100) {
                    player.gold -= 100;
                    player.energy += 10;
                    refreshPending = true;
                    showDialog("Sử dụng thành công, đạt được 10 chiến hồn!", 2, 2, null);
                  } else {
                    showDialog("Tiền không đủ", 2, 2, null);
                  }
                  shopPanel = null;
                  break;
                case 1:
                  if(GameState.screenManager.unlockFlags[1] != 1) {
                    GameState.screenManager.startPurchase(1);
                    break;
                  }
                  showDialog("Chức năng đã mở", 2, 2, null);
                  break;
                default:
                  break;
              }
              break;
            case 31:
              selectedRow = 0;
              shopPanel = null;
              refreshPending = false;
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }

      if(shopPanel != null) {
        shopPanel.update();
      }
    }

    /**
     * Chooses how many levels to buy at 111 souls each, capped by both the souls and the levels
     * left. For example, 500 souls at level 40 of 50 give a cap of min(4, 10) = 4. Down wraps from
     * 1 to the cap, and up stops at the cap.
     */
    private void handleUpgrade(int key) {
      upgradePanel.update();
      int levelsLeft = player.stats.maxLevel - player.stats.level;
      int affordable = player.energy / 111;
      int maxLevels = (affordable >= levelsLeft) ? levelsLeft : affordable;
      switch(key) {
        case 2:
          if(GameData.upgradeLevels <= 1) {
            if(maxLevels > 1) {
              GameData.upgradeLevels = maxLevels;
              return;
            }
            break;
          }
          GameData.upgradeLevels--;
          return;
        case 3:
          if(GameData.upgradeLevels < maxLevels) {
            GameData.upgradeLevels++;
            return;
          }
          break;
        case 4:
        case 30:
          player.energy -= GameData.upgradeLevels * 111;
          player.stats.addLevels((byte)GameData.upgradeLevels);
          showDialog("Chúc mừng thành công tăng lên " + GameData.upgradeLevels + " cấp.", 2, 2, menuCallback);
          // falls through to close the panel
        case 31:
          upgradePanel = null;
          break;
        default:
          break;
      }
    }

    /**
     * Runs the training panel. Four rows wrap on up and down, and menuState[1], from 6 to 9,
     * chooses the stat. Stats 6 and 7 cost 2 souls per point of levelCaps[row], and stats 8 and 9
     * cost 5 per point of rewardList[row]. For example, a reward of 10 costs 50.
     */
    private void handleTraining(int key) {
      if(dialogType > 0) {
        updateDialog();
        return;
      }
      trainingPanel.update();
      switch(key) {
        case 0:
          if(menuState[menuDepth] > 0) {
            menuState[menuDepth]--;
            return;
          }
          menuState[menuDepth] = 3;
          return;
        case 1:
          if(menuState[menuDepth] < 3) {
            menuState[menuDepth]++;
            return;
          }
          menuState[menuDepth] = 0;
          return;
        case 4:
        case 30: {
          int index = menuState[menuDepth];
          int cost = 0;
          int amount = 0;
          switch(menuState[1]) {
            case 6:
              cost = GameData.levelCaps[index] * 2;
              amount = GameData.levelCaps[index];
              break;
            case 7:
              cost = GameData.levelCaps[index] * 2;
              amount = GameData.levelCaps[index];
              break;
            case 8:
              cost = GameData.rewardList[index] * 5;
              amount = GameData.rewardList[index];
              break;
            case 9:
              cost = GameData.rewardList[index] * 5;
              amount = GameData.rewardList[index];
              break;
            default:
              break;
          }

          if(player.energy >= cost) {
            String label = "";
            // The stat slot is found by category byte: 4 for the stat labelled Sinh mạng, 6 for
            // Pháp lực, 0 for Công kích and 1 for Phòng ngự. The training amount is added to
            // growth before the stats are refreshed.
            switch(menuState[1]) {
              case 6:
                index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)4);
                label = "Sinh mạng";
                break;
              case 7:
                index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)6);
                label = "Pháp lực ";
                break;
              case 8:
                index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)0);
                label = "Công kích ";
                break;
              case 9:
                index = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)1);
                label = "Phòng ngự ";
                break;
              default:
                break;
            }

            player.stats.growth[index] += amount;
            player.energy -= cost;
            player.stats.refreshStats(true);
            trainingPanel = null;
            menuState[menuDepth] = 0;
            menuDepth--;
            showDialog("Chúc mừng tăng lên " + label + "Thành công!", 2, 2, menuCallback);
            return;
          }
          showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, menuCallback);
          return;
        }
        case 31:
          trainingPanel = null;
          menuState[menuDepth] = 0;
          menuDepth--;
          break;
        default:
          break;
      }

    }

    /**
     * Opens the in-game menu (state 23) on tab kind, at menu depth depth, with sub-index index. The
     * equipment list is rebuilt first.
     */
    public static void openMenu(int kind, int depth, int index) {
      if(menuState == null) {
        menuState = new int[3];
      }

      menuDepth = depth;
      menuState[0] = kind;
      menuState[1] = index;
      menuState[2] = 0;
      player.buildEquipmentList(false);
      GameState.setScreen(23);
    }

    /**
     * Caches panel 4 as the menu frame and panels 20 to 25 as the six tab panels. It runs once,
     * because later calls find them already set.
     */
    public final void initPanels() {
      if(hudPanel == null) {
        hudPanel = GameDataLoader.getPanel(4);
      }

      if(tabPanels == null) {
        tabPanels = new Menu[6];

        for(int i = 0;i < 6;i++) {
          tabPanels[i] = GameDataLoader.getPanel(20 + i);
        }
      }

    }

    /**
     * Advances the selection cursor animation, if that sprite is loaded.
     */
    private static void animateSelectionSprite() {
      if(GameDataLoader.selectionSprite != null) {
        GameDataLoader.selectionSprite.play(-1);
      }

    }

    /**
     * Runs one frame of the in-game menu. Open overlays take the key in a fixed order: dialog,
     * action panel, save slots, help, volume, upgrade and training. Only when none is open does
     * tab navigation run. The preview sprite is rebuilt first, on every frame.
     */
    private void updateMenu() {
      animateSelectionSprite();
      if(menuState == null) {
        menuState = new int[3];
        menuState[0] = 0;
        menuState[1] = 0;
        menuState[2] = 0;
      }

      // The preview sprite uses the mount's frames only while it is intact. Otherwise it
      // uses the base animations, and falls back to the first equipment item.
      if(player.stats.riding && player.stats.mount != null && player.stats.mount.stamina > 0) {
        previewSprite = GameDataLoader.applyItemSprite(player.stats.mount.frames, null, actionQuantity, 0, 2, false);
      } else {
        previewSprite = GameDataLoader.applyItemSprite(player.stats.animations, null, -1, 0, 1, false);
      }

      if(previewSprite == null) {
        if(player.stats.equipment[0] != null) {
          previewItem(player.stats.equipment[0]);
        } else {
          previewItem(null);
        }
      }

      int key = GameCanvas2.getAction(true);
      if(dialogType > 0) {
        updateDialog();
        return;
      }
      if(actionPanel != null) {
        handleActionKey(key);
        return;
      }
      if(GameState.slotPanel != null) {
        if(GameState.handleSlotKey(key)) {
          dialogMode = 3;
          showDialog("Xác nhận lưu đè", 4, 2, null);
        }
        return;
      }
      if(GameState.helpMenu != null) {
        GameState.handleHelpKey(key);
        return;
      }
      if(GameState.volumeMenu != null) {
        GameState.handleVolumeKey(key);
        return;
      }
      if(upgradePanel != null) {
        handleUpgrade(key);
        return;
      }
      if(trainingPanel != null) {
        handleTraining(key);
        return;
      }
      switch(key) {
        // Action 20 returns to the tab row.
        case 20:
          menuDepth = 0;
          break;
        default: {
          int tabCount = 6;
          // The last tab is hidden until flags[4] reaches 100.
          if(flags[4] < 100) {
            tabCount--;
          }

          switch(menuState[0]) {
            case 0:
              switch(menuDepth) {
                case 0:
                  changeSelection(key, tabCount);
                  moveCursor(key, 2);
                  break;
                case 1:
                  switch(key) {
                    case 0:
                      // Tab 0 lays out entries 0 to 9 as a grid. Up and down step through them but
                      // jump between 1 and 6, skipping entries 2 to 5. Left and right move between
                      // columns: 0 and 2 pair up, 5 leads back to 1, and 1 and 6 to 9 lead to 5.
                      if(menuState[menuDepth] > 0) {
                        switch(menuState[menuDepth]) {
                          case 6:
                            menuState[menuDepth] = 1;
                            break;
                          default:
                            menuState[menuDepth]--;
                            break;
                        }
                        break;
                      }
                      menuState[menuDepth] = 0;
                      menuDepth = 0;
                      break;
                    case 1:
                      if(menuState[menuDepth] < 9) {
                        switch(menuState[menuDepth]) {
                          case 1:
                            menuState[menuDepth] = 6;
                            break;
                          default:
                            menuState[menuDepth]++;
                            break;
                        }
                        break;
                      }
                      menuState[menuDepth] = 0;
                      break;
                    case 2:
                      switch(menuState[menuDepth]) {
                        case 2:
                          menuState[menuDepth] = 0;
                          break;
                        case 5:
                          menuState[menuDepth] = 1;
                          break;
                        default:
                          break;
                      }
                      break;
                    case 3:
                      switch(menuState[menuDepth]) {
                        case 0:
                          menuState[menuDepth] = 2;
                          break;
                        case 1:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                          menuState[menuDepth] = 5;
                          break;
                        default:
                          break;
                      }
                      break;
                    case 4:
                    case 30:
                      if(flags[4] < 100) {
                        showDialog("Chức năng chưa mở", 2, 2, menuCallback);
                        return;
                      }
                      // Entry 0 buys levels, 1 doubles experience, 2 and 3 repair equipment slots
                      // 0 and 1, 4 repairs the mount, 5 starts purchase 1, and 6 to 9 open
                      // training for one stat up to a cap of 9999.
                      switch(menuState[menuDepth]) {
                        case 0:
                          if(player.stats.level < player.stats.maxLevel) {
                            if(player.energy / 111 > 0) {
                              GameData.upgradeLevels = 1;
                              upgradePanel = GameDataLoader.getPanel(75);
                              break;
                            }
                            showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, menuCallback);
                            break;
                          }
                          showDialog("Cấp bậc đã đạt mức cao nhất", 2, 2, menuCallback);
                          break;
                        case 1:
                          if(GameState.screenManager.unlockFlags[2] != 1) {
                            dialogMode = 1;
                            showDialog("Xác nhận tốn 666 chiến hồn mua gấp đôi kinh nghiệm!", 4, 2, menuCallback);
                            break;
                          }
                          showDialog("Chức năng đã mở", 2, 2, menuCallback);
                          break;
                        case 2:
                        case 3: {
                          int slot = menuState[menuDepth] - 2;
                          NpcData item = player.stats.equipment[slot];
                          if(item != null) {
                            if(item.durability < item.maxDurability) {
                              int cost = (item.maxDurability - item.durability);
                              String s = "Sửa chữa " + item.name + " Bền (" + item.durability + "/" + item.maxDurability + ")| cần chiến hồn " + cost;
                              if(player.energy >= cost) {
                                showDialog(s, 4, 2, menuCallback);
                                // Repair modes 10 and 11 map back to slots 0 and 1 when the dialog
                                // is confirmed.
                                dialogMode = slot + 10;
                              } else {
                                showDialog(s + ", chiến hồn không đủ!", 2, 2, menuCallback);
                              }
                            } else {
                              showDialog("Trang bị hoàn hảo, không cần khôi phục!", 2, 2, menuCallback);
                            }
                          }
                          break;
                        }
                        case 4:
                          if(player.stats.mount != null) {
                            if(player.stats.mount.stamina < player.stats.mount.maxStamina) {
                              int cost = (player.stats.mount.maxStamina - player.stats.mount.stamina);
                              String s = "Sửa chữa " + player.stats.mount.name + " Bền (" + player.stats.mount.stamina + "/" + player.stats.mount.maxStamina + ")| cần chiến hồn " + cost;
                              if(player.energy >= cost) {
                                showDialog(s, 4, 2, menuCallback);
                                dialogMode = 12;
                              } else {
                                showDialog(s + ", chiến hồn không đủ!", 2, 2, menuCallback);
                              }
                            } else {
                              showDialog("Trang bị hoàn hảo, không cần khôi phục!", 2, 2, menuCallback);
                            }
                          }
                          break;
                        case 5:
                          if(GameState.screenManager.unlockFlags[1] != 1) {
                            GameState.screenManager.startPurchase(1);
                            break;
                          }
                          showDialog("Chức năng đã mở", 2, 2, menuCallback);
                          break;
                        case 6: {
                          int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)4);
                          if(player.stats.totalStats[statIndex] < 9999) {
                            trainingPanel = GameDataLoader.getPanel(40);
                            menuDepth++;
                            menuState[menuDepth] = 0;
                            break;
                          }
                          showDialog("Thuộc tính đã đạt hạn mức cao nhất", 2, 2, menuCallback);
                          break;
                        }
                        case 7: {
                          int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)6);
                          if(player.stats.totalStats[statIndex] < 9999) {
                            trainingPanel = GameDataLoader.getPanel(40);
                            menuDepth++;
                            menuState[menuDepth] = 0;
                            break;
                          }
                          showDialog("Thuộc tính đã đạt hạn mức cao nhất", 2, 2, menuCallback);
                          break;
                        }
                        case 8: {
                          int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)0);
                          if(player.stats.displayStats[statIndex] < 9999) {
                            trainingPanel = GameDataLoader.getPanel(40);
                            menuDepth++;
                            menuState[menuDepth] = 0;
                            break;
                          }
                          showDialog("Thuộc tính đã đạt hạn mức cao nhất", 2, 2, menuCallback);
                          break;
                        }
                        case 9: {
                          int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category1Slots, (byte)1);
                          if(player.stats.displayStats[statIndex] < 9999) {
                            trainingPanel = GameDataLoader.getPanel(40);
                            menuDepth++;
                            menuState[menuDepth] = 0;
                            break;
                          }
                          showDialog("Thuộc tính đã đạt hạn mức cao nhất", 2, 2, menuCallback);
                          break;
                        }
                        default:
                          break;
                      }
                      break;
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
              handleBack(key);
              break;
            case 1:
              switch(menuDepth) {
                case 0:
                  changeSelection(key, tabCount);
                  moveCursor(key, 3);
                  break;
                case 1:
                  // The skills tab has two lists at depth 1, the primary skills and the mount
                  // skills. Right enters their four skill slots at depth 2.
                  switch(key) {
                    case 0:
                      if(menuState[menuDepth] > 0) {
                        menuState[menuDepth]--;
                        break;
                      }
                      menuState[menuDepth] = 0;
                      menuDepth = 0;
                      break;
                    case 1:
                      if(menuState[menuDepth] < 1) {
                        menuState[menuDepth]++;
                        break;
                      }
                      menuState[menuDepth] = 0;
                      break;
                    case 3:
                      menuDepth = 2;
                      menuState[menuDepth] = 0;
                      break;
                    default:
                      break;
                  }
                  break;
                case 2:
                  switch(key) {
                    case 2:
                      if(menuState[menuDepth] > 0) {
                        menuState[menuDepth]--;
                      } else {
                        menuState[menuDepth] = 0;
                        menuDepth = 1;
                      }
                      textScroll = 0;
                      break;
                    case 3:
                      if(menuState[menuDepth] < 3) {
                        menuState[menuDepth]++;
                      } else {
                        menuState[menuDepth] = 0;
                      }
                      textScroll = 0;
                      break;
                    case 4:
                    case 30: {
                      if(flags[4] < 100) {
                        showDialog("Chức năng chưa mở", 2, 2, menuCallback);
                        return;
                      }
                      Skill skill = null;
                      switch(menuState[1]) {
                        case 0:
                          skill = player.stats.skills[menuState[menuDepth]];
                          break;
                        case 1:
                          skill = player.stats.mountSkills[menuState[menuDepth]];
                          break;
                        default:
                          break;
                      }
                      // An empty slot offers unlocking at skillCosts[0], and a skill that can
                      // still be upgraded costs skillCosts[level]. The dialog only asks: the
                      // charge happens in dialog mode 5.
                      if(skill == null) {
                        if(player.energy >= GameData.skillCosts[0]) {
                          dialogMode = 5;
                          showDialog("Kích hoạt kỹ năng cần tiêu hao " + GameData.skillCosts[0] + " chiến hồn ", 4, 2, menuCallback);
                          break;
                        }
                        showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, menuCallback);
                        break;
                      }
                      if(Role.canUpgradeSkill(skill.id)) {
                        byte level = skill.level;
                        if(player.energy >= GameData.skillCosts[level]) {
                          dialogMode = 5;
                          showDialog("Thăng cấp kỹ năng cần tiêu hao " + GameData.skillCosts[level] + " chiến hồn ", 4, 2, menuCallback);
                          break;
                        }
                        showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, menuCallback);
                        break;
                      }
                      showDialog("Kỹ năng đã đạt cấp cao nhất", 2, 2, menuCallback);
                      break;
                    }
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
              handleBack(key);
              break;
            case 2:
              switch(menuDepth) {
                case 0:
                  changeSelection(key, tabCount);
                  moveCursor(key, 3);
                  break;
                case 1:
                  switch(key) {
                    case 0:
                      if(menuState[menuDepth] > 0) {
                        menuState[menuDepth]--;
                        break;
                      }
                      menuState[menuDepth] = 0;
                      menuDepth = 0;
                      break;
                    case 1:
                      if(menuState[menuDepth] < 2) {
                        menuState[menuDepth]++;
                        break;
                      }
                      menuState[menuDepth] = 0;
                      break;
                    case 3:
                      menuDepth = 2;
                      menuState[menuDepth] = 0;
                      break;
                    default:
                      break;
                  }
                  break;
                case 2: {
                  // The inventory list length depends on the category: goods records, the
                  // equipment list built by openMenu, or mount records.
                  int count = 0;
                  switch(menuState[1]) {
                    case 0:
                      count = player.goodsRecords.size();
                      break;
                    case 1:
                      count = player.equipmentList.size();
                      break;
                    case 2:
                      count = player.mountRecords.size();
                      break;
                    default:
                      break;
                  }

                  switch(key) {
                    case 2:
                      scrollOffset = 0;
                      menuState[menuDepth] = 0;
                      menuDepth = 1;
                      break;
                    case 4:
                    case 30:
                      switch(menuState[1]) {
                        case 0:
                          if(player.goodsRecords.size() > 0) {
                            // Confirm opens popup 42 for goods, or popup 43 for equipment and
                            // mounts, on the record under the cursor.
                            tabPanels[menuDepth].setPopupAnchor(32);
                            selectedEntry = (short[])player.goodsRecords.elementAt(menuState[menuDepth]);
                            actionPanel = GameDataLoader.getPanel(42);
                          }
                          break;
                        case 1:
                          if(player.equipmentList.size() > 0) {
                            tabPanels[menuDepth].setPopupAnchor(32);
                            selectedEntry = (short[])player.equipmentList.elementAt(menuState[menuDepth]);
                            actionPanel = GameDataLoader.getPanel(43);
                          }
                          break;
                        case 2:
                          if(player.mountRecords.size() > 0) {
                            tabPanels[menuDepth].setPopupAnchor(32);
                            selectedEntry = (short[])player.mountRecords.elementAt(menuState[menuDepth]);
                            actionPanel = GameDataLoader.getPanel(43);
                          }
                          break;
                        default:
                          break;
                      }
                      break;
                    default:
                      break;
                  }

                  moveCursor(key, count);
                  break;
                }
                default:
                  break;
              }
              handleBack(key);
              break;
            case 3:
              if(GameDataLoader.tasks != null) {
                int length = GameDataLoader.tasks.length;
                switch(menuDepth) {
                  case 0:
                    // Each frame at the tab row, the selection jumps to the first task with state
                    // 1, and the window of 4 rows is placed around it. For example, with 10 tasks
                    // and the active task at 8, scrollOffset becomes 10 - 4 = 6.
                    for(int i = 0; i < length; i++) {
                      if(GameDataLoader.tasks[i].state == 1) {
                        if(i < length - 3) {
                          scrollOffset = i;
                        } else {
                          scrollOffset = length - 4;
                        }
                        menuState[1] = i;
                        break;
                      }
                    }

                    changeSelection(key, tabCount);
                    break;
                  default:
                    break;
                }

                moveCursor(key, length);
              }
              handleBack(key);
              break;
            case 4:
              switch(menuDepth) {
                case 0:
                  changeSelection(key, tabCount);
                  moveCursor(key, 2);
                  break;
                case 1:
                  switch(key) {
                    case 0:
                      if(menuState[menuDepth] > 0) {
                        menuState[menuDepth]--;
                        break;
                      }
                      menuState[menuDepth] = 0;
                      menuDepth = 0;
                      break;
                    case 1:
                      if(menuState[menuDepth] < 4) {
                        menuState[menuDepth]++;
                        break;
                      }
                      menuState[menuDepth] = 0;
                      break;
                    case 4:
                    case 30:
                      // The system tab entries are save (unless saveLocked), load, help, volume
                      // and exit. Save and load share slot panel 10 and differ only in
                      // GameState.saveMode.
                      switch(menuState[menuDepth]) {
                        case 0:
                          if(!saveLocked) {
                            GameState.saveMode = true;
                            GameState.slotIndex = 1;
                            GameDataLoader.loadSlots();
                            GameState.slotPanel = GameDataLoader.getPanel(10);
                            break;
                          }
                          showDialog("Chức năng chưa mở", 2, 2, menuCallback);
                          break;
                        case 1:
                          GameState.saveMode = false;
                          GameState.slotIndex = 1;
                          GameDataLoader.loadSlots();
                          GameState.slotPanel = GameDataLoader.getPanel(10);
                          break;
                        case 2:
                          GameState.helpMenu = GameDataLoader.getPanel(12);
                          GameDataLoader.loadHelp();
                          break;
                        case 3:
                          GameState.optionIndex = GameCanvas2.musicVolume;
                          GameState.volumeMenu = GameDataLoader.getPanel(11);
                          break;
                        case 4:
                          GameState.exitRequested = true;
                          break;
                        default:
                          break;
                      }
                      break;
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
              handleBack(key);
              break;
            case 5:
              switch(menuDepth) {
                case 0:
                  changeSelection(key, tabCount);
                  moveCursor(key, 2);
                  break;
                case 1:
                  switch(key) {
                    case 0:
                      if(menuState[menuDepth] > 0) {
                        menuState[menuDepth]--;
                      } else {
                        menuState[menuDepth] = 0;
                        menuDepth = 0;
                      }
                      textScroll = 0;
                      break;
                    case 1:
                      if(menuState[menuDepth] < 4) {
                        menuState[menuDepth]++;
                      } else {
                        menuState[menuDepth] = 0;
                      }
                      textScroll = 0;
                      break;
                    case 4:
                    case 30:
                      // The exchange tab entries are: purchase 3, double experience, 50 souls for
                      // 20 each of goods 1 and 2, 100 souls for 1000 gold, and 666 souls for 6
                      // levels.
                      switch(menuState[menuDepth]) {
                        case 0:
                          GameState.screenManager.startPurchase(3);
                          break;
                        case 1:
                          if(GameState.screenManager.unlockFlags[2] != 1) {
                            dialogMode = 1;
                            showDialog("Xác nhận tốn 666 chiến hồn mua gấp đôi kinh nghiệm!", 4, 2, menuCallback);
                            break;
                          }
                          showDialog("Chức năng đã mở", 2, 2, menuCallback);
                          break;
                        case 2:
                          if(player.energy >= 50) {
                            player.energy -= 50;
                            player.addRecord(2, 1, 20);
                            player.addRecord(2, 2, 20);
                            showDialog("Đổi thành công 20 Bình HP và 20 Bình MP!", 2, 2, null);
                            break;
                          }
                          showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, null);
                          break;
                        case 3:
                          if(player.energy >= 100) {
                            player.energy -= 100;
                            player.gold += 1000;
                            showDialog("Đổi thành công 1000 vàng!", 2, 2, null);
                            break;
                          }
                          showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, null);
                          break;
                        case 4:
                          if(player.stats.level < player.stats.maxLevel) {
                            if(player.energy >= 666) {
                              player.energy -= 666;
                              player.stats.addLevels((byte)6);
                              showDialog("Đổi thành công, cấp bậc tăng lên!", 2, 2, null);
                              break;
                            }
                            showDialog("Chiến hồn không đủ, xin mua trong cửa hàng!", 2, 2, null);
                            break;
                          }
                          showDialog("Cấp bậc đã đạt mức cao nhất", 2, 2, null);
                          break;
                        default:
                          break;
                      }
                      break;
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
              handleBack(key);
              break;
            default:
              break;
          }
          break;
        }
      }

      if(hudPanel != null) {
        hudPanel.update();
      }

      // Indexes tabPanels by tab kind, which must stay below 6.
      if(tabPanels != null && tabPanels[menuState[0]] != null) {
        // Only the current tab's panel is updated.
        tabPanels[menuState[0]].update();
      }

    }

    /**
     * Steps script execution once per frame. A finished menuCallback is dropped. When
     * transitionPending is set, the map script first advances one step and the callback is
     * released. An active callback steps once. The map script steps only while paused is set, and
     * is released once it finishes.
     */
    private void stepScripts() {
      if(menuCallback != null) {
        if(menuCallback.finished) {
          if(transitionPending) {
            if(map.script != null) {
              map.script.executeNext();
              menuCallback.release();
              menuCallback = null;
            }

            transitionPending = false;
          } else {
            menuCallback = null;
          }
        }

        if(menuCallback != null && menuCallback.active) {
          mapDirty = true;
          menuCallback.executeNext();
        }
      }

      if(paused && map != null && map.script != null) {
        if(map.script.finished) {
          map.script.release();
          map.script = null;
          return;
        }
        if(map.script.active) {
          mapDirty = true;
          map.script.executeNext();
        }
      }

    }

    /**
     * Closes and finishes only the first effect whose sprite has the given id.
     */
    public static void finishEffect(int id) {
      int size = effects.size();
      for(int i = 0;i < size;i++) {
        Effect effect = (Effect)effects.elementAt(i);
        if(effect.sprite.animId == id) {
          effect.sprite.release();
          effect.removeFromWorld();
          return;
        }
      }

    }

    public final void update() {
      // Dialog types 1 to 6 and 8 take the whole frame and return before any world or menu update.
      // Type 0 instead checks setTimer's script timer.
      switch(dialogType) {
        case 0:
          // the timer set by setTimer is compared in seconds here
          if(menuCallback != null && dialogDuration > 0 && dialogStartTime > 0L
                  && (System.currentTimeMillis() - dialogStartTime) / 1000L >= dialogDuration) {
            menuCallback.waiting = false;
            dialogStartTime = 0L;
            dialogDuration = 0;
          }
          break;
        case 1:
        case 3:
        case 4:
        case 5:
          updateDialog();
          return;
        case 2:
        case 6:
        case 8:
          updateDialog();
          return;
        default:
          break;
      }

      switch(GameState.currentScreen) {
        case 20:
          if(shopPanel != null) {
            handleShop();
          } else if(actionPanel == null) {
            // The loop rechecks the size on every pass because entity updates can remove entries.
            // It stops as soon as an update changes the screen state or sets skipTurn.
            int size = entities.size();

            for(int i = 0;i < size && entities.size() > i;i++) {
              ((SpriteNode)entities.elementAt(i)).update();
              if(GameState.currentScreen != 20) {
                return;
              }

              if(skipTurn) {
                skipTurn = false;
                break;
              }
            }

            int effectCount = effects.size();

            for(int i = 0;i < effectCount;i++) {
              Effect effect = (Effect)effects.elementAt(i);
              // Effects on a non-zero layer get their update here.
              if(effect.layer != 0) {
                effect.update();
              }
            }

            GameState.tickShake();
            GameState.tickFlash();
            if(panActive) {
              panStep();
            }

            flushActors();
            if(chatActive) {
              updateChat();
            } else {
              // A pending map change is deferred until input is enabled. Without a script
              // callback, it first starts a closing transition (startTransition mode 1), whose
              // completion later calls startMapLoad. With a callback, the map loads immediately.
              if(pendingMapId > 0 && GameCanvas2.inputEnabled) {
                if(menuCallback == null) {
                  startTransition(null, 1, 0, 0);
                } else {
                  startMapLoad(pendingMapId);
                  pendingMapId = 0;
                }
              }

              // The menu keys are accepted only when no letterbox bars are showing, the
              // player has control, input is enabled and the game is not paused.
              if(GameCanvas2.letterboxHeight == 0 && GameCanvas2.playerControl && GameCanvas2.inputEnabled && !paused) {
                // Key 262144 opens tab 0 of the menu when flags[4] is 0 or above, and key 524288
                // opens tab 5 when it is 100 or above. Otherwise a ticker message is shown.
                if(GameCanvas2.isPressed(262144)) {
                  if(flags[4] >= 0) {
                    openMenu(0, 0, 0);
                  } else {
                    showMessage("Chưa kích hoạt", true, true);
                  }
                }

                if(GameCanvas2.isPressed(524288)) {
                  if(flags[4] >= 100) {
                    openMenu(5, 0, 0);
                  } else {
                    showMessage("Chức năng chưa mở", true, true);
                  }
                }
              }

              // While input is disabled, the transition advances here, and updateTransition gives
              // control back when it ends.
              if(!GameCanvas2.inputEnabled) {
                updateTransition();
              }
            }
          } else {
            handleActionKey(GameCanvas2.pollAction());
          }

          if(GameState.currentScreen == 20) {
            // The save prompt is a handshake. A pending request raises GameState.savePromptActive,
            // and once that is cleared elsewhere, the waiting script is released.
            if(savePromptPending) {
              savePromptPending = false;
              GameState.savePromptActive = true;
            } else if(savePromptScript != null && !GameState.savePromptActive) {
              savePromptScript.waiting = false;
              savePromptScript = null;
            }

            stepScripts();
            tickCooldowns();
            tickSoulTrails();
            updateHudPanels();
            map.update();
            if(GameDataLoader.cursorSprite != null) {
              GameDataLoader.cursorSprite.play(-1);
            }
          }
          break;
        case 21:
          checkResumeKey();
          return;
        case 22:
          // On a frame when loaderStarted is false, a Loader thread is started and the flag is
          // set. On the next frame the flag is cleared.
          if(!GameState.loaderStarted) {
            new Loader().start();
            GameState.loaderStarted = true;
            return;
          }
          GameState.loaderStarted = false;
          return;
        case 23:
          // The menu state keeps the scripts, cooldowns, trails, HUD and map ticking, but the
          // entities are not updated.
          updateMenu();
          stepScripts();
          tickCooldowns();
          tickSoulTrails();
          updateHudPanels();
          map.update();
          if(GameDataLoader.cursorSprite != null) {
            GameDataLoader.cursorSprite.play(-1);
          }
          break;
        case 31:
          GameState.setScreen(3);
          break;
        case 32:
          return;
        default:
          break;
      }

    }

    /**
     * Decrements one tick from every skill and mount-skill cooldown, the special skill cooldown and
     * the cooldown of the goods of every goods record. It does nothing before a player exists.
     */
    private static void tickCooldowns() {
      if(player == null) {
        return;
      }

      if(player.stats.skills != null) {
        for(int i = 0;i < player.stats.skills.length;i++) {
          if(player.stats.skills[i] != null && player.stats.skills[i].cooldown > 0) {
            player.stats.skills[i].cooldown--;
          }
        }
      }

      if(player.stats.mountSkills != null) {
        for(int i = 0;i < player.stats.mountSkills.length;i++) {
          if(player.stats.mountSkills[i] != null && player.stats.mountSkills[i].cooldown > 0) {
            player.stats.mountSkills[i].cooldown--;
          }
        }
      }

      if(player.stats.specialSkill != null) {
        // The special skill counts down only while its cooldown is within 1..cooldownMax. Any other
        // non-zero value, such as a negative one, is reset to cooldownMax once any condition equal
        // to 1 has its soul cost met.
        if(player.stats.specialSkill.cooldown > 0 && player.stats.specialSkill.cooldown <= player.stats.specialSkill.cooldownMax) {
          player.stats.specialSkill.cooldown--;
        } else if(player.stats.specialSkill.cooldown != 0) {
          int length = player.stats.specialSkill.actionTypes.length;
          for(int i = 0;i < length;i++) {
            if(player.stats.specialSkill.actionTypes[i] == 1 && player.energy >= player.stats.specialSkill.actionValues[i]) {
              player.stats.specialSkill.cooldown = player.stats.specialSkill.cooldownMax;
            }
          }
        }
      }

      // Goods cooldowns live on the goods data, which is looked up by the id of each record.
      int size = player.goodsRecords.size();

      for(int i = 0;i < size;i++) {
        short[] entry = (short[])player.goodsRecords.elementAt(i);
        CharacterData goods = GameDataLoader.getGoods(entry[0]);
        if(goods != null && goods.cooldown > 0) {
          goods.cooldown--;
        }
      }

    }

    /**
     * Moves each soul trail head 8 pixels per frame toward the player and shifts the three older
     * positions down to form the tail. For example, dx 60 and dy 80 give a distance of 100 and a
     * step of (4, 6) after integer division. Within 8 pixels, the reward is added to the player's
     * souls and set to 0, and trails with a reward of 0 are then removed.
     */
    private static void tickSoulTrails() {
      if(player == null) {
        return;
      }

      int size = pathTrails.size();
      if(size > 0) {
        for(int i = 0;i < size;i++) {
          int[][] track = (int[][])pathTrails.elementAt(i);
          int dx = player.posX - track[0][0];
          int dy = player.posY - track[0][1];
          int dist = (int)Utils.sqrt(dx * dx + dy * dy);
          if(dist <= 8) {
            player.energy += track[0][2];
            track[0][2] = 0;
          } else {
            int stepX = dx * 8 / dist;
            int stepY = dy * 8 / dist;

            for(int j = 3;j > 0;j--) {
              track[j][0] = track[j - 1][0];
              track[j][1] = track[j - 1][1];
            }

            track[0][0] += stepX;
            track[0][1] += stepY;
          }
        }

        int i = 0;
        // The index advances only when nothing was removed, because removeElement shifts the later
        // trails down one place.
        while(i < pathTrails.size()) {
          int[][] track = (int[][])pathTrails.elementAt(i);
          if(track[0][2] == 0) {
            pathTrails.removeElement(track);
            continue;
          }
          i++;
        }
      }

    }

    /**
     * While paused, paint draws a black screen with the flash and skips the world. It shows any
     * dialog, the loading text, layer-5 effects and the chat. Otherwise it draws by screen state,
     * and a dialog is drawn last so that it sits on top.
     */
    public final void paint(Graphics g) {
      if(paused) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameCanvas2.drawFlash(g, 0xFF0000, 0xFFFFFF);
        if(dialogType > 0) {
          drawDialog(g);
        }

        drawLoading(g);
        drawEffects(g, 5);
        if(chatActive) {
          drawChat(g);
        }
        return;
      }

      switch(GameState.currentScreen) {
        case 20:
          renderWorld(g);
          if(!GameCanvas2.inputEnabled) {
            drawTransition(g);
          } else if(chatActive) {
            drawChat(g);
          }

          drawEffects(g, 6);
          break;
        case 21:
          renderWorld(g);
          drawPaused(g);
          break;
        case 22:
          drawLoading(g);
          break;
        case 23:
          renderWorld(g);
          drawMenuPanels(g);
          break;
        default:
          break;
      }

      if(dialogType > 0) {
        drawDialog(g);
      }

    }

    /**
     * Draws in back-to-front order. The map is drawn only when mapDirty is set, or a full flash is
     * drawn instead. Then come layer-2 effects, the depth-sorted entities, the projectiles, effect
     * layers 3, 1 and 4, trails, the effect system, the HUD and its overlays, and the open panels.
     * The letterbox bars follow, with layer-5 effects above them.
     */
    public final void renderWorld(Graphics g) {
      // The shake offset is applied before drawing and reversed with -1 after the panels, so the
      // bars and layer-5 effects do not shake.
      GameCanvas2.applyShake(g, 1);
      if(GameState.flashActive) {
        GameCanvas2.drawFlash(g, 0, 0xFFFFFF);
      } else if(mapDirty) {
        map.paint(g);
        int size = GameMap.dynamicCells.size();

        for(int i = 0;i < size;i++) {
          ((SpriteNode)GameMap.dynamicCells.elementAt(i)).render(g);
        }
      }

      drawEffects(g, 2);
      int size = entities.size();

      for(int i = 0;i < size;i++) {
        ((SpriteNode)entities.elementAt(i)).render(g);
      }

      if(player.projectiles != null && player.projectiles.size() > 0) {
        for(int i = 0;i < player.projectiles.size();i++) {
          ((SpriteNode)player.projectiles.elementAt(i)).render(g);
        }
      }

      drawEffects(g, 3);
      drawEffects(g, 1);
      drawEffects(g, 4);
      drawTrails(g);
      if(map.effectSystem != null) {
        map.effectSystem.render(g);
      }

      drawPanels(g);
      drawMessages(g);
      drawBossBar(g);
      drawTaskGoals(g);
      drawComboCounter(g);
      if(shopPanel != null) {
        shopPanel.paint(g);
      }

      if(actionPanel != null) {
        actionPanel.paint(g);
      }

      GameCanvas2.applyShake(g, -1);
      g.setClip(0, 0, 240, 320);
      // letterboxHeight is the letterbox bar height in pixels. For example, 40 gives black bands at y
      // 0-40 and y 280-320.
      if(GameCanvas2.letterboxHeight > 0) {
        g.setColor(0);
        g.fillRect(0, 0, 240, GameCanvas2.letterboxHeight);
        g.fillRect(0, 320 - GameCanvas2.letterboxHeight, 240, GameCanvas2.letterboxHeight);
      }

      drawEffects(g, 5);
    }

    /**
     * Draws the drop notices and the ticker. The notices are shown for 3 seconds after the last
     * drop and are then cleared together.
     */
    private static void drawMessages(Graphics g) {
      int length = dropNotices.size();
      if(length > 0) {
        if(System.currentTimeMillis() - dropNoticeTime > 3000L) {
          dropNoticeTime = 0L;
          dropNotices.removeAllElements();
        } else {
          for(int i = 0;i < length;i++) {
            short[] notice = (short[])dropNotices.elementAt(i);
            switch(notice[0]) {
              case 1:
                // Kind-1 notices with sub-kind 0 (gold) use hpBarSprite and the others (souls) use
                // mpBarSprite. Their rows go downward from y 257, while kind-3 goods notices stack
                // upward from y 242.
                if(notice[1] == 0) {
                  GameDataLoader.hpBarSprite.play(-1);
                  GameDataLoader.hpBarSprite.draw(g, 193, 257 + i * 15);
                } else {
                  GameDataLoader.mpBarSprite.play(-1);
                  GameDataLoader.mpBarSprite.draw(g, 193, 257 + i * 15);
                }

                Utils.drawDigits(g, GameDataLoader.jumpNumberImage, 205, 246 + i * 15, notice[2], 7, 7);
                break;
              case 3: {
                CharacterData goods = GameDataLoader.getGoods(notice[1]);
                if(goods.icon != null) {
                  Utils.drawFrame(g, goods.icon, 184, 242 - i * 15, 0, 0, goods.icon.getWidth(), goods.icon.getHeight(), 0);
                  Utils.drawDigits(g, GameDataLoader.jumpNumberImage, 205, 246 - i * 15, notice[2], 7, 7);
                }
                break;
              }
              default:
                break;
            }
          }
        }
      }

      if(messages.size() > 0) {
        String text = (String)messages.elementAt(0);
        int textWidth = GameData.font.stringWidth(text);
        // Text narrower than the screen is centred. The banner then waits 2 seconds and scrolls it
        // left 1 pixel per frame until it has moved nameWidth + width pixels. For example, a width
        // of 100 with nameWidth 12 takes 112 frames. The next message then starts its own 2-second
        // wait.
        int x = textWidth < 240 ? (240 - textWidth) >> 1 : 0;
        int offsetX = GameData.nameWidth - textScroll + x;
        g.setClip(0, 258, 240, 26);
        g.setColor(0xFFFF00);
        g.fillRect(0, 258, 240, 26);
        g.setColor(0xC0C0C0);
        g.fillRect(1, 259, 238, 24);
        g.setColor(0);
        g.drawString(text, offsetX, 260, 0);
        if(System.currentTimeMillis() - messageTimer > 2000L) {
          if(textScroll >= GameData.nameWidth + textWidth) {
            textScroll = 0;
            messageTimer = System.currentTimeMillis();
            messages.removeElementAt(0);
            return;
          }

          textScroll++;
        }
        return;
      }
      // With no message queued, the timer resets, so the next message restarts the wait.
      messageTimer = 0L;

    }

    private static void drawBossBar(Graphics g) {
      Monster2 boss = null;

      for(int i = 0;i < monsters.size();i++) {
        Monster2 candidate;
        if(monsters.elementAt(i) instanceof Monster2 && (candidate = (Monster2)monsters.elementAt(i)).alive && !candidate.removed && candidate.active) {
          boss = candidate;
          break;
        }
      }

      // Only the first visible, living boss with its AI on has a bar.
      if(boss != null) {
        g.setClip(10, 281, 220, 5);
        g.setColor(0);
        g.fillRect(10, 281, 220, 5);
        g.setClip(11, 282, 218, 3);
        int statIndex = GameDataLoader.indexOfByte(GameDataLoader.category2Slots, (byte)4);
        int hp = boss.stats[statIndex];
        int max = boss.template.stats[statIndex];
        // The 218-pixel bar is split into four quarters of the maximum HP, and 872 is 4 × 218. The
        // quarter holding hp is drawn over a full bar in the previous colour. For example, max 400
        // and hp 250 give segment 100 and i = 2, and barWidth 545, so colorPalette[1] fills the
        // bar and colorPalette[2] covers 545 - 436 = 109 pixels. With hp at 0 or below, no quarter
        // matches and only the black frame shows.
        int barWidth = hp * 872 / max;
        int segment = max / 4;

        for(int i = 3;i >= 0;i--) {
          if(segment * i < hp && segment * (i + 1) >= hp) {
            if(i > 0) {
              g.setColor(GameData.colorPalette[i - 1]);
              g.fillRect(11, 282, 218, 3);
            }

            g.setColor(GameData.colorPalette[i]);
            g.fillRect(11, 282, barWidth - 218 * i, 3);
            return;
          }
        }
      }

    }

    /**
     * Each trail draws four 18 by 17 frames of locusImage, with position j using frame j. The tail
     * is drawn first so the head lands on top, and positions with a zero coordinate are skipped.
     * Screen positions are world positions minus the camera.
     */
    private static void drawTrails(Graphics g) {
      int length = pathTrails.size();
      if(length > 0) {
        for(int i = 0;i < length;i++) {
          int[][] track = (int[][])pathTrails.elementAt(i);

          for(int j = 3;j >= 0;j--) {
            if(track[j][0] > 0 && track[j][1] > 0) {
              Utils.drawFrame(g, GameDataLoader.locusImage, track[j][0] - map.cameraX, track[j][1] - map.cameraY, 18 * j, 0, 18, 17, 0);
            }
          }
        }
      }

    }

    /**
     * Lists task goals on maps with monsters. Each entry has its kind in [1] (2 for goods, 3 for
     * enemies), the id in [2], the required count in [3] and the counter index in [4]. Goods goals
     * are drawn in blue and enemy goals in red, one text row each starting at y 40.
     */
    private static void drawTaskGoals(Graphics g) {
      if(!GameDataLoader.mapHasMonsters) {
        return;
      }

      int size = taskGoals.size();
      if(size > 0) {
        int color = 0;

        for(int i = 0;i < size;i++) {
          String text = "";

          int[] entry = (int[])taskGoals.elementAt(i);
          switch(entry[1]) {
            case 2: {
              int length = GameDataLoader.goodsIds.length;

              for(int j = 0;j < length;j++) {
                if(GameDataLoader.goodsIds[j] == entry[2]) {
                  text = GameDataLoader.goodsNameById(GameDataLoader.goodsIds[j]) + "(" + counters[entry[4]] + "/" + entry[3] + ")";
                  break;
                }
              }

              color = 255;
              break;
            }
            case 3: {
              EnemyData enemy = GameDataLoader.getEnemy((short)entry[2], false);
              text = enemy.name + "(" + counters[entry[4]] + "/" + entry[3] + ")";
              color = 16711680;
              break;
            }
            default:
              break;
          }

          if(text.length() > 0) {
            Utils.drawString(g, text, 5, 40 + i * GameData.fontHeight, 20, color);
          }
        }
      }

    }

    private void drawComboCounter(Graphics g) {
      // The combo counter is drawn right-aligned, with the suffix image at the screen edge.
      // comboBumped selects the alternate images 6 pixels higher for just one frame, then clears
      // itself.
      if(GameDataLoader.mapHasMonsters && player.hitCounter > 0) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(player.hitCounter);
        int length = buffer.length();
        Image digits;
        Image suffix;
        int y;
        if(comboBumped) {
          digits = GameDataLoader.digitImage1Alias2;
          suffix = GameDataLoader.batterImageAlias;
          comboBumped = false;
          y = 70;
        } else {
          digits = GameDataLoader.digitImage1;
          suffix = GameDataLoader.batterImage;
          y = 76;
        }

        // The digit strip holds 11 equal cells, and digit d is cut from x = cellWidth × d. For
        // example, a 110-pixel strip has 11-pixel cells, and a counter of 23 with a 40-pixel
        // suffix starts at 240 - 40 - 22 = 178.
        int digitW = digits.getWidth() / 11;
        int digitH = digits.getHeight();
        int startX = 240 - suffix.getWidth() - length * digitW;

        for(int i = 0; i < length; ++i) {
          Utils.drawFrame(g, digits, startX + digitW * i, y, digitW * (buffer.charAt(i) - '0'), 0, digitW, digitH, 0);
        }

        Utils.drawFrame(g, suffix, 240 - suffix.getWidth(), y, 0, 0, suffix.getWidth(), suffix.getHeight(), 0);
      }

    }

    /**
     * Draws the effects whose layer matches, in vector order. renderWorld and paint call it once
     * per layer to place each layer at its depth.
     */
    private static void drawEffects(Graphics g, int layer) {
      int size = effects.size();
      for(int i = 0;i < size;i++) {
        Effect effect = (Effect)effects.elementAt(i);
        if(effect.layer == layer) {
          effect.render(g);
        }
      }

    }

    /**
     * Starts the two-panel swap animation run by updateHudPanels. The timer starts at 1 so the
     * 1..12 phase begins immediately.
     */
    public final void startBlink() {
      blinkActive = true;
      blinkTimer = 1;
    }

    /**
     * Panels 1 and 3 and the swapping pair are hidden while letterbox bars show, but panel 2 still
     * draws on maps with monsters. blinkPhase sets which of panels 30 and 31 is drawn second and
     * so appears on top.
     */
    private void drawPanels(Graphics g) {
      Menu panel;
      if((panel = GameDataLoader.getPanel(1)) != null && GameCanvas2.letterboxHeight == 0) {
        panel.paint(g);
      }

      if((panel = GameDataLoader.getPanel(3)) != null && GameCanvas2.letterboxHeight == 0) {
        panel.paint(g);
      }

      if(GameDataLoader.mapHasMonsters) {
        if((panel = GameDataLoader.getPanel(2)) != null) {
          panel.paint(g);
        }

        if(GameCanvas2.letterboxHeight == 0) {
          switch(blinkPhase) {
            case 0:
              if((panel = GameDataLoader.getPanel(30)) != null) {
                panel.paint(g);
              }

              if((panel = GameDataLoader.getPanel(31)) != null) {
                panel.paint(g);
              }
              break;
            case 1:
              if((panel = GameDataLoader.getPanel(31)) != null) {
                panel.paint(g);
              }

              if((panel = GameDataLoader.getPanel(30)) != null) {
                panel.paint(g);
              }
              break;
            default:
              break;
          }
        }
      }

    }

    /**
     * Menu overlays are drawn in stacking order, ending with the action panel on top. The tab
     * panel lookup uses menuState[0], which must be below 6.
     */
    private void drawMenuPanels(Graphics g) {
      if(menuState != null) {
        if(hudPanel != null) {
          hudPanel.paint(g);
        }

        if(tabPanels != null) {
          tabPanels[menuState[0]].paint(g);
        }
      }

      if(upgradePanel != null) {
        upgradePanel.paint(g);
      }

      if(trainingPanel != null) {
        trainingPanel.paint(g);
      }

      if(GameState.slotPanel != null) {
        GameState.slotPanel.paint(g);
      }

      if(GameState.helpMenu != null) {
        GameState.helpMenu.paint(g);
      }

      if(GameState.volumeMenu != null) {
        GameState.volumeMenu.paint(g);
      }

      if(actionPanel != null) {
        actionPanel.paint(g);
      }

    }

    /**
     * Queues a ticker message. With skipDuplicate, a text already queued is dropped. With toFront
     * and a non-empty queue, the new text replaces the message now showing and restarts its
     * scroll, rather than being appended.
     */
    public static void showMessage(String text, boolean skipDuplicate, boolean toFront) {
      if(text == null) {
        return;
      }

      int size = messages.size();
      if(size == 0) {
        // The first message in an empty queue starts the 2-second wait before scrolling.
        messageTimer = System.currentTimeMillis();
      }

      boolean found = false;
      if(skipDuplicate && size > 0) {
        for(int i = 0;i < size;i++) {
          found = messages.elementAt(i).equals(text);
          if(found) {
            break;
          }
        }

        if(found) {
          return;
        }
      }

      if(toFront && size > 0) {
        textScroll = 0;
        messageTimer = System.currentTimeMillis();
        messages.setElementAt(text, 0);
        return;
      }
      messages.addElement(text);

    }

    public final void addBoss(Monster2 boss) {
      // A copy is registered, not the caller's object. Both monsters and entities hold that copy,
      // and the sort is deferred to the next flushActors.
      Monster2 copy = boss.copy();
      monsters.addElement(copy);
      entities.addElement(copy);
      addActor(true, null);
    }

    public static void removeBoss(Monster2 boss) {
      // The lookup uses mode 2, so it matches Monster by data id or a not-removed Monster2, and it
      // assumes a match exists. The vectors are then purged of the passed object itself, not of
      // the match.
      Monster2 match = (Monster2)findEntity(monsters, boss.spriteId, 2);
      match.hasClone = false;
      monsters.removeElement(boss);
      entities.removeElement(boss);
      boss.dispose();
    }

    /**
     * Rolls each drop entry independently, comparing its percentage chance against randomRange(1,
     * 100). Kind 1 adds gold with a notice, and kind 2 adds a record of kind 1. Kind 3 handles
     * goods by their type: type 0 adds souls with a notice, type 4 is the quest goods case, and
     * any other type adds a goods record with a notice.
     */
    public static void applyDrop(EnemyData drop) {
      int length = drop.dropIds.length;

      for(int i = 0;i < length;i++) {
        if(Utils.randomRange(1, 100) <= drop.dropChances[i]) {
          switch(drop.dropKinds[i]) {
            case 1: {
              player.gold += drop.dropCounts[i];
              short[] notice = {1, 0, drop.dropCounts[i]};
              dropNotices.addElement(notice);
              dropNoticeTime = System.currentTimeMillis();
              break;
            }
            case 2:
              player.addRecord(1, drop.dropIds[i], drop.dropCounts[i]);
              break;
            case 3: {
              int counterIndex = -1;
              switch(GameDataLoader.getGoods(drop.dropIds[i]).type) {
                case 0: {
                  player.energy += drop.dropCounts[i];
                  short[] notice = {1, 1, drop.dropCounts[i]};
                  dropNotices.addElement(notice);
                  dropNoticeTime = System.currentTimeMillis();
                  // continue moves on to the next drop entry. Every goods branch ends this way, so
                  // kind 3 never reaches the default case.
                  continue;
                }
                case 4: {
                  int size = taskGoals.size();
                  int j = 0;
                  while(j < size) {
                    // Quest goods (type 4) are granted only while a tracked task goal entry
                    // for that id is below its required count. The first matching entry decides.
                    int[] entry = (int[])taskGoals.elementAt(j);
                    if(entry[1] != 2 || entry[2] != drop.dropIds[i]) {
                      j++;
                      continue;
                    }
                    if(counters[entry[4]] < entry[3]) {
                      counterIndex = entry[4];
                    }
                    break;
                  }

                  // When a tracked goal is still open, its counter rises by one, whatever drop
                  // count is granted.
                  if(counterIndex >= 0) {
                    counters[counterIndex]++;
                    player.addRecord(2, drop.dropIds[i], drop.dropCounts[i]);
                  }
                  continue;
                }
                default: {
                  player.addRecord(2, drop.dropIds[i], drop.dropCounts[i]);
                  short[] notice = {3, drop.dropIds[i], drop.dropCounts[i]};
                  dropNotices.addElement(notice);
                  dropNoticeTime = System.currentTimeMillis();
                  continue;
                }
              }
            }
            default:
              break;
          }
        }
      }

    }
}
