/**
 * Holds one runner's randomly rolled stats and its per-race state, and draws it from the Sprites
 * tables. The constructor rolls the stats. reset places the runner and scales its speed for
 * weather and surface. rollPace sets targetPace, and each tick moves pace toward it, drains energy
 * and counts down the spur and hit timers. accumulate adds pace to a running total, and onKey
 * spends energy through spur. drawFront and drawBack advance the animation and draw a body and an
 * overlay through drawSprite, which picks per-variant images and rows by fire and ice level.
 */
public final class Fighter
{
	public String name;
	public byte speed;
	public byte stamina;
	public byte acceleration;
	public byte thrust;
	public byte stability;
	public byte energy;
	public int pace;
	public int adjustedSpeed;
	public byte index;
	public boolean dirtOnly;
	public boolean allTrack;
	public boolean available;
	public short hitRange;
	public short hitRoll;
	public byte mood;
	public int frame;
	public int frameTick;
	public int targetPace;
	public byte mode;
	public byte level;
	public int accumulated;
	public short position;
	public byte spurTimer;
	public byte hitTimer;
	public byte shake;
	public boolean animating;
	public byte variant;
	public byte fireLevel;
	public byte iceLevel;
	public int fixedPace;
	public boolean highlighted;
	public int counter;
	public byte trophies;
	public byte races;
	public byte wins;

	public Fighter(byte kind, boolean allowVariantOne)
	{
		RandomSource.nextInt(3);
		this.accumulated = 0;
		this.position = 0;
		this.animating = false;
		this.index = kind;
		// Starting position from kind: kind 2 gives (2*3+1)*8 = 56; reset later replaces it with
		// kind*22.
		this.position = (short) ((kind * 3 + 1) * 8);
		// Speed falls in 20..39, while the next four stats fall in 40..99.
		this.speed = (byte) (RandomSource.nextInt(20) + 20);
		this.stamina = (byte) (RandomSource.nextInt(60) + 40);
		this.acceleration = (byte) (RandomSource.nextInt(60) + 40);
		this.thrust = (byte) (RandomSource.nextInt(60) + 40);
		this.stability = (byte) (RandomSource.nextInt(60) + 40);
		// Energy is 80% of stamina plus up to 20% more: stamina 50 gives 40 + nextInt(10), so
		// 40..49; stamina of at least 40 keeps the bound at 8 or more.
		this.energy = (byte) (this.stamina * 8 / 10 + RandomSource.nextInt(this.stamina * 2 / 10));
		// variant 1 is only allowed when requested; otherwise reroll until it differs
		if (allowVariantOne)
			this.variant = (byte) RandomSource.nextInt(4);
		else
			while ((this.variant = (byte) RandomSource.nextInt(4)) == 1);

		// Both levels are 0..4 and choose a source row in drawSprite.
		this.iceLevel = (byte) RandomSource.nextInt(5);
		this.fireLevel = (byte) RandomSource.nextInt(5);
		// One chance in five.
		if (RandomSource.nextInt(5) < 1)
			this.dirtOnly = true;

		// allTrack follows variant 1, which the constructor only rolls when allowVariantOne is
		// set.
		if (this.variant == 1)
			this.allTrack = true;
	}

	public final void rollAction()
	{
		// Draws 0..5 become mood 0, and 6..9 become 1..3.
		this.mood = (byte) RandomSource.nextInt(10);
		this.mood -= 6;
		if (this.mood < 0)
			this.mood = 0;

		this.hitRange = (short) RandomSource.nextInt(60);
		// The bound passed to nextInt is kept at least 1: speed 30, acceleration 70, level 0 gives
		// base 0, so hitRoll is 0; speed 39, acceleration 99 gives base 19, and hitRange 36 yields
		// bound 38.
		int base = (this.speed + this.acceleration - 2 * (this.level * 10 + 50)) / 2;
		this.hitRoll = (short) RandomSource.nextInt(this.hitRange * base / 18 > 0 ? this.hitRange * base / 18 : 1);
	}

	public final void reset(byte kind, GameScene scene)
	{
		this.position = (short) (kind * 22);
		this.accumulated = 0;
		this.index = kind;
		stopAnimation();
		// Speed is scaled by two percentages and then divided by 10000: speed 30 in rain on dirt,
		// with neither flag set, gives 30*70*80/10000 = 16; on dry turf with dirtOnly it gives
		// 30*100*90/10000 = 27.
		if (scene.raining)
			this.adjustedSpeed = this.speed * 70;
		else
			this.adjustedSpeed = this.speed * 100;

		if (scene.dirtTrack)
		{
			if (!this.dirtOnly && !this.allTrack)
				this.adjustedSpeed *= 80;
			else
				this.adjustedSpeed *= 90;
		}
		else if (this.dirtOnly)
			this.adjustedSpeed *= 90;
		else
			this.adjustedSpeed *= 100;

		this.adjustedSpeed /= 10000;
	}

