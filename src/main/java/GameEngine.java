/*
 * Shared static services for the game: screen metrics, timing, random numbers, sound, key polling,
 * bitmap-font text, degree-based trigonometry, image tiling and one saved-game record. init must
 * run first with the input canvas, since it creates the reader, sound player and random source and
 * reads the screen size. loadResources then reads the text table, the panel and edge images and
 * derives the band positions, while allocateImages and loadSprite fill the per-font arrays that
 * drawText, drawGlyphs and drawTextBlock read. In text, upper-case letters act as controls: 'N'
 * ends a line, 'R' ends a row. saveGame and loadGame keep a single record in the store named "cs".
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{
	
	/**
	 * Set once by init from the canvas size; the centers are half the width and height, rounded
	 * down.
	 */
	public static int screenWidth, centerX, screenHeight, centerY;
	public static long fixedScale;
	
	public static Random random;
	public static ResourceReader reader;
	public static SoundPlayer sound;
	
	public static boolean soundOn = true;
	
	/**
	 * startTime is the base for getElapsedMillis and lastTime the base for getTickDelta;
	 * resetTimer sets both to the same moment.
	 */
	public static long startTime = 0;
	
	public static long lastTime;
	/**
	 * One-character texts that font 0 can draw, since its glyph list includes these brackets.
	 */
	public static char[] rightBraceChars = {'}'};
	public static char[] leftBraceChars;
	public static char[] leftAngleChars = {'<'};
	public static char[] rightAngleChars = {'>'};
	public static int state = 0;
	public static InputCanvas canvas;
	public static Image[] images;
	/**
	 * Per-font arrays indexed by font number, created by allocateImages and filled by loadSprite;
	 * glyph g of a font is the image strip from offsets[g] to offsets[g + 1].
	 */
	public static short[][] glyphOffsets;
	/**
	 * Optional per-glyph vertical shift added to the draw position; a null entry means no shift.
	 */
	public static short[][] glyphYOffsets;
	/**
	 * Horizontal advance used for a character that has no glyph in the font.
	 */
	public static short[] glyphAdvance;
	/**
	 * Read by loadSineTable; scaleByCos and scaleBySin shift the product right by 10, so entries
	 * are values scaled by 1024.
	 */
	public static short[] sineTable;
	public static Image panelImage;
	public static short[][] panelLayout;
	public static Image edgeTile;
	public static Image overlayImage;
	public static char[][] textTable;
	public static int[] saveSlots = new int[3];
	public static int savedLevel;
	public static int savedProgress;
	/**
	 * Decides whether saveGame writes, and loadGame expects, the level, progress and data block
	 * after the three slots.
	 */
	public static boolean hasExtraData;
	public static byte[] extraData;
	public static int bottomY;
	public static int middleY;
	public static int baseY;
	
	static
	{
		(leftBraceChars = new char[1])[0] = '{';
	}
	
	public static void playSound( int indexOfSound)
	{
		// A negative index means no sound, so callers can pass it without checking.
		if (!soundOn || indexOfSound < 0)
			return;
		
		sound.play( indexOfSound);
	}
	
	public static void stopSound()
	{
		sound.stop();
	}
	
	public static void setSoundEnabled( boolean enabled)
	{
		if (!enabled)
		{
			sound.stop();
		}
		
		soundOn = enabled;
	}
	
	public static void prepareDirectGraphics(Graphics g)
	{
		DirectUtils.getDirectGraphics( g);
	}
	
	private static int parseNumber(char[] string, int offset)
	{
		int result = 0;
		
		for (int i = offset; i < string.length && ('0' <= string[i] && string[i] <= '9'); ++i)
		{
			result = result * 10 + (string[i] - '0');
		}
		
		return result;
	}
	
	/**
	 * Returns the number that follows the col-th 'N' in text row index, or the one at the row
	 * start when col is 0. For "5N12N7", col 1 parses from index 2 and gives 12, col 2 gives 7. It
	 * returns -1 when the row has fewer separators or the last counted 'N' is its final character.
	 */
	public static int getLineStart( int index, int col)
	{
		char[] line = textTable[ index];
		int start = 0;
		int count = 0;
		int i = 0;
		
		while (i < line.length && count < col)
		{
			if (line[ i] == 'N')
			{
				// The number begins right after the 'N' separator.
				start = i + 1;
				count++;
			}
			
			i++;
		}
		
		if (i < line.length)
		{
			return parseNumber( line, start);
		}
		
		return -1;
	}
	
	// Fixed-point multiplication with 10 fractional bits.
	public static int multiplyFixed(int value, int factor)
	{
		// Example: 3 * 512 >> 10 = 1536 >> 10 = 1; the int product can overflow for large
		// operands.
		return value * factor >> 10;
	}
	
	public static void resetTimer()
	{
		startTime = System.currentTimeMillis();
		lastTime = startTime;
	}
	
	public static int getElapsedMillis()
	{
		return (int)(System.currentTimeMillis() - startTime);
	}
	
	/**
	 * Moves lastTime forward, so each elapsed interval is reported by exactly one call.
	 */
	public static int getTickDelta()
	{
		long now = System.currentTimeMillis();
		long delta = now - lastTime;
		lastTime = now;
		return( int) delta;
	}
	
	public static int skipMask;
	public static int heldKeys;
	
	/**
	 * Stores the mask and the keys takeKeys returns now, so isSkipPressed can ignore a key that
	 * was already down at this call.
	 */
	public static void setSkipKeys(int mask)
	{
		skipMask = mask;
		heldKeys = canvas.takeKeys();
	}
    
    /**
     * If setSkipKeys saw any key, a masked key counts only after one poll shows none of them.
     */
    public static boolean isSkipPressed()
    {
        int keys = canvas.takeKeys();
        if ((keys & skipMask) != 0)
        {
            return heldKeys == 0;
        }
        
        // A poll without any masked key clears heldKeys, so the next masked key counts.
        heldKeys = 0;
        return false;
    }
    
    public static void resetCanvasFlag()
    {
		canvas.pressedKeys = 0;
    }
    
    public static void init(InputCanvas gameCanvas)
    {
        sound = new SoundPlayer();
        
        random  = new Random();
        reader = new ResourceReader();
        
        // Turn the table into running totals.
        for (int i = 1; i < ValueTable.values.length; ++i)
        {
            if (ValueTable.values[i] > 0)
            {
                ValueTable.values[i] += ValueTable.values[i - 1];
            }
        }
        
        canvas = gameCanvas;
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        fixedScale = 0x00010000L;        
    }
    
    /**
     * Anchor bits follow the Graphics constants: HCENTER (1) gives half the width, RIGHT (8) gives
     * width - 1, and HCENTER wins when both are set; alignY does the same with VCENTER (2) and
     * BOTTOM (0x20).
     */
    public static int alignX(int width, int anchor)
    {
        if ((anchor & 1) != 0)
        {
            return width / 2;
        }
        else if ((anchor & 8) != 0)
        {
            return width - 1;
        }
        
        return 0;
    }

    public static int alignY(int height, int anchor)
    {
        if ((anchor & 0x2) != 0)
        {
            return height / 2;
        }
        else if ((anchor & 0x20) != 0)
        {
            return height - 1;
        }
        
        return 0;
    }
	
	/**
	 * A non-positive delay returns at once; an interrupted sleep is ignored.
	 */
	public static void sleep(long millis)
	{
		try
		{
			if (millis > 0)
				Thread.sleep( millis);
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static void collectGarbage()
	{
		System.gc();
		GameEngine.sleep( 100L);
	}
	
	/**
	 * With range > 0 the value nextInt() % range lies between -(range - 1) and range - 1; absolute
	 * folds negatives, so base 5, range 10 and a draw of -3 gives 8.
	 */
	public static int randomRange(int base, int range, boolean absolute)
	{
		int result = base;
		
		if (range > 0)
		{
			result = random.nextInt() % range;
		}
		
		if (result < 0)
		{
			if (!absolute)
			{
				return (result + base);
			}
			else
			{
				result = -result;
			}
		}
		
		return (result + base);
	}
	
	/**
	 * Reversed bounds are accepted: clamp(12, 10, 5) treats 5 as the lower and 10 as the upper
	 * bound and returns 10.
	 */
	public static int clamp(int value, int min, int max)
	{
		if (min <= max)
		{
			if (value < min)
			{
				return min;
			}
			else if (value > max)
			{
				return max;
			}
		}
		else
		{
			if (value < max)
			{
				return max;
			}
			else if (value > min)
			{
				return min;
			}
		}
		
		return value;
	}
	
	public static char[] intToChars(int num)
	{
		return ("" + num).toCharArray();
	}
	
	/**
	 * Resets the clip to the whole screen, replacing any narrower clip left by tileRegion.
	 */
	public static void clipToScreen(Graphics g)
	{
		g.setClip( 0, 0, screenWidth, screenHeight);
		g.clipRect( 0, 0, screenWidth, screenHeight);
	}
	
	// Rows are separated by 'R', lines inside a row by 'N'.
	public static int findRowStart(char[] data, int row, int col)
	{
		int i = 0;
		int rows = 0;
		
		while (i < data.length && rows < row)
		{
			if (data[ i] == 'R')
			{
				rows++;
			}
			
			i++;
		}
		
		int lines = 0;
		
		while (i < data.length && lines < col)
		{
			if (data[ i] == 'N')
			{
				lines += 1;
			}
			
			i += 1;
		}
		
		if (i < data.length)
		{
			return i;
		}
		
		return -1;
	}
	
	/**
	 * Returns the first index at or after start that holds chr, or -1 when there is none.
	 */
	public static int indexOfChar(char[] data, char chr, int start)
	{
		while (start < data.length && data[ start] != chr)
		{
			start += 1;
		}
		
		if (start < data.length)
		{
			return start;
		}
		
		return -1;
	}
	
	/**
	 * Must run before loadSprite, and it discards every image and glyph table loaded before.
	 */
	public static void allocateImages(int count)
	{
		images = new Image[ count];
		
		glyphOffsets = new short[ count][];
		glyphYOffsets = new short[ count][];
		glyphAdvance = new short[ count];
	}
	
	/**
	 * After fetching the section image, the advance, the x offsets and the y offsets are read from
	 * reader in that order, so the order must match the resource layout. A section of 0 or less
	 * clears only the image slot.
	 */
	public static void loadSprite(int section, int index) throws Exception
	{
		if (section > 0)
		{
			images[ index] = reader.getSectionImage( section);
			
			glyphAdvance[ index] = reader.readShortArray( 1)[ 0];
			
			glyphOffsets[ index] = reader.readShortArray( 2);
			glyphYOffsets[ index] = reader.readShortArray( 1);
		}
		else
		{
			images[ index] = null;
		}
	}
	
	public static char[] replaceText(char[] string, String search, String replace)
	{
		return (replaceFirst( new String( string), search, replace).toCharArray());
	}
	
	/**
	 * Replaces only the first match; with no match the string is returned unchanged, and an empty
	 * search puts replace in front.
	 */
	private static String replaceFirst(String value, String search, String replace)
	{
		int position = -1;
		String part, result = value;
		
		position = value.indexOf( search);
		
		if (position >= 0)
		{
			part = value.substring( 0, position);
			result = (part + replace);
			
			part = value.substring( position + search.length());
			result += part;
		}
		
		return result;
	}
	
	/**
	 * The offset grows with elapsed time and wraps at the image width and is used on both axes, so
	 * the tiles drift up and left: divisor 50 at 1300 ms with a 16-pixel image gives 26 % 16 = 10.
	 */
	public static void drawScrolling(Graphics g, Image image, int speedDivisor, int x, int y,
									 int width, int height)
	{
		int offset = getElapsedMillis() / speedDivisor;
		int imageWidth = image.getWidth();
		offset %= imageWidth;
		GameEngine.tileImage(g
				, image, x - offset, y - offset, width + offset,
				height + offset);
	}
	
	/**
	 * Clips to the region, then repeats the source rectangle from x, y with TOP|LEFT anchoring
	 * (20); the last row and column are cut by the clip, which stays set afterwards. tileWidth and
	 * tileHeight must be positive or the loops never end.
	 */
	public static void tileRegion(Graphics g, Image image,
								  int x, int y, int width, int height, int srcX, int srcY,
								  int tileWidth, int tileHeight)
	{
		int right = x + width;
		int bottom = y + height;
		g.setClip(x, y, width, height);
		
		for (int tileY = y; tileY < bottom; tileY += tileHeight)
		{
			for (int tileX = x; tileX < right; tileX += tileWidth)
			{
				g.drawRegion(image, srcX, srcY, tileWidth, tileHeight
				, 0, tileX, tileY, 20);
			}
		}
	}
	
	public static void tileImage(Graphics g, Image image, int x, int y,
	int width, int height)
	{
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		GameEngine.tileRegion(g, image, x, y, width, height, 0, 0, imageWidth, imageHeight);
	}
	
	public static int drawText(int font, Graphics g,
									  char[] text, int x, int y,
									  int anchor, int fixedWidth, int spacing)
	{
		// Draws from index 0 with every glyph visible and no lower draw limit than the text
		// length.
		return GameEngine.drawGlyphs(font, g, text, 0, 0,
		text.length, x, y, anchor, fixedWidth, spacing);
	}
	
	// Writes the digits of value into buffer; with decimal set, value is in hundredths.
	public static int formatNumber(char[] buffer, int value, int offset,
									  int digits, boolean decimal)
	{
		int number = value;
		
		if (decimal)
		{
			number /= 100;
		}
		
		if (digits == 0)
		{
			int rest = number;
			
			do
			{
				digits++;
			}
			while ((rest /= 10) > 0);
			
			digits %= buffer.length;
		}
		
		for (int i = digits - 1; i >= 0; i--)
		{
			buffer[ offset + i] = (char) ('0' + number % 10);
			number /= 10;
		}
		
		if (decimal)
		{
			buffer[ offset + digits] = '.';
			return formatNumber( buffer, value % 100, offset + digits + 1, 2, false);
		}
		
		return offset + digits;
	}
	
	// Counts characters up to the next upper-case control letter or '\0'.
	private static int countTextRun(char[] text, int start, int length)
	{
		int count = 0;
		char c;
		
		for (int i = start; i < start + length && i < text.length && ((c = text[ i]) < 'A' || c > 'Z') && c != '\0'; i++)
		{
			count++;
		}
		
		return count;
	}
	
	/**
	 * Counts 'N' separators up to the first other upper-case letter, then one more for a last line
	 * that does not end in 'N': "abNcdR" and "abNcd" give 2, while "abN" gives 1.
	 */
	public static int countLines(char[] text, int start)
	{
		int lines = 0;
		int i;
		
		for (i = start; i < text.length; i++)
		{
			char c = text[ i];
			
			if (c >= 'A' && c <= 'Z')
			{
				if (c != 'N')
				{
					break;
				}
				
				lines++;
			}
		}
		
		if (i > 0)
		{
			if (i < text.length && text[ i] != 'N')
			{
				lines++;
			}
			
			if (i == text.length && text[ i - 1] != 'N')
			{
				lines++;
			}
		}
		
		return lines;
	}
	
	/**
	 * Proportional width adds each glyph's strip width plus spacing, adds glyphAdvance without
	 * spacing for other characters except '\0', and fixed width is just fixedWidth per character.
	 */
	private static int measureTextWidth(char[] text, int font, int start, int length, int spacing, int fixedWidth)
	{
		int width = 0;
		
		if (fixedWidth == 0)
		{
			short[] offsets = glyphOffsets[ font];
			
			for (int i = start; i < start + length; i++)
			{
				int glyph = glyphIndex( font, text[ i]);
				
				if (glyph >= 0)
				{
					width += offsets[ glyph + 1] - offsets[ glyph] + spacing;
				}
				else if (text[ i] != '\0')
				{
					width += glyphAdvance[ font];
				}
			}
		}
		else
		{
			width = fixedWidth * length;
		}
		
		return width;
	}
	
	/**
	 * Measures the run up to the next control letter, moves x and y by the anchor, then draws each
	 * glyph. Characters before firstVisible still advance x but are not drawn, and once maxCount
	 * glyphs are drawn it returns that glyph's index; otherwise it returns the index after the
	 * run.
	 */
	public static int drawGlyphs(int font, Graphics g, char[] text, int start, int firstVisible, int maxCount,
								 int x, int y, int anchor, int fixedWidth, int spacing)
	{
		Image image = images[ font];
		short[] offsets = glyphOffsets[ font];
		int height = image.getHeight();
		int length = countTextRun( text, start, text.length - start);
		int width = measureTextWidth( text, font, start, length, spacing, fixedWidth);
		
		if ((anchor & 1) != 0)
		{
			x -= width / 2;
		}
		
		if ((anchor & 8) != 0)
		{
			x -= width;
		}
		
		if ((anchor & 0x20) != 0)
		{
			y -= image.getHeight();
		}
		
		if ((anchor & 2) != 0)
		{
			y -= image.getHeight() / 2;
		}
		
		// Resets the clip so a region left by earlier tiling does not cut the text.
		clipToScreen( g);
		
		int i;
		
		for (i = start; i < start + length; i++)
		{
			char c = text[ i];
			int glyph = glyphIndex( font, c);
			int glyphWidth;
			
			if (glyph >= 0)
			{
				int padding = 0;
				glyphWidth = offsets[ glyph + 1] - offsets[ glyph];
				
				if (fixedWidth > 0)
				{
					// In fixed-width mode each glyph is centered in its cell, and the padding is
					// undone before the cell advance.
					padding = (fixedWidth - glyphWidth) / 2;
					x += padding;
				}
				
				if (i >= firstVisible)
				{
					int glyphY = y;
					
					if (glyphYOffsets[ font] != null)
					{
						glyphY += glyphYOffsets[ font][ glyph];
					}
					
					g.drawRegion( image, offsets[ glyph], 0, glyphWidth, height, 0, x, glyphY, 20);
					
					if (--maxCount <= 0)
					{
						return i;
					}
				}
				
				if (fixedWidth > 0)
				{
					x -= padding;
				}
			}
			else
			{
				// Subtracting spacing makes the advance at the end exactly glyphAdvance, matching
				// measureTextWidth.
				glyphWidth = glyphAdvance[ font] - spacing;
			}
			
			if (c != '\0')
			{
				if (fixedWidth > 0)
				{
					x += fixedWidth;
				}
				else
				{
					x += glyphWidth + spacing;
				}
			}
		}
		
		return i;
	}
	
	/**
	 * Moves y so the anchor refers to the whole block: VCENTER lifts it by half of the (lines - 1)
	 * line steps, BOTTOM by all of them, so 3 lines of height 10 with VCENTER give y - 10.
	 */
	private static int alignTextBlockY(char[] text, int start, int y, int lineHeight, int anchor)
	{
		int lines = countLines( text, start);
		
		if ((anchor & 2) != 0)
		{
			y -= (lineHeight * lines - lineHeight) / 2;
		}
		
		if ((anchor & 0x20) != 0)
		{
			y -= lineHeight * (lines - 1);
		}
		
		return y;
	}
	
	// Draws the 'N'-separated lines from start up to the next 'R', skipping lines outside the clip band.
	public static int drawTextBlock(Graphics g, char[] text, int start, int clipTop, int clipHeight, int x, int y,
									int anchor, int font, int lineHeight, int spacing)
	{
		int length = text.length;
		int lineStart = start;
		int height = images[ font].getHeight();
		int lineY = alignTextBlockY( text, start, y, lineHeight, anchor);
		
		for (; start < length && lineY <= clipTop + clipHeight; start++)
		{
			if (text[ start] == 'N')
			{
				if (lineY + height > clipTop)
				{
					// Each line passes its own start as firstVisible, so all of its glyphs are
					// drawn.
					drawGlyphs( font, g, text, lineStart, lineStart, start - lineStart, x, lineY, anchor, 0, spacing);
				}
				
				lineStart = start + 1;
				lineY += lineHeight;
			}
			
			if (text[ start] == 'R')
			{
				break;
			}
		}
		
		// The last line, the one ended by 'R' or the text end, is drawn if it still starts inside
		// the band, without the clipTop test.
		if (lineY <= clipTop + clipHeight)
		{
			drawGlyphs( font, g, text, lineStart, lineStart, start - lineStart, x, lineY, anchor, 0, spacing);
		}
		
		return start;
	}
	
	/**
	 * Angles are whole degrees, as sin reduces them modulo 360 and cos adds 90.
	 */
	public static long scaleByCos(long value, int angle)
	{
		return value * cos( angle) >> 10;
	}
	
	public static long scaleBySin(long value, int angle)
	{
		return value * sin( angle) >> 10;
	}
	
	/**
	 * Must run before scaleByCos or scaleBySin, which read sineTable.
	 */
	public static void loadSineTable(ResourceReader source) throws Exception
	{
		source.seek( 0);
		sineTable = source.readShortArray( 2);
	}
	
	// The table holds 180 entries; the second half-turn mirrors the first with a negated sign.
	private static int sin(int angle)
	{
		int degrees = angle % 360;
		
		if (degrees < 0)
		{
			degrees += 360;
		}
		
		int index = degrees % 180;
		return sineTable[ index] * (degrees >= 180 ? -1 : 1);
	}
	
	private static int cos(int angle)
	{
		return sin( angle + 90);
	}
	
	/**
	 * Font 0 maps lower-case letters to 0 to 25 and digits to 26 to 35, then looks up the listed
	 * punctuation; font 1 maps digits to 0 to 9 and then its own punctuation. Upper-case letters
	 * and any other font give -1.
	 */
	private static int glyphIndex(int font, int c)
	{
		if (font == 0)
		{
			if (c >= 97 && c <= 122)
			{
				return c - 97;
			}
			
			if (c >= 48 && c <= 57)
			{
				return c - 48 + 26;
			}
			
			return "abcdefghijklmnopqrstuvwxyz0123456789!?\".,:><{}-#".indexOf( c);
		}
		
		if (font == 1)
		{
			if (c >= 48 && c <= 57)
			{
				return c - 48;
			}
			
			return "0123456789:\"./-".indexOf( c);
		}
		
		return -1;
	}
	
	/**
	 * Choosing a level resets the saved progress to 0.
	 */
	public static void setSavedLevel(int level)
	{
		savedProgress = 0;
		savedLevel = level;
	}
	
	/**
	 * Writes the three slots and the flag, then, if hasExtraData is set, the level, progress, data
	 * size and data bytes. The store is deleted and created again so the data is always the only
	 * record, with ID 1, which loadGame reads. Any failure is ignored, and extraData is updated
	 * only after the record is added.
	 */
	public static void saveGame(byte[] data)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream( bytes);
			
			for (int i = 0; i < 3; i++)
			{
				output.writeInt( saveSlots[ i]);
			}
			
			output.writeBoolean( hasExtraData);
			
			if (hasExtraData)
			{
				output.writeInt( savedLevel);
				output.writeInt( savedProgress);
				int size = data != null ? data.length : 0;
				output.writeInt( size);
				
				if (size > 0)
				{
					output.write( data);
				}
			}
			
			byte[] record = bytes.toByteArray();
			output.close();
			
			try
			{
				// Deleting fails when no store exists yet; that is ignored so the store can still
				// be created.
				RecordStore.deleteRecordStore( "cs");
			}
			catch (Exception e)
			{
				
			}
			
			RecordStore store = RecordStore.openRecordStore( "cs", true);
			try
			{
				store.addRecord( record, 0, record.length);
			}
			finally
			{
				store.closeRecordStore();
			}
			extraData = data;
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Reads record 1 in the layout saveGame writes and returns the data block, or null when there
	 * is none or any step fails. Fields read before a failure keep their new values, and the block
	 * is returned, not stored in extraData.
	 */
	public static byte[] loadGame()
	{
		byte[] data = null;
		
		try
		{
			RecordStore store = RecordStore.openRecordStore( "cs", false);
			byte[] record = store.getRecord( 1);
			store.closeRecordStore();
			DataInputStream input = new DataInputStream( new ByteArrayInputStream( record));
			
			for (int i = 0; i < 3; i++)
			{
				saveSlots[ i] = input.readInt();
			}
			
			hasExtraData = input.readBoolean();
			
			if (hasExtraData)
			{
				savedLevel = input.readInt();
				savedProgress = input.readInt();
				int size = input.readInt();
				
				if (size > 0)
				{
					data = new byte[ size];
					input.read( data);
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		return data;
	}
	
	public static void drawFrame(Graphics g, int mode)
	{
		Image border = edgeTile;
		// The edge tile holds two halves side by side: the left half is repeated along the strip
		// at baseY, the right half along the strip ending at bottomY.
		int halfWidth = border.getWidth() >> 1;
		int height = border.getHeight();
		tileRegion( g, border, 0, baseY, screenWidth, height, 0, 0, halfWidth, height);
		tileRegion( g, border, 0, bottomY - height, screenWidth, height, halfWidth, 0, halfWidth, height);
		
		if (mode == 0)
		{
			// Mode 0 also fills the rows from bottomY to baseY with the overlay image.
			tileImage( g, overlayImage, 0, bottomY, screenWidth, middleY);
		}
	}
	
	public static void loadResources() throws Exception
	{
		// Reads in this order from reader, which init must have created.
		textTable = reader.getCharMatrix( 10);
		reader.seek( 1);
		panelLayout = reader.readShortMatrix( 2);
		panelImage = reader.getSectionImage( 2);
		new MenuPanel( panelImage, panelLayout);
		edgeTile = reader.getSectionImage( 3);
		overlayImage = reader.getSectionImage( 4);
		bottomY = edgeTile.getHeight();
		
		// Keep at least 106 pixels between the two bands.
		if (screenHeight - 2 * bottomY < 106)
		{
			// Example: with a 160-pixel screen and a 30-pixel edge tile, 160 - 60 = 100 is too
			// small, so bottomY becomes 27, baseY 133 and middleY 106.
			bottomY = (screenHeight - 106) / 2;
		}
		
		baseY = screenHeight - bottomY;
		middleY = baseY - bottomY;
	}
	
	/**
	 * Needs loadResources first, which loads the panel image and layout.
	 */
	public static MenuPanel createPanel()
	{
		return new MenuPanel( panelImage, panelLayout);
	}
	
}
