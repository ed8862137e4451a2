/*
 * Checks the computer players' turns and how a game ends, driving the board from MidletTestCase
 * like the other tests. The win and loss tests follow the screens from the final payment to the
 * records or the title.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Jobs 21 to 23: the computer players' turns, and the end of the game.
 */
public class ComputerTurnTest extends MidletTestCase {

    @Test
    public void computerPlayersBuyUseCardsAndHandTheTurnBack() {
        BoardCanvas board = newGame(0);
        // Card 1 for player 2 halves the others' cash. Player 1 buys square 3 (10) for 200 and
        // ends with 4300 / 2 = 2150. Player 0 ends with 2250, and player 2 gains both halves, 4500
        // + 2250 + 2150 = 8900.
        board.cards[2][0] = 1;
        board.currentPlayer = 1;
        roll(board, 2, 6);
        waitFor("player 1 to buy", () -> board.houses[3] == 10);
        waitFor("player 0's turn", () -> board.currentPlayer == 0 && current() == board);
        assertEquals(16, board.cards[2][0]);
        assertArrayEquals(new int[] {2250, 2150, 8900}, board.cash);
    }

    @Test
    public void winShowsCongratulationsThenTheRecordsWithTheNewRow() throws Exception {
        deleteStore("RichManScore2");
        // Player 0 plays character 2. With player 1 already bankrupt, player 2's 100 can't cover
        // player 0's level-4 square 3, so player 0 wins in round 1.
        BoardCanvas board = newGame(2);
        board.houses[3] = 4;
        board.cash[1] = -1;
        board.cash[2] = 100;
        board.currentPlayer = 2;
        roll(board, 2, 6);
        waitFor("the win and its record", () -> board.screenState == 2 && board.rank == 1);
        key(-7);
        CardCanvas result = waitForScreen(CardCanvas.class);
        assertEquals(3, result.mode);
        assertEquals(1, result.rank);
        command("继续");
        CardCanvas records = waitForScreen(CardCanvas.class);
        assertEquals(1, records.rank);
        // The new 1-round row goes first and pushes the default 105 row down.
        assertArrayEquals(new String[] {"钱夫人", "1"}, records.rankings[0]);
        assertArrayEquals(new String[] {"孙小美", "105"}, records.rankings[1]);
    }

    @Test
    public void lossShowsThePictureThenGoesToTheTitle() throws Exception {
        BoardCanvas board = newGame(0);
        // Player 1's level-4 square costs more than player 0's 100, so paying ends the game on the
        // loss picture (screenState 3).
        board.houses[3] = 40;
        board.cash[0] = 100;
        roll(board, 2, 6);
        waitForForm("支付金钱");
        command("继续");
        waitFor("the loss", () -> board.screenState == 3);
        key(53);
        waitForScreen(MainMenuCanvas.class);
    }
}
