/*
 * Holds the game in progress, the save slots and the fixed tables the scenes share, and moves them
 * between memory and one record store. The constructor loads the store's record 1 into the
 * settings, the championship flag and the raw slot bytes. saveToSlot and loadGame turn the game in
 * progress into a slot's bytes and back, but only writeSave puts the slots on the store. Every
 * save method ends in writeSave, which rewrites the whole record. The constructor also publishes
 * the object that saveProgress uses, so it must run before that static call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The game in progress, the settings, the three save slots and the game's tables. The store
// "HorseRacing" holds one record: the settings value, whether the championship is won, and each
// used slot's label and game.
public final class GameData
{
	private static final String STORE = "HorseRacing";
	private static GameData instance;

	// race lengths by distance class, in eighths of a metre
	public static final int[] goals = {6400, 9600, 12800};
	// the bonus races and their prize factors
	public static final String[] raceNames = {"Spring Cup", "Golden Mile Stakes", "Grand Derby"};
	/**
	 * Prize factors by race, in the order of raceNames: the Golden Mile Stakes pays
	 * prizeTable[grade] times 2, so at grade E that is 10000 * 2 = 20000.
	 */
	public static final int[] raceBonus = {1, 2, 3};
	// prize by grade, E to A
	public static final int[] prizeTable = {10000, 20000, 40000, 80000, 160000};
	/**
	 * randomName picks one of these twelve names, each with the same chance.
	 */
	private static final String[] names = {"Blue Comet", "Red Rocket", "Lucky Star", "Swift Wind", "Night Owl", "Gold Dust", "Iron Duke", "Silver Bell", "Storm Chaser", "Sea Breeze", "Dark Thunder", "Happy Trail"};

	// Placeholder fonts: every font holds the printable ASCII characters, each glyph 6 pixels wide.
	public static final String bodyGlyphs = printableAscii();
	/**
	 * Every font's glyph string and width array below is this same object, so writing into one
	 * width array changes all of the fonts.
	 */
	public static final byte[] bodyWidths = glyphWidths();
	public static final String mediumGlyphs = bodyGlyphs;
	public static final byte[] mediumWidths = bodyWidths;
	public static final String smallGlyphs = bodyGlyphs;
	public static final byte[] smallWidths = bodyWidths;
	public static final String titleGlyphs = bodyGlyphs;
	public static final byte[] titleWidths = bodyWidths;
	public static final String tinyGlyphs = bodyGlyphs;
	public static final byte[] tinyWidths = bodyWidths;
	public static final String digitGlyphs = bodyGlyphs;
	public static final byte[] digitWidths = bodyWidths;
	public static final String bigDigitGlyphs = bodyGlyphs;
	public static final String oddsGlyphs = bodyGlyphs;
	public static final byte[] oddsWidths = bodyWidths;
	public static final String largeGlyphs = bodyGlyphs;
	public static final byte[] largeWidths = bodyWidths;
	public static final String smallFontGlyphs = bodyGlyphs;
	public static final byte[] smallFontMetrics = bodyWidths;

	public Fighter[] horses;
	public int money;
	public int day;
	public boolean finished;
	public boolean retirementShown;
	public byte pickedHorse = -1;
	public byte pickedSlot;
	// five places for each of the day's five races
	public byte[] lineup = new byte[25];
	public String[] lineupNames = new String[20];
	// the race's distance class
	public byte level;
	public int raceIndex;
	public int horseCount;
	public boolean pendingRace;
	public boolean skipFrame;
	public boolean screenDrawn;
	public boolean menuConfirmed;
	public boolean loadingShown;
	public boolean debug;
	// an empty slot holds the literal "-"
	public String[] slotNames = {"-", "-", "-"};
	/**
	 * Raw bytes of each slot's game as saveToSlot writes them. null marks an empty slot, and
	 * writeSave checks this, not the label.
	 */
	private byte[][] slots = new byte[3][];
	/**
	 * Kept as read from the store and written back unchanged by writeSave; applySettings changes
	 * it only in memory.
	 */
	private int settings;

	public GameData()
	{
		// Set first, so saveProgress works even when no record exists yet.
		instance = this;
		byte[] data = Storage.readRecord(STORE, 1);
		// With no store yet, or an unreadable record, the defaults stay and all three slots are
		// empty.
		if (data == null)
			return;
		// Record layout: int settings, boolean finished, then for each of the three slots a
		// presence flag and, if it is set, its UTF label, an int length and that many bytes. A
		// short record stops at the failing field and keeps what was read before it.
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			this.settings = in.readInt();
			this.finished = in.readBoolean();
			for (int i = 0; i < 3; i++)
				if (in.readBoolean())
				{
					this.slotNames[i] = in.readUTF();
					this.slots[i] = new byte[in.readInt()];
					in.readFully(this.slots[i]);
				}
		}
		catch (IOException ex)
		{
		}
	}

	private static String printableAscii()
	{
		StringBuffer glyphs = new StringBuffer();
		// ' ' through '~' gives the 95 printable characters, which matches the 95 widths from
		// glyphWidths.
		for (char c = ' '; c <= '~'; c++)
			glyphs.append(c);
		return glyphs.toString();
	}

	private static byte[] glyphWidths()
	{
		byte[] widths = new byte[95];
		for (int i = 0; i < widths.length; i++)
			widths[i] = 6;
		return widths;
	}

	public static final String randomName()
	{
		return names[RandomSource.nextInt(names.length)];
	}

	public final void setMoney(int money)
	{
		this.money = money;
	}

	// the player's grade: the highest level among the owned horses
	public final byte rank()
	{
		// With no horses the grade stays 0, which is grade E.
		byte rank = 0;
		for (int i = 0; i < this.horses.length; i++)
			if (this.horses[i].level > rank)
				rank = this.horses[i].level;
		return rank;
	}

	public final void clearSelection()
	{
		this.pickedHorse = -1;
	}

	public final void applySettings(int settings)
	{
		this.settings = settings;
	}

	public final void saveSettings()
	{
		// The settings have no record of their own: the whole record is rewritten, slots included.
		writeSave();
	}

	public final void save()
	{
		writeSave();
	}

	public final void finishGame()
	{
		writeSave();
	}

	public static final void saveProgress()
	{
		// Uses the object the constructor last published.
		instance.writeSave();
	}

	// copies the game in progress into the slot
	public final void saveToSlot(int slot)
	{
		try
		{
			// Slot layout: int money, int day, boolean retirementShown, a byte count of horses,
			// then for each horse its UTF name, eleven stat bytes in a fixed order and two
			// booleans. loadGame reads them back in exactly this order.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.money);
			out.writeInt(this.day);
			out.writeBoolean(this.retirementShown);
			out.writeByte(this.horses.length);
			for (int i = 0; i < this.horses.length; i++)
			{
				Fighter horse = this.horses[i];
				out.writeUTF(horse.name);
				out.write(new byte[] {horse.level, horse.speed, horse.stamina, horse.acceleration, horse.thrust, horse.stability, horse.energy, horse.variant, horse.races, horse.wins, horse.trophies});
				out.writeBoolean(horse.dirtOnly);
				out.writeBoolean(horse.allTrack);
			}
			// Only memory changes here; the slot reaches the store on the next writeSave.
			this.slots[slot] = bytes.toByteArray();
			// The label counts days from 1, so day 6 is saved as "DAY 7".
			this.slotNames[slot] = new StringBuffer("DAY ").append(this.day + 1).toString();
		}
		catch (IOException ex)
		{
		}
	}

	// makes the slot's game the game in progress
	public final void loadGame(int slot)
	{
		try
		{
			// Fields that are not in the slot, such as the picked horse and the race lineup, keep
			// their current values.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.slots[slot]));
			this.money = in.readInt();
			this.day = in.readInt();
			this.retirementShown = in.readBoolean();
			this.horses = new Fighter[in.readByte()];
			for (int i = 0; i < this.horses.length; i++)
			{
				// Each horse is rebuilt with its index before its saved fields overwrite the
				// defaults.
				Fighter horse = new Fighter((byte) i, false);
				horse.name = in.readUTF();
				horse.level = in.readByte();
				horse.speed = in.readByte();
				horse.stamina = in.readByte();
				horse.acceleration = in.readByte();
				horse.thrust = in.readByte();
				horse.stability = in.readByte();
				horse.energy = in.readByte();
				horse.variant = in.readByte();
				horse.races = in.readByte();
				horse.wins = in.readByte();
				horse.trophies = in.readByte();
				horse.dirtOnly = in.readBoolean();
				horse.allTrack = in.readBoolean();
				this.horses[i] = horse;
			}
		}
		catch (IOException ex)
		{
		}
	}

	// writes the settings, the championship and the slots to the store
	public final void writeSave()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.settings);
			out.writeBoolean(this.finished);
			for (int i = 0; i < 3; i++)
			{
				out.writeBoolean(this.slots[i] != null);
				if (this.slots[i] != null)
				{
					out.writeUTF(this.slotNames[i]);
					out.writeInt(this.slots[i].length);
					out.write(this.slots[i]);
				}
			}
			// The constructor reads record 1. Under MIDP record store rules the first record added
			// to a new store gets id 1, so both branches write that same record.
			if (Storage.storeExists(STORE))
				Storage.setRecord(STORE, 1, bytes.toByteArray());
			else
				Storage.addRecord(STORE, bytes.toByteArray());
		}
		catch (IOException ex)
		{
		}
	}
}
