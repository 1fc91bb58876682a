/*
 * Plays one track at a time from numbered MIDI or WAV resources through players cached by index,
 * and keeps sound and vibration flags in a record store. The constructor must run first: it sizes
 * the arrays and sets instance, which loadPlayer uses to open resources. playTrack records index,
 * loop and type, and startPlayback then stops the current wav and midi slots, claims one, creates
 * the player if it is missing or closed, rewinds it and starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
	private static boolean sfxEnabled = true;
	private static boolean vibrationEnabled = true;
	private static Player[] players;
	/**
	 * A value of -1 means no track holds that slot.
	 */
	private static int wavSlot = -1;
	private static int midiSlot = -1;
	private static int currentIndex;
	private static boolean looping;
	/**
	 * Records whether each index last played as MIDI (0) or WAV (1), which stopSound uses to pick
	 * a slot.
	 */
	private static byte[] types;
	private static SoundManager instance;
	private static Display display;

	public SoundManager(short count, Display newDisplay)
	{
		players = new Player[count];
		display = newDisplay;
		types = new byte[count];
		loadSettings();
		instance = this;
	}

	// type 0 loads "/<index>.mid", type 1 loads "/<index>.wav"
	public static final synchronized void loadPlayer(int index, byte type)
	{
		try
		{
			switch (type)
			{
				case 0:
					// Index 3 loads "/3.mid". On failure the entry is left as it was, and
					// startPlayback skips a null entry.
					players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream(new StringBuffer("/").append(index).append(".mid").toString()), "audio/midi");
					break;

				case 1:
					players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream(new StringBuffer("/").append(index).append(".wav").toString()), "audio/x-wav");
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static synchronized void stopPlayer(Player player)
	{
		if (player != null && player.getState() != Player.CLOSED)
			try
			{
				player.stop();
			}
			catch (Exception ex)
			{
			}
	}

	private static synchronized void deallocatePlayer(Player player)
	{
		if (player != null && player.getState() != Player.CLOSED)
			try
			{
				// A deallocated player is not closed, so startPlayback reuses it and prefetches it
				// again.
				player.deallocate();
			}
			catch (Exception ex)
			{
			}
	}

	public static final synchronized void playMidi(int index, boolean loop)
	{
		if (sfxEnabled)
			playTrack(index, loop, (byte) 0);
	}

	public static final synchronized void playTrack(int index, boolean loop, byte type)
	{
		if (sfxEnabled)
		{
			looping = loop;
			currentIndex = index;
			types[index] = type;
			startPlayback();
		}
	}

	public static final synchronized void stopSound(int index)
	{
		try
		{
			// Nothing happens unless index is the slot holding that type. For an empty slot of -1,
			// types[-1] throws and the catch turns the call into a no-op.
			switch (types[index])
			{
				case 0:
					if (midiSlot == index)
					{
						stopPlayer(players[midiSlot]);
						deallocatePlayer(players[midiSlot]);
						midiSlot = -1;
					}
					break;

				case 1:
					if (wavSlot == index)
					{
						stopPlayer(players[wavSlot]);
						deallocatePlayer(players[wavSlot]);
						wavSlot = -1;
					}
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static final synchronized void stopAll()
	{
		for (int i = 0; i < players.length; i++)
			if (players[i] != null)
				stopSound(i);
	}

	public static final synchronized void vibrate()
	{
		if (vibrationEnabled)
			try
			{
				// Vibrates for 500 ms.
				display.vibrate(500);
			}
			catch (Exception ex)
			{
			}
	}

	// record 1 holds the sound flag, record 2 the vibration flag
	private static void loadSettings()
	{
		if (Storage.storeExists("GameEffect"))
		{
			byte[] sfxValue = Storage.readRecord("GameEffect", 1);
			byte[] vibrationValue = Storage.readRecord("GameEffect", 2);
			setSfxEnabled(sfxValue[0] != 0);
			setVibrationEnabled(vibrationValue[0] != 0);
		}
		else
		{
			// A new store is seeded with both flags on, in the order sound then vibration. The
			// fields keep their initial true values.
			Storage.createStore("GameEffect");
			Storage.addRecord("GameEffect", new byte[] {1});
			Storage.addRecord("GameEffect", new byte[] {1});
		}
	}

	public static final boolean isSfxEnabled()
	{
		return sfxEnabled;
	}

	public static final void setSfxEnabled(boolean enabled)
	{
		Storage.setRecord("GameEffect", 1, new byte[] {(byte) (enabled ? 1 : 0)});
		sfxEnabled = enabled;
		// Turning sound off also stops every loaded player.
		if (!enabled)
			stopAll();
	}

	public static final boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}

	public static final void setVibrationEnabled(boolean enabled)
	{
		Storage.setRecord("GameEffect", 2, new byte[] {(byte) (enabled ? 1 : 0)});
		vibrationEnabled = enabled;
	}

	public static final synchronized void startPlayback()
	{
		// Both slots are stopped first, so a replay of the same index restarts it.
		stopSound(wavSlot);
		stopSound(midiSlot);
		switch (types[currentIndex])
		{
			case 0:
				midiSlot = currentIndex;
				break;

			case 1:
				wavSlot = currentIndex;
				break;
		}
		if (players[currentIndex] == null || players[currentIndex].getState() == Player.CLOSED)
			loadPlayer(currentIndex, types[currentIndex]);
		if (players[currentIndex] != null)
		{
			if (players[currentIndex].getState() != Player.PREFETCHED)
				try
				{
					players[currentIndex].prefetch();
				}
				catch (Exception ex)
				{
				}
			// A loop count of -1 repeats indefinitely, and 1 plays once.
			if (looping)
				players[currentIndex].setLoopCount(-1);
			else
				players[currentIndex].setLoopCount(1);
			try
			{
				// Rewinding makes a cached player start from the beginning.
				players[currentIndex].setMediaTime(0L);
			}
			catch (Exception ex)
			{
			}
			try
			{
				players[currentIndex].start();
			}
			catch (Exception ex)
			{
			}
		}
	}
}
