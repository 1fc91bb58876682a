/*
 * Only the first start loads the saved data and builds the sound manager and an engine showing
 * screen 0. Later starts only restart the engine's thread, and pause or destroy stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class HorseRacingMIDlet extends MIDlet
{
	public RandomSource game;

	protected void startApp()
	{
		if (this.game == null)
		{
			GameData data = new GameData();
			new SoundManager((short) 6, Display.getDisplay(this));
			this.game = new RandomSource(this, data);
			this.game.setScreen((byte) 0);
			Display.getDisplay(this).setCurrent(this.game);
		}
		this.game.start();
	}

	protected void pauseApp()
	{
		this.game.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		this.game.stop();
	}
}
