import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static final String LEVELS_FILE = "/Levels.bin";

    public static int[] primaryCounters = new int[5];
    public static int[] secondaryCounters = new int[5];
    public static int sharedCounter;
    public static int sharedFlags;
    public static short[] shortTable;
    public String[] stringTable;
    public boolean loadFlag;
    public int[] valueHolder = new int[1];
    public Object[] objectSlots = new Object[4];
    public Player[] players;
    public boolean[] soundFlags;
    public int posX;
    public int posY;
    public int viewWidth;
    public int viewHeight;
    public Image bufferImage;
    public String statusText;
    public int[][] eventState;
    public boolean compact;
    public int tickCounter;
    public int[][] cardRows;
    public int[] itemCounts;
    public int[][] cardEffects;
    public int[] bulletCounts;
    public int currentLevel2;
    public byte[] byteBuffer;
    public int selectedSlot;
    public boolean[] cellFlags;
    public int[][] entries;
    public int[][] tileGrid;
    public int[] stepFlags;
    public int scrollX;
    public int scrollY;
    public int targetX;
    public int targetY;
    public int cursorX;
    public int cursorY;
    public int cursorFrame;
    public int animFrame;
    public int animTimer;
    public int frameTime;
    public int lastFrameTime;
    public int elapsedMillis;
    public int gameTime;
    public int score;
    public int highScore;
    public int coins;
    public int lives;
    public int wave;
    public int waveTimer;
    public int spawnTimer;
    public int enemyCount;
    public int killCount;
    public int bonusScore;
    public int comboCount;
    public int comboTimer;
    public int shakeTimer;
    public boolean dirty2 = false;
    public int activeRow = -1;
    public int menuIndex;
    public int[] activeList;
    public int menuOffset;
    public int menuSize;
    public int pendingState;
    public int chosen;
    public String titleText;
    public String subtitleText;
    public Vector effectList;
    public int bonusCount;
    public int focusLine;
    public int firstLine;
    public int lastAction;
    public static int[] menuCodes;
    public StringBuffer inputBuffer;
    public long lastTime;
    public char lastChar;
    public int columns;
    public int leftSoftId;
    public int cellSize;
    public short gridWidth;
    public short gridHeight;
    public byte[] rawData;
    public int pageSize = 5;
    public int dialogStage;
    public static int scaleFactor;
    public Vector lines = new Vector();
    public Vector displayLines;
    public boolean boxOpen;
    public int boxTimer;
    public Vector ownedIds = new Vector();
    public int boxScroll;
    public boolean hasQueuedEvent;
    public static int[] defaultMenu;
    public int[] currentMenu;
    public boolean active;
    public int musicVolume;
    public int hoveredIndex;
    public int bestScore = Integer.MAX_VALUE;
    public int sceneTime;
    public int detailScroll;
    public int[] sceneOrder;
    public int[] sceneTimers;
    public int[][] cellFlags2;
    public static final int[] KEY_LOOKUP;
    public static final int[] FIRE_KEYS;
    public boolean dirty3;
    public boolean drawOverlayFlag;
    public boolean exitPending;
    public int cameraOffsetY;
    public boolean isBlocked;
    public static Display display;
    public int volume = 100;
    public byte audioState = 0;

    public final void loadOwnedIds(DataInputStream stream) throws IOException {
        this.ownedIds = new Vector();
        int count = stream.readShort();

        for (int index = 0; index < count; ++index) {
            this.ownedIds.addElement(new Integer(stream.readInt()));
        }

    }

    public final void saveOwnedIds(DataOutputStream stream) throws IOException {
        stream.writeShort((short) this.ownedIds.size());

        for (int index = 0; index < this.ownedIds.size(); ++index) {
            stream.writeInt((Integer) this.ownedIds.elementAt(index));
        }

    }

    public final void addLine(String text) {
        this.lines.addElement(text);
    }

    // Box messages go after the queued box messages but before plain lines.
    public final void queueBoxText(String text) {
        // The "\n" plus "box" suffix makes wrapText emit a final "box" line, which updateDialog
        // detects and strips to open a modal box instead of a timed line.
        String boxed = (new StringBuffer()).append(text).append("\n").append("box").toString();
        int index = 0;

        // Scans past the run of box lines at the head of the queue, so box messages keep their own
        // order and come before every plain line.
        while (index < this.lines.size() && ((String) this.lines.elementAt(index)).endsWith("box")) {
            ++index;
        }

        this.lines.insertElementAt(boxed, index);
        // If a timed plain line is showing, zeroing its timer makes the next updateDialog drop it
        // at once so the new box shows without waiting.
        if (null != this.displayLines && !(this.displayLines.lastElement()).equals("box")) {
            this.boxTimer = 0;
        }

    }

    public final void addOwnedItem(int id) {
        // Each id is kept and announced only once; a repeat id does nothing.
        if (-1 != this.ownedIds.indexOf(new Integer(id))) {
            ;
        } else {
            this.ownedIds.addElement(new Integer(id));
            this.queueBoxText(getString(id));
        }
    }

    // Lines that differ only in their number are merged by adding the numbers.
    public final void addOrMergeLine(String text) {
        for (int index = 0; index < this.lines.size(); ++index) {
            String queued = (String) this.lines.elementAt(index);
            // Only the first number of each line is ignored, so "Got 2 gold" and "Got 3 gold"
            // match and become "Got 5 gold".
            if (sameTextIgnoringNumbers(text, queued)) {
                String queuedNumber = extractNumber(queued);
                String newNumber = extractNumber(text);
                // If either line has no number the queued line is left as is and the new text is
                // dropped, not appended.
                if (null != queuedNumber && null != newNumber) {
                    // parseInt throws on a run like "-" or "3-4", which extractNumber can return.
                    int queuedValue = Integer.parseInt(queuedNumber);
                    int newValue = Integer.parseInt(newNumber);
                    this.lines.setElementAt(formatOne(stripNumber(queued), new Integer(queuedValue + newValue)), index);
                }

                return;
            }
        }

        this.lines.addElement(text);
    }

    public final boolean hasDialog() {
        if (this.displayLines != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true while a box is open, i.e. while the dialog wants to hold input; a timed line
     * returns false.
     */
    public final boolean updateDialog(int dt) {
        // A zero timer means the current line is done: the next queued line is taken, or the
        // dialog is cleared when the queue is empty.
        if (0 == this.boxTimer) {
            this.displayLines = null;
            this.boxOpen = false;
            this.boxScroll = 0;
            if (!this.lines.isEmpty()) {
                // The wrap width 234 leaves room inside the 240 pixel box for the 3 pixel text
                // margin.
                this.displayLines = this.wrapText((String) this.lines.firstElement(), 0, 234);
                if ((this.displayLines.lastElement()).equals("box")) {
                    this.boxOpen = true;
                    this.displayLines.removeElementAt(this.displayLines.size() - 1);
                }

                this.lines.removeElementAt(0);
                // Box lines never time out; they stay until handleDialogKey zeroes the timer.
                // Plain lines last 2000 ms.
                this.boxTimer = this.boxOpen ? Integer.MAX_VALUE : 2000;
            }
        }

        if (this.boxTimer == Integer.MAX_VALUE) {
            return true;
        } else {
            // Clamped at zero so a large dt cannot make the timer negative and skip the zero check
            // above.
            this.boxTimer = Math.max(0, this.boxTimer - dt);
            return false;
        }
    }

    public final void drawDialog(Graphics g) {
        if (null == this.displayLines) {
            ;
        } else {
            int lineHeight = this.getFontHeight(0);
            // At most scaleFactor lines are visible; the box height grows with the line count up
            // to that limit.
            int height = Math.min(scaleFactor, this.displayLines.size()) * lineHeight;
            g.setColor(4158375);
            g.fillRect(0, 0, 240, height + 4);
            g.setColor(1919859);
            g.drawRect(0, 0, 240, height + 4);
            int limit = Math.min(this.boxScroll + scaleFactor, this.displayLines.size());

            for (int index = this.boxScroll; index < limit; ++index) {
                drawText(g, (String) this.displayLines.elementAt(index), 0, 3, 2 + (index - this.boxScroll) * lineHeight, 20, 16777215);
            }

            // The scroll bar is drawn only when the text has more lines than fit. Thumb offset is
            // boxScroll * height / size; with 10 lines, 4 visible and 48 px height, scroll 3 puts
            // the thumb at 2 + 14.
            if (this.displayLines.size() > scaleFactor) {
                g.setColor(blendColor(0, 16777215, 0, 255, 128));
                g.fillRect(237, 2, 6, height);
                g.setColor(16777215);
                g.fillRect(237, 2 + this.boxScroll * height / this.displayLines.size(), 6, scaleFactor * height / this.displayLines.size() + 1);
            }

            if (this.boxOpen) {
                drawTitles(g, getString(3), null);
            }

        }
    }

    /**
     * Only an open box consumes keys; up and down scroll within the lines, and keys 4 or 7 close
     * the box and start any queued phase.
     */
    public final boolean handleDialogKey(int key) {
        if (!this.boxOpen) {
            return false;
        } else {
            switch (key) {
                case 0:
                    if (this.boxScroll > 0) {
                        --this.boxScroll;
                    }
                    break;
                case 2:
                    // Stops scrolling once the last line is in view, so the window never runs past
                    // the end.
                    if (this.boxScroll + scaleFactor < this.displayLines.size()) {
                        ++this.boxScroll;
                    }
                    break;
                case 4:
                case 7:
                    this.boxTimer = 0;
                    if (this.hasQueuedEvent) {
                        this.hasQueuedEvent = false;
                        this.startPhase2();
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    // Returns the first run of digits and minus signs, or null.
    public final String extractNumber(String text) {
        int start = -1;

        int end;
        for (end = 0; end < text.length(); ++end) {
            char c = text.charAt(end);
            if (c != '-' && !Character.isDigit(c)) {
                if (start != -1) {
                    break;
                }
            } else if (start == -1) {
                start = end;
            }
        }

        if (start == -1) {
            return null;
        } else {
            return text.substring(start, end);
        }
    }

    public final String stripNumber(String text) {
        String num = extractNumber(text);
        if (null == num) {
            return text;
        } else {
            StringBuffer sb = new StringBuffer();
            // indexOf finds the first occurrence, which is the same run extractNumber found since
            // that run is the first one.
            sb.append(text.substring(0, text.indexOf(num)));
            // The number is replaced by "%1" so formatOne can put the summed value back in the
            // same place.
            sb.append("%1");
            sb.append(text.substring(text.indexOf(num) + num.length()));
            return sb.toString();
        }
    }

    public final boolean sameTextIgnoringNumbers(String first, String second) {
        return this.stripNumber(first).equals(this.stripNumber(second));
    }

    public final boolean updateTransition(int dt) {
        // The transition needs redrawing whenever the menu is not active.
        this.dirty3 = !this.active;
        switch (this.chosen) {
            case 18:
                break;
            case 33:
                this.useUnlockedList(dt);
                break;
            default:
                // Any screen other than 18 and 33 shows the current menu while active, and no list
                // while inactive.
                this.activeList = this.active ? this.currentMenu : null;
                break;
        }

        return this.active;
    }

    public final void drawScreen(Graphics g) {
        switch (this.chosen) {
            case 18:
                this.paintMenu(g);
                break;
            case 26:
                this.paintHeader(g);
                break;
            case 33:
                this.drawUnlockScreen(g);
                break;
            case 281:
            case 282:
            case 283:
            case 285:
                this.drawCurrentScreen(g);
                break;
            default:
                if (!this.active) {
                    if (!this.isBlocked) {
                        this.drawSprite(g, 431, 240, 320);
                    }

                } else {
                    this.drawMessage(g, this.getString(45));
                    this.drawList(g, 25, 36, 190, 253);
                    this.drawTitles(g, this.getString(13), this.getString(8));
                }
                break;
        }

    }

    public final boolean setActive(boolean active) {
        // Opening is refused while blocked; closing is always allowed.
        if (active && this.isBlocked) {
            return false;
        } else {
            this.active = active;
            // Clearing chosen returns every toggle to the top-level menu.
            this.chosen = -1;
            if (!this.active) {
                this.resetScreen();
                this.setUnlockMode(false);
            } else {
                this.stopPlaying();
                this.currentMenu = defaultMenu;
                // While a dialog stage is running, the unlock and sub-screen entries are removed
                // from the menu.
                if (this.dialogStage != 0) {
                    this.currentMenu = removeValue(this.currentMenu, 33);
                    this.currentMenu = removeValue(this.currentMenu, 281);
                    this.currentMenu = removeValue(this.currentMenu, 282);
                    this.currentMenu = removeValue(this.currentMenu, 283);
                    this.currentMenu = removeValue(this.currentMenu, 285);
                }

                this.setCurrentList(this.currentMenu);
            }

            return true;
        }
    }

    public final boolean handleKey(int key) {
        int prev = this.chosen;
        // Keys 8, 9 and 10 act as back; chosen is cleared first but the old screen is kept in prev
        // to route this key.
        if (key == 8 || key == 9 || key == 10) {
            this.chosen = -1;
        }

        switch (prev) {
            case 18:
                if (key != 8 && key != 9 && key != 10) {
                    this.handleMenuKey2(key);
                    // The menu key handler may change chosen; it is put back so screen 18 stays
                    // open.
                    this.chosen = prev;
                    return true;
                }

                this.clearItems();
                this.applyPendingState();
                return true;
            case 26:
                if (key != 8 && key != 9 && key != 10) {
                    this.moveSelection(key, false);
                    return true;
                }

                this.clearMessage();
                return true;
            case 33:
                this.handleUnlockKey(key);
                return true;
            case 281:
            case 282:
            case 283:
            case 285:
                this.handleCurrentKey(key);
                return true;
            default:
                if (key == 8 || key == 9 || key == 10) {
                    return this.setActive(!this.active);
                }

                if (this.active) {
                    int result = this.navigateList(key);
                    switch (result) {
                        // Navigation codes are menu entry ids; 17 closes the menu without
                        // resetting it.
                        case 17:
                            this.active = false;
                            return true;
                        case 18:
                            this.saveList();
                            this.refreshItems();
                            break;
                        case 19:
                            // These values set up the crafting menu layout before it opens.
                            this.activeRow = 9;
                            this.titleText = this.getString(19);
                            this.columns = 42;
                            this.leftSoftId = 6;
                            this.cellSize = 7;
                            this.openCraftMenu();
                            break;
                        case 26:
                            this.titleText = this.getString(26);
                            this.subtitleText = this.getString(36);
                            this.openMessageScreen();
                            break;
                        case 33:
                            this.setUnlockMode(true);
                            break;
                        case 281:
                        case 282:
                        case 283:
                        case 285:
                            this.enterScreen(result);
                            break;
                        default:
                            break;
                    }
                }
                return this.active;
        }

    }

    public final void drawUpgradeScreen(Graphics g) {
        int lineHeight = this.getFontHeight(0);
        this.drawText(g, this.getString(287), 0, 120, 40, 33, 16777215);
        this.drawBar(g, 15, 43, 211, this.averageStat());

        for (int index = 0; index < this.eventState.length; ++index) {
            // Rows start two lines below the header band at y 26, below the title and average bar.
            int y = 26 + (index + 2) * lineHeight;
            this.drawText(g, this.getString(this.getBaseValue(index)), 0, 12, y, 20, 16777215);
            this.drawBar(g, 180, y + lineHeight / 2, 29, this.getStat(index));
        }

    }

    /**
     * Value is a percentage; 50 with width 29 fills 14 pixels. Zero or negative values draw only
     * the outline.
     */
    public final void drawBar(Graphics g, int x, int y, int width, int value) {
        if (value > 0) {
            g.setColor(6736246);
            g.fillRect(x, y - 3, value * width / 100, 7);
        }

        g.setColor(0);
        g.drawRect(x, y - 3, width, 7);
    }

    public final boolean handleUpgradeKey(int key) {
        return false;
    }

    public final void drawMenuList(Graphics g) {
        int lineHeight = this.getFontHeight(0);
        this.hoveredIndex = -1;
        if (null == this.effectList) {
            // Visible rows are those fitting in 280 pixels of list height below the header.
            this.lastAction = this.firstLine + 280 / lineHeight;
            int visibleIndex = 0;

            for (int index = 0; index < this.bulletCounts.length; ++index) {
                // Locked steps are skipped and take no row, so visibleIndex counts only shown
                // entries.
                if (!this.isStepUnlocked(index)) {
                    ;
                } else {
                    if (visibleIndex >= this.firstLine && visibleIndex < this.lastAction) {
                        int y = 26 + (visibleIndex - this.firstLine) * lineHeight;
                        if (visibleIndex == this.focusLine) {
                            g.setColor(2859652);
                            g.fillRect(8, y, 216, lineHeight);
                            this.hoveredIndex = index;
                        }

                        this.drawText(g, this.getString(179 + index), 0, 12, y, 20, 16777215);
                    }

                    visibleIndex += 1;
                }
            }

            this.drawTitles(g, this.hoveredIndex != -1 ? this.getString(4) : null, null);
            this.bonusCount = visibleIndex;
            // lastAction is clamped so it never points past the last visible entry.
            this.lastAction = Math.min(this.lastAction, this.bonusCount);
        } else {
            this.drawLines(g, 0, 8, 26, 16777215);
        }

        if (this.bonusCount > 0) {
            this.drawScrollBar(g, 227, 26, 4, 280, 13017615);
        }

    }

    public final boolean handleMenuKey3(int key) {
        if (this.bonusCount > 0 && this.moveSelection(key, null == this.effectList)) {
            return true;
        } else if (key != 4 && key != 7) {
            // Back while a text page is open returns to the list at the remembered focus instead
            // of leaving the screen.
            if ((key == 8 || key == 9 || key == 10) && null != this.effectList) {
                this.effectList = null;
                this.firstLine = 0;
                this.chosen = 282;
                this.focusLine = this.musicVolume;
                return true;
            }

            return false;
        } else {
            if (null == this.effectList) {
                if (this.hoveredIndex != -1) {
                    this.showTextPage(formatOne(this.getString(209 + this.hoveredIndex), (Object) this.statusText), 0, 216, 280);
                    // The focus is kept in musicVolume so back can restore it after the page
                    // closes.
                    this.musicVolume = this.focusLine;
                }

                this.firstLine = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    public final void drawCraftList(Graphics g) {
        int lineHeight = this.getFontHeight(0);
        this.lastAction = this.firstLine + 280 / lineHeight;
        int visibleIndex = 0;

        for (int index = 0; index < this.cardRows.length; ++index) {
            // Rows with no items and rows whose card id is 142 are hidden.
            if (0 != this.itemCounts[index] && 142 != this.cardRows[index][0]) {
                if (visibleIndex >= this.firstLine && visibleIndex < this.lastAction) {
                    int y = 26 + (visibleIndex - this.firstLine) * lineHeight;
                    if (visibleIndex == this.focusLine) {
                        g.setColor(2859652);
                        g.fillRect(8, y, 216, lineHeight);
                        this.hoveredIndex = index;
                        if (this.canPlayCard(this.hoveredIndex)) {
                            this.drawTitles(g, this.getString(14), null);
                        }
                    }

                    this.drawText(g, this.getString(this.cardRows[index][0]), 0, 12, y, 20, 16777215);
                    this.drawText(g, (new StringBuffer()).append("x ").append(this.itemCounts[index]).toString(), 0, 190, y, 20, 16777215);
                }

                visibleIndex += 1;
            }
        }

        this.bonusCount = visibleIndex;
        this.lastAction = Math.min(this.lastAction, this.bonusCount);
        if (this.bonusCount > 0) {
            this.drawScrollBar(g, 227, 26, 4, 280, 13017615);
        }

    }

    public final boolean handleCraftKey(int key) {
        if (this.bonusCount > 0 && this.moveSelection(key, true)) {
            return true;
        } else if ((key == 4 || key == 7) && this.canPlayCard(this.hoveredIndex)) {
            this.playCard(this.hoveredIndex);
            return true;
        } else {
            return false;
        }
    }

    public final void drawShopList(Graphics g) {
        // The shop shows one entry at a time, so the window holds a single line.
        this.lastAction = this.firstLine + 1;
        int listIndex = 0;

        for (int index = 0; index < this.entries.length; ++index) {
            // An entry whose fifth field is -1 is not listed.
            if (this.entries[index][5] != -1) {
                if (listIndex == this.focusLine) {
                    this.drawText(g, this.getString(this.entries[index][1]), 0, 10, 83, 20, 16777215);
                    this.drawBar(g, 10, 109, 35, this.entries[index][5]);
                    this.drawSprite(g, this.entries[index][3], 26, 60);
                    this.effectList = this.wrapText(this.getString(this.entries[index][2]), 0, 208);
                    int lineHeight = this.getFontHeight(0);
                    // Number of description lines that fit in 171 pixels; also used as the page
                    // step for key 7.
                    this.bestScore = 171 / lineHeight;

                    for (int line = this.detailScroll; line < Math.min(this.detailScroll + this.bestScore, this.effectList.size()); ++line) {
                        this.drawText(g, (String) this.effectList.elementAt(line), 0, 10, 122 + (line - this.detailScroll) * lineHeight, 20, 16777215);
                    }

                    if (this.bestScore < this.effectList.size()) {
                        this.drawTitles(g, this.getString(4), null);
                    }
                }

                listIndex = listIndex + 1;
            }
        }

        this.bonusCount = listIndex;
        this.lastAction = Math.min(this.lastAction, this.bonusCount);
        if (this.bonusCount > 0) {
            this.drawScrollBar(g, 222, 38, 5, 255, 13017615);
        }

    }

    public final boolean handleShopKey(int key) {
        if (this.bonusCount > 0 && this.moveSelection(key, true)) {
            this.detailScroll = 0;
            return true;
        } else {
            if (null != this.effectList && this.bestScore < this.effectList.size()) {
                if (key == 7) {
                    // Key 7 pages through the description and wraps back to the top after the last
                    // page.
                    this.detailScroll += this.bestScore;
                    if (this.detailScroll >= this.effectList.size()) {
                        this.detailScroll = 0;
                    }
                }
            }

            return false;
        }
    }

    public final void enterScreen(int screen) {
        // The current list position is saved so resetScreen can restore it on leaving.
        this.saveSelection();
        this.sceneTime = screen;
        this.chosen = screen;
        this.focusLine = 0;
        this.firstLine = 0;
        this.bonusCount = 0;
        this.effectList = null;
        this.detailScroll = 0;
    }

    public final void resetScreen() {
        this.sceneTime = 0;
        this.chosen = -1;
        this.effectList = null;
        this.restoreSelection();
    }

    public final void drawCurrentScreen(Graphics g) {
        this.drawHeader(g, this.getString(this.sceneTime));
        switch (this.sceneTime) {
            case 281:
                this.drawUpgradeScreen(g);
                break;
            case 282:
                this.drawMenuList(g);
                break;
            case 283:
                this.drawCraftList(g);
                break;
            case 285:
                this.drawShopList(g);
                break;
            default:
                break;
        }

        this.drawTitles(g, null, this.getString(8));
    }

    public final boolean handleCurrentKey(int key) {
        switch (this.sceneTime) {
            case 281:
                if (this.handleUpgradeKey(key)) {
                    return true;
                }
                break;
            case 282:
                if (this.handleMenuKey3(key)) {
                    return true;
                }
                break;
            case 283:
                if (this.handleCraftKey(key)) {
                    return true;
                }
                break;
            case 285:
                if (this.handleShopKey(key)) {
                    return true;
                }
                break;
            default:
                break;
        }

        // Keys not used by the sub-screen fall through; back keys leave it, and close the menu too
        // when an exit is pending.
        if (key != 8 && key != 9 && key != 10) {
            return false;
        } else {
            this.resetScreen();
            if (this.exitPending) {
                this.exitPending = false;
                this.setActive(false);
            }

            return true;
        }
    }

    public final void drawHeader(Graphics g, String label) {
        g.setColor(15061324);
        g.fillRect(0, 0, 240, 320);
        this.drawFrame(g, 0, 0, 240, 320);
        this.drawText(g, label, 0, 117, 15, 3, 16777215);
        g.setColor(0);
        g.drawLine(8, 23, 226, 23);
    }

    public final void useUnlockedList(int dt) {
        this.activeList = this.sceneOrder;
    }

    public final void drawUnlockScreen(Graphics g) {
        this.drawMessage(g, this.getString(33));
        this.drawList(g, 25, 36, 190, 253);
        this.drawTitles(g, this.sceneOrder.length > 0 ? this.getString(13) : null, this.getString(8));
    }

    public final void setUnlockMode(boolean unlock) {
        if (unlock) {
            int count = 0;

            for (int index = 0; index < this.byteBuffer.length; ++index) {
                // A level is offered when its byte is 1, its flag is set and it is not the current
                // level.
                if (this.byteBuffer[index] == 1 && this.cellFlags[index] && this.currentLevel2 != index) {
                    ++count;
                }
            }

            this.sceneOrder = new int[count];
            int listIndex = 0;

            for (int index = 0; index < this.byteBuffer.length; ++index) {
                if (this.byteBuffer[index] == 1 && this.cellFlags[index] && this.currentLevel2 != index) {
                    // Entries are level index plus 109 so they map to string ids; handleUnlockKey
                    // subtracts 109 back.
                    this.sceneOrder[listIndex++] = 109 + index;
                }
            }

            this.saveList();
            this.setCurrentList(this.sceneOrder);
        } else {
            this.applyPendingState();
        }

    }

    public final boolean handleUnlockKey(int key) {
        if (key != 8 && key != 9 && key != 10) {
            int result = this.navigateList(key);
            if (result == -1) {
                return false;
            } else {
                this.currentLevel2 = result - 109;
                this.finishUnlock();
                return true;
            }
        } else {
            this.setUnlockMode(false);
            return true;
        }
    }

    public final void loadUpgrades(DataInputStream stream) throws IOException {
        this.sceneTimers = new int[stream.readShort()];
        this.cellFlags2 = new int[this.sceneTimers.length][];

        for (int upgradeIndex = 0; upgradeIndex < this.sceneTimers.length; ++upgradeIndex) {
            this.sceneTimers[upgradeIndex] = stream.readInt();
            // Each requirement uses two ints, so the array is twice the stored count.
            this.cellFlags2[upgradeIndex] = new int[2 * stream.readShort()];
            int requirementIndex = 0;

            // Pairs of card id and required count.
            while (requirementIndex < this.cellFlags2[upgradeIndex].length) {
                this.cellFlags2[upgradeIndex][requirementIndex++] = stream.readInt();
                this.cellFlags2[upgradeIndex][requirementIndex++] = stream.readByte();
            }
        }

    }

    public final void resetSelection() {
        this.focusLine = 0;
        this.firstLine = 0;
        this.bonusCount = 0;
        this.effectList = null;
        this.drawOverlayFlag = false;
    }

    public final void markDirty() {
        this.drawOverlayFlag = true;
    }

    public final void drawUpgradeDetail(Graphics g) {
        // The title uses focusLine as an index into sceneTimers, so it assumes focusLine is in
        // range.
        this.drawHeader(g, this.getString(this.cardRows[this.sceneTimers[this.focusLine]][0]));
        int lineHeight = this.getFontHeight(0);
        this.lastAction = this.firstLine + 1;
        int listIndex = 0;

        for (int index = 0; index < this.sceneTimers.length; ++index) {
            if (listIndex == this.focusLine) {
                int y = 26;

                for (int requirementIndex = 0; requirementIndex < this.cellFlags2[index].length; requirementIndex += 2) {
                    int cardId = this.cellFlags2[index][requirementIndex + 0];
                    this.drawText(g, this.getString(this.cardRows[cardId][0]), 0, 12, y, 20, 16777215);
                    int required = this.cellFlags2[index][requirementIndex + 1];
                    // The owned count shown is capped at the required amount, so it never reads
                    // above "n / n".
                    int owned = Math.min(this.itemCounts[cardId], required);
                    this.drawText(g, (new StringBuffer()).append(owned).append(" / ").append(required).toString(), 0, 184, y, 20, 16777215);
                    y += lineHeight;
                }

                int effectTitleY = 26 + lineHeight * 4;
                this.drawText(g, this.getString(280), 0, 116, effectTitleY, 17, 16777215);
                int effectY = effectTitleY + lineHeight;
                int secondEffectY = effectY + lineHeight;
                int[] effects = this.cardEffects[this.sceneTimers[index]];

                for (int effectIndex = 0; effectIndex < effects.length; effectIndex += 2) {
                    // Effects are pairs of stat and bonus; the 216 pixel width is split into one
                    // column per pair.
                    int colWidth = 216 / (effects.length / 2);
                    int centerX = 8 + effectIndex / 2 * colWidth + colWidth / 2;
                    String effectName = this.getString(this.getBaseValue(effects[effectIndex + 0]));
                    String effectValue = (new StringBuffer()).append("+").append(effects[effectIndex + 1]).toString();
                    this.drawText(g, effectName, 0, centerX, secondEffectY, 17, 16777215);
                    this.drawText(g, effectValue, 0, centerX, secondEffectY + lineHeight, 17, 16777215);
                }
            }

            listIndex = listIndex + 1;
        }

        this.bonusCount = listIndex;
        this.lastAction = Math.min(this.lastAction, this.bonusCount);
        if (this.bonusCount > 0) {
            this.drawScrollBar(g, 227, 26, 4, 280, 13017615);
        }

        if (!this.boxOpen) {
            this.drawTitles(g, this.hasResources(this.focusLine) ? this.getString(14) : null, this.getString(8));
        }

    }

    public final boolean handleUpgradeDetailKey(int key) {
        if (this.bonusCount > 0 && this.moveSelection(key, true)) {
            return true;
        } else if ((key == 4 || key == 7) && this.hasResources(this.focusLine)) {
            this.applyUpgrade(this.focusLine);
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasResources(int upgradeIndex) {
        // Out-of-range indices, including -1 for no selection, count as not affordable.
        if (upgradeIndex >= 0 && upgradeIndex < this.sceneTimers.length) {
            int[] requirements = this.cellFlags2[upgradeIndex];

            for (int index = 0; index < requirements.length; index += 2) {
                if (this.itemCounts[requirements[index + 0]] < requirements[index + 1]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final void applyUpgrade(int upgradeIndex) {
        int[] requirements = this.cellFlags2[upgradeIndex];

        for (int index = 0; index < requirements.length; index += 2) {
            // Each required card count is taken away before the upgrade card itself is granted.
            this.applyCardEffect(requirements[index + 0], -requirements[index + 1]);
        }

        this.applyCardEffect(this.sceneTimers[upgradeIndex], 1);
    }

    public final void finishUnlock() {
        this.active = false;
        int prevRow = this.activeRow;
        // Row 11 is set while repainting so the repaint runs in that state before the switch from
        // the old row to row 10.
        this.activeRow = 11;
        this.repaintScreen();
        this.exitState(prevRow);
        this.enterState(10);
        this.activeRow = 10;
    }

    public final void loadLevel() {
        // Camera offset is half the height of frame 453.
        this.cameraOffsetY = this.frameHeight(453) / 2;
        this.dirty2 = false;
        this.dirty3 = true;
        this.drawOverlayFlag = true;
        this.exitPending = false;
        this.resetState();
        this.computeScale();
        this.stopPlaying();
        // Yields between loading steps let other threads run during the long load.
        Thread.yield();

        try {
            DataInputStream level = this.openResource(LEVELS_FILE, this.currentLevel2);
            // Level 3 uses the fire key table for its sprite sheet.
            this.loadSpriteSheet(level, this.currentLevel2 == 3 ? FIRE_KEYS : KEY_LOOKUP);
            level.close();
            Thread.yield();
            // Object data for a level is stored six entries after its sprite data in the same
            // file.
            level = this.openResource(LEVELS_FILE, this.currentLevel2 + 6);
            this.loadObjects(level);
            level.close();
        } catch (Exception ignored) {
            ;
        }

        Thread.yield();
        this.retainImage(12);
        Thread.yield();
        // Compact mode keeps image 10 instead of image 9; restartLevel releases the same choice.
        this.retainImage(this.compact ? 10 : 9);
        Thread.yield();
        this.retainImage(19);
        Thread.yield();
        this.retainImage(23);
        Thread.yield();
        this.updateScroll(100);
        this.updateState();
        Thread.yield();
        this.saveProgress();
    }

    public final void restartLevel() {
        this.volume = 100;
        this.releaseObjects();
        this.releaseSprites();
        this.resetAll();
        // Images are released in the reverse of the order loadLevel retained them.
        releaseImage(23);
        releaseImage(19);
        releaseImage(this.compact ? 10 : 9);
        releaseImage(12);
    }

}
