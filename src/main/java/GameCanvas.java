/*
 * Runs a game on a Java ME canvas. init reads every data table from one packed resource stream in
 * a fixed order. run then loops until quit: each pass waits at least frameInterval ms, calls
 * update with the elapsed time, handles the keys queued by keyPressed and repaints. screenState
 * selects which update, draw and key handler runs, and changeScreen switches screens by calling
 * leaveScreen for the old one before enterScreen for the new one. On the game screen, updateGame
 * lets the in-game menu, the message box and the active scene claim each frame before objects and
 * the game clock move. Progress and settings go to two record stores through matching save and
 * load methods whose field order must agree.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	/**
	 * Scratch box shared by getFrameBounds and drawClip, holding left, top, right and bottom, with
	 * right and bottom exclusive. It is static, so a nested drawClip for a sub clip overwrites it;
	 * drawClip therefore recomputes its own bounds after each sub clip returns.
	 */
	public static int[] buffer = new int[ 5 ];
	/**
	 * Scratch copy of the Graphics clip as left, top, right and bottom. It is refilled at the
	 * start of every drawClip call and used only for that call's intersection test.
	 */
	public static int[] clip = new int[ 5 ];

	/**
	 * The single generator behind nextRandom and randomBelow; every random choice in the game,
	 * from shell rounds to chat animations and rhythm slots, draws from it.
	 */
	public static Random	RAND = new Random();

	// sine of 0 .. pi/2 in 16.16 fixed point
	private static final int[] SINTAB =
	{
		0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340,
		48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536
	};

	/**
	 * 32 intervals lie between the 33 table entries, so one interval of a quarter turn is 102944 /
	 * 32, about 3217 angle units. sinFixed and angleOf both interpolate within one such interval.
	 */
	private static final int	ANGLE_STEPS	= SINTAB.length - 1;

	/**
	 * Output of updateBearing: the angle from angleOf, or Integer.MIN_VALUE when both components
	 * were zero.
	 */
	public static int bearing;
	/**
	 * Output of updateBearing: the approximate length from approxHypot.
	 */
	public static int length;
	/**
	 * offsetX and offsetY are written together by angleOffset as distance times cosine and
	 * distance times sine.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Size in bytes of the chunk that the last successful openResource call left its stream
	 * positioned at.
	 */
	public static int resourceSize;
	public static String[] imagePaths;
	/**
	 * Per image index, how many loadImage calls are not yet matched by unloadImage; the image is
	 * kept while this count is above zero and dropped when it returns to zero.
	 */
	public static byte[] imageRefCounts;
	public static Image[] images;
	/**
	 * Holds count + 1 entries: frame i's drawing commands are frameData from frameDataOffsets[i]
	 * up to, but not including, frameDataOffsets[i + 1]. Entry 0 stays 0.
	 */
	public static short[] frameDataOffsets;
	public static short[] frameData;
	/**
	 * Four shorts per frame: x offset, y offset, width and height, read by getFrameBounds and the
	 * getFrame accessors at index frame * 4.
	 */
	public static short[] frameRects;
	/**
	 * String table of the chosen locale; every getString id indexes here, and menu entries use the
	 * same ids as option codes.
	 */
	public String[] strings;
	public String[] availableLocales;
	public String[] localeNames;
	/**
	 * Per locale, the frame drawn on the second intro screen; titleFrames holds the matching main
	 * menu title frame.
	 */
	public short[] introFrames;
	public short[] titleFrames;
	/**
	 * Index into availableLocales. It is also the first byte of the settings record, so it
	 * survives restarts and sets the starting cursor of the locale list.
	 */
	public int selectedLocaleIndex;
	public boolean localeSelected;
	/**
	 * Sized for one font only; loadFonts fills index 0 and every text method is called with font
	 * 0.
	 */
	public short[][] fontFrames = new short[ 1 ][];
	public short[][] fontFrameIndexes = new short[ 1 ][];
	public int[] fontHeights = new int[ 1 ];
	public int[] fontSpacings = new int[ 1 ];
	public Image[] fonts = new Image[ 1 ];
	/**
	 * Shared scratch for formatOne and formatTwo; a nested format call would overwrite the outer
	 * call's arguments, so calls must finish one at a time.
	 */
	public Object[] formatArgs = new Object[ 4 ];
	/**
	 * Animations as [clip][group][frame] tile ids; drawTileAnim picks the group from an object's
	 * direction and the frame from a counter.
	 */
	public short[][][] animations;
	public boolean soundMuted;
	/**
	 * midiFileNames, midiMIMETypes, players, soundPriorities and soundLoops are parallel arrays
	 * indexed by sound id, all sized together by loadPlayers.
	 */
	public String[] midiFileNames;
	public String[] midiMIMETypes;
	public Player[] players;
	public int[] soundPriorities;
	public boolean[] soundLoops;
	/**
	 * Game clock in units of a tenth of a minute: 10 units a minute, 600 an hour and 14400 a day.
	 * It is saved as one int.
	 */
	public int elapsedTime;
	public int gameDay;
	public int gameHour;
	public int gameMinutes;
	public int clockWidth;
	public int clockHeight;
	public Image clockIcon;
	/**
	 * Character template for drawClock: slots 3 and 4 receive the hour digits, 6 and 7 the minute
	 * digits, and slot 9 the a or p in front of the trailing m.
	 */
	public char[] clockChars = { ' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm' };
	/**
	 * Per stat row: [0] name string id, [2] starting value used by resetStats, [3] points lost per
	 * period and [4] the period in clock units, as updateStats reads them.
	 */
	public int[][] statRows;
	public String playerName;
	public int[][] stats;
	/**
	 * Chooses the second playable character: it switches the player animations (4, 5 and 6 instead
	 * of 1, 0 and 3), the portrait in the top panel and which sprite sheet loadLevel keeps loaded.
	 */
	public boolean secondCharacter;
	/**
	 * Clock values in elapsedTime units: lastDropTime marks the last 20-point drop of stat 0,
	 * lastGrowthTime the last finished growth scene, and lastFedTime the last tick at which stat 1
	 * was above zero.
	 */
	public int lastDropTime;
	public int lastGrowthTime;
	public int lastFedTime;
	/**
	 * Sum of every actual increase of an item count, after capping; shown on the summary screen.
	 */
	public int itemsGained;
	/**
	 * Running mean of averageStat taken once per game hour since 17:00; drawSummary shows it as
	 * the top bar.
	 */
	public int averageRating;
	/**
	 * Per item: [0] name string id, where 142 marks an item that changes silently and is hidden
	 * from the items page; [1] and [2] come from the data.
	 */
	public int[][] itemRows;
	/**
	 * Item counts, always kept within 0 to 30 by changeItemCount; saved as one byte each.
	 */
	public int[] itemCounts;
	/**
	 * Per item, flat (stat index, amount) pairs that useItem applies through changeStat and
	 * drawUpgradeDetail lists.
	 */
	public int[][] itemEffects;
	public int[][] stepRows;
	/**
	 * Per story step: 1 locked, 2 unlocked, 4 ready (its item conditions were met), 8 completed.
	 * The values are saved as bytes and the level hooks receive every change.
	 */
	public int[] stepStates;
	/**
	 * Set when story step 24 or 25 is unlocked; the next frame of a visit menu launches the rhythm
	 * game directly.
	 */
	public boolean rhythmGamePending = false;
	/**
	 * Collision values that placeShapeBlock writes over its 8 by 8 block: 1 blocks movement and 4
	 * turns the cell into zone 4, which the level scripts handle.
	 */
	private final int[][] shapeGrid = { { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 },
			{ 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 4, 4, 4, 4, 4, 1, 1 }, { 1, 4, 4, 4, 4, 4, 1, 1 }, { 1, 4, 4, 4, 4, 4, 1, 1 },
			{ 1, 1, 4, 4, 1, 1, 1, 1 } };
	public int currentLevel;
	/**
	 * Per level, 1 once it may be entered or travelled to; resetLevels sizes it for six levels.
	 */
	public byte[] unlockedLevels;
	public int saveSlot;
	/**
	 * Per level, whether it has been entered; the travel list offers only levels that are both
	 * unlocked and visited.
	 */
	public boolean[] visitedLevels;
	/**
	 * One row of 11 ints per character; readCharacters documents the columns and which of them
	 * change in play.
	 */
	public int[][] characters;
	private static int objectCapacity;
	private static int slotNone;
	private static int slotType;
	private static int slotX;
	private static int slotY;
	private static int slotState;
	private static int slotTimer;
	private static int slotSize;
	private static int modeIdle;
	private static int modeActive;
	private static int modeDone;
	public static final int[][] bonusTable;
	public int[][] reelTable;
	public int playerX;
	public int playerY;
	public int playerDirection;
	public int playerFrame;
	public Vector effects;
	public int targetX;
	public int targetY;
	public int lives;
	public int score;
	public int highScore;
	public int level;
	public int stage;
	/**
	 * Screen x and y of the left, middle and right shell, indexed by column.
	 */
	public static final int[][] shellPositions;
	/**
	 * Per shell round: [0] action passed to applyAction, [1] animation index drawn while the swap
	 * runs, [2] swap duration in ms and [3] the column whose two neighbours swap.
	 */
	public static int[][] shellRounds;
	/**
	 * Milliseconds the running minigame has been updated; prepareMinigame resets it and the reel
	 * game ends when it reaches timeLimit.
	 */
	public int minigameTime;
	public int frameCount;
	public int currentAction;
	/**
	 * In the shell game the current round row; in the reel game the reel slot the player must stop
	 * on.
	 */
	public int currentKind;
	public int speed = 1;
	/**
	 * Number of swaps made in the current shell game; the choice phase opens after five.
	 */
	public int swapCount;
	public int comboTimer;
	public int shellPhase;
	public int phaseTime;
	/**
	 * Which shell hides the pea. resetFlags puts it in the middle and each swap only exchanges two
	 * entries, so exactly one entry stays true through a game.
	 */
	public boolean[] answerFlags = { false, false, false };
	public boolean gameOver;
	public int menuIndex;
	public int menuCount;
	public int menuOffset;
	/**
	 * Shell picked in the choice phase, or the reel's symbol counter, which grows without wrapping
	 * and is taken modulo the reel length wherever it is read.
	 */
	public int cycle;
	/**
	 * symbolTime is the ms the reel rests on each symbol; accum is the time already spent on the
	 * current one and drives the scroll offset.
	 */
	public int symbolTime;
	public int accum;
	/**
	 * Item index shown in each reel slot; stopping on the wanted slot adds one of that item.
	 */
	public static int[] reelSymbols;
	/**
	 * Per rhythm symbol: [0] key action the player must press, [1] base frame, [2] frame overlaid
	 * on a hit and [3] frame overlaid on a miss.
	 */
	public static final int[][] animTable;
	/**
	 * Per rhythm level: [0] number of symbol kinds, [1] ms per slot, [2] ms of focus per slot, [3]
	 * meter gain on a hit, [4] meter loss on a miss or a passed slot, and [5] the default slot
	 * count.
	 */
	public static int[][] rhythmTable;
	/**
	 * Row of reelTable or rhythmTable chosen for the running game's level; shared by both games,
	 * so only one may run at a time.
	 */
	public static int[] levelRow;
	public int focusWidth;
	/**
	 * One entry per rhythm slot: the low bits hold the animTable row, bit 0x100 marks a hit and
	 * bit 0x200 a miss.
	 */
	public int[] slots;
	/**
	 * Pixels the slot row has scrolled, 32 per slot; negative during the three-second lead-in.
	 */
	public int scrollX;
	public int playTime;
	public int timeLimit;
	public int focusSlot;
	public int lastFocusSlot;
	/**
	 * Object the rhythm camera centres on together with the player.
	 */
	public int[] partner;
	/**
	 * Rhythm meter, 50 at the start; reaching 100 wins and reaching 0 or running out of time
	 * loses.
	 */
	public int meter;
	public boolean finished;
	public int[][] minigames;
	/**
	 * Per minigame, flat (item index, minimum count) pairs; an item of -1 is skipped by
	 * meetsRequirements.
	 */
	public int[][] minigameRequirements;
	/**
	 * Per minigame win count, saved with the game; every five wins raise that game's level by one.
	 */
	public int[] minigameWins;
	public boolean minigameActive = false;
	public boolean hasSavedGame = false;
	/**
	 * Current screen: 0 and 11 loading, 1 black, 2 locale list, 3 intro, 4 main menu, 5 text, 6
	 * settings, 7 character select, 8 name input, 9 message box, 10 game, 12 summary, 13
	 * slideshow; -1 before the first screen.
	 */
	public int screenState = -1;
	public int introTime;
	/**
	 * Menu entries are string ids, and the same id comes back from handleMenuKey as the chosen
	 * option.
	 */
	public static int[] mainMenuItems;
	public int[] menuItems;
	/**
	 * menuTop and menuBottom bound the visible rows; menuBottom is set only by drawMenu, and
	 * handleMenuKey ignores keys while it is 0, so a menu must be drawn once before it reacts.
	 */
	public int menuSelection;
	public int menuTop;
	public int menuBottom;
	/**
	 * Last option confirmed in handleMenuKey; lastTop is the scroll position at that moment, which
	 * openMainMenu restores together with the cursor.
	 */
	public int chosen;
	public int lastTop;
	public String screenTitle;
	public int[] savedMenuItems;
	public int savedSelection;
	public int savedTop;
	public int savedBottom;
	public String messageText;
	public Vector textLines;
	public int lineCount;
	public int focusLine;
	public int firstLine;
	public int endLine;
	/**
	 * These stay -1 until saveScroll first runs; restoreScroll copies them back into the live
	 * scroll fields.
	 */
	public int savedCursorLine = -1;
	public int savedFirstLine = -1;
	public int savedEndLine = -1;
	public int savedLineCount = -1;
	public static int[] settingsMenu;
	public static int[] characterMenu;
	/**
	 * Name being typed; maxInputLength caps it and pendingChar is the multi-tap letter not yet
	 * appended.
	 */
	public StringBuffer inputBuffer;
	public int lastInputKey;
	public long lastInputTime;
	public int maxInputLength;
	public char pendingChar;
	/**
	 * String id of the message box text; leftSoftkeyId and rightSoftkeyId are the softkey labels,
	 * and answerMessageBox receives one of them as the answer.
	 */
	public int dialogTextId;
	public int leftSoftkeyId;
	public int rightSoftkeyId;
	/**
	 * World position of the top-left corner of tile (0, 0) after loadMap has shifted it by half a
	 * tile.
	 */
	public short mapX;
	public short mapY;
	public short tileWidth;
	public short tileHeight;
	public short mapColumns;
	public short mapRows;
	/**
	 * Map cells by row, one byte each; -1 marks an empty cell and other values are frame ids that
	 * are masked to 0..255 when drawn.
	 */
	public byte[] tiles;
	public Image[] tileImages;
	public short collisionColumns;
	public short collisionRows;
	/**
	 * One byte per cell, indexed from world (0, 0) rather than from mapX and mapY: 0 free, 1
	 * blocked, 90 and up buildings, 100 and up gather zones, other values level zones.
	 */
	public byte[] collisionMap;
	/**
	 * Collision value under the player after its last move, or -1 before the first move of a
	 * level, so the first move always counts as a zone change.
	 */
	public int currentZone;
	public int playerSpeed = 5;
	public int playerAnimation;
	/**
	 * Level objects, nine ints each: [0] x, [1] y, [3] direction, [4] type, [5] flags (1 hidden, 2
	 * frozen, 4 effect running), [6] frame counter and [7] a byte from the level data.
	 */
	public int[][] objects;
	public int[] drawOrder;
	public int[][][] routes;
	/**
	 * Always objects[0], so the level data must list the player first.
	 */
	public int[] player;
	public static int[] tempVector;
	/**
	 * Scene: -1 none, 0 visit, 1 gather, 2 building, 3 sleep, 4 recovery, 5 growth, 6 minigame, 7
	 * level message; sceneState 0 is the idle step that waits for fire.
	 */
	public int activeScene;
	public int sceneState;
	/**
	 * Object of the character being visited; its [4] type is also the character id looked up with
	 * indexOfCharacter.
	 */
	public int[] visitTarget;
	public int sceneTimer;
	/**
	 * Story step the current visit can unlock or complete, or -1 when there is none.
	 */
	public int nextStep;
	public String sceneMessage;
	public static final int[] visitCommands;
	public static final int[] chatAnimations;
	public static final int[] outcomeBonus;
	/**
	 * Visit commands left after buildCommandList filtered visitCommands; shown as the visit menu
	 * in step 2.
	 */
	public int[] commandList;
	public int actionAnimation;
	/**
	 * Visit outcome: 0 preferred action, 1 and 2 other reactions, 3 a gift; it indexes
	 * outcomeBonus when the action animation ends.
	 */
	public int outcome;
	public int animFrame;
	public int gatherItem;
	public int[] gatherTarget;
	public int buildingIndex;
	public int currentMinigame;
	/**
	 * Rows the message box shows at once, computed from the font height by computeBoxLines.
	 */
	public static int boxLines;
	/**
	 * Queue of messages; box messages end in a line reading box and wait for a key, while plain
	 * lines are shown for 2000 ms each.
	 */
	public Vector lines = new Vector();
	/**
	 * Wrapped lines of the message now shown, or null when nothing is shown.
	 */
	public Vector displayLines;
	public boolean boxOpen;
	public int boxTimer;
	/**
	 * Integer ids already passed to showOnce; saved with the game so each such message appears
	 * once per game.
	 */
	public Vector shownMessageIds = new Vector();
	public int boxScroll;
	public boolean cutscenePending;
	public static int[] defaultMenu;
	public int[] currentMenu;
	public boolean menuOpen;
	public int savedTaskFocus;
	public int hoveredIndex;
	/**
	 * Description lines per page on the characters page, set by drawCharactersPage;
	 * Integer.MAX_VALUE until the page is first drawn.
	 */
	public int pageLines = Integer.MAX_VALUE;
	public int currentPage;
	public int detailScroll;
	/**
	 * Travel menu entries: level index plus 109, which are also the level name string ids.
	 */
	public int[] travelLevels;
	public int[] upgradeItems;
	public int[][] upgradeRequirements;
	public static final int[] LEVEL_IMAGES;
	public static final int[] LEVEL3_IMAGES;
	public boolean gameVisible;
	public boolean layersVisible;
	public boolean exitPending;
	public int cameraX;
	public int cameraY;
	public int halfScreenWidth = 120;
	public int halfScreenHeight = 160;
	/**
	 * Half the height of frame 453, subtracted from the player's y so the camera aims above the
	 * feet.
	 */
	public int cameraOffsetY;
	/**
	 * True while the menu, a waiting message box or a scene claims the frame; setMenuOpen refuses
	 * to open the menu then.
	 */
	public boolean gameBlocked;
	public int[] summaryValues;
	public int[] summaryLabels;
	/**
	 * Slides as [slideshow][slide] pairs of image index and duration in ms.
	 */
	public static final int[][][] slideshows;
	public int slideshowIndex;
	public int slideTime;
	public int slideIndex;
	public int slideImage;
	/**
	 * 0 no extra option, 1 a text screen, 2 a link opened with platformRequest;
	 * readMoreGamesConfig sets it from the descriptor.
	 */
	public static int moreGamesMode;
	public static String moreGamesUrl;
	public static MIDlet midlet;
	public static GameCanvas instance;
	public static Display display;
	/**
	 * Timestamp of the current frame in ms; clip visibility, previews and the multi-tap timeout
	 * read it.
	 */
	public static long lastFrameTime;
	public boolean paused;
	public boolean wasPaused;
	public boolean quitRequested;
	public boolean soundEnabled = true;
	public boolean vibrationEnabled = true;
	/**
	 * Held state per key action from keyToAction (0 to 20), read by updatePlayer for movement.
	 */
	public boolean[] keyStates = new boolean[ 21 ];
	/**
	 * Presses waiting for processKeys; presses beyond eight in one frame are dropped.
	 */
	public int[] keyQueue = new int[ 8 ];
	public int keyQueueCount = 0;
	/**
	 * When true, keys 2, 4, 5, 6 and 8 act as arrows and fire; text input clears it so those keys
	 * type letters.
	 */
	public boolean numKeysAsArrows = true;
	/**
	 * Minimum ms between frames in run; 0 while a minigame runs.
	 */
	public int frameInterval = 100;
	/**
	 * Set to 1 to make repaintNow try music 1 on each repaint; playMusic sets it to -1 once a
	 * sound starts.
	 */
	public byte soundRequest = 0;
	private static final String LEVELS_FILE = "/Levels.bin";

	static
	{
		// 65536 * n! for n = 0..8
		final int[] fixedFactorials = { 65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776 };
		objectCapacity = 25;
		slotNone = -1;
		slotType = 0;
		slotX = 1;
		slotY = 2;
		slotState = 3;
		slotTimer = 4;
		slotSize = 5;
		modeIdle = 0;
		modeActive = 1;
		modeDone = 2;
		bonusTable = new int[][] { { 11, 600 }, { 12, 500 } };
		shellPositions = new int[][] { { 95, 129 }, { 125, 129 }, { 155, 129 } };
		shellRounds = new int[][] { { 0, 17, 1000, 2 }, { 0, 18, 1000, 0 }, { 0, 19, 1000, 1 } };
		reelSymbols = new int[] { 0, 1, 24, 2, 3, 4, 26, 27, 25 };
		animTable = new int[][] { { 3, 268, 265, 270 }, { 1, 273, 266, 271 }, { 0, 274, 267, 272 }, { 2, 263, 264, 269 },
				{ 4, 278, 279, 280 } };
		// Main menu option ids; openMainMenu drops 30 without a save and 32 when no extra games
		// option is configured.
		mainMenuItems = new int[] { 30, 31, 18, 26, 27, 32, 16 };
		settingsMenu = new int[] { 21, 23 };
		characterMenu = new int[] { 295, 296 };
		tempVector = new int[ 3 ];
		visitCommands = new int[] { 118, 119, 120, 121, 122, 123, 124, 125 };
		chatAnimations = new int[] { 383, 387, 388, 382, 384, 385, 386, 390, 392, 393 };
		// Relation change per visit outcome when the action animation ends: outcome 0 gives +5 and
		// outcome 1 gives -5.
		outcomeBonus = new int[] { 5, -5, 0, 0 };
		// In-game menu option ids; setMenuOpen drops 33 and the four page entries while a scene
		// step runs.
		defaultMenu = new int[] { 17, 33, 281, 282, 283, 285, 18, 26, 19 };
		LEVEL_IMAGES = new int[] { 20, 21, 16 };
		LEVEL3_IMAGES = new int[] { 18 };
		// Slideshow 0 has six slides lasting 27000 ms in all; slideshows 1 and 2 have one slide of
		// 5000 ms each.
		slideshows = new int[][][] { { { 1, 4000 }, { 2, 3000 }, { 3, 4000 }, { 4, 5000 }, { 5, 5500 }, { 6, 5500 } },
				{ { 7, 5000 } }, { { 8, 5000 } } };
		moreGamesMode = 0;
		moreGamesUrl = null;
	}

	public static final int nextRandom()
	{
		// Full-range int from the shared generator, negative values included.
		return RAND.nextInt();
	}

	public static final int randomBelow( final int max )
	{
		// Returns a uniform value in 0 .. max - 1, or 0 when max is not positive.
		int v = 0;
		if ( max > 0 )
		{
			int bits;
			do
			{
				// Masking the sign bit gives a non-negative 31-bit value.
				bits = nextRandom() & Integer.MAX_VALUE;
				// The loop condition overflows below zero only when bits falls in the last,
				// incomplete block of max values, so such draws are repeated and every remainder
				// stays equally likely.
				v = bits % max;
			}
			while ( bits - v + max - 1 < 0 );
		}
		return v;
	}

	public static final int positiveMod( final int q, final int m )
	{
		// The result lies in 0 .. m - 1 even for negative q: positiveMod(-1, 411776) is 411775,
		// while -1 % 411776 is -1.
		final int r = q % m;
		return  r < 0 ? r + m : r;
	}

	public static final int lerp( int y1, int y2, int x1, int x2, int x )
	{
		// calculate slope
		final int dy = y2 - y1;
		// Returns the value at x on the line through (x1, y1) and (x2, y2), truncated toward y1;
		// it also extrapolates outside x1..x2. For example lerp(0, 100, 0, 10, 5) is 50.
		final int dx = x2 - x1;

		// A flat line or a zero-width interval returns y1 unchanged, which also avoids dividing by
		// zero.
		if ( 0 != dy && 0 != dx )
		{
			final int dxo = x - x1;
			// The long product keeps dy * (x - x1) from overflowing before the division.
			final long c = ( long ) dy * dxo / dx;
			y1 += c;
		}

		return y1;
	}

	// values are 16.16 fixed point
	public static final int toFixed( final int v )
	{
		// toFixed(3) is 196608; a value whose shifted form does not fit an int becomes 0 through
		// clampToInt.
		return clampToInt( ( long ) v << 16 );
	}

	public static final int toInt( final int p )
	{
		// The arithmetic shift floors, so toInt(-1) is -1, not 0.
		return p >> 16;
	}

	public static final int clampToInt( final long v )
	{
		// Out-of-range values give 0 rather than the nearest limit, so an overflowing result
		// collapses to zero.
		return v <= Integer.MAX_VALUE && v >= Integer.MIN_VALUE ? ( int ) v : 0;
	}

	public static final int fixedMul( final int a, final int b )
	{
		// Adding 32768 before the shift rounds to the nearest unit: fixedMul(98304, 131072), 1.5
		// times 2, is 196608.
		return clampToInt( ( ( ( long ) a * b ) + 32768L ) >> 16 );
	}

	public static final int fixedDiv( final int a, final int b )
	{
		// Returns a / b in 16.16; a b of zero throws ArithmeticException.
		return clampToInt( ( ( long ) a << 16 ) / b );
	}

	public static final int approxHypot( int dx, int dy )
	{
		// Approximates the length of (dx, dy) as max + 0.3125 * min using shifts: (3, 4) in 16.16,
		// that is (196608, 262144), gives 323584, about 4.94.
		if ( dx < 0 )
		{
			dx = -dx;
		}
		if ( dy < 0 )
		{
			dy = -dy;
		}
		int min = dx;
		if ( dy < dx )
		{
			min = dy;
		}
		// Computes max + min - min/2 - min/4 + min/16; with small whole numbers the shifts
		// truncate, so (3, 4) gives 6.
		return dx + dy - ( min >> 1 ) - ( min >> 2 ) + ( min >> 4 );
	}

	public static final void subtractVec( final int[] result, final int[] a, final int[] b )
	{
		// Only the first two components are used, and result may be the same array as an input.
		result[ 0 ] = a[ 0 ] - b[ 0 ];
		result[ 1 ] = a[ 1 ] - b[ 1 ];
	}

	public static final int vecLength( final int[] d )
	{
		// Approximate length of the first two components of d.
		return approxHypot( d[ 0 ], d[ 1 ] );
	}

	// angles are fixed point: 102944 is pi/2, 411776 a full turn
	public static final int sinFixed( final int angle32 )
	{
		// Sine in 16.16 by table lookup: the angle is folded into the first quarter turn and the
		// result interpolated between neighbouring SINTAB entries. An angle of 102944 returns
		// 65536.
		int angle = positiveMod( angle32, 411776 );
		int sign = 1;
		// Angles in the second half turn reuse the first half with the sign flipped.
		if ( angle > 205888 )
		{
			angle -= 205888;
			sign = -1;
		}
		// The second quarter mirrors the first: 205888 - angle maps, say, 154416 back to 51472.
		if ( angle > 102944 )
		{
			angle = 205888 - angle;
		}
		int j = 0;
		// Finds the interval [j, aj] holding the angle; interval i spans i and i + 1
		// thirty-seconds of a quarter turn.
		for ( int i = 0; i < ANGLE_STEPS; ++i )
		{
			final int aj = 102944 * ( i + 1 ) / ANGLE_STEPS;
			if ( angle < j || angle > aj )
			{
				j = aj;
				continue;
			}
			final int lhs = SINTAB[ i ];
			final int rhs = SINTAB[ i + 1 ];
			return lerp( lhs, rhs, j, aj, angle ) * sign;
		}
		return 0;
	}

	public static final int cosFixed( final int v )
	{
		// A quarter turn ahead of sine, so cosFixed(0) is 65536.
		return sinFixed( v + 102944 );
	}

	public static final int angleOf( final int x, final int y )
	{
		// Returns the angle of (x, y) in the units of sinFixed, with 0 along +x and 102944 along
		// +y: angleOf(65536, 0) is 0 and angleOf(0, 65536) is 102944. Inputs in 16.16 keep the
		// rounding in fixedMul small.
		if ( x == 0 && y == 0 )
		{
			return Integer.MIN_VALUE;
		}
		// sign and bias pick the quadrant from the signs of x and y, after which both are treated
		// as positive.
		int sign = -1;
		int bias = 102944;
		int a = x;
		if ( a < 0 )
		{
			sign = 1;
			a = -a;
		}
		int b = y;
		if ( b < 0 )
		{
			sign = -sign;
			bias = -bias;
			b = -b;
		}
		// Starts the sign test |y| sin t - |x| cos t at t = 0; the loop looks for the interval
		// where it turns from non-positive to non-negative.
		int j = fixedMul( b, SINTAB[ 0 ] ) - fixedMul( a, SINTAB[ ANGLE_STEPS ] );
		for ( int i = 0; i < ANGLE_STEPS; ++i )
		{
			final int k = fixedMul( b, SINTAB[ 1 + i ] ) - fixedMul( a, SINTAB[ ANGLE_STEPS - 1 - i ] );
			if ( j <= 0 && k >= 0 )
			{
				// Converts the interval ends to angles and interpolates to the point where the
				// test value is zero.
				final int ai = bias + sign * 102944 * i / ANGLE_STEPS;
				final int aj = bias + sign * 102944 * ( i + 1 ) / ANGLE_STEPS;
				return lerp( ai, aj, j, k, 0 );
			}
			j = k;
		}
		// Also returned when no sign change is found.
		return Integer.MIN_VALUE;
	}

	public static final int wrapAngle( final int a )
	{
		// Same as positiveMod by a full turn, mapping any angle into 0 .. 411775.
		return positiveMod( a, 411776 );
	}

	public static final void updateBearing( final int dx, final int dy )
	{
		// A zero vector stores Integer.MIN_VALUE as the bearing and 0 as the length.
		bearing = angleOf( dx, dy );
		length = approxHypot( dx, dy );
	}

	public static final void angleOffset( final int angle, final int distance )
	{
		// With angle 0 and distance 100 this stores offsetX 100 and offsetY 0; the distance keeps
		// whatever unit the caller uses.
		offsetX = fixedMul( distance, cosFixed( angle ) );
		offsetY = fixedMul( distance, sinFixed( angle ) );
	}

	public static final int red( final int color )
	{
		// Channel extraction from 0xRRGGBB: red is bits 16 to 23, green 8 to 15 and blue 0 to 7.
		return color >> 16 & 0xff;
	}

	public static final int green( final int color )
	{
		return color >> 8 & 0xff;
	}

	public static final int blue( final int color )
	{
		return color >> 0 & 0xff;
	}

	public static final int rgb( final int r, final int g, final int b )
	{
		// Packs three channels into 0xRRGGBB, masking each to 8 bits so values above 255 wrap.
		return ( r & 0xff ) << 16 | ( g & 0xff ) << 8 | ( b & 0xff ) << 0;
	}

	public static final int lerpColor( final int from, final int to, final int x1, final int x2, final int x )
	{
		// Interpolates each channel on its own: lerpColor(0, 0xFFFFFF, 0, 255, 128) gives
		// 0x808080, the grey drawn behind scroll bars.
		return rgb( lerp( red( from ), red( to ), x1, x2, x ), lerp( green( from ), green( to ), x1, x2, x ),
				lerp( blue( from ), blue( to ), x1, x2, x ) );
	}

	// opens a packed resource file positioned at the start of chunk 'index'; returns null on failure
	public static final DataInputStream openResource( final String path, int index )
	{
		// Resource layout: a short chunk count, then per chunk an int size followed by that many
		// bytes.
		DataInputStream stream = new DataInputStream( instance.getClass().getResourceAsStream( path ) );
		if ( null == stream )
		{
			return stream;
		}
		try
		{
			final short count = stream.readShort();
			// An index outside 0 .. count - 1 goes to the exception path below, which closes the
			// stream and returns null.
			if ( index >= 0 && index < count )
			{
				// skip the preceding chunks, each prefixed by its size
				while ( index-- > 0 )
				{
					// Skipping a chunk needs its size, read from the int in front of it; skipBytes
					// then moves past its contents.
					resourceSize = stream.readInt();
					stream.skipBytes( resourceSize );
				}
				// The stream is left right after the chosen chunk's size, at its first data byte,
				// and the caller must close it.
				resourceSize = stream.readInt();
				return stream;
			}
			throw new ArrayIndexOutOfBoundsException( index );
		}
		catch ( Exception e )
		{
			try
			{
				// Any failure, including a read past the end, closes the stream so the method
				// returns null.
				stream.close();
			}
			catch ( Exception closeError )
			{
			}
			stream = null;
		}
		return stream;
	}

	public static final String readString( final DataInputStream stream ) throws IOException
	{
		// A short byte length, then that many bytes decoded as ISO-8859-1, one char per byte.
		final byte[] bytes = new byte[ stream.readShort() ];
		stream.readFully( bytes );
		return new String( bytes, "ISO-8859-1" );
	}

	public static final String[] readStrings( final DataInputStream stream ) throws IOException
	{
		// A short count, then that many readString entries.
		final String[] result = new String[ stream.readShort() ];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = readString( stream );
		}
		return result;
	}

	public static final String[] readUtfStrings( final DataInputStream stream ) throws IOException
	{
		// A short count, then that many modified UTF-8 strings from readUTF.
		final String[] result = new String[ stream.readShort() ];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = stream.readUTF();
		}
		return result;
	}

	public static final short[] readShortArray( final DataInputStream stream ) throws IOException
	{
		// A short count, then that many shorts; a negative count throws
		// NegativeArraySizeException.
		final short[] result = new short[ stream.readShort() ];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = stream.readShort();
		}
		return result;
	}

	public static final short[][] readShortArray2D( final DataInputStream stream ) throws IOException
	{
		// Each nested array carries its own count, so rows may differ in length.
		final short[][] result = new short[ stream.readShort() ][];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = readShortArray( stream );
		}
		return result;
	}

	public static final short[][][] readShortArray3D( final DataInputStream stream ) throws IOException
	{
		// Three levels of counted arrays, the shape used for animations.
		final short[][][] result = new short[ stream.readShort() ][][];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = readShortArray2D( stream );
		}
		return result;
	}

	// reads the frame rectangles (x, y, width, height per frame), the frame data and the image paths
	public final void loadFrames( final DataInputStream stream ) throws IOException
	{
		// Collects garbage before the large frame arrays are allocated.
		System.gc();
		final short count = stream.readShort();
		frameDataOffsets = new short[ count + 1 ];
		frameRects = new short[ count * 4 ];
		int offset = 0;
		// Each frame record is x, y, width, height and the end offset of its commands; starting at
		// 1 leaves frame 0's start offset at 0.
		for ( int i = 1; i <= count; i++ )
		{
			frameRects[ offset++ ] = stream.readShort();
			frameRects[ offset++ ] = stream.readShort();
			frameRects[ offset++ ] = stream.readShort();
			frameRects[ offset++ ] = stream.readShort();
			frameDataOffsets[ i ] = stream.readShort();
		}
		// The last end offset is the total number of command shorts that follow the records.
		final short total = frameDataOffsets[ frameDataOffsets.length - 1 ];
		frameData = new short[ total ];
		for ( int i = 0; i < total; i++ )
		{
			frameData[ i ] = stream.readShort();
		}
		// Room for 24 images, so every image index passed to loadImage must be below 24.
		imageRefCounts = new byte[ 24 ];
		images = new Image[ 24 ];
		imagePaths = readUtfStrings( stream );
	}

	// reference counted: the image is created on first use only
	public final void loadImage( final int index )
	{
		// Counts every call even when decoding fails, so each call must still be paired with
		// unloadImage; a failed load leaves a null image, which makes drawClip return false for
		// frames on that sheet.
		if ( imageRefCounts[ index ]++ == 0 )
		{
			System.gc();
			// Paints the loading box before the blocking decode.
			showLoading();
			try
			{
				images[ index ] = Image.createImage( imagePaths[ index ] );
				return;
			}
			catch ( Exception e )
			{
				return;
			}
		}
	}

	public static final void unloadImage( final int index )
	{
		// Extra unloads at zero are ignored, so the count never goes negative.
		if ( imageRefCounts[ index ] == 0 )
		{
			return;
		}
		if ( --imageRefCounts[ index ] == 0 )
		{
			// Dropping the last reference lets the garbage collector reclaim the image.
			images[ index ] = null;
			System.gc();
		}
	}

	public final void getFrameBounds( final int frame, final int x, final int y, final int[] bounds, final int flags )
	{
		// Writes the frame's box at (x, y) into bounds as left, top, right and bottom, with right
		// and bottom exclusive; flags bits 0 and 1 mirror it.
		int offset = frame * 4;
		int left = frameRects[ offset++ ];
		int top = frameRects[ offset++ ];
		final short width = frameRects[ offset++ ];
		final short height = frameRects[ offset ];
		// bit 0 mirrors horizontally, bit 1 vertically
		if ( 0 != ( flags & 1 ) )
		{
			// Mirrors about the origin: a frame with left -5 and width 10 covers -5..4, and
			// mirrored it covers -4..5, so left becomes -4.
			left = -( left + width - 1 );
		}
		if ( 0 != ( flags & 2 ) )
		{
			top = -( top + height - 1 );
		}
		final int x1 = left + x;
		final int y1 = top + y;
		bounds[ 0 ] = x1;
		bounds[ 1 ] = y1;
		bounds[ 2 ] = x1 + width;
		bounds[ 3 ] = y1 + height;
	}

	public final short getFrameX( final int frame )
	{
		// The accessors return the unmirrored offsets and size straight from frameRects.
		return frameRects[ frame * 4 + 0 ];
	}

	public final short getFrameY( final int frame )
	{
		return frameRects[ frame * 4 + 1 ];
	}

	public final short getFrameWidth( final int frame )
	{
		return frameRects[ frame * 4 + 2 ];
	}

	public final short getFrameHeight( final int frame )
	{
		return frameRects[ frame * 4 + 3 ];
	}

	public final boolean drawFrame( final Graphics graphics, final int frame, final int x, final int y )
	{
		// Draws a frame unmirrored; returns false when a sprite sheet it needs is not loaded.
		return drawClip( graphics, frame, x, y, 0 );
	}

	// Runs the drawing commands of one clip; returns false if a needed sprite sheet is not loaded.
	public final boolean drawClip(Graphics g, int clipIndex, int x, int y, int flags)
	{
		// Each command's low byte is the opcode and its high byte an argument; operand shorts
		// follow in frameData, and unknown opcodes are skipped without consuming operands, so the
		// data must hold only the handled ones.
		getFrameBounds(clipIndex, x, y, buffer, flags);
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = clip[0] + g.getClipWidth();
		clip[3] = clip[1] + g.getClipHeight();
		// only draw when the clip bounds intersect the current clip region
		if (Math.max(buffer[0], clip[0]) < Math.min(buffer[2], clip[2]) && Math.max(buffer[1], clip[1]) < Math.min(buffer[3], clip[3]))
		{
			// Offset set by opcode 3 and applied to later sub clips, lines and shapes of this
			// clip.
			int offsetX = 0;
			int offsetY = 0;
			// Mirroring flags as passed in, kept to recompute this clip's bounds after a sub clip.
			int boundsFlags = flags;
			short pc = frameDataOffsets[clipIndex];
			short end = frameDataOffsets[clipIndex + 1];
			while (pc != end)
			{
				// pc walks frameData from this clip's first command to the next clip's start.
				short command = frameData[pc++];
				switch (command & 0xff)
				{
					case 0:
					{
						// draw image region; the upper byte selects the sprite sheet
						Image image = images[command >> 8];
						if (null == image)
						{
							return false;
						}
						short srcX = frameData[pc++];
						short srcY = frameData[pc++];
						// The copied region is the whole frame size; flags map to Sprite
						// transforms 2 (mirror), 1 (mirror with rotate 180) or both (3, rotate
						// 180), anchored top-left (20).
						g.drawRegion(image, srcX, srcY, buffer[2] - buffer[0], buffer[3] - buffer[1],
								(0 != (flags & 1) ? 2 : 0) ^ (0 != (flags & 2) ? 1 : 0), buffer[0], buffer[1], 20);
						continue;
					}
					case 1:
						// toggle horizontal flip
						flags ^= 1;
						continue;
					case 2:
						// toggle vertical flip
						flags ^= 2;
						continue;
					case 3:
					{
						// translate
						if (0 != (flags & 1))
						{
							// Translation is negated on a mirrored axis so sub parts mirror around
							// the clip origin.
							offsetX = -frameData[pc++];
						}
						else
						{
							offsetX = frameData[pc++];
						}
						if (0 != (flags & 2))
						{
							offsetY = -frameData[pc++];
						}
						else
						{
							offsetY = frameData[pc++];
						}
						continue;
					}
					case 4:
						// draw sub clip unless hidden
						if (0 == (flags & 4))
						{
							// The sub clip inherits the current flags, including flips toggled by
							// earlier commands in this clip.
							if (!drawClip(g, frameData[pc++], x + offsetX, y + offsetY, flags))
							{
								return false;
							}
							// The sub clip left its own bounds in buffer; this clip's image
							// commands need this clip's.
							getFrameBounds(clipIndex, x, y, buffer, boundsFlags);
							continue;
						}
						// Skips the hidden sub clip's operand so pc stays aligned.
						pc++;
						continue;
					case 5:
					{
						// time based visibility: visible if (time / period) % count == phase
						long phase = frameData[pc++];
						// Operands are phase, period in ms and count: for phase 1, period 500 and
						// count 2 the following parts show while lastFrameTime / 500 is odd, for
						// example at 700 ms.
						long period = lastFrameTime / frameData[pc++];
						if (phase == period % frameData[pc++])
						{
							flags &= ~4;
							continue;
						}
						// Bit 2 is only tested by opcode 4, so it hides later sub clips but not
						// images or shapes.
						flags |= 4;
						continue;
					}
					case 6:
					{
						// Two operand shorts form the colour: the first gives the upper 16 bits
						// and the second, masked, the lower 16.
						int color = frameData[pc++] << 16;
						g.setColor(color | frameData[pc++] & 0xffff);
						continue;
					}
					case 10:
					{
						// Draws from the offset point to that point plus the operand deltas, each
						// delta negated on a mirrored axis.
						int x1 = x + offsetX;
						int y1 = y + offsetY;
						int x2 = x + offsetX;
						if (0 == (flags & 1))
						{
							x2 += frameData[pc++];
						}
						else
						{
							x2 += -frameData[pc++];
						}
						int y2 = y + offsetY;
						if (0 == (flags & 2))
						{
							y2 += frameData[pc++];
						}
						else
						{
							y2 += -frameData[pc++];
						}
						g.drawLine(x1, y1, x2, y2);
						continue;
					}
					case 11:
					case 12:
					case 13:
					case 14:
					{
						short w = frameData[pc++];
						short h = frameData[pc++];
						// On a mirrored axis the shape moves back by its size so it mirrors around
						// the offset point.
						int drawX = x + offsetX + (0 == (flags & 1) ? 0 : -w);
						int drawY = y + offsetY + (0 == (flags & 2) ? 0 : -h);
						switch (command & 0xff)
						{
							case 11:
								g.fillRect(drawX, drawY, w, h);
								continue;
							case 12:
								g.drawRect(drawX, drawY, w, h);
								continue;
							case 13:
								g.fillArc(drawX, drawY, w, h, 0, 360);
								continue;
							case 14:
								g.drawArc(drawX, drawY, w, h, 0, 360);
								continue;
							default:
								continue;
						}
					}
					default:
						continue;
				}
			}
			// true also when the clip lies outside the Graphics clip and nothing was drawn; false
			// is only returned for a missing sheet.
			return true;
		}
		return true;
	}

	// Maps a key code to an action: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 star, 6 pound,
	// 7 left soft key, 8 right soft key, 9 clear, 11..20 number keys 0..9.
	public final int keyToAction(int keyCode)
	{
		// The arrow mapping comes first, so while it is on, keys 2, 4, 5, 6 and 8 never report
		// their number actions.
		if (numKeysAsArrows)
		{
			switch (keyCode)
			{
				case Canvas.KEY_NUM2:
					return 0;
				case Canvas.KEY_NUM4:
					return 3;
				case Canvas.KEY_NUM5:
					return 4;
				case Canvas.KEY_NUM6:
					return 1;
				case Canvas.KEY_NUM8:
					return 2;
				default:
					break;
			}
		}

		switch (keyCode)
		{
			// These raw platform key codes map to the softkey and clear actions.
			case -22:
			case -7:
			case 22:
				return 8;
			case -21:
			case -6:
			case 21:
				return 7;
			case -8:
				return 9;
			case Canvas.KEY_POUND:
				return 6;
			case Canvas.KEY_STAR:
				return 5;
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// Number keys map to 11 plus the digit, so KEY_NUM3 gives 14 and KEY_NUM0 gives
				// 11.
				return 11 + keyCode - Canvas.KEY_NUM0;
			default:
			{
				try
				{
					// getGameAction throws IllegalArgumentException for codes the device does not
					// know; that case, like any unmapped key, returns -1, which keyPressed
					// ignores.
					switch (getGameAction(keyCode))
					{
						case Canvas.UP:
							return 0;
						case Canvas.LEFT:
							return 3;
						case Canvas.RIGHT:
							return 1;
						case Canvas.DOWN:
							return 2;
						case Canvas.FIRE:
							return 4;
						default:
							break;
					}
				}
				catch (IllegalArgumentException e)
				{
				}
				return -1;
			}
		}
	}

	public final void loadLocales(DataInputStream stream) throws IOException
	{
		// The Force-Locale descriptor property chooses how the language is picked: absent or menu
		// asks the user, auto-xx prefers the device language with xx as fallback, and any other
		// value names the language in its first two letters.
		String forceLocale = midlet.getAppProperty("Force-Locale");
		if (null == forceLocale)
		{
			forceLocale = "menu";
		}
		// Parse the system property for the current locale
		String deviceLocale = System.getProperty("microedition.locale");
		String language;
		try
		{
			// Takes the first two letters of the device locale in lower case; a missing or shorter
			// value leaves an empty language.
			language = deviceLocale.toLowerCase().trim().substring(0, 2);
		}
		catch (Exception e)
		{
			language = "";
		}
		String preferred = "";
		// [auto-xx]: the device language is preferred, [xx] is the fallback
		if (forceLocale.startsWith("auto-"))
		{
			// For auto-xx the device language becomes preferred and xx the fallback: auto-en on a
			// de-DE device prefers de and falls back to en.
			preferred = language;
			try
			{
				language = forceLocale.substring(5, 7);
			}
			catch (Exception e)
			{
				language = "";
			}
		}
		// 'menu' lets the user choose the language from the list
		else if (!forceLocale.equals("menu"))
		{
			try
			{
				// A forced value such as fr-FR prefers fr, while language still holds the device
				// language and serves as the fallback.
				preferred = forceLocale.substring(0, 2);
			}
			catch (Exception e)
			{
				preferred = "";
			}
		}

		// Per locale: code, display name, intro frame and title frame.
		final short count = stream.readShort();
		localeNames = new String[count];
		availableLocales = new String[count];
		introFrames = new short[count];
		titleFrames = new short[count];

		for (int i = 0; i < count; i++)
		{
			availableLocales[i] = readString(stream);
			localeNames[i] = readString(stream);
			introFrames[i] = stream.readShort();
			titleFrames[i] = stream.readShort();
		}

		// An exact match of the preferred language wins, otherwise the fallback language is used
		if (preferred.length() > 0)
		{
			int preferredIndex = -1, fallbackIndex = -1;
			for (int i = 0; i < count; i++)
			{
				// The break keeps the first exact match of the preferred language; the fallback
				// keeps the last locale equal to the fallback language.
				if (availableLocales[i].toLowerCase().equals(preferred))
				{
					preferredIndex = i;
					break;
				}
				if (availableLocales[i].toLowerCase().equals(language))
				{
					fallbackIndex = i;
				}
			}
			if (preferredIndex < 0)
				preferredIndex = fallbackIndex;
			if (preferredIndex >= 0)
			{
				localeSelected = true;
				selectedLocaleIndex = preferredIndex;
			}
		}

		// No locale found: let the user pick one
		if (!localeSelected)
		{
			// Shows the locale list; selectedLocaleIndex may still hold the value from
			// loadSettings, so the cursor starts on the last choice.
			setScreen(2);
			// This blocks the loading thread, polling keys and repainting every 100 ms, until fire
			// in handleLocaleKey sets localeSelected.
			while (!localeSelected)
			{
				processKeys();
				repaintNow();
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{}
			}
		}
		// Stores the index, whether picked by the user or automatically, together with the
		// vibration flag.
		saveSettings();

		// Strings come from a separate resource named after the locale code, such as
		// /Strings_en.bin for code en.
		DataInputStream table = new DataInputStream(instance.getClass().getResourceAsStream("/Strings_" +
				availableLocales[selectedLocaleIndex] + ".bin"));
		strings = readStrings(table);
		table.close();
		// String 37 has its %1 replaced by the application version; the main menu shows it for
		// option 27.
		strings[37] = substituteVersion(strings[37]);
	}

	public final void drawLocaleMenu(Graphics g)
	{
		// Nothing is drawn until loadLocales has filled the names.
		if (null == localeNames)
			return;
		if (null == localeNames[0])
			return;

		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		g.setColor(0);
		g.fillRect(clipX, clipY, clipWidth, clipHeight);

		int itemHeight = (getFontHeight(0) + 4);
		final int menuHeight = localeNames.length * itemHeight;

		// Centres the list vertically in the clip: four names with 19-pixel rows make a 76-pixel
		// list that starts 38 pixels above the middle.
		int top = (clipHeight / 2) - menuHeight / 2;

		// draw menu items
		for (int i = 0; i < localeNames.length; i++)
		{
			// The highlighted row is a fixed 80 pixels wide and centred, and its text switches to
			// black.
			int highlightWidth = 80;
			// draw menu box
			if (i == selectedLocaleIndex)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(clipX + (clipWidth - highlightWidth) / 2, clipY + top + (i * itemHeight), highlightWidth, itemHeight);
			}
			// draw item name
			drawText(g, localeNames[i], 0, clipX + clipWidth / 2, clipY + top + (i * itemHeight) + itemHeight / 2, Graphics.VCENTER | Graphics.HCENTER, i == selectedLocaleIndex ? 0 : 0xFFFFFF);
		}
	}

	public final void handleLocaleKey(int action)
	{
		if (null == localeNames)
			return;

		switch (action)
		{
			case 0: // up
				// Up and down wrap around the list ends; fire sets localeSelected, which ends the
				// wait loop in loadLocales.
				selectedLocaleIndex = (selectedLocaleIndex - 1 + localeNames.length) % localeNames.length;
				return;
			case 2: // down
				selectedLocaleIndex = (selectedLocaleIndex + 1) % localeNames.length;
				break;
			case 4: // fire: confirmation
				localeSelected = true;
				return;
			default:
				break;
		}
	}

	public final String getString(int number)
	{
		// No bounds check: an id outside the loaded table throws ArrayIndexOutOfBoundsException.
		return strings[number];
	}

	public final String substituteVersion(String inputStr)
	{
		// MIDlet-Version from the descriptor, or 1.0 when absent, replaces the first %1.
		String version = midlet.getAppProperty("MIDlet-Version");
		if (null == version)
		{
			version = "1.0";
		}
		return formatOne(inputStr, version);
	}

	public final void loadFonts(DataInputStream stream) throws IOException
	{
		// Only font 0 exists; its image is /Font0.png and its height comes from the device default
		// font, not from the data.
		for (int i = 0; i < 1; i++)
		{
			loadFontFrames(i, stream);
			fonts[i] = Image.createImage("/Font" + i + ".png");
			fontHeights[i] = Font.getDefaultFont().getHeight();
		}
	}

	public final void loadFontFrames(int fontIndex, DataInputStream stream) throws IOException
	{
		// Each record has seven fields; only the first, third and fifth are kept.
		final short count = stream.readShort();
		short[] fontFrames = this.fontFrames[fontIndex] = new short[count];
		short[] fontFrameIndexes = this.fontFrameIndexes[fontIndex] = new short[count];
		short spacing = 0;

		for (int i = 0; i < count; i++)
		{
			fontFrameIndexes[i] = stream.readShort();
			stream.readShort();
			fontFrames[i] = stream.readShort();
			stream.readShort();
			spacing = stream.readShort();
			stream.readShort();
			stream.readByte();

			// Stored frame values have the spacing taken off.
			fontFrames[i] -= spacing;
		}

		// the last value read becomes the spacing of the font
		fontSpacings[fontIndex] = spacing;
		// A trailing short after the records is skipped, keeping the stream aligned for
		// loadFrames.
		stream.readShort();
	}

	public final int getFontHeight(int fontIndex)
	{
		// Every font index gives the device default font height.
		return Font.getDefaultFont().getHeight();
	}

	public final int getTextWidth(int fontIndex, String text)
	{
		// Width in the device default font plus the font spacing once at the end, so an empty
		// string still measures the spacing.
		int res = 0;
		final char[] textToDraw = text.toCharArray();
		final int count = textToDraw.length;
		Font f;
		f = Font.getDefaultFont();

		for (int i = 0; i < count; i++)
			res += f.charWidth(textToDraw[i]);

		return res + fontSpacings[fontIndex];
	}

	public final Vector wrapText(String text, int fontIndex, int maxWidth)
	{
		// Breaks text into lines no wider than maxWidth in the default font: a line ends at a
		// newline, at the last space before the character that would overflow, or right before
		// that character when the line has no space. The end of the text counts as a newline, so
		// empty text yields one empty line.
		Vector temp = new Vector();
		//-- Index of based char
		int base = 0;
		//-- Index of break char (space char)
		int check = 0;
		//-- Current width of text
		int drawLineWidth = 0;
		//-- End of string
		final int end = text.length();
		//-- Index of cursor
		int cursor = 0;
		// Word wrapping
		while (cursor <= end)
		{
			//-- Loop flag
			int isBreak = 0;
			// Get current char; the end of the text acts as a line break
			char c = '\n';
			if (cursor < end)
			{
				c = text.charAt(cursor);
			}
			if (c == ' ')
			{ // get space char
				check = cursor;
			}
			if (c == '\n')
			{ // get line break char
				isBreak = 1;
			}
			else if ((drawLineWidth += Font.getDefaultFont().charWidth(c)) > maxWidth)
			{
				isBreak = 1;
			}
			if (0 != isBreak)
			{ // Processing line break
				// check == base means no space was seen since the line start.
				if ((check == base) || (c == '\n'))
				{ // No space found, break here
					check = cursor;
				}
				else
				{ // found space, move back to space, for adding next line...
					// Going back to the space makes the following word be measured again on the
					// next line.
					cursor = check;
				}
				if ((c == '\n') || (c == ' '))
				{ // ignore space and line break char
					cursor++;
				}
				// trim drops the space that leads the next line after a break at a space.
				temp.addElement(text.substring(base, check).trim());
				base = cursor;
				check = cursor;
				drawLineWidth = 0;
				continue;
			}
			cursor++;
		}
		return temp;
	}

	/**
	 * clipX, clipY, clipW and clipH are relative to the text's own origin, while drawX and drawY
	 * are the screen position of the first visible pixel; each letter is drawn with drawString
	 * under a clip as wide as its visible part plus the spacing.
	 */
	public final void drawChars(Graphics g, int fontIndex, char[] charArr, int offset, int len, int clipX, int clipY, int clipW, int clipH, int drawX, int drawY, int color)
	{
		// visible part of the line height; nothing to draw if it is empty
		final int letterHeight = Math.min(0 + Font.getDefaultFont().getHeight(), clipY + clipH) - Math.max(0, clipY);
		if (letterHeight <= 0)
			return;

		final int fontGapWidth = fontSpacings[fontIndex];
		// Draw char location
		int letterLocX = 0;

		for (int i = 0; i < len; i++)
		{
			Font font = Font.getDefaultFont();
			final int letterWidth = font.charWidth(charArr[offset + i]);
			final int visibleX1 = Math.max(letterLocX, clipX);
			final int visibleX2 = Math.min(letterLocX + letterWidth, clipX + clipW);
			final int visibleWidth = visibleX2 - visibleX1;
			if (visibleWidth > 0)
			{
				// change color
				g.setColor(0 != color ? 0x00FFFFFF : 0);
				// draw only the visible part of the letter
				g.setClip(drawX, drawY, visibleWidth + fontGapWidth, letterHeight);
				// The clip set here is left in place; drawText restores the caller's clip
				// afterwards.
				g.drawString("" + charArr[offset + i], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawX += visibleWidth;
			}
			// Calculate next letter position
			letterLocX += font.charWidth(charArr[offset + i]);
		}
	}

	public final void drawText(Graphics g, String text, int fontIndex, int x, int y, int anchor, int color)
	{
		// Applies HCENTER, RIGHT, VCENTER and BOTTOM itself, computes the part of the text box
		// inside the clip and hands drawChars only that part, then restores the clip drawChars
		// changed.
		final int txtWidth = getTextWidth(fontIndex, text);
		final int txtHeight = getFontHeight(fontIndex);

		if ((anchor & Graphics.HCENTER) != 0)
			x -= txtWidth / 2;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= txtWidth;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= txtHeight / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= txtHeight;

		// Clip bound
		final int cx1 = g.getClipX();
		final int cy1 = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		// Repaint range bound
		final int x1 = Math.max(cx1, x);
		final int y1 = Math.max(cy1, y);
		// w and h come out zero or negative when the text lies outside the clip; drawChars then
		// draws nothing.
		final int w = Math.min((cx1 + cw), x + txtWidth) - x1;
		final int h = Math.min((cy1 + ch), y + txtHeight) - y1;

		drawChars(g, fontIndex, text.toCharArray(), 0, text.length(), x1 - x, y1 - y, w, h, x1, y1, color);

		// Reset clip bound
		g.setClip(cx1, cy1, cw, ch);
	}

	/**
	 * Draw text lines - NOT AUTO WRAPPED
	 *
	 * @param g - Graphic context
	 * @param txt - Vector containing the lines
	 * @param fontIndex - Index of font to be used
	 * @param x - Initial x offset
	 * @param y - Initial y offset
	 * @param anchor - anchor that controls the placement of the text
	 * @param color - non-zero for white text, zero for black
	 */
	public final void drawTextLines(Graphics g, Vector txt, int fontIndex, int x, int y, int anchor, int color)
	{
		// For VCENTER the block's centre lands on y: three 10-pixel lines at y 100 are centred at
		// 90, 100 and 110, since drawText centres each line again.
		int lineHeight = Font.getDefaultFont().getHeight();
		final int blockHeight = lineHeight * txt.size();
		// Set to top or middle or bottom anchor
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= blockHeight / 2;
			y += lineHeight / 2;
		}
		// For BOTTOM the last line's bottom lands on y; each line keeps the BOTTOM anchor, hence
		// the added line height.
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= blockHeight;
			y += lineHeight;
		}
		// Draw all lines of content
		for (int i = 0; i < txt.size(); i++)
		{
			// Draw a line of text
			drawText(g, (String) txt.elementAt(i), fontIndex, x, y + (i * lineHeight), anchor, color);
		}
	}

	public final String formatString(String text, Object[] argList, int argCount)
	{
		// Replaces the first %1 .. %argCount in text with the matching arguments' toString, or
		// with null for a null argument; placeholders without an argument stay as written.
		String result = text;

		if (null == argList)
		{
			return result;
		}

		// Format each argument string
		for (int curArg = argCount - 1; curArg >= 0; curArg--)
		{
			// Find place-holder
			final String format = "%" + (curArg + 1);
			// Works from the highest number down: formatTwo("%1 has %2", "A", 3) first gives "%1
			// has 3" and then "A has 3".
			int idx = result.indexOf(format);
			if (idx >= 0)
			{
				// Split the string into 3 parts
				String rest = result.substring(idx + format.length());

				// Get argument to be put
				String argument;
				if (null == argList[curArg])
				{
					argument = "null";
				}
				else
				{
					argument = argList[curArg].toString();
				}
				result = result.substring(0, idx) + argument + rest;
			}
		}
		return result;
	}

	public final String formatOne(String text, Object o)
	{
		// formatArgs is a shared scratch array; slots beyond the given count are ignored by
		// formatString.
		formatArgs[0] = o;
		return formatString(text, formatArgs, 1);
	}

	public final String formatTwo(String text, Object o0, Object o1)
	{
		// Same as formatOne with two arguments, both placed in the shared formatArgs.
		formatArgs[0] = o0;
		formatArgs[1] = o1;
		return formatString(text, formatArgs, 2);
	}

	public final void loadClips(DataInputStream stream) throws IOException
	{
		// Animations as [clip][group][frame] tile ids, all counted with shorts.
		animations = readShortArray3D(stream);
	}

	public final void loadPlayers(DataInputStream stream) throws IOException
	{
		try
		{
			// Per sound: file name, MIME type, priority and loop flag; looping sounds get their
			// player only at first play.
			final short count = stream.readShort();
			midiFileNames = new String[count];
			midiMIMETypes = new String[count];
			players = new Player[count];
			soundPriorities = new int[count];
			soundLoops = new boolean[count];
			for (int i = 0; i < players.length; i++)
			{
				// Playfile:
				midiFileNames[i] = stream.readUTF();
				// Midtype:
				midiMIMETypes[i] = stream.readUTF();
				// Priority
				soundPriorities[i] = stream.readInt();
				// LoopSelf
				soundLoops[i] = stream.readBoolean();
				// Non-looping sounds are created right away
				if (!soundLoops[i])
					preparePlayer(i);
			}
		}
		catch (Exception e)
		{
		}
		stopAllPlayers(true);
	}

	public final boolean preparePlayer(int index)
	{
		// A player is created once and then reused.
		if (null != players[index])
			return true;

		System.gc();

		// An empty name or type leaves the sound without a player, and the method reports false.
		if (midiFileNames[index].length() != 0 && midiMIMETypes[index].length() != 0)
		{
			try
			{
				Player player = Manager.createPlayer(getClass().getResourceAsStream("/" +
						midiFileNames[index]), midiMIMETypes[index]);
				player.addPlayerListener(instance);
				// realize blocks while the resource is read; a failure leaves players[index] null,
				// so a later call tries again.
				player.realize();
				players[index] = player;
				return player.getState() >= Player.REALIZED; // is realized ?
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	public final void stopAllPlayers(boolean skipStop)
	{
		try
		{
			// With skipStop true no player is stopped; with false every created player is, and an
			// exception from stop ends the loop.
			for (int i = 0; i < players.length; i++)
			{
				Player player = players[i];
				if (null != player && !skipStop)
				{
					player.stop();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void playMusic(int index)
	{
		// A muted or disabled sound setting ignores the request.
		if (soundMuted || !soundEnabled)
			return;
		// Out-of-range sound ids are ignored.
		if (index < 0 || index >= players.length)
			return;
		// a sound with a higher or equal priority is already playing
		if (-1 != findPlayingIndex() && soundPriorities[index] <= soundPriorities[findPlayingIndex()])
			return;

		try
		{
			if (!preparePlayer(index))
				return;
			Player playerInstance = players[index];
			for (int i = 0; i < players.length; i++)
			{
				Player player = players[i];
				if (null != player && player != playerInstance && player.getState() == Player.STARTED)
				{
					player.stop();
				}
			}

			playerInstance.setLoopCount(1);
			playerInstance.prefetch();
			playerInstance.start();

			soundRequest = -1;
		}
		catch (Throwable e)
		{
		}
	}

	public final void stopPlaying()
	{
		try
		{
			for (int i = 0; i < players.length; i++)
			{
				Player player = players[i];
				if (null != player && player.getState() == Player.STARTED)
					player.stop();
			}
		}
		catch (MediaException me)
		{
		}
	}

	public final int findPlayingIndex()
	{
		for (int i = players.length - 1; i >= 0; i--)
		{
			Player player = players[i];
			if (null != player && player.getState() == Player.STARTED)
				return i;
		}
		return -1;
	}

	public final boolean isPlaying(int index)
	{
		Player player = players[index];
		if (null == player)
			return false;
		return player.getState() == Player.STARTED;
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
		if (PlayerListener.END_OF_MEDIA == event)
		{
			try
			{
				player.stop();
			}
			catch (MediaException me)
			{
			}
		}
	}

	public final void initClock()
	{
		// start time --> 17:00
		elapsedTime = 10200;
		advanceClock(0);

		if (0 == clockWidth)
		{
			clockWidth = getTextWidth(0, String.valueOf(clockChars));
			clockHeight = getFontHeight(0);
		}
	}

	// One unit of time is a tenth of a minute; a positive offset advances the clock by one unit.
	public final void advanceClock(int offset)
	{
		if (offset > 0)
		{
			elapsedTime++;
		}

		final int totalHours = elapsedTime / 600; // hours total

		gameMinutes = elapsedTime / 10 % 60;

		final int previousHour = gameHour;

		gameHour = totalHours % 24;
		gameDay = totalHours / 24;

		// every new hour: update the running average over the hours since 17:00
		if (0 != offset && previousHour != gameHour)
		{
			final int hoursPassed = totalHours - 17;
			averageRating = (averageRating * (hoursPassed - 1) + averageStat()) / hoursPassed;
		}
	}

    // Draws the 12-hour clock ("hh:mm am/pm") with its icon at the bottom of the screen.
    public final void drawClock(Graphics graphics) {
        try {
            if (clockIcon == null)
                clockIcon = Image.createImage("/tmicon.png");
        } catch (Exception e) {
            System.out.println(e + " _________________________");
        }
        clockChars[0] = ' ';

        int hour;
        // gameHour is used here as the 24-hour hour: 0 and 12 both map to 12, 13..23 map to
        // 1..11, so the printed hour is always 1..12.
        hour = gameHour <= 12 ? gameHour : gameHour - 12;
        if (0 == hour)
            hour = 12;

        for (int h = 0; h < clockChars.length; h++)
            if (clockChars[h] == '^')
                clockChars[h] = ' ';
        clockChars[3] = (char) (48 + hour / 10);
        clockChars[4] = (char) (48 + hour % 10);
        clockChars[6] = (char) (48 + gameMinutes / 10);
        clockChars[7] = (char) (48 + gameMinutes % 10);
        clockChars[9] = gameHour < 12 ? 'a' : 'p';
        drawChars(graphics, 0, clockChars, 0, clockChars.length, 0, 0, clockWidth, clockHeight, 119 - (clockWidth >> 1), 315
                - clockHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(clockIcon, 119 - (clockWidth >> 1) - 5, 315 - clockHeight, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    public final void loadGameTime(final DataInputStream s) throws IOException {
        elapsedTime = s.readInt();
        advanceClock(0);
    }

    public final void saveGameTime(final DataOutputStream s) throws IOException {
        s.writeInt(elapsedTime);
    }

    public final void addGameTime(int amount) {
        elapsedTime += amount;
        advanceClock(0);
    }

    public final String formatTime(int totalMs, boolean showHours, boolean showMinutes, boolean showSeconds) {
        final String s = "0";
        int value;
        String result = "";
        if (showHours) {

            if ((value = totalMs / 3600000) < 10)
                result = result + s;
            result = result + value;
            if (showMinutes)
                result = result + ":";
            totalMs %= 3600000;
        }
        if (showMinutes) {

            if ((value = totalMs / 60000) < 10)
                result = result + s;
            result = result + value;
            if (showSeconds)
                result = result + ":";
            totalMs %= 3600000 / 60;
        }
        if (showSeconds) {

            if ((value = totalMs / 1000) < 10)
                result = result + s;
            result = result + value;
        }
        return result;
    }

    public final void loadStatRows(final DataInputStream s) throws IOException {
        // Each stat row holds base value, a short, two bytes and a period; the stream supplies
        // the row count first, then the rows in this order.
        statRows = new int[s.readShort()][5];
        // stats has one row per statRows row: [0] is the current stat value, [1] the ticks
        // since it last fell.
        stats = new int[statRows.length][2];


        for (int i = 0; i < statRows.length; i++) {

            statRows[i][0] = s.readInt();
            statRows[i][1] = s.readShort();
            statRows[i][2] = s.readByte();
            statRows[i][3] = s.readByte();
            statRows[i][4] = s.readInt() * 600;
        }
    }

    public final void resetStats() {
        playerName = getString(141);
        secondCharacter = false;
        lastDropTime = elapsedTime;
        // lastGrowthTime starts at Integer.MIN_VALUE and lastFedTime at Integer.MAX_VALUE as
        // sentinels for "not yet set".
        lastGrowthTime = Integer.MIN_VALUE;
        lastFedTime = Integer.MAX_VALUE;
        itemsGained = 0;
        averageRating = 0;

        for (int i = 0; i < stats.length; i++) {

            stats[i][0] = statRows[i][2];
            stats[i][1] = 0;
        }
    }

    public final void loadStats(final DataInputStream s) throws IOException {
        playerName = s.readUTF();
        secondCharacter = s.readBoolean();
        lastDropTime = s.readInt();
        lastGrowthTime = s.readInt();
        itemsGained = s.readInt();
        averageRating = s.readInt();

        // Reads exactly two ints per existing row, so stats must already be sized by
        // loadStatRows with the same row count that was saved.
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < 2; j++)
                stats[i][j] = s.readInt();
        }
        // After loading, lastFedTime is raised to at least elapsedTime - 3000, so a restored game has
        // at most 600 ticks left before the 3600-tick limit in updateStats.
        lastFedTime = Math.max(elapsedTime - 3000, lastFedTime);
    }

    /**
     * Field order must match loadStats exactly; lastFedTime is not saved and is rebuilt on load.
     */
    public final void saveStats(final DataOutputStream s) throws IOException {
        s.writeUTF(playerName);
        s.writeBoolean(secondCharacter);
        s.writeInt(lastDropTime);
        s.writeInt(lastGrowthTime);
        s.writeInt(itemsGained);
        s.writeInt(averageRating);

        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < 2; j++)
                s.writeInt(stats[i][j]);
        }
    }

    /**
     * Runs once per tick unless a busy scene is showing. Each stat with a nonzero period loses
     * field 3 points every period + 1 ticks.
     */
    public final void updateStats(final int delta) {
        if (busyScene())
            return;

        for (int i = 0; i < stats.length; i++) {

            final int period = statRows[i][4];
            if (0 == period)
                continue;
            stats[i][1]++;
            if (stats[i][1] > period) {
                stats[i][1] = 0;
                final int loss = -statRows[i][3];

                changeStat(i, loss);
            }
        }
        if (elapsedTime - lastDropTime >= 4800) {
            changeStat(0, -20);
            lastDropTime = elapsedTime;
        }

        if (0 == stats[2][0]) {
            setCurrentScene(4);
            sceneState = 1;
        }

        boolean flag = 0 != stats[1][0];

        // While stat 1 is above zero, lastFedTime keeps tracking the current time, so the countdown
        // below only runs once stat 1 has hit zero.
        if (flag) {

            lastFedTime = elapsedTime;
            return;
        }

        // The tick right after stat 1 reaches zero shows a one-time message; 3600 ticks later
        // showGameOver(65) is called.
        if (lastFedTime + 1 == elapsedTime) {

            queueBoxText(getString(293));
            return;
        }
        if (elapsedTime - lastFedTime >= 3600)
            showGameOver(65);
    }

    public final byte averageStat() {
        int total = 0;

        for (int i = 0; i < stats.length; i++)
            total += stats[i][0];
        return (byte) (total / stats.length);
    }

    public final int getStatNameId(final int index) {
        return statRows[index][0];
    }

    public final int getStat(final int index) {
        return stats[index][0];
    }

    public final int changeStat(final int index, final int amount) {
        final int oldValue = stats[index][0];

        stats[index][0] = (byte) Math.max(0, Math.min(stats[index][0] + amount, 100));

        int diff;
        diff = stats[index][0] - oldValue;

        if (diff > 0)
            stats[index][1] = 0;
        if (Math.abs(diff) >= 20)
            addOrMergeLine(getString(getStatNameId(index)) + (diff > 0 ? " +" : " ") + diff);

        return diff;
    }

    public final void loadItemRows(final DataInputStream s) throws IOException {
        itemRows = new int[s.readShort()][3];
        itemCounts = new int[itemRows.length];

        itemEffects = new int[itemRows.length][];

        for (int i = 0; i < itemRows.length; i++) {
            itemRows[i][0] = s.readInt();
            itemRows[i][1] = s.readInt();
            itemRows[i][2] = s.readShort();
            itemEffects[i] = new int[2 * s.readShort()];
            for (int j = 0; j < itemEffects[i].length;) {

                itemEffects[i][j++] = s.readInt();
                itemEffects[i][j++] = s.readByte();
            }
        }
    }

    public final void resetItemCounts() {
        for (int i = 0; i < itemRows.length; i++)
            itemCounts[i] = getStartingCount(i);
    }

    public final void loadItemCounts(final DataInputStream s) throws IOException {
        for (int i = 0; i < itemRows.length; i++)
            itemCounts[i] = s.readByte();
    }

    public final void saveItemCounts(final DataOutputStream s) throws IOException {
        for (int i = 0; i < itemRows.length; i++)
            s.writeByte(itemCounts[i]);
    }

    /**
     * Adds amount to a item count clamped to 0..30. Returns false for zero, or when a gain is
     * fully blocked by the cap; a item whose name id is 142 changes silently.
     */
    public final boolean changeItemCount(final int index, final int amount) {
        if (0 == amount)
            return false;

        final int oldLevel = itemCounts[index];

        itemCounts[index] += amount;
        itemCounts[index] = Math.max(itemCounts[index], 0);
        itemCounts[index] = Math.min(itemCounts[index], 30);

        if (itemRows[index][0] == 142)
            return true;

        int diff;
        // Only actual gains count toward itemsGained; losses give diff 0.
        diff = Math.max(0, itemCounts[index] - oldLevel);
        if (diff > 0) {
            itemsGained += diff;
            showOnce(90);
            if (17 == index)
                queueBoxText(getString(94));
        } else if (amount > 0) {

            queueBoxText(formatOne(getString(107), getString(itemRows[index][0])));
            return false;
        }
        addOrMergeLine(getString(itemRows[index][0]) + " " + (amount > 0 ? "+" : "") + amount);

        onItemChanged(index, amount);
        return true;
    }

    /**
     * Always returns 0, so resetItemCounts sets every count to zero.
     */
    public final int getStartingCount(final int index) {
        return 0;
    }

    public final void useItem(final int index) {
        if (!canUseItem(index))
            return;

        // Uses one item, applies each (stat, amount) pair through changeStat, then advances time
        // by 200 ticks.
        itemCounts[index]--;
        for (int i = 0; i < itemEffects[index].length;) {

            changeStat(itemEffects[index][i++], itemEffects[index][i++]);
        }

        addGameTime(200);

        addOrMergeLine(formatOne(getString(173), getString(itemRows[index][0])));

        onItemUsed(index);
    }

    /**
     * An item is playable only when at least one is held and it has at least one effect.
     */
    public final boolean canUseItem(final int index) {
        if (itemCounts[index] <= 0)
            return false;
        if (itemEffects[index].length > 0)
            return true;
        return false;
    }

    public final boolean hasItemRoom(final int index) {
        if (itemCounts[index] < 30)
            return true;
        return false;
    }

    public final void loadStepRows(final DataInputStream s) throws IOException {
        final short count = s.readShort();
        stepRows = new int[count][];
        stepStates = new int[count];

        for (int i = 0; i < count; i++) {
            // Each step row is a flat list of (type, item index, amount) triples.
            stepRows[i] = new int[s.readShort() * 3];

            for (int j = 0; j < stepRows[i].length; j += 3) {

                stepRows[i][j + 0] = s.readInt();
                stepRows[i][j + 1] = s.readInt();
                stepRows[i][j + 2] = s.readInt();
            }
        }
    }

    public final void resetStepStates() {
        for (int i = 0; i < stepStates.length; i++)
            stepStates[i] = 1;
    }

    public final void loadStepStates(final DataInputStream s) throws IOException {
        for (int i = 0; i < stepStates.length; i++)
            stepStates[i] = s.readByte();
    }

    public final void saveStepStates(final DataOutputStream s) throws IOException {
        for (int i = 0; i < stepStates.length; i++)
            s.writeByte(stepStates[i]);
    }

    /**
     * Checks one step per tick, cycling by elapsedTime, so each step is checked once every
     * stepStates.length ticks.
     */
    public final void updateStep(final int delta) {
        final int index = elapsedTime % stepStates.length;
        int state = stepStates[index];

        switch (state) {

            case 2:
                if (canAdvanceStep(index))
                    state = 4;
                break;
        }
        if (state != stepStates[index]) {
            stepStates[index] = state;
            onStepStateChanged(index, state);
        }

        if (elapsedTime >= 10500 && !isStepSeen(0))
            unlockStep(0);
    }

    public final boolean unlockStep(final int step) {
        if (stepStates[step] >= 2)
            return false;
        stepStates[step] = 2;
        showUnlockMessage(step);
        showOnce(87);
        onStepStateChanged(step, 2);
        return true;
    }

    public final void showUnlockMessage(final int step) {
        queueBoxText(formatTwo(getString(174), getString(179 + step), formatOne(getString(209 + step), playerName)));
    }

    public final boolean completeStep(final int step) {
        if (stepStates[step] >= 8)
            return false;
        stepStates[step] = 8;

        if (0 != step && 26 != step && 27 != step && 29 != step && 28 != step)
            queueBoxText(formatTwo(getString(175), getString(179 + step), formatOne(getString(239 + step), playerName)));

        final int[] effects = stepRows[step];
        for (int j = 0; j < effects.length; j += 3) {

            // Type 1 triples consume items and type 2 triples grant items; other types, such as
            // the 0 entries for unlocking, have no effect here.
            switch (effects[j + 0]) {

                case 1:
                    changeItemCount(effects[j + 1], -effects[j + 2]);
                    break;
                case 2:
                    changeItemCount(effects[j + 1], effects[j + 2]);
                    break;
            }
        }
        onStepStateChanged(step, 8);
        return true;
    }

    public final boolean isStepSeen(final int step) {

        return 1 < stepStates[step];
    }

    public final boolean isStepUnlocked(final int step) {

        return 2 == stepStates[step] || 4 == stepStates[step];
    }

    public final boolean isStepInProgress(final int step) {

        return 4 == stepStates[step];
    }

    public final boolean isStepCompleted(final int step) {

        return 8 == stepStates[step];
    }

    public final boolean canAdvanceStep(final int index) {
        return checkStepConditions(index, 1);
    }

    public final boolean canAdvanceFree(final int index) {
        return checkStepConditions(index, 0);
    }

    public final boolean checkStepConditions(final int index, final int type) {
        // A condition of the given type fails when its item count is below the amount; an item
        // index of -1 skips the check.
        for (int[] e = stepRows[index], j = new int[] { 0 }; j[0] < e.length; j[0] += 3) {

            final int i;
            if (type == e[j[0] + 0] && (i = e[j[0] + 1]) != -1)
                if (itemCounts[i] < e[j[0] + 2])
                    return false;
        }
        return true;
    }

    public final boolean tryUnlockStep(final int index) {
        if (-1 == index)
            return false;

        if (!canAdvanceFree(index))
            return false;

        if (24 == index || 25 == index)
            rhythmGamePending = true;

        return unlockStep(index);
    }

    public final boolean tryCompleteStep(final int index) {
        if (-1 == index)
            return false;

        if (!isStepUnlocked(index))
            return false;

        if (!canAdvanceStep(index))
            return false;

        // Step 23 also needs field 9 set on every character.
        if (23 == index)
            for (int i = 0; i < characters.length; i++)
                if (0 == characters[i][9])
                    return false;

        if (24 == index || 25 == index)
            return false;
        return completeStep(index);
    }

    /**
     * Section 9 of /bin.all, the characters: a short row count, then per row eight ints: id (the
     * object type), name string id, description string id, portrait frame, its item, and three
     * liked action ids (-1 for none) that go to columns 6 to 8. Columns 5 (relation, -1 until
     * met), 9 (flag) and 10 (gifts) change in play; resetCharacterState sets them.
     */
    public final void readCharacters(final DataInputStream s) throws IOException {
        characters = new int[s.readShort()][11];

        for (int i = 0; i < characters.length; i++) {
            for (int j = 0; j < 9; j++)
                if (5 != j)
                    characters[i][j] = s.readInt();
        }
    }

    public final int indexOfCharacter(final int id) {
        for (int i = 0; i < characters.length; i++)
            if (characters[i][0] == id)
                return i;
        return -1;
    }

    /**
     * A character takes its item once it has been met.
     */
    public final boolean isCharacterReady(final int row) {
        return characters[row][5] >= 0;
    }

    public final void changeRelation(final int row, final int amount) {
        characters[row][5] = Math.max(0, Math.min(characters[row][5] + amount, 100));
    }

    /**
     * True on the first meeting only: the relation starts at 0 and the character greets first.
     */
    public final boolean meetFirstTime(final int row) {
        if (-1 != characters[row][5])
            return false;
        characters[row][5] = 0;
        return true;
    }

    public final boolean prefersAction(final int row, final int action) {
        for (int j = 6; j < 9; j++)
            if (characters[row][j] == action)
                return true;
        return false;
    }

    public final void resetCharacterState() {
        for (int i = 0; i < characters.length; i++) {
            characters[i][5] = -1;
            characters[i][9] = 0;
            characters[i][10] = 0;
        }
    }

    public final void readCharacterState(final DataInputStream s) throws IOException {
        for (int i = 0; i < characters.length; i++) {
            characters[i][5] = s.readByte();
            characters[i][9] = s.readByte();
            characters[i][10] = s.readShort();
        }
    }

    public final void writeCharacterState(final DataOutputStream s) throws IOException {
        for (int i = 0; i < characters.length; i++) {
            s.writeByte(characters[i][5]);
            s.writeByte(characters[i][9]);
            s.writeShort(characters[i][10]);
        }
    }

    public final void showObjectOne(final boolean visible) {
        final int[] group = objects[findObjectOfType(1)];
        setSpriteVisible(group, visible);
        setCollision(group[0], group[1], visible ? 1 : 0);
        setTile(104, 360, visible ? 31 : 133);
        setCollision(104, 360, visible ? 1 : 0);
    }

    public final void placeGridBlock(final boolean visible) {
        if (!visible)
            return;

        final int seed = 501;
        final int originX = -140;
        final int rows = 8;
        final int originY = 165;
        final int cols = 9;
        final int startX = 5;

        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {

                final int sourceX = originX + x * tileWidth;
                final int sourceY = seed + y * tileHeight;
                final int targetX = startX + x * tileWidth;
                final int targetY = originY + y * tileHeight;
                setTile(targetX, targetY, getTile(sourceX, sourceY));
                setCollision(targetX, targetY, 1);
            }
    }

    public final void updateNextStep() {
        if (!isStepCompleted(6)) {

            nextStep = 6;
            return;
        }
        if (isStepCompleted(9) && !isStepCompleted(13)) {

            nextStep = 13;
            return;
        }
        if (isStepCompleted(13) && !isStepCompleted(15)) {

            nextStep = 15;
            return;
        }
        if (isStepCompleted(15) && !isStepCompleted(24)) {

            nextStep = 24;
            return;
        }
        if (isStepCompleted(24) && !isStepCompleted(25)) {

            nextStep = 25;
            return;
        }
    }

    public final void refreshLevel0() {
        showObjectOne(isStepSeen(4));
        placeGridBlock(isStepCompleted(6));
    }

    public final boolean enterZoneLevel0(final int[] group, final int zone) {
        switch (zone) {
            case 50:
                showOnce(106);
                setCurrentScene(5);
                return false;

            case 4:
                if (isStepSeen(4)) {

                    completeStep(4);
                    unlockStep(5);
                    setCurrentScene(0);
                    visitTarget = objects[findObjectOfType(1)];
                    updateNextStep();
                }
                return true;
        }
        return false;
    }

    public final boolean leaveZoneLevel0(final int[] group, final int zone) {
        switch (zone) {
            case 50:
                setCurrentScene(-1);
                return true;

            case 4:
                if (isStepSeen(4)) {

                    restartStep(26);
                    setCurrentScene(-1);
                }
                return true;
        }
        return false;
    }

    public final void onItemUsedLevel0(final int index) {
        switch (index) {
            case 1:
            case 2:
                completeStep(0);
                showOnce(104);
                unlockStep(1);
                unlockedLevels[2] = 1;
                break;
        }
    }

    public final void onItemChangedLevel0(final int index, final int amount) {
        switch (index) {
            case 1:
            case 2:
                showOnce(105);
                break;
        }
    }

    public final void onStepLevel0(final int index, final int state) {
        switch (state) {
            case 8:
                switch (index) {

                    case 6:
                        placeGridBlock(isStepCompleted(6));
                        unlockedLevels[4] = 1;
                        unlockStep(9);
                        break;
                }
                break;
            case 2:
                switch (index) {

                    case 13:
                        unlockStep(14);
                        break;
                }
                break;
        }
    }

    public final void setLevel1Walls(final boolean sideVisible, final boolean rightVisible) {
        for (int y = 0; y < 5; y++) {

            final int rowY = 300 + y * tileHeight;
            for (int x = 0; x < 4; x++) {

                final int cellX = 360 + x * tileWidth;
                if (!sideVisible)
                    setTile(cellX, rowY, 133);
                setCollision(cellX, rowY, sideVisible ? 1 : 0);
            }
            final int rightX = 360 + 4 * tileWidth;
            setCollision(rightX, rowY, rightVisible ? 95 : 0);
        }
    }

    public final void refreshLevel1() {
        setLevel1Walls(isStepCompleted(21), isStepCompleted(23));
    }

    public final boolean enterZoneLevel1(final int[] group, final int zone) {
        switch (zone) {
            case 7:
                setCurrentScene(7);
                sceneMessage = formatOne(getString(176), new Integer(elapsedTime / 600 / 24));
                return true;

            case 4:
                completeStep(5);
                setCurrentScene(0);
                visitTarget = objects[findObjectOfType(2)];
                nextStep = 7;
                return true;
        }
        return false;
    }

    public final boolean leaveZoneLevel1(final int[] group, final int zone) {
        switch (zone) {
            case 7:
                resetMessageBox();
                break;
            case 4:
                break;
            default:
                return false;
        }
        restartStep(27);
        setCurrentScene(-1);
        return true;
    }

    public final void placeShapeBlock(final boolean visible) {
        if (!visible)
            return;

        for (int y = 0; y < shapeGrid.length; y++)
            for (int x = 0; x < shapeGrid[y].length; x++) {

                final int sourceX = -75 + x * tileWidth;
                final int sourceY = -204 + y * tileHeight;
                final int targetX = 163 + x * tileWidth;
                final int targetY = 38 + y * tileHeight;
                setTile(targetX, targetY, getTile(sourceX, sourceY));
                setCollision(targetX, targetY, shapeGrid[y][x]);
            }
    }

    public final void clearExitZones(final boolean visible) {
        if (visible)
            return;

        for (int y = 0; y < collisionRows; y++)
            for (int x = 0; x < collisionColumns; x++) {

                final int cellX = y * tileWidth;
                final int cellY = x * tileHeight;
                final int tile = getCollision(cellX, cellY);
                switch (tile - 100) {
                    case 14:
                    case 15:
                        setTile(cellX, cellY, 37);
                        setCollision(cellX, cellY, 0);
                        break;
                }
            }
    }

    public final void refreshLevel2() {
        showOnce(88);
        placeShapeBlock(isStepCompleted(2));
        clearExitZones(isStepCompleted(13));
        hideObjectEight(isStepUnlocked(1));
    }

    public final boolean enterZoneLevel2(final int[] group, final int zone) {
        switch (zone) {
            case 4:
                if (isStepUnlocked(1)) {

                    completeStep(1);
                    unlockStep(2);
                } else if (isStepCompleted(2))
                    setCurrentScene(3);
                break;
            case 5:
                if (isStepUnlocked(2) && isStepInProgress(2)) {

                    player[0] = 224;
                    player[1] = 164;
                    player[3] = player[6] = 0;
                    placeShapeBlock(true);
                    completeStep(2);
                    unlockStep(3);
                    queueBoxText(getString(89));
                }
                break;
        }
        return false;
    }

    public final boolean leaveZoneLevel2(final int[] group, final int zone) {
        switch (zone) {
            case 4:
                setCurrentScene(-1);
                break;
        }
        return false;
    }

    public final void onStepLevel2(final int index, final int state) {
        switch (state) {
            case 8:
                switch (index) {

                    case 1:
                        hideObjectEight(false);
                        break;
                    case 3:
                        unlockStep(4);
                        unlockedLevels[1] = 1;
                        break;
                }
        }
    }

    public final void hideObjectEight(final boolean hasSeen) {
        if (hasSeen)
            return;
        final int[] group = objects[findObjectOfType(8)];
        group[5] |= 1;
    }

    public final boolean enterZoneLevel3(final int[] group, final int zone) {
        switch (zone) {
            case 4:
                if (isStepSeen(8)) {

                    completeStep(8);
                    setCurrentScene(0);
                    visitTarget = objects[findObjectOfType(4)];
                    if (!isStepCompleted(16))
                        nextStep = 16;
                    else if (!isStepCompleted(17))
                        nextStep = 17;
                    else if (!isStepCompleted(20))
                        nextStep = 20;
                }
                return true;
        }
        return false;
    }

    public final boolean leaveZoneLevel3(final int[] group, final int zone) {
        switch (zone) {
            case 4:
                restartStep(29);
                setCurrentScene(-1);
                return true;
        }
        return false;
    }

    public final void setZone121(final boolean visible) {
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++)
                setCollision(454 + x * tileWidth, 341 + y * tileHeight, visible ? 121 : 0);
    }

    public final void refreshLevel4() {
        openLevel4Gate(true);
        setZone121(isStepUnlocked(20) && 0 == itemCounts[13]);
    }

    public final boolean enterZoneLevel4(final int[] group, final int zone) {
        switch (zone) {
            case 5:
                if (isStepSeen(9)) {

                    completeStep(9);
                    unlockStep(10);
                    openLevel4Gate(true);
                }
                return true;

            case 6:
                unlockStep(10);
                completeStep(10);
                return true;

            case 4:
                if (isStepCompleted(9)) {

                    setCurrentScene(0);
                    visitTarget = objects[findObjectOfType(3)];
                }
                return true;

            case 7:
                if (isStepCompleted(10)) {

                    setCurrentScene(0);
                    visitTarget = objects[findObjectOfType(5)];
                    if (!isStepCompleted(11))
                        nextStep = 11;
                    else if (isStepSeen(17) && !isStepCompleted(18))
                        nextStep = 18;
                    else if (!isStepCompleted(21) && isStepCompleted(18))
                        nextStep = 21;
                    else if (isStepCompleted(21)) {

                        // Once step 21 is done, character 5 gets field 9 set, which step 23 requires.
                        characters[indexOfCharacter(5)][9] = 1;
                        nextStep = 23;
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Level state: per level, unlockedLevels 1 is unlocked for travel and visitedLevels reached
     * (offered in the travel list). The start level 0 is both. No script unlocks level 3, whose
     * script (enterZoneLevel3, leaveZoneLevel3) is reachable no other way, so it starts unlocked; its
     * building still waits for step 3 like every building but 0 and 2.
     */
    public final void resetLevels() {
        currentLevel = 0;
        unlockedLevels = new byte[6];
        visitedLevels = new boolean[6];
        unlockedLevels[0] = 1;
        unlockedLevels[3] = 1;
        visitedLevels[0] = true;
    }

    public final void readLevels(final DataInputStream s) throws IOException {
        currentLevel = s.readByte();
        s.readFully(unlockedLevels);
        for (int i = 0; i < visitedLevels.length; i++)
            visitedLevels[i] = s.readBoolean();
    }

    public final void writeLevels(final DataOutputStream s) throws IOException {
        s.writeByte(currentLevel);
        s.write(unlockedLevels);
        for (int i = 0; i < visitedLevels.length; i++)
            s.writeBoolean(visitedLevels[i]);
    }

    /**
     * The level scripts, one group per level; each level's map and objects hold the zones and
     * object types its group uses. 0 (start): refreshLevel0, enterZoneLevel0/leaveZoneLevel0 and the
     * hooks onItemUsedLevel0, onItemChangedLevel0, onStepLevel0 (it unlocks levels 2 and 4).
     * 1: refreshLevel1, enterZoneLevel1/leaveZoneLevel1. 2: refreshLevel2,
     * enterZoneLevel2/leaveZoneLevel2 and the hook onStepLevel2 (it unlocks level 1). 3:
     * enterZoneLevel3/leaveZoneLevel3. 4: refreshLevel4, enterZoneLevel4. 5: none.
     */
    public final boolean enterSpecialZone(final int[] object, final int zone) {
        switch (currentLevel) {
            case 0:
                return enterZoneLevel0(object, zone);
            case 1:
                return enterZoneLevel1(object, zone);
            case 2:
                return enterZoneLevel2(object, zone);
            case 3:
                return enterZoneLevel3(object, zone);
            case 4:
                return enterZoneLevel4(object, zone);
        }
        return false;
    }

    public final boolean leaveSpecialZone(final int[] object, final int zone) {
        switch (currentLevel) {
            case 0:
                return leaveZoneLevel0(object, zone);
            case 1:
                return leaveZoneLevel1(object, zone);
            case 2:
                return leaveZoneLevel2(object, zone);
            case 3:
                return leaveZoneLevel3(object, zone);
        }
        return false;
    }

    public final void refreshLevel() {
        switch (currentLevel) {
            case 0:
                refreshLevel0();
                break;
            case 1:
                refreshLevel1();
                break;
            case 2:
                refreshLevel2();
                break;
            case 4:
                refreshLevel4();
                break;
        }
    }

    public final void onStepStateChanged(final int step, final int state) {
        switch (currentLevel) {
            case 0:
                onStepLevel0(step, state);
                break;
            case 2:
                onStepLevel2(step, state);
                break;
        }
    }

    public final void onItemChanged(final int item, final int amount) {
        if (0 == currentLevel)
            onItemChangedLevel0(item, amount);
    }

    public final void onItemUsed(final int item) {
        if (0 == currentLevel)
            onItemUsedLevel0(item);
    }

    /**
     * Level 4's gate: once step 9 is completed, the wall cells at (328, 200) and (328, 216) open
     * the way to zone 6.
     */
    public final void openLevel4Gate(final boolean open) {
        if (!open || !isStepCompleted(9))
            return;

        for (int y = 0; y < 2; y++) {
            setTile(328, 200 + y * tileHeight, 133);
            setCollision(328, 200 + y * tileHeight, 0);
        }
    }

    /**
     * The level scripts run on zones, steps, items and arrival; none of them is timed, so no level
     * has anything to tick here.
     */
    public final void updateScripts(final int delta) {
    }

    public final void resetCounters() {
        shellPhase = 0;
        phaseTime = 0;
    }

    public final void resetFlags() {
        answerFlags[0] = false; // left
        answerFlags[1] = true; // middle
        answerFlags[2] = false; // right
        swapCount = 0;
    }

    // Picks a round other than the current one and swaps its two neighbouring shells
    public final void advanceRound() {
        int kind;
        while ((kind = randomBelow(3)) == currentKind) {
        }
        currentKind = kind;
        currentAction = shellRounds[currentKind][0];
        applyAction(currentAction);
        // Neighbours of column shellRounds[kind][3] wrap around the three answer flags: column 0
        // swaps 2 and 1, column 2 swaps 1 and 0.
        int left = shellRounds[currentKind][3] - 1;
        int right = shellRounds[currentKind][3] + 1;
        if (left < 0) {
            left = 2;
        }
        if (right >= 3) {
            right = 0;
        }
        boolean swapped = answerFlags[left];
        answerFlags[left] = answerFlags[right];
        answerFlags[right] = swapped;
        swapCount++;
    }

    public final void drawShell(Graphics graphics, int index) {
        drawFrame(graphics, 538, shellPositions[index][0], shellPositions[index][1]);
    }

    // Shell game: the pea shows under the middle shell for 1500 ms, advanceRound then swaps two
    // shells five times, and the player picks a shell (left, right, fire) within the time given,
    // or 5 s. shellPhase is the phase (0 show, 1 swaps, 2 choice), phaseTime the ms spent in it,
    // swapCount the swaps made and cycle the shell picked.
    public final void startShellGame(int seconds) {
        resetCounters();
        resetFlags();
        timeLimit = seconds <= 0 ? 5000 : seconds * 1000;
        cycle = 1;
    }

    // Every row of shellRounds holds action 0, the swap advanceRound makes: its clock restarts,
    // so the two shells move for the row's ms.
    public final void applyAction(int action) {
        phaseTime = 0;
    }

    public final void updateShellGame(int delta) {
        phaseTime += delta;
        switch (shellPhase) {
            case 0:
                if (phaseTime >= 1500) {
                    shellPhase = 1;
                    advanceRound();
                }
                break;
            case 1:
                if (phaseTime >= shellRounds[currentKind][2]) {
                    if (swapCount < 5) {
                        advanceRound();
                    } else {
                        shellPhase = 2;
                        phaseTime = 0;
                    }
                }
                break;
            default:
                if (phaseTime >= timeLimit) {
                    finishMinigame(1, 0);
                }
                break;
        }
    }

    public final void drawShellGame(Graphics graphics) {
        graphics.setColor(0xccb741);
        graphics.fillRect(5, 90, 229, 80);
        // Only the swaps have a round; before them currentKind may still hold another game's value.
        int ms = 1 == shellPhase ? shellRounds[currentKind][2] : 1;
        int time = Math.min(phaseTime, ms);
        // The swapping shells are the neighbours of the round's column, as in advanceRound.
        int left = 1 == shellPhase ? (shellRounds[currentKind][3] + 2) % 3 : -1;
        int right = 1 == shellPhase ? (shellRounds[currentKind][3] + 1) % 3 : -1;
        for (int index = 0; index < 3; index++) {
            int x = shellPositions[index][0];
            int y = shellPositions[index][1];
            if (index == left || index == right) {
                drawFrame(graphics, 538, lerp(x, shellPositions[index == left ? right : left][0], 0, ms, time), y + (index == left ? -8 : 8));
            } else if (0 == shellPhase && answerFlags[index]) {
                graphics.setColor(16777215);
                graphics.fillArc(x - 4, y + 2, 8, 8, 0, 360);
                drawFrame(graphics, 538, x, y - 16);
            } else {
                drawShell(graphics, index);
            }
            if (2 == shellPhase && index == cycle) {
                drawFrame(graphics, 432, x, y - 24);
            }
        }
        if (1 == shellPhase) {
            short[] frames = animations[shellRounds[currentKind][1]][0];
            drawFrame(graphics, frames[Math.min(frames.length - 1, time * frames.length / ms)], 125, 105);
        }
        if (!boxOpen) {
            drawTitles(graphics, getString(11), null);
        }
    }

    public final boolean handleShellKey(int key) {
        if (key == 7) {
            showMinigameHelp(1);
            return true;
        }
        if (2 != shellPhase) {
            return false;
        }
        switch (key) {
            case 3:
                cycle = Math.max(0, cycle - 1);
                return true;
            case 1:
                cycle = Math.min(2, cycle + 1);
                return true;
            case 4:
                finishMinigame(1, answerFlags[cycle] ? 1 : 0);
                return true;
            default:
                return false;
        }
    }

    public final void drawReel(Graphics graphics) {
        // Scroll progress from 0 to 25 pixels as accum goes from 0 to symbolTime; symbolTime must
        // not be zero.
        int offset = (25 * accum) / symbolTime;
        int current;
        int next = (current = cycle % reelSymbols.length) + 1;
        if (next >= reelSymbols.length) {
            next = 0;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(93, 100, 49, 28);
        drawFrame(graphics, 505 + current, 117, 112 - offset);
        drawFrame(graphics, 505 + next, 117, 137 - offset);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final boolean hasKind(int kind) {
        for (int index = 0; index < characters.length; index++) {
            if (characters[index][4] == kind) {
                return true;
            }
        }
        return false;
    }

    public final boolean canPlayKind(int kind) {
        for (int index = 0; index < characters.length; index++) {
            if (characters[index][4] == kind && isCharacterReady(index) && itemCounts[kind] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index whose kind is on a character and playable; kinds with no character
     * are only kept as random fallbacks.
     */
    public final int pickWantedSymbol() {
        Vector candidates = new Vector();
        for (int index = 0; index < reelSymbols.length; index++) {
            int kind = reelSymbols[index];
            if (hasKind(kind)) {
                if (canPlayKind(kind)) {
                    return index;
                }
            } else {
                candidates.addElement(new Integer(index));
            }
        }
        // If every kind has a character but none can be played, any slot of the reel is taken.
        if (candidates.isEmpty()) {
            return randomBelow(reelSymbols.length);
        }
        return ((Integer) candidates.elementAt(randomBelow(candidates.size()))).intValue();
    }

    // The reel table, read inside readMinigames for minigame 0: a short row count, then per row
    // (one per level, as the rhythm game's table) two ints: the ms the reel spends on each symbol
    // and the time limit in ms used when no time is given.
    public final void readReelTable(DataInputStream stream) throws IOException {
        reelTable = new int[stream.readShort()][2];
        for (int row = 0; row < reelTable.length; row++) {
            reelTable[row][0] = stream.readInt();
            reelTable[row][1] = stream.readInt();
        }
    }

    // The reel runs through the symbols of reelSymbols; fire stops it, and stopping on the wanted
    // symbol (currentKind, from pickWantedSymbol) wins that item. Time running out loses.
    public final void startReelGame(int level, int seconds) {
        levelRow = reelTable[Math.min(level, reelTable.length - 1)];
        symbolTime = levelRow[0];
        timeLimit = seconds <= 0 ? levelRow[1] : seconds * 1000;
        accum = 0;
        cycle = randomBelow(reelSymbols.length);
        currentKind = pickWantedSymbol();
    }

    public final void updateReelGame(int delta) {
        if (minigameTime >= timeLimit) {
            finishMinigame(0, 0);
            return;
        }
        accum += delta;
        while (accum >= symbolTime) {
            accum -= symbolTime;
            cycle++;
        }
    }

    public final void drawReelGame(Graphics graphics) {
        graphics.setColor(0xccb741);
        graphics.fillRect(5, 90, 229, 80);
        drawReel(graphics);
        drawFrame(graphics, 505 + currentKind, 190, 114);
        drawBar(graphics, 15, 160, 209, 100 - 100 * minigameTime / timeLimit);
        if (!boxOpen) {
            drawTitles(graphics, getString(11), null);
        }
    }

    public final boolean handleReelKey(int key) {
        if (key == 7) {
            showMinigameHelp(0);
            return true;
        }
        if (key != 4) {
            return false;
        }
        // The reel stops on the symbol nearer the middle of its window.
        int slot = (cycle + (2 * accum >= symbolTime ? 1 : 0)) % reelSymbols.length;
        if (slot == currentKind) {
            changeItemCount(reelSymbols[slot], 1);
        }
        finishMinigame(0, slot == currentKind ? 1 : 0);
        return true;
    }

    public final void readRhythmTable(DataInputStream stream) throws IOException {
        rhythmTable = new int[stream.readShort()][6];
        for (int row = 0; row < rhythmTable.length; row++) {
            stream.readInt(); // code (unused)
            for (int column = 0; column < 6; column++) {
                rhythmTable[row][column] = stream.readInt();
            }
        }
    }

    public final void startRhythmGame(int level, int seconds) {
        loadImage(13);
        levelRow = rhythmTable[Math.min(level, rhythmTable.length - 1)];
        // Pixels a slot stays in focus: levelRow[2] ms of focus scaled to 32 pixels per
        // levelRow[1] ms of slot, e.g. 250 * 32 / 500 = 16.
        focusWidth = (levelRow[2] * 32) / levelRow[1];
        if (seconds <= 0) {
            // With no time given, the limit is levelRow[5] slots of levelRow[1] ms each;
            // buildSlots divides it back to get the slot count.
            timeLimit = levelRow[5] * levelRow[1];
        } else {
            timeLimit = seconds * 1000;
        }
        buildSlots();
        // Starting at -3000 ms gives three seconds before scrollX turns non-negative and the first
        // slot can take focus.
        playTime = -3000;
        scrollX = (playTime * 32) / levelRow[1];
        meter = 50;
        finished = false;
        focusSlot = -1;
        lastFocusSlot = -1;
        partner = objects[findObjectOfType(1)];
        setSpriteVisible(player, false);
    }

    public final void endRhythmGame(boolean success) {
        slots = null;
        setSpriteVisible(player, true);
        finishMinigame(2, success ? 1 : 0);
        unloadImage(13);
    }

    public final void updateRhythmGame(int delta) {
        if (!isPlaying(2)) {
            playMusic(2);
        }
        if (finished) {
            endRhythmGame(meter > 0);
            return;
        }
        cameraX = (player[0] + partner[0]) / 2;
        cameraY = (player[1] + partner[1]) / 2;
        playTime += delta;
        scrollX = (playTime * 32) / levelRow[1];
        focusSlot = findFocusSlot();
        // a slot that leaves the focus unanswered costs points
        if ((-1 == focusSlot) && (-1 != lastFocusSlot) && (0 == slotState(lastFocusSlot))) {
            meter -= levelRow[4];
            lastFocusSlot = -1;
        }
        if (-1 != focusSlot) {
            lastFocusSlot = focusSlot;
        }
        clampMeter();
    }

    public final boolean handleRhythmKey(int key) {
        if (key == 7) {
            showMinigameHelp(2);
            return true;
        }
        if ((-1 != focusSlot) && (0 == slotState(focusSlot))) {
            int expected;
            if ((expected = animTable[slots[focusSlot] & (~0x300)][0]) == key) {
                slots[focusSlot] |= 0x100;
                meter += levelRow[3];
            } else {
                slots[focusSlot] |= 0x200;
                meter -= levelRow[4];
            }
            return true;
        } else {
            return false;
        }
    }

    public final void drawRhythmGame(Graphics graphics) {
        graphics.translate((halfScreenWidth - cameraX) - graphics.getTranslateX(), (halfScreenHeight - cameraY) - graphics.getTranslateY());
        int frame = Math.abs(playTime / 400);
        drawTileAnim(graphics, player, secondCharacter ? 7 : 2, frame);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(0xccb741);
        graphics.fillRect(5, 264, 229, 28);
        drawFrame(graphics, 260, 120, 278);
        drawSlotRow(graphics);
        drawFrame(graphics, 275, 120, 278);
        drawFrame(graphics, -1 == focusSlot ? 276 : 277, 120, 278);
        // progress bar clipped to the meter (0..100)
        drawClippedSprite(graphics, 120, 255, 120 - getFrameWidth(262) / 2, 255 - getFrameHeight(262) / 2, (getFrameWidth(262) * meter) / 100, getFrameHeight(262), 261, 262);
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
        for (int index = 0; index < slots.length; index++) {
            int offset = 0;
            // Slot x moves left as scrollX grows; the +16 centres the 32-pixel slot.
            drawFrame(graphics, animTable[slots[index] & (~0x300)][1], ((120 + (index * 32)) - scrollX) + 16, 278);
            if (0 != slotState(index)) {
                drawFrame(graphics, animTable[slots[index] & (~0x300)][1 + slotState(index)], ((120 + (index * 32)) - scrollX) + 16, 278);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // 0: unanswered, 1: hit (bit 0x100), 2: miss (bit 0x200)
    public final int slotState(int index) {
        return (slots[index] >> 8);
    }

    public final void clampMeter() {
        // Reaching 100 ends the round as a win and keeps the meter at 100; the end test in
        // updateRhythmGame passes meter > 0 as the result.
        if (meter >= 100) {
            finished = true;
            return;
        }
        // Running out of time or meter forces the meter to 0, so endRhythmGame reports a loss even
        // if time ran out with points left.
        if ((playTime >= timeLimit) || (meter <= 0)) {
            meter = 0;
            finished = true;
        }
    }

    public final int findFocusSlot() {
        if (scrollX < 0) {
            return -1;
        }
        int index;
        // The focus slot is scrollX / 32 with 32 pixels per slot; negative scrollX (the -3000 ms
        // lead-in) and indexes past the last slot give -1 so input and penalties are ignored.
        if ((index = scrollX / 32) >= slots.length) {
            return -1;
        }
        // A slot is in focus only while the scroll sits inside a centred window focusWidth pixels
        // wide; with focusWidth 20 the window starts 6 pixels into the slot, and positions
        // outside it return -1.
        if ((((scrollX + 2) - ((32 - focusWidth) / 2)) % 32) > focusWidth) {
            return -1;
        }
        return index;
    }

    public final void buildSlots() {
        // One slot per levelRow[1] ms of the limit; the integer division drops any leftover
        // time, so a limit below one slot gives an empty array.
        slots = new int[timeLimit / levelRow[1]];
        for (int index = 0; index < slots.length; index++) {
            slots[index] = randomBelow(levelRow[0]);
        }
    }

    // Temporary clip: draws a whole sprite and a clipped part over it (the HUD bars)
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
        minigames = new int[stream.readShort()][4];
        minigameRequirements = new int[minigames.length][];
        minigameWins = new int[minigames.length];
        for (int index = 0; index < minigames.length; index++) {
            minigames[index][0] = stream.readInt();
            minigames[index][1] = stream.readInt();
            minigames[index][2] = stream.readInt();
            minigames[index][3] = stream.readInt();
            // pairs (item, minimum count) needed to play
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
                    readRhythmTable(stream);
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

    public final void resetMinigameData() {
        minigameActive = false;
        updateMinigameTime(true, 0);
    }

    public final void prepareMinigame() {
        stopPlaying();
        updateMinigameTime(true, 0);
    }

    // timer is the ms the running minigame has played; the reel game ends on it.
    public final void updateMinigameTime(boolean reset, int delta) {
        minigameTime = reset ? 0 : minigameTime + delta;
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
        if (-1 == mode && !meetsRequirements(minigame)) {
            showLockedMessage(minigame);
            return false;
        }
        prepareMinigame();
        // the level rises every 5 wins
        int level = minigameWins[minigame] / 5;
        switch (minigame) {
            case 0:
                startReelGame(level, seconds);
                break;
            case 1:
                startShellGame(seconds);
                break;
            case 2:
                startRhythmGame(level, seconds);
                break;
            default:
                return false;
        }
        showMinigameIntro(minigame);
        minigameActive = true;
        frameInterval = 0;
        setCurrentScene(6);
        this.currentMinigame = minigame;
        sceneState = 1;
        return true;
    }

    public final boolean meetsRequirements(int minigame) {
        int[] requirements = minigameRequirements[minigame];
        for (int pair = 0; pair < requirements.length; pair += 2) {
            int item;
            if ((item = requirements[pair + 0]) != -1 && itemCounts[item] < requirements[pair + 1]) {
                return false;
            }
        }
        return true;
    }

    public final void showMinigameIntro(int minigame) {
        showOnce(minigames[minigame][2]);
    }

    public final void showMinigameHelp(int minigame) {
        queueBoxText(getString(minigames[minigame][2]));
    }

    public final void showLockedMessage(int minigame) {
        queueBoxText(getString(minigames[minigame][3]));
    }

    public final short findMinigame(int type) {
        int ignoreRequirements = 3 == type ? 1 : 0;
        for (short index = 0; index < minigames.length; index++) {
            if (type == minigames[index][0] && (meetsRequirements(index) || ignoreRequirements != 0)) {
                return index;
            }
        }
        return -1;
    }

    public final void finishMinigame(int minigame, int result) {
        stopPlaying();
        if (1 == result || 0 == result) {
            queueBoxText(getString(1 == result ? 278 : 279));
        }
        if (0 != result) {
            minigameWins[minigame]++;
        }
        minigameActive = false;
        frameInterval = 100;
        setCurrentScene(-1);
        switch (minigame) {
            case 0:
                {
                    changeStat(4, 30);
                    break;
                }
            case 1:
                if (1 != result) {
                    break;
                }
                if (isStepUnlocked(12)) {
                    completeStep(12);
                    break;
                }
                if (isStepUnlocked(19)) {
                    completeStep(19);
                    break;
                }
                if (isStepUnlocked(14)) {
                    changeItemCount(18, 1);
                    completeStep(14);
                    break;
                }
                if (isStepUnlocked(22)) {
                    completeStep(22);
                }
                break;
            case 2:
                {
                    changeStat(2, -5);
                    if (1 != result) {
                        break;
                    }
                    if (isStepUnlocked(24)) {
                        completeStep(24);
                    }
                    if (isStepUnlocked(25)) {
                        completeStep(25);
                    }
                    if (rhythmGamePending) {
                        rhythmGamePending = false;
                    }
                    changeStat(4, 20);
                    break;
                }
            default:
                break;
        }
        if (minigame != 0) {
            setCurrentScene(0);
            enterZone(player, currentZone);
            visitTarget = objects[findObjectOfType(minigame == 1 ? 3 : 1)];
            handleCommand(119);
            animFrame = 0;
            sceneState = 7;
            updateDialog(0);
        }
    }

    public final void updateActiveMinigame(int minigame, int delta) {
        updateMinigameTime(false, delta);
        switch (minigame) {
            case 0:
                updateReelGame(delta);
                return;
            case 1:
                updateShellGame(delta);
                return;
            case 2:
                updateRhythmGame(delta);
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
                drawRhythmGame(graphics);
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
                return handleRhythmKey(key);
            default:
                return false;
        }
    }

    public final void newGame() {
        hasSavedGame = false;
        initClock();
        resetStats();
        resetItemCounts();
        resetStepStates();
        resetLevels();
        resetCharacterState();
        resetMinigames();
        clearShownMessages();
    }

    public final void loadGame(DataInputStream stream) throws IOException {
        hasSavedGame = stream.readBoolean();
        loadGameTime(stream);
        loadStats(stream);
        loadItemCounts(stream);
        loadStepStates(stream);
        readLevels(stream);
        readCharacterState(stream);
        readMinigameWins(stream);
        loadShownMessages(stream);
    }

    public final void saveGame(DataOutputStream stream) throws IOException {
        stream.writeBoolean(hasSavedGame);
        saveGameTime(stream);
        saveStats(stream);
        saveItemCounts(stream);
        saveStepStates(stream);
        writeLevels(stream);
        writeCharacterState(stream);
        writeMinigameWins(stream);
        saveShownMessages(stream);
    }

    public final void updateWorld(int delta) {
        advanceClock(delta);
        updateStats(delta);
        updateStep(delta);
        updateScripts(delta);
    }

    public final boolean noSavedGame() {
        if (!hasSavedGame) {
            return true;
        }
        return false;
    }

    public final void loadMenuImages() {
        loadImage(11);
    }

    public final void releaseMenuImages() {
        unloadImage(11);
    }

    public final void advanceIntro(int delta) {
        introTime += delta;
    }

    // Each intro screen lasts 3000 ms
    public final void drawIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (introTime / 3000) {
            case 0:
                {
                    drawFrame(graphics, 558, 120, 160);
                    return;
                }
            case 1:
                {
                    drawFrame(graphics, introFrames[selectedLocaleIndex], 120, 160);
                    return;
                }
            default:
                setScreen(4);
                return;
        }
    }

    public final void openMainMenu() {
        menuOpen = false;
        loadImage(11);
        int[] items = mainMenuItems;
        if (noSavedGame()) {
            // With no save, option 30 is taken off; with moreGamesMode 0, option 32 is taken off.
            items = removeValue(items, 30);
        }
        if (0 == moreGamesMode) {
            items = removeValue(items, 32);
        }
        setMenu(items);
        // restores the last chosen option
        for (int index = 0; index < menuItems.length; index++) {
            if (chosen == menuItems[index]) {
                menuSelection = index;
                menuTop = lastTop;
            }
        }
    }

    public final void closeMainMenu() {
        setMenu(null);
        unloadImage(11);
    }

    public final void updateMainMenu(int delta) {
        if (!isPlaying(0)) {
            playMusic(0);
        }
    }

    public final void drawMainMenu(Graphics graphics) {
        graphics.setColor(4158119);
        graphics.fillRect(0, 0, 240, 320);
        drawFrame(graphics, titleFrames[selectedLocaleIndex], 120, 0);
        drawMenu(graphics, 25, 84, 190, 225);
        drawTitles(graphics, getString(13), null);
    }

    public final void handleMainMenuKey(int key) {
        switch (handleMenuKey(key)) {
            case 16:
                screenTitle = getString(16);
                dialogTextId = 40;
                leftSoftkeyId = 6;
                rightSoftkeyId = 7;
                changeScreen(9, false);
                break;
            case 18:
                changeScreen(6, false);
                return;
            case 26:
                screenTitle = getString(26);
                messageText = getString(36);
                changeScreen(5, false);
                return;
            case 27:
                screenTitle = getString(27);
                messageText = getString(37);
                changeScreen(5, false);
                return;
            case 30:
                enterGame();
                return;
            case 31:
                if (noSavedGame()) {
                    changeScreen(7, true);
                    return;
                }
                screenTitle = getString(31);
                dialogTextId = 41;
                leftSoftkeyId = 6;
                rightSoftkeyId = 7;
                changeScreen(9, false);
                return;
            case 32:
                if (2 != moreGamesMode) {
                    screenTitle = getString(32);
                    messageText = getString(38);
                    changeScreen(5, false);
                    return;
                }
                screenTitle = getString(32);
                dialogTextId = 44;
                leftSoftkeyId = 6;
                rightSoftkeyId = 7;
                changeScreen(9, false);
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
        int rowHeight = getFontHeight(0);
        int visible;
        int usedHeight = (visible = Math.min(height / rowHeight, menuItems.length)) * rowHeight;
        menuBottom = Math.min(this.menuTop + visible, menuItems.length);
        for (int index = this.menuTop; index < menuBottom; index++) {
            drawMenuItem(graphics, getString(menuItems[index]), x, y + (height - usedHeight) / 2 + (index - this.menuTop) * rowHeight, width, rowHeight, menuSelection == index ? 4192823 : 4158375);
        }
        // scroll arrows
        if (this.menuTop > 0) {
            drawFrame(graphics, 374, x + width + getFrameWidth(374) / 2 + 1, y + (getFrameHeight(374) >> 1));
        }
        if (menuBottom < menuItems.length) {
            drawFrame(graphics, 373, x + width + getFrameWidth(373) / 2 + 1, y + height - (getFrameHeight(373) >> 1));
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

    // Returns the chosen option, 20 for the back keys or -1 if only the cursor moved
    public final int handleMenuKey(int key) {
        if (null == menuItems) {
            return -1;
        }
        if (0 == menuItems.length) {
            return -1;
        }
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
                chosen = menuItems[menuSelection];
                return chosen;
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
            menuTop = menuSelection - (menuBottom - menuTop - 1);
        }
        return -1;
    }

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
        short tileWidth = getFrameWidth(377);
        short tileHeight = getFrameHeight(377);
        int left = x + tileHeight / 2;
        int top = y + tileHeight / 2;
        int innerWidth = width - tileHeight;
        int innerHeight = height - tileHeight;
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

    public final void restoreMenu() {
        menuItems = savedMenuItems;
        menuSelection = savedSelection;
        menuTop = savedTop;
        menuBottom = savedBottom;
    }

    public final void layoutMessageText() {
        layoutText(messageText, 0, 210, null == screenTitle ? 281 : 253);
    }

    public final void clearMessageText() {
        textLines = null;
        messageText = null;
    }

    public final void paintTextScreen(Graphics graphics) {
        drawScreenFrame(graphics, screenTitle);
        drawTextLines(graphics, 0, 10, screenTitle == null ? 8 : 36, 16777215);
        drawScrollBar(graphics, 224, 36, 6, 253, 16777215);
        drawTitles(graphics, null, getString(8));
    }

    public final void keyTextScreen(int key) {
        if (scrollText(key, false)) {
            return;
        }
        if (key == 8 || key == 9 || key == 10) {
            changeScreen(4, false);
        }
    }

    // Wraps the text and shows as many lines as fit into the given height
    public final void layoutText(String text, int font, int width, int height) {
        textLines = wrapText(text, font, width);
        lineCount = textLines.size();
        firstLine = 0;
        endLine = Math.min(lineCount, firstLine + height / getFontHeight(font));
    }

    public final void drawTextLines(Graphics graphics, int font, int x, int y, int color) {
        int lineHeight = getFontHeight(font);
        for (int line = this.firstLine; line < endLine; line++) {
            drawText(graphics, (String) textLines.elementAt(line), font, x, y + (line - this.firstLine) * lineHeight, 20, color);
        }
    }

    public final void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int color) {
        if (endLine - firstLine == lineCount) {
            return;
        }
        graphics.setColor(lerpColor(0, color, 0, 255, 128));
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y + firstLine * height / lineCount, width, (endLine - firstLine) * height / lineCount + 1);
    }

    public final boolean scrollText(int key, boolean keepCursor) {
        if (key == 2) {
            if (!keepCursor) {
                focusLine = endLine - 1;
            }
            if (focusLine < lineCount - 1) {
                focusLine++;
                if (focusLine >= endLine) {
                    firstLine++;
                    endLine++;
                }
                return true;
            }
        } else if (key == 0) {
            if (!keepCursor) {
                focusLine = firstLine;
            }
            if (focusLine > 0) {
                focusLine--;
                if (focusLine < firstLine) {
                    firstLine--;
                    endLine--;
                }
                return true;
            }
        }
        return false;
    }

    public final void saveScroll() {
        savedCursorLine = focusLine;
        savedFirstLine = firstLine;
        savedEndLine = endLine;
        savedLineCount = lineCount;
    }

    public final void restoreScroll() {
        focusLine = savedCursorLine;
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
        drawScreenFrame(graphics, getString(18));
        if (21 == menuItems[menuSelection] || 22 == menuItems[menuSelection] || 23 == menuItems[menuSelection] || 24 == menuItems[menuSelection]) {
            drawTextLines(graphics, wrapText(getString(46), 0, 227), 0, 119, 281, 3, 16777215);
        }
        drawMenu(graphics, 25, 84, 190, 225);
        drawTitles(graphics, getString(13), getString(8));
    }

    public final void keySettings(int key) {
        switch (handleMenuKey(key)) {
            case 20:
                changeScreen(4, false);
                return;
            case 21:
            case 22:
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playMusic(1);
                    soundRequest = 1;
                }
                stopAllPlayers(soundEnabled);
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
        loadImage(9);
        loadImage(10);
        setMenu(characterMenu);
    }

    public final void leaveCharacterSelect() {
        setMenu(null);
        unloadImage(10);
        unloadImage(9);
    }

    public final void paintCharacterSelect(Graphics graphics) {
        drawScreenFrame(graphics, getString(28));
        drawMenu(graphics, 31, 26, 178, 31);
        graphics.setColor(6921417);
        graphics.fillRect(46, 60, 148, 237);
        graphics.setColor(1919859);
        graphics.drawRect(46, 60, 148, 237);
        short[] frames = animations[menuSelection == 0 ? 1 : 4][1];
        drawFrame(graphics, frames[(int) (lastFrameTime / 300L % frames.length)], 120, 192);
        drawTitles(graphics, getString(13), getString(8));
    }

    public final void keyCharacterSelect(int key) {
        switch (handleMenuKey(key)) {
            case 20:
                changeScreen(4, false);
                break;
            case 295:
                newGame();
                secondCharacter = false;
                changeScreen(8, false);
                return;
            case 296:
                newGame();
                secondCharacter = true;
                changeScreen(8, false);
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
        drawScreenFrame(graphics, getString(29));
        drawInput(graphics, 0, 120, 160, 16777215);
        drawTextLines(graphics, wrapText(getString(59), 0, 210), 0, 120, 289, 33, 16777215);
        drawTitles(graphics, isInputEmpty() ? null : getString(3), getString(8));
    }

    public final void keyNameInput(int key) {
        switch (handleInputKey(key)) {
            case 3:
                playerName = new String(inputBuffer);
                hasSavedGame = true;
                slideshowIndex = 0;
                changeScreen(13, true);
                return;
            case 8:
                changeScreen(7, true);
                break;
            default:
                break;
        }
    }

    public final void startTextInput() {
        pendingChar = '\0';
        maxInputLength = 8;
        numKeysAsArrows = false;
    }

    public final void stopTextInput() {
        inputBuffer = null;
        numKeysAsArrows = true;
    }

    // Accepts the pending character once no key has been pressed for a second
    public final void checkInputTimeout() {
        if ((int) (lastFrameTime - lastInputTime) >= 1000) {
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
                    String letters = getString(49 + (key - 11));
                    if (key == this.lastInputKey && '\0' != pendingChar && 1 < letters.length()) {
                        int index = letters.indexOf(pendingChar);
                        pendingChar = letters.charAt(-1 == index ? 0 : (index + 1) % letters.length());
                    } else {
                        commitPendingChar();
                        if (inputBuffer.length() < maxInputLength) {
                            pendingChar = letters.charAt(0);
                        }
                    }
                    this.lastInputKey = key;
                    lastInputTime = lastFrameTime;
                    break;
                }
            default:
                break;
        }
        return -1;
    }

    public final void drawInput(Graphics graphics, int font, int centerX, int y, int color) {
        String text = inputBuffer.toString();
        int textWidth = getTextWidth(font, text);
        int left = centerX - textWidth / 2;
        graphics.setColor(4192823);
        graphics.fillRect(left + textWidth, y, getTextWidth(font, String.valueOf('\0' != pendingChar ? pendingChar : '0')), getFontHeight(font));
        drawText(graphics, text, font, left, y, 20, color);
        if ('\0' != pendingChar) {
            drawText(graphics, String.valueOf(pendingChar), font, left + textWidth, y, 20, color);
        }
    }

    public final void enterMessageBox() {
        messageText = getString(dialogTextId);
        layoutMessageText();
    }

    public final void leaveMessageBox() {
        clearMessageText();
    }

    public final void paintMessageBox(Graphics graphics) {
        if (dialogTextId == 47) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            drawScreenFrame(graphics, screenTitle);
        }
        int lineHeight = getFontHeight(0);
        int centerY = 162 - (screenTitle == null ? 11 : 0);
        for (int line = this.firstLine; line < endLine; line++) {
            drawText(graphics, (String) textLines.elementAt(line), 0, 120, centerY - lineCount * lineHeight / 2 + (line - this.firstLine) * lineHeight, 17, 16777215);
        }
        drawTitles(graphics, leftSoftkeyId != -1 ? getString(leftSoftkeyId) : null, rightSoftkeyId != -1 ? getString(rightSoftkeyId) : null);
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
        switch (dialogTextId) {
            case 40:
                if (answer == 6) {
                    requestQuit();
                    return;
                }
                changeScreen(4, false);
                return;
            case 41:
                if (answer == 6) {
                    changeScreen(7, false);
                    return;
                }
                changeScreen(4, false);
                return;
            case 42:
                leaveMessageBox();
                // Setting screenState directly, without setScreen, keeps the game screen's state
                // while the box is closed.
                screenState = 10;
                if (answer == 6) {
                    setScreen(4);
                    return;
                }
                break;
            case 43:
                leaveMessageBox();
                screenState = 10;
                sceneState = 0;
                if (answer == 6) {
                    slideshowIndex = 1;
                    changeScreen(13, false);
                    return;
                }
                break;
            case 44:
                if (answer == 6) {
                    try {
                        stopPlaying();
                        midlet.platformRequest(moreGamesUrl);
                        requestQuit();
                        midlet.notifyDestroyed();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                changeScreen(4, false);
                return;
            case 47:
                soundEnabled = answer == 6;
                stopAllPlayers(soundEnabled);
                setScreen(3);
                return;
            case 65:
            case 66:
            case 67:
                leaveMessageBox();
                screenState = 10;
                if (answer == 6) {
                    enterGame();
                    return;
                }
                setScreen(4);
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
        mapX -= tileWidth >> 1;
        mapY -= tileHeight >> 1;
        stream.skip(stream.readUnsignedByte());
        tiles = new byte[mapColumns * mapRows];
        stream.readFully(tiles);
        tileImages = new Image[256];
        for (int set = 0; set < spriteSets.length; set++) {
            Thread.yield();
            loadImage(spriteSets[set]);
            Image image = null;
            for (int index = 0; index < tiles.length; index++) {
                byte tile;
                if ((tile = tiles[index]) != -1) {
                    int tileIndex = tile & 0xff;
                    if (null == tileImages[tileIndex]) {
                        if (image == null) {
                            image = Image.createImage(tileWidth, tileHeight);
                        }
                        if (drawClip(image.getGraphics(), tileIndex, -getFrameX(tileIndex), -getFrameY(tileIndex), 0)) {
                            tileImages[tileIndex] = image;
                            image = null;
                        }
                    }
                }
            }
            unloadImage(spriteSets[set]);
        }
        Thread.yield();
        collisionColumns = stream.readShort();
        collisionRows = stream.readShort();
        stream.readInt();
        stream.readInt();
        byte readByte;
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
        int firstColumn = Math.max(0, (graphics.getClipX() - mapX) / tileWidth);
        int firstRow = Math.max(0, (graphics.getClipY() - mapY) / tileHeight);
        int lastColumn = Math.min(mapColumns, firstColumn + (graphics.getClipWidth() + (tileWidth - 1)) / tileWidth + 1);
        int lastRow = Math.min(mapRows, firstRow + (graphics.getClipHeight() + (tileHeight - 1)) / tileHeight + 1);
        for (int row = firstRow; row < lastRow; row++) {
            int index = row * mapColumns + firstColumn;
            int drawX = mapX + tileWidth * firstColumn;
            int drawY = mapY + tileHeight * row;
            int column = firstColumn;
            while (column < lastColumn) {
                // The tile image array has no entry for empty (0xFF) cells or for tiles no set
                // could render; those cells are left blank.
                if (null != tileImages[tiles[index] & 0xff]) {
                    graphics.drawImage(tileImages[tiles[index] & 0xff], drawX, drawY, 20);
                }
                column++;
                index++;
                drawX += tileWidth;
            }
        }
    }

    // Outside the collision map counts as blocked (1)
    public final int getCollision(int x, int y) {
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
        // 0, 5 and 11, if vecLength returns the Euclidean length.
        for (int point = 1; point < route.length; point++) {
            subtractVec(tempVector, route[point], route[point - 1]);
            distance += vecLength(tempVector);
            route[point][3] = distance;
        }
    }

    public final void initPlayer(int[] object) {
        currentZone = -1;
        playerAnimation = secondCharacter ? 5 : 0;
    }

    // Moves the player with the held direction key, unless blocked
    public final void updatePlayer(int[] object, int time) {
        if (0 != (object[5] & 2)) {
            return;
        }
        int direction = -1;
        // Only one direction is taken per update, in the order keyStates[1], [2], [3], [0];
        // diagonal movement is not possible.
        if (keyStates[1]) {
            direction = 0;
        } else if (keyStates[2]) {
            direction = 1;
        } else if (keyStates[3]) {
            direction = 2;
        } else if (keyStates[0]) {
            direction = 3;
        }
        int moved;
        if ((moved = -1 != direction ? 1 : 0) != 0) {
            object[3] = direction;
            object[6]++;
            moveInDirection(object, playerSpeed);
            int zone;
            if ((zone = getCollision(object[0], object[1])) != currentZone) {
                if (zone == 1) {
                    moveInDirection(object, -playerSpeed);
                    object[6]--;
                    moved = 0;
                } else {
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
        drawTileAnim(graphics, object, playerAnimation, object[6]);
    }

    // Zones from 100 are exits, zones from 90 are buildings
    public final boolean enterZone(int[] object, int zone) {
        if (enterSpecialZone(object, zone)) {
            return true;
        }
        if (zone >= 100) {
            gatherItem = zone - 100;
            if (gatherItem == 3 && !meetsRequirements(0)) {
                queueBoxText(getString(267));
                return false;
            }
            setCurrentScene(1);
            return true;
        }
        if (zone >= 90) {
            buildingIndex = zone - 90;
            if (5 == buildingIndex) {
                setCurrentScene(2);
                return false;
            }
            if (!isStepCompleted(3) && buildingIndex != 0 && buildingIndex != 2) {
                queueBoxText(getString(102));
                return false;
            }
            if (unlockedLevels[buildingIndex] > 0) {
                setCurrentScene(2);
            } else {
                switch (buildingIndex) {
                    case 2:
                        queueBoxText(getString(97));
                        break;
                    case 3:
                        queueBoxText(getString(98));
                        break;
                    case 4:
                        queueBoxText(getString(101));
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
            setCurrentScene(-1);
        } else if (zone >= 90) {
            setCurrentScene(-1);
            resetMessageBox();
        }
        return false;
    }

    public final void setAnimation(int[] object, int playerAnimation) {
        if (playerAnimation == this.playerAnimation) {
            return;
        }
        this.playerAnimation = playerAnimation;
        object[6] = 0;
    }

    // Advances an effect's frame and clears its running flag at the end
    public final void updateEffect(int[] object, int time) {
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
                    drawTileAnim(graphics, object, effectAnimation(object), object[6]);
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
        objects = new int[stream.readUnsignedByte()][9];
        drawOrder = new int[objects.length];
        player = objects[0];
        for (int index = 0; index < objects.length; index++) {
            int[] object;
            (object = objects[index])[4] = stream.readUnsignedByte();
            object[0] = stream.readShort();
            object[1] = stream.readShort();
            object[7] = stream.readByte();
            drawOrder[index] = index;
        }
        routes = new int[stream.readShort()][][];
        for (int index = 0; index < routes.length; index++) {
            routes[index] = readRoute(stream);
        }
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
            drawObject(objects[drawOrder[index]], graphics);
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

    public final void drawObject(int[] obj, Graphics g) {
        // bit 0 of the flags word marks a hidden object
        if (0 != (obj[5] & 1)) {
            return;
        }
        switch (obj[4]) {
            case 0:
                paintPlayer(obj, g);
                return;
            case 1:
                drawFrame(g, 249, obj[0], obj[1]);
                return;
            case 2:
                drawFrame(g, 251, obj[0], obj[1]);
                return;
            case 3:
                drawFrame(g, 250, obj[0], obj[1]);
                return;
            case 4:
                drawFrame(g, 248, obj[0], obj[1]);
                return;
            case 5:
                drawFrame(g, 247, obj[0], obj[1]);
                return;
            case 6:
            case 7:
                paintEffect(obj, g);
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
     * object[3] selects the frame group and frame picks the frame in it, both wrapped with %. Both
     * must be non-negative, because % of a negative int gives a negative index. It returns the
     * tile drawn.
     */
    public final int drawTileAnim(Graphics g, int[] object, int animation, int frame) {
        short[][] frameGroup = animations[animation];
        short[] frameArray = frameGroup[object[3] % frameGroup.length];
        int tileId = frameArray[frame % frameArray.length];
        drawFrame(g, tileId,
                object[0],
                object[1]);
        return tileId;
    }

    public final int findObjectOfType(int id) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][4] == id) {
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
        drawFrame(g, 410, 18, 22);

        drawFrame(g, secondCharacter ? 414 : 415, 18, 22);

        int value = averageStat() * 36 / 100;
        drawClippedBar(
                g,
                22, 1,
                g.getClipX(),
                37 - value,
                g.getClipWidth(),
                value,
                -1,
                403);
        if (activeScene == 0 && sceneState > 0) {
            return;
        }

        drawClock(g);
    }

    public final void drawBottomPanel(Graphics g) {
        final int[] character = characters[indexOfCharacter(visitTarget[4])];
        drawFrame(g, 380, 221, 22);
        drawFrame(g, character[3], 221, 22);
        drawFrame(g, 411, 221, 22);

        int ratio = character[5] * 40 / 100;
        drawClippedBar(
                g, 189, 8,
                g.getClipX(),
                (48) - ratio,
                g.getClipWidth(),
                ratio,
                -1,
                421);
    }

    /**
     * Draws frameId clipped to the given rectangle, over the optional backId, which is skipped
     * when negative. clipRect only narrows the existing clip, and the saved clip is restored
     * afterwards.
     */
    public final void drawClippedBar(Graphics g, int x, int y,
            int newX, int newY, int newWidth, int newHeight,
            int backId, int frameId) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (backId >= 0) {
            drawFrame(g, backId, x, y);
        }
        g.clipRect(newX, newY, newWidth, newHeight);
        drawFrame(g, frameId, x, y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final boolean updateVisit(int delta) {
        int entry = indexOfCharacter(visitTarget[4]);
        switch (sceneState) {
            case 1:
                buildCommandList(visitCommands);
                if (elapsedTime > lastGrowthTime + 14400) {
                    queueBoxText(getString(100));
                    showOnce(108);
                    sceneState = 0;
                    break;
                }
                if (meetFirstTime(entry)) {
                    actionAnimation = 391;
                    outcome = 0;
                    sceneState = 4;
                } else {
                    if (commandList.length <= 1) {
                        sceneState = 0;
                        break;
                    }
                    sceneState = 2;
                }

                player[0] = visitTarget[0] + tileWidth * 2;
                player[1] = visitTarget[1];
                player[3] = 2;
                player[6] = 0;

                cameraX = (player[0] + visitTarget[0]) / 2;
                cameraY = (player[1] + visitTarget[1]) / 2
                        - getFrameHeight(453);
                break;
            case 2:
                if (rhythmGamePending) {
                    launchMinigame(2, 0, 0);
                }
                menuItems = commandList;
                break;
            case 3:
                if (tryCompleteStep(nextStep)) {
                    enterZone(player, currentZone);
                    buildCommandList(visitCommands);
                } else if (tryUnlockStep(nextStep)) {
                    completeCharacterStep();
                } else {
                    showUnlockMessage(nextStep);
                }
                if (!minigameActive) {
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
                // Steps 5, 6 and 7 each last one full pass of animations[8][0] and then advance to
                // the next step.
                if (animFrame >= animations[8][0].length) {
                    animFrame = 0;
                    sceneState++;
                    if (sceneState == 7) {
                        // outcome 3 is the item path: one item is used, the character's counter goes
                        // up and the stat rises by 30. If no item is left, the scene falls back to
                        // the menu.
                        if (outcome == 3) {
                            int item = characters[entry][4];
                            if (itemCounts[item] > 0) {
                                changeItemCount(item, -1);
                                characters[entry][10]++;
                                queueBoxText(formatOne(getString(127), getString(itemRows[item][0])));
                                changeRelation(entry, 30);
                                outcome = 0;
                            } else {
                                queueBoxText(formatOne(getString(126), getString(itemRows[item][0])));
                                sceneState = 2;
                            }
                            updateDialog(0);
                        }
                        // Tile ids 428 onwards are picked by outcome: outcome 0 gives 428 and 2
                        // gives 430.
                        actionAnimation = outcome + 428;
                        break;
                    }
                    if (sceneState == 8) {
                        if (outcome == 0) {
                            actionAnimation = 8;
                            break;
                        }
                        if (outcome == 1) {
                            actionAnimation = 9;
                            break;
                        }
                        sceneState = 2;
                    }
                }
                break;
            case 8:
                animFrame++;
                if (animFrame >= animations[actionAnimation][0].length) {
                    // The bonus is looked up by outcome, so outcome has to stay within the
                    // length of outcomeBonus.
                    changeRelation(entry, outcomeBonus[outcome]);
                    buildCommandList(visitCommands);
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

    public final void drawVisit(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 366);
                break;
            case 2:
                if (boxOpen) {
                    break;
                }

                g.translate(-g.getTranslateX(),
                        -g.getTranslateY());
                drawMenu(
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
                drawActionBubble(g, player);
                break;
            case 6:
                drawActionBubble(g, visitTarget);
                if (outcome == 1) {
                    drawFrame(g, 375,
                            visitTarget[0],
                            visitTarget[1]);
                }
                break;
            case 7:
                drawActionBubble(g, player);
                drawActionBubble(g, visitTarget);
                break;
            case 8:
                drawTileAnim(
                        g,
                        player,
                        actionAnimation,
                        animFrame);
                drawTileAnim(
                        g,
                        visitTarget,
                        actionAnimation,
                        animFrame);
                break;
            case 9:
                g.translate(-g.getTranslateX(),
                        -g.getTranslateY());
                drawUpgradeDetail(g);
                break;
            default:
                break;
        }
        if (9 != sceneState) {
            g.translate(-g.getTranslateX(),
                    -g.getTranslateY());
            drawBottomPanel(g);
        }
    }

    public final boolean handleVisitKey(int key) {
        if (sceneState == 9) {
            if (key != 8 && key != 9) {
                return handleUpgradeDetailKey(key);
            }
            showLayers();
            sceneState = 2;
            return true;
        }
        if (sceneState != 2) {
            return false;
        }
        if (key != 8 && key != 9) {
            return handleCommand(handleMenuKey(key));
        }
        sceneState = 0;
        return true;
    }

    public final boolean handleCommand(int action) {
        boolean handled = true;
        int dialogId = -1;
        switch (action) {
            case 125:
                sceneState = 0;
                break;
            case 124:
                sceneState = 9;
                showOnce(96);
                openUpgradeList();
                break;
            case 123:
                // The visit target is put back after a possible launch, so the rebuilt command list
                // still refers to this visit's character.
                short minigame = findMinigame(visitTarget[4]);
                int[] visited = visitTarget;
                if (minigame != -1) {
                    launchMinigame(minigame, -1, 0);
                }

                visitTarget = visited;
                buildCommandList(visitCommands);
                break;
            case 122:
                sceneState = 3;
                break;
            case 121:
                actionAnimation = 394;
                outcome = 3;
                sceneState = 4;
                break;
            case 120:
                actionAnimation = 379;
                outcome = checkActionResult(actionAnimation);
                sceneState = 4;
                break;
            case 119:
                // Picks a random animation id from chatAnimations; its outcome is then decided by
                // checkActionResult.
                dialogId = chatAnimations[randomBelow(chatAnimations.length)];
                actionAnimation = dialogId;
                outcome = checkActionResult(actionAnimation);
                sceneState = 4;
                break;
            case 118:
                characters[indexOfCharacter(visitTarget[4])][9] = 1;
                dialogId = 93;
                queueBoxText(getString(dialogId));
                buildCommandList(visitCommands);
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Filters the given commands against the current character and story progress, then resets the
     * menu cursor. Call it again whenever any of these conditions may have changed.
     */
    public final void buildCommandList(int[] optionList) {
        commandList = optionList;
        if (3 == visitTarget[4]) {
            commandList = removeValue(commandList, 119);
            commandList = removeValue(commandList, 120);
        }
        int row = indexOfCharacter(visitTarget[4]);
        // Command 120 needs the relation at 85 or above.
        if (characters[row][5] < 85) {
            commandList = removeValue(commandList, 120);
        }
        if (!isCharacterReady(row)) {
            commandList = removeValue(commandList, 121);
        }
        if (-1 == nextStep || isStepCompleted(nextStep)) {
            commandList = removeValue(commandList, 122);
        }
        if (-1 == findMinigame(visitTarget[4])) {
            commandList = removeValue(commandList, 123);
        }
        if (1 != visitTarget[4]
                || !isStepCompleted(6)) {
            commandList = removeValue(commandList, 124);
        }
        // Command 118 is offered only after step 23 has been seen, and only once per character,
        // because handleCommand sets [9] to 1.
        if (!isStepSeen(23) || 0 != characters[row][9]) {
            commandList = removeValue(commandList, 118);
        }

        menuSelection = 0;
        menuTop = 0;
        menuBottom = 0;
    }

    public final void completeCharacterStep() {
        switch (visitTarget[4]) {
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
     * Locks and unlocks the step again, showing its message once more, only when a story step is
     * pending and not yet seen, and the step is not in state 4.
     */
    public final void restartStep(int index) {
        if (-1 != nextStep && !isStepSeen(nextStep) && 4 != stepStates[index]) {
            stepStates[index] = 1;
            unlockStep(index);
        }
    }

    public final int checkActionResult(int tileId) {
        // Returns 0 when the character prefers this action, otherwise 1 or 2 with even odds.
        if (prefersAction(indexOfCharacter(visitTarget[4]), tileId)) {
            return 0;
        }
        if (0 == randomBelow(2)) {
            return 1;
        }
        return 2;
    }

    public final void drawActionBubble(Graphics g, int[] object) {
        drawFrame(g, 432,
                object[0],
                object[1] - 70);
        drawFrame(g, actionAnimation,
                object[0] - 1,
                object[1] - 70);
    }

    public final boolean updateGathering(int delta) {
        boolean flag = false;
        switch (sceneState) {
            case 1:
                if (hasItemRoom(gatherItem)) {
                    switch (gatherItem) {
                        case 2:
                        case 1:
                            flag = selectNearestTarget(delta);
                            if (!flag) {
                                // A vibration signals that no target was found.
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
                    useAction(gatherItem);
                    setCurrentScene(-1);
                }
        }
        return false;
    }

    public final void drawGathering(Graphics g) {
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
     * Applies an item around the player cell. Nothing changes unless changeItemCount accepts the
     * amount. Region ids are signed, and a touched cell of the player's own region has its id
     * negated, so touching it twice restores the id.
     */
    public final void markTilesAround(int item, int amount) {
        if (!changeItemCount(item, amount)) {
            return;
        }
        changeStat(2, -1);
        // Player position is converted to cell units. tiles is indexed relative to
        // mapX/mapY while collisionMap is absolute, hence the two offset calculations below.
        int tileX = player[0] / tileWidth;
        int tileY = player[1] / tileHeight;
        byte region = collisionMap[tileY * collisionColumns + tileX];
        int originTileX = mapX / tileWidth;
        int originTileY = mapY / tileHeight;
        int radius = 3 == item ? 3 : 1;
        // cells of the player's own region are flipped, cells of other regions may get their tiles replaced
        for (int x = tileX - radius; x <= tileX + radius; x++) {
            for (int y = tileY - radius; y <= tileY + radius; y++) {
                int cell = y * collisionColumns + x;
                // Cells outside the player's region only change for item 3, which swaps the tile
                // ids 61 to 64 for -81.
                if (collisionMap[cell] != region) {
                    if (3 == item) {
                        switch (tiles[(y - originTileY) * mapColumns + (x - originTileX)]) {
                            case 61:
                            case 62:
                            case 63:
                            case 64:
                                tiles[(y - originTileY) * mapColumns + (x - originTileX)] = -81;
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
                        default:
                            continue;
                    }
                    if (-1 != newTile) {
                        tiles[(y - originTileY) * mapColumns + (x - originTileX)] = (byte) newTile;
                    }
                    collisionMap[cell] = (byte) -collisionMap[cell];
                }
            }
        }
    }

    /**
     * Picks the object nearest to the player by Manhattan distance and then drives it until its busy
     * bit clears. It returns true while that target is still in use.
     */
    public final boolean selectNearestTarget(int delta) {
        if (null == gatherTarget) {
            int[] spawn;
            int nearestTarget = Integer.MAX_VALUE;
            int dist = 0;
            for (int i = 0; i < objects.length; i++) {
                spawn = objects[i];

                // Objects whose [4] is 0 are skipped. The strict comparison keeps the earlier object
                // when two are the same distance away.
                if (0 != spawn[4]
                        && nearestTarget
                        > (dist = (Math.abs(player[0] - spawn[0])
                        + Math.abs(player[1] - spawn[1])))) {
                    gatherTarget = spawn;
                    nearestTarget = dist;
                }
            }

            if (null == gatherTarget) {
                return false;
            }

            // Flag value 4 marks the chosen object as busy. updateEffect clearing it is what ends the
            // selection and frees gatherTarget.
            gatherTarget[5] |= 4;
        } else {
            updateEffect(gatherTarget, delta);
            if (0 == (gatherTarget[5] & 4)) {
                gatherTarget = null;
                return false;
            }
        }
        return true;
    }

    public final boolean updateBuilding(int delta) {
        switch (sceneState) {
            case 0:
                if (buildingIndex == 5) {
                    return false;
                }
                if (!hasDialog()) {
                    addLine(getString(117)
                            + (getString(109 + buildingIndex)));
                    updateDialog(0);
                }
                break;
            case 1:
                if (buildingIndex == 5) {
                    screenState = 9;
                    screenTitle = getString(39);
                    dialogTextId = 43;
                    leftSoftkeyId = 6;
                    rightSoftkeyId = 7;
                    enterMessageBox();
                    break;
                }
                setCurrentScene(-1);
                currentLevel = buildingIndex;
                visitedLevels[buildingIndex] = true;
                enterGame();
                break;
            default:
                break;
        }
        final boolean finished
                = sceneState == 0;
        return !finished;
    }

    public final void drawBuilding(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 367);
                break;
        }
    }

    public final boolean updateSleep(int delta) {
        switch (sceneState) {
            case 1:
                addGameTime(delta * 8 * 600 / 3000);
                if (sceneTimer >= 3000) {
                    setSpriteVisible(player, true);
                    setCurrentScene(-1);
                    if (isStepUnlocked(3)) {
                        completeStep(3);
                    }
                    changeStat(2, 100);
                    changeStat(0, 75);
                    changeStat(1, -25);
                    changeStat(3, -15);
                    changeStat(4, -20);

                    lastDropTime = elapsedTime;
                }
                break;

        }
        return false;
    }

    public final void drawSleep(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 364);
                break;
            case 1:
                drawFrame(g, 365, cameraX, cameraY);
                drawFrame(g, secondCharacter ? 300 : 446, cameraX, cameraY);
                break;
        }
    }

    public final void startSleep() {
        setSpriteVisible(player, false);
        cameraX = 199;
        cameraY = 72;
    }

    public final boolean updateRecovery(int delta) {
        switch (sceneState) {
            case 1:
                player[5] |= 2;
                // Time runs at 0.6 time units per delta unit here. Flag value 2 is set on the
                // player sprite only while the scene runs.
                addGameTime(delta * 3 * 600 / 3000);
                if (sceneTimer >= 3000) {
                    player[5] &= ~2;
                    setCurrentScene(-1);
                    changeStat(2, 25);
                    changeStat(0, -20);

                    lastDropTime = elapsedTime;
                }
                break;
        }
        return false;
    }

    public final void drawRecovery(Graphics g) {
        switch (sceneState) {
            case 1:
                drawFrame(g, 365, cameraX, cameraY);
                break;
        }
    }

    public final boolean updateGrowth(int delta) {
        switch (sceneState) {
            case 1:
                sceneState = 2;
            case 2:
                if (elapsedTime < lastGrowthTime + 3600 * 4) {
                    queueBoxText(getString(294));
                    setCurrentScene(-1);
                } else {
                    setSpriteVisible(player, false);
                    cameraX = 175;
                    cameraY = 63;
                    addGameTime(delta * 1 * 600 / 3000);
                    if (sceneTimer >= 3000) {
                        setSpriteVisible(player, true);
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

    public final void drawGrowth(Graphics g) {
        switch (sceneState) {
            case 0:
                drawStatusLine(g, (short) 364);
                break;
            case 2:
                short[] frameArray = animations[10][0];
                int frameTileId = frameArray[(int) Math.abs(lastFrameTime / 300 % frameArray.length)];
                drawFrame(g, frameTileId, cameraX, cameraY);
                break;
        }
    }

    public final boolean updateMinigameScene(int delta) {
        switch (sceneState) {
            case 1:
                updateActiveMinigame(currentMinigame, delta);
                break;
        }
        return false;
    }

    public final void drawMinigameScene(Graphics g) {
        switch (sceneState) {
            case 1:
                g.translate(-g.getTranslateX(),
                        -g.getTranslateY());
                drawActiveMinigame(currentMinigame, g);
                break;
        }
    }

    public final boolean handleMinigameSceneKey(int key) {
        return handleMinigameKey(currentMinigame, key);
    }

    public final void resetScene() {
        activeScene = -1;
        sceneState = 0;
    }

    public final boolean updateScene(int delta) {
        if (sceneState > 0) {
            sceneTimer += delta;
        }
        switch (activeScene) {
            case 0:
                return updateVisit(delta);
            case 1:
                return updateGathering(delta);
            case 2:
                return updateBuilding(delta);
            case 3:
                return updateSleep(delta);
            case 4:
                return updateRecovery(delta);
            case 5:
                return updateGrowth(delta);
            case 6:
                return updateMinigameScene(delta);
            case 7:
                if (!hasDialog()) {
                    addLine(sceneMessage);
                    updateDialog(0);
                }
                return false;
            default:
                return false;
        }
    }

    public final void drawScene(Graphics g) {
        switch (activeScene) {
            case 0:
                drawVisit(g);
                return;
            case 1:
                drawGathering(g);
                return;
            case 2:
                drawBuilding(g);
                return;
            case 3:
                drawSleep(g);
                return;
            case 4:
                drawRecovery(g);
                return;
            case 5:
                drawGrowth(g);
                return;
            case 6:
                drawMinigameScene(g);
                break;
            default:
                break;
        }
    }

    public final boolean handleSceneKey(int key) {
        if (activeScene == -1) {
            return false;
        }
        // In the idle step, key 4 or 7 starts the scene, except for scene 7, which only shows
        // sceneMessage. Any other key goes to the scene's own handler.
        if (!((key == 4
                || key == 7)
                && sceneState == 0
                && 7 != activeScene)) {
            switch (activeScene) {
                case 0:
                    return handleVisitKey(key);
                case 6:
                    return handleMinigameSceneKey(key);
                default:
                    return false;
            }
        } else {
            sceneState = 1;
            startScene();
            return true;
        }
    }

    public final void startScene() {
        switch (activeScene) {
            case 3:
                startSleep();
                break;
        }
    }

    /**
     * Switching scenes clears all per-scene data: the visit target, the pending step, the timer
     * and the error text.
     */
    public final void setCurrentScene(int activeScene) {
        this.activeScene = activeScene;
        sceneState = 0;
        visitTarget = null;
        nextStep = -1;
        sceneTimer = 0;
        sceneMessage = null;
    }

    public final boolean busyScene() {
        return sceneState > 0
                && (activeScene == 3
                || activeScene == 4);
    }

    public final void drawStatusLine(Graphics g, short iconId) {
        if (!boxOpen) {
            drawFrame(g, iconId,
                    g.getClipX(),
                    g.getClipY()
                    + g.getClipHeight());
        }
    }

    public final void computeBoxLines() {
        boxLines = 289 / getFontHeight(0);
    }

    public final void resetAll() {
        resetMessageBox();
    }

    public final void resetMessageBox() {
        displayLines = null;
        boxOpen = false;
        boxTimer = 0;
        boxScroll = 0;
        lines.removeAllElements();
        cutscenePending = false;
    }

    public final void clearShownMessages() {
        shownMessageIds.removeAllElements();
    }

    public final void loadShownMessages(DataInputStream stream) throws IOException {
        this.shownMessageIds = new Vector();
        int count = stream.readShort();

        for (int index = 0; index < count; ++index) {
            this.shownMessageIds.addElement(new Integer(stream.readInt()));
        }

    }

    public final void saveShownMessages(DataOutputStream stream) throws IOException {
        stream.writeShort((short) this.shownMessageIds.size());

        for (int index = 0; index < this.shownMessageIds.size(); ++index) {
            stream.writeInt((Integer) this.shownMessageIds.elementAt(index));
        }

    }

    public final void addLine(String text) {
        this.lines.addElement(text);
    }

    // Box messages go after the queued box messages but before plain lines.
    public final void queueBoxText(String text) {
        String boxed = (new StringBuffer()).append(text).append("\n").append("box").toString();
        int index = 0;

        while (index < this.lines.size() && ((String) this.lines.elementAt(index)).endsWith("box")) {
            ++index;
        }

        this.lines.insertElementAt(boxed, index);
        if (null != this.displayLines && !this.boxOpen) {
            this.boxTimer = 0;
        }

    }

    public final void showOnce(int id) {
        if (-1 != this.shownMessageIds.indexOf(new Integer(id))) {
            ;
        } else {
            this.shownMessageIds.addElement(new Integer(id));
            this.queueBoxText(getString(id));
        }
    }

    // Lines that differ only in their number are merged by adding the numbers.
    public final void addOrMergeLine(String text) {
        for (int index = 0; index < this.lines.size(); ++index) {
            String queued = (String) this.lines.elementAt(index);
            if (sameTextIgnoringNumbers(text, queued)) {
                String queuedNumber = extractNumber(queued);
                String newNumber = extractNumber(text);
                if (null != queuedNumber && null != newNumber) {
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

    public final boolean updateDialog(int dt) {
        if (0 == this.boxTimer) {
            this.displayLines = null;
            this.boxOpen = false;
            this.boxScroll = 0;
            if (!this.lines.isEmpty()) {
                this.displayLines = this.wrapText((String) this.lines.firstElement(), 0, 234);
                if ((this.displayLines.lastElement()).equals("box")) {
                    this.boxOpen = true;
                    this.displayLines.removeElementAt(this.displayLines.size() - 1);
                }

                this.lines.removeElementAt(0);
                this.boxTimer = this.boxOpen ? Integer.MAX_VALUE : 2000;
            }
        }

        if (this.boxTimer == Integer.MAX_VALUE) {
            return true;
        } else {
            this.boxTimer = Math.max(0, this.boxTimer - dt);
            return false;
        }
    }

    public final void drawDialog(Graphics g) {
        if (null == this.displayLines) {
            ;
        } else {
            int lineHeight = this.getFontHeight(0);
            // At most boxLines lines are visible; the box height grows with the line count up
            // to that limit.
            int height = Math.min(boxLines, this.displayLines.size()) * lineHeight;
            g.setColor(4158375);
            g.fillRect(0, 0, 240, height + 4);
            g.setColor(1919859);
            g.drawRect(0, 0, 240, height + 4);
            int limit = Math.min(this.boxScroll + boxLines, this.displayLines.size());

            for (int index = this.boxScroll; index < limit; ++index) {
                drawText(g, (String) this.displayLines.elementAt(index), 0, 3, 2 + (index - this.boxScroll) * lineHeight, 20, 16777215);
            }

            if (this.displayLines.size() > boxLines) {
                g.setColor(lerpColor(0, 16777215, 0, 255, 128));
                g.fillRect(237, 2, 6, height);
                g.setColor(16777215);
                g.fillRect(237, 2 + this.boxScroll * height / this.displayLines.size(), 6, boxLines * height / this.displayLines.size() + 1);
            }

            if (this.boxOpen) {
                drawTitles(g, getString(3), null);
            }

        }
    }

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
                    if (this.boxScroll + boxLines < this.displayLines.size()) {
                        ++this.boxScroll;
                    }
                    break;
                case 4:
                case 7:
                    this.boxTimer = 0;
                    if (this.cutscenePending) {
                        this.cutscenePending = false;
                        this.startCutscene();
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
            sb.append(text.substring(0, text.indexOf(num)));
            sb.append("%1");
            sb.append(text.substring(text.indexOf(num) + num.length()));
            return sb.toString();
        }
    }

    public final boolean sameTextIgnoringNumbers(String first, String second) {
        return this.stripNumber(first).equals(this.stripNumber(second));
    }

    public final boolean updateGameMenu(int dt) {
        this.gameVisible = !this.menuOpen;
        switch (this.chosen) {
            case 18:
                break;
            case 33:
                this.useTravelList(dt);
                break;
            default:
                this.menuItems = this.menuOpen ? this.currentMenu : null;
                break;
        }

        return this.menuOpen;
    }

    public final void drawGameMenu(Graphics g) {
        switch (this.chosen) {
            case 18:
                this.paintSettings(g);
                break;
            case 26:
                this.paintTextScreen(g);
                break;
            case 33:
                this.drawTravelScreen(g);
                break;
            case 281:
            case 282:
            case 283:
            case 285:
                this.drawMenuPage(g);
                break;
            default:
                if (!this.menuOpen) {
                    if (!this.gameBlocked) {
                        this.drawFrame(g, 431, 240, 320);
                    }

                } else {
                    this.drawScreenFrame(g, this.getString(45));
                    this.drawMenu(g, 25, 36, 190, 253);
                    this.drawTitles(g, this.getString(13), this.getString(8));
                }
                break;
        }

    }

    public final boolean setMenuOpen(boolean active) {
        if (active && this.gameBlocked) {
            return false;
        } else {
            this.menuOpen = active;
            this.chosen = -1;
            if (!this.menuOpen) {
                // A page opened by its own key closes the menu on back only while that menu lasts.
                this.exitPending = false;
                this.closeMenuPage();
                this.setTravelMode(false);
            } else {
                this.stopPlaying();
                this.currentMenu = defaultMenu;
                // While a dialog stage is running, the travel and page entries are removed
                // from the menu.
                if (this.sceneState != 0) {
                    this.currentMenu = removeValue(this.currentMenu, 33);
                    this.currentMenu = removeValue(this.currentMenu, 281);
                    this.currentMenu = removeValue(this.currentMenu, 282);
                    this.currentMenu = removeValue(this.currentMenu, 283);
                    this.currentMenu = removeValue(this.currentMenu, 285);
                }

                this.setMenu(this.currentMenu);
            }

            return true;
        }
    }

    public final boolean handleGameMenuKey(int key) {
        int prev = this.chosen;
        if (key == 8 || key == 9 || key == 10) {
            this.chosen = -1;
        }

        switch (prev) {
            case 18:
                if (key != 8 && key != 9 && key != 10) {
                    this.keySettings(key);
                    this.chosen = prev;
                    return true;
                }

                this.leaveSettings();
                this.restoreMenu();
                return true;
            case 26:
                if (key != 8 && key != 9 && key != 10) {
                    this.scrollText(key, false);
                    return true;
                }

                this.clearMessageText();
                return true;
            case 33:
                this.handleTravelKey(key);
                return true;
            case 281:
            case 282:
            case 283:
            case 285:
                this.handleMenuPageKey(key);
                return true;
            default:
                if (key == 8 || key == 9 || key == 10) {
                    return this.setMenuOpen(!this.menuOpen);
                }

                if (this.menuOpen) {
                    int result = this.handleMenuKey(key);
                    switch (result) {
                        case 17:
                            this.menuOpen = false;
                            return true;
                        case 18:
                            this.saveMenuState();
                            this.enterSettings();
                            break;
                        case 19:
                            // These values set up the main menu question before it opens.
                            this.screenState = 9;
                            this.screenTitle = this.getString(19);
                            this.dialogTextId = 42;
                            this.leftSoftkeyId = 6;
                            this.rightSoftkeyId = 7;
                            this.enterMessageBox();
                            break;
                        case 26:
                            this.screenTitle = this.getString(26);
                            this.messageText = this.getString(36);
                            this.layoutMessageText();
                            break;
                        case 33:
                            this.setTravelMode(true);
                            break;
                        case 281:
                        case 282:
                        case 283:
                        case 285:
                            this.openMenuPage(result);
                            break;
                        default:
                            break;
                    }
                }
                return this.menuOpen;
        }

    }

    public final void drawStatsPage(Graphics g) {
        int lineHeight = this.getFontHeight(0);
        this.drawText(g, this.getString(287), 0, 120, 40, 33, 16777215);
        this.drawBar(g, 15, 43, 211, this.averageStat());

        for (int index = 0; index < this.stats.length; ++index) {
            int y = 26 + (index + 2) * lineHeight;
            this.drawText(g, this.getString(this.getStatNameId(index)), 0, 12, y, 20, 16777215);
            this.drawBar(g, 180, y + lineHeight / 2, 29, this.getStat(index));
        }

    }

    public final void drawBar(Graphics g, int x, int y, int width, int value) {
        if (value > 0) {
            g.setColor(6736246);
            g.fillRect(x, y - 3, value * width / 100, 7);
        }

        g.setColor(0);
        g.drawRect(x, y - 3, width, 7);
    }

    public final boolean handleStatsKey(int key) {
        return false;
    }

    public final void drawTasksPage(Graphics g) {
        int lineHeight = this.getFontHeight(0);
        this.hoveredIndex = -1;
        if (null == this.textLines) {
            this.endLine = this.firstLine + 280 / lineHeight;
            int visibleIndex = 0;

            for (int index = 0; index < this.stepStates.length; ++index) {
                if (!this.isStepUnlocked(index)) {
                    ;
                } else {
                    if (visibleIndex >= this.firstLine && visibleIndex < this.endLine) {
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
            this.lineCount = visibleIndex;
            // endLine is clamped so it never points past the last visible entry.
            this.endLine = Math.min(this.endLine, this.lineCount);
        } else {
            this.drawTextLines(g, 0, 8, 26, 16777215);
        }

        if (this.lineCount > 0) {
            this.drawScrollBar(g, 227, 26, 4, 280, 13017615);
        }

    }

    public final boolean handleTasksKey(int key) {
        if (this.lineCount > 0 && this.scrollText(key, null == this.textLines)) {
            return true;
        } else if (key != 4 && key != 7) {
            if ((key == 8 || key == 9 || key == 10) && null != this.textLines) {
                this.textLines = null;
                this.firstLine = 0;
                this.chosen = 282;
                this.focusLine = this.savedTaskFocus;
                return true;
            }

            return false;
        } else {
            if (null == this.textLines) {
                if (this.hoveredIndex != -1) {
                    this.layoutText(formatOne(this.getString(209 + this.hoveredIndex), this.playerName), 0, 216, 280);
                    // The focus is kept in savedTaskFocus so back can restore it after the page
                    // closes.
                    this.savedTaskFocus = this.focusLine;
                }

                this.firstLine = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    public final void drawItemsPage(Graphics g) {
        int lineHeight = this.getFontHeight(0);
        this.endLine = this.firstLine + 280 / lineHeight;
        int visibleIndex = 0;

        for (int index = 0; index < this.itemRows.length; ++index) {
            // Rows with no items and rows whose name id is 142 are hidden.
            if (0 != this.itemCounts[index] && 142 != this.itemRows[index][0]) {
                if (visibleIndex >= this.firstLine && visibleIndex < this.endLine) {
                    int y = 26 + (visibleIndex - this.firstLine) * lineHeight;
                    if (visibleIndex == this.focusLine) {
                        g.setColor(2859652);
                        g.fillRect(8, y, 216, lineHeight);
                        this.hoveredIndex = index;
                        if (this.canUseItem(this.hoveredIndex)) {
                            this.drawTitles(g, this.getString(14), null);
                        }
                    }

                    this.drawText(g, this.getString(this.itemRows[index][0]), 0, 12, y, 20, 16777215);
                    this.drawText(g, (new StringBuffer()).append("x ").append(this.itemCounts[index]).toString(), 0, 190, y, 20, 16777215);
                }

                visibleIndex += 1;
            }
        }

        this.lineCount = visibleIndex;
        this.endLine = Math.min(this.endLine, this.lineCount);
        if (this.lineCount > 0) {
            this.drawScrollBar(g, 227, 26, 4, 280, 13017615);
        }

    }

    public final boolean handleItemsKey(int key) {
        if (this.lineCount > 0 && this.scrollText(key, true)) {
            return true;
        } else if ((key == 4 || key == 7) && this.canUseItem(this.hoveredIndex)) {
            this.useItem(this.hoveredIndex);
            return true;
        } else {
            return false;
        }
    }

    public final void drawCharactersPage(Graphics g) {
        // The friends page shows one character at a time, so the window holds a single line.
        this.endLine = this.firstLine + 1;
        int listIndex = 0;

        for (int index = 0; index < this.characters.length; ++index) {
            // A character whose relation is -1 is not listed.
            if (this.characters[index][5] != -1) {
                if (listIndex == this.focusLine) {
                    this.drawText(g, this.getString(this.characters[index][1]), 0, 10, 83, 20, 16777215);
                    this.drawBar(g, 10, 109, 35, this.characters[index][5]);
                    this.drawFrame(g, this.characters[index][3], 26, 60);
                    this.textLines = this.wrapText(this.getString(this.characters[index][2]), 0, 208);
                    int lineHeight = this.getFontHeight(0);
                    this.pageLines = 171 / lineHeight;

                    for (int line = this.detailScroll; line < Math.min(this.detailScroll + this.pageLines, this.textLines.size()); ++line) {
                        this.drawText(g, (String) this.textLines.elementAt(line), 0, 10, 122 + (line - this.detailScroll) * lineHeight, 20, 16777215);
                    }

                    if (this.pageLines < this.textLines.size()) {
                        this.drawTitles(g, this.getString(4), null);
                    }
                }

                listIndex = listIndex + 1;
            }
        }

        this.lineCount = listIndex;
        this.endLine = Math.min(this.endLine, this.lineCount);
        if (this.lineCount > 0) {
            this.drawScrollBar(g, 222, 38, 5, 255, 13017615);
        }

    }

    public final boolean handleCharactersKey(int key) {
        if (this.lineCount > 0 && this.scrollText(key, true)) {
            this.detailScroll = 0;
            return true;
        } else {
            if (null != this.textLines && this.pageLines < this.textLines.size()) {
                if (key == 7) {
                    this.detailScroll += this.pageLines;
                    if (this.detailScroll >= this.textLines.size()) {
                        this.detailScroll = 0;
                    }
                }
            }

            return false;
        }
    }

    public final void openMenuPage(int screen) {
        // The current list position is saved so closeMenuPage can restore it on leaving.
        this.saveScroll();
        this.currentPage = screen;
        this.chosen = screen;
        this.focusLine = 0;
        this.firstLine = 0;
        this.lineCount = 0;
        this.textLines = null;
        this.detailScroll = 0;
    }

    public final void closeMenuPage() {
        this.currentPage = 0;
        this.chosen = -1;
        this.textLines = null;
        this.restoreScroll();
    }

    public final void drawMenuPage(Graphics g) {
        this.drawHeader(g, this.getString(this.currentPage));
        switch (this.currentPage) {
            case 281:
                this.drawStatsPage(g);
                break;
            case 282:
                this.drawTasksPage(g);
                break;
            case 283:
                this.drawItemsPage(g);
                break;
            case 285:
                this.drawCharactersPage(g);
                break;
            default:
                break;
        }

        this.drawTitles(g, null, this.getString(8));
    }

    public final boolean handleMenuPageKey(int key) {
        switch (this.currentPage) {
            case 281:
                if (this.handleStatsKey(key)) {
                    return true;
                }
                break;
            case 282:
                if (this.handleTasksKey(key)) {
                    return true;
                }
                break;
            case 283:
                if (this.handleItemsKey(key)) {
                    return true;
                }
                break;
            case 285:
                if (this.handleCharactersKey(key)) {
                    return true;
                }
                break;
            default:
                break;
        }

        if (key != 8 && key != 9 && key != 10) {
            return false;
        } else {
            this.closeMenuPage();
            if (this.exitPending) {
                this.exitPending = false;
                this.setMenuOpen(false);
            }

            return true;
        }
    }

    public final void drawHeader(Graphics g, String label) {
        g.setColor(15061324);
        g.fillRect(0, 0, 240, 320);
        this.drawBorder(g, 0, 0, 240, 320);
        this.drawText(g, label, 0, 117, 15, 3, 16777215);
        g.setColor(0);
        g.drawLine(8, 23, 226, 23);
    }

    public final void useTravelList(int dt) {
        this.menuItems = this.travelLevels;
    }

    public final void drawTravelScreen(Graphics g) {
        this.drawScreenFrame(g, this.getString(33));
        this.drawMenu(g, 25, 36, 190, 253);
        this.drawTitles(g, this.travelLevels.length > 0 ? this.getString(13) : null, this.getString(8));
    }

    public final void setTravelMode(boolean unlock) {
        if (unlock) {
            int count = 0;

            for (int index = 0; index < this.unlockedLevels.length; ++index) {
                if (this.unlockedLevels[index] == 1 && this.visitedLevels[index] && this.currentLevel != index) {
                    ++count;
                }
            }

            this.travelLevels = new int[count];
            int listIndex = 0;

            for (int index = 0; index < this.unlockedLevels.length; ++index) {
                if (this.unlockedLevels[index] == 1 && this.visitedLevels[index] && this.currentLevel != index) {
                    // Entries are level index plus 109 so they map to string ids; handleTravelKey
                    // subtracts 109 back.
                    this.travelLevels[listIndex++] = 109 + index;
                }
            }

            this.saveMenuState();
            this.setMenu(this.travelLevels);
        } else {
            this.restoreMenu();
        }

    }

    public final boolean handleTravelKey(int key) {
        if (key != 8 && key != 9 && key != 10) {
            int result = this.handleMenuKey(key);
            if (result == -1) {
                return false;
            } else {
                this.currentLevel = result - 109;
                this.enterGame();
                return true;
            }
        } else {
            this.setTravelMode(false);
            return true;
        }
    }

    public final void loadUpgrades(DataInputStream stream) throws IOException {
        this.upgradeItems = new int[stream.readShort()];
        this.upgradeRequirements = new int[this.upgradeItems.length][];

        for (int upgradeIndex = 0; upgradeIndex < this.upgradeItems.length; ++upgradeIndex) {
            this.upgradeItems[upgradeIndex] = stream.readInt();
            this.upgradeRequirements[upgradeIndex] = new int[2 * stream.readShort()];
            int requirementIndex = 0;

            // Pairs of item id and required count.
            while (requirementIndex < this.upgradeRequirements[upgradeIndex].length) {
                this.upgradeRequirements[upgradeIndex][requirementIndex++] = stream.readInt();
                this.upgradeRequirements[upgradeIndex][requirementIndex++] = stream.readByte();
            }
        }

    }

    public final void openUpgradeList() {
        this.focusLine = 0;
        this.firstLine = 0;
        this.lineCount = 0;
        this.textLines = null;
        this.layersVisible = false;
    }

    public final void showLayers() {
        this.layersVisible = true;
    }

    public final void drawUpgradeDetail(Graphics g) {
        // The title uses focusLine as an index into upgradeItems, so it assumes focusLine is in
        // range.
        this.drawHeader(g, this.getString(this.itemRows[this.upgradeItems[this.focusLine]][0]));
        int lineHeight = this.getFontHeight(0);
        this.endLine = this.firstLine + 1;
        int listIndex = 0;

        for (int index = 0; index < this.upgradeItems.length; ++index) {
            if (listIndex == this.focusLine) {
                int y = 26;

                for (int requirementIndex = 0; requirementIndex < this.upgradeRequirements[index].length; requirementIndex += 2) {
                    int itemId = this.upgradeRequirements[index][requirementIndex + 0];
                    this.drawText(g, this.getString(this.itemRows[itemId][0]), 0, 12, y, 20, 16777215);
                    int required = this.upgradeRequirements[index][requirementIndex + 1];
                    int owned = Math.min(this.itemCounts[itemId], required);
                    this.drawText(g, (new StringBuffer()).append(owned).append(" / ").append(required).toString(), 0, 184, y, 20, 16777215);
                    y += lineHeight;
                }

                int effectTitleY = 26 + lineHeight * 4;
                this.drawText(g, this.getString(280), 0, 116, effectTitleY, 17, 16777215);
                int effectY = effectTitleY + lineHeight;
                int secondEffectY = effectY + lineHeight;
                int[] effects = this.itemEffects[this.upgradeItems[index]];

                for (int effectIndex = 0; effectIndex < effects.length; effectIndex += 2) {
                    int colWidth = 216 / (effects.length / 2);
                    int centerX = 8 + effectIndex / 2 * colWidth + colWidth / 2;
                    String effectName = this.getString(this.getStatNameId(effects[effectIndex + 0]));
                    String effectValue = (new StringBuffer()).append("+").append(effects[effectIndex + 1]).toString();
                    this.drawText(g, effectName, 0, centerX, secondEffectY, 17, 16777215);
                    this.drawText(g, effectValue, 0, centerX, secondEffectY + lineHeight, 17, 16777215);
                }
            }

            listIndex = listIndex + 1;
        }

        this.lineCount = listIndex;
        this.endLine = Math.min(this.endLine, this.lineCount);
        if (this.lineCount > 0) {
            this.drawScrollBar(g, 227, 26, 4, 280, 13017615);
        }

        if (!this.boxOpen) {
            this.drawTitles(g, this.hasResources(this.focusLine) ? this.getString(14) : null, this.getString(8));
        }

    }

    public final boolean handleUpgradeDetailKey(int key) {
        if (this.lineCount > 0 && this.scrollText(key, true)) {
            return true;
        } else if ((key == 4 || key == 7) && this.hasResources(this.focusLine)) {
            this.applyUpgrade(this.focusLine);
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasResources(int upgradeIndex) {
        if (upgradeIndex >= 0 && upgradeIndex < this.upgradeItems.length) {
            int[] requirements = this.upgradeRequirements[upgradeIndex];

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
        int[] requirements = this.upgradeRequirements[upgradeIndex];

        for (int index = 0; index < requirements.length; index += 2) {
            // Each required item count is taken away before the upgrade item itself is granted.
            this.changeItemCount(requirements[index + 0], -requirements[index + 1]);
        }

        this.changeItemCount(this.upgradeItems[upgradeIndex], 1);
    }

    public final void enterGame() {
        this.menuOpen = false;
        int prevRow = this.screenState;
        this.screenState = 11;
        this.repaintNow();
        this.leaveScreen(prevRow);
        this.enterScreen(10);
        this.screenState = 10;
    }

    public final void loadLevel() {
        this.cameraOffsetY = this.getFrameHeight(453) / 2;
        this.minigameActive = false;
        this.gameVisible = true;
        this.layersVisible = true;
        this.exitPending = false;
        this.resetScene();
        this.computeBoxLines();
        this.stopPlaying();
        Thread.yield();

        try {
            DataInputStream level = this.openResource(LEVELS_FILE, this.currentLevel);
            // Level 3 uses its own image set for its tiles.
            this.loadMap(level, this.currentLevel == 3 ? LEVEL3_IMAGES : LEVEL_IMAGES);
            level.close();
            Thread.yield();
            level = this.openResource(LEVELS_FILE, this.currentLevel + 6);
            this.loadObjects(level);
            level.close();
        } catch (Exception ignored) {
            ;
        }

        Thread.yield();
        this.loadImage(12);
        Thread.yield();
        // The second character keeps image 10 instead of image 9; unloadLevel releases the same choice.
        this.loadImage(this.secondCharacter ? 10 : 9);
        Thread.yield();
        this.loadImage(19);
        Thread.yield();
        this.loadImage(23);
        Thread.yield();
        this.updateGame(100);
        this.refreshLevel();
        Thread.yield();
        this.saveGame();
    }

    public final void unloadLevel() {
        this.frameInterval = 100;
        this.unloadObjects();
        this.unloadMap();
        this.resetAll();
        unloadImage(23);
        unloadImage(19);
        unloadImage(this.secondCharacter ? 10 : 9);
        unloadImage(12);
    }

    /**
     * A pending message, popup or script step blocks world and player updates for the frame, as
     * does a nonzero sceneState. These are checked in that order with short-circuit evaluation, so
     * at most one of them advances per frame.
     */
    public final void updateGame(int elapsed) {
        gameBlocked = updateGameMenu(elapsed) || updateDialog(elapsed) || updateScene(elapsed);
        if (!gameBlocked && sceneState == 0) {
            updateObjects(elapsed);
            updateWorld(elapsed);
            cameraX = player[0];
            cameraY = player[1] - cameraOffsetY;
            // Keep the camera inside the map bounds
            cameraX = Math.max(halfScreenWidth, Math.min(collisionColumns * tileWidth - halfScreenWidth, cameraX));
            cameraY = Math.max(halfScreenHeight, Math.min(collisionRows * tileHeight - halfScreenHeight, cameraY));
        }
    }

    public final void drawGame(Graphics graphics) {
        if (gameVisible) {
            graphics.translate(halfScreenWidth - cameraX - graphics.getTranslateX(), halfScreenHeight - cameraY - graphics.getTranslateY());
            if (layersVisible) {
                paintMap(graphics);
                paintObjects(graphics);
            }
            drawScene(graphics);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            if (layersVisible) {
                drawTopPanel(graphics);
            }
            drawDialog(graphics);
        }
        drawGameMenu(graphics);
    }

    public final void handleGameKey(int key) {
        if (key == 6) {
            if (!menuOpen) {
                exitPending = true;
                menuOpen = true;
                setMenuOpen(true);
                openMenuPage(283);
                return;
            }
            if (chosen == 283) {
                setMenuOpen(false);
                return;
            }
            openMenuPage(283);
            return;
        }
        if (key == 5) {
            if (!menuOpen) {
                exitPending = true;
                menuOpen = true;
                setMenuOpen(true);
                openMenuPage(281);
                return;
            }
            if (chosen == 281) {
                setMenuOpen(false);
                return;
            }
            openMenuPage(281);
            return;
        }
        if (handleGameMenuKey(key)) {
            return;
        }
        if (handleDialogKey(key)) {
            return;
        }
        if (handleSceneKey(key)) {
            return;
        }
    }

    public final void showGameOver(int dialogTextId) {
        // Runs only once per game
        if (0 != (player[5] & 2)) {
            return;
        }
        player[5] |= 2;
        repaintNow();
        loadGame();
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {}
        screenState = 9;
        screenTitle = getString(64);
        this.dialogTextId = dialogTextId;
        leftSoftkeyId = 6;
        rightSoftkeyId = 7;
        enterMessageBox();
    }

    public final void initSummary() {
        int collected = 0;
        int completed = 0;
        for (int index = 0; index < stepStates.length; index++) {
            collected += isStepCompleted(index) ? 1 : 0;
        }
        for (int index = 0; index < characters.length; index++) {
            // A character counts as a friend once its relation at index 5 reaches 50.
            completed += 50 <= characters[index][5] ? 1 : 0;
        }
        summaryValues = new int[4];
        summaryValues[0] = gameDay;
        summaryValues[1] = itemsGained;
        summaryValues[2] = collected;
        summaryValues[3] = completed;
        // String ids of the labels shown next to each value
        summaryLabels = new int[]{68, 69, 70, 71};
    }

    public final void releaseSummary() {
        stopPlaying();
        summaryValues = null;
        summaryLabels = null;
    }

    public final void drawSummary(Graphics graphics) {
        drawScreenFrame(graphics, screenTitle);
        int height = Font.getDefaultFont().getHeight();
        graphics.translate(0, 10);
        drawText(graphics, getString(72), 0, 120, 36, 33, 16777215);
        drawBar(graphics, 15, 41, 207, averageRating);
        for (int row = 0; row < summaryLabels.length; row++) {
            int y = 47 + row * height;
            drawText(graphics, getString(summaryLabels[row]), 0, 12, y, 20, 16777215);
            drawText(graphics, new Integer(summaryValues[row]).toString(), 0, 209, y, 24, 16777215);
        }
        graphics.translate(0, -10);
        drawTitles(graphics, getString(3), null);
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
            playMusic(3);
            return;
        }
        if (1 == slideshowIndex) {
            playMusic(5);
        }
    }

    public final void stopSlideshow() {
        if (-1 != slideImage) {
            unloadImage(slideImage);
        }
    }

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
                    enterGame();
                    return;
                case 1:
                    screenTitle = getString(34);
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
            drawTitles(graphics, null, getString(15));
        }
    }

    public final void handleSlideshowKey(int key) {
        if (1 == slideshowIndex) {
            return;
        }
        // Skip the current slideshow
        if (key == 8 || key == 9 || key == 10) {
            slideTime = Integer.MAX_VALUE;
        }
    }

    public final void startCutscene() {
        slideshowIndex = 2;
        startSlideshow();
        screenState = 13;
    }

    public final void finishCutscene() {
        stopSlideshow();
        screenState = 10;
        showOnce(103);
    }

    public final void enterScreen(int screen) {
        switch (screen) {
            case 3:
                loadMenuImages();
                return;
            case 4:
                openMainMenu();
                return;
            case 5:
                layoutMessageText();
                return;
            case 6:
                enterSettings();
                return;
            case 7:
                enterCharacterSelect();
                return;
            case 8:
                enterNameInput();
                return;
            case 9:
                enterMessageBox();
                return;
            case 10:
                loadLevel();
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
                releaseMenuImages();
                return;
            case 4:
                closeMainMenu();
                return;
            case 5:
                clearMessageText();
                return;
            case 6:
                leaveSettings();
                return;
            case 7:
                leaveCharacterSelect();
                return;
            case 8:
                leaveNameInput();
                return;
            case 9:
                leaveMessageBox();
                return;
            case 10:
                unloadLevel();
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
                advanceIntro(elapsed);
                return;
            case 4:
                updateMainMenu(elapsed);
                return;
            case 8:
                updateNameInput(elapsed);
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
                drawLocaleMenu(graphics);
                return;
            case 3:
                drawIntro(graphics);
                return;
            case 4:
                drawMainMenu(graphics);
                return;
            case 5:
                paintTextScreen(graphics);
                return;
            case 6:
                paintSettings(graphics);
                return;
            case 7:
                paintCharacterSelect(graphics);
                return;
            case 8:
                paintNameInput(graphics);
                return;
            case 9:
                paintMessageBox(graphics);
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
        int boxHeight = getFontHeight(0) * 2;
        int boxWidth = getTextWidth(0, text) + boxHeight;
        graphics.setColor(0);
        graphics.fillRoundRect((240 - boxWidth) / 2, (320 - boxHeight) / 2, boxWidth, boxHeight, boxHeight, boxHeight);
        drawText(graphics, text, 0, 120, 160, 3, 16777215);
    }

    public final void handleKey(int key) {
        switch (screenState) {
            case 2:
                handleLocaleKey(key);
                return;
            case 3:
                return;
            case 4:
                handleMainMenuKey(key);
                return;
            case 5:
                keyTextScreen(key);
                return;
            case 6:
                keySettings(key);
                return;
            case 7:
                keyCharacterSelect(key);
                return;
            case 8:
                keyNameInput(key);
                return;
            case 9:
                keyMessageBox(key);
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
        if (vibrationEnabled) {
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

    public final void init() throws IOException {
        loadSettings();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        loadLocales(stream);
        loadFonts(stream);
        setScreen(1);
        repaintNow();
        loadFrames(stream);
        loadClips(stream);
        loadPlayers(stream);
        loadStatRows(stream);
        loadItemRows(stream);
        loadStepRows(stream);
        readCharacters(stream);
        readMinigames(stream);
        loadUpgrades(stream);
        stream.close();
        System.gc();
        probeMemory();
        newGame();
        loadGame();
        lastFrameTime = System.currentTimeMillis();
        readMoreGamesConfig();
        loadImage(15);
        screenTitle = null;
        dialogTextId = 47;
        leftSoftkeyId = 6;
        rightSoftkeyId = 7;
        changeScreen(9, false);
    }

    public final void onExit() {
        saveGame();
    }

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
        stopAllPlayers(false);
        clearKeys();
    }

    public final void resumeGame() {
        stopAllPlayers(true);
        lastFrameTime = System.currentTimeMillis();
    }

    public final void runLoop() {
        run();
    }

    public final void requestQuit() {
        gameBlocked = false;
        quitRequested = true;
        onExit();
    }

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
            int elapsed;
            // Wait until a full frame interval has passed
            do {
                Thread.yield();
            } while ((elapsed = (int) (System.currentTimeMillis() - lastFrameTime)) < frameInterval);
            lastFrameTime += elapsed;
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
        int key = keyToAction(keyCode);
        if (-1 == key) {
            return;
        }
        keyStates[key] = true;
        if (keyQueueCount < keyQueue.length) {
            keyQueue[keyQueueCount++] = key;
        }
    }

    public final void keyReleased(int keyCode) {
        int key = keyToAction(keyCode);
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

    public final void processKeys() {
        for (int i = 0; i < keyQueueCount; i++) {
            handleKey(keyQueue[i]);
        }
        keyQueueCount = 0;
    }

    public final void repaintNow() {
        if (soundRequest > 0 && soundEnabled) {
            playMusic(1);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Reads the saved game from record store "simscastaway". A missing store or record leaves the
     * current state untouched. A save whose first byte is not 12 is skipped without resetting
     * anything. Only a read that throws calls newGame, so a half-read save never stays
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
                loadGame(stream);
            }
            stream.close();
            return;
        } catch (Exception e) {
            newGame();
            return;
        }
    }

    public final void saveGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte(12);
            saveGame(out);
            saveToRMS("simscastaway", buffer);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void loadSettings() {
        DataInputStream stream = loadFromRMS("simscastaway_s");
        if (null == stream) {
            return;
        }
        try {
            selectedLocaleIndex = stream.readByte();
            vibrationEnabled = stream.readBoolean();
            stream.close();
        } catch (Exception e) {}
    }

    public final void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte((byte) selectedLocaleIndex);
            out.writeBoolean(vibrationEnabled);
            saveToRMS("simscastaway_s", buffer);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final DataInputStream loadFromRMS(String name) {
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
        try {
            byte[] data = stream.toByteArray();
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {}
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Probes the heap by allocating ever closer to the largest block that fits
    public static final void probeMemory() {
        int size;
        for (int step = (size = (int) Runtime.getRuntime().freeMemory()) / 2; step > 1; step /= 2) {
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
