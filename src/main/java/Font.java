// A bitmap font: glyph i of the glyph string is the region of the font image that starts where
// the widths of the glyphs before it end, as tall as the font.
public final class Font
{
	private short image;
	private String glyphs;
	public byte height;
	private byte[] widths;
	private short[] offsets;
	// added to each glyph's advance: -1 packs the glyphs tighter
	public int spriteOffset;
	public int color;

	public Font(short image, String glyphs, byte height, byte[] widths)
	{
		this.image = image;
		this.glyphs = glyphs;
		this.height = height;
		this.widths = widths;
		// offsets are running sums of the widths, so glyph i starts where glyphs 0..i-1 end:
		// widths {3, 5, 4} give offsets {0, 3, 8}.
		this.offsets = new short[widths.length];
		for (int i = 1; i < widths.length; i++)
			this.offsets[i] = (short) (this.offsets[i - 1] + widths[i - 1]);
	}

	public final void drawText(Graphics g, int x, int y, String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			// A character missing from the glyph string draws nothing and moves x by nothing;
			// charsWidth skips it the same way.
			int glyph = this.glyphs.indexOf(s.charAt(i));
			if (glyph >= 0)
			{
				g.drawRegion(this.image, x, y, this.widths[glyph], this.height, this.offsets[glyph], 0);
				// spriteOffset is added after every glyph, the last one too, as stringWidth counts
				// it.
				x += this.widths[glyph] + this.spriteOffset;
			}
		}
	}

	// align: 0 left, 1 centred, 2 right on x
	public final void drawText(Graphics g, int x, int y, String s, byte align)
	{
		if (align == 1)
			x -= stringWidth(s) / 2;
		else if (align == 2)
			x -= stringWidth(s);
		drawText(g, x, y, s);
	}

	public final int stringWidth(String s)
	{
		return charsWidth(s.toCharArray(), 0, s.length());
	}

	private int charsWidth(char[] text, int start, int length)
	{
		int width = 0;
		for (int i = start; i < start + length; i++)
		{
			int glyph = this.glyphs.indexOf(text[i]);
			if (glyph >= 0)
				width += this.widths[glyph] + this.spriteOffset;
		}
		return width;
	}

	// Breaks the text at each '\n' and between words so that each line fits the width; a word wider
	// than the width stands on a line of its own. Only the lines that the text fills are returned.
	public final String[] wrapText(char[] text, int width)
	{
		// Every break uses up a '\n' or a space, so there are at most text.length + 1 lines.
		String[] lines = new String[text.length + 1];
		int count = 0;
		int start = 0;
		int space = -1;
		for (int i = 0; i < text.length; i++)
		{
			if (text[i] == '\n')
			{
				lines[count++] = new String(text, start, i - start);
				start = i + 1;
				space = -1;
				continue;
			}
			if (text[i] == ' ')
				space = i;
			// A break needs a space after the line's start, so a word wider than the width runs on
			// until the next space. The width counts the character at i.
			if (space > start && charsWidth(text, start, i + 1 - start) > width)
			{
				lines[count++] = new String(text, start, space - start);
				start = space + 1;
				space = -1;
			}
		}
		// Trailing text becomes the last line; text ending in '\n', or empty text, adds no empty
		// line.
		if (start < text.length)
			lines[count++] = new String(text, start, text.length - start);
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}
}
