// Sprite and animation tables of the blank placeholder art. Every image is 48x48 but the font
// images (56..66 but 59, and their tinted copies 101..127), which hold one row of 95 glyphs 6 pixels
// wide and 13 tall. Every region sprite is a 16x8 cell at (0, 32) of image 89, but 269 on image 80;
// y 32 leaves room for Fighter's fire and ice levels, which move a region up by its height up to
// four times. The eleven animations 0..10 have four frames each, and each frame is one part: region
// sprite 0.
public final class Sprites
{
	public static final short[] imageWidths = new short[128];
	public static final short[] imageHeights = new short[128];
	public static final short[] spriteWidths = new short[284];
	public static final short[] spriteHeights = new short[284];
	public static final short[] spriteX = new short[284];
	public static final short[] spriteY = new short[284];
	public static final short[] spriteAlias = new short[284];
	public static final short[] frameWidths = new short[11];
	public static final short[] frameHeights = new short[11];
	public static final short[] frameOffsetX = new short[11];
	public static final short[] frameOffsetY = new short[11];
	public static final short[] frameStart = new short[12];
	public static final byte[] frameDuration = new byte[44];
	public static final byte frameStep = 1;
	public static final short[] animFrames = new short[44];
	public static final short[] partStart = new short[45];
	public static final short[] partIndex = new short[44];
	public static final byte[] partIsSprite = new byte[44];
	public static final short[] partX = new short[44];
	public static final short[] partY = new short[44];
	public static final byte[] partFlags = new byte[44];

	static
	{
		for (int i = 0; i < imageWidths.length; i++)
		{
			// Font images are 56..66 except 59, and 101..127. A width of 570 is 95 glyphs of 6
			// pixels.
			boolean font = (i >= 56 && i <= 66 && i != 59) || i > 100;
			imageWidths[i] = (short) (font ? 570 : 48);
			imageHeights[i] = (short) (font ? 13 : 48);
		}
		for (int i = 0; i < spriteWidths.length; i++)
		{
			spriteWidths[i] = 16;
			spriteHeights[i] = 8;
			spriteY[i] = 32;
			// The alias is the image id that draw takes the region from.
			spriteAlias[i] = (short) (i == 269 ? 80 : 89);
		}
		for (int anim = 0; anim < frameWidths.length; anim++)
		{
			frameWidths[anim] = 16;
			frameHeights[anim] = 8;
			// Animation a uses frames frameStart[a] up to frameStart[a + 1]: animation 2 is frames
			// 8..11.
			frameStart[anim + 1] = (short) (4 * anim + 4);
		}
		for (int frame = 0; frame < frameDuration.length; frame++)
		{
			frameDuration[frame] = 2;
			// Frame f uses parts partStart[f] up to partStart[f + 1], one part each. partIndex
			// stays 0, so every part is sprite 0.
			partStart[frame + 1] = (short) (frame + 1);
			partIsSprite[frame] = 1;
		}
	}

	public static final void draw(Graphics g, int id, int x, int y)
	{
		draw(g, id, x, y, 0);
	}

	// flip: 0 none, 1 horizontal, 2 vertical, 3 both
	public static final void draw(Graphics g, int id, int x, int y, int flip)
	{
		g.drawRegion(spriteAlias[id], x, y, spriteWidths[id], spriteHeights[id], spriteX[id], spriteY[id], flip);
	}
}
