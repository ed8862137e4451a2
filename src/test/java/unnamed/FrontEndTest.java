/*
 * Covers the front end from launch to the main menu's six entries, pressing keys and commands in
 * the emulator. Private screen state is read by reflection through field. The continue tests first
 * leave a save behind with saveAndLeave and then reopen it from the menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordetor.richmancn.ui40_sc.RichmanCnMIDlet;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 1 to 8: the splashes, the title and the main menu.
 */
public class FrontEndTest extends MidletTestCase {

    /**
     * The main menu's state is private. 2 is the title, 3 the menu, and lower values the splashes,
     * as the first test's waits show.
     */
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
        // Key 53 on the title opens the menu at its first entry.
        key(53);
        assertEquals(3, state(menu));
        assertEquals(0, field(menu, "selectedIndex"));
    }

    @Test
    public void mainMenuWrapsAndRightSoftKeyGoesBackToTitle() throws Exception {
        MainMenuCanvas menu = mainMenu();
        // -1 from the first entry wraps to the sixth; -2 from there wraps back.
        key(-1);
        assertEquals(5, field(menu, "selectedIndex"));
        key(-2);
        assertEquals(0, field(menu, "selectedIndex"));
        key(-7);
        assertEquals(2, state(menu));
    }

    @Test
    public void newGameOpensBoardWithChosenCharacterAsPlayerZero() {
        BoardCanvas board = newGame(1);
        assertEquals(1, board.characters[0]);
        // The other two characters go to the computers, so the three together must be 0, 1 and 2
        // in some order.
        int[] sorted = board.characters.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[] {0, 1, 2}, sorted);
        assertEquals(0, board.currentPlayer);
    }

    private static void pickContinue() {
        mainMenu();
        // Continue is the menu's second entry.
        key(-2, 53);
    }

    /**
     * Saves a game with these cash figures and leaves it with the right soft key.
     */
    private static void saveAndLeave(int... cash) {
        BoardCanvas board = newGame(0);
        board.positions[0] = 5;
        // Sets the three players' cash and player 0's square 5. saveGame then writes them before
        // the right soft key leaves the board.
        System.arraycopy(cash, 0, board.cash, 0, 3);
        board.saveGame();
        key(-7);
        waitForScreen(MainMenuCanvas.class);
    }

    @Test
    public void continueResumesSavedGameOnPlayerZerosTurnEvenWithOneComputerBankrupt() {
        // A computer below zero doesn't block continuing; the game resumes on player 0's turn.
        saveAndLeave(1234, -1, 4500);
        pickContinue();
        BoardCanvas board = waitForScreen(BoardCanvas.class);
        assertEquals(5, board.positions[0]);
        assertArrayEquals(new int[] {1234, -1, 4500}, board.cash);
        assertEquals(0, board.currentPlayer);
    }

    @Test
    public void continueWithoutOrWithFinishedSaveSaysSoAndGoesBack() throws Exception {
        // No store gives 无任何资料. Player 0 saved below zero instead gives 游戏结束, and both go back to
        // the menu.
        deleteStore("RichMan22");
        pickContinue();
        waitForForm("无任何资料");
        command("返回");
        waitForScreen(MainMenuCanvas.class);

        saveAndLeave(-1, 4500, 4500);
        pickContinue();
        waitForForm("游戏结束");
        command("返回");
        waitForScreen(MainMenuCanvas.class);
    }

    @Test
    public void bestRecordsShowDefaultsWithHeadsAndGoBack() throws Exception {
        deleteStore("RichManScore2");
        mainMenu();
        // The third entry shows the records. With the store deleted, the defaults appear.
        key(-2, -2, 53);
        CardCanvas table = waitForScreen(CardCanvas.class);
        assertEquals("孙小美", table.rankings[0][0]);
        assertEquals("105", table.rankings[0][1]);
        assertEquals("钱夫人", table.rankings[2][0]);
        Image shot = Image.createImage(128, 128);
        // Painting into a 128 by 128 image lets the test sample a pixel of the first row's head.
        table.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 79, 48, 1, 1);
        // 孙小美's head is the third of head.png's three.
        assertEquals(0xf078b4, pixel[0] & 0xffffff);
        command("返回");
        waitForScreen(MainMenuCanvas.class);
    }

    @Test
    public void soundSettingSwitchesTheTitleTune() throws Exception {
        MainMenuCanvas menu = mainMenu();
        try {
            // The fourth entry opens the sound setting (state 5). Its first option keeps the tune
            // playing, and the second turns sound off and stops the tune.
            key(-2, -2, -2, 53);
            assertEquals(5, state(menu));
            key(53);
            assertTrue(tunePlaying(menu));
            assertEquals(3, state(menu));
            key(-2, -2, -2, 53, -2, 53);
            assertFalse(RichmanCnMIDlet.soundOn);
            assertFalse(tunePlaying(menu));
        } finally {
            RichmanCnMIDlet.soundOn = true;
        }
    }

    @Test
    public void helpShowsTextAndOkGoesBack() throws Exception {
        mainMenu();
        // Two steps back from the first entry reach the fifth, help.
        key(-1, -1, 53);
        assertTrue(waitForForm("游戏说明").contains("游戏规则"));
        command("确定");
        waitForScreen(MainMenuCanvas.class);
    }

    @Test
    public void leaveEndsTheMidlet() {
        mainMenu();
        key(-1);
        // The press skips key(), whose sync waits on the event thread. The test waits instead for
        // running() to turn false.
        access().keyPressed(53);
        waitFor("the MIDlet to end", () -> !running());
    }
}
