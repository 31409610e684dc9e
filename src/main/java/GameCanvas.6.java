import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Scene controller. activeScene picks which update, draw and key handler runs, and -1 means no
 * scene. sceneState is the step inside that scene, where 0 is the idle prompt and 1 and up are
 * running steps.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[] statValues = new int[5];
    public static int[] statTargets = new int[5];
    public static int staticCounter;
    public static int staticMode;
    public String[] textLines;
    public int frameIndex;
    public int[] resultHolder = new int[1];
    public Object[] cpyLines = new Object[4];
    public short[][][] tileFrames;
    public String[] labels;
    public String[] names;
    public boolean[] flags;
    public int elapsedTime;
    public int selectedIndex;
    public int levelIndex;
    public Image imgBack;
    public String statusText;
    public boolean compact;
    public int bestTime;
    public int lastGrowthTime;
    public int entryCount;
    public int pageIndex;
    public int queueIndex;
    public int[][] itemInfo;
    public int[] itemCounts;
    public int[][] minigameTable;
    public int[] objectStates;
    public boolean autoPlay = false;
    public int currentLevel;
    public int stepCount;
    public boolean[] cScenesComplete;
    public int[][] entries;
    public static final int[][] stepRequirements;
    public int[] stepOrder;
    public int tick;
    public int stateParam;
    public int scrollX;
    public int scrollY;
    public int posX;
    public int posY;
    public int cursorIndex;
    public static int[][] levelTable;
    public int upgradeIndex;
    public int lastKey;
    public int speed = 1;
    public int moveCount;
    public int pendingScene;
    public int ownedCount;
    public boolean moving;
    public int previousMenu;
    public int viewMode;
    public static int[] stepFlags;
    public int layoutWidth;
    public int offsetX;
    public int offsetY;
    public int zoom;
    public int animTick;
    public int boxLine;
    public int boxCount;
    public int[][] specialSteps;
    public int[][] moveSteps;
    public boolean slotPending = false;
    public int activeRow = -1;
    public int selectionIndex;
    public int[] shownCommands;
    public int menuState;
    public int commandChoice;
    public int choice;
    public String leftSoftLabel;
    public static int[] commandKeys;
    public long lastTime;
    public char lastChar;
    public int columns;
    public int titleRowId;
    public int cellSize;
    public short originX;
    public short originY;
    public short cellWidth;
    public short cellHeight;
    public short tileMapWidth;
    public byte[] tileMap;
    public short regionWidth;
    public byte[] regionMap;
    public int moveSpeed;
    public int[][] cardGroups;
    public int[] cameraPos;
    public int activeScene;
    public int sceneState;
    public int[] currentSpawn;
    public int sceneTimer;
    public int nextStep;
    public String errorText;
    public static final int[] keyRange;
    public static final int[] buttonCodes;
    public static final int[] outcomeBonus;
    public int[] commandList;
    public int stagetState;
    public int ammoCount;
    public int animFrame;
    public int stateDelayTimer;
    public int[] moveBuffer;
    public int selectedOption;
    public int focusedSlot;
    public static int scaleFactor;
    public Vector lines = new Vector();
    public Vector displayLines;
    public boolean msgBoxOpen;
    public int boxTimer;
    public Vector ownedIds = new Vector();
    public int boxTimeout;
    public boolean hasQueuedEvent;
    public static int[] targetIds;
    public int[] rowValues;
    public int[] columnValues;
    public int[] cellValues;
    public static final int[] offsetTableX;
    public static final int[] offsetTableY;
    public int cameraX;
    public int cameraY;
    public int[] slotValues;
    public int[] slotFlags;
    public static Display display;
    public static long animClock;
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    public int[] keyStates = new int[8];

    /**
     * obj layout: [0] and [1] are the position, [3] the direction, [4] the kind and [5] the flag
     * bits. Bit 0 of the flags means hidden.
     */
    public final void drawObject(int[] obj, Graphics g) {
        // bit 0 of the flags word marks a hidden object
        if (0 != (obj[5] & 1)) {
            return;
        }
        switch (obj[4]) {
            case 0:
                drawSprite(obj, g);
                return;
            case 1:
                drawImage(g, 249, obj[0], obj[1]);
                return;
            case 2:
                drawImage(g, 251, obj[0], obj[1]);
                return;
            case 3:
                drawImage(g, 250, obj[0], obj[1]);
                return;
            case 4:
                drawImage(g, 248, obj[0], obj[1]);
                return;
            case 5:
                drawImage(g, 247, obj[0], obj[1]);
                return;
            case 6:
            case 7:
                drawAnimatedObject(obj, g);
                return;
            case 8:
                drawTileAnim(g, obj, 20, elapsedTime);
                break;
            default:
                break;
        }
    }

    public final void moveInDirection(int[] obj, int step) {
        switch (obj[3]) {
            case 0:
                obj[0] += step;
                return;
            case 1:
                obj[1] += step;
                return;
            case 2:
                obj[0] -= step;
                return;
            case 3:
                obj[1] -= step;
                break;
            default:
                break;
        }
    }

    /**
     * spawnData[3] selects the frame group and ca selects the frame, both wrapped with %. Both
     * must be non-negative, because % of a negative int gives a negative index. It returns the
     * tile drawn.
     */
    public final int drawTileAnim(Graphics g, int[] spawnData, int id, int ca) {
        short[][] frameGroup = tileFrames[id];
        short[] frameArray = frameGroup[spawnData[3] % frameGroup.length];
        int tileId = frameArray[ca % frameArray.length];
        drawImage(g, tileId,
                spawnData[0],
                spawnData[1]);
        return tileId;
    }

    public final int findCardGroup(int id) {
        for (int i = 0; i < cardGroups.length; i++) {
            if (cardGroups[i][4] == id) {
                return i;
            }
        }
        return -1;
    }

    public final void setSpriteVisible(int[] sprite, boolean visible) {
        if (visible) {
            sprite[5] &= ~1;
            return;
        }
        sprite[5] |= 1;
    }

    /**
     * Maps a delta to a direction code, the same codes moveInDirection uses: 0 is +x, 1 is +y, 2
     * is -x, 3 is -y. On a tie the vertical axis wins, so (3,-3) gives 3.
     */
    public final int directionOf(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx >= 0) {
                return 0;
            }
            return 2;
        }
        if (dy >= 0) {
            return 1;
        }
        return 3;
    }

    public final void drawTopPanel(Graphics g) {
        drawImage(g, 410, 18, 22);

        drawImage(g, compact ? 414 : 415, 18, 22);

        // A 0 to 100 average becomes a bar height of up to 36, so 50 gives 18. The clip starts at
        // 37 minus the height, so the bar fills from the bottom up.
        int value = averageStat() * 36 / 100;
        drawClippedBar(
                g,
                22, 1,
                ((Graphics) g).getClipX(),
                37 - value,
                ((Graphics) g).getClipWidth(),
                value,
                -1,
                403);
        if (activeScene == 0 && sceneState > 0) {
            return;
        }

        drawClock(g);
    }

    public final void drawBottomPanel(Graphics g) {
        final int[] prefab = entries[indexOfEntry(currentSpawn[4])];
        drawImage(g, 380, 221, 22);
        drawImage(g, prefab[3], 221, 22);
        drawImage(g, 411, 221, 22);

        // A stat of 75 gives a height of 30, so the clip starts at y 18.
        int ratio = prefab[5] * 40 / 100;
        drawClippedBar(
                g, 189, 8,
                ((Graphics) g).getClipX(),
                (48) - ratio,
                ((Graphics) g).getClipWidth(),
                ratio,
                -1,
                421);
    }

    /**
     * Draws tileId2 clipped to the given rectangle, over the optional tileId1, which is skipped
     * when negative. clipRect only narrows the existing clip, and the saved clip is restored
     * afterwards.
     */
    public final void drawClippedBar(Graphics g, int x, int y,
            int newX, int newY, int newWidth, int newHeight,
            int tileId1, int tileId2) {
        int clipX = ((Graphics) g).getClipX();
        int clipY = ((Graphics) g).getClipY();
        int clipWidth = ((Graphics) g).getClipWidth();
        int clipHeight = ((Graphics) g).getClipHeight();

        if (tileId1 >= 0) {
            drawImage(g, tileId1, x, y);
        }
        g.clipRect(newX, newY, newWidth, newHeight);
        drawImage(g, tileId2, x, y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Visit scene steps: 1 sets up, 2 waits for a command, 3 runs a story step, 4 to 7 play the
     * shared animation, 8 plays the outcome animation. It returns true while the visit is still
     * running.
     */
    public final boolean updateVisit(int delta) {
        int entry = indexOfEntry(currentSpawn[4]);
        switch (sceneState) {
            case 1:
                buildCommandList(keyRange);
                // If 14400 time units have passed since the last growth, the visit ends with a
                // message and an item instead of opening the menu.
                if (elapsedTime > lastGrowthTime + 14400) {
                    queueBoxText(getString(100));
                    addOwnedItem(108);
                    sceneState = 0;
                    break;
                }
                if (checkTimeout(entry)) {
                    stagetState = 391;
                    ammoCount = 0;
                    sceneState = 4;
                } else {
                    // With only one command left there is nothing to choose, so the visit closes.
                    if (commandList.length <= 1) {
                        sceneState = 0;
                        break;
                    }
                    sceneState = 2;
                }

                cameraPos[0] = currentSpawn[0] + cellWidth * 2;
                cameraPos[1] = currentSpawn[1];
                cameraPos[3] = 2;
                cameraPos[6] = 0;

                // The camera centres between the player and the spot two cells to the right, then
                // shifts up by the height of frame 453.
                cameraX = (cameraPos[0] + currentSpawn[0]) / 2;
                cameraY = (cameraPos[1] + currentSpawn[1]) / 2
                        - frameHeight(453);
                break;
            case 2:
                if (autoPlay) {
                    launchMinigame(2, 0, 0);
                }
                shownCommands = commandList;
                break;
            case 3:
                if (isMoveStep(nextStep)) {
                    moveSprite(cameraPos, moveSpeed);
                    buildCommandList(keyRange);
                } else if (isSpecialStep(nextStep)) {
                    openItemDialog();
                } else {
                    startStep(nextStep);
                }
                if (!slotPending) {
                    sceneState = 2;
                    break;
                }
                activeScene = 6;
                sceneState = 1;
                break;
            case 4:
                animFrame = 0;
                sceneState++;
                break;
            case 5:
            case 6:
            case 7:
                animFrame++;
                // Steps 5, 6 and 7 each last one full pass of tileFrames[8][0] and then advance to
                // the next step.
                if (animFrame >= tileFrames[8][0].length) {
                    animFrame = 0;
                    sceneState++;
                    if (sceneState == 7) {
                        // ammoCount 3 is the item path: one item is used, the entry's counter goes
                        // up and the stat rises by 30. If no item is left, the scene falls back to
                        // the menu.
                        if (ammoCount == 3) {
                            int item = entries[entry][4];
                            if (itemCounts[item] > 0) {
                                consumeItem(item, -1);
                                entries[entry][10]++;
                                queueBoxText(formatString(getString(127), (Object) getString(itemInfo[item][0])));
                                raiseEntryStat(entry, 30);
                                ammoCount = 0;
                            } else {
                                queueBoxText(formatString(getString(126), (Object) getString(itemInfo[item][0])));
                                sceneState = 2;
                            }
                            updateDialog(0);
                        }
                        // Tile ids 428 onwards are picked by outcome: ammoCount 0 gives 428 and 2
                        // gives 430.
                        stagetState = ammoCount + 428;
                        break;
                    }
                    // On reaching step 8, outcomes 0 and 1 get their own animation, 8 or 9. Any
                    // other outcome returns to the menu at once.
                    if (sceneState == 8) {
                        if (ammoCount == 0) {
                            stagetState = 8;
                            break;
                        }
                        if (ammoCount == 1) {
                            stagetState = 9;
                            break;
                        }
                        sceneState = 2;
                    }
                }
                break;
            case 8:
                animFrame++;
                if (animFrame >= tileFrames[stagetState][0].length) {
                    // The bonus is looked up by ammoCount, so ammoCount has to stay within the
                    // length of outcomeBonus.
                    raiseEntryStat(entry, outcomeBonus[ammoCount]);
                    buildCommandList(keyRange);
                    sceneState = 2;
                }
                break;
            default:
                break;
        }
        if (sceneState != 0) {
            return true;
        }
        return false;
    }

    public final void drawMenuState(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 366);
                break;
            case 2:
                if (msgBoxOpen) {
                    break;
                }

                ((Graphics) g).translate(-(((Graphics) g).getTranslateX()),
                        -(((Graphics) g).getTranslateY()));
                drawList(
                        g,
                        25,
                        84,
                        190,
                        225);
                drawTitles(g,
                        getString(13),
                        getString(8));
                break;
            case 5:
                drawCursor(g, cameraPos);
                break;
            case 6:
                drawCursor(g, currentSpawn);
                if (ammoCount == 1) {
                    drawImage(g, 375,
                            currentSpawn[0],
                            currentSpawn[1]);
                }
                break;
            case 7:
                drawCursor(g, cameraPos);
                drawCursor(g, currentSpawn);
                break;
            case 8:
                drawTileAnim(
                        g,
                        cameraPos,
                        stagetState,
                        animFrame);
                drawTileAnim(
                        g,
                        currentSpawn,
                        stagetState,
                        animFrame);
                break;
            case 9:
                ((Graphics) g).translate(-(((Graphics) g).getTranslateX()),
                        -(((Graphics) g).getTranslateY()));
                drawUpgradeDetail(g);
                break;
            default:
                break;
        }
        if (9 != sceneState) {
            ((Graphics) g).translate(-(((Graphics) g).getTranslateX()),
                    -(((Graphics) g).getTranslateY()));
            drawBottomPanel(g);
        }
    }

    /**
     * Keys 8 and 9 act as back. From the detail view (step 9) they return to the menu; from the
     * menu they close the visit.
     */
    public final boolean handleMenuKey(int key) {
        if (sceneState == 9) {
            if (key != 8 && key != 9) {
                return handleDetailKey(key);
            }
            closeDetail();
            sceneState = 2;
            return true;
        }
        if (sceneState != 2) {
            return false;
        }
        if (key != 8 && key != 9) {
            return handleCommand(commandForKey(key));
        }
        sceneState = 0;
        return true;
    }

    public final boolean handleCommand(int action) {
        boolean var = true;
        int dialogId = -1;
        switch (action) {
            case 125:
                sceneState = 0;
                break;
            case 124:
                sceneState = 9;
                addOwnedItem(96);
                resetSelection();
                break;
            case 123:
                // The spawn is put back after a possible launch, so the rebuilt command list still
                // refers to this visit's entry.
                short pfb = findPlayableMinigame(currentSpawn[4]);
                int[] photoInfo = currentSpawn;
                if (pfb != -1) {
                    launchMinigame(pfb, -1, 0);
                }

                currentSpawn = photoInfo;
                buildCommandList(keyRange);
                break;
            case 122:
                sceneState = 3;
                break;
            case 121:
                stagetState = 394;
                ammoCount = 3;
                sceneState = 4;
                break;
            case 120:
                stagetState = 379;
                ammoCount = checkActionResult(stagetState);
                sceneState = 4;
                break;
            case 119:
                // Picks a random animation id from buttonCodes; its outcome is then decided by
                // checkActionResult.
                dialogId = buttonCodes[randomBelow(buttonCodes.length)];
                stagetState = dialogId;
                ammoCount = checkActionResult(stagetState);
                sceneState = 4;
                break;
            case 118:
                entries[indexOfEntry(currentSpawn[4])][9] = 1;
                dialogId = 93;
                queueBoxText(getString(dialogId));
                buildCommandList(keyRange);
                break;
            default:
                var = false;
        }

        return var;
    }

    /**
     * Filters the given commands against the current entry and story progress, then resets the
     * menu cursor. Call it again whenever any of these conditions may have changed.
     */
    public final void buildCommandList(int[] optionList) {
        commandList = optionList;
        if (3 == currentSpawn[4]) {
            commandList = removeValue(commandList, 119);
            commandList = removeValue(commandList, 120);
        }
        int prefabIndex = indexOfEntry(currentSpawn[4]);
        // Command 120 needs the entry stat at 85 or above.
        if (entries[prefabIndex][5] < 85) {
            commandList = removeValue(commandList, 120);
        }
        if (!isEntryReady(prefabIndex)) {
            commandList = removeValue(commandList, 121);
        }
        if (-1 == nextStep || isStepCompleted(nextStep)) {
            commandList = removeValue(commandList, 122);
        }
        if (-1 == findPlayableMinigame(currentSpawn[4])) {
            commandList = removeValue(commandList, 123);
        }
        if (1 != currentSpawn[4]
                || !isStepCompleted(6)) {
            commandList = removeValue(commandList, 124);
        }
        // Command 118 is offered only after step 23 has been seen, and only once per entry,
        // because handleCommand sets [9] to 1.
        if (!isStepSeen(23) || 0 != entries[prefabIndex][9]) {
            commandList = removeValue(commandList, 118);
        }

        menuState = 0;
        commandChoice = 0;
        choice = 0;
    }

    public final void openItemDialog() {
        switch (currentSpawn[4]) {
            case 5:
                completeStep(28);
                break;
            case 4:
                completeStep(29);
                break;
            case 2:
                completeStep(27);
                break;
            case 1:
                completeStep(26);
                break;
            default:
                break;
        }
    }

    /**
     * Only marks the object when a story step is pending and not yet seen, and the object is not
     * in state 4.
     */
    public final void activateObject(int index) {
        if (-1 != nextStep && !isStepSeen(nextStep) && 4 != objectStates[index]) {
            objectStates[index] = 1;
            onObjectActivated(index);
        }
    }

    public final int checkActionResult(int tileId) {
        // Returns 0 when the entry prefers this action, otherwise 1 or 2 with even odds.
        if (prefersAction(indexOfEntry(currentSpawn[4]), tileId)) {
            return 0;
        }
        if (0 == randomBelow(2)) {
            return 1;
        }
        return 2;
    }

    public final void drawCursor(Graphics g, int[] spawnData) {
        drawImage(g, 432,
                spawnData[0],
                spawnData[1] - 70);
        drawImage(g, stagetState,
                spawnData[0] - 1,
                spawnData[1] - 70);
    }

    /**
     * This always returns false; flag only decides whether a target or minigame took over. When
     * nothing did, the action is applied directly and the scene ends.
     */
    public final boolean updateTargeting(int delta) {
        boolean flag = false;
        switch (sceneState) {
            case 1:
                if (hasCardRoom(stateDelayTimer)) {
                    switch (stateDelayTimer) {
                        case 2:
                        case 1:
                            flag = selectNearestTarget(delta);
                            if (!flag) {
                                // A vibration signals that no card target was found.
                                vibrate(400);
                            }
                            break;
                        case 3:
                            launchMinigame(0, 0, 0);
                            flag = true;
                            break;
                    }
                }

                if (!flag) {
                    useAction(stateDelayTimer);
                    setCurrentScene(-1);
                }
        }
        return false;
    }

    public final void drawStartScreen(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 364);
                break;
        }
    }

    public final void useAction(int item) {
        int range = 1;
        switch (item) {
            case 1:
                range = 4;
                break;
        }
        markTilesAround(item, range);
    }

    /**
     * Applies an item around the cursor cell. Nothing changes unless consumeItem accepts the
     * amount. Region ids are signed, and a touched cell of the cursor's own region has its id
     * negated, so touching it twice restores the id.
     */
    public final void markTilesAround(int item, int amount) {
        if (!consumeItem(item, amount)) {
            return;
        }
        changeStat(2, -1);
        // Cursor position is converted to cell units. tileMap is indexed relative to
        // originX/originY while regionMap is absolute, hence the two offset calculations below.
        int tileX = cameraPos[0] / cellWidth;
        int tileY = cameraPos[1] / cellHeight;
        byte region = regionMap[tileY * regionWidth + tileX];
        int originTileX = originX / cellWidth;
        int originTileY = originY / cellHeight;
        // The square has radius 3 for item 3 and radius 1 for every other item; for example radius
        // 1 covers a 3x3 block.
        int radius = 3 == item ? 3 : 1;
        // cells of the player's own region are flipped, cells of other regions may get their tiles replaced
        for (int x = tileX - radius; x <= tileX + radius; x++) {
            for (int y = tileY - radius; y <= tileY + radius; y++) {
                int cell = y * regionWidth + x;
                // Cells outside the cursor's region only change for item 3, which swaps the tile
                // ids 61 to 64 for -81.
                if (regionMap[cell] != region) {
                    if (3 == item) {
                        switch (tileMap[(y - originTileY) * tileMapWidth + (x - originTileX)]) {
                            case 61:
                            case 62:
                            case 63:
                            case 64:
                                tileMap[(y - originTileY) * tileMapWidth + (x - originTileX)] = -81;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    int newTile = -1;
                    switch (item) {
                        case 0:
                        case 4:
                        case 5:
                        case 14:
                        case 15:
                            newTile = 37;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 21:
                            break;
                        // Items not listed here skip the cell entirely, so its region id keeps its
                        // sign.
                        default:
                            continue;
                    }
                    // Items 1, 2, 3 and 21 only flip the region sign and leave the tile as it is.
                    if (-1 != newTile) {
                        tileMap[(y - originTileY) * tileMapWidth + (x - originTileX)] = (byte) newTile;
                    }
                    regionMap[cell] = (byte) -regionMap[cell];
                }
            }
        }
    }

    /**
     * Picks the card nearest to the cursor by Manhattan distance and then drives it until its busy
     * bit clears. It returns true while that target is still in use.
     */
    public final boolean selectNearestTarget(int delta) {
        if (null == moveBuffer) {
            int[] spawn;
            int nearestTarget = Integer.MAX_VALUE;
            int dist = 0;
            for (int i = 0; i < cardGroups.length; i++) {
                spawn = cardGroups[i];

                // Cards whose [4] is 0 are skipped. The strict comparison keeps the earlier card
                // when two are the same distance away.
                if (0 != spawn[4]
                        && nearestTarget
                        > (dist = (Math.abs(cameraPos[0] - spawn[0])
                        + Math.abs(cameraPos[1] - spawn[1])))) {
                    moveBuffer = spawn;
                    nearestTarget = dist;
                }
            }

            if (null == moveBuffer) {
                return false;
            }

            // Flag value 4 marks the chosen card as busy. advanceAnim clearing it is what ends the
            // selection and frees moveBuffer.
            moveBuffer[5] |= 4;
        } else {
            advanceAnim(moveBuffer, delta);
            if (0 == (moveBuffer[5] & 4)) {
                moveBuffer = null;
                return false;
            }
        }
        return true;
    }

    public final boolean updateHomeState(int delta) {
        switch (sceneState) {
            case 0:
                if (selectedOption == 5) {
                    return false;
                }
                if (!hasDialog()) {
                    setCurrentDialog(getString(117)
                            + (getString(109 + selectedOption)));
                    updateDialog(0);
                }
                break;
            case 1:
                if (selectedOption == 5) {
                    activeRow = 9;
                    leftSoftLabel = getString(39);
                    columns = 43;
                    titleRowId = 6;
                    cellSize = 7;
                    openPrompt();
                    break;
                }
                setCurrentScene(-1);
                currentLevel = selectedOption;
                cScenesComplete[selectedOption] = true;
                finishUnlock();
                break;
            default:
                break;
        }
        final boolean finished
                = sceneState == 0;
        return !finished;
    }

    public final void drawEndScreen(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 367);
                break;
        }
    }

    public final boolean updateCompletion(int delta) {
        switch (sceneState) {
            case 1:
                // Time runs at 1.6 time units per delta unit, so a delta of 100 advances time by
                // 160. The scene ends once sceneTimer reaches 3000.
                advanceTime(delta * 8 * 600 / 3000);
                if (sceneTimer >= 3000) {
                    setSpriteVisible(cameraPos, true);
                    setCurrentScene(-1);
                    if (isStepUnlocked(3)) {
                        completeStep(3);
                    }
                    changeStat(2, 100);
                    changeStat(0, 75);
                    changeStat(1, -25);
                    changeStat(3, -15);
                    changeStat(4, -20);

                    bestTime = elapsedTime;
                }
                break;

        }
        return false;
    }

    public final void drawCreditsScreen(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 364);
                break;
            case 1:
                drawImage(g, 365, cameraX, cameraY);
                drawImage(g, compact ? 300 : 446, cameraX, cameraY);
                break;
        }
    }

    public final void resetCursor() {
        setSpriteVisible(cameraPos, false);
        cameraX = 199;
        cameraY = 72;
    }

    public final boolean updateRecovery(int delta) {
        switch (sceneState) {
            case 1:
                cameraPos[5] |= 2;
                // Time runs at 0.6 time units per delta unit here. Flag value 2 is set on the
                // cursor sprite only while the scene runs.
                advanceTime(delta * 3 * 600 / 3000);
                if (sceneTimer >= 3000) {
                    cameraPos[5] &= ~2;
                    setCurrentScene(-1);
                    changeStat(2, 25);
                    changeStat(0, -20);

                    bestTime = elapsedTime;
                }
                break;
        }
        return false;
    }

    public final void drawRecovery(Graphics g) {
        switch (sceneState) {
            case 1:
                drawImage(g, 365, cameraX, cameraY);
                break;
        }
    }

    public final boolean updateGrowth(int delta) {
        switch (sceneState) {
            case 1:
                // Deliberate fall-through, so step 1 goes straight into the check for step 2.
                sceneState = 2;
            case 2:
                // Growth needs 14400 time units since the last growth. Earlier, it only shows a
                // message and ends.
                if (elapsedTime < lastGrowthTime + 3600 * 4) {
                    queueBoxText(getString(294));
                    setCurrentScene(-1);
                } else {
                    setSpriteVisible(cameraPos, false);
                    cameraX = 175;
                    cameraY = 63;
                    // Time runs at 0.2 time units per delta unit during growth.
                    advanceTime(delta * 1 * 600 / 3000);
                    if (sceneTimer >= 3000) {
                        setSpriteVisible(cameraPos, true);
                        setCurrentScene(-1);
                        changeStat(2, 20);
                        changeStat(0, 30);
                        changeStat(4, 30);

                        lastGrowthTime = elapsedTime;
                    }
                }
                break;

        }
        return false;
    }

    public final void drawWaveAnimation(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 364);
                break;
            case 2:
                short[] frameArray = tileFrames[10][0];
                // The animation frame changes every 300 clock units. abs keeps the index
                // non-negative if the clock value is negative.
                int frameTileId = frameArray[(int) Math.abs(animClock / 300 % frameArray.length)];
                drawImage(g, frameTileId, cameraX, cameraY);
                break;
        }
    }

    public final boolean updateSelection(int delta) {
        switch (sceneState) {
            case 1:
                updateByKind(focusedSlot, delta);
                break;
        }
        return false;
    }

    public final void drawSelection(Graphics g) {
        switch (sceneState) {
            case 1:
                ((Graphics) g).translate(-(((Graphics) g).getTranslateX()),
                        -(((Graphics) g).getTranslateY()));
                drawByKind(focusedSlot, g);
                break;
        }
    }

    public final boolean handleSelectionKey(int key) {
        return handleSlotKey(focusedSlot, key);
    }

    public final void resetState() {
        activeScene = -1;
        sceneState = 0;
    }

    /**
     * sceneTimer only counts once a scene has left its idle step 0. setCurrentScene resets it.
     */
    public final boolean updateFrame(int delta) {
        if (sceneState > 0) {
            sceneTimer += delta;
        }
        switch (activeScene) {
            case 0:
                return updateVisit(delta);
            case 1:
                return updateTargeting(delta);
            case 2:
                return updateHomeState(delta);
            case 3:
                return updateCompletion(delta);
            case 4:
                return updateRecovery(delta);
            case 5:
                return updateGrowth(delta);
            case 6:
                return updateSelection(delta);
            case 7:
                if (!hasDialog()) {
                    setCurrentDialog(errorText);
                    updateDialog(0);
                }
                return false;
            default:
                return false;
        }
    }

    public final void drawActivity(Graphics g) {
        switch (activeScene) {
            case 0:
                drawMenuState(g);
                return;
            case 1:
                drawStartScreen(g);
                return;
            case 2:
                drawEndScreen(g);
                return;
            case 3:
                drawCreditsScreen(g);
                return;
            case 4:
                drawRecovery(g);
                return;
            case 5:
                drawWaveAnimation(g);
                return;
            case 6:
                drawSelection(g);
                break;
            default:
                break;
        }
    }

    public final boolean handleKeyPress(int key) {
        if (activeScene == -1) {
            return false;
        }
        // In the idle step, key 4 or 7 starts the scene, except for scene 7, which only shows
        // errorText. Any other key goes to the scene's own handler.
        if (!((key == 4
                || key == 7)
                && sceneState == 0
                && 7 != activeScene)) {
            switch (activeScene) {
                case 0:
                    return handleMenuKey(key);
                case 6:
                    return handleSelectionKey(key);
                default:
                    return false;
            }
        } else {
            sceneState = 1;
            startSceneSelection();
            return true;
        }
    }

    public final void startSceneSelection() {
        switch (activeScene) {
            case 3:
                resetCursor();
                break;
        }
    }

    /**
     * Switching scenes clears all per-scene data: the spawn, the pending step, the timer and the
     * error text.
     */
    public final void setCurrentScene(int activeScene) {
        this.activeScene = activeScene;
        sceneState = 0;
        currentSpawn = null;
        nextStep = -1;
        sceneTimer = 0;
        errorText = null;
        // debug text, the result is not used
        new StringBuffer().append("Activity_SetCurrent: ").append(activeScene).toString();
    }

    /**
     * True while the completion or recovery animation is running.
     */
    public final boolean busyScreens() {
        return sceneState > 0
                && (activeScene == 3
                || activeScene == 4);
    }

    public final void drawStatusLine(Graphics g, short iconId) {
        if (!msgBoxOpen) {
            drawImage(g, iconId,
                    g.getClipX(),
                    g.getClipY()
                    + g.getClipHeight());
        }
    }

    public final void computeScale() {
        // The scale is the integer quotient of 289 by the font height; for example, a height of 17
        // gives 17.
        scaleFactor = 289 / getFontHeight(0);
    }

    public final void resetAll() {
        resetMessageBox();
    }

    public final void resetMessageBox() {
        displayLines = null;
        msgBoxOpen = false;
        boxTimer = 0;
        boxTimeout = 0;
        lines.removeAllElements();
        hasQueuedEvent = false;
    }

    public final void clearMessages() {
        ownedIds.removeAllElements();
    }
}
