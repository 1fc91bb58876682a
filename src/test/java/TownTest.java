/*
 * Drives the town through simulated key presses on a new game and checks which scene each press
 * leads to, along with the message lines, money and stable contents. Play.press sends a key,
 * optionally several times, and sceneId shows where the game is: 0 is the town, 1 the market and 9
 * the racecourse. Some tests set money or stats directly first, so the outcome rests on those
 * values.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class TownTest {
    @Test
    public void stableWithNoHorseAndMarketUnderTwoHundredThousandStayInTown() {
        Play play = Play.newGame();
        play.press(Play.FIRE);
        assertEquals(0, play.scene.sceneId);
        assertTrue(play.town.lines[0].startsWith("You do not have any horses."));
        // Exactly 200000 still keeps the market shut; the next test gets in with 200001.
        play.data.money = 200000;
        play.press(Play.RIGHT, 2);
        play.press(Play.FIRE);
        assertEquals(0, play.scene.sceneId);
        assertTrue(play.town.lines[0].startsWith("Horse Market will be opened only"));
    }

    @Test
    public void marketSellsAHorseAboveItsPriceToAStableOfFewerThanThree() {
        Play play = Play.newGame();
        play.data.money = 200001;
        play.enter(2);
        assertEquals(1, play.scene.sceneId);
        assertEquals("the starter costs 200,000", 200000, play.town.stakes[0]);
        Fighter offered = play.town.horses[0];
        // The first FIRE opens scene 2 and the second completes the sale back in the market,
        // leaving 200001 - 200000 = 1.
        play.press(Play.FIRE);
        assertEquals(2, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals(1, play.scene.sceneId);
        assertEquals(1, play.data.money);
        assertSame(offered, play.data.horses[0]);
        assertEquals(0, offered.races);

        // With 1 left, FIRE after DOWN stays in the market.
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals("money not above the price", 1, play.scene.sceneId);
        play.data.money = 99999999;
        // Even with ample money, a stable of three, here the same horse three times, refuses the
        // purchase.
        play.data.horses = new Fighter[] {offered, offered, offered};
        play.press(Play.FIRE);
        assertEquals("three horses owned", 1, play.scene.sceneId);
    }

    @Test
    public void trainingRaisesAStatAtTheShownCostAndRetiringEmptiesTheStable() {
        Play play = Play.newGame();
        Fighter horse = play.buyStarter();
        // Four stats at 99 leave the grade after training to depend on stamina alone.
        horse.speed = 99;
        horse.thrust = 99;
        horse.acceleration = 99;
        horse.stability = 99;
        play.enter(0);
        assertEquals(6, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals(8, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals(7, play.scene.sceneId);
        // Three DOWNs and a RIGHT pick the stamina row and raise it; the cost shown equals
        // computeTrainingGain().
        play.press(Play.DOWN, 3);
        play.press(Play.RIGHT);
        int cost = play.town.cost;
        assertEquals(play.town.computeTrainingGain(), cost);
        assertTrue(cost > 0);
        int money = play.data.money;
        play.press(Play.FIRE);
        assertEquals(8, play.scene.sceneId);
        assertEquals(56, horse.stamina);
        assertEquals(money - cost, play.data.money);
        assertEquals("(99*4 + 56 - 250) / 50 is grade A", 4, horse.level);

        // From the stable screen, RIGHT then FIRE reaches scene 20, where one more FIRE retires
        // the only horse.
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertEquals(20, play.scene.sceneId);
        play.press(Play.FIRE);
        assertEquals(0, play.data.horses.length);
        assertEquals(0, play.scene.sceneId);
    }

    @Test
    public void aTapReleasedBeforeTheNextTickStillOpensThePlace() {
        Play play = Play.newGame();
        play.press(Play.RIGHT);
        // Press and release arrive with no tick between, so the press must outlast its release for
        // the racecourse to open three ticks later.
        play.game.keyPressed(Play.FIRE);
        play.game.keyReleased(Play.FIRE);
        play.tick(3);
        assertEquals("the racecourse", 9, play.scene.sceneId);
    }
}
