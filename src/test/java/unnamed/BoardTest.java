package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 9 to 20: player 0's turn on the board.
 */
public class BoardTest extends MidletTestCase {

    private static CardCanvas openCardList(BoardCanvas board, int... cards) {
        System.arraycopy(cards, 0, board.cards[0], 0, cards.length);
        key(-4, 53, 53);
        return waitForScreen(CardCanvas.class);
    }

    private static BoardCanvas useCard(int card) throws Exception {
        BoardCanvas board = newGame(0);
        openCardList(board, card);
        command("使用卡片");
        return board;
    }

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

    private static int count(int[] houses, int level) {
        int n = 0;
        for (int h : houses) {
            n += h == level ? 1 : 0;
        }
        return n;
    }

    @Test
    public void angelRaisesEveryOwnersLandOneLevel() throws Exception {
        BoardCanvas board = newGame(0);
        for (int i = 0; i < 29; i++) {
            board.houses[i] = board.prices[i] > 0 ? 200 : 0;
        }
        openCardList(board, 5);
        command("使用卡片");
        assertTrue(waitForForm("新闻报导").contains("天使"));
        assertEquals(0, count(board.houses, 100));
        assertTrue(count(board.houses, 300) >= 2);
    }

    @Test
    public void cashCardPaysWhatItTells() throws Exception {
        BoardCanvas board = useCard(7);
        String text = waitForForm("卡片介紹");
        assertEquals("您得到现金 ￥ " + (board.cash[0] - 4500) + ".", text);
        assertEquals(4500 + (board.steps - 5) * 100, board.cash[0]);
    }
}
