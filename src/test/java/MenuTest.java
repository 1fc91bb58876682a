/*
 * Drives the real menus through Play key by key and checks the screen ids they reach: 0 the sound
 * prompt, 1 loading, 2 splash, 3 the main menu, 4 settings, 8 instructions, 9 about, 11 the game
 * and 13 Load Game. Two of the tests restart the MIDlet on the same emulator to show that the
 * settings and a saved slot survive in the record store.
 */
import static org.junit.Assert.*;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void startPassesTheLoadingAndSplashToTheMainMenuWhichMovesAndExits() {
        Play play = Play.start();
        assertEquals(0, play.game.screen);
        play.press(Play.FIRE);
        // Each press is a key press, one tick, the release and one more tick, so the screen id is
        // read after the key's scene change.
        assertEquals("the sound prompt answers to the soft keys only", 0, play.game.screen);
        play.press(Play.RIGHT_SOFT);
        assertEquals("the loading screen passed by itself", 1, play.game.screen);
        // Screen 1 moves on to screen 2 by itself within these 21 ticks.
        play.tick(21);
        assertEquals(2, play.game.screen);
        play.press(Play.FIRE);
        assertEquals(3, play.game.screen);
        play.press(Play.DOWN, 2);
        play.press(Play.UP);
        play.press(Play.FIRE);
        // The eight ticks let the menu's transition finish before the new screen id is checked.
        play.tick(8);
        assertEquals("Load Game", 13, play.game.screen);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.DOWN, 9);
        play.press(Play.FIRE);
        play.tick(8);
        assertNotSame("Exit ends the MIDlet", play.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void newGameOpensTheTownWithFiftyThousandAndNoHorses() {
        Play play = Play.newGame();
        assertEquals(11, play.game.screen);
        assertEquals(0, play.scene.sceneId);
        assertEquals(50000, play.data.money);
        assertEquals(0, play.data.horses.length);
        assertEquals(0, play.data.day);
    }

    @Test
    public void settingsAreKeptInTheRecordStoreAcrossARestart() {
        Play play = Play.mainMenu();
        assertFalse(SoundManager.isSfxEnabled());
        play.press(Play.DOWN, 2);
        play.press(Play.FIRE);
        play.tick(8);
        assertEquals(4, play.game.screen);
        play.press(Play.FIRE);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.RIGHT_SOFT);
        assertEquals(3, play.game.screen);
        // Store "GameEffect" keeps one setting per record. After the toggles, record 1 starts with
        // 1 and record 2 with 0, and after the restart these read back as sound effects on and
        // vibration off.
        assertEquals(1, Storage.readRecord("GameEffect", 1)[0]);
        assertEquals(0, Storage.readRecord("GameEffect", 2)[0]);
        play.midlet.notifyDestroyed();
        Play.restart();
        assertTrue(SoundManager.isSfxEnabled());
        assertFalse(SoundManager.isVibrationEnabled());
    }

    @Test
    public void instructionsHaveFourPagesThatScrollAndAboutShowsTheVersion() {
        Play play = Play.mainMenu();
        play.press(Play.DOWN, 3);
        play.press(Play.FIRE);
        play.tick(8);
        assertEquals(8, play.game.screen);
        MenuScreen menu = play.game.menuScreen;
        String[] lines = (String[]) Play.field(menu, "lines");
        assertTrue(lines.length > 14);
        play.press(Play.DOWN, lines.length);
        // Fourteen rows are visible, so with 20 lines the scroll stops at 6, however many DOWN
        // presses follow.
        assertEquals("scrolls until the last line reaches the bottom row", lines.length - 14, Play.field(menu, "selected"));
        play.press(Play.RIGHT);
        assertEquals(1, menu.page);
        assertEquals("a new page starts at the top", 0, Play.field(menu, "selected"));
        // Two LEFT presses from page 1 go to page 0 and then wrap to page 3, the last of four
        // pages.
        play.press(Play.LEFT, 2);
        assertEquals("pages wrap", 3, menu.page);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.DOWN, 4);
        play.press(Play.FIRE);
        play.tick(8);
        assertEquals(9, play.game.screen);
        assertTrue(java.util.Arrays.asList((String[]) Play.field(menu, "lines")).contains("V.1.0"));
    }

    @Test
    public void aGameSavedInTheVaultLoadsBackAfterARestart() {
        Play play = Play.newGame();
        Fighter horse = play.buyStarter();
        // Four races and day 6 are set so that the loaded game can be told apart from a new one.
        horse.races = 4;
        play.data.day = 6;
        play.enter(3);
        assertEquals(4, play.scene.sceneId);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(23, play.scene.sceneId);
        // saveToSlot labels day 6 as "DAY 7". Slot 0 keeps the very "-" literal, which assertSame
        // checks by identity.
        assertEquals("DAY 7", play.data.slotNames[1]);
        assertSame("-", play.data.slotNames[0]);
        play.midlet.notifyDestroyed();

        play = Play.restart();
        play.press(Play.RIGHT_SOFT);
        // The same route as Play.mainMenu, done by hand on the restarted MIDlet.
        play.tick(30);
        play.press(Play.FIRE);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.tick(8);
        assertEquals(13, play.game.screen);
        assertEquals("DAY 7", play.data.slotNames[1]);
        play.press(Play.FIRE);
        assertEquals("an empty slot does not load", 13, play.game.screen);
        play.press(Play.UP);
        play.press(Play.FIRE);
        play.tick(2);
        assertEquals(0, play.scene.sceneId);
        // The money held when the slot was saved, after buyStarter's purchase.
        assertEquals(300000, play.data.money);
        assertEquals(6, play.data.day);
        assertEquals(1, play.data.horses.length);
        assertEquals(horse.name, play.data.horses[0].name);
        assertEquals(55, play.data.horses[0].stamina);
        assertEquals(4, play.data.horses[0].races);
    }
}
