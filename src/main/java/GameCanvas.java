import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	public static int[] varsA = new int[ 5 ];
	public static int[] varsB = new int[ 5 ];

	public static Random	RAND = new Random();

	// sine of 0 .. pi/2 in 16.16 fixed point
	private static final int[] SINTAB =
	{
		0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340,
		48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536
	};

	private static final int	ANGLE_STEPS	= SINTAB.length - 1;

	public static int bearing;
	public static int length;
	public static int offsetX;
	public static int offsetY;
	public static int resourceSize;
	public static String[] imagePaths;
	public static byte[] imageRefCounts;
	public static Image[] images;
	public static short[] frameDataOffsets;
	public static short[] frameData;
	public static short[] frameRects;
	public String[] strings;
	public String[] labels;
	public String[] messages;
	public short[] mapLayer;
	public short[] mapTiles;
	public int tileCount;
	public boolean loaded;
	public short[][] animations = new short[ 1 ][];
	public short[][] animationFrames = new short[ 1 ][];
	public int[] animationIndex = new int[ 1 ];
	public int[] animationTime = new int[ 1 ];
	public Image[] backgroundImages = new Image[ 1 ];
	public Object[] soundData = new Object[ 4 ];
	public short[][][] levelData;
	public boolean soundEnabled;
	public String[] soundFiles;
	public String[] soundTypes;
	public Player[] players;
	public int[] soundLoops;
	public boolean[] soundPlaying;
	public int screenWidth;
	public int screenHeight;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public Image bufferImage;
	public char[] timeChars = { ' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm' };
	public int[][] tileMap;
	public String statusText;
	public int[][] collisionMap;
	public boolean mapChanged;
	public int mapColumns;
	public int mapRows;
	public int scrollX;
	public int scrollY;
	public int scrollSpeed;
	public int[][] enemies;
	public int[] enemyCounts;
	public int[][] bullets;
	public int[][] explosions;
	public int[] playerState;
	public boolean paused = false;
	private final int[][] shapeGrid = { { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 },
			{ 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 4, 4, 4, 4, 4, 1, 1 }, { 1, 4, 4, 4, 4, 4, 1, 1 }, { 1, 4, 4, 4, 4, 4, 1, 1 },
			{ 1, 1, 4, 4, 1, 1, 1, 1 } };
	public int shapeIndex;
	public byte[] saveData;
	public int saveSlot;
	public boolean[] unlocked;
	public int[][] scores;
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
	private int[][] objects = new int[ objectCapacity ][ slotSize ];
	public static final int[][] bonusTable;
	public int[][] items;
	public int[] itemCounts;
	public int playerX;
	public int playerY;
	public int playerDirection;
	public int playerSpeed;
	public int playerFrame;
	public Vector effects;
	public int cameraX;
	public int cameraY;
	public int targetX;
	public int targetY;
	public int lives;
	public int score;
	public int highScore;
	public int level;
	public int stage;
	public static final int[][] buttonPositions;
	public static int[][] powerUps;
	public int timer;
	public int frameCount;
	public int tick;
	public int delay;
	public int speed = 1;
	public int comboCount;
	public int comboTimer;
	public int bonus;
	public int multiplier;
	public boolean[] buttonPressed = { false, false, false };
	public boolean gameOver;
	public int menuIndex;
	public int menuCount;
	public int menuOffset;
	public int menuScroll;
	public int menuState;
	public int menuTimer;
	public static int[] menuItems;
	public static final int[][] menuEntries;
	public static int[][] menuLayout;
	public static int[] menuIcons;
	public int selected;
	public int[] selection;
	public int cursorX;
	public int cursorY;
	public int cursorFrame;
	public int cursorTimer;
	public int cursorState;
	public int[] cursorHistory;
	public int dialogIndex;
	public boolean dialogOpen;
	public int[][] dialogBounds;
	public int[][] dialogLines;
	public int[] dialogPages;
	public boolean textScrolling = false;
	public boolean textFinished = false;
	public int activeIndex = -1;
	public int activeTimer;
	public static int[] rewardItems;
	public int[] rewards;
	public int popupX;
	public int popupY;
	public int popupWidth;
	public int popupHeight;
	public int popupTimer;
	public String popupText;
	public int[] popupLines;
	public int textX;
	public int textY;
	public int textWidth;
	public String titleText;
	public Vector textLines;
	public int lineIndex;
	public int lineCount;
	public int lineHeight;
	public int lineOffset;
	public int pendingAction = -1;
	public int pendingTarget = -1;
	public int pendingItem = -1;
	public int pendingSound = -1;
	public static int[] arrowFrames;
	public static int[] arrowSprites;
	public StringBuffer inputBuffer;
	public int inputLength;
	public long inputTime;
	public int inputKey;
	public char inputChar;
	public int keyRepeat;
	public int keyCode;
	public int keyState;
	public short fontHeight;
	public short fontSpacing;
	public short fontFirstChar;
	public short fontLastChar;
	public short fontImageIndex;
	public short fontBaseline;
	public byte[] fontWidths;
	public Image[] fontImages;
	public short smallFontHeight;
	public short smallFontSpacing;
	public byte[] smallFontWidths;
	public int particleCount;
	public int particleLimit = 5;
	public int particleTimer;
	public int[][] particles;
	public int[] particleColors;
	public int[][][] paths;
	public int[] pathIndex;
	public static int[] scratch;
	public int pathX;
	public int pathY;
	public int[] pathSteps;
	public int shakeX;
	public int shakeY;
	public String levelName;
	public static final int[] digitSprites;
	public static final int[] iconSprites;
	public static final int[] directionSteps;
	public int[] directionFlags;
	public int bossX;
	public int bossY;
	public int bossHealth;
	public int bossState;
	public int[] bossParts;
	public int waveIndex;
	public int waveTimer;
	public static int waveCount;
	public Vector spawnQueue = new Vector();
	public Vector activeSpawns;
	public boolean waveActive;
	public int spawnTimer;
	public Vector eventQueue = new Vector();
	public int eventTimer;
	public boolean eventActive;
	public static int[] soundIds;
	public int[] soundQueue;
	public boolean soundPending;
	public int musicIndex;
	public int musicVolume;
	public int nearestDistance = Integer.MAX_VALUE;
	public int nearestX;
	public int nearestY;
	public int[] hitX;
	public int[] hitY;
	public int[][] hitBoxes;
	public static final int[] hitSounds;
	public static final int[] deathSounds;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean firePressed;
	public int touchX;
	public int touchY;
	public int centerX = 120;
	public int centerY = 160;
	public int touchState;
	public boolean touchActive;
	public int[] pointerX;
	public int[] pointerY;
	public static final int[][][] stageGoals;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public static int loadStep;
	public static String errorMessage;
	public static MIDlet midlet;
	public static GameCanvas instance;
	public static Display display;
	public static long startTime;
	public boolean running;
	public boolean visible;
	public boolean needsRepaint;
	public boolean musicOn = true;
	public boolean vibrationOn = true;
	public boolean[] keysDown = new boolean[ 21 ];
	public int[] keyTimes = new int[ 8 ];
	public int keyIndex = 0;
	public boolean firstRun = true;
	public int volume = 100;
	public byte language = 0;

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
		buttonPositions = new int[][] { { 95, 129 }, { 125, 129 }, { 155, 129 } };
		powerUps = new int[][] { { 0, 17, 1000, 2 }, { 0, 18, 1000, 0 }, { 0, 19, 1000, 1 } };
		menuItems = new int[] { 0, 1, 24, 2, 3, 4, 26, 27, 25 };
		menuEntries = new int[][] { { 3, 268, 265, 270 }, { 1, 273, 266, 271 }, { 0, 274, 267, 272 }, { 2, 263, 264, 269 },
				{ 4, 278, 279, 280 } };
		rewardItems = new int[] { 30, 31, 18, 26, 27, 32, 16 };
		arrowFrames = new int[] { 21, 23 };
		arrowSprites = new int[] { 295, 296 };
		scratch = new int[ 3 ];
		digitSprites = new int[] { 118, 119, 120, 121, 122, 123, 124, 125 };
		iconSprites = new int[] { 383, 387, 388, 382, 384, 385, 386, 390, 392, 393 };
		directionSteps = new int[] { 5, -5, 0, 0 };
		soundIds = new int[] { 17, 33, 281, 282, 283, 285, 18, 26, 19 };
		hitSounds = new int[] { 20, 21, 16 };
		deathSounds = new int[] { 18 };
		stageGoals = new int[][][] { { { 1, 4000 }, { 2, 3000 }, { 3, 4000 }, { 4, 5000 }, { 5, 5500 }, { 6, 5500 } },
				{ { 7, 5000 } }, { { 8, 5000 } } };
		loadStep = 0;
		errorMessage = null;
	}

	public static final int nextRandom()
	{
		return RAND.nextInt();
	}

	public static final int randomBelow( final int max )
	{
		int v = 0;
		if ( max > 0 )
		{
			int bits;
			do
			{
				// Mask to a non-negative value; retry while bits - v + max - 1 overflows, meaning
				// bits fell in the top partial block of size max, so every remainder 0..max-1
				// stays equally likely. A max of zero or less returns 0.
				bits = nextRandom() & Integer.MAX_VALUE;
				v = bits % max;
			}
			while ( bits - v + max - 1 < 0 );
		}
		return v;
	}

	/**
	 * Remainder in 0..m-1 even for negative q, e.g. positiveMod(-3, 8) is 5 where -3 % 8 is -3.
	 */
	public static final int positiveMod( final int q, final int m )
	{
		final int r = q % m;
		return  r < 0 ? r + m : r;
	}

	public static final int lerp( int y1, int y2, int x1, int x2, int x )
	{
		// calculate slope
		final int dy = y2 - y1;
		final int dx = x2 - x1;

		if ( 0 != dy && 0 != dx )
		{
			final int dxo = x - x1;
			// Widened to long so dy * dxo cannot overflow before the divide; the quotient
			// truncates toward zero. A zero dx or dy returns y1 unchanged, so x2 == x1 never
			// divides by zero.
			final long c = ( long ) dy * dxo / dx;
			y1 += c;
		}

		return y1;
	}

	// values are 16.16 fixed point
	public static final int toFixed( final int v )
	{
		return clampToInt( ( long ) v << 16 );
	}

	public static final int toInt( final int p )
	{
		return p >> 16;
	}

	public static final int clampToInt( final long v )
	{
		// Out-of-range results become 0 rather than wrapping, so overflow in the fixed-point
		// helpers shows up as zero.
		return v <= Integer.MAX_VALUE && v >= Integer.MIN_VALUE ? ( int ) v : 0;
	}

	public static final int fixedMul( final int a, final int b )
	{
		// Adding 32768, half of one unit, rounds to nearest: 1.5 * 2.0 is 98304 * 131072 >> 16 =
		// 196608, i.e. 3.0.
		return clampToInt( ( ( ( long ) a * b ) + 32768L ) >> 16 );
	}

	public static final int fixedDiv( final int a, final int b )
	{
		// A zero b throws ArithmeticException; there is no clamp for division by zero.
		return clampToInt( ( ( long ) a << 16 ) / b );
	}

	public static final int approxHypot( int dx, int dy )
	{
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
		// Distance estimate max + min * (1 - 1/2 - 1/4 + 1/16) = max + 0.3125 * min, with min the
		// smaller leg. For (3, 4) it gives 4 + 3 - 1 - 0 + 0 = 6 against the exact 5.
		return dx + dy - ( min >> 1 ) - ( min >> 2 ) + ( min >> 4 );
	}

	public static final void subtractVec( final int[] result, final int[] a, final int[] b )
	{
		result[ 0 ] = a[ 0 ] - b[ 0 ];
		result[ 1 ] = a[ 1 ] - b[ 1 ];
	}

	public static final int vecLength( final int[] d )
	{
		return approxHypot( d[ 0 ], d[ 1 ] );
	}

	// angles are fixed point: 102944 is pi/2, 411776 a full turn
	public static final int sinFixed( final int angle32 )
	{
		// Fold into one quadrant: the second half-turn negates, and the second quarter mirrors
		// onto the first, since sin(pi - a) = sin(a).
		int angle = positiveMod( angle32, 411776 );
		int sign = 1;
		if ( angle > 205888 )
		{
			angle -= 205888;
			sign = -1;
		}
		if ( angle > 102944 )
		{
			angle = 205888 - angle;
		}
		int j = 0;
		for ( int i = 0; i < ANGLE_STEPS; ++i )
		{
			// End of step i in angle units; the 32 steps split 102944 so step 0 spans 0..3217.
			// Each step interpolates linearly between two table entries.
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
		// cos(a) = sin(a + pi/2).
		return sinFixed( v + 102944 );
	}

	public static final int angleOf( final int x, final int y )
	{
		if ( x == 0 && y == 0 )
		{
			// Integer.MIN_VALUE marks "no angle": a zero vector here, or no crossing found below.
			// Callers must test for it before using the result as an angle.
			return Integer.MIN_VALUE;
		}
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
		// Searches the table for the sign change of b*cos(t) - a*sin(t), where tan(t) = b/a, then
		// interpolates the zero crossing between neighbouring steps. The sign and bias set from
		// the input signs map the first-quadrant result into the matching quadrant.
		int j = fixedMul( b, SINTAB[ 0 ] ) - fixedMul( a, SINTAB[ ANGLE_STEPS ] );
		for ( int i = 0; i < ANGLE_STEPS; ++i )
		{
			final int k = fixedMul( b, SINTAB[ 1 + i ] ) - fixedMul( a, SINTAB[ ANGLE_STEPS - 1 - i ] );
			if ( j <= 0 && k >= 0 )
			{
				final int ai = bias + sign * 102944 * i / ANGLE_STEPS;
				final int aj = bias + sign * 102944 * ( i + 1 ) / ANGLE_STEPS;
				return lerp( ai, aj, j, k, 0 );
			}
			j = k;
		}
		return Integer.MIN_VALUE;
	}

	public static final int wrapAngle( final int a )
	{
		return positiveMod( a, 411776 );
	}

	public static final void updateBearing( final int dx, final int dy )
	{
		bearing = angleOf( dx, dy );
		length = approxHypot( dx, dy );
	}

	public static final void angleOffset( final int angle, final int distance )
	{
		// Results land in the statics offsetX and offsetY, as updateBearing writes bearing and
		// length. Both are shared by all callers and are not thread-safe.
		offsetX = fixedMul( distance, cosFixed( angle ) );
		offsetY = fixedMul( distance, sinFixed( angle ) );
	}

	public static final int red( final int color )
	{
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
		return ( r & 0xff ) << 16 | ( g & 0xff ) << 8 | ( b & 0xff ) << 0;
	}

	public static final int lerpColor( final int from, final int to, final int x1, final int x2, final int x )
	{
		// Each 8-bit channel is interpolated separately; alpha is dropped because rgb keeps only
		// 24 bits.
		return rgb( lerp( red( from ), red( to ), x1, x2, x ), lerp( green( from ), green( to ), x1, x2, x ),
				lerp( blue( from ), blue( to ), x1, x2, x ) );
	}

	// opens a packed resource file positioned at the start of chunk 'index'; returns null on failure
	public static final DataInputStream openResource( final String path, int index )
	{
		// The stream wrapper is never null, so the null test cannot fire. A missing resource fails
		// on the first read instead and comes back as null from the catch.
		DataInputStream stream = new DataInputStream( instance.getClass().getResourceAsStream( path ) );
		if ( null == stream )
		{
			return stream;
		}
		try
		{
			final short count = stream.readShort();
			// Chunk layout: a short count, then per chunk an int size followed by that many bytes.
			// On return, resourceSize holds the size of the requested chunk and the stream sits at
			// its first byte.
			if ( index >= 0 && index < count )
			{
				// skip the preceding chunks, each prefixed by its size
				while ( index-- > 0 )
				{
					resourceSize = stream.readInt();
					stream.skip( resourceSize );
				}
				resourceSize = stream.readInt();
				return stream;
			}
			// An out-of-range index is thrown into the catch below, so the caller simply gets
			// null.
			throw new ArrayIndexOutOfBoundsException( index );
		}
		catch ( Exception e )
		{
			stream = null;
		}
		return stream;
	}

	public static final String readString( final DataInputStream stream ) throws IOException
	{
		final byte[] bytes = new byte[ stream.readShort() ];
		stream.readFully( bytes );
		// Strings are a short byte length then single-byte ISO-8859-1 characters, unlike
		// readUtfStrings, which uses modified UTF-8.
		return new String( bytes, "ISO-8859-1" );
	}

	public static final String[] readStrings( final DataInputStream stream ) throws IOException
	{
		final String[] result = new String[ stream.readShort() ];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = readString( stream );
		}
		return result;
	}

	public static final String[] readUtfStrings( final DataInputStream stream ) throws IOException
	{
		final String[] result = new String[ stream.readShort() ];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = stream.readUTF();
		}
		return result;
	}

	public static final short[] readShortArray( final DataInputStream stream ) throws IOException
	{
		final short[] result = new short[ stream.readShort() ];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = stream.readShort();
		}
		return result;
	}

	public static final short[][] readShortArray2D( final DataInputStream stream ) throws IOException
	{
		final short[][] result = new short[ stream.readShort() ][];
		for ( int i = 0; i < result.length; i++ )
		{
			result[ i ] = readShortArray( stream );
		}
		return result;
	}

	public static final short[][][] readShortArray3D( final DataInputStream stream ) throws IOException
	{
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
		System.gc();
		final short count = stream.readShort();
		// Slot 0 stays 0, so frame i's data runs from frameDataOffsets[i] to frameDataOffsets[i +
		// 1]. The last entry is the total length of frameData.
		frameDataOffsets = new short[ count + 1 ];
		frameRects = new short[ count * 4 ];
		int offset = 0;
		for ( int i = 1; i <= count; i++ )
		{
			frameRects[ offset++ ] = stream.readShort();
			frameRects[ offset++ ] = stream.readShort();
			frameRects[ offset++ ] = stream.readShort();
			frameRects[ offset++ ] = stream.readShort();
			frameDataOffsets[ i ] = stream.readShort();
		}
		final short total = frameDataOffsets[ frameDataOffsets.length - 1 ];
		frameData = new short[ total ];
		for ( int i = 0; i < total; i++ )
		{
			frameData[ i ] = stream.readShort();
		}
		// The fixed 24 slots cap the image count; an imagePaths index of 24 or more overflows
		// these arrays.
		imageRefCounts = new byte[ 24 ];
		images = new Image[ 24 ];
		imagePaths = readUtfStrings( stream );
	}

	// reference counted: the image is created on first use only
	public final void loadImage( final int index )
	{
		// The count rises even when loading fails, so a failed image stays null and unloadImage
		// must still be called to balance it.
		if ( imageRefCounts[ index ]++ == 0 )
		{
			System.gc();
			prepareLoad();
			try
			{
				new StringBuffer().append( "Loading image: " ).append( imagePaths[ index ] ).toString();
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
		// Guards against an underflow that would wrap the byte count below zero.
		if ( imageRefCounts[ index ] == 0 )
		{
			return;
		}
		if ( --imageRefCounts[ index ] == 0 )
		{
			new StringBuffer().append( "Unloading image: " ).append( imagePaths[ index ] ).toString();
			images[ index ] = null;
			System.gc();
		}
	}

	public final void getFrameBounds( final int frame, final int x, final int y, final int[] bounds, final int flags )
	{
		int offset = frame * 4;
		int left = frameRects[ offset++ ];
		int top = frameRects[ offset++ ];
		final short width = frameRects[ offset++ ];
		final short height = frameRects[ offset ];
		// bit 0 mirrors horizontally, bit 1 vertically
		if ( 0 != ( flags & 1 ) )
		{
			// Mirroring reflects the rectangle around the anchor: left 2 and width 5 span 2..6,
			// which becomes -6..-2.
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
		// bounds holds x1, y1 and an exclusive x2, y2, so bounds[2] - bounds[0] equals the width.
		bounds[ 2 ] = x1 + width;
		bounds[ 3 ] = y1 + height;
	}

	public final short getFrameX( final int frame )
	{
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
		return drawFrame( graphics, frame, x, y, 0 );
	}

}
