/*
 * Plays races through Play, starting from a new game with the starter horse bought. It covers
 * entry, stakes, live and skipped races, pauses, the day's end, the championship and game over.
 * Each test checks GameScene's scene ids (9 racecourse, 12 to 14 the stake screens, 15 race info,
 * 16 the live race, 17 results, 18 day results, 19 credits, 21 bonus title, 24 game over) and the
 * money, stats and lineup they leave behind. champion gives the picked horse stats high enough to
 * decide a race, so the winner and the payout can be asserted.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class RaceTest {
    // a new game with the starter horse bought and entered in the day's first race
    static Play entered() {
        Play play = Play.newGame();
        play.buyStarter();
        play.enter(1);
        assertEquals("the entry offer", 11, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals("the horse pick", 10, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals(9, play.scene.sceneId);
        return play;
    }

    // the racecourse tab 0 Race Info, 1 Bet, 2 Start Race, 3 Results, opened
    static void tab(Play play, int tab) {
        // Tabs wrap to the right, so the number of presses is the forward distance: from tab 1 to
        // tab 0 it is (0 - 1 + 4) % 4 = 3.
        play.press(Play.RIGHT, (tab - play.town.tab + 4) % 4);
        play.press(Play.FIRE);
        play.tick(2);
    }

    // the picked horse given stats that no runner of the field can beat
    static Fighter champion(Play play, int stat) {
        Fighter horse = play.data.horses[play.data.pickedSlot];
        // Speed, thrust, acceleration, stability, stamina and energy all get the same value; the
        // cast keeps it in a byte, so 127 is the highest it can be.
        horse.speed = horse.thrust = horse.acceleration = horse.stability = horse.stamina = horse.energy = (byte) stat;
        return horse;
    }

    @Test
    public void racecourseTakesAndCancelsAStakeOnTheFiveRunners() {
        Play play = entered();
        // The player's horse fills runner place pickedHorse in the field.
        assertSame(play.data.horses[0], play.scene.runners[play.data.pickedHorse]);
        assertTrue(play.scene.playerEntered);
        tab(play, 0);
        assertEquals("Race Info", 15, play.scene.sceneId);
        for (int i = 0; i < 5; i++)
            assertNotNull(play.scene.runners[i].name);
        play.press(Play.ZERO);
        tab(play, 1);
        assertEquals(12, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals("stake entry", 13, play.scene.sceneId);
        int money = play.data.money;
        // These presses set the stake to 21, which is taken from the money at once.
        play.press(Play.UP);
        play.press(Play.LEFT);
        play.press(Play.UP, 2);
        play.press(Play.FIRE);
        assertEquals(12, play.scene.sceneId);
        assertEquals(21, play.town.bets[0]);
        assertEquals(money - 21, play.data.money);
        play.press(Play.FIRE);
        assertEquals("cancel the stake?", 14, play.scene.sceneId);
        // Confirming the cancel refunds the whole stake.
        play.press(Play.FIRE);
        assertEquals(0, play.town.bets[0]);
        assertEquals(money, play.data.money);
    }

    @Test
    public void resultsNowPayTheBetsByTheOddsAndSimulateTheRestOfTheDay() {
        Play play = entered();
        Fighter horse = champion(play, 100);
        int picked = play.data.pickedHorse;
        tab(play, 1);
        play.press(Play.RIGHT, picked);
        play.press(Play.DOWN, picked);
        play.press(Play.FIRE);
        play.press(Play.UP);
        play.press(Play.FIRE);
        // The odds table holds six entries per runner, and this bet pays on the first entry of the
        // picked runner.
        int odds = play.town.oddsTable[picked * 6];
        int money = play.data.money;
        play.press(Play.ZERO);
        tab(play, 3);
        assertEquals(17, play.scene.sceneId);
        assertEquals("the picked horse won", picked, play.data.lineup[0]);
        // The payout is the odds over ten plus the race prize; at grade E in race index 1 the
        // prize part would be 10000 * 2 = 20000.
        assertEquals(money + odds / 10 + GameData.prizeTable[0] * GameData.raceBonus[play.data.raceIndex], play.data.money);
        assertEquals(1, horse.races);
        assertEquals(1, horse.wins);
        // Results with races still left simulate them, so the race number reaches 4 and races 2 to
        // 5 each have a name at index race * 4.
        assertEquals(4, play.scene.raceNumber);
        for (int race = 1; race < 5; race++)
            assertNotNull("race " + (race + 1) + " was run", play.data.lineupNames[race * 4]);
    }

    @Test
    public void aLiveRaceRunsThroughEveryPhaseToTheResultsAndZeroSkipsIt() {
        Play play = entered();
        Fighter horse = play.data.horses[0];
        tab(play, 2);
        assertEquals(16, play.scene.sceneId);
        boolean[] phases = new boolean[6];
        // The 3000-tick cap ends the loop if the race never reaches its results.
        for (int i = 0; i < 3000 && play.scene.sceneId == 16; i++) {
            play.tick(1);
            phases[BattleScene.phase] = true;
            // keyPressed is called here without a tick, so the spur's energy cost of 2 and its
            // timer of 10 are checked at once. The test waits until the timer is spent and energy
            // is above 2.
            if (BattleScene.phase == 2 && horse.spurTimer == 0 && horse.energy > 2) {
                int energy = horse.energy;
                play.game.keyPressed(Play.FIRE);
                assertEquals("the spur", energy - 2, horse.energy);
                assertEquals(10, horse.spurTimer);
                play.game.keyReleased(Play.FIRE);
            }
        }
        assertEquals(17, play.scene.sceneId);
        for (int phase = 0; phase < 6; phase++)
            assertTrue("phase " + phase, phases[phase]);
        assertEquals(1, horse.races);
        // lineup[0] holds the first place of race 1, so the horse has a win exactly when it came
        // first.
        assertEquals(horse.wins == 1, play.data.lineup[0] == play.data.pickedHorse);

        play.press(Play.FIRE);
        play.tick(2);
        // Screen 22 can come between the results and the racecourse, and it needs one more FIRE.
        if (play.scene.sceneId == 22)
            play.press(Play.FIRE);
        assertEquals("the next race", 9, play.scene.sceneId);
        assertEquals(1, play.scene.raceNumber);
        tab(play, 2);
        play.tick(40);
        // ZERO during a live race jumps straight to the results; race 2's names start at
        // lineupNames[4].
        play.press(Play.ZERO);
        assertEquals(17, play.scene.sceneId);
        assertNotNull(play.data.lineupNames[4]);
    }

    @Test
    public void pausesOpenTheSettingsMenuAndInstructionsAndReturnToTheGame() {
        Play play = entered();
        tab(play, 2);
        play.tick(40);
        // RIGHT_SOFT during a race opens screen 5, and pressing it again returns to the game with
        // the race scene kept. LEFT_SOFT leaves for the main menu, whose first item resumes the
        // race.
        play.press(Play.RIGHT_SOFT);
        assertEquals("in-game settings", 5, play.game.screen);
        play.press(Play.RIGHT_SOFT);
        assertEquals(11, play.game.screen);
        assertEquals(16, play.scene.sceneId);
        play.press(Play.LEFT_SOFT);
        assertEquals(3, play.game.screen);
        play.press(Play.FIRE);
        play.tick(8);
        assertEquals("Continue", 11, play.game.screen);
        assertEquals(16, play.scene.sceneId);
        // Key code 35 is MIDP's KEY_POUND, which opens screen 7.
        play.press(35);
        assertEquals(7, play.game.screen);
        play.press(Play.RIGHT_SOFT);
        assertEquals(11, play.game.screen);
        // Hiding the canvas pauses the game into screen 5, just as the right soft key does.
        play.game.hideNotify();
        assertEquals(5, play.game.screen);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.ZERO);
        assertEquals(17, play.scene.sceneId);

        play = Play.newGame();
        // From the town the right soft key opens the main menu, and its first item returns to town
        // scene 0.
        play.press(Play.RIGHT_SOFT);
        assertEquals(3, play.game.screen);
        play.press(Play.FIRE);
        play.tick(8);
        assertEquals(11, play.game.screen);
        assertEquals(0, play.scene.sceneId);
    }

    @Test
    public void afterRaceFiveTheDayEndsAndTheNextBeginsWithEnergyRestored() {
        Play play = entered();
        Fighter horse = play.data.horses[0];
        tab(play, 3);
        int energy = horse.energy;
        assertTrue(energy < horse.stamina);
        play.press(Play.FIRE);
        play.tick(2);
        if (play.scene.sceneId == 22)
            play.press(Play.FIRE);
        assertEquals("the day's results", 18, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals(0, play.scene.sceneId);
        assertEquals(1, play.data.day);
        // Overnight, energy gains three fifths of stamina, capped at stamina: stamina 55 and
        // energy 20 give 20 + 33 = 53.
        assertEquals(Math.min(horse.stamina, energy + horse.stamina * 3 / 5), horse.energy);
        assertTrue(horse.available);
    }

    @Test
    public void aBonusRaceWonGivesATrophyAndTheThirdAtGradeAEndsInTheChampionship() {
        Play play = Play.newGame();
        play.buyStarter();
        // Day 19 makes the day's first race a bonus race.
        play.data.day = 19;
        play.enter(1);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertTrue(play.scene.bonusRace);
        // grade A with two trophies; past 100, the stats still win against a grade A field
        Fighter horse = champion(play, 127);
        horse.level = 4;
        // With grade A (level 4) and two trophies, a win brings the third trophy, then the title
        // screen, then the credits with finished set.
        horse.trophies = 2;
        tab(play, 3);
        play.press(Play.FIRE);
        play.tick(2);
        assertEquals("the bonus title", 21, play.scene.sceneId);
        assertEquals(3, horse.trophies);
        play.press(Play.FIRE);
        play.tick(2);
        assertEquals("the credits", 19, play.scene.sceneId);
        assertTrue(play.data.finished);
        // The credits run on their own, and after 700 ticks scene 22 is showing.
        play.tick(700);
        assertEquals(22, play.scene.sceneId);
    }

    @Test
    public void noMoneyAndNoHorsesEndTheGame() {
        Play play = Play.newGame();
        play.data.money = 0;
        play.enter(3);
        // ZERO in the vault with no money and no horses leads to game over two ticks later.
        play.press(Play.ZERO);
        play.tick(2);
        assertEquals("game over", 24, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals(3, play.game.screen);
    }
}
