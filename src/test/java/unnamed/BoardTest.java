/*
 * Drives player 0's turn on a fresh board as a player would. Each test starts a game with newGame,
 * sets the board's public arrays (positions, cash, houses, cards, jailTurns, skipTurns) by hand,
 * and then triggers a roll, a key press or a screen command. It waits for the form or screen that
 * follows before it checks the arrays. A spent or empty hand slot reads 16. A house value carries
 * its owner: player 0 buying gives 1, player 1 buying gives 10, and the hundreds appear as player
 * 2's land.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dordetor.richmancn.ui40_sc.RichmanCnMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 9 to 20: player 0's turn on the board.
 */
public class BoardTest extends MidletTestCase {

    /**
     * Copies the card ids into player 0's first slots. The -4, 53 keys then open the game menu and
     * the second 53 picks its first entry, the card list, which arrives on a later event and so is
     * waited for.
     */
    private static CardCanvas openCardList(BoardCanvas board, int... cards) {
        System.arraycopy(cards, 0, board.cards[0], 0, cards.length);
        key(-4, 53, 53);
        return waitForScreen(CardCanvas.class);
    }

    /**
     * Leaves the given card alone in slot 0 and presses 使用卡片 on the list. It returns the board so
     * the caller can wait for that card's own result.
     */
    private static BoardCanvas useCard(int card) throws Exception {
        BoardCanvas board = newGame(0);
        openCardList(board, card);
        command("使用卡片");
        return board;
    }

    /**
     * Gives every property square this level, the owner being encoded in it.
     */
    private static void ownAllLand(BoardCanvas board, int level) {
        // Only the squares 0 to 28 with a positive price take the level; every other square is
        // cleared to 0, so the whole map is reset and not merely topped up.
        for (int i = 0; i < 29; i++) {
            board.houses[i] = board.prices[i] > 0 ? level : 0;
        }
    }

    /**
     * Counts exact values, and since the value encodes the owner too, count(houses, 0) gives the
     * unowned squares.
     */
    private static int count(int[] houses, int level) {
        int n = 0;
        for (int h : houses) {
            n += h == level ? 1 : 0;
        }
        return n;
    }

    @Test
    public void goRollsDiceMovesThePawnAndPassingStartPays900() {
        BoardCanvas board = newGame(0);
        board.positions[0] = 2;
        // Key 53 on the board rolls; the private rollThread turns null once the pawn has finished
        // moving.
        key(53);
        waitFor("the roll", () -> field(board, "rollThread") == null);
        // The pawn moves diceFace + 1 squares, so a diceFace of 3 ends on square 6.
        assertEquals(2 + board.diceFace + 1, board.positions[0]);

        BoardCanvas passing = newGame(0);
        // Waiting for the 买地 form makes sure the move is over. Cash then reads 4500 + 900 = 5400,
        // and square 0 shows the pawn went round past start.
        roll(passing, 28, 7);
        waitForForm("买地");
        assertEquals(0, passing.positions[0]);
        assertEquals(5400, passing.cash[0]);
    }

    @Test
    public void buyLandPaysAndRaisesTheLevelAndGiveUpDoesNot() throws Exception {
        BoardCanvas board = newGame(0);
        roll(board, 2, 6);
        // The offer is for square 3 at 200, so buying sets its level to 1 and leaves 4500 − 200 =
        // 4300.
        assertEquals("您想要购买 天津市 吗 ?\n费用:￥200", waitForForm("买地"));
        command("购买");
        assertEquals(1, board.houses[3]);
        assertEquals(4300, board.cash[0]);

        board = newGame(0);
        // At level 3 the next offer is the 旅馆 at 1600; 放弃 must leave both the level and the 4500
        // untouched.
        board.houses[3] = 3;
        roll(board, 2, 6);
        assertEquals("您想要盖旅馆吗 ?\n费用:￥1600", waitForForm("买地"));
        command("放弃");
        assertEquals(3, board.houses[3]);
        assertEquals(4500, board.cash[0]);
    }

