/*
 * Unit checks of game rules on a fresh Play.newGame(): money formatting and stat valuation in the
 * town screen, the odds table, race placement, stake clamping, and the race scene's sorting,
 * boxes, blocking and finish lane changes. Several tests write fields directly before calling the
 * method under test, so expected values follow from those fields alone. stats() flattens a runner
 * so that a single number sets its strength.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class RulesTest {
    // a new game at the racecourse, with no horse of its own: the field is filled
    static Play racecourse() {
        Play play = Play.newGame();
        play.enter(1);
        assertEquals(9, play.scene.sceneId);
        return play;
    }

    /**
     * Writes the same value to all six stats and clears level and both track flags, so only the
     * given number separates runners.
     */
    static void stats(Fighter horse, int stat) {
        horse.speed = horse.thrust = horse.acceleration = horse.stability = horse.stamina = horse.energy = (byte) stat;
        horse.level = 0;
        horse.dirtOnly = horse.allTrack = false;
    }

    @Test
    public void moneyIsFormattedWithThousandsCommasPaddedToThreeDigits() {
        HorseRacingScreen town = Play.newGame().town;
        assertEquals("999", town.formatMoney(999));
        assertEquals("5,007", town.formatMoney(5007));
        assertEquals("1,234,567", town.formatMoney(1234567));
        assertEquals("1,005,007", town.formatMoney(1005007));
    }

    @Test
    public void statValuesRiseInBandsAndTrainingCostsTheGainPlusTenPercent() {
        HorseRacingScreen town = Play.newGame().town;
        assertEquals(7000, town.horseValue(45));
        assertEquals(40000, town.horseValue(50));
        assertEquals(106000, town.horseValue(60));
        assertEquals(1756000, town.horseValue(90));
        assertEquals(3516000, town.horseValue(100));
        town.baseStats = new int[] {50, 60, 60, 60, 60};
        town.trainingDelta = new int[] {2, 0, 0, 0, 0};
        // Only the first stat moves, from 50 (worth 40000) to 52, which the test takes as 53200,
        // so the gain is 13200 and ten percent more gives 14520.
        assertEquals((53200 - 40000) * 11 / 10, town.computeTrainingGain());
    }

    @Test
    public void theFavouriteGetsTheFloorOddsAndAPairPaysMoreThanItsWinner() {
        Play play = racecourse();
        for (int i = 0; i < 5; i++)
            stats(play.scene.runners[i], i == 2 ? 100 : 45);
        play.town.rebuildOdds();
        int[] odds = play.town.oddsTable;
        // Index i * 6 equals i * 5 + i, the diagonal of a five-by-five table, read as a runner's
        // own odds; row 2 off the diagonal pairs the favourite with each other runner.
        assertEquals(11, odds[2 * 6]);
        for (int i = 0; i < 5; i++) {
            if (i != 2)
                assertTrue(odds[i * 6] > odds[2 * 6]);
            if (i != 2)
                assertTrue(odds[2 * 5 + i] > odds[2 * 6]);
        }
    }

    @Test
    public void runRacePlacesByStrengthAndReportsAPickedHorseOutsideTheTopThree() {
        Play play = RaceTest.entered();
        int picked = play.data.pickedHorse;
        for (int i = 0; i < 5; i++)
            stats(play.scene.runners[i], i == picked ? 41 : 50 + 10 * i);
        int energy = play.data.horses[0].energy;
        byte[] placements = play.town.runRace(true, 30);
        int[] order = new int[5];
        // Expected order of the other four runners: highest index first, skipping the picked one.
        for (int i = 4, n = 0; i >= 0; i--)
            if (i != picked)
                order[n++] = i;
        assertEquals(order[0], placements[0]);
        assertEquals(order[1], placements[1]);
        assertEquals(order[2], placements[2]);
        // Slot 3 holds the picked horse's zero-based place when it misses the top three, and slot
        // 4 names it.
        assertEquals("fifth place", 4, placements[3]);
        assertEquals(picked, placements[4]);
        assertEquals(energy - 30, play.data.horses[0].energy);

        stats(play.scene.runners[picked], 100);
        placements = play.town.runRace(true, 30);
        assertEquals(picked, placements[0]);
        // A win by the picked horse, or a race run with false, leaves slot 3 at -1.
        assertEquals(-1, placements[3]);
        assertEquals(-1, play.town.runRace(false, 30)[3]);
    }

    @Test
    public void aStakeOverTheMoneyIsCutToTheMoney() {
        Play play = Play.newGame();
        play.data.money = 3210;
        play.town.stakes = new int[] {0, 0, 0, 2, 0};
        play.town.syncStakeDigits();
        assertArrayEquals(new int[] {0, 0, 0, 2, 0}, play.town.stakes);
        play.town.stakes = new int[] {9, 9, 9, 9, 0};
        play.town.syncStakeDigits();
        // Read lowest digit first, {0,0,0,2,0} is 2000, within 3210, so it stays; {9,9,9,9,0} is
        // 9999 and is cut to 3210, stored as {0,1,2,3,0}.
        assertArrayEquals(new int[] {0, 1, 2, 3, 0}, play.town.stakes);
    }

    @Test
    public void racersAreOrderedByDistanceAndLaneAndBoxesOverlapAtTheirEdges() {
        BattleScene race = racecourse().scene.arena;
        int[] accumulated = {80, 400, 400, 40, 240};
        int[] positions = {30, 10, 50, 0, 20};
        for (int i = 0; i < 5; i++) {
            race.racers[i].accumulated = accumulated[i];
            race.racers[i].position = (short) positions[i];
        }
        race.sortByPosition();
        assertArrayEquals("the leader first; a tie puts the higher index ahead", new byte[] {2, 1, 4, 0, 3}, race.rankOrder);
        // Draw order is by lane position, smallest first: 0, 10, 20, 30, 50 gives racers 3, 1, 4,
        // 0, 2.
        race.sortByY();
        assertArrayEquals(new byte[] {3, 1, 4, 0, 2}, race.drawOrder);

        assertTrue("touching edges overlap", race.rectsOverlap(0, 0, 40, 8, 40, 8, 40, 8));
        assertFalse(race.rectsOverlap(0, 0, 40, 8, 41, 0, 40, 8));

        for (int i = 0; i < 5; i++) {
            race.racers[i].accumulated = 4000 - 80 * i;
            race.racers[i].position = (short) (20 * i);
            race.racers[i].pace = 0;
        }
        // Racer 1 now shares lane 0 with racer 0 and trails it by 100; racer 0 leads at 4000 and
        // racer 2 is at 3840.
        race.racers[1].position = 0;
        race.racers[1].accumulated = 3900;
        race.sortByPosition();
        assertArrayEquals("160 units behind the leader is 20 pixels right", new int[] {85, 120, 40, 8}, race.racerBox(2));
        assertEquals("a racer overlapping in the lane blocks", 1, race.findBlocker(0));
        assertEquals(-1, race.findBlocker(4));
    }

    @Test
    public void atTheFinishEachRacerChangesLaneByItsOwnBlocker() {
        BattleScene race = racecourse().scene.arena;
        int[] positions = {40, 32, 120, 100, 80};
        for (int i = 0; i < 5; i++) {
            race.racers[i].accumulated = 0;
            race.racers[i].pace = 0;
            race.racers[i].stability = 100;
            race.racers[i].position = (short) positions[i];
        }
        // phase is static, so this value is shared by every BattleScene until something sets it
        // again.
        BattleScene.phase = 5;
        race.update();
        assertEquals("racer 1, boxed in by racer 0 below it, moves up", 30, race.racers[1].position);
        assertEquals(40, race.racers[0].position);
        assertEquals(100, race.racers[3].position);
        assertEquals(80, race.racers[4].position);
    }
}
