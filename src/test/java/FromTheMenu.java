import org.junit.Before;
import org.junit.BeforeClass;

// Test classes that play from the main menu of one start of the game, a fresh game each test.
public abstract class FromTheMenu {
    @BeforeClass
    public static void startToMenu() {
        GameDriver.startToMenu();
    }

    @Before
    public void freshGame() {
        // Cheat mode is static and some tests turn it on, so each test starts with it off.
        BoardScreen.cheatMode = false;
        GameData.resetGame();
    }
}