    @Test
    public void rentAddsUpNeighbouringLandAndBankruptcyLosesAllLand() {
        BoardCanvas board = newGame(0);
        // Squares 10 and 11 belong to player 1 at levels 1 and 2, and square 4 is player 0's at
        // level 3.
        board.houses[10] = 10;
        board.houses[11] = 20;
        board.houses[4] = 3;
        board.cash[0] = 100;
        roll(board, 10, 6);
        String text = waitForForm("支付金钱");
        // The 700 covers both of player 1's adjoining squares. It takes player 0 from 100 to −600
        // and player 1 from 4500 to 5200.
        assertTrue(text, text.endsWith(" ￥ 700"));
        assertEquals(-600, board.cash[0]);
        assertEquals(5200, board.cash[1]);
        // Going negative costs player 0 all land, so square 4 is cleared while the creditor's
        // square 11 stays.
        assertEquals(0, board.houses[4]);
        assertEquals(20, board.houses[11]);
    }

    @Test
    public void chanceSquareAppliesTheEventItTells() {
        BoardCanvas board = newGame(0);
        // With all land owned, the land events have squares to destroy or lower.
        ownAllLand(board, 2);
        roll(board, 1, 6);
        // The event is random, so the test waits for any form, reads its title, and only then
        // waits for that titled form to get its text.
        waitFor("the event", () -> current() instanceof Form);
        String title = current().getTitle();
        String text = waitForForm(title);
        if (title.equals("地震报导")) {
            assertTrue(count(board.houses, 0) >= 10);
        } else if (title.equals("火灾报导")) {
            assertTrue(count(board.houses, 1) > 0);
        } else if (text.startsWith("购买违禁品")) {
            assertEquals(2, board.jailTurns[0]);
        } else {
            // These are the money events with the endings of their texts and player 0's cash after
            // each: 4500 + 200, + 450, − 450 and − 225.
            int[] cash = {4700, 4950, 4050, 4275};
            String[] told = {"200元", "获得￥450", "损失￥450", "支付￥225"};
            int event = 0;
            // A text matching none of the endings runs past the array and fails the test with an
            // index error.
            while (!text.endsWith(told[event])) {
                event++;
            }
            assertEquals(text, cash[event], board.cash[0]);
        }
    }

    @Test
    public void parkJailAndHibernationHoldThePlayer() {
        BoardCanvas board = newGame(0);
        roll(board, 5, 6);
        // Square 6's event code 10 only holds the player, so the turn then passes to player 1.
        waitFor("the park", () -> board.eventCode == 10);
        waitFor("the next player", () -> board.currentPlayer == 1);

        BoardCanvas jailed = newGame(0);
        roll(jailed, 21, 6);
        waitForForm("坐牢");
        assertEquals(3, jailed.jailTurns[0]);

        BoardCanvas freed = newGame(0);
        // Card 3 in hand turns the 坐牢 into a 免罪 form, the 3 jail turns into 0, and the slot into
        // 16.
        freed.cards[0][0] = 3;
        roll(freed, 21, 6);
        waitForForm("免罪");
        assertEquals(0, freed.jailTurns[0]);
        assertEquals(16, freed.cards[0][0]);

        BoardCanvas sleeping = newGame(0);
        sleeping.skipTurns[0] = 2;
        // Starting from player 2 makes nextTurn hand over to player 0. There a skip count of 2
        // gives event code 30 and drops to 1 instead of letting the turn start.
        sleeping.currentPlayer = 2;
        sleeping.nextTurn(false);
        assertEquals(0, sleeping.currentPlayer);
        assertEquals(30, sleeping.eventCode);
        assertEquals(1, sleeping.skipTurns[0]);
    }

    @Test
    public void jailedPlayerSpendsTheJailFreeCardNotTheAngel() {
        BoardCanvas board = newGame(0);
        board.jailTurns[0] = 2;
        // Card 5 sits before card 3. Only the 3 is spent, and the hand closes up leftwards with
        // 16s filling the end.
        board.cards[0][0] = 5;
        board.cards[0][1] = 3;
        board.currentPlayer = 2;
        board.nextTurn(false);
        assertEquals(0, board.jailTurns[0]);
        assertArrayEquals(new int[] {5, 16, 16, 16, 16}, board.cards[0]);
    }