	public final void moveForward()
	{
		// Steps of 2, capped at 109 in battle phase 2 and at 120 otherwise.
		if (BattleScene.phase == 2)
		{
			this.position += 2;
			if (this.position > 109)
				this.position = 109;
		}
		else
		{
			this.position += 2;
			if (this.position > 120)
				this.position = 120;
		}
	}

	public final void moveBack()
	{
		this.position -= 2;
		if (this.position < 0)
			this.position = 0;
	}

	public final int rollPace()
	{
		int base = basePace();
		// While a spur runs, a quarter of thrust is added before the 0..5 random bonus: speed 30
		// and thrust 80 give 170..175.
		if (this.spurTimer > 0)
			base += this.thrust / 4;
		int total = base + RandomSource.nextInt(6);
		// Mode 1 keeps 80% of the roll, and mode 2 replaces it with fixedPace.
		if (this.mode != 0)
			if (this.mode == 1)
				total = total * 8 / 10;
			else if (this.mode == 2)
				total = this.fixedPace;
		this.targetPace = total;
		return total;
	}

	public final int basePace()
	{
		int value = this.speed * 5 / 3 + 100;
		// Empty energy cuts the base by a fifth, for example 150 to 120.
		if (this.energy <= 0)
			value = value * 4 / 5;
		return value;
	}

	public final void accumulate(byte mode)
	{
		if (mode == 2)
			this.accumulated += this.pace - this.position / 8 * 8;
		else
			this.accumulated += this.pace;
	}

	public final void spur()
	{
		// A fresh spur costs 2 energy. Renewing in the last 2 ticks costs 1. With 3..10 ticks
		// left, the call does nothing.
		if (this.energy >= 2)
			if (this.spurTimer <= 0)
			{
				this.spurTimer = 10;
				this.energy -= 2;
			}
			else if (this.spurTimer > 0 && this.spurTimer <= 2)
			{
				this.spurTimer = 10;
				this.energy--;
			}
	}

	public final void startFlinch(byte unused)
	{
		this.hitTimer = 10;
	}

	public final void drawFront(Graphics graphics, short x, boolean flip)
	{
		animate(0, this.animating);
		short animStart = Sprites.frameStart[0];
		// The current frame's entry in animFrames indexes frameOffsetX to align the overlay with
		// the body.
		short frameIndex = Sprites.animFrames[animStart + this.frame];
		// The boolean flip reaches drawSprite as alternate, and the mirror mode passed is 0.
		drawAtFrame(graphics, 0, x, 90 + this.position, 0, flip);
		int overlayIndex;
		if (this.spurTimer > 0)
			overlayIndex = 3;
		else
			overlayIndex = 1;
		drawOverlay(graphics, overlayIndex, x - 27 + Sprites.frameOffsetX[frameIndex], 90 + this.position - 3, 0, flip);
		graphics.resetClip();
	}

	public final void drawBack(Graphics graphics, short x, boolean flip)
	{
		animate(6, this.animating);
		int offset = (x - 150) / 3;
		// The parameter x serves as the vertical coordinate here. Horizontal placement comes from
		// position, shifted by a third of x's distance from 150.
		drawAtFrame(graphics, 6, 151 - this.position * 3 + offset, x, 0, flip);
		int overlayIndex;
		if (this.spurTimer > 0)
			overlayIndex = 10;
		else
			overlayIndex = 8;
		drawOverlay(graphics, overlayIndex, 151 - this.position * 3 - 10 + offset, x - 8, 0, flip);
		graphics.resetClip();
		if (this.highlighted)
		{
			int marker;
			// The highlight marker sits 19 above the runner, clamped to 233.
			if ((marker = x - 19) > 233)
				marker = 233;
			graphics.drawImage(45, 151 - this.position * 3 + offset - 2, marker);
		}
	}

