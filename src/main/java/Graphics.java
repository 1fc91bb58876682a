import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The image bank and the drawing calls of the game, over the lcdui Graphics of the screen buffer.
// Image id is read from "/<id>.png" the first time it is drawn or measured; ids without a file
// (100..127) exist only once tintImage or recolorImage has made them.
public final class Graphics
{
	// the game's flip codes 0 none, 1 horizontal, 2 vertical, 3 both, as MIDP transforms
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
	private static final int TOP_LEFT = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;
	/**
	 * Ids run 0..127.
	 */
	public Image[] images = new Image[128];
	private javax.microedition.lcdui.Graphics g;

	public Graphics(javax.microedition.lcdui.Graphics g)
	{
		this.g = g;
	}

	public final Image loadImage(int id)
	{
		// A failed read stays null in the bank, so the file is tried again on every later use.
		if (this.images[id] == null)
			this.images[id] = readImage(id);
		return this.images[id];
	}

	private static Image readImage(int id)
	{
		try
		{
			return Image.createImage(new StringBuffer("/").append(id).append(".png").toString());
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public final void releaseImages()
	{
		// The tinted and recoloured ids 100..127 go too and must be made again before use.
		this.images = new Image[128];
	}

	public final void resetImages(boolean collect)
	{
		releaseImages();
		if (collect)
			System.gc();
	}

	// dst becomes src's pixels moved percent of the way to the colour, alpha kept; src is read from
	// its file, not from an earlier tint into the same id
	public final void tintImage(int src, int dst, int percent, int r, int g, int b)
	{
		// The source comes from its file, not from the bank.
		Image image = readImage(src);
		int[] pixels = pixelsOf(image);
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			int pr = (p >> 16) & 255;
			int pg = (p >> 8) & 255;
			int pb = p & 255;
			// Integer steps truncate toward zero: channel 200 at 25 percent toward 0 gives 200 -
			// 50 = 150.
			pr += (r - pr) * percent / 100;
			pg += (g - pg) * percent / 100;
			pb += (b - pb) * percent / 100;
			pixels[i] = (p & 0xff000000) | (pr << 16) | (pg << 8) | pb;
		}
		// true keeps the alpha channel.
		this.images[dst] = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
	}

	// dst becomes src's file with each colour from[k] swapped for to[k]
	public final void recolorImage(int src, int dst, int[] from, int[] to)
	{
		Image image = readImage(src);
		int[] pixels = pixelsOf(image);
		for (int i = 0; i < pixels.length; i++)
			for (int k = 0; k < from.length; k++)
				if ((pixels[i] & 0xffffff) == from[k])
					pixels[i] = (pixels[i] & 0xff000000) | to[k];
		this.images[dst] = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
	}

	private static int[] pixelsOf(Image image)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	public final int imageWidth(int id)
	{
		return loadImage(id).getWidth();
	}

	public final int imageHeight(int id)
	{
		return loadImage(id).getHeight();
	}

	public final void drawImage(int id, int x, int y)
	{
		Image image = loadImage(id);
		if (image != null)
			this.g.drawImage(image, x, y, TOP_LEFT);
	}

	public final void drawImageTransformed(int id, int x, int y, int flip)
	{
		Image image = loadImage(id);
		if (image != null)
			this.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flip], x, y, TOP_LEFT);
	}

	public final void drawRegion(int id, int x, int y, int w, int h, int srcX, int srcY)
	{
		drawRegion(id, x, y, w, h, srcX, srcY, 0);
	}

	public final void drawRegion(int id, int x, int y, int w, int h, int srcX, int srcY, int flip)
	{
		Image image = loadImage(id);
		if (image != null)
			this.g.drawRegion(image, srcX, srcY, w, h, TRANSFORMS[flip], x, y, TOP_LEFT);
	}

	public final void setColor(int color)
	{
		this.g.setColor(color);
	}

	public final void setRGB(int r, int g, int b)
	{
		this.g.setColor(r, g, b);
	}

	public final void fillRect(int x, int y, int w, int h)
	{
		this.g.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h)
	{
		this.g.drawRect(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		this.g.drawLine(x1, y1, x2, y2);
	}

	// MIDP fills triangles only: the polygon is filled as a fan from its first point
	public final void fillPolygon(int[] xs, int[] ys)
	{
		// Fewer than three points draw nothing. The fan is exact only when every triangle from
		// point 0 stays inside the polygon.
		for (int i = 1; i < xs.length - 1; i++)
			this.g.fillTriangle(xs[0], ys[0], xs[i], ys[i], xs[i + 1], ys[i + 1]);
	}

	public final void setClip(int x, int y, int w, int h)
	{
		this.g.setClip(x, y, w, h);
	}

	public final void resetClip()
	{
		// 240x240 is the size of the screen buffer.
		this.g.setClip(0, 0, 240, 240);
	}

	public final void clear()
	{
		resetClip();
		this.g.setColor(0);
		this.g.fillRect(0, 0, 240, 240);
	}

	public final void drawString(String text, int x, int y)
	{
		this.g.drawString(text, x, y, TOP_LEFT);
	}
}
