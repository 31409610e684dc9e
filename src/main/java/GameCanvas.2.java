import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Shared rendering state is static, so every instance draws with the same sprite sheets, command
 * list and scratch bounds.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int[] buffer = new int[5]; // x0, y0, x1, y1
	public static int[] clip = new int[5]; // x0, y0, x1, y1
	public static int textDegreesToRad;
	public static int numNonPainted;
	public static int persistentProperties;
	public static int width;

	public static Image[] spriteSheets;

	// start index of each clip inside the command list
	public static short[] anim;
	public static short[] commands;
	public String[] s2;
	public String[] availableLocales;
	public String[] localeNames;
	public short[] localeStats;
	public short[] someProperties;
	public int selectedLocaleIndex;
	public boolean localeSelected;
	public short[][] fontFrames = new short[1][];
	public short[][] fontFrameIndexes = new short[1][];
	public int[] fontHeights = new int[1];
	public int[] fontSpacings = new int[1];
	public Image[] fonts = new Image[1];
	public Object[] vcclobj = new Object[4];
	public short[][][] clips;
	public boolean soundMuted;
	public String[] midiFileNames;
	public String[] midiMIMETypes;
	public Player[] players;
	public int[] bgSoundPriorities;
	public boolean[] bgLoopSelfs;
	public int timeTotal;
	public int gameDay;
	public int gameHour;
	public int gameMinute;
	public int clockWidth;
	public int clockHeight;
	public char[] dayHourDisplay = {' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm'};
	public int averageRating;
	public int gameDifficulty0;
	public int gameDifficulty1;
	public int gamesStatsTotal;
	public int prevSubstate;
	public int activeGroup0;
	public static MIDlet vc;
	public static GameCanvas instance;
	public static long animationTime;
	public boolean soundEnabled = true;
	public boolean numKeysAsArrows = true;
	public byte lastPlayedIndex = 0;

	// Runs the drawing commands of one clip; returns false if a needed sprite sheet is not loaded.
	public final boolean drawClip(Graphics g, int clipIndex, int x, int y, int flags)
	{
		// buffer receives the clip's screen bounds as x0, y0, x1, y1; clip is refilled with the
		// graphics clip in the same form so the overlap test below compares like with like.
		computeClipBounds(clipIndex, x, y, buffer, flags);
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = clip[0] + g.getClipWidth();
		clip[3] = clip[1] + g.getClipHeight();
		// only draw when the clip bounds intersect the current clip region
		if (Math.max(buffer[0], clip[0]) < Math.min(buffer[2], clip[2]) && Math.max(buffer[1], clip[1]) < Math.min(buffer[3], clip[3]))
		{
			int offsetX = 0;
			int offsetY = 0;
			// Clips that lie fully outside the clip region skip all their commands, including sub
			// clips, and still count as drawn.
			short pc = anim[clipIndex];
			short end = anim[clipIndex + 1];
			while (pc != end)
			{
				short command = commands[pc++];
				// The low byte is the opcode; the upper byte is only used by opcode 0, as the
				// sprite sheet index.
				switch (command & 0xff)
				{
					case 0:
					{
						// draw image region; the upper byte selects the sprite sheet
						Image image = spriteSheets[command >> 8];
						if (null == image)
						{
							return false;
						}
						short srcX = commands[pc++];
						short srcY = commands[pc++];
						// The width and height of the region come from the computed bounds. Mirror
						// flag 1 maps to transform 2 and flag 2 to transform 1; XOR of both gives
						// 3, a half turn. Anchor 20 is TOP | LEFT.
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
							// Each translate replaces the previous offset rather than adding to
							// it; the offsets are negated while the matching flip is active.
							offsetX = -commands[pc++];
						}
						else
						{
							offsetX = commands[pc++];
						}
						if (0 != (flags & 2))
						{
							offsetY = -commands[pc++];
						}
						else
						{
							offsetY = commands[pc++];
						}
						continue;
					}
					case 4:
						// draw sub clip unless hidden
						if (0 == (flags & 4))
						{
							if (!drawClip(g, commands[pc++], x + offsetX, y + offsetY, flags))
							{
								return false;
							}
							continue;
						}
						// A hidden sub clip still uses one operand, which must be skipped so pc
						// stays aligned with the next opcode.
						pc++;
						continue;
					case 5:
					{
						// time based visibility: visible if (time / period) % count == phase
						long phase = commands[pc++];
						long period = animationTime / commands[pc++];
						if (phase == period % commands[pc++])
						{
							flags &= ~4;
							continue;
						}
						flags |= 4;
						continue;
					}
					case 6:
					{
						// The color is split over two shorts, high then low: 0x00FF and 0x8000
						// give 0xFF8000. The mask keeps a negative low half from setting the upper
						// bits.
						int color = commands[pc++] << 16;
						g.setColor(color | commands[pc++] & 0xffff);
						continue;
					}
					case 10:
					{
						// Both end points are relative to the clip origin plus the current offset;
						// the second point is mirrored the same way as translate operands.
						int x1 = x + offsetX;
						int y1 = y + offsetY;
						int x2 = x + offsetX;
						if (0 == (flags & 1))
						{
							x2 += commands[pc++];
						}
						else
						{
							x2 += -commands[pc++];
						}
						int y2 = y + offsetY;
						if (0 == (flags & 2))
						{
							y2 += commands[pc++];
						}
						else
						{
							y2 += -commands[pc++];
						}
						g.drawLine(x1, y1, x2, y2);
						continue;
					}
					case 11:
					case 12:
					case 13:
					case 14:
					{
						short w = commands[pc++];
						short h = commands[pc++];
						// When flipped, the shape is moved back by its own size, so it extends
						// left or up from the origin instead of right or down.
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
			return true;
		}
		return true;
	}

	// Maps a key code to an action: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 star, 6 pound,
	// 7 left soft key, 8 right soft key, 9 clear, 11..20 number keys 0..9.
	public final int keyToAction(int keyCode)
	{
		// When numKeysAsArrows is set, 2, 4, 5, 6 and 8 act as directions and fire and never reach
		// the number key actions below.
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
				// Key codes are the character codes, so KEY_NUM3 (51) minus KEY_NUM0 (48) plus 11
				// gives 14.
				return 11 + keyCode - Canvas.KEY_NUM0;
			default:
			{
				try
				{
					// getGameAction can throw IllegalArgumentException for a code the device does
					// not know; such keys end up as -1 like any other unmapped key.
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
				new StringBuffer().append("Unknown key: ").append(keyCode).toString();
				return -1;
			}
		}
	}

	public final void loadLocales(DataInputStream someData) throws IOException
	{
		// Force-Locale accepts "menu", "auto-xx" or a locale code whose first two characters are
		// used; a missing property behaves like "menu".
		String playReferenceAlias = vc.getAppProperty("Force-Locale");
		if (null == playReferenceAlias)
		{
			playReferenceAlias = "menu";
		}
		// Parse the system property for the current locale
		String callerLocale = System.getProperty("microedition.locale");
		String language;
		try
		{
			// Any failure, including a missing property or a code shorter than two characters,
			// leaves the device language empty.
			language = callerLocale.toLowerCase().trim().substring(0, 2);
		}
		catch (Exception e)
		{
			language = "";
		}
		String play_reference = "";
		// [auto-xx]: the device language is preferred, [xx] is the fallback
		if (playReferenceAlias.startsWith("auto-"))
		{
			// In auto mode the device language becomes the preferred choice and the two characters
			// after "auto-" become the fallback.
			play_reference = language;
			try
			{
				language = playReferenceAlias.substring(5, 7);
			}
			catch (Exception e)
			{
				language = "";
			}
		}
		// 'menu' lets the user choose the language from the list
		else if (!playReferenceAlias.equals("menu"))
		{
			try
			{
				play_reference = playReferenceAlias.substring(0, 2);
			}
			catch (Exception e)
			{
				play_reference = "";
			}
		}

		// Each locale entry is the code, the display name and two shorts, in this order.
		final short playStrings = someData.readShort();
		localeNames = new String[playStrings];
		availableLocales = new String[playStrings];
		localeStats = new short[playStrings];
		someProperties = new short[playStrings];

		for (int i = 0; i < playStrings; i++)
		{
			availableLocales[i] = readLatin1String(someData);
			localeNames[i] = readLatin1String(someData);
			localeStats[i] = someData.readShort();
			someProperties[i] = someData.readShort();
		}

		// An exact match of the preferred language wins, otherwise the fallback language is used
		if (play_reference.length() > 0)
		{
			int refLocale = -1, matchLocale = -1;
			for (int i = 0; i < playStrings; i++)
			{
				// The scan stops at the first exact match of the preferred code; before that, the
				// last fallback match seen is kept.
				if (availableLocales[i].toLowerCase().equals(play_reference))
				{
					refLocale = i;
					break;
				}
				if (availableLocales[i].toLowerCase().equals(language))
				{
					matchLocale = i;
				}
			}
			if (refLocale < 0)
				refLocale = matchLocale;
			if (refLocale >= 0)
			{
				localeSelected = true;
				selectedLocaleIndex = refLocale;
			}
		}

		// No locale found: let the user pick one
		if (!localeSelected)
		{
			switchState(2);
			// This blocks the loading thread, polling keys and repainting every 100 ms, until fire
			// in handleUIKeyInput sets localeSelected.
			while (!localeSelected)
			{
				processKeyQueue();
				repaintScreen();
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{}
			}
		}
		saveSettings();

		DataInputStream entityData = new DataInputStream(instance.getClass().getResourceAsStream("/Strings_" +
				availableLocales[selectedLocaleIndex] + ".bin"));
		s2 = readLatinStrings(entityData);
		entityData.close();
		// Entry 37 of every string table is expected to hold a %1 placeholder for the version.
		s2[37] = substituteVersion(s2[37]);
	}

	public final void drawPlayReferences(Graphics g)
	{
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

		int MENU_ITEM_HEIGHT = (getFontHeight(0) + 4);
		final int menuHeight = localeNames.length * MENU_ITEM_HEIGHT;

		int ofsY = (clipHeight / 2) - menuHeight / 2;

		// draw menu items
		for (int i = 0; i < localeNames.length; i++)
		{
			int ofsX = 80;
			// draw menu box
			if (i == selectedLocaleIndex)
			{
				g.setColor(0xFFFFFF);
				// The highlight box is a fixed 80 pixels wide, centered horizontally, one item
				// height tall.
				g.fillRect(clipX + (clipWidth - ofsX) / 2, clipY + ofsY + (i * MENU_ITEM_HEIGHT), ofsX, MENU_ITEM_HEIGHT);
			}
			// draw item name
			drawText(g, localeNames[i], 0, clipX + clipWidth / 2, clipY + ofsY + (i * MENU_ITEM_HEIGHT) + MENU_ITEM_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER, i == selectedLocaleIndex ? 0 : 0xFFFFFF);
		}
	}

	public final void handleUIKeyInput(int action)
	{
		if (null == localeNames)
			return;

		switch (action)
		{
			case 0: // up
				// Adding the length before the modulo keeps the index non-negative: at 0 with
				// three locales, up gives 2.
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
		return s2[number];
	}

	public final String substituteVersion(String inputStr)
	{
		String version = vc.getAppProperty("MIDlet-Version");
		if (null == version)
		{
			version = "1.0";
		}
		return formatOne(inputStr, (Object) version);
	}

	public final void loadFonts(DataInputStream entityData) throws IOException
	{
		for (int i = 0; i < 1; i++)
		{
			loadClipFrame(i, entityData);
			fonts[i] = Image.createImage("/Font" + i + ".png");
			fontHeights[i] = Font.getDefaultFont().getHeight();
		}
	}

	public final void loadClipFrame(int fontIndex, DataInputStream entityData) throws IOException
	{
		final short framecount = entityData.readShort();
		short[] fontFrames = this.fontFrames[fontIndex] = new short[framecount];
		// Each frame record is six shorts and one byte, 13 bytes; only the first, third and fifth
		// shorts are kept, and one more short follows the last record.
		short[] fontFrameIndexes = this.fontFrameIndexes[fontIndex] = new short[framecount];
		short _h = 0;

		for (int i = 0; i < framecount; i++)
		{
			fontFrameIndexes[i] = entityData.readShort();
			entityData.readShort();
			fontFrames[i] = entityData.readShort();
			entityData.readShort();
			_h = entityData.readShort();
			entityData.readShort();
			entityData.readByte();

			// Each stored frame value has the fifth short of its record subtracted from it.
			fontFrames[i] -= _h;
		}

		// the last value read becomes the spacing of the font
		fontSpacings[fontIndex] = _h;
		entityData.readShort();
	}

	public final int getFontHeight(int fontIndex)
	{
		return Font.getDefaultFont().getHeight();
	}

	public final int getTextWidth(int fontIndex, String strVal)
	{
		int res = 0;
		final char[] textToDraw = strVal.toCharArray();
		final int count = textToDraw.length;
		Font f;
		f = Font.getDefaultFont();

		for (int i = 0; i < count; i++)
			res += f.charWidth(textToDraw[i]);

		// The spacing is added once per string, not once per character.
		return res + fontSpacings[fontIndex];
	}

	public final Vector wrapText(String strVal, int fontIndex, int maxWidth)
	{
		Vector temp = new Vector();
		//-- Index of based char
		int base = 0;
		//-- Index of break char (space char)
		int check = 0;
		//-- Current width of text
		int drawLineWidth = 0;
		//-- End of string
		final int end = strVal.length();
		//-- Index of cursor
		int cursor = 0;
		// Word wrapping
		while (cursor <= end)
		{
			//-- Loop flag
			int isBreak = 0;
			// Get current char; the end of the text acts as a line break
			char c = '\n';
			// Reaching the end of the text is treated as a line break so the last line is always
			// flushed; this is why the loop runs with cursor equal to end.
			if (cursor < end)
			{
				c = strVal.charAt(cursor);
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
				// A line with no space since its start is cut at the current character; otherwise
				// the cursor moves back to the last space and the rest is measured again on the
				// next line.
				if ((check == base) || (c == '\n'))
				{ // No space found, break here
					check = cursor;
				}
				else
				{ // found space, move back to space, for adding next line...
					cursor = check;
				}
				if ((c == '\n') || (c == ' '))
				{ // ignore space and line break char
					cursor++;
				}
				temp.addElement(strVal.substring(base, check).trim());
				base = cursor;
				check = cursor;
				drawLineWidth = 0;
				continue;
			}
			cursor++;
		}
		return temp;
	}

	public final void drawChars(Graphics g, int fontIndex, char[] charArr, int offset, int len, int clipX, int clipY, int clipW, int clipH, int drawX, int drawY, int lettersModulo)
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
				g.setColor(0 != lettersModulo ? 0x00FFFFFF : 0);
				// draw only the visible part of the letter
				g.setClip(drawX, drawY, visibleWidth + fontGapWidth, letterHeight);
				g.drawString("" + charArr[offset + i], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawX += visibleWidth;
			}
			// Calculate next letter position
			letterLocX += font.charWidth(charArr[offset + i]);
		}
	}

	public final void drawText(Graphics g, String _s, int fontIndex, int x, int y, int anchor, int lettersModulo)
	{
		final int txtWidth = getTextWidth(fontIndex, _s);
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
		final int w = Math.min((cx1 + cw), x + txtWidth) - x1;
		final int h = Math.min((cy1 + ch), y + txtHeight) - y1;

		// The visible range is passed relative to the text origin, so drawChars can compare it
		// with letter positions that start at 0.
		drawChars(g, fontIndex, _s.toCharArray(), 0, _s.length(), x1 - x, y1 - y, w, h, x1, y1, lettersModulo);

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
	 * @param lettersModulo - non-zero for white text, zero for black
	 */
	public final void drawTextLines(Graphics g, Vector txt, int fontIndex, int x, int y, int anchor, int lettersModulo)
	{
		int lineY = Font.getDefaultFont().getHeight();
		final int chunky = lineY * txt.size();
		// Set to top or middle or bottom anchor
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// drawText centers each line again by itself, so half a line is added back after
			// moving up by half the block.
			y -= chunky / 2;
			y += lineY / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= chunky;
			y += lineY;
		}
		// Draw all lines of content
		for (int i = 0; i < txt.size(); i++)
		{
			// Draw a line of text
			drawText(g, (String) txt.elementAt(i), fontIndex, x, y + (i * lineY), anchor, lettersModulo);
		}
	}

	public final String formatString(String strVal, Object[] argList, int argCount)
	{
		String result = new String(strVal);

		if (null == argList)
		{
			return result;
		}

		// Format each argument string
		for (int curArg = argCount - 1; curArg >= 0; curArg--)
		{
			// Find place-holder
			final String format = "%" + (curArg + 1);
			int idx = result.indexOf(format);
			if (idx >= 0)
			{
				// Split the string into 3 parts
				String out3 = result.substring(idx + format.length());

				// Get argument to be put
				String out2;
				if (null == argList[curArg])
				{
					out2 = "null";
				}
				else
				{
					out2 = argList[curArg].toString();
				}
				result = result.substring(0, idx) + out2 + out3;
			}
		}
		return result;
	}

	public final String formatOne(String ss, Object o)
	{
		// vcclobj is a shared scratch array; slots beyond the given count are ignored by
		// formatString.
		vcclobj[0] = o;
		return formatString(ss, vcclobj, 1);
	}

	public final String formatTwo(String ss, Object o0, Object o1)
	{
		vcclobj[0] = o0;
		vcclobj[1] = o1;
		return formatString(ss, vcclobj, 2);
	}

	public final void loadClips(DataInputStream entityData) throws IOException
	{
		clips = readShortCube(entityData);
		new StringBuffer().append(clips.length).append(" clips loaded").toString();
	}

	public final void loadPlayers(DataInputStream entityData) throws IOException
	{
		try
		{
			final short playCount = entityData.readShort();
			midiFileNames = new String[playCount];
			midiMIMETypes = new String[playCount];
			players = new Player[playCount];
			bgSoundPriorities = new int[playCount];
			bgLoopSelfs = new boolean[playCount];
			for (int i = 0; i < players.length; i++)
			{
				// Playfile:
				midiFileNames[i] = entityData.readUTF();
				// Midtype:
				midiMIMETypes[i] = entityData.readUTF();
				// Priority
				bgSoundPriorities[i] = entityData.readInt();
				// LoopSelf
				bgLoopSelfs[i] = entityData.readBoolean();
				// Non-looping sounds are created right away
				if (!bgLoopSelfs[i])
					preparePlayer(i);
			}
		}
		catch (Exception e)
		{
		}
		// With skipStop set to true no player is stopped; the loop only visits the array.
		stopAllPlayers(true);
	}

	public final boolean preparePlayer(int index)
	{
		if (null != players[index])
			return true;

		// Memory is reclaimed before a new Player is created, since realize can fail when the heap
		// is short.
		System.gc();

		if (midiFileNames[index].length() != 0 && midiMIMETypes[index].length() != 0)
		{
			try
			{
				Player player = Manager.createPlayer(getClass().getResourceAsStream("/" +
						midiFileNames[index]), midiMIMETypes[index]);
				player.addPlayerListener(instance);
				player.realize();
				players[index] = player;
				// A player stored here is reused on later calls even when this check returns
				// false.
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
		if (soundMuted || !soundEnabled)
			return;
		if (index < 0 || index >= players.length)
			return;
		// a sound with a higher or equal priority is already playing
		if (-1 != findPlayingIndex() && bgSoundPriorities[index] <= bgSoundPriorities[findPlayingIndex()])
			return;

		try
		{
			int statusX = 0, statusY = 0;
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

			// A loop count of 1 plays the sound once per start.
			playerInstance.setLoopCount(1);
			playerInstance.prefetch();
			playerInstance.start();

			lastPlayedIndex = -1;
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
		// Searching from the end returns the highest index when several players are running.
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
		int index = 0;
	}

	public final void initClock()
	{
		// start time --> 17:00
		timeTotal = 10200;
		advanceClock(0);

		if (0 == clockWidth)
		{
			clockWidth = getTextWidth(0, String.valueOf(dayHourDisplay));
			clockHeight = getFontHeight(0);
		}
	}

	// One unit of time is a tenth of a minute; a positive offset advances the clock by one unit.
	public final void advanceClock(int offset)
	{
		if (offset > 0)
		{
			timeTotal++;
		}

		// 600 units make one hour: 10800 gives hour 18, minute 0, day 0.
		final int gamesSpr3 = timeTotal / 600; // hours total

		gameMinute = timeTotal / 10 % 60;

		final int gamesSpr2 = gameHour;

		gameHour = gamesSpr3 % 24;
		gameDay = gamesSpr3 / 24;

		// every new hour: update the running average over the hours since 17:00
		if (0 != offset && gamesSpr2 != gameHour)
		{
			final int hoursPassed = gamesSpr3 - 17;
			// hoursPassed counts hours since 17:00: at 18:00 it is 1 and the average becomes the
			// current rating; at 19:00 the old average and the current rating are weighted
			// equally.
			averageRating = (averageRating * (hoursPassed - 1) + currentRating()) / hoursPassed;
		}
	}
}