    @Test
    public void cardSquareGivesACardAndAFullHandDropsTheOldest() throws Exception {
        BoardCanvas board = newGame(0);
        // The five slots are full, so the card square's new card, the one mode 2 shows, drops slot
        // 0 and shifts the other four left to make room at the end.
        int[] hand = {0, 1, 2, 4, 5};
        System.arraycopy(hand, 0, board.cards[0], 0, 5);
        roll(board, 8, 6);
        CardCanvas shown = waitForScreen(CardCanvas.class);
        assertEquals(2, shown.mode);
        assertArrayEquals(new int[] {1, 2, 4, 5, shown.index}, board.cards[0]);
    }

    @Test
    public void gameMenuOpensWrapsAndRightSoftKeyClosesIt() throws Exception {
        BoardCanvas board = newGame(0);
        // -4 then 53 opens the game menu. Of its four entries, -1 from the first wraps to the last
        // and -2 from the last wraps back to the first.
        key(-4, 53);
        assertEquals(1, board.screenState);
        assertEquals(1, field(board, "menuState"));
        key(-1);
        assertEquals(3, board.menuSelection);
        key(-2);
        assertEquals(0, board.menuSelection);
        // The right soft key closes the menu and keeps the same board on screen.
        key(-7);
        assertEquals(0, board.screenState);
        assertSame(board, current());
    }

    @Test
    public void cardListMovesAndBackReturnsToTheBoard() throws Exception {
        BoardCanvas board = newGame(0);
        CardCanvas list = openCardList(board, 6, 7);
        // With two cards, -3 moves to the second and -4 back to the first.
        key(-3);
        assertEquals(1, list.index);
        key(-4);
        assertEquals(0, list.index);
        command("返回");
        assertSame(board, current());

        BoardCanvas empty = newGame(0);
        // A new game deals player 0 no cards, so the same keys give the 无任何卡片 form, and 确定 returns
        // to the board.
        key(-4, 53, 53);
        assertEquals("你没有卡片可以使用", waitForForm("无任何卡片"));
        command("确定");
        assertSame(empty, current());
    }

    @Test
    public void cardsThatActOnOpponents() throws Exception {
        BoardCanvas board = newGame(0);
        // Card 0 takes the card player 1 holds in slot 0. Player 0 gets the 6, player 1's slot
        // becomes 16, and mode 2 shows the gain.
        board.cards[1][0] = 6;
        openCardList(board, 0);
        command("使用卡片");
        assertEquals(2, waitForScreen(CardCanvas.class).mode);
        assertEquals(6, board.cards[0][0]);
        assertEquals(16, board.cards[1][0]);

        board = newGame(0);
        // The odd 3001 checks the halving's rounding. Player 0 gains the 3750 the form states, and
        // the opponents end at 2250 and 1500.
        board.cash[2] = 3001;
        openCardList(board, 1);
        command("使用卡片");
        assertEquals("获得 ￥3750", waitForForm("卡片介紹"));
        assertArrayEquals(new int[] {8250, 2250, 1500}, board.cash);

        board = useCard(6);
        waitForForm("卡片介紹");
        // Card 6 makes the opponents skip turns. Only their total of 3 is checked, not how it is
        // split.
        assertEquals(3, board.skipTurns[1] + board.skipTurns[2]);
    }

    @Test
    public void cardsThatActOnLand() throws Exception {
        BoardCanvas board = newGame(0);
        // Player 0 stands on square 11, held by player 1 at level 3 (30). Card 2 turns it into
        // player 0's level 3 (3).
        board.positions[0] = 11;
        board.houses[11] = 30;
        openCardList(board, 2);
        command("使用卡片");
        assertEquals("此地区目前为您所拥有.", waitForForm("卡片介紹"));
        assertEquals(3, board.houses[11]);

        board = newGame(0);
        ownAllLand(board, 3);
        openCardList(board, 4);
        command("使用卡片");
        assertTrue(waitForForm("新闻报导").contains("怪兽"));
        // The monster card lowers at least two of the level-3 squares to level 1.
        assertTrue(count(board.houses, 1) >= 2);
    }

