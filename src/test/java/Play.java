import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the real MIDlet on MicroEmulator's headless MIDP, with the system class loader so that a
// test reaches the MIDlet's own objects, and plays it as a player does: the game loop is stopped
// and the test presses keys and runs the ticks itself.
public class Play {
    /**
     * MIDP game-key codes, which are negative; 48 is the code of the '0' key.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, ZERO = 48;
    public HorseRacingMIDlet midlet;
    public RandomSource game;
    public GameScene scene;
    public HorseRacingScreen town;
    public GameData data;

    public static Play start() {
        // The system class loader lets the test and the MIDlet share classes, so its objects can
        // be cast and read.
        Headless.main(new String[] {"--usesystemclassloader", "HorseRacingMIDlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        return attach();
    }

    // the MIDlet started again on the same emulator, and so on the same record store
    public static Play restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static Play attach() {
        Play play = new Play();
        // Waits up to 500 x 10 ms for the MIDlet to build its game.
        for (int i = 0; i < 500 && play.game == null; i++) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof HorseRacingMIDlet)
                play.game = ((HorseRacingMIDlet) current).game;
            sleep(10);
        }
        play.midlet = (HorseRacingMIDlet) MIDletBridge.getCurrentMIDlet();
        // From here on, only the test ticks. The 300 ms sleep lets the loop end its last tick and
        // sleep.
        play.game.stop();
        sleep(300);
        play.scene = play.game.gameScene;
        play.town = play.scene.menu;
        play.data = play.scene.settings;
        return play;
    }

    // sound prompt answered No, loading, splash and "Press Any Key" passed
    public static Play mainMenu() {
        Play play = start();
        play.press(RIGHT_SOFT);
        play.tick(30);
        play.press(FIRE);
        return play;
    }

    public static Play newGame() {
        Play play = mainMenu();
        play.press(FIRE);
        play.tick(10);
        return play;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // MicroEmulator's EventDispatcher can throw from repaint, the last call of a tick, when its
    // thread takes the pending paint while the test's ticks come fast; the tick is done by then
    public void tick(int n) {
        for (int i = 0; i < n; i++)
            try {
                game.tick();
            } catch (NullPointerException e) {
                // Only NullPointerExceptions thrown in EventDispatcher are swallowed.
                if (!e.getStackTrace()[0].getClassName().equals("org.microemu.device.ui.EventDispatcher"))
                    throw e;
            }
    }

    // a key held for one tick, then a tick for the scene change it asked for
    public void press(int key) {
        game.keyPressed(key);
        // The tick between press and release makes the release go straight through rather than
        // wait.
        tick(1);
        game.keyReleased(key);
        tick(1);
    }

    public void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    // the town's place 0 stable, 1 racecourse, 2 market, 3 vault, entered
    public void enter(int place) {
        // Counts rights from place 0, so the town cursor must start there.
        press(RIGHT, place);
        press(FIRE);
        tick(2);
    }

    // with money set, the market's starter horse bought
    public Fighter buyStarter() {
        data.money = 500000;
        enter(2);
        press(FIRE);
        press(FIRE);
        press(ZERO);
        // The horse just bought is the last in the list.
        return data.horses[data.horses.length - 1];
    }

    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared in the owner's own class.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
