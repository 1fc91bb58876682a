import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The engine: a full-screen Canvas whose thread runs the current scene about every 100 ms and
// shows the 240x240 buffer that the scenes draw into.
public final class RandomSource extends Canvas implements Runnable
{
	private static Random random = new Random();
	// id of the screen shown: 11 is the game, every other id a MenuScreen screen
	public byte screen;
	public byte mode;
	public Graphics graphics;
	private MIDlet midlet;
	private Image buffer;
	public MenuScreen menuScreen;
	public GameScene gameScene;
	private Scene scene;
	private Thread thread;
	// a key release that came before any update saw its press waits for the next update
	private boolean pressSeen = true;
	private boolean releasePending;
	private int releasedKey;

	public RandomSource(MIDlet midlet, GameData data)
	{
		setFullScreenMode(true);
		this.midlet = midlet;
		this.buffer = Image.createImage(240, 240);
		this.graphics = new Graphics(this.buffer.getGraphics());
		this.menuScreen = new MenuScreen(this, data);
		this.gameScene = new GameScene(this, data);
	}

	public static final int nextInt(int n)
	{
		return random.nextInt(n);
	}

	public final void setScreen(byte id)
	{
		this.screen = id;
		// Every id other than 11 shares the one MenuScreen.
		if (id == 11)
			this.scene = this.gameScene;
		else
			this.scene = this.menuScreen;
		this.scene.setupScreen();
	}

	public final String getProperty(String key)
	{
		return this.midlet.getAppProperty(key);
	}

	public final void exit()
	{
		stop();
		this.midlet.notifyDestroyed();
	}

	public final void start()
	{
		if (this.thread == null)
		{
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public final void stop()
	{
		// The loop ends after its current tick; start makes a new thread.
		this.thread = null;
	}

	public final void run()
	{
		while (this.thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			tick();
			// A 100 ms frame budget. A tick of 130 ms is followed by a 1 ms sleep, and the lost
			// time is not made up.
			long wait = 100 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	// one frame: the scene moves on and draws into the buffer, which is then shown
	public final synchronized void tick()
	{
		this.scene.update();
		// From here on, the scene has seen any earlier press, so a release can go straight
		// through.
		this.pressSeen = true;
		if (this.releasePending)
		{
			this.releasePending = false;
			// A release deferred by keyReleased arrives after the update that saw its press.
			this.scene.clearPendingKey(this.releasedKey);
		}
		this.scene.paint(this.graphics);
		repaint();
	}

	protected void paint(javax.microedition.lcdui.Graphics g)
	{
		g.drawImage(this.buffer, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}

	protected synchronized void keyPressed(int key)
	{
		this.pressSeen = false;
		// A new press drops any deferred release.
		this.releasePending = false;
		this.scene.handleKey(key);
	}

	protected synchronized void keyReleased(int key)
	{
		if (this.pressSeen)
			this.scene.clearPendingKey(key);
		else
		{
			this.releasedKey = key;
			this.releasePending = true;
		}
	}

	protected synchronized void showNotify()
	{
		this.scene.onShow();
	}

	protected synchronized void hideNotify()
	{
		this.scene.pauseSound();
	}
}
