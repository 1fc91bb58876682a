public final class Fighter
{
	public String name;
	public byte power;
	public byte speed;
	public byte defense;
	public byte accuracy;
	public byte evasion;
	public byte energy;
	public int hp;
	public int damage;
	public byte kind;
	public boolean weakened;
	public boolean enhanced;
	public boolean blocked;
	public short hitRange;
	public short hitRoll;
	public byte mood;
	public int frame;
	public int frameTick;
	public int attack;
	public byte mode;
	public byte level;
	public int accumulated;
	public short position;
	public byte cooldown;
	public byte hitTimer;
	public byte shake;
	public boolean animating;
	public byte variant;
	public byte fireLevel;
	public byte iceLevel;
	public int fixedDamage;
	public boolean highlighted;
	public int counter;

	public Fighter(byte kind, boolean allowVariantOne)
	{
		RandomSource.nextInt(3);
		this.accumulated = 0;
		this.position = 0;
		this.animating = false;
		this.kind = kind;
		this.position = (short) ((kind * 3 + 1) * 8);
		this.power = (byte) (RandomSource.nextInt(20) + 20);
		this.speed = (byte) (RandomSource.nextInt(60) + 40);
		this.defense = (byte) (RandomSource.nextInt(60) + 40);
		this.accuracy = (byte) (RandomSource.nextInt(60) + 40);
		this.evasion = (byte) (RandomSource.nextInt(60) + 40);
		this.energy = (byte) (this.speed * 8 / 10 + RandomSource.nextInt(this.speed * 2 / 10));
		// variant 1 is only allowed when requested; otherwise reroll until it differs
		if (allowVariantOne)
			this.variant = (byte) RandomSource.nextInt(4);
		else
			while ((this.variant = (byte) RandomSource.nextInt(4)) == 1);

		this.iceLevel = (byte) RandomSource.nextInt(5);
		this.fireLevel = (byte) RandomSource.nextInt(5);
		if (RandomSource.nextInt(5) < 1)
			this.weakened = true;

		if (this.variant == 1)
			this.enhanced = true;
	}

	public final void rollAction()
	{
		this.mood = (byte) RandomSource.nextInt(10);
		this.mood -= 6;
		if (this.mood < 0)
			this.mood = 0;

		this.hitRange = (short) RandomSource.nextInt(60);
		int base = (this.power + this.defense - 2 * (this.level * 10 + 50)) / 2;
		this.hitRoll = (short) RandomSource.nextInt(this.hitRange * base / 18 > 0 ? this.hitRange * base / 18 : 1);
	}

	public final void reset(byte kind, GameScene scene)
	{
		this.position = (short) (kind * 22);
		this.accumulated = 0;
		this.kind = kind;
		stopAnimation();
		if (scene.sfxOn)
			this.damage = this.power * 70;
		else
			this.damage = this.power * 100;

		if (scene.vibrateOn)
		{
			if (!this.weakened && !this.enhanced)
				this.damage *= 80;
			else
				this.damage *= 90;
		}
		else if (this.weakened)
			this.damage *= 90;
		else
			this.damage *= 100;

		this.damage /= 10000;
	}

	public final void moveForward()
	{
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

	public final int rollAttack()
	{
		int base = baseAttack();
		if (this.cooldown > 0)
			base += this.accuracy / 4;
		int total = base + RandomSource.nextInt(6);
		if (this.mode != 0)
			if (this.mode == 1)
				total = total * 8 / 10;
			else if (this.mode == 2)
				total = this.fixedDamage;
		this.attack = total;
		return total;
	}

	public final int baseAttack()
	{
		int value = this.power * 5 / 3 + 100;
		if (this.energy <= 0)
			value = value * 4 / 5;
		return value;
	}

	public final void accumulate(byte mode)
	{
		if (mode == 2)
			this.accumulated += this.hp - this.position / 8 * 8;
		else
			this.accumulated += this.hp;
	}

	public final void recover()
	{
		if (this.energy >= 2)
			if (this.cooldown <= 0)
			{
				this.cooldown = 10;
				this.energy -= 2;
			}
			else if (this.cooldown > 0 && this.cooldown <= 2)
			{
				this.cooldown = 10;
				this.energy--;
			}
	}

	public final void startFlinch(byte unused)
	{
		this.hitTimer = 10;
	}

	public final void drawFront(Graphics graphics, short x, boolean flip)
	{
		int index = 0;
		animate(0, this.animating);
		short animStart = SpriteTable.animStart[0];
		short frameIndex = SpriteTable.animFrames[animStart + this.frame];
		drawAtFrame(graphics, 0, x, 90 + this.position, 0, flip);
		int overlayIndex;
		if (this.cooldown > 0)
			overlayIndex = 3;
		else
			overlayIndex = 1;
		drawOverlay(graphics, overlayIndex, x - 27 + SpriteTable.frameOffsetX[frameIndex], 90 + this.position - 3, 0, flip);
		graphics.resetClip();
	}

	public final void drawBack(Graphics graphics, short x, boolean flip)
	{
		int index = 0;
		animate(6, this.animating);
		int offset = (x - 150) / 3;
		drawAtFrame(graphics, 6, 151 - this.position * 3 + offset, x, 0, flip);
		int overlayIndex;
		if (this.cooldown > 0)
			overlayIndex = 10;
		else
			overlayIndex = 8;
		drawOverlay(graphics, overlayIndex, 151 - this.position * 3 - 10 + offset, x - 8, 0, flip);
		graphics.resetClip();
		if (this.highlighted)
		{
			int marker;
			if ((marker = x - 19) > 233)
				marker = 233;
			graphics.drawImage(45, 151 - this.position * 3 + offset - 2, marker);
		}
	}

	// flip: 0 none, 1 horizontal, 2 vertical
	public final void drawSprite(Graphics graphics, int anim, int frame, int x, int y, int flip, boolean alternate)
	{
		short width = SpriteTable.widths[anim];
		short height = SpriteTable.heights[anim];
		int dx = 0;
		int dy = 0;
		int baseX = SpriteTable.originX[anim];
		int baseY = SpriteTable.originY[anim];
		if (flip == 1)
			baseX = width - baseX;
		else if (flip == 2)
			baseY = height - baseY;
		short firstFrame = SpriteTable.animStart[anim];
		short endPart = SpriteTable.partStart[firstFrame + frame + 1];
		for (int p = SpriteTable.partStart[firstFrame + frame]; p < endPart; p++)
		{
			int region = SpriteTable.partRegion[p];
			short regionW;
			short regionH;
			short regionX;
			int regionY;
			if (SpriteTable.partKind[p] == 0)
			{
				regionW = SpriteTable.spriteWidths[region];
				regionH = SpriteTable.spriteHeights[region];
				regionX = 0;
				regionY = 0;
			}
			else
			{
				if (region >= 126 && region <= 157)
					region += this.variant;
				if (alternate)
					if (SpriteTable.regionIndex[region] == 12)
						region++;
					else if (SpriteTable.regionIndex[region] == 15)
						region++;
				regionW = SpriteTable.regionWidths[region];
				regionH = SpriteTable.regionHeights[region];
				regionX = SpriteTable.regionX[region];
				regionY = SpriteTable.regionY[region];
				if (region == 166)
					regionY -= SpriteTable.regionHeights[region] * this.fireLevel;
				else if (region == 183)
					regionY -= SpriteTable.regionHeights[region] * this.fireLevel;
				else if (region >= 162 && region <= 165)
					regionY -= SpriteTable.regionHeights[region] * this.iceLevel;
				else if (region >= 158 && region <= 161)
					regionY -= SpriteTable.regionHeights[region] * this.iceLevel;
				region = SpriteTable.regionIndex[region];
			}
			if (flip == 0)
			{
				dx = SpriteTable.partX[p];
				dy = SpriteTable.partY[p];
			}
			else if (flip == 1)
			{
				dx = width - SpriteTable.partX[p] - regionW;
				dy = SpriteTable.partY[p];
			}
			else if (flip == 2)
			{
				dx = SpriteTable.partX[p];
				dy = height - SpriteTable.partY[p] - regionH;
			}
			graphics.drawRegion(region, dx - baseX + x, dy - baseY + y, regionW, regionH, regionX, regionY, SpriteTable.partFlags[p] ^ flip);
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
			this.counter += this.hp;
			if (this.counter > 1000)
			{
				this.energy--;
				this.counter -= 1000;
			}
		}
		if (this.cooldown > 0)
			this.cooldown--;
		if (this.hitTimer > 0)
		{
			this.hitTimer--;
			if (this.shake < 50)
				this.shake += 2;
		}
		else
		{
			this.shake = 0;
			if (this.hp < this.attack)
			{
				this.hp += 10 * this.defense / 100;
				if (this.cooldown > 0)
					this.hp += 10 * this.defense / 100;
				if (this.hp > this.attack)
					this.hp = this.attack;
			}
			else
			{
				this.hp -= 10 * this.defense / 100;
				if (this.hp < this.attack)
					this.hp = this.attack;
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
		short start = SpriteTable.animStart[anim];
		int frameCount = SpriteTable.animStart[anim + 1] - start;
		byte length = SpriteTable.frameLength[start + currentFrame];
		int nextTick;
		if ((nextTick = tick + SpriteTable.frameSpeed) >= length)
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

			case 53:
			case -5:
				recover();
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
