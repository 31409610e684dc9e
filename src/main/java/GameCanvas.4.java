import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * El canvas del juego: minijuegos, menus y guardado de partida.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[] tempValues = new int[5];
    public static int[] savedValues = new int[5];
    public static int sharedCount;
    public static int sharedIndex;
    public static int sharedState;
    public static short[] spriteTable;
    public static short[] spriteSizes;
    public String[] textLines;
    public short[] introFrames;
    public short[] backgroundFrames;
    public int variantIndex;
    public boolean initialized;
    public Image[] images = new Image[1];
    public Object[] resources = new Object[4];
    public boolean pendingFlag;
    public Player[] players;
    public int tick;
    public int frameCount;
    public int timerValue;
    public int delay;
    public int pressedKey;
    public int releasedKey;
    public Image offscreen;
    public String message;
    public boolean compact;
    public int scrollX;
    public int scrollY;
    public int targetX;
    public int targetY;
    public int speed;
    public int[] slotValues;
    public int[][] layout;
    public int[] flagsList;
    public boolean bonusPending = false;
    public int rowIndex;
    public int columnIndex;
    public int[][] entries;
    public int[] entryStates;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int distance;
    public Vector eventQueue;
    public int moveX;
    public int moveY;
    public int moveStep;
    public int moveTimer;
    public int moveLimit;
    public static final int[][] buttonPositions;
    public static int[][] buttonRects;
    public int currentAction;
    public int currentKind;
    public int kills;
    public int bonusCount;
    public int maxHealth;
    public int maxEnergy;
    public boolean[] answerFlags = {
        false, false, false
    };
    public int cycle;
    public int fadeAlpha;
    public int accum;
    public static int[] sequence;
    public static final int[][] animTable;
    public static int[][] levelTable;
    public static int[] levelParams;
    public int columnCount;
    public int[] frameTimes;
    public int exitX;
    public int buildingCount;
    public int buildingLimit;
    public int beatTimer;
    public int idleTimer;
    public int[] offsets;
    public int animFrame2;
    public boolean finished;
    public int[][] minigames;
    public int[][] minigameRequirements;
    public int[] minigameWins;
    public boolean minigameActive = false;
    public boolean hasSavedGame = false;
    public int introTime;
    public static int[] mainMenuItems;
    public int[] menuItems;
    public int menuSelection;
    public int menuTop;
    public int menuBottom;
    public int lastChoice;
    public int lastTop;
    public String screenTitle;
    public int[] savedMenuItems;
    public int savedSelection;
    public int savedTop;
    public int savedBottom;
    public String screenText;
    public int appState;
    public static int[] optionIds;
    public StringBuffer inputBuffer;
    public long lastKeyTime;
    public char lastChar;
    public int confirmTextId;
    public int confirmOkId;
    public int confirmCancelId;
    public short storedValue;
    public int savedPosition;
    public int[][] cardGroups;
    public int[] targetPos;
    public int[] cameraPos;
    public static int[] directions;
    public int gamePhase;
    public int[] destination;
    public static final int[] speedTable;
    public static final int[] stepTable;
    public static final int[] delayTable;
    public int pathStep;
    public int[] pathBuffer;
    public int currentMinigame;
    public boolean boxOpen;
    public boolean menuConfirmed;
    public int[][] grid;
    public int cameraX;
    public int cameraY;
    public int halfViewW = 120;
    public int halfViewH = 160;
    public static int licenseState;
    public boolean enabled = true;
    public int ambientLevel = 100;

    public final void resetCounters() {
        maxHealth = 0;
        maxEnergy = 0;
    }

    public final void resetFlags() {
        answerFlags[0] = false; // left
        answerFlags[1] = true; // middle
        answerFlags[2] = false; // right
        kills = 0;
    }

    // Elige otra ronda distinta de la actual e intercambia las dos posiciones vecinas
    public final void advanceRound() {
        int kind;
        // Draws again until the result differs from currentKind, so the same round never repeats
        // twice running; it needs at least two kinds to end.
        while ((kind = randomBelow(3)) == currentKind) {
        }
        currentKind = kind;
        currentAction = buttonRects[currentKind][0];
        applyAction(currentAction);
        // Neighbours of column buttonRects[kind][3] wrap around the three answer flags: column 0
        // swaps 2 and 1, column 2 swaps 1 and 0.
        int left = buttonRects[currentKind][3] - 1;
        int right = buttonRects[currentKind][3] + 1;
        if (left < 0) {
            left = 2;
        }
        if (right >= 3) {
            right = 0;
        }
        boolean swapped = answerFlags[left];
        answerFlags[left] = answerFlags[right];
        answerFlags[right] = swapped;
        kills++;
    }

    public final void drawSlotIcon(Graphics graphics, int index) {
        drawFrame(graphics, 538, buttonPositions[index][0], buttonPositions[index][1]);
    }

    public final void drawCounterPanel(Graphics graphics) {
        // Scroll progress from 0 to 25 pixels as accum goes from 0 to fadeAlpha; fadeAlpha must
        // not be zero.
        int offset = (25 * accum) / fadeAlpha;
        int current;
        int next = (current = cycle % sequence.length) + 1;
        if (next >= sequence.length) {
            next = 0;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip shows only the window over the counter, so the current and next frames, 25
        // pixels apart, slide through it.
        graphics.clipRect(93, 100, 49, 28);
        drawFrame(graphics, 505 + current, 117, 112 - offset);
        drawFrame(graphics, 505 + next, 117, 137 - offset);
        // Restoring the saved clip keeps later drawing from being cut to the counter window.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final boolean hasKind(int kind) {
        for (int index = 0; index < entries.length; index++) {
            if (entries[index][4] == kind) {
                return true;
            }
        }
        return false;
    }

    public final boolean canPlayKind(int kind) {
        for (int index = 0; index < entries.length; index++) {
            if (entries[index][4] == kind && isEntryReady(index) && slotValues[kind] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index whose kind is on an entry and playable; kinds with no entry are only
     * kept as random fallbacks.
     */
    public final int pickAvailableSlot() {
        Vector candidates = new Vector();
        for (int index = 0; index < sequence.length; index++) {
            int kind = sequence[index];
            if (hasKind(kind)) {
                if (canPlayKind(kind)) {
                    return index;
                }
            } else {
                candidates.addElement(new Integer(index));
            }
        }
        // If every kind has an entry but none can be played, the candidate list is empty and
        // randomBelow gets 0.
        return ((Integer) candidates.elementAt(randomBelow(candidates.size()))).intValue();
    }

    public final void readItemTable(DataInputStream dis) throws IOException {
        // Each row is an int code, which is skipped, followed by six ints.
        levelTable = new int[dis.readShort()][6];
        for (int row = 0; row < levelTable.length; row++) {
            dis.readInt(); // code (unused)
            for (int column = 0; column < 6; column++) {
                levelTable[row][column] = dis.readInt();
            }
        }
    }

    public final void startMinigame(int level, int seconds) {
        retainImage(13);
        // Levels past the end of the table reuse the last row, so wins can keep rising without
        // going out of bounds.
        levelParams = levelTable[Math.min(level, levelTable.length - 1)];
        // Pixels a slot stays in focus: levelParams[2] ms of focus scaled to 32 pixels per
        // levelParams[1] ms of slot, e.g. 250 * 32 / 500 = 16.
        columnCount = (levelParams[2] * 32) / levelParams[1];
        if (seconds <= 0) {
            // With no time given, the limit is levelParams[5] slots of levelParams[1] ms each;
            // buildSlots divides it back to get the slot count.
            buildingLimit = levelParams[5] * levelParams[1];
        } else {
            buildingLimit = seconds * 1000;
        }
        buildSlots();
        // Starting at -3000 ms gives three seconds before exitX turns non-negative and the first
        // slot can take focus.
        buildingCount = -3000;
        exitX = (buildingCount * 32) / levelParams[1];
        animFrame2 = 50;
        finished = false;
        beatTimer = -1;
        idleTimer = -1;
        offsets = cardGroups[findTargetIndex(1)];
        setSpriteVisible(cameraPos, false);
    }

    public final void endMinigame(boolean success) {
        frameTimes = null;
        setSpriteVisible(cameraPos, true);
        finishMinigame(2, success ? 1 : 0);
        releaseImage(13);
    }

    public final void updateMinigame(int delta) {
        if (!isPlaying(2)) {
            playMusic(2);
        }
        if (finished) {
            endMinigame(animFrame2 > 0);
            return;
        }
        cameraX = (cameraPos[0] + offsets[0]) / 2;
        cameraY = (cameraPos[1] + offsets[1]) / 2;
        buildingCount += delta;
        exitX = (buildingCount * 32) / levelParams[1];
        beatTimer = findFocusSlot();
        // una casilla que sale del foco sin respuesta resta puntos
        if ((-1 == beatTimer) && (-1 != idleTimer) && (0 == slotState(idleTimer))) {
            animFrame2 -= levelParams[4];
            idleTimer = -1;
        }
        if (-1 != beatTimer) {
            idleTimer = beatTimer;
        }
        clampMeter();
    }

    public final boolean handleSlotInput(int key) {
        if (key == 7) {
            showWinMessage(2);
            return true;
        }
        if ((-1 != beatTimer) && (0 == slotState(beatTimer))) {
            int expected;
            // The low 8 bits of a slot hold the animTable row; masking out 0x300 drops the hit and
            // miss bits so an answered slot still maps to its row.
            if ((expected = animTable[frameTimes[beatTimer] & (~0x300)][0]) == key) {
                // Setting 0x100 or 0x200 makes slotState non-zero, so the check above rejects a
                // second key on the same slot.
                frameTimes[beatTimer] |= 0x100;
                animFrame2 += levelParams[3];
            } else {
                frameTimes[beatTimer] |= 0x200;
                animFrame2 -= levelParams[4];
            }
            return true;
        } else {
            return false;
        }
    }

    public final void drawMinigame(Graphics graphics) {
        graphics.translate((halfViewW - cameraX) - graphics.getTranslateX(), (halfViewH - cameraY) - graphics.getTranslateY());
        // One sprite frame every 400 ms; abs keeps the frame positive during the negative lead-in.
        int frame = Math.abs(buildingCount / 400);
        drawFrameSprite(graphics, cameraPos, compact ? 7 : 2, frame);
        // Resetting translation to zero so the HUD below draws in screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(0xccb741);
        graphics.fillRect(5, 264, 229, 28);
        drawFrame(graphics, 260, 120, 278);
        drawSlotRow(graphics);
        drawFrame(graphics, 275, 120, 278);
        drawFrame(graphics, -1 == beatTimer ? 276 : 277, 120, 278);
        // barra de progreso recortada segun el marcador (0..100)
        drawClippedSprite(graphics, 120, 255, 120 - frameWidth(262) / 2, 255 - frameHeight(262) / 2, (frameWidth(262) * animFrame2) / 100, frameHeight(262), 261, 262);
        if (!boxOpen) {
            drawTitles(graphics, getString(11), null);
        }
    }

    public final void drawSlotRow(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(10, 266, 220, 24);
        for (int index = 0; index < frameTimes.length; index++) {
            int offset = 0;
            // Slot x moves left as exitX grows; the +16 centres the 32-pixel slot.
            drawFrame(graphics, animTable[frameTimes[index] & (~0x300)][1], ((120 + (index * 32)) - exitX) + 16, 278);
            if (0 != slotState(index)) {
                drawFrame(graphics, animTable[frameTimes[index] & (~0x300)][1 + slotState(index)], ((120 + (index * 32)) - exitX) + 16, 278);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // 0: sin responder, 1: acierto (bit 0x100), 2: fallo (bit 0x200)
    public final int slotState(int index) {
        // The row index is below 0x100, so shifting right by 8 leaves only the hit and miss bits;
        // a slot with both bits would give 3.
        return (frameTimes[index] >> 8);
    }

    public final void clampMeter() {
        // Reaching 100 ends the round as a win and keeps the meter at 100; the end test in
        // updateMinigame passes animFrame2 > 0 as the result.
        if (animFrame2 >= 100) {
            finished = true;
            return;
        }
        // Running out of time or meter forces the meter to 0, so endMinigame reports a loss even
        // if time ran out with points left.
        if ((buildingCount >= buildingLimit) || (animFrame2 <= 0)) {
            animFrame2 = 0;
            finished = true;
        }
    }

    public final int findFocusSlot() {
        if (exitX < 0) {
            return -1;
        }
        int index;
        // The focus slot is exitX / 32 with 32 pixels per slot; negative exitX (the -3000 ms
        // lead-in) and indexes past the last slot give -1 so input and penalties are ignored.
        if ((index = exitX / 32) >= frameTimes.length) {
            return -1;
        }
        // A slot is in focus only while the scroll sits inside a centred window columnCount pixels
        // wide; with columnCount 20 the window starts 6 pixels into the slot, and positions
        // outside it return -1.
        if ((((exitX + 2) - ((32 - columnCount) / 2)) % 32) > columnCount) {
            return -1;
        }
        return index;
    }

    public final void buildSlots() {
        // One slot per levelParams[1] ms of the limit; the integer division drops any leftover
        // time, so a limit below one slot gives an empty array.
        frameTimes = new int[buildingLimit / levelParams[1]];
        for (int index = 0; index < frameTimes.length; index++) {
            frameTimes[index] = randomBelow(levelParams[0]);
            new StringBuffer().append("ds. ").append(frameTimes[index]).toString();
        }
    }

    // Clip temporal: dibuja un sprite completo y una parte recortada encima (barras del HUD)
    public final void drawClippedSprite(Graphics graphics, int drawX, int drawY, int clipX, int clipY,
            int clipWidth, int clipHeight, int backId, int frameId) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        if (backId >= 0) {
            drawFrame(graphics, backId, drawX, drawY);
        }
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        drawFrame(graphics, frameId, drawX, drawY);
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public final void readMinigames(DataInputStream stream) throws IOException {
        // Stream order per minigame: four ints, a short pair count with that many int pairs, then
        // a table that only indices 0 and 2 read in full; the others read only a short.
        minigames = new int[stream.readShort()][4];
        minigameRequirements = new int[minigames.length][];
        minigameWins = new int[minigames.length];
        new StringBuffer().append("Minigames: ").append(minigames.length).toString();
        for (int index = 0; index < minigames.length; index++) {
            minigames[index][0] = stream.readInt();
            minigames[index][1] = stream.readInt();
            minigames[index][2] = stream.readInt();
            minigames[index][3] = stream.readInt();
            // pares (objeto, cantidad minima) necesarios para jugar
            minigameRequirements[index] = new int[stream.readShort() * 2];
            for (int pair = 0; pair < minigameRequirements[index].length; pair += 2) {
                minigameRequirements[index][pair + 0] = stream.readInt();
                minigameRequirements[index][pair + 1] = stream.readInt();
            }
            switch (index) {
                case 0:
                    readReelTable(stream);
                    break;
                case 2:
                    readItemTable(stream);
                    break;
                default:
                    {
                        stream.readShort();
                        break;
                    }
            }
        }
    }

    public final void resetMinigames() {
        resetMinigameData();
        for (int index = 0; index < minigameWins.length; index++) {
            minigameWins[index] = 0;
        }
    }

    public final void readMinigameWins(DataInputStream stream) throws IOException {
        for (int index = 0; index < minigameWins.length; index++) {
            minigameWins[index] = stream.readInt();
        }
    }

    public final void writeMinigameWins(DataOutputStream stream) throws IOException {
        for (int index = 0; index < minigameWins.length; index++) {
            stream.writeInt(minigameWins[index]);
        }
    }

    public final boolean launchMinigame(int minigame, int mode, int seconds) {
        // Mode -1 is the only one that checks requirements; other modes start even when items are
        // missing.
        if (-1 == mode && !meetsRequirements(minigame)) {
            showLockedMessage(minigame);
            return false;
        }
        prepareMinigame();
        // el nivel sube cada 5 victorias
        int level = minigameWins[minigame] / 5;
        switch (minigame) {
            case 0:
                startReelGame(level, seconds);
                break;
            case 1:
                startShellGame(seconds);
                break;
            case 2:
                startMinigame(level, seconds);
                break;
            default:
                return false;
        }
        showMinigameIntro(minigame);
        minigameActive = true;
        ambientLevel = 0;
        setSoundtrack(6);
        this.currentMinigame = minigame;
        gamePhase = 1;
        return true;
    }

    public final boolean meetsRequirements(int minigame) {
        int[] requirements = minigameRequirements[minigame];
        for (int pair = 0; pair < requirements.length; pair += 2) {
            int item;
            // Item -1 marks a requirement to skip.
            if ((item = requirements[pair + 0]) != -1 && slotValues[item] < requirements[pair + 1]) {
                return false;
            }
        }
        return true;
    }

    public final void showMinigameIntro(int minigame) {
        showDialog(minigames[minigame][2]);
    }

    public final void showWinMessage(int minigame) {
        showMessage(getString(minigames[minigame][2]));
    }

    public final void showLockedMessage(int minigame) {
        showMessage(getString(minigames[minigame][3]));
    }

    public final short findMinigame(int type) {
        // Type 3 takes the first minigame of that type even when its requirements are not met.
        int ignoreRequirements = 3 == type ? 1 : 0;
        for (short index = 0; index < minigames.length; index++) {
            if (type == minigames[index][0] && (meetsRequirements(index) || ignoreRequirements != 0)) {
                return index;
            }
        }
        return -1;
    }

    public final void finishMinigame(int minigame, int result) {
        stopMinigame();
        // Results 0 and 1 show the lose or win text; other results show nothing but, being
        // non-zero, still count as a win.
        if (1 == result || 0 == result) {
            showMessage(getString(1 == result ? 278 : 279));
        }
        if (0 != result) {
            minigameWins[minigame]++;
        }
        minigameActive = false;
        ambientLevel = 100;
        setSoundtrack(-1);
        switch (minigame) {
            case 0:
                {
                    addStat(4, 30);
                    break;
                }
            case 1:
                if (1 != result) {
                    break;
                }
                if (isQuestActive(12)) {
                    completeQuest(12);
                    break;
                }
                if (isQuestActive(19)) {
                    completeQuest(19);
                    break;
                }
                if (isQuestActive(14)) {
                    addItem(18, 1);
                    completeQuest(14);
                    break;
                }
                if (isQuestActive(22)) {
                    completeQuest(22);
                }
                break;
            case 2:
                {
                    addStat(2, -5);
                    if (1 != result) {
                        break;
                    }
                    if (isQuestActive(24)) {
                        completeQuest(24);
                    }
                    if (isQuestActive(25)) {
                        completeQuest(25);
                    }
                    if (bonusPending) {
                        bonusPending = false;
                    }
                    addStat(4, 20);
                    break;
                }
            default:
                break;
        }
        // Minigames other than 0 send the sprite back to the saved position and set up the walk to
        // the next target.
        if (minigame != 0) {
            setSoundtrack(0);
            moveSpriteTo(cameraPos, savedPosition);
            destination = cardGroups[findTargetIndex(minigame == 1 ? 3 : 1)];
            playAnimation(119);
            pathStep = 0;
            gamePhase = 7;
            setFollowMode(0);
        }
    }

    public final void updateActiveMinigame(int minigame, int delta) {
        updateTimers(false, delta);
        switch (minigame) {
            case 0:
                updateReelGame(delta);
                return;
            case 1:
                updateShellGame(delta);
                return;
            case 2:
                updateMinigame(delta);
                break;
            default:
                break;
        }
    }

    public final void drawActiveMinigame(int minigame, Graphics graphics) {
        switch (minigame) {
            case 0:
                drawReelGame(graphics);
                return;
            case 1:
                drawShellGame(graphics);
                return;
            case 2:
                drawMinigame(graphics);
                break;
            default:
                break;
        }
    }

    public final boolean handleMinigameKey(int minigame, int key) {
        switch (minigame) {
            case 0:
                return handleReelKey(key);
            case 1:
                return handleShellKey(key);
            case 2:
                return handleSlotInput(key);
            default:
                return false;
        }
    }

    public final void newGame() {
        hasSavedGame = false;
        resetPlayer();
        resetInventory();
        resetQuests();
        resetMap();
        resetEvents();
        resetSwitches();
        resetMinigames();
        resetOptions();
    }

    /**
     * Fields are read in the order saveGame writes them; changing either side breaks older saves.
     */
    public final void loadGame(DataInputStream stream) throws IOException {
        hasSavedGame = stream.readBoolean();
        readPlayer(stream);
        readInventory(stream);
        readQuests(stream);
        readMap(stream);
        readEvents(stream);
        readSwitches(stream);
        readMinigameWins(stream);
        readOptions(stream);
    }

    public final void saveGame(DataOutputStream stream) throws IOException {
        stream.writeBoolean(hasSavedGame);
        writePlayer(stream);
        writeInventory(stream);
        writeQuests(stream);
        writeMap(stream);
        writeEvents(stream);
        writeSwitches(stream);
        writeMinigameWins(stream);
        writeOptions(stream);
    }

    public final void updateWorld(int delta) {
        updatePlayer(delta);
        updateActors(delta);
        updateEffects(delta);
        updateScripts(delta);
    }

    public final boolean noSavedGame() {
        if (!hasSavedGame) {
            return true;
        }
        return false;
    }

    public final void loadMenuImages() {
        retainImage(11);
    }

    public final void releaseMenuImages() {
        releaseImage(11);
    }

    public final void advanceIntro(int delta) {
        introTime += delta;
    }

    // Cada pantalla de la intro dura 3000 ms
    public final void drawIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Screen 0 runs 0 to 2999 ms, screen 1 runs 3000 to 5999, and from 6000 ms the intro moves
        // to state 4.
        switch (introTime / 3000) {
            case 0:
                {
                    drawFrame(graphics, 558, 120, 160);
                    return;
                }
            case 1:
                {
                    drawFrame(graphics, introFrames[variantIndex], 120, 160);
                    return;
                }
            default:
                switchState(4);
                return;
        }
    }

    public final void openMainMenu() {
        menuConfirmed = false;
        retainImage(11);
        int[] items = mainMenuItems;
        if (noSavedGame()) {
            // With no save, option 30 is taken off; with licenseState 0, option 32 is taken off.
            items = removeValue(items, 30);
        }
        if (0 == licenseState) {
            items = removeValue(items, 32);
        }
        setMenu(items);
        // recupera la ultima opcion elegida
        for (int index = 0; index < menuItems.length; index++) {
            if (lastChoice == menuItems[index]) {
                menuSelection = index;
                menuTop = lastTop;
            }
        }
    }

    public final void closeMainMenu() {
        setMenu(null);
        releaseImage(11);
    }

    public final void updateMainMenu(int delta) {
        if (!isPlaying(0)) {
            playMusic(0);
        }
    }

    public final void drawMainMenu(Graphics graphics) {
        graphics.setColor(4158119);
        graphics.fillRect(0, 0, 240, 320);
        drawFrame(graphics, backgroundFrames[variantIndex], 120, 0);
        drawMenu(graphics, 25, 84, 190, 225);
        drawTitles(graphics, getString(13), null);
    }

    public final void handleMainMenuKey(int key) {
        switch (handleMenuKey(key)) {
            case 16:
                screenTitle = getString(16);
                confirmTextId = 40;
                confirmOkId = 6;
                confirmCancelId = 7;
                showScreen(9, false);
                break;
            case 18:
                showScreen(6, false);
                return;
            case 26:
                screenTitle = getString(26);
                screenText = getString(36);
                showScreen(5, false);
                return;
            case 27:
                screenTitle = getString(27);
                screenText = getString(37);
                showScreen(5, false);
                return;
            case 30:
                continueGame();
                return;
            case 31:
                if (noSavedGame()) {
                    showScreen(7, true);
                    return;
                }
                screenTitle = getString(31);
                confirmTextId = 41;
                confirmOkId = 6;
                confirmCancelId = 7;
                showScreen(9, false);
                return;
            case 32:
                if (2 != licenseState) {
                    screenTitle = getString(32);
                    screenText = getString(38);
                    showScreen(5, false);
                    return;
                }
                screenTitle = getString(32);
                confirmTextId = 44;
                confirmOkId = 6;
                confirmCancelId = 7;
                showScreen(9, false);
                return;
            default:
                break;
        }
    }

    public final void setMenu(int[] items) {
        this.menuItems = items;
        menuSelection = 0;
        menuTop = 0;
        menuBottom = 0;
    }

    public final void drawMenu(Graphics graphics, int x, int y, int width, int height) {
        if (null == menuItems) {
            return;
        }
        int rowHeight = lineHeight(0);
        int visible;
        // Rows that fit, capped at the item count; the leftover height centres the list
        // vertically.
        int usedHeight = (visible = Math.min(height / rowHeight, menuItems.length)) * rowHeight;
        menuBottom = Math.min(this.menuTop + visible, menuItems.length);
        for (int index = this.menuTop; index < menuBottom; index++) {
            drawMenuItem(graphics, getString(menuItems[index]), x, y + (height - usedHeight) / 2 + (index - this.menuTop) * rowHeight, width, rowHeight, menuSelection == index ? 4192823 : 4158375);
        }
        // flechas de desplazamiento
        if (this.menuTop > 0) {
            drawFrame(graphics, 374, x + width + frameWidth(374) / 2 + 1, y + (frameHeight(374) >> 1));
        }
        if (menuBottom < menuItems.length) {
            drawFrame(graphics, 373, x + width + frameWidth(373) / 2 + 1, y + height - (frameHeight(373) >> 1));
        }
    }

    public final void drawMenuItem(Graphics graphics, String text, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, Font.getDefaultFont().getHeight());
        drawText(graphics, text, 0, x + width / 2, y + height / 2, 3, 16777215);
    }

    public final void drawTitles(Graphics graphics, String left, String right) {
        if (null != left) {
            drawText(graphics, left, 0, 8, 316, 36, 16777215);
        }
        if (null != right) {
            drawText(graphics, right, 0, 232, 316, 40, 16777215);
        }
    }

    // Devuelve la opcion elegida, 20 para las teclas de salida o -1 si solo se movio el cursor
    public final int handleMenuKey(int key) {
        if (null == menuItems) {
            return -1;
        }
        if (0 == menuItems.length) {
            return -1;
        }
        // menuBottom is only set by drawMenu, so keys are ignored until the menu has been drawn
        // once.
        if (0 == menuBottom) {
            return -1;
        }
        if (key == 2) {
            menuSelection++;
        } else if (key == 0) {
            menuSelection--;
        } else {
            if (key == 4 || key == 7) {
                lastTop = menuTop;
                lastChoice = menuItems[menuSelection];
                return lastChoice;
            }
            if (key == 8 || key == 9 || key == 10) {
                return 20;
            }
        }
        if (menuSelection < 0) {
            menuSelection = 0;
        } else if (menuSelection > menuItems.length - 1) {
            menuSelection = menuItems.length - 1;
        }
        if (menuSelection < menuTop) {
            menuTop = menuSelection;
        }
        if (menuSelection >= menuBottom) {
            // Scrolls so the selection is the bottom visible row, keeping the window size of the
            // last draw.
            menuTop = menuSelection - (menuBottom - menuTop - 1);
        }
        return -1;
    }

    /**
     * Returns a new array without any copy of value; the input is left as it is.
     */
    public final int[] removeValue(int[] values, int value) {
        int count = 0;
        for (int index = 0; index < values.length; index++) {
            if (value != values[index]) {
                count++;
            }
        }
        int[] result = new int[count];
        int next = 0;
        for (int index = 0; index < values.length; index++) {
            if (value != values[index]) {
                result[next++] = values[index];
            }
        }
        return result;
    }

    public final void drawScreenFrame(Graphics graphics, String title) {
        graphics.setColor(4158375);
        graphics.fillRect(0, 0, 240, 320);
        if (null != title) {
            drawText(graphics, title, 0, 120, 19, 3, 16777215);
            graphics.setColor(0);
            graphics.drawLine(10, 30, 230, 30);
        }
        drawBorder(graphics, 0, 0, 240, 320);
    }

    public final void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        short tileWidth = frameWidth(377);
        short tileHeight = frameHeight(377);
        int left = x + tileHeight / 2;
        int top = y + tileHeight / 2;
        int innerWidth = width - tileHeight;
        int innerHeight = height - tileHeight;
        // Tiles run one tile past the inner width so the edges reach the corners, where frame 422
        // is drawn on top.
        for (int tileX = left; tileX < left + innerWidth + tileWidth; tileX += tileWidth) {
            drawFrame(graphics, 377, tileX, top);
            drawFrame(graphics, 377, tileX, top + innerHeight);
        }
        for (int tileY = top; tileY < top + innerHeight + tileWidth; tileY += tileWidth) {
            drawFrame(graphics, 376, left, tileY);
            drawFrame(graphics, 376, left + innerWidth, tileY);
        }
        drawFrame(graphics, 422, left, top);
        drawFrame(graphics, 422, left + innerWidth, top);
        drawFrame(graphics, 422, left, top + innerHeight);
        drawFrame(graphics, 422, left + innerWidth, top + innerHeight);
    }

    public final void saveMenuState() {
        savedMenuItems = menuItems;
        savedSelection = menuSelection;
        savedTop = menuTop;
        savedBottom = menuBottom;
    }
}
