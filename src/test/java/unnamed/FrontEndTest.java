package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1 to 8: the splashes, the title and the main menu.
 */
public class FrontEndTest extends MidletTestCase {

    private static int state(MainMenuCanvas menu) throws Exception {
        return (Integer) field(menu, "screenState");
    }

    private static boolean tunePlaying(MainMenuCanvas menu) throws Exception {
        return ((SoundPlayer) field(menu, "sound")).playing;
    }

    @Test
    public void startShowsSplashesThenTitleWithTuneAndFiveOpensMenu() throws Exception {
        startFresh();
        MainMenuCanvas menu = (MainMenuCanvas) current();
        assertTrue(state(menu) < 2);
        waitFor("the title", () -> state(menu) == 2);
        assertTrue(tunePlaying(menu));
        key(53);
        assertEquals(3, state(menu));
        assertEquals(0, field(menu, "selectedIndex"));
    }

    private static void pickContinue() {
        mainMenu();
        key(-2, 53);
    }

    /**
     * Saves a game with these cash figures and leaves it with the right soft key.
     */
    private static void saveAndLeave(int... cash) {
        BoardCanvas board = newGame(0);
        board.positions[0] = 5;
        System.arraycopy(cash, 0, board.cash, 0, 3);
        board.saveGame();
        key(-7);
        waitForScreen(MainMenuCanvas.class);
    }

    @Test
    public void continueAfterOneComputerPlayerWentBankrupt() {
        saveAndLeave(4500, -1, 4500);
        pickContinue();
        assertEquals(-1, waitForScreen(BoardCanvas.class).cash[1]);
    }
}
