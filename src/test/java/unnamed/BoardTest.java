package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Jobs 9 to 20: player 0's turn on the board.
 */
public class BoardTest extends MidletTestCase {

    @Test
    public void jailedPlayerSpendsTheJailFreeCardNotTheAngel() {
        BoardCanvas board = newGame(0);
        board.jailTurns[0] = 2;
        board.cards[0][0] = 5;
        board.cards[0][1] = 3;
        board.currentPlayer = 2;
        board.nextTurn(false);
        assertEquals(0, board.jailTurns[0]);
        assertArrayEquals(new int[] {5, 16, 16, 16, 16}, board.cards[0]);
    }
}
