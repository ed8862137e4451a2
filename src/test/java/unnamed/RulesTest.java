/*
 * Checks the board's rules directly by calling its methods on a fresh game, without rolls or
 * screens. Also covered are the save's byte layout and the best-records table kept by the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules that the board's jobs rest on.
 */
public class RulesTest extends MidletTestCase {

    @Test
    public void rentFollowsTheLevelAndAddsUpOneOwnersNeighbours() {
        BoardCanvas board = newGame(0);
        int[] rent = new int[4];
        for (int level = 1; level <= 4; level++) {
            board.houses[12] = level;
            rent[level - 1] = board.chainRent(12);
        }
        // Square 12's rent at levels 1 to 4.
        assertArrayEquals(new int[] {80, 200, 280, 400}, rent);

        board.houses[10] = 10;
        board.houses[11] = 20;
        board.houses[12] = 30;
        board.houses[13] = 100;
        // Squares 10 to 12 are all player 1's, at levels 1 to 3, so landing on 11 charges the
        // whole run. Square 13 is player 2's, so it adds nothing there and is charged alone at 64.
        assertEquals(200 + 500 + 500, board.chainRent(11));
        assertEquals(64, board.chainRent(13));
    }

    @Test
    public void eachLevelCostsMoreAndRaisesTheOwnersLevel() {
        BoardCanvas board = newGame(0);
        board.currentPlayer = 1;
        board.positions[1] = 12;
        int[] paid = new int[4];
        for (int i = 0; i < 4; i++) {
            int before = board.cash[1];
            // Each call spends player 1's cash on square 12's next level: 100, 160, 480 and 800,
            // ending at player 1's level 4 (40).
            board.upgradeProperty();
            paid[i] = before - board.cash[1];
        }
        assertArrayEquals(new int[] {100, 160, 480, 800}, paid);
        assertEquals(40, board.houses[12]);
    }

    @Test
    public void aSpentCardLeavesTheHandPacked() {
        BoardCanvas board = newGame(0);
        System.arraycopy(new int[] {1, 3, 4, 3, 16}, 0, board.cards[0], 0, 5);
        board.useCard(3);
        // Only the first card 3 is spent. The later cards shift left, the second 3 stays, and 16
        // fills the end.
        assertArrayEquals(new int[] {1, 4, 3, 16, 16}, board.cards[0]);
    }

    @Test
    public void savedStateReadsBackWhole() {
        BoardCanvas board = newGame(0);
        board.positions[1] = 17;
        board.cash[2] = -20;
        board.characters[1] = 2;
        board.characters[2] = 1;
        board.jailTurns[1] = 2;
        board.cards[2][3] = 7;
        board.houses[28] = 400;
        board.round = 9;
        byte[] saved = board.serializeState();
        // The save is 58 ints of 4 bytes each. A fresh canvas reads it back, and its resources are
        // released by hand since teardown only releases the MIDlet's game canvas.
        assertEquals(58 * 4, saved.length);

        BoardCanvas loaded = new BoardCanvas(midlet);
        loaded.deserializeState(saved);
        assertArrayEquals(board.positions, loaded.positions);
        assertArrayEquals(board.cash, loaded.cash);
        assertArrayEquals(board.characters, loaded.characters);
        assertArrayEquals(board.jailTurns, loaded.jailTurns);
        assertArrayEquals(board.cards, loaded.cards);
        assertArrayEquals(board.houses, loaded.houses);
        assertEquals(9, loaded.round);
        loaded.releaseResources();
    }

    @Test
    public void bestRecordsKeepFewestRoundsFirstAndATieDoesNotDisplace() {
        deleteStore("RichManScore2");
        assertArrayEquals(new String[][] {{"孙小美", "105"}, {"阿土伯", "155"}, {"钱夫人", "166"}}, midlet.loadScores());
        // recordScore gives the 1-based place, or 0 when the rounds don't enter the table. A tie
        // goes after the equal row, so the new 105 lands second.
        assertEquals(2, midlet.recordScore(2, 120));
        assertEquals(2, midlet.recordScore(1, 105));
        assertEquals(0, midlet.recordScore(0, 121));
        assertArrayEquals(new String[][] {{"孙小美", "105"}, {"阿土伯", "105"}, {"钱夫人", "120"}}, midlet.loadScores());
    }
}
