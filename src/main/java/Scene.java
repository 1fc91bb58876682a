// One screen of the game as RandomSource drives it: MenuScreen for the menus, GameScene for the game.
public interface Scene
{
	// after RandomSource.setScreen
	void setupScreen();

	// hideNotify
	void pauseSound();

	// showNotify
	void onShow();

	// each tick
	void update();

	/**
	 * Draws into the 240x240 buffer, after update in every tick.
	 */
	void paint(Graphics graphics);

	// key pressed
	void handleKey(int key);

	// key released
	void clearPendingKey(int key);
}
