/*
 * Static helpers (plus the instance method loadLanguage) for a 176×208 J2ME screen. They load
 * level data and language strings from resources, turn text into glyph-index byte arrays, and
 * measure, wrap and draw that text from bitmap font strips. They also draw frames, panels, tiles
 * and help or option menus by clipping regions out of the sheet images held on BaseScreen.
 * selectFont sets shared static state (currentFont, lineHeight, fontIndex, fontRow) that
 * charAdvance, measureWidth and drawText all read, so a font must be selected before measuring or
 * drawing. levelData must be filled, which loadLanguage does, before readLevelPairs or
 * readLevelGrid is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenRenderer {

	
	/**
	 * Two-byte sequences kept in glyph-index form, the same form replaceBytes works on.
	 */
	public static  byte[] nameTag = {0x04,45};
	public static  byte[] worldTag = {0x04,50};
	public static  byte[] stageTag = {0x04,43};
	public static  byte[] amountTag = {0x04,44};
	/**
	 * Filled by loadLanguage with 156 glyph-index arrays; null until then, and entries past a read
	 * failure stay null.
	 */
	public static byte[][] langLines= null;
	
	/**
	 * Glyph index that charToGlyphIndex gives for '|' (124-60) and encodeText writes for line
	 * breaks; wrapLines and joinWithSeparator test against it.
	 */
	public static int lineBreakByte = 64;
	/**
	 * Glyph index for a space: charToGlyphIndex maps ' ' to 32-(-35)=67, and wrapLines and
	 * drawTextBlock treat it as the boundary between words.
	 */
	public static int wordBreakByte = 67;


	/**
	 * Start of each level's record in levelData. A record is a flag byte, then 25 grid bytes only
	 * when the flag is 1, then a pair count and the pairs. Gaps of 12 (1+1+2*5) and 37
	 * (1+25+1+2*5) both fit records of five pairs.
	 */
	public final static int[] levelOffsets =
		{ 0, 12, 24, 61, 73, 110, 147, 184, 221, 258, 295, 332, 369, 406, 443, 480, 517, 554, 591, 628, 665, 702, 741,
		  780, 819, 858, 897, 936, 975, 1014, 1053, 1092, 1131, 1170, 1209, 1248, 1287, 1326, 1365, 1404, 1443, 1482,
		  1521, 1533};
	public final static int[]  scoreThresholds = { 0, 15, 40, 70, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650, 700, 750, 800, 850, 900, 950, 1000, 1100, 1200};
	/**
	 * Byte ranges of each story's song in Songs.dat: story n spans songOffsets[n] up to
	 * songOffsets[n+1], so story must be 0 to 6; story 0 is 886 bytes.
	 */
	private static int[] songOffsets = { 0, 886, 1861, 2856, 3825, 4775, 5742, 6728 };
	/**
	 * Whole contents of levels.dat, loaded lazily by loadLanguage.
	 */
	public static byte[] levelData = null;
	
	
    /**
     * Returns the level's pairs as {first, second} rows read from consecutive bytes; bytes are
     * signed, so stored values come back in -128..127.
     */
    public static int[][] readLevelPairs( int level)
	{
    	int[][] out = null;
		int pos = levelOffsets[ level] + 1;

		// Flag 1 means 25 grid bytes sit between the flag and the count, pushing the count to
		// offset 26.
		if( levelData[levelOffsets[level]] == 1)
			pos = levelOffsets[level]+26;

		// The count byte sizes the result, so a count of 0 gives an empty array.
		out = new int[ levelData[ pos]][2];
		for( int i = 0; i< out.length;i++)
		{
			out[i][0] = levelData[pos + i*2+1];
			out[i][1] = levelData[pos + i*2+2];
		}
		return out;
	}


	// unpacks a 10x10 grid of 2-bit cells
	public static int[][] readLevelGrid(int level)
	{
		// Always 10x10; a level whose flag is not 1 gets an all-zero grid.
		int[][] out = new int[10][10];
		if (levelData[levelOffsets[level]] == 1)
		{
			int pos = levelOffsets[level] + 1;
			int idx = 0;
			// 25 bytes times 4 cells per byte fill the 100 cells row by row, idx/10 being the row
			// and idx%10 the column.
			for (int i = 0; i < 25; i++)
			{
				int  by = levelData[pos + i];
				for (int k =0; k<4; k++)
				{
					// Takes the top two bits and then shifts the next pair up, so byte 0xE4 (11 10
					// 01 00) yields cells 3, 2, 1, 0. The sign-extended high bits never reach the
					// mask.
					out[idx/10][idx%10] = (by&0xc0)>>6;
					by = by << 2;
					idx++;
				}
			}
		}
		return out;
	}

	int[] symbolCodes = new int[] { -35,0x21,0x22,60,0x5d,100,104,109,119};

	/**
	 * Maps a character to its glyph index: '!'..'^' to 0..61 (code-33), space to 67, '{'..'~' to
	 * 63..66, '¿'..'ß' to 72..104, and '¡', '©', '®', '´' to 68..71. Any other character,
	 * lowercase letters included, becomes 0. Example: 'A' (65) gives 32.
	 */
	private int charToGlyphIndex( char code ) {
		int out = 0;
		if( code >= '!' && code <= 94)
			out = code-symbolCodes[1];
		else if( code == ' ') out = code-symbolCodes[0];
		else if( code >= '{' && code <= '~')
			out = code-symbolCodes[3];
		else if( code >= '\u00BF' && code <= '\u00DF')
			out = code-symbolCodes[8];
		else if( code == '\u00A1')
			out = code-symbolCodes[4];
		else if( code == '\u00A9')
			out = code-symbolCodes[5];
		else if( code == '\u00AE')
			out = code-symbolCodes[6];
		else if( code == '\u00B4')
			out = code-symbolCodes[7];
		return out;
	}

	 /**
	  * Any exception, whether from a missing file or from the final null check, ends in the empty
	  * catch, so a failed load leaves langLines partly filled with no signal to the caller.
	  */
	 public final void loadLanguage( int id )
	 {
		try
		{
			if( levelData == null)
				levelData = readResource("/levels.dat");

			// The language file is a sequence of writeUTF strings, read in order into slots
			// 0..155.
			DataInputStream stream = new DataInputStream( Kernel.instance.getClass().getResourceAsStream("/lang"+id+".dat") );
			langLines = new byte[156][];
			StringBuffer buf = new StringBuffer();
			// Each string is converted character by character into glyph indices, so the stored
			// array has one byte per character.
			for( int i = 0;i < langLines.length;i++)
			{
				buf.append(stream.readUTF());
				langLines[ i] = new byte[buf.length()];
				for( int k = 0; k < buf.length();k++)
				{
					langLines[i][k] = (byte) charToGlyphIndex( buf.charAt( k));
				}
				// Clears the shared buffer so the next string does not carry over this one's
				// characters.
				buf.delete(0, buf.length());

			}
			for( int i = 0; i < langLines.length;i++)
				if( langLines[i] == null)
					throw new Exception("exp "+i) ;

		}catch( Exception e)
			{}
	 }


	 /**
	  * Reads the whole resource one byte at a time into memory. It returns null on any exception,
	  * including a missing resource, whose null stream fails on the first read.
	  */
	 public static byte[] readResource( String file)
	 {
		 try {
				byte[] out = null;
				InputStream stream = Kernel.instance.getClass().getResourceAsStream(file);
				ByteArrayOutputStream output = new ByteArrayOutputStream();

			    int c;

			    while ((c = stream.read()) >= 0)
			      output.write(c);
			    out = output.toByteArray();

				stream.close();
				output.close();
				return out;
			}catch( Exception e)
			{
				return null;
			}

	 }

    /**
     * Decimal digits of number as glyph indices: each ASCII byte minus 0x21, so '0' becomes 15,
     * matching charToGlyphIndex; 25 gives {17, 20} and a minus sign gives 12.
     */
    public static byte[] encodeNumber( long number) {
		byte[] out = ( number + "" ).getBytes();
		for( int i = 0; i < out.length; i++) out[i] -= 0x21;
		return out;
	}

    /**
     * Converts in place after trimming and upper-casing, so the output has as many bytes as the
     * trimmed string.
     */
    public static byte[] encodeText( String input) {
		byte[] txt = input.trim().toUpperCase().getBytes();
		for( int i = 0; i < txt.length; i++ )
		{
			if( txt[i] == 32 )
				txt[i] = (byte) wordBreakByte;
			else if( txt[i] == '\n' && (i+1) < txt.length && txt[i+1] == '\r' )
			{
				 // A "\n\r" pair becomes a word break followed by a line break, keeping both
				 // positions and skipping the '\r' on the next pass.
				 txt[i] = (byte) wordBreakByte;
				 txt[++i] = (byte) lineBreakByte;
			}
			else if( txt[i] == '|' || txt[i] == '\n' )
				txt[i] = (byte) lineBreakByte;
			else
				txt[i] -= ( txt[i] < 97 ) ? 33 : 59;
		}
        return txt;
	}

	 public static Image imageNormal;
	 public static Image imageSmall;
	 public static Image currentFont;
	 public static int lineHeight = 14;
	 private static byte fontIndex, fontRow;

	 /**
	  * The font byte packs the font index (which glyphAdvances row and which image) above bit 2
	  * and the strip row within the image in bits 0–1. Font 5 is index 1, row 1, and font 1 is
	  * index 0, row 1. Only two glyphAdvances rows exist, so valid fonts are 0 to 7.
	  */
	 public static void selectFont( byte font ) {
		fontIndex = (byte) (font>>2);
		fontRow = (byte) (font&3);
		// Index 1 uses the normal image with 14-pixel strips; index 0 uses the small image with
		// 11-pixel strips.
		if( fontIndex > 0)
		{
			currentFont = imageNormal;
			lineHeight = 14;
		}
		else
		{
			currentFont = imageSmall;
			lineHeight = 11;
		}
	}

	 // type picks the frame variant: 2 shifts the upper border, 1 the lower border,
	 // and type >= 1 uses the other right edge
	 public static void drawPanel( Graphics g, int x0, int y0, int w, int h, int type) {
		 int xcur = x0,
		 ycur = y0;
		 // The top band comes from frameImage rows 0..11, or 26..37 for type 2; columns 64..88 are
		 // the 25-pixel corner and 72..88 the repeating 17-pixel segment.
		 int frameOffset = type == 2 ? 26 : 0;
		 // upper border
		 g.setClip( xcur, ycur, 25, 12);
		 g.drawImage( BaseScreen.frameImage, x0-64, y0-frameOffset-0, Graphics.LEFT | Graphics.TOP);
		 
		 xcur +=25;
		 while( xcur < x0+w)
		 {
			 // The last segment is clipped to the remaining width; e.g. w=31 leaves 6 pixels after
			 // the 25-pixel corner.
			 g.setClip( xcur,ycur,(xcur+17 <= x0+w) ? 17:((x0+w)-xcur),12);
			 g.drawImage( BaseScreen.frameImage, xcur-72, y0-0-frameOffset, Graphics.LEFT | Graphics.TOP);

			 xcur+= 17;
		 }
		 // The right edge is drawn last over the final 17 columns, covering any partial segment;
		 // it comes from column 72 for type >= 1 and column 80 for type 0.
		 if( type >= 1)
		 {
			g.setClip( (x0+w)-17, y0, 17, 12);
			g.drawImage( BaseScreen.frameImage, (x0+w)-17-72, y0-0-frameOffset, Graphics.LEFT | Graphics.TOP);
		 }
		 else
		 {
			 g.setClip( (x0+w)-17, y0, 17, 12);
			 g.drawImage( BaseScreen.frameImage, (x0+w)-17-80, y0-0-frameOffset, Graphics.LEFT | Graphics.TOP);
		 }
		// Middle bands repeat 45 pixels from frameImage row 26. With h=72 there are bands at y0+12
		// (45 high) and y0+57 (clipped to 72-57-1=14), and the lower border then overlaps from
		// y0+60.
		ycur += 12;

		// middle rows, 45 pixels each
		while( ycur + 12 < y0+h)
		{
		 xcur = x0;
		 // The final band is clipped one pixel short of the panel bottom; the lower border drawn
		 // afterwards covers that area.
		 g.setClip( xcur,ycur,25,ycur+45>=y0+h?(y0+h)-ycur-1:45);
		 g.drawImage( BaseScreen.frameImage, xcur-64, ycur-26, Graphics.LEFT | Graphics.TOP);
		 xcur += 25;
		 while( xcur + 17 < x0+w)
		 {
			 g.setClip( xcur,ycur,17,ycur+45>=y0+h?(y0+h)-ycur-1:45);
			 g.drawImage( BaseScreen.frameImage, xcur-72, ycur-26, Graphics.LEFT | Graphics.TOP);
			 xcur+= 17;
		 }
		 if( type >= 1)
		 {
			g.setClip( (x0+w)-17, ycur, 17, ycur+45>=y0+h?(y0+h)-ycur-1:45);
			g.drawImage( BaseScreen.frameImage, (x0+w)-17-72, ycur-26, Graphics.LEFT | Graphics.TOP);
		 }
		 else
		 {
			 g.setClip( (x0+w)-17, ycur, 17, ycur+45>=y0+h?(y0+h)-ycur-1:45);
			 g.drawImage( BaseScreen.frameImage, (x0+w)-17-80, ycur-26, Graphics.LEFT | Graphics.TOP);
		 }
		 ycur += 45;
		}

		 // lower border
		 xcur = x0;
		 ycur = (y0+h)-12;
		 // The lower band comes from row 26 for type 1 and row 13 otherwise.
		 int fo = type == 1 ? 26 : 13;
		 g.setClip( xcur,ycur,25,12);
		 g.drawImage( BaseScreen.frameImage, xcur-64, ycur-fo, Graphics.LEFT | Graphics.TOP);
		 xcur +=25;
		 while( xcur < x0+w)
		 {
			 g.setClip( xcur, ycur, (xcur+17 <= x0+w) ? 17:((x0+w)-xcur),12);
			 g.drawImage( BaseScreen.frameImage, xcur-72, ycur-0-fo, Graphics.LEFT | Graphics.TOP);
			 xcur+= 17;
		 }

		 if( type >= 1)
		 {
			g.setClip( (x0+w)-17, ycur, 17, 12);
			g.drawImage( BaseScreen.frameImage, (x0+w)-17-72, ycur-0-fo, Graphics.LEFT | Graphics.TOP);
		 }
		 else
		 {
			 g.setClip( (x0+w)-17, ycur, 17, 12);
			 g.drawImage( BaseScreen.frameImage, (x0+w)-17-80, ycur-0-fo, Graphics.LEFT | Graphics.TOP);
		 }
	}

	 // draws the items two per row, each with its count below it
	 public static void drawItemGrid( Graphics g, int x, int y, int[][] items, int flags) {
		 // Each item is {symbol index, count}; cells are 13 pixels wide in two columns with rows
		 // 20 pixels apart. The small font selected here is the one drawText uses for the counts.
		 x += 4;
		 y += 10;
		 selectFont((byte) 0);
		 // Flag 0x10 lays rows downward from the top; otherwise the first row starts 30 pixels
		 // lower and later rows go upward.
		 if( (flags&0x10) == 0x10)
		 {
			 for( int i = 0; i < items.length; i++) {
				 int col = i%2;
				 int row = i/2;
				 g.setClip( x+col*13,y+row*20,13,13);
				 // The symbol sheet has 14 cells per row here: symbol 30 sits in column 2, row 2.
				 g.drawImage( BaseScreen.symbolsImage, (x+col*13)-((items[i][0]%14)*13), (y+row*20)-((items[i][0]/14)*13), 20);
				 // A positive count is drawn as digits below the symbol; zero or less draws the
				 // 10x7 image at frameImage (152,101) instead.
				 if( items[i][1] > 0)
					drawText( g, encodeNumber(items[i][1]), (x+col*13)+3, (y+row*20)+13, 20);
				 else
				 {
					g.setClip( (x+col*13)+3, (y+row*20)+13-1, 10, 7);
					g.drawImage( BaseScreen.frameImage, ((x+col*13)+3)-152, ((y+row*20)+13-1)-101, 20);
				 }
			 }
		 }
		 else
		 {
			 y = y+30;
			 
			for( int i = 0; i < items.length; i++) {
				int col = i%2;
				int row = i/2;
				g.setClip( x+col*13,y-row*20,13,13);
				g.drawImage( BaseScreen.symbolsImage, (x+col*13)-((items[i][0]%14)*13), (y-(row*20))-((items[i][0]/14)*13), 20);
				if( items[i][1] > 0)
					drawText( g, encodeNumber(items[i][1]), (x+col*13)+3, (y-(row*20))+13, 20);
				else
                {
					g.setClip( (x+col*13)+3, (y-(row*20))+13-1, 10, 7);
					g.drawImage( BaseScreen.frameImage, ((x+col*13)+3)-152, ((y-(row*20))+13-1)-101, 20);
				}
             }
	     }
	 }

	// x offsets of the glyphs in the font images, one row per font index
	static  int[][] glyphAdvances = {
		{
			0, 2, 6, 12, 17, 24, 30, 32, 36, 40, 46, 50,
			53, 57, 59, 63, 68, 72, 76, 80, 85, 89, 94, 99, 104, 109, 111, 114,
			117, 122, 126, 131, 137, 142, 147, 152, 157, 162, 167, 172, 177,
			181, 186, 191, 196, 202, 207, 212, 217, 223, 228, 233, 239, 244,
			250, 256, 262, 266, 271, 274, 278, 281, 285, 288, 292, 294, 298,
			303, 306, 308, 315, 322, 325, 330, 335, 340, 345, 350, 355, 360,
			367, 372, 377, 382, 387, 392, 396, 400, 404, 408, 414, 419, 424,
			429, 434, 439, 444, 448, 455, 460, 465, 470, 475, 479, 484, 490
		}, 
		{
			0, 3, 8, 15, 22, 29, 37, 39, 44, 49, 57, 64,
			69, 74, 77, 82, 88, 92, 98, 104, 111, 117, 123, 129, 135, 141, 144,
			147, 152, 158, 164, 170, 178, 184, 190, 196, 202, 208, 214, 220,
			226, 229, 235, 241, 247, 255, 262, 269, 275, 282, 288, 294, 301,
			308, 315, 323, 329, 336, 342, 345, 350, 353, 357, 362, 366, 368,
			372, 378, 383, 386, 395, 404, 407, 413, 419, 425, 431, 437, 443,
			449, 458, 464, 470, 476, 482, 488, 491, 494, 497, 500, 508, 515,
			522, 529, 536, 543, 550, 555, 561, 568, 575, 582, 589, 596, 602, 608
		}
	};


	
	/**
	 * Fixed labels stored directly as glyph-index arrays, ready for drawText without conversion.
	 */
	public static final byte[][] menuLabels = { { 50,36,43,36,34,51,67,56,46,52,49,67,43,32,45,38,52,32,38,36 },
        { 34,39, 46,40,55,67,35,36,67,43,32,67,43,32,45,38,52,36 },
        { 50,36,43,36,57,40,46,45,32,67,43,40,45,38,52,32 },
        { 50,47,49,32,34,39,36,67,32,52,50,54,77,39,43,36,45 },
        { 50,36,43,36,34,34,40,46,45,32,49,67,40,35,40,46,44,32 } };

	public static final byte[][] menuTitles = { { 36,45,38,43,40,50,39 },
      { 37,49,32,45,80,32,40,50 },
      { 40,51,32,43,40,32,45,46 },
      { 35,36,52,51,50,34,39 },
      { 36,50,47,32,90,46,43 } };
	public static final byte[][] buttonLabels = { { 50,36,43,36,34,51 },
        	{ 50,36,43,36,34,51 },
        	{ 50,36,43,36,57 },
        	{ 32,52,50,54 },
        	{ 36,43,36,38,40,49 } };
	public static final byte[][] optionLabels  = {{ 36,55,40,51 }, {48,52,40,51,51,36,49}, {36,50,34,40}, {33,36,36,45,35,36,45}, {50,32,43,40,49} };
	public static final byte[][] hintLabels = { { 33,32,34,42 }, { 47,49,36,34 }, { 47,32,36,34, 13 }, { 57,52,49,101,34, 42 }, { 32,45,51,13 } };

	public static byte[] symbolSetA = { 16, 13, 15, 13, 15 };
	public static byte[] symbolSetB = { 38, 39, 36, 43, 47, 31, 46, 33, 40, 44, 46, 33, 40, 13, 34, 46, 44 };

	/**
	 * Draws each glyph by clipping to its advance width and one strip height, then offsetting the
	 * font image so the glyph's column and strip land at xpos. It uses whatever font selectFont
	 * last set.
	 */
	public static void drawText( Graphics g, byte[] text, int xpos, int ypos, int align) {

		// Align bit 8 (Graphics.RIGHT) treats xpos as the right edge and bit 1 (Graphics.HCENTER)
		// as the centre; 20 (TOP|LEFT) leaves xpos alone.
		if( (align&8) == 8)
				 xpos -= measureWidth( text);
			else if( (align&1) == 1)
				 xpos -= measureWidth( text)>>1;

		for( int i = 0; i < text.length; i++) {
			int length = charAdvance( text[i]);
			// The clip starts 3 pixels above ypos, so ypos sits slightly below the top of the
			// glyph cell.
			g.setClip(xpos, ypos-3, length, lineHeight);
			g.drawImage(currentFont, xpos-glyphAdvances[fontIndex][text[i]], (ypos-3)-(fontRow*lineHeight), 20);
			xpos += length;
		}
	}

	/**
	 * Result length is first+second+1; joining 3 and 2 bytes puts the separator at index 3 of a
	 * 6-byte array.
	 */
	public static byte[] joinWithSeparator( byte[] first, byte[] second, boolean lineBreak ) {
		byte[] out = new byte[first.length+second.length+1];
		int pos = 0;
		for( ; pos < first.length; pos++) out[pos] = first[pos];
		out[pos++] = (byte) (lineBreak ? lineBreakByte : wordBreakByte);
		for( int k = 0; k < second.length; k++, pos++) out[pos] = second[k];
		return out;
	}

	/**
	 * Both indices must name loaded entries of langLines.
	 */
	public static byte[] joinLines( int first, int second, boolean lineBreak) {
		return joinWithSeparator( langLines[first], langLines[second], lineBreak);
	}

	/**
	 * Sum of the glyph advances minus one, leaving out the trailing gap of the last glyph; empty
	 * input gives -1.
	 */
	public static int measureWidth( byte[] input ) {
		int out = 0;
		for( int i = 0; i < input.length; i++)
			out += charAdvance(input[i]);
		return --out;
	}

	/**
	 * A glyph's width is the gap to the next offset in its font row; each row has 106 offsets, so
	 * indices 0..104 are measurable. Font 0, index 0 gives 2-0=2.
	 */
	public static int charAdvance( int  ind ) {
		return glyphAdvances[fontIndex][ind+1] - glyphAdvances[fontIndex][ind];
	}

	public static int drawLines( Graphics g, byte[][] text, int x0, int y0, int align, int linespc) {
		// Align bit 2 (Graphics.VCENTER) moves up by whole line pitches for half the lines,
		// rounded down, plus 3. Four 11-pixel lines with no spacing move up 25.
		if( (align&2) == 2) y0 -= (((lineHeight+linespc)*(text.length/2))+3);
		for( int i = 0; i < text.length; i++) {
			drawText( g, text[i], x0, y0, align);
			y0 += lineHeight + linespc;
	    }
		// Returns the baseline after the last line, so a caller can keep drawing below.
		return y0;
	}


	// splits the text into lines no wider than width, breaking at line breaks and,
	// where a line is too long, at its last word break
	public static byte[][] wrapLines( byte[] input, int width, byte font ) {
		// Leaves this font selected, so later drawing without a new selectFont uses it.
		selectFont( font);
		Vector out = new Vector();
		int p0 = 0, p1 = 0;
		while( p0 < input.length) {
			int bp = -1, sumw = 0;
			// Adds glyphs until the width is reached, the input ends or a line break is hit,
			// remembering the last word break seen in bp.
			for( ; sumw < width && p1 < input.length && input[p1] != lineBreakByte; ) {
				sumw += charAdvance( input[p1++]);
                if( input[p1-1] == wordBreakByte)
                    bp = p1-1;
			}
			// Nothing was taken because a line break sits at p1: emit an empty line and step over
			// the break.
			if( p0 == p1 )
			{
				out.addElement( new byte[0]);
				p1++;
				p0 = p1;
				continue;
			}

            // Overshooting, or landing exactly on the width in the middle of a word, cuts back to
            // the last word break. With no break in the line, the line is kept as measured.
            if( sumw > width ||
                    ( (sumw == width) && (p1 <= (input.length-1)) &&
                        (
                            (input[p1] != wordBreakByte) && (input[p1-1] != wordBreakByte)
                        )
                    )
            ) if( bp >= 0) p1 = bp;

			// The copied line excludes the break at p1, so the separator where a line was cut
			// never appears in the output.
			byte[] newline = new byte[p1-p0];
			System.arraycopy( input, p0, newline, 0, p1-p0);
			out.addElement( newline);

            // A break at p1 is consumed here so the next line does not start with it.
            if( p1 < input.length && (input[p1] == lineBreakByte || input[p1] == wordBreakByte))
            {
                p1++;
            }
            else if( p1 < input.length-1 && (input[p1+1] == lineBreakByte || input[p1+1] == wordBreakByte))
                p1+=2;

			p0 = p1;
		}
		byte[][] out2 = new byte[out.size()][];
		for( int i = 0; i < out2.length; i++)
			out2[i] = (byte[]) out.elementAt(i);
		return out2;
	}


        /**
         * Replaces only the first occurrence of what with with, returning a new array; if there is
         * no match, the same input array is returned. Example: {1,2,3,4}, {2,3}, {9} gives
         * {1,9,4}.
         */
        public static byte[] replaceBytes( byte[] input, byte[] what, byte[] with)
        {
            try
            {
            int accum = -1;
            int i = 0;
            for( ; i < input.length; i++)
            {
                // A match check that runs past the end of input throws and is caught below, which
                // returns input unchanged; an empty what does the same.
                if( input[i] == what[0])
                {
                    boolean chk = true;
                    int k = 0;
                    for( ; k < what.length; k++)
                    {
                        if( what[k] != input[i+k])
                        {
                            chk = false;
                            break;
                        }
                    }

                    if( !chk) continue;
                    accum = i;
                    break;
                }
            }
            if( accum < 0) return input;
            // The output length is input minus what plus with; the prefix, the replacement and the
            // tail are copied in that order.
            byte[] out = new byte[input.length-what.length+with.length];
            for( i = 0; i < accum; i++)
                out[i] = input[i];
            for( i = 0; i < with.length; i++)
                out[i+accum] = with[i];
            for( i = 0; i < input.length-(accum+what.length); i++)
                out[i+accum+with.length] = input[i+accum+what.length];
            return out;
            }catch( Exception e)
            {
                return input;
            }
        }


        /**
         * Tiles a 17-pixel-high strip across x 3..172 in 20-pixel steps: at y 3 for the upper
         * border and y 187 for the lower. Both offsets (-55 and 129) take the strip from
         * frameImage rows 58..74 and columns 136..155.
         */
        public static void drawBorders(Graphics g, boolean upper, boolean lower) {
                int pos = 0;

		if( upper)
                 for( pos = 3; pos < 173; pos += 20) {
                         // The last step, at pos 163, is clipped to 173-163=10 pixels.
                         g.setClip( pos, 3, (pos+21 <= 173) ? 20:173-pos, 17);
			 g.drawImage( BaseScreen.frameImage, pos-136, -55, 20);
                }
		if( lower)
                for( pos = 3; pos < 173; pos +=20 ) {
                        g.setClip( pos, 187, (pos+21 < 173) ? 20:173-pos, 17);
			g.drawImage( BaseScreen.frameImage, pos-136, 129, 20);
                }
                }

	/**
	 * Paints the whole 176×208 screen, so it must come before anything drawn on top of it.
	 */
	public static void drawScreenFrame( Graphics g, int panels ) {
        g.setClip( 0,0,176,208);
        g.setColor( 0x131A22);
        g.fillRect( 0,0,176, 208);


    	// Fewer than 2 panels adds the gradient background; exactly 1 also places the statue
    	// against the right edge.
    	if (panels<2)
    	{
            g.drawImage( BaseScreen.gradientImage, 2, 23, 20);
            if( panels == 1){
                g.drawImage( BaseScreen.statueImage, 176-BaseScreen.statueImage.getWidth()-2, 22, 20);
            }
    	}   

        g.setColor(0x00DEB64A);
        g.drawRect(0,0,175,207);

        g.drawRect(0,0,176,208);

    	drawBorders( g, true, true);
        g.setClip( 0, 0, 176, 208);
        // The header box is 19 high for panels < 2 and 27 otherwise. The content box then runs
        // from y 23 or 31 down to y 184, just above the footer box at 186.
        g.drawRect(2,2,171, panels < 2 ? 19:27);
        g.drawRect(2,186,171,19);
        int pos = (panels < 2) ?
            23:31;
            g.drawRect(2,pos,171,186-pos-2);
        // drawing corners
    	if( panels < 2) {
        // The corner pieces are 32-pixel clips of frameImage: the left one comes from the sheet's
        // left edge and the right one is shifted by 32.
        int xPos = 2, xPos2 = 142;
            g.setClip( xPos, 2, 32, 19);
            g.drawImage( BaseScreen.frameImage, xPos, 2, 20);
            g.setClip( xPos2, 2, 32, 19);
            g.drawImage( BaseScreen.frameImage, xPos2-32, 2, 20);
            g.setClip( xPos, 23, 32, 27);
            g.drawImage( BaseScreen.frameImage, xPos, 23-20, 20);
            g.setClip( xPos2, 23, 32, 27);
            g.drawImage( BaseScreen.frameImage, xPos2-32, 23-20, 20);
            g.setClip( xPos, 157, 32, 27);
            g.drawImage( BaseScreen.frameImage, xPos, 140-30, 20);
            g.setClip( xPos2, 157, 31, 27);
            g.drawImage( BaseScreen.frameImage, xPos2-32, 140-30, 20);
    	}
   }

   /**
    * story selects a slice of Songs.dat through songOffsets and must be 0 to 6. Any exception,
    * such as a missing resource or an index outside the table, returns null.
    */
   public static byte[] readSongData( int story) {
	try{
		byte[] out = null;
		DataInputStream stream = new DataInputStream( Kernel.instance.getClass().getResourceAsStream( "Songs.dat") );
		// The buffer is sized to the slice, e.g. 975 bytes for story 1 (1861-886).
		out = new byte[songOffsets[story+1]-songOffsets[story]];
		stream.skip( songOffsets[story]);
		stream.read( out, 0, songOffsets[story+1]-songOffsets[story]);
		stream.close();
		return out;
	}catch( Exception e) {
		return null;
	}
   }

	// the first num words use font 6 and the rest font 4; unless showAll is set,
	// only the glyphs of the num-th word are drawn
	public static void drawTextBlock( Graphics g, byte[][] input, int offset, int length, int num, int x, int y, boolean showAll, int anchorX)
	{
		// Lines input[offset] to input[offset+length-1] are drawn 16 pixels apart, starting at y.
		int xcur = x,
		wordIndex = 0,
		ycur = 0,
		font = 0,
		row = 0;
		boolean drawGlyph = false;
		// Fonts 4, 5 and 6 all have font index 1, so alignment measured here and the advances used
		// while drawing share the same widths.
		selectFont((byte) 5);
		for( int i = offset; i < offset+length; i++)
		{
			ycur = y+(row*16);
                        // anchorX 24 (TOP|RIGHT) right-aligns each line on x and 17 (TOP|HCENTER)
                        // centres it.
                        if( anchorX == 24) xcur -= measureWidth( input[i]);
                        else if( anchorX == 17) xcur -= measureWidth( input[i])>>1;
                        int len = input[i].length;
			for( int k = 0; k < len; k++)
			{
				// With num 3 and showAll false, words 0..2 get font 6 but only the glyphs of word
				// 2 are drawn; words from 3 on get font 4.
				if( wordIndex < num && num > 0)
				{
					if( wordIndex == num-1 && !showAll) drawGlyph = true;
					font = 6;
				}
				else
				{
					font = 4;
				}
				selectFont((byte) font);
				// A word break and the last glyph of a line both end a word, so line ends separate
				// words even without a break byte.
				if( input[i][k] == wordBreakByte || k == len-1) {
					wordIndex++;
				}
				if( showAll || drawGlyph)
				{
					g.setClip( xcur, ycur-3, charAdvance( input[i][k]), lineHeight);
					g.drawImage( currentFont, xcur-glyphAdvances[fontIndex][ input[i][k]], (ycur-3)-(fontRow*lineHeight), 20);
					drawGlyph = false;
				}
				// xcur advances for hidden glyphs too, so a revealed word appears exactly where it
				// sits in the full text.
				xcur += charAdvance( input[i][k]);
			}
			// Each line restarts at x, so alignment offsets never accumulate across lines.
			xcur = x;
			row++;
		}
	}

    // draws two tiles on top of each other: the low byte and the high byte each index the symbol sheet
    public static void drawTile( Graphics g, int tile, int x, int y)
    {
        // The symbol sheet has 15 cells per row here; tile 18718 (0x491E) draws cell 30 (column 0,
        // row 2) and then cell 73 (column 13, row 4) over it.
        int tx = (tile&~0xff00)%15, ty = (tile&~0xff00)/15;
        int tx2 = (tile>>8)%15, ty2 = (tile>>8)/15;
        g.setClip(x, y, 13, 13);
        g.drawImage( BaseScreen.symbolsImage, x-(13*tx), y-(13*ty), 20);
        g.drawImage( BaseScreen.symbolsImage, x-(13*tx2), y-(13*ty2), 20);
    }

	/**
	 * Draws help page type 0..8 on a cleared frame: a header line, a wrapped body and page arrows,
	 * plus page-specific pictures.
	 */
	public static void drawMenuScreen( Graphics g, int type)
	{
		g.setColor(0, 0, 0);
		g.setClip( 0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
		drawScreenFrame( g, 0);
		byte[] header = null;
		byte[][] body = null;
		switch( type)
		{
			// Types 0 and 3 share the panel and item grid and differ only in which counts are
			// shown.
			case 0:
			case 3:
				int[][] goals = {
					{ 28, 25},
					{ 29, 28},
					{ 30, 13},
					{ 31, 7},
					{ 32, 33}
				};
				int[][] goalsPartlyCleared = {
					{ 28, 0},
					{ 29, 0},
					{ 30, 0},
					{ 31, 7},
					{ 32, 33}	
				};
                drawPanel( g, 135, 68, 31, 72, 1);
                drawItemGrid( g, 135, 68, (type == 0) ? goals:goalsPartlyCleared, 16);
			break;
			case 1:
				g.setClip( 129, 79, 39, 50);
				g.drawImage( BaseScreen.frameImage, 32, 14, 20);
			break;
			case 2:
				g.setClip( 117, 104, 55, 15);
				g.drawImage( BaseScreen.frameImage, 117, 2, 20);
				g.setColor( 255);
				g.fillRect( 117+3, 104+3, 25, 10);
			break;
			case 4:
				g.setClip( 132, 65, 39, 39);
				g.drawImage( BaseScreen.frameImage, 35, 65, 20);
				g.setClip( 132, 104, 39, 29);
				g.drawImage( BaseScreen.frameImage, 128, 30, 20);
				selectFont((byte) 5);
				drawText( g, encodeNumber( 25), 152, 109, 17);
			break;
			case 5:
				g.setClip( 138, 78, 19, 26);
				g.drawImage( BaseScreen.frameImage, 2, 3, 20);
			break;
			case 6:
				g.setClip( 136, 62, 35, 58);
				g.drawImage( BaseScreen.frameImage, 0, 62, 20);
				g.setClip( 132, 120, 39, 26);
				g.drawImage( BaseScreen.frameImage, 35, 81, 20);
			break;
			// Types 7 and 8 use their own text entries and a body width of 166. Their rows of
			// label plus tile are drawn with drawText in font 1, left selected by wrapLines just
			// before.
			case 7:
				header = langLines[33];
				body = wrapLines( langLines[34], 166, (byte) 1);
				int[] bonusTiles = { 18718, 14878, 11038, 65295, 65316};
				for( int i = 0; i < 5; i++)
				{
					drawText( g, langLines[35+i], 7, 99+(i*14),20);
					drawTile( g, bonusTiles[i], 136, 97+(i*14));
				}
			break;
			case 8:
				body = wrapLines( langLines[41], 166, (byte) 1);
				header = langLines[40];
				int[] obstacleTiles = { 65284, 65283, 65285, 65317};
				for( int i = 0; i < 4; i++)
				{
					drawText( g, langLines[42+i], 7, 99+(i*14),20);
					drawTile( g, obstacleTiles[i], 136, 97+(i*14));
				}
			break;
		}
		// Types 0..6 use a body width of 118, or 108 for type 2 to make room for its picture.
		int width = 118;
		if( type == 2) width -= 10;

        // Types below 7 take the header from langLines[19+2*type] and the body from the next
        // entry, e.g. entries 25 and 26 for type 3.
        if( type < 7)
        {
            header = langLines[19+(type*2)];
            body = wrapLines( langLines[19+(type*2)+1], width, (byte) 1);
        }
		selectFont((byte) 5);
		// Font 5 selects the 14-pixel normal font, so the body starts at y 52+14+2=68.
		int headerHeight = lineHeight;

		// draw header
			drawText( g, header, 7, 47, 20);
		// draw body
			selectFont((byte) 1);
			drawLines( g, body, 7, 52+(headerHeight)+2, 20, 0);

                        // The up arrow appears on every page but the first (type 0) and the down
                        // arrow on every page before the last (type 8).
                        if( type > 0)
                        {
                          drawArrow( g, 88, 33, false);
                        }
                        if( type < 8)
                        {
                          drawArrow( g, 88, 165, true);
                        }
	}




	public static void drawOptionMenu( Graphics g, int index, int xpos, boolean showLanguage) 
	{
		// Option labels are langLines entries; the fourth is shown only when showLanguage is set.
		int[] ids = { 12, 13, 14, 145};
		int len = showLanguage ? ids.length:ids.length-1;
		selectFont((byte) 5);
		int maxWidth = 0, space = 2;
		for( int i = 0; i < len; i++) {
			int w = measureWidth( langLines[ids[i]]);
                        if( maxWidth < w) maxWidth = w;
		}
		// Adds 4 to the widest label, leaving room for the highlight box; the checkboxes are
		// placed just after this width.
		maxWidth += 2+space;
		int ycur,
		fontHeight = lineHeight;
		// Centres the rows around y 104 using (len+1)>>1 row pitches of 16 pixels in font 5; both
		// 3 and 4 rows start at 104-2*16=72.
		ycur = (104)-((len+1 >> 1)*(fontHeight+2));
		if( index > 0) drawArrow( g, xpos+(int)(maxWidth*0.5), ycur-fontHeight, false);
		for( int i = 0; i < len; i++) {
			// The selected row gets a gold outer box with a darker box inside it behind the label.
			if( i == index) {
				g.setClip( 0, 0, 176, 208);
				g.setColor( 0x00DEB64A);
				g.fillRect(xpos-3, ycur-4, maxWidth+2, fontHeight+2);
				g.setColor( 0x00785A2C);
				g.fillRect(xpos-2, ycur-3, maxWidth, fontHeight);

			}
			drawText( g, langLines[ids[i]], xpos, ycur, 20);
			// checkbox for the first options, ticked when the setting is on
			if( i < ids.length-1) {
				// The first three rows (i < 3) get a checkbox from frameImage (136,100); only the
				// fourth label has none.
				g.setClip( xpos+maxWidth+5, (ycur-3)-0, 15, 15);
				g.drawImage( BaseScreen.frameImage, xpos+maxWidth+5-136, (ycur-3)-100, 20);
				// Each tick mirrors one GameData setting: row 0 sound, row 1 music, row 2 hints.
				if( (i == 0 && GameData.soundOn) ||
                                (i == 1 && GameData.musicOn) ||
                                (i == 2 && GameData.hintsOn))
                                {
                                    g.setClip( xpos+maxWidth+9, ycur-2, 12, 11);
                                    g.drawImage( BaseScreen.frameImage, xpos+maxWidth+9-164, (ycur-2)-98, 20);
                                }
			}

			// Rows advance by lineHeight+4, so the down arrow lands one pitch below the last row.
			ycur += (fontHeight+4);
		}
                // Arrows appear only when the selection can still move up or down.
                if( index < len-1) drawArrow( g, xpos+(int)(maxWidth*0.5), ycur, true);
	}

	public static void drawArrow( Graphics g, int xpos, int ypos, boolean dir) {
        // Clips an 11×6 area centred on xpos.
        g.setClip( xpos-5, ypos, 5+5+1, 5+1 );
        // Takes frameImage columns 174..184, rows 110..115 when dir is false and 116..121 when dir
        // is true; callers pass false above a list and true below it.
        g.drawImage( BaseScreen.frameImage, (xpos-5)-174, ((ypos)-110-(dir ? 6:0)), 20);
	}
}