	// flip: 0 none, 1 horizontal, 2 vertical
	public final void drawSprite(Graphics graphics, int anim, int frame, int x, int y, int flip, boolean alternate)
	{
		short width = Sprites.frameWidths[anim];
		short height = Sprites.frameHeights[anim];
		int dx = 0;
		int dy = 0;
		int baseX = Sprites.frameOffsetX[anim];
		int baseY = Sprites.frameOffsetY[anim];
		if (flip == 1)
			baseX = width - baseX;
		else if (flip == 2)
			baseY = height - baseY;
		short firstFrame = Sprites.frameStart[anim];
		short endPart = Sprites.partStart[firstFrame + frame + 1];
		// Parts of a frame run from its partStart entry up to the next frame's entry, so partStart
		// needs one entry past the last frame.
		for (int p = Sprites.partStart[firstFrame + frame]; p < endPart; p++)
		{
			int region = Sprites.partIndex[p];
			short regionW;
			short regionH;
			short regionX;
			int regionY;
			if (Sprites.partIsSprite[p] == 0)
			{
				regionW = Sprites.imageWidths[region];
				regionH = Sprites.imageHeights[region];
				regionX = 0;
				regionY = 0;
			}
			else
			{
				// Regions 126..157 have per-variant copies laid out in sequence.
				if (region >= 126 && region <= 157)
					region += this.variant;
				// With alternate set, parts whose alias is 12 or 15 use the following region.
				if (alternate)
					if (Sprites.spriteAlias[region] == 12)
						region++;
					else if (Sprites.spriteAlias[region] == 15)
						region++;
				regionW = Sprites.spriteWidths[region];
				regionH = Sprites.spriteHeights[region];
				regionX = Sprites.spriteX[region];
				regionY = Sprites.spriteY[region];
				// Fire and ice regions move the source rectangle up by one part height per level,
				// so level 2 with height 10 reads 20 pixels higher.
				if (region == 166)
					regionY -= Sprites.spriteHeights[region] * this.fireLevel;
				else if (region == 183)
					regionY -= Sprites.spriteHeights[region] * this.fireLevel;
				else if (region >= 162 && region <= 165)
					regionY -= Sprites.spriteHeights[region] * this.iceLevel;
				else if (region >= 158 && region <= 161)
					regionY -= Sprites.spriteHeights[region] * this.iceLevel;
				// The alias, not the sprite index, names the image handed to drawRegion.
				region = Sprites.spriteAlias[region];
			}
			if (flip == 0)
			{
				dx = Sprites.partX[p];
				dy = Sprites.partY[p];
			}
			else if (flip == 1)
			{
				// Mirroring keeps each part inside the frame box by measuring from the opposite
				// edge, minus the part's own size.
				dx = width - Sprites.partX[p] - regionW;
				dy = Sprites.partY[p];
			}
			else if (flip == 2)
			{
				dx = Sprites.partX[p];
				dy = height - Sprites.partY[p] - regionH;
			}
			// The part's own transform flags are XORed with the flip mode.
			graphics.drawRegion(region, dx - baseX + x, dy - baseY + y, regionW, regionH, regionX, regionY, Sprites.partFlags[p] ^ flip);
		}
	}

	public final void drawOverlay(Graphics graphics, int anim, int x, int y, int flip, boolean alternate)
	{
		drawSprite(graphics, anim, this.frame, x, y, flip, alternate);
	}

	public final void drawAtFrame(Graphics graphics, int anim, int x, int y, int flip, boolean alternate)
	{
		drawSprite(graphics, anim, this.frame, x, y, flip, alternate);
	}

	public final void tick(boolean timed)
	{
		if (timed)
		{
			// Only one energy point is taken per call, even if counter has run past 2000.
			this.counter += this.pace;
			if (this.counter > 1000)
			{
				this.energy--;
				this.counter -= 1000;
			}
		}
		if (this.spurTimer > 0)
			this.spurTimer--;
		if (this.hitTimer > 0)
		{
			this.hitTimer--;
			// While a hit plays, pace stays frozen and shake grows by 2 up to 50.
			if (this.shake < 50)
				this.shake += 2;
		}
		else
		{
			this.shake = 0;
			if (this.pace < this.targetPace)
			{
				// Pace moves by a tenth of acceleration per tick, doubled while spurring and
				// clamped to the target: acceleration 70 moves it 7, or 14.
				this.pace += 10 * this.acceleration / 100;
				if (this.spurTimer > 0)
					this.pace += 10 * this.acceleration / 100;
				if (this.pace > this.targetPace)
					this.pace = this.targetPace;
			}
			else
			{
				this.pace -= 10 * this.acceleration / 100;
				if (this.pace < this.targetPace)
					this.pace = this.targetPace;
			}
		}
		if (this.energy < 0)
			this.energy = 0;
	}

	public final void animate(int anim, boolean advance)
	{
		if (!advance)
			return;
		int currentFrame = this.frame;
		int tick = this.frameTick;
		short start = Sprites.frameStart[anim];
		int frameCount = Sprites.frameStart[anim + 1] - start;
		byte length = Sprites.frameDuration[start + currentFrame];
		int nextTick;
		// frameStep is added to the tick, and the frame advances once the current frame's duration
		// is reached, keeping the remainder: duration 4 and step 3 go 0, 3, then 2 on the next
		// frame. A call advances at most one frame, and frames wrap modulo the count taken from
		// frameStart[anim + 1].
		if ((nextTick = tick + Sprites.frameStep) >= length)
		{
			nextTick -= length;
			currentFrame = (currentFrame + 1) % frameCount;
		}
		this.frame = currentFrame;
		this.frameTick = nextTick;
	}

	public final void onKey(int key)
	{
		switch (key)
		{
			default:
				break;

			// Key 53 is the number 5 key.
			case 53:
			case -5:
				spur();
				break;
		}
	}

	public final void startAnimation()
	{
		this.frame = RandomSource.nextInt(4);
		this.animating = true;
	}

	public final void stopAnimation()
	{
		this.animating = false;
	}
}
