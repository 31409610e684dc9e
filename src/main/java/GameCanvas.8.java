import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[] drawState = new int[5];
    private static final int[] TRIG_TABLE;
    public static int charOpenBrace;
    public static int charCloseBrace;
    public static int charPercent;
    public static Image[] images;
    public static short[] imageDataA;
    public static short[] imageDataB;
    public String[] strings;
    public short[] imageDataD;
    public int stringsLangIndex;
    public boolean localeSelected;
    public short[][] imageDataC = new short[1][];
    public Object[] menuListFull = new Object[4];
    public Player[] players;
    public int mapLeft;
    public int resultPrimary;
    public int tileShift;
    public int mapSize;
    public int maxRainCount;
    public int musicTimer;
    public int menuTabOffset;
    public int dialogY;
    public int tabsBounceAmplitude;
    public int resultSecondary;
    public int summaryProgress;
    public int[] collectibles;
    public int bgFrameRate;
    public int[][] questsFull;
    public int audioTimeMs;
    public int stopFramesTo;
    public int stopMusicTimer;
    public int helpStartIndex;
    public int petCount;
    public int dialogBlackout;
    public int playerXRegister;
    public int hudIconWidth;
    public int testframes;
    public int minigame_innerTimer;
    public int maxTapCount;
    public int minigame_score;
    public int powerUpTimer;
    public int activeEventIndex;
    public int eventsCount;
    public int notificationCounter;
    public int commandCount = 1;
    public int introCinematic_step;
    public int summonAnimationProgress;
    public int cameraOffsetX;
    public int cameraOffsetY;
    public int woodCount;
    public static int[] qlistitems;
    public int minigame_y;
    public int messageBoxRemaining;
    public int menuScrollX;
    public int fireFrameTimer;
    public int moneyCount;
    public int intro_step;
    public int screenState = -1;
    public int puddleCount;
    public int powerUpListCount;
    public int miniWheel_numSectors;
    public int activePanel;
    public int minigame_width;
    public String titleText;
    public int stackTop;
    public int cardTypeCount;
    public int beehive_kills_needed;
    public int powerUpsLeft;
    public int mainVerticalOffset;
    public int sleepProgress;
    public int placedItemCount;
    public int lastAlarmTimeMs = -1;
    public int cursorIndex = -1;
    public int targetScore = -1;
    public int maxTapTime = -1;
    public int minigame_lastSpawnTime;
    public int levelCompleteStep;
    public int dialogTextId;
    public int dialogFirstOption;
    public int dialogSecondOption;
    public short tileWidth;
    public short tileHeight;
    public short tilesAcross;
    public short tilesDown;
    public int questsCount;
    public int fishCount = 5;
    public int upcomingCount;
    public int[] playerState;
    public int dungeonDepth;
    public int cameraLock;
    public boolean menuOpen;
    public boolean levelLoaded;
    public boolean layersVisible;
    public boolean menuJustOpened;
    public int cameraX;
    public int cameraY;
    public int halfScreenWidth = 120;
    public int halfScreenHeight = 160;
    public int cameraYOffset;
    public boolean eventActive;
    public int[] summaryValues;
    public int[] summaryLabels;
    // Per slideshow: a list of {image index, display time} pairs
    public static final int[][][] slideshows;
    public int slideshowIndex;
    public int slideTime;
    public int slideIndex;
    public int slideImage;
    public static int moreGamesMode;
    public static String moreGamesUrl;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Display display;
    public static long lastFrameTime;
    public boolean paused;
    public boolean wasPaused;
    public boolean quitRequested;
    public boolean soundEnabled = true;
    public boolean isVibraEnabled = true;
    public boolean[] keyStates = new boolean[21];
    public int[] keyQueue = new int[8];
    public int keyQueueCount = 0;
    public int frameInterval = 100;
    public byte soundRequest = 0;

    /**
     * A pending message, popup or script step blocks world and player updates for the frame, as
     * does a nonzero cameraLock. These are checked in that order with short-circuit evaluation, so
     * at most one of them advances per frame.
     */
    public final void updateGame(int elapsed) {
        eventActive = updateMessages(elapsed) || updatePopups(elapsed) || updateScript(elapsed);
        if (!eventActive && cameraLock == 0) {
            updateObjects(elapsed);
            updatePlayer(elapsed);
            cameraX = playerState[0];
            cameraY = playerState[1] - cameraYOffset;
            // Keep the camera inside the map bounds
            cameraX = Math.max(halfScreenWidth, Math.min(tilesAcross * tileWidth - halfScreenWidth, cameraX));
            cameraY = Math.max(halfScreenHeight, Math.min(tilesDown * tileHeight - halfScreenHeight, cameraY));
        }
    }

    public final void drawGame(Graphics graphics) {
        if (levelLoaded) {
            // The current translation is subtracted first, so the result is an absolute offset
            // whatever translation the Graphics already had.
            graphics.translate(halfScreenWidth - cameraX - graphics.getTranslateX(), halfScreenHeight - cameraY - graphics.getTranslateY());
            if (layersVisible) {
                drawBackground(graphics);
                drawMapObjects(graphics);
            }
            drawCharacters(graphics);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            if (layersVisible) {
                drawHud(graphics);
            }
            drawMessages(graphics);
        }
        drawMenu(graphics);
    }

    /**
     * Keys 6 and 5 toggle their menu pages (283 and 281). Pressing one while its page is open
     * closes the menu, and pressing it while the other page is open switches pages. Other keys go
     * to menu, action and move handling in turn, and the first handler that consumes a key stops
     * the rest.
     */
    public final void handleGameKey(int key) {
        if (key == 6) {
            if (!menuOpen) {
                menuJustOpened = true;
                menuOpen = true;
                setMenuOpen(true);
                openMenuPage(283);
                return;
            }
            if (activePanel == 283) {
                setMenuOpen(false);
                return;
            }
            openMenuPage(283);
            return;
        }
        if (key == 5) {
            if (!menuOpen) {
                menuJustOpened = true;
                menuOpen = true;
                setMenuOpen(true);
                openMenuPage(281);
                return;
            }
            if (activePanel == 281) {
                setMenuOpen(false);
                return;
            }
            openMenuPage(281);
            return;
        }
        if (handleMenuInput(key)) {
            return;
        }
        if (handleActionInput(key)) {
            return;
        }
        if (handleMoveInput(key)) {
            return;
        }
    }

    public final void showGameOver(int dialogTextId) {
        // Runs only once per game
        if (0 != (playerState[5] & 2)) {
            return;
        }
        playerState[5] |= 2;
        repaintNow();
        loadGame();
        try {
            // A short pause before the dialog appears. Interruption is ignored.
            Thread.sleep(1000L);
        } catch (Exception e) {}
        screenState = 9;
        titleText = getString(64);
        this.dialogTextId = dialogTextId;
        dialogFirstOption = 6;
        dialogSecondOption = 7;
        enterDialog();
    }

    public final void initSummary() {
        int collected = 0;
        int completed = 0;
        for (int index = 0; index < collectibles.length; index++) {
            collected += isCollected(index) ? 1 : 0;
        }
        for (int index = 0; index < questsFull.length; index++) {
            // A quest counts as completed once its progress value at index 5 reaches 50.
            completed += 50 <= questsFull[index][5] ? 1 : 0;
        }
        summaryValues = new int[4];
        summaryValues[0] = resultPrimary;
        summaryValues[1] = resultSecondary;
        summaryValues[2] = collected;
        summaryValues[3] = completed;
        // String ids of the labels shown next to each value
        summaryLabels = new int[]{68, 69, 70, 71};
    }

    public final void releaseSummary() {
        freeResources();
        summaryValues = null;
        summaryLabels = null;
    }

    public final void drawSummary(Graphics graphics) {
        drawTitle(graphics, titleText);
        int height = Font.getDefaultFont().getHeight();
        graphics.translate(0, 10);
        drawText(graphics, getString(72), 0, 120, 36, 33, 16777215);
        drawBar(graphics, 15, 41, 207, summaryProgress);
        for (int row = 0; row < summaryLabels.length; row++) {
            int y = 47 + row * height;
            drawText(graphics, getString(summaryLabels[row]), 0, 12, y, 20, 16777215);
            drawText(graphics, new Integer(summaryValues[row]).toString(), 0, 209, y, 24, 16777215);
        }
        graphics.translate(0, -10);
        drawSoftkeys(graphics, getString(3), null);
    }

    public final void handleSummaryKey(int key) {
        if (4 == key || 7 == key) {
            changeScreen(4, false);
        }
    }

    public final void startSlideshow() {
        slideTime = 0;
        slideIndex = 0;
        slideImage = -1;
        updateSlideshow(0);
        if (0 == slideshowIndex) {
            playSound(3);
            return;
        }
        if (1 == slideshowIndex) {
            playSound(5);
        }
    }

    public final void stopSlideshow() {
        if (-1 != slideImage) {
            unloadImage(slideImage);
        }
    }

    /**
     * Slides advance by display time, and leftover time carries into the next slide. An image is
     * unloaded and loaded only when the index actually changes, and -1 means a blank slide. After
     * the last slide, the action depends on the slideshow. Index 2 returns through finishCutscene.
     * Any other index past the end keeps accumulating time and does nothing.
     */
    public final void updateSlideshow(int elapsed) {
        if (slideIndex < slideshows[slideshowIndex].length) {
            if (slideshows[slideshowIndex][slideIndex][0] != slideImage) {
                if (-1 != slideImage) {
                    unloadImage(slideImage);
                }
                slideImage = slideshows[slideshowIndex][slideIndex][0];
                if (-1 != slideImage) {
                    loadImage(slideImage);
                }
            }
            if (slideTime >= slideshows[slideshowIndex][slideIndex][1]) {
                slideTime -= slideshows[slideshowIndex][slideIndex][1];
                slideIndex++;
            }
        } else {
            switch (slideshowIndex) {
                case 0:
                    repaintNow();
                    startNewGame();
                    return;
                case 1:
                    titleText = getString(34);
                    setScreen(12);
                    return;
                case 2:
                    finishCutscene();
                    return;
                default:
                    break;
            }
        }
        slideTime += elapsed;
    }

    public final void drawSlideshow(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (-1 == slideImage) {
            return;
        }
        graphics.drawImage(images[slideImage], 120, 160, 3);
        if (1 != slideshowIndex) {
            drawSoftkeys(graphics, null, getString(15));
        }
    }

    public final void handleSlideshowKey(int key) {
        if (1 == slideshowIndex) {
            return;
        }
        // Skip the current slideshow
        if (key == 8 || key == 9 || key == 10) {
            // MAX_VALUE makes the next update treat the current slide as finished. The carried
            // remainder then skips the following slides too, one per frame. Slideshow 1 cannot be
            // skipped.
            slideTime = Integer.MAX_VALUE;
        }
    }

    public final void startCutscene() {
        slideshowIndex = 2;
        startSlideshow();
        // This is set after startSlideshow, which otherwise runs with the previous state still
        // active.
        screenState = 13;
    }

    public final void finishCutscene() {
        stopSlideshow();
        screenState = 10;
        triggerScript(103);
    }

    public final void enterScreen(int screen) {
        switch (screen) {
            case 3:
                enterSplash();
                return;
            case 4:
                enterMainMenu();
                return;
            case 5:
                enterOptions();
                return;
            case 6:
                enterHelp();
                return;
            case 7:
                enterAbout();
                return;
            case 8:
                enterStory();
                return;
            case 9:
                enterDialog();
                return;
            case 10:
                enterGame();
                return;
            case 12:
                initSummary();
                return;
            case 13:
                startSlideshow();
                break;
            default:
                break;
        }
    }

    public final void leaveScreen(int screen) {
        switch (screen) {
            case 3:
                exitSplash();
                return;
            case 4:
                exitMainMenu();
                return;
            case 5:
                exitOptions();
                return;
            case 6:
                exitHelp();
                return;
            case 7:
                exitAbout();
                return;
            case 8:
                exitStory();
                return;
            case 9:
                exitDialog();
                return;
            case 10:
                exitGame();
                return;
            case 12:
                releaseSummary();
                return;
            case 13:
                stopSlideshow();
                break;
            default:
                break;
        }
    }

    public final void update(int elapsed) {
        switch (screenState) {
            case 3:
                updateSplash(elapsed);
                return;
            case 4:
                updateMainMenu(elapsed);
                return;
            case 8:
                updateStory(elapsed);
                return;
            case 10:
                updateGame(elapsed);
                return;
            case 13:
                updateSlideshow(elapsed);
                break;
            default:
                break;
        }
    }

    /**
     * States 0 and 11 draw only the centered message box, state 1 draws it over black, and all
     * other states return before reaching it.
     */
    public final void draw(Graphics graphics) {
        switch (screenState) {
            case 0:
            case 11:
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                break;
            case 2:
                drawLanguageMenu(graphics);
                return;
            case 3:
                drawSplash(graphics);
                return;
            case 4:
                drawMainMenu(graphics);
                return;
            case 5:
                drawOptions(graphics);
                return;
            case 6:
                drawHelp(graphics);
                return;
            case 7:
                drawAbout(graphics);
                return;
            case 8:
                drawStory(graphics);
                return;
            case 9:
                drawDialog(graphics);
                return;
            case 10:
                drawGame(graphics);
                return;
            case 12:
                drawSummary(graphics);
                return;
            case 13:
                drawSlideshow(graphics);
            default:
                return;
        }
        // Centered message box
        String text = getString(2);
        int boxHeight = fontHeight(0) * 2;
        // The padding equals the box height, so the rounded ends, with arc equal to the height,
        // stay clear of the text.
        int boxWidth = textWidth(0, text) + boxHeight;
        graphics.setColor(0);
        graphics.fillRoundRect((240 - boxWidth) / 2, (320 - boxHeight) / 2, boxWidth, boxHeight, boxHeight, boxHeight);
        drawText(graphics, text, 0, 120, 160, 3, 16777215);
    }

    public final void handleKey(int key) {
        switch (screenState) {
            case 2:
                handleLanguageKey(key);
                return;
            case 3:
                return;
            case 4:
                handleMainMenuKey(key);
                return;
            case 5:
                handleOptionsKey(key);
                return;
            case 6:
                handleHelpKey(key);
                return;
            case 7:
                handleAboutKey(key);
                return;
            case 8:
                handleStoryKey(key);
                return;
            case 9:
                handleDialogKey(key);
                return;
            case 10:
                handleGameKey(key);
                return;
            case 12:
                handleSummaryKey(key);
                return;
            case 13:
                handleSlideshowKey(key);
                break;
            default:
                break;
        }
    }

    public final void requestMenu(boolean open) {
        switch (screenState) {
            case 10:
            case 11:
                {
                    setMenuOpen(open);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * screenState is set to 0 while the old screen is left and the new one entered. Any repaint in
     * between draws nothing, because case 0 in draw breaks without drawing, and input goes
     * nowhere. The new state is assigned only after enterScreen, so enter code that reads
     * screenState sees 0. The exception is code that sets it itself, such as startCutscene, which
     * is then overwritten.
     */
    public final void changeScreen(int screenState, boolean repaint) {
        int previous = this.screenState;
        this.screenState = 0;
        if (repaint) {
            repaintNow();
        }
        leaveScreen(previous);
        enterScreen(screenState);
        this.screenState = screenState;
    }

    public final void setScreen(int screen) {
        changeScreen(screen, false);
    }

    // Repaints once as the given screen, then restores the current one
    public final void paintState(int screenState) {
        int previous = this.screenState;
        this.screenState = screenState;
        repaintNow();
        this.screenState = previous;
    }

    public final void showLoading() {
        paintState(0);
    }

    /**
     * The MoreGames_Impl property selects the mode: 0 is off, 1 is static, and 2 is a WAP link. If
     * the property is absent, the existing values stay unchanged. "wap" without a non-blank URI
     * falls back to off, while "wapstatic" falls back to static.
     */
    public final void readMoreGamesConfig() {
        String impl = midlet.getAppProperty("MoreGames_Impl");
        String wapUri = midlet.getAppProperty("MoreGames_WAP_URI");
        if (impl == null) {
            return;
        }
        String mode;
        if (!(mode = impl.toLowerCase().trim()).equals("static") && !mode.equals("wap") && !mode.equals("wapstatic")) {
            moreGamesMode = 0;
            moreGamesUrl = null;
            return;
        }
        if (mode.equals("wap")) {
            if (wapUri != null && !wapUri.trim().equals("")) {
                moreGamesMode = 2;
                moreGamesUrl = wapUri.trim();
                return;
            }
            moreGamesMode = 0;
            moreGamesUrl = null;
            return;
        }
        if (mode.equals("wapstatic")) {
            if (wapUri != null && !wapUri.trim().equals("")) {
                moreGamesMode = 2;
                moreGamesUrl = wapUri.trim();
                return;
            }
            moreGamesMode = 1;
            moreGamesUrl = null;
            return;
        }
        if (mode.equals("static")) {
            moreGamesMode = 1;
            moreGamesUrl = null;
        }
    }

    public final void vibrate(int duration) {
        if (isVibraEnabled) {
            display.vibrate(duration);
        }
    }

    public GameCanvas(MIDlet app) {
        setFullScreenMode(true);
        instance = this;
        midlet = app;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    /**
     * Sections of /bin.all are read in this exact order from one stream, so the order must match
     * the file layout. The screen switches to the loading state after strings and fonts load,
     * because its message box needs both.
     */
    public final void init() throws IOException {
        loadSettings();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        readStringTable(stream);
        readFontData(stream);
        setScreen(1);
        repaintNow();
        readImageTable(stream);
        readTileData(stream);
        readMapData(stream);
        readObjectData(stream);
        readAnimationData(stream);
        readCharacterData(stream);
        readItemData(stream);
        readQuestData(stream);
        readScriptData(stream);
        stream.close();
        System.gc();
        probeMemory();
        resetGameData();
        loadGame();
        lastFrameTime = System.currentTimeMillis();
        readMoreGamesConfig();
        loadImage(15);
        titleText = null;
        dialogTextId = 47;
        dialogFirstOption = 6;
        dialogSecondOption = 7;
        changeScreen(9, false);
    }

    public final void onExit() {
        saveGame();
    }

    /**
     * Once quitting has started, pause changes are ignored so the loop can finish and save.
     */
    public final void setPaused(boolean paused) {
        if (quitRequested) {
            return;
        }
        this.paused = paused;
        if (this.paused) {
            requestMenu(true);
        }
    }

    public final void pauseGame() {
        setAudioActive(false);
        clearKeys();
    }

    public final void resumeGame() {
        setAudioActive(true);
        lastFrameTime = System.currentTimeMillis();
    }

    public final void runLoop() {
        run();
    }

    public final void requestQuit() {
        eventActive = false;
        quitRequested = true;
        onExit();
    }

    /**
     * Main loop. A change in the paused flag is acted on here, on the loop thread, instead of in
     * hideNotify or showNotify. While paused, lastFrameTime is kept current so the first frame
     * after resuming does not get a huge elapsed time.
     */
    public final void run() {
        loadGame();
        while (!quitRequested) {
            if (paused != wasPaused) {
                if (paused) {
                    pauseGame();
                } else {
                    resumeGame();
                }
                wasPaused = paused;
            }
            if (paused) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {}
                lastFrameTime = System.currentTimeMillis();
                continue;
            }
            int i = 0;
            int elapsed;
            // Wait until a full frame interval has passed
            do {
                Thread.yield();
            } while ((elapsed = (int) (System.currentTimeMillis() - lastFrameTime)) < frameInterval);
            lastFrameTime += (long) elapsed;
            // Input is applied after the update and before the repaint. A key pressed mid-frame
            // therefore affects drawing in the same frame but game logic only in the next one.
            update(elapsed);
            processKeys();
            repaintNow();
        }
        onExit();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        draw(graphics);
    }

    public final void hideNotify() {
        setPaused(true);
        clearKeys();
    }

    public final void showNotify() {
        setPaused(false);
    }

    public final void keyPressed(int keyCode) {
        int key = mapKeyCode(keyCode);
        if (-1 == key) {
            return;
        }
        keyStates[key] = true;
        // At most 8 presses are queued per frame, and extras are dropped. keyStates still records
        // them as held.
        if (keyQueueCount < keyQueue.length) {
            keyQueue[keyQueueCount++] = key;
        }
    }

    public final void keyReleased(int keyCode) {
        int key = mapKeyCode(keyCode);
        if (-1 == key) {
            return;
        }
        keyStates[key] = false;
    }

    public final void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
    }

    /**
     * Queued keys are dispatched in press order and then the queue is emptied. The queue is filled
     * from the event thread, so a key arriving during this loop can be lost when the count resets.
     */
    public final void processKeys() {
        for (int i = 0; i < keyQueueCount; i++) {
            handleKey(keyQueue[i]);
        }
        keyQueueCount = 0;
    }

    public final void repaintNow() {
        if (soundRequest > 0 && soundEnabled) {
            playSound(1);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Reads the saved game from record store "simscastaway". A missing store or record leaves the
     * current state untouched. A save whose first byte is not 12 is skipped without resetting
     * anything. Only a read that throws calls resetGameData, so a half-read save never stays
     * applied.
     */
    public final void loadGame() {
        DataInputStream stream = loadFromRMS("simscastaway");
        if (null == stream) {
            return;
        }
        try {
            // Version byte of the saved game
            if (12 == stream.readByte()) {
                readGameState(stream);
            }
            stream.close();
            return;
        } catch (Exception e) {
            Exception error = e;
            e.toString();
            resetGameData();
            return;
        }
    }

    /**
     * Any failure while writing or storing is swallowed, so the previous record may already be
     * gone if saveToRMS failed after deleting the store.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte(12);
            writeGameState(out);
            saveToRMS("simscastaway", buffer);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The settings layout is one byte for the language index, then one boolean for vibration, and
     * it must stay in step with saveSettings. A short or corrupt record keeps any value read
     * before the failure.
     */
    public final void loadSettings() {
        DataInputStream stream = loadFromRMS("simscastaway_s");
        if (null == stream) {
            return;
        }
        try {
            stringsLangIndex = stream.readByte();
            isVibraEnabled = stream.readBoolean();
            stream.close();
        } catch (Exception e) {}
        new StringBuffer().append("LoadSettings: m_stringsLangIndex = ").append(stringsLangIndex).toString();
        new StringBuffer().append("LoadSettings: m_IsVibraEnabled   = ").append(isVibraEnabled).toString();
    }

    public final void saveSettings() {
        new StringBuffer().append("SaveSettings: m_stringsLangIndex = ").append(stringsLangIndex).toString();
        new StringBuffer().append("SaveSettings: m_IsVibraEnabled   = ").append(isVibraEnabled).toString();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte((byte) stringsLangIndex);
            out.writeBoolean(isVibraEnabled);
            saveToRMS("simscastaway_s", buffer);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns null when the store cannot be opened or has no record 1. Callers treat null as
     * "nothing saved". The whole record is read into memory before the store is closed, so the
     * returned stream no longer depends on the store.
     */
    public final DataInputStream loadFromRMS(String name) {
        new StringBuffer().append("LoadFromRMS: ").append(name).toString();
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = null;
            try {
                data = store.getRecord(1);
            } catch (Exception e) {}
            store.closeRecordStore();
            if (null == data) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public final void saveToRMS(String name, ByteArrayOutputStream stream) {
        new StringBuffer().append("SaveToRMS: ").append(name).toString();
        try {
            byte[] data = stream.toByteArray();
            // The store is deleted and recreated so the single record always ends up with record
            // id 1, which is the id loadFromRMS reads.
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {}
            RecordStore store;
            (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Probes the heap by allocating ever closer to the largest block that fits
    public static final void probeMemory() {
        int size;
        for (int step = (size = (int) Runtime.getRuntime().freeMemory()) / 2; step > 1; step /= 2) {
            Object o = null;
            try {
                System.gc();
                byte[] block;
                (block = new byte[size])[block.length - 1] = -1;
                if (step <= 1000) {
                    break;
                }
                size += step;
            } catch (OutOfMemoryError e) {
                size -= step;
            }
        }
        System.gc();
    }
}
