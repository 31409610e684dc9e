import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[] slotValues = new int[5];
    public static int[] clipBounds = new int[5];
    private static final int[] lookupTable;
    public static int pressedKeys;
    public static int releasedKeys;
    public static short[] frameData;
    public String[] textTable;
    public short[] soundIds;
    public boolean loaded;
    public short[][] spriteData = new short[1][];
    public Object[] resources = new Object[4];
    public short[][][] animations;
    public Player[] players;
    public int prevScreen;
    public int screenTimer;
    public int frameCount;
    public int loadProgress;
    public String playerName;
    public boolean secondCharacter;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public byte[] buildingLevels;
    public int money;
    public boolean[] flags;
    public int day;
    public int hour;
    public int minute;
    public int energy;
    public int maxEnergy;
    public int health;
    public int maxHealth;
    public int score;
    public int experience;
    public int level = 1;
    public int cameraX;
    public int cameraY;
    public int targetX;
    public int targetY;
    public boolean paused;
    public int weather;
    public int season;
    public int year;
    public int itemCount;
    public int selectedItem;
    public static int[] unlockTable;
    public int promptResult;
    public int promptSelection;
    public boolean gameLoaded = false;
    public boolean nameEntered = false;
    public int currentScreen = -1;
    public int nextScreen;
    public int[] menuItems;
    public int menuIndex;
    public int menuScroll;
    public int menuVisible;
    public String screenTitle;
    public int[] savedMenuItems;
    public int savedMenuIndex;
    public int savedMenuScroll;
    public int savedMenuVisible;
    public String messageText;
    public Vector textLines;
    public int lineCount;
    public int cursorLine;
    public int firstLine;
    public int endLine;
    public int savedCursorLine = -1;
    public int savedFirstLine = -1;
    public int savedEndLine = -1;
    public int savedLineCount = -1;
    public static int[] settingsMenu;
    public static int[] characterMenu;
    public StringBuffer inputBuffer;
    public int lastInputKey;
    public long lastInputTime;
    public int maxInputLength;
    public char pendingChar;
    public int messageId;
    public int leftSoftkeyId;
    public int rightSoftkeyId;
    public short mapX;
    public short mapY;
    public short tileWidth;
    public short tileHeight;
    public short mapColumns;
    /**
     * A map row is mapColumns bytes; tile (column, row) lives at tiles[row * mapColumns + column],
     * with 0xFF meaning an empty cell.
     */
    public short mapRows;
    public byte[] tiles;
    public Image[] tileImages;
    public short collisionColumns;
    public short collisionRows;
    /**
     * One byte per collision cell, row-major over collisionColumns by collisionRows; value 1
     * blocks movement and other values identify zones.
     */
    public byte[] collisionMap;
    public int currentZone;
    public int playerSpeed = 5;
    public int playerAnimation;
    // Object layout: [0] x, [1] y, [3] direction, [4] type, [5] flags, [6] frame, [7] parameter
    public int[][] objects;
    public int[] drawOrder;
    public int[][][] routes;
    public int[] player;
    public static int[] tempVector;
    public int promptId;
    public int stageIndex;
    public int exitIndex;
    public int buildingIndex;
    public int confirmType;
    public static String moreGamesUrl;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static long currentTime;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean[] keysDown = new boolean[21];
    public boolean standardKeys = true;
    public byte soundState = 0;

    public final void restoreMenu() {
        menuItems = savedMenuItems;
        menuIndex = savedMenuIndex;
        menuScroll = savedMenuScroll;
        menuVisible = savedMenuVisible;
    }

    public final void layoutMessageText() {
        layoutText(messageText, 0, 210, null == screenTitle ? 281 : 253);
    }

    public final void clearMessageText() {
        textLines = null;
        messageText = null;
    }

    public final void paintTextScreen(Graphics graphics) {
        drawBackground(graphics, screenTitle);
        drawTextLines(graphics, 0, 10, screenTitle == null ? 8 : 36, 16777215);
        drawScrollBar(graphics, 224, 36, 6, 253, 16777215);
        drawSoftkeys(graphics, null, getText(8));
    }

    public final void keyTextScreen(int key) {
        if (scrollText(key, false)) {
            return;
        }
        if (key == 8 || key == 9 || key == 10) {
            setScreen(4, false);
        }
    }

    // Wraps the text and shows as many lines as fit into the given height
    public final void layoutText(String text, int font, int width, int height) {
        textLines = wrapText(text, font, width);
        lineCount = textLines.size();
        firstLine = 0;
        // The number of visible lines is height / line height, e.g. a height of 253 with 16-pixel
        // lines shows 15 lines.
        endLine = Math.min(lineCount, firstLine + height / fontHeight(font));
    }

    public final void drawTextLines(Graphics graphics, int font, int x, int y, int color) {
        int lineHeight = fontHeight(font);
        for (int line = this.firstLine; line < endLine; line++) {
            drawString(graphics, (String) textLines.elementAt(line), font, x, y + (line - this.firstLine) * lineHeight, 20, color);
        }
    }

    public final void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int color) {
        // The scroll bar is skipped when all lines fit on one page.
        if (endLine - firstLine == lineCount) {
            return;
        }
        graphics.setColor(mixColor(0, color, 0, 255, 128));
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
        // The thumb position and size are proportional to the visible range; the +1 keeps it at
        // least one pixel tall.
        graphics.fillRect(x, y + firstLine * height / lineCount, width, (endLine - firstLine) * height / lineCount + 1);
    }

    public final boolean scrollText(int key, boolean keepCursor) {
        if (key == 2) {
            if (!keepCursor) {
                // Without keepCursor the cursor is moved to the last visible line first, so each
                // key press scrolls by exactly one line.
                cursorLine = endLine - 1;
            }
            if (cursorLine < lineCount - 1) {
                cursorLine++;
                if (cursorLine >= endLine) {
                    firstLine++;
                    endLine++;
                }
                return true;
            }
        } else if (key == 0) {
            if (!keepCursor) {
                cursorLine = firstLine;
            }
            if (cursorLine > 0) {
                cursorLine--;
                if (cursorLine < firstLine) {
                    firstLine--;
                    endLine--;
                }
                return true;
            }
        }
        return false;
    }

    public final void saveScroll() {
        savedCursorLine = cursorLine;
        savedFirstLine = firstLine;
        savedEndLine = endLine;
        savedLineCount = lineCount;
    }

    public final void restoreScroll() {
        cursorLine = savedCursorLine;
        firstLine = savedFirstLine;
        endLine = savedEndLine;
        lineCount = savedLineCount;
    }

    public final void enterSettings() {
        setMenu(settingsMenu);
        menuItems = updateToggleItems(menuItems);
    }

    public final void leaveSettings() {
        setMenu(null);
    }

    public final void paintSettings(Graphics graphics) {
        drawBackground(graphics, getText(18));
        // The help text appears only while a sound or vibration toggle is selected.
        if (21 == menuItems[menuIndex] || 22 == menuItems[menuIndex] || 23 == menuItems[menuIndex] || 24 == menuItems[menuIndex]) {
            drawTextBlock(graphics, wrapText(getText(46), 0, 227), 0, 119, 281, 3, 16777215);
        }
        drawMenu(graphics, 25, 84, 190, 225);
        drawSoftkeys(graphics, getText(13), getText(8));
    }

    public final void keySettings(int key) {
        switch (menuKey(key)) {
            case 20:
                setScreen(4, false);
                return;
            case 21:
            case 22:
                soundEnabled = !soundEnabled;
                // The test sound plays only when sound is switched on, and before the player
                // settings are applied.
                if (soundEnabled) {
                    playSound(1);
                    soundState = 1;
                }
                setSoundEnabled(soundEnabled);
                menuItems = updateToggleItems(menuItems);
                return;
            case 23:
            case 24:
                vibrationEnabled = !vibrationEnabled;
                saveSettings();
                vibrate(500);
                menuItems = updateToggleItems(menuItems);
                break;
            default:
                break;
        }
    }

    // Switches the on/off menu items to match the current settings
    public final int[] updateToggleItems(int[] items) {
        for (int index = 0; index < items.length; index++) {
            switch (items[index]) {
                case 21:
                case 22:
                    items[index] = soundEnabled ? 21 : 22;
                    break;
                case 23:
                case 24:
                    items[index] = vibrationEnabled ? 23 : 24;
                    break;
                default:
                    break;
            }
        }
        return items;
    }

    public final void enterCharacterSelect() {
        loadResource(9);
        loadResource(10);
        setMenu(characterMenu);
    }

    public final void leaveCharacterSelect() {
        setMenu(null);
        unloadResource(10);
        unloadResource(9);
    }

    public final void paintCharacterSelect(Graphics graphics) {
        drawBackground(graphics, getText(28));
        drawMenu(graphics, 31, 26, 178, 31);
        graphics.setColor(6921417);
        graphics.fillRect(46, 60, 148, 237);
        graphics.setColor(1919859);
        graphics.drawRect(46, 60, 148, 237);
        short[] frames = animations[menuIndex == 0 ? 1 : 4][1];
        // The preview changes frame every 300 ms, based on the global clock, and loops over the
        // walk-pose frames.
        drawFrame(graphics, frames[(int) (currentTime / 300L % frames.length)], 120, 192);
        drawSoftkeys(graphics, getText(13), getText(8));
    }

    public final void keyCharacterSelect(int key) {
        switch (menuKey(key)) {
            case 20:
                setScreen(4, false);
                break;
            case 295:
                resetGame();
                secondCharacter = false;
                setScreen(8, false);
                return;
            case 296:
                resetGame();
                secondCharacter = true;
                setScreen(8, false);
                return;
            default:
                break;
        }
    }

    public final void enterNameInput() {
        startTextInput();
        inputBuffer = new StringBuffer();
        inputBuffer.append(playerName);
    }

    public final void leaveNameInput() {
        stopTextInput();
    }

    public final void updateNameInput(int time) {
        checkInputTimeout();
    }

    public final void paintNameInput(Graphics graphics) {
        drawBackground(graphics, getText(29));
        drawInput(graphics, 0, 120, 160, 16777215);
        drawTextBlock(graphics, wrapText(getText(59), 0, 210), 0, 120, 289, 33, 16777215);
        drawSoftkeys(graphics, isInputEmpty() ? null : getText(3), getText(8));
    }

    public final void keyNameInput(int key) {
        switch (handleInputKey(key)) {
            case 3:
                playerName = new String(inputBuffer);
                nameEntered = true;
                confirmType = 0;
                setScreen(13, true);
                return;
            case 8:
                setScreen(7, true);
                break;
            default:
                break;
        }
    }

    public final void startTextInput() {
        pendingChar = '\0';
        maxInputLength = 8;
        standardKeys = false;
    }

    public final void stopTextInput() {
        inputBuffer = null;
        standardKeys = true;
    }

    // Accepts the pending character once no key has been pressed for a second
    public final void checkInputTimeout() {
        // The time difference is cast to int, so gaps longer than about 24 days wrap around.
        if ((int) (currentTime - lastInputTime) >= 1000) {
            commitPendingChar();
        }
    }

    public final boolean isInputEmpty() {
        if (inputBuffer.length() == 0) {
            return true;
        }
        return false;
    }

    // Appends the pending character; only the first letter stays upper case
    public final boolean commitPendingChar() {
        if (inputBuffer.length() < maxInputLength && '\0' != pendingChar) {
            // Only the first character keeps its case; later ones are converted to lower case.
            if (0 == inputBuffer.length()) {
                inputBuffer.append(pendingChar);
            } else {
                inputBuffer.append(Character.toLowerCase(pendingChar));
            }
            pendingChar = '\0';
            return true;
        }
        return false;
    }

    // Multi-tap text entry; returns 3 to accept, 8 to go back, -1 otherwise
    public final int handleInputKey(int key) {
        switch (key) {
            case 2:
            case 3:
            case 9:
                // A back key first discards the pending character, and only a second press deletes
                // a committed one.
                if ('\0' != pendingChar) {
                    pendingChar = '\0';
                    break;
                }
                if (inputBuffer.length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                break;
            case 4:
            case 7:
                {
                    commitPendingChar();
                    if (!isInputEmpty()) {
                        return 3;
                    }
                    break;
                }
            case 8:
            case 10:
                return 8;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                {
                    String letters = getText(49 + (key - 11));
                    // Pressing the same key again within the pending state cycles through that
                    // key's letters, wrapping from the last letter back to the first; a key with a
                    // single letter commits and starts a new character.
                    if (key == this.lastInputKey && '\0' != pendingChar && 1 < letters.length()) {
                        int index = letters.indexOf(pendingChar);
                        pendingChar = letters.charAt(-1 == index ? 0 : (index + 1) % letters.length());
                    } else {
                        commitPendingChar();
                        // When the buffer is full, no new pending character is started, so extra
                        // key presses are ignored.
                        if (inputBuffer.length() < maxInputLength) {
                            pendingChar = letters.charAt(0);
                        }
                    }
                    this.lastInputKey = key;
                    lastInputTime = currentTime;
                    break;
                }
            default:
                break;
        }
        return -1;
    }

    public final void drawInput(Graphics graphics, int font, int centerX, int y, int color) {
        String text = inputBuffer.toString();
        int textWidth = stringWidth(font, text);
        int left = centerX - textWidth / 2;
        graphics.setColor(4192823);
        // The cursor box is as wide as the pending character, or as wide as '0' when nothing is
        // pending.
        graphics.fillRect(left + textWidth, y, stringWidth(font, String.valueOf('\0' != pendingChar ? pendingChar : '0')), fontHeight(font));
        drawString(graphics, text, font, left, y, 20, color);
        if ('\0' != pendingChar) {
            drawString(graphics, String.valueOf(pendingChar), font, left + textWidth, y, 20, color);
        }
    }

    public final void enterMessageBox() {
        messageText = getText(messageId);
        layoutMessageText();
    }

    public final void leaveMessageBox() {
        clearMessageText();
    }

    public final void paintMessageBox(Graphics graphics) {
        if (messageId == 47) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            drawBackground(graphics, screenTitle);
        }
        int lineHeight = fontHeight(0);
        // The text block is centred around y 162, moved 11 pixels up when there is no title.
        int centerY = 162 - (screenTitle == null ? 11 : 0);
        for (int line = this.firstLine; line < endLine; line++) {
            drawString(graphics, (String) textLines.elementAt(line), 0, 120, centerY - lineCount * lineHeight / 2 + (line - this.firstLine) * lineHeight, 17, 16777215);
        }
        drawSoftkeys(graphics, leftSoftkeyId != -1 ? getText(leftSoftkeyId) : null, rightSoftkeyId != -1 ? getText(rightSoftkeyId) : null);
    }

    public final void keyMessageBox(int key) {
        if (key != 7 && key != 4) {
            if (key == 8 || key == 9 || key == 10) {
                answerMessageBox(rightSoftkeyId);
            }
            return;
        }
        answerMessageBox(leftSoftkeyId);
    }

    // Acts on the chosen softkey text; 6 means yes
    public final void answerMessageBox(int answer) {
        switch (messageId) {
            case 40:
                if (answer == 6) {
                    quitGame();
                    return;
                }
                setScreen(4, false);
                return;
            case 41:
                if (answer == 6) {
                    setScreen(7, false);
                    return;
                }
                setScreen(4, false);
                return;
            case 42:
                leaveMessageBox();
                // Setting currentScreen directly, without setScreen, keeps the game screen's state
                // while the box is closed.
                currentScreen = 10;
                if (answer == 6) {
                    startTransition(4);
                    return;
                }
                break;
            case 43:
                leaveMessageBox();
                currentScreen = 10;
                stageIndex = 0;
                if (answer == 6) {
                    confirmType = 1;
                    setScreen(13, false);
                    return;
                }
                break;
            case 44:
                if (answer == 6) {
                    try {
                        stopSounds();
                        // Any failure in the platform request leaves the box open without
                        // quitting.
                        midlet.platformRequest(moreGamesUrl);
                        quitGame();
                        midlet.notifyDestroyed();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                setScreen(4, false);
                return;
            case 47:
                // Message 47 is the start-up sound question; any answer other than 6 turns sound
                // off.
                soundEnabled = answer == 6;
                setSoundEnabled(soundEnabled);
                startTransition(3);
                return;
            case 65:
            case 66:
            case 67:
                leaveMessageBox();
                currentScreen = 10;
                if (answer == 6) {
                    resumeGame();
                    return;
                }
                startTransition(4);
                break;
            default:
                break;
        }
    }

    // Reads the tile map and prerenders one image per used tile
    public final void loadMap(DataInputStream stream, int[] spriteSets) throws IOException {
        stream.readShort();
        mapX = stream.readShort();
        mapY = stream.readShort();
        tileWidth = stream.readShort();
        tileHeight = stream.readShort();
        mapColumns = stream.readShort();
        mapRows = stream.readShort();
        // The stored origin is a tile centre; subtracting half a tile turns it into the top-left
        // corner of tile (0, 0), e.g. 100 with 32-pixel tiles becomes 84.
        mapX -= tileWidth >> 1;
        mapY -= tileHeight >> 1;
        stream.skip(stream.readUnsignedByte());
        tiles = new byte[mapColumns * mapRows];
        stream.readFully(tiles);
        tileImages = new Image[256];
        // Each sprite set is loaded only while its tiles are rendered, so only one set is held in
        // memory at a time; a tile already rendered from an earlier set is not redrawn.
        for (int set = 0; set < spriteSets.length; set++) {
            Thread.yield();
            loadResource(spriteSets[set]);
            Image image = null;
            for (int index = 0; index < tiles.length; index++) {
                byte tile;
                // A tile byte of -1 (0xFF) is an empty cell and gets no image.
                if ((tile = tiles[index]) != -1) {
                    int tileIndex = tile & 0xff;
                    if (null == tileImages[tileIndex]) {
                        // One blank image is reused until a frame actually renders into it, so
                        // tiles the current set cannot draw do not allocate a new image each time.
                        if (image == null) {
                            image = Image.createImage(tileWidth, tileHeight);
                        }
                        if (renderFrame(image.getGraphics(), tileIndex, -frameOffsetX(tileIndex), -frameOffsetY(tileIndex), 0)) {
                            tileImages[tileIndex] = image;
                            image = null;
                        }
                    }
                }
            }
            unloadResource(spriteSets[set]);
        }
        Thread.yield();
        collisionColumns = stream.readShort();
        collisionRows = stream.readShort();
        stream.readInt();
        stream.readInt();
        byte readByte;
        // The collision grid is read only when this flag byte is positive and both sizes are above
        // zero; otherwise collisionMap keeps its previous value.
        if ((readByte = stream.readByte()) > 0) {
            stream.readByte();
            if (collisionColumns > 0 && collisionRows > 0) {
                collisionMap = new byte[collisionColumns * collisionRows];
                stream.readFully(collisionMap);
            }
        }
    }

    public final void unloadMap() {
        tileImages = null;
        tiles = null;
        collisionMap = null;
    }

    // Draws only the tiles inside the clip area
    public final void paintMap(Graphics graphics) {
        // The clip rectangle is turned into a range of columns and rows; the extra column and row
        // cover tiles that are only partly inside the clip.
        int firstColumn = Math.max(0, (graphics.getClipX() - mapX) / tileWidth);
        int firstRow = Math.max(0, (graphics.getClipY() - mapY) / tileHeight);
        // With a clip width of 240 and 32-pixel tiles, (240 + 31) / 32 + 1 gives 9 columns, capped
        // at mapColumns.
        int lastColumn = Math.min(mapColumns, firstColumn + (graphics.getClipWidth() + (tileWidth - 1)) / tileWidth + 1);
        int lastRow = Math.min(mapRows, firstRow + (graphics.getClipHeight() + (tileHeight - 1)) / tileHeight + 1);
        for (int row = firstRow; row < lastRow; row++) {
            int index = row * mapColumns + firstColumn;
            int drawX = mapX + tileWidth * firstColumn;
            int drawY = mapY + tileHeight * row;
            int column = firstColumn;
            while (column < lastColumn) {
                // The tile image array has no entry for empty (0xFF) cells or for tiles no set
                // could render, so those cells must not fall inside the drawn range.
                graphics.drawImage(tileImages[tiles[index] & 0xff], drawX, drawY, 20);
                column++;
                index++;
                drawX += tileWidth;
            }
        }
    }

    // Outside the collision map counts as blocked (1)
    public final int getCollision(int x, int y) {
        // Collision coordinates are measured from the collision grid origin, unlike getTile and
        // setTile, which subtract the map origin first.
        int column = x / tileWidth;
        int row = y / tileHeight;
        if (column >= 0 && row >= 0 && column < collisionColumns && row < collisionRows) {
            return collisionMap[row * collisionColumns + column];
        }
        return 1;
    }

    public final void setCollision(int x, int y, int value) {
        int column = x / tileWidth;
        int row = y / tileHeight;
        if (column >= 0 && row >= 0 && column < collisionColumns && row < collisionRows) {
            collisionMap[row * collisionColumns + column] = (byte) value;
            return;
        }
    }

    public final int getTile(int x, int y) {
        // There is no bounds check, so the point must lie inside the tile map.
        int column = (x - mapX) / tileWidth;
        int row = (y - mapY) / tileHeight;
        return tiles[row * mapColumns + column];
    }

    public final void setTile(int x, int y, int tile) {
        int column = (x - mapX) / tileWidth;
        int row = (y - mapY) / tileHeight;
        tiles[row * mapColumns + column] = (byte) tile;
    }

    public final int[][] readRoute(DataInputStream stream) throws IOException {
        // A route has up to 127 points, since the count is a signed byte; each point keeps x in
        // [0], y in [1], distance so far in [3] and a parameter byte in [4].
        int[][] route = new int[stream.readByte()][5];
        for (int point = 0; point < route.length; point++) {
            route[point][0] = stream.readShort();
            route[point][1] = stream.readShort();
            route[point][4] = stream.readUnsignedByte();
        }
        computeRouteDistances(route);
        return route;
    }

    // Stores the distance travelled up to each route point in [3]
    public final void computeRouteDistances(int[][] route) {
        int distance = 0;
        // Point 0 keeps distance 0; for the points (0,0), (3,4), (3,10) the stored distances are
        // 0, 5 and 11, if vectorLength returns the Euclidean length.
        for (int point = 1; point < route.length; point++) {
            subtractVector(tempVector, route[point], route[point - 1]);
            distance += vectorLength(tempVector);
            route[point][3] = distance;
        }
    }

    public final void initPlayer(int[] object) {
        currentZone = -1;
        playerAnimation = secondCharacter ? 5 : 0;
    }

    // Moves the player with the held direction key, unless blocked
    public final void updatePlayer(int[] object, int time) {
        // Flag bit 2 freezes the player, and paintPlayer then shows the idle-pose animation
        // instead.
        if (0 != (object[5] & 2)) {
            return;
        }
        int direction = -1;
        // Only one direction is taken per update, in the order keysDown[1], [2], [3], [0];
        // diagonal movement is not possible.
        if (keysDown[1]) {
            direction = 0;
        } else if (keysDown[2]) {
            direction = 1;
        } else if (keysDown[3]) {
            direction = 2;
        } else if (keysDown[0]) {
            direction = 3;
        }
        int moved;
        if ((moved = -1 != direction ? 1 : 0) != 0) {
            object[3] = direction;
            object[6]++;
            moveObject(object, playerSpeed);
            int zone;
            // The zone is checked only at the player's x and y position; stepping into a blocked
            // cell undoes the step and the frame advance in the same update, so the player never
            // stays inside a blocked cell.
            if ((zone = getCollision(object[0], object[1])) != currentZone) {
                if (zone == 1) {
                    moveObject(object, -playerSpeed);
                    object[6]--;
                    moved = 0;
                } else {
                    // The old zone is left before the new one is entered, so its prompt is closed
                    // before the new prompt is shown.
                    leaveZone(object, currentZone);
                    enterZone(object, zone);
                    currentZone = zone;
                }
            }
        }
        if (moved == 0) {
            setAnimation(object, secondCharacter ? 5 : 0);
            return;
        }
        setAnimation(object, secondCharacter ? 4 : 1);
    }

    public final void paintPlayer(int[] object, Graphics graphics) {
        if (0 != (object[5] & 2)) {
            setAnimation(object, secondCharacter ? 6 : 3);
        }
        drawAnimation(graphics, object, playerAnimation, object[6]);
    }

    // Zones from 100 are exits, zones from 90 are buildings
    public final boolean enterZone(int[] object, int zone) {
        if (enterSpecialZone(object, zone)) {
            return true;
        }
        if (zone >= 100) {
            exitIndex = zone - 100;
            // Exit 3 needs item 0; without it a message is shown and the player walks through
            // without a prompt.
            if (exitIndex == 3 && !hasItem(0)) {
                showMessage(getText(267));
                return false;
            }
            showPrompt(1);
            return true;
        }
        if (zone >= 90) {
            buildingIndex = zone - 90;
            if (5 == buildingIndex) {
                showPrompt(2);
                return false;
            }
            // Until unlock 3 is reached, only buildings 0 and 2 can be entered; building 5 is
            // checked first and is always open.
            if (!isUnlocked(3) && buildingIndex != 0 && buildingIndex != 2) {
                showMessage(getText(102));
                return false;
            }
            // A building with level 0 is not built yet; only buildings 2, 3 and 4 show a message
            // about it.
            if (buildingLevels[buildingIndex] > 0) {
                showPrompt(2);
            } else {
                switch (buildingIndex) {
                    case 2:
                        showMessage(getText(97));
                        break;
                    case 3:
                        showMessage(getText(98));
                        break;
                    case 4:
                        showMessage(getText(101));
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    public final boolean leaveZone(int[] object, int zone) {
        if (leaveSpecialZone(object, zone)) {
            return true;
        }
        if (zone >= 100) {
            showPrompt(-1);
        } else if (zone >= 90) {
            showPrompt(-1);
            closePrompt();
        }
        return false;
    }

    public final void setAnimation(int[] object, int playerAnimation) {
        // The frame is reset only when the animation really changes, so calling this every update
        // with the same value does not restart the animation.
        if (playerAnimation == this.playerAnimation) {
            return;
        }
        this.playerAnimation = playerAnimation;
        object[6] = 0;
    }

    // Advances an effect's frame and clears its running flag at the end
    public final void updateEffect(int[] object, int time) {
        // Flag bit 4 marks a running effect; after the last frame the effect stops on that frame
        // and keeps being drawn.
        if (0 == (object[5] & 4)) {
            return;
        }
        int length = animations[effectAnimation(object)][0].length;
        if (object[6] + 1 < length) {
            object[6]++;
            return;
        }
        object[5] &= ~4;
    }

    public final void paintEffect(int[] object, Graphics graphics) {
        switch (object[4]) {
            case 6:
            case 7:
                {
                    drawAnimation(graphics, object, effectAnimation(object), object[6]);
                    break;
                }
            default:
                break;
        }
    }

    public final int effectAnimation(int[] object) {
        switch (object[4]) {
            case 6:
                return 21;
            case 7:
                return 22;
            default:
                return -1;
        }
    }

    public final void loadObjects(DataInputStream stream) throws IOException {
        // The first object is always the player, so object[0] must have type 0; each object has 9
        // slots.
        objects = new int[stream.readUnsignedByte()][9];
        drawOrder = new int[objects.length];
        player = objects[0];
        for (int index = 0; index < objects.length; index++) {
            int[] object;
            (object = objects[index])[4] = stream.readUnsignedByte();
            object[0] = stream.readShort();
            object[1] = stream.readShort();
            object[7] = stream.readByte();
            // drawOrder starts as the file order and is then resorted in place on every paint.
            drawOrder[index] = index;
        }
        new StringBuffer().append("Objects loaded: ").append(objects.length).toString();
        routes = new int[stream.readShort()][][];
        for (int index = 0; index < routes.length; index++) {
            routes[index] = readRoute(stream);
        }
        new StringBuffer().append("Routes loaded: ").append(routes.length).toString();
        for (int index = 0; index < objects.length; index++) {
            initObject(objects[index]);
        }
    }

    public final void unloadObjects() {
        routes = null;
        player = null;
        objects = null;
        drawOrder = null;
    }

    public final void updateObjects(int time) {
        for (int index = 0; index < objects.length; index++) {
            updateObject(objects[index], time);
        }
    }

    // Sorts the objects by y so that lower ones are drawn on top
    public final void paintObjects(Graphics graphics) {
        // Bubble sort over the last order usually finishes in one pass, because objects move only
        // a little between frames; objects with equal y keep their order.
        int length = objects.length;
        int swapped;
        do {
            swapped = 0;
            for (int index = 0; index < length - 1; index++) {
                if (objects[drawOrder[index]][1] > objects[drawOrder[index + 1]][1]) {
                    int temp = drawOrder[index];
                    drawOrder[index] = drawOrder[index + 1];
                    drawOrder[index + 1] = temp;
                    swapped = 1;
                }
            }
        } while (swapped != 0);
        for (int index = 0; index < length; index++) {
            paintObject(objects[drawOrder[index]], graphics);
        }
    }

    public final void initObject(int[] object) {
        switch (object[4]) {
            case 0:
                initPlayer(object);
                break;
            default:
                break;
        }
    }

    public final void updateObject(int[] object, int time) {
        // Flag bit 1 disables an object's update; it is still drawn.
        if (0 != (object[5] & 1)) {
            return;
        }
        switch (object[4]) {
            case 0:
                updatePlayer(object, time);
                break;
            default:
                break;
        }
    }
}