    @Test
    public void angelRaisesEveryOwnersLandOneLevel() throws Exception {
        BoardCanvas board = newGame(0);
        // Everything is player 2's at level 2 (200). The angel must lower none to 100 and raise at
        // least two to 300.
        ownAllLand(board, 200);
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
        // The gain follows the board's steps, (steps − 5) × 100, so steps of 8 would give 4800,
        // and the form text must state the same sum.
        assertEquals(4500 + (board.steps - 5) * 100, board.cash[0]);
    }

    @Test
    public void jailFreeCardIsSpentWhenUsed() throws Exception {
        BoardCanvas board = useCard(3);
        assertSame(board, waitForScreen(BoardCanvas.class));
        assertEquals(16, board.cards[0][0]);
    }

    @Test
    public void cardDescriptionShowsTheCardAndBackReturnsToTheList() throws Exception {
        BoardCanvas board = newGame(0);
        openCardList(board, 7, 4);
        // -4 moves to card 4 so that the description shown is that of the second card, not the
        // first.
        key(-4);
        command("卡片说明");
        assertTrue(waitForForm("卡片介紹").startsWith("怪兽卡"));
        command("返回");
        CardCanvas list = waitForScreen(CardCanvas.class);
        assertEquals(1, list.mode);
        // Back from the description, the list returns in mode 1 and reads the board's own hand
        // array, not a copy of it.
        assertSame(board.cards[0], list.cards);
    }

    @Test
    public void inGameHelpAndSoundSettingReturnToTheBoard() throws Exception {
        BoardCanvas board = newGame(0);
        // Within the game menu, the second entry opens help; the next block reaches the third
        // entry, where 53 gives menuState 2.
        key(-4, 53, -2, 53);
        assertTrue(waitForForm("游戏说明").contains("游戏规则"));
        command("返回");
        assertSame(board, current());

        try {
            key(-4, 53, -2, -2, 53);
            assertEquals(2, field(board, "menuState"));
            // The second sound option switches sound off and closes the menu.
            key(-2, 53);
            assertFalse(RichmanCnMIDlet.soundOn);
            assertEquals(0, board.screenState);
        } finally {
            // soundOn is static and outlives this test in the shared MIDlet, so it is restored
            // even when an assertion fails.
            RichmanCnMIDlet.soundOn = true;
        }
    }

    private static int[] savedPositionAndCash() throws Exception {
        // Opens the "RichMan22" store without creating it and reads record 1. Its first two ints
        // are player 0's position and then player 0's cash.
        RecordStore store = RecordStore.openRecordStore("RichMan22", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt()};
    }

    @Test
    public void endGameSavesAndGoesToTitleAndRightSoftKeyLeaves() throws Exception {
        BoardCanvas board = newGame(0);
        board.positions[0] = 7;
        board.cash[0] = 777;
        // -1 wraps to the game menu's last entry, which saves the game and goes to the title.
        key(-4, 53, -1, 53);
        waitForScreen(MainMenuCanvas.class);
        assertArrayEquals(new int[] {7, 777}, savedPositionAndCash());

        newGame(0);
        // The right soft key on the board leaves too, and the MIDlet then holds no game canvas.
        key(-7);
        waitForScreen(MainMenuCanvas.class);
        assertEquals(null, midlet.gameCanvas);
    }

    @Test
    public void eachRoundIsSavedForContinue() throws Exception {
        BoardCanvas board = newGame(0);
        board.positions[0] = 12;
        board.cash[0] = 4321;
        // Handing the turn from player 2 back to player 0 ends a round, and each round end writes
        // the save.
        board.currentPlayer = 2;
        board.nextTurn(false);
        assertArrayEquals(new int[] {12, 4321}, savedPositionAndCash());

        // With player 2 bankrupt, player 1's turn hands over to player 0 and ends the round too.
        board.positions[0] = 13;
        board.cash[2] = -1;
        board.currentPlayer = 1;
        board.nextTurn(false);
        assertArrayEquals(new int[] {13, 4321}, savedPositionAndCash());
        assertEquals(2, board.round);
    }
}
