/**
 * Routes a scene id to one of two screens: id 16 goes to the BattleScene and any other id to the
 * HorseRacingScreen. A change is requested by setting nextSceneId, and update commits it through
 * commitSelection before switching sceneId. While a different id is pending, paint and handleKey
 * do nothing. loading shows a message for one paint and holds updates and input until then. The
 * runners and the raining and dirtTrack flags are read by Fighter.reset.
 */
public final class GameScene implements Scene
{
	public RandomSource game;
	public GameData settings;
	public BattleScene arena;
	public HorseRacingScreen menu;
	public byte sceneId;
	public byte nextSceneId;
	public boolean skipNext;
	public boolean playerEntered;
	public byte raceNumber;
	public byte theme;
	public boolean bonusDay;
	public boolean bonusRace;
	public boolean raining;
	public boolean dirtTrack;
	public Fighter[] runners = new Fighter[5];
	public boolean loading;
	public boolean transitioning;
	public Font font;

	public GameScene(RandomSource game, GameData settings)
	{
		this.game = game;
		this.settings = settings;
		this.arena = new BattleScene(game, settings, this);
		this.menu = new HorseRacingScreen(game, settings, this);
		this.font = new Font((short) 101, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
	}

	public final void setupScreen()
	{
		switch (this.game.mode)
		{
			default:
				break;

			case 0:
				this.nextSceneId = 0;
				this.sceneId = 0;
				this.font = new Font((short) 101, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
				break;

			// Returning from mode 2 reloads fonts, forces a repaint, puts mode back to 0, and on
			// scene 0 plays track 3 once.
			case 2:
				this.menu.loadFonts(this.sceneId);
				this.menu.panelDrawn = false;
				this.game.mode = 0;
				this.menu.painted = false;
				this.font = new Font((short) 101, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
				switch (this.sceneId)
				{
					default:
						break;

					case 0:
						SoundManager.playMidi(3, false);
						break;
				}
				break;
		}
	}

	public final void pauseSound()
	{
		SoundManager.stopAll();
		this.game.mode = 1;
		this.game.setScreen((byte) 5);
	}

	public final void onShow()
	{
		this.menu.loadFonts(this.sceneId);
		this.menu.panelDrawn = false;
	}

	public final void update()
	{
		try
		{
			if (this.loading)
				return;
			// a pending scene change is applied before any further update
			if (this.nextSceneId != -1 && !this.loading)
			{
				commitSelection();
				// With skipNext set, nextSceneId stays pending, so the next update calls
				// commitSelection again before switching.
				if (this.skipNext)
				{
					this.skipNext = false;
					return;
				}
				this.sceneId = this.nextSceneId;
				this.nextSceneId = -1;
				return;
			}
			switch (this.sceneId)
			{
				default:
					this.menu.update();
					break;

				case 16:
					this.arena.update();
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void commitSelection()
	{
		// The screen still active receives the target id.
		if (this.sceneId == 16)
			this.arena.handleEvent(this.nextSceneId);
		else
			this.menu.enterState(this.nextSceneId);
		this.transitioning = false;
	}

	public final void paint(Graphics graphics)
	{
		if (this.loading)
		{
			graphics.resetClip();
			graphics.setColor(256);
			graphics.fillRect(0, 0, 240, 240);
			// The text is right-aligned 5 pixels from the edge. Clearing loading here lets update
			// and input resume after this first paint.
			this.font.drawText(graphics, 240 - this.font.stringWidth("LOADING...") - 5, 220, "LOADING...");
			this.loading = false;
			return;
		}
		if (this.nextSceneId != -1 && this.nextSceneId != this.sceneId)
			return;
		if (this.sceneId == 16)
			this.arena.draw(graphics);
		else
			this.menu.paint(graphics);
		if (this.settings.debug)
		{
			graphics.resetClip();
			graphics.setColor(1);
			graphics.fillRect(2, 230, 120, 10);
			graphics.setColor(16777214);
			// Free and total heap are shown as free:total.
			graphics.drawString(new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(":").append(Runtime.getRuntime().totalMemory()).toString(), 2, 230);
		}
	}

	public final void handleKey(int key)
	{
		if (this.nextSceneId != this.sceneId && this.nextSceneId != -1)
			return;
		if (this.loading)
			return;
		if (this.sceneId == 16)
			this.arena.handleKey(key);
		else
			this.menu.keyPressed(key);
	}

	public final void clearPendingKey(int key)
	{
		if (this.nextSceneId != this.sceneId && this.nextSceneId != -1)
			return;
		try
		{
			// Forwarded to the menu whatever scene is active.
			this.menu.resetRaceFlags(key);
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Sorts ascending in place, so [3, 1, 2] becomes [1, 2, 3]. The second argument is not read.
	 */
	public static final void insertionSort(int[] entries, int unused)
	{
		for (int i = 1; i < entries.length; i++)
		{
			int key = entries[i];
			int j;
			for (j = i; j > 0 && entries[j - 1] > key; j--)
				entries[j] = entries[j - 1];
			entries[j] = key;
		}
	}
}
