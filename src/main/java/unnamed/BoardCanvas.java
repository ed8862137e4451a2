/*
 * Runs a three-player board game on a 128x128 canvas. Player 0 is driven by keys; the other two
 * act through callbacks queued on a timer. All of them share the arrays of positions, cash, cards
 * and house levels held here. A turn starts in nextTurn, which saves, handles jail and skip
 * counters, then either waits for player 0's key or schedules a callback; startRoll spins a thread
 * through run, which animates the dice, steps the pawn via advance and ends in handleSquare.
 * Landing, card, chance and disaster code edit the shared arrays and report through MIDlet
 * dialogs, paint redraws everything from that state with the camera on the current square, and
 * saveGame and loadGame move the state through one record store entry.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.dordetor.richmancn.ui40_sc.RichmanCnMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so startRoll can run the dice and pawn animation on its own thread while key
 * events and timer callbacks keep arriving.
 */
public class BoardCanvas extends FullCanvas implements Runnable {
    public RichmanCnMIDlet midlet;
    /**
     * Selects what the fire key does for player 0: 0 rolls (the pointer sits by the dice spot), 1
     * opens or closes the menu (the pointer sits by the top-right icon), 10 opens the card list;
     * key 4 or left sets 0, key 6 or right sets 1.
     */
    public int actionMode;
    /**
     * Square index 0..29 for each player; 29 is the start square, and advance wraps 29 to 0.
     */
    public int[] positions;

    /**
     * Tick count at which the roll thread stops, 6..11 from startRoll; the pawn moves steps - 5
     * squares.
     */
    public int steps;
    // card slots per player; 16 marks an empty slot
    public int[][] cards;
    /**
     * A negative value puts that player out: nextTurn skips them, and the game ends when player 0
     * is negative or both others are.
     */
    public int[] cash;
    /**
     * Index 0..2 of the player whose turn it is; only player 0 takes keys, and every landing, card
     * and cash lookup goes through this index.
     */
    public int currentPlayer;
    /**
     * Remaining turns each player spends in jail; nextTurn consumes one per turn, and an owner
     * with any left collects no rent.
     */
    public int[] jailTurns;
    /**
     * Turns each player loses after card 6; nextTurn consumes one per turn, and like jailTurns it
     * blocks rent collection.
     */
    public int[] skipTurns;
    // house level per square: 1..4 for player 0, 10..40 for player 1, 100..400 for player 2
    public int[] houses;
    /**
     * Counted each time the turn comes back to player 0, and passed to recordScore on a win.
     */
    public int round;
    /**
     * 0 board, 1 menu overlay, 2 won (any key goes to the rank list), 3 lost (any key exits).
     */
    public int screenState;
    /**
     * Message selector read by paint: 1..4 count down the passing bonus, 10 park, 20 jail, 30
     * skipped turn, 0 shows nothing.
     */
    public int eventCode = 0;
    /**
     * Index 0..5 of the dice image drawn from icons[diceFace + 2]; the 6 set by reset keeps the
     * dice hidden.
     */
    public int diceFace;
    /**
     * False only during a card-7 roll, when run pays a bonus instead of moving the pawn; run sets
     * it back to true.
     */
    private boolean normalRoll = true;
    /**
     * Character 0..2 chosen for each player slot; it indexes names, sprites, owner marks and the
     * bankrupt flags.
     */
    public int[] characters;
    /**
     * Screen point (boardX, boardY) where the current player's square is drawn; every board
     * drawing subtracts that square's squarePos from it.
     */
    private int boardX = 55;
    private int boardY = 59;
    /**
     * Top y of each of the four main-menu buttons, matching menuItems and menuSelection 0..3.
     */
    private int[] menuY = {20, 40, 60, 80};
    private String[] soundOptions = {"开启", "关闭"};
    private String[] menuItems = {"使用卡片", "游戏说明", "声音设定", "结束游戏"};

    private int menuX = 38;
    private int menuWidth = 52;
    private int menuHeight = 15;
    /**
     * 0 no menu, 1 main menu, 2 sound options, 3 help; keyPressed and paint both branch on it.
     */
    private int menuState = 0;

    private int helpPage = 0;
    /**
     * Highlighted main-menu row: 0 cards, 1 help, 2 sound, 3 save and exit.
     */
    public int menuSelection = 0;
    /**
     * Highlighted sound row: 0 turns sound on, 1 turns it off.
     */
    public int optionSelection = 0;
    /**
     * Indexed by character, not by player slot.
     */
    private String[] playerNames = {"孙小美", "阿土伯", "钱夫人"};
    /**
     * Indexed by the chance draw 0..7 in applyChanceCard; events 2 to 4 append the amount to the
     * text.
     */
    private String[] eventTexts =
            {"购买违禁品收押二天",
                    "中乐透得200元",
                    "现金投资获利10％",
                    "现金被小偷扒走10％",
                    "报缴百分之五的所得税",
                    "强烈地震侵袭本地(一条街，以随机数决定依然保留各家所保留的颜色区块)",
                    "火警特报",
                    "投资房地产获额外收入200元"};
    private boolean busy = false;
    /**
     * Set when player 0 rolls and cleared in nextTurn when the turn returns to player 0, so keys
     * cannot start a second roll during a move.
     */
    private boolean inputLocked = false;

    /**
     * Lets paint draw the dice above the current pawn; run clears it once the pawn starts moving.
     */
    private boolean showDice = false;
    /**
     * Shows the go marker and pointer on player 0's idle turn; cleared while a roll or the menu is
     * active.
     */
    private boolean showGoButton = true;

    /**
     * Current animation thread: run loops only while it equals this field, so nulling it stops the
     * loop, and startRoll starts no second thread while it is set.
     */
    private volatile Thread rollThread = null;
    /**
     * One timer shared by every scheduled turn callback; endGame and releaseResources cancel it.
     */
    private Timer timer;
    private SoundPlayer sound;
    private Random random = new Random();
    /**
     * Indexed by character; paint sets it the first time that character's player is current with
     * negative cash, so the message shows once, and it hides that pawn afterwards.
     */
    private boolean[] bankrupt;

    private String statusText = "";
    /**
     * Rank returned by recordScore after a win, handed to showRankList on the next key.
     */
    public int rank = 0;

    /**
     * Fixed 128x128 layout used by the drawing code; only the menu text centres on getWidth().
     */
    private final int screenWidth = 128;
    private final int screenHeight = 128;
    private final int barHeight = 18;
    private final int cellSize = 18;
    /**
     * Filled by loadImages: 0 and 1 blank, 2..7 dice faces, 8..19 the twelve numbered sprites
     * (pawns, level digits, owner marks), 20 the top-right icon, 21 the pointer.
     */
    private Image[] icons;
    public Image boardImage;
    public Image groundTile;
    /**
     * Base price of squares 0..28, 0 on the special squares that handleSquare treats separately;
     * every cost and rent is a fraction or multiple of it.
     */
    public int[] prices;
    /**
     * Pixel position on boardImage of squares 0..29, used both to place pawns and to centre the
     * camera.
     */
    public int[][] squarePos;
    /**
     * Where the owner and level icons go for each square; -50,-50 puts the special squares
     * off-screen.
     */
    public int[][] labelOffsets;

    public BoardCanvas(RichmanCnMIDlet midlet) {
        bankrupt = new boolean[3];
        prices = new int[]
                {180, 250, 0, 200,
                        100, 90, 0, 80,
                        60, 0, 200, 90,
                        100, 80, 0, 100,
                        80, 80, 0, 110,
                        90, 90, 0, 250,
                        150, 0, 70, 100,
                        70};
        squarePos = new int[][]
                {
                        {58, 5}, {39, 16}, {7, 32}, {31, 46},
                        {51, 56}, {73, 66}, {95, 77}, {58, 97},
                        {39, 108}, {7, 123}, {43, 143}, {63, 154},
                        {83, 163}, {105, 174}, {133, 190}, {165, 174},
                        {185, 164}, {204, 154}, {241, 136}, {211, 119},
                        {190, 106}, {170, 97}, {133, 78}, {147, 71},
                        {165, 61}, {203, 42}, {169, 25}, {150, 15},
                        {129, 5}, {94, -10}};
        labelOffsets = new int[][]
                {
                        {37, 4}, {16, 14}, {-50, -50}, {39, 45},
                        {59, 55}, {79, 65}, {-50, -50}, {36, 96},
                        {17, 106}, {-50, -50}, {50, 142}, {70, 152},
                        {89, 162}, {109, 172}, {-50, -50}, {142, 172},
                        {162, 162}, {182, 152}, {-50, -50}, {215, 116},
                        {195, 106}, {175, 96}, {-50, -50}, {122, 70},
                        {142, 60}, {-50, -50}, {175, 24}, {155, 14},
                        {135, 4}, {-50, -50}};
        // midlet is set before loadImages because a load failure calls midlet.quit; reset then
        // fills the arrays allocated just above.
        this.midlet = midlet;
        positions = new int[3];
        cash = new int[3];
        characters = new int[3];
        cards = new int[3][5];
        houses = new int[30];
        jailTurns = new int[3];
        skipTurns = new int[3];
        loadImages();
        reset();
        timer = new Timer();
        sound = new SoundPlayer();
    }

    /**
     * fromLoad is true when called from loadGame. Forcing player 2 makes the increment land on
     * player 0, which also saves and counts a round. A player with negative cash is skipped once.
     * The game ends when player 0 is negative (loss) or both others are (win).
     */
    public void nextTurn(boolean fromLoad) {
        // Clears the pointer mode and any message left from the last turn before the next paint.
        actionMode = 0;
        eventCode = 0;
        if (fromLoad) {
            currentPlayer = 2;
        } else {
            // Shows the final state of the last move for 200 ms before the turn changes; this
            // sleeps on the calling thread.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }

        currentPlayer++;
        currentPlayer %= 3;
        // A negative player 2 is skipped below, so reaching it hands the turn to player 0 as well.
        if (currentPlayer == 0 || (currentPlayer == 2 && cash[2] < 0)) {
            saveGame();
            round++;
        }
        // Only one player is skipped: if players 1 and 2 are both negative the check below ends
        // the game, so a second negative player never gets the turn. Example: from player 0 with
        // player 1 negative, the turn goes to player 2.
        if (cash[currentPlayer] < 0) {
            currentPlayer++;
            currentPlayer %= 3;
        }
        // Checked after the skip so a save just written still holds the final cash values.
        if (cash[0] < 0) {
            endGame(0);
            return;
        } else if (cash[1] < 0 && cash[2] < 0) {
            endGame(1);
            return;
        }
        if (jailTurns[currentPlayer] > 0) {
            // A held card 3 frees a jailed player at once; otherwise the turn is spent and one
            // jail turn consumed.
            if (takeCard(currentPlayer, 3)) {
                jailTurns[currentPlayer] = 0;
                scheduleTurn(1000, 0);
            } else {
                // eventCode 20 makes paint show the jail message for this lost turn.
                eventCode = 20;
                repaint();
                serviceRepaints();
                scheduleTurn(1000, 0);
                jailTurns[currentPlayer]--;
            }
        } else if (skipTurns[currentPlayer] > 0) {
            // Skipped turns work like jail, but no card cancels them.
            eventCode = 30;
            repaint();
            serviceRepaints();
            scheduleTurn(1000, 0);
            skipTurns[currentPlayer]--;
        } else if (currentPlayer != 0) {
            // Computer players act through callback action 1 after 300 ms.
            scheduleTurn(300, 1);
        } else {
            // Player 0: show the go marker and unlock keys; nothing more happens until a key
            // arrives.
            showGoButton = true;
            inputLocked = false;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Player 0's key handler; during a roll or another player's turn it ignores keys, except on
     * the end screens, where any key leaves.
     */
    public void keyPressed(int keyCode) {
        if (screenState == 2) {
            releaseResources();
            midlet.showRankList(rank);
            return;
        } else if (screenState == 3) {
            exitGame();
            return;
        } else if (currentPlayer != 0 || inputLocked) {
            return;
        }
        // Left or 4 puts the pointer on the dice (mode 0), right or 6 on the menu icon (mode 1);
        // up and down move the highlighted row with wrap-around, so up on row 0 goes to row 3.
        switch (keyCode) {
            case -3:
            case FullCanvas.KEY_NUM4:
                actionMode = 0;
                break;
            case -1:
            case FullCanvas.KEY_NUM2:
                if (screenState == 1) {
                    if (menuState == 1) {
                        if (menuSelection > 0) {
                            menuSelection--;
                        } else {
                            menuSelection = 3;
                        }
                    }
                    if (menuState == 2) {
                        if (optionSelection > 0) {
                            optionSelection--;
                        } else {
                            optionSelection = 1;
                        }
                    }
                } else {
                    actionMode = 0;
                }
                break;
            case -2:
            case FullCanvas.KEY_NUM8:
                if (screenState == 1) {
                    if (menuState == 1) {
                        if (menuSelection < 3) {
                            menuSelection++;
                        } else {
                            menuSelection = 0;
                        }
                    }
                    if (menuState == 2) {
                        if (optionSelection < 1) {
                            optionSelection++;
                        } else {
                            optionSelection = 0;
                        }
                    }
                }

                break;
            case -4:
            case FullCanvas.KEY_NUM6:
                actionMode = 1;
                break;
            // Right soft key: off the menu it leaves without saving here (nextTurn saves each
            // round); in the menu it backs out one level, only while mode 1 is active.
            case FullCanvas.KEY_SOFT2:
                if (screenState != 1) {
                    exitGame();
                } else if (actionMode == 1) {
                    if (menuState == 1) {
                        showGoButton = true;
                        screenState = 0;
                        menuState = 0;
                    }
                    if (menuState == 2) {
                        menuState = 1;
                    }
                }
                break;
            case -10:
            case FullCanvas.KEY_SOFT1:
            case FullCanvas.KEY_NUM5:
                // Fire keys act on the highlighted row inside the menu, otherwise on actionMode.
                if (screenState == 1) {

                    if (menuState == 1) {
                        if (menuSelection == 0) {
                            // Hands are packed from slot 0, so an empty slot 0 means no cards at
                            // all.
                            if (cards[currentPlayer][0] == 16) {
                                midlet.showNoCard();
                            } else {
                                midlet.showSelectList(cards[currentPlayer], boardImage);
                            }
                        }
                        else if (menuSelection == 1) {
                            menuState = 3;
                            helpPage = 0;
                        }
                        else if (menuSelection == 2) {
                            menuState = 2;

                            if (RichmanCnMIDlet.soundOn) {
                                optionSelection = 0;

                            } else {
                                optionSelection = 1;
                            }

                        }
                        else if (menuSelection == 3) {
                            // Leaving from the menu saves first, unlike the soft-key exit.
                            saveGame();
                            exitGame();
                        }
                    } else if (menuState == 2) {
                        if (optionSelection == 0) {
                            RichmanCnMIDlet.soundOn = true;
                            sound.play();
                        }
                        else {
                            RichmanCnMIDlet.soundOn = false;
                            sound.stop();
                        }
                        showGoButton = true;
                        menuState = 0;
                        menuSelection = 0;
                        screenState = 0;

                    }
                } else {
                    // Off the menu, mode 0 rolls with steps 6..11; inputLocked stays set until
                    // nextTurn hands the turn back to player 0.
                    switch (actionMode) {
                        case 0: {
                            startRoll((this.randomInt(5) + 1) + 5);
                            showDice = true;
                            showGoButton = false;
                            inputLocked = true;
                            break;
                        }
                        case 10: {
                            if (cards[currentPlayer][0] == 16) {
                                midlet.showNoCard();
                            } else {
                                midlet.showSelectList(cards[currentPlayer], boardImage);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Mode 1 toggles the menu: closed opens the main menu, the main menu closes,
                    // sound options go back to the main menu, help closes and resets the
                    // selection.
                    if (actionMode == 1) {
                        showGoButton = false;
                        if (screenState != 1) {
                            screenState = 1;
                        }
                        if (menuState == 0) {
                            menuState = 1;
                        } else if (menuState == 1) {
                            menuState = 0;
                            screenState = 0;
                        }
                        else if (menuState == 2) {
                            menuState = 1;
                        }
                        else if (menuState == 3) {
                            showGoButton = true;
                            menuState = 0;
                            screenState = 0;
                            helpPage = 0;
                            menuSelection = 0;
                        }

                    }
                }
                break;
            default:
                break;
        }
        repaint();
    }

    /**
     * Draws the black status and soft-key bars with bevel lines; paint then writes the labels over
     * them.
     */
    public void drawFrame(Graphics g) {
        g.setColor(0x0);

        g.fillRect(0, 0, screenWidth, barHeight);

        g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);

        g.setColor(0xd4d0dc);
        g.drawLine(0, screenHeight - barHeight, screenWidth, screenHeight - barHeight);
        g.setColor(0xffffff);
        g.drawLine(0, screenHeight - barHeight + 1, screenWidth, screenHeight - barHeight + 1);

        g.setColor(0xd4d0dc);
        g.drawLine(screenWidth, screenHeight - barHeight, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawLine(screenWidth - 1, screenHeight - barHeight, screenWidth - 1, screenHeight);
        g.setColor(0x808080);
        g.drawLine(1, screenHeight - barHeight + 2, 1, screenHeight);
        g.setColor(0x404040);
        g.drawLine(2, screenHeight - barHeight + 2, 2, screenHeight);

        g.setColor(0x808080);
        g.drawLine(0, 182, screenWidth - 2, 182);
        g.setColor(0x404040);
        g.drawLine(0, 181, screenWidth - 2, 181);

        g.setColor(0xffffff);

        g.drawString("", 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The camera follows the current player: the board is offset so the current square sits at
     * (boardX, boardY), and every icon uses that same offset.
     */
    public void paint(Graphics g) {
        // Tiles a 4x4 grid of 32x24 grass under the board so space the board image does not cover
        // is filled.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                g.drawImage(groundTile, x * 32, barHeight + y * 24, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.drawImage(boardImage, boardX - squarePos[positions[currentPlayer]][0], boardY - squarePos[positions[currentPlayer]][1], Graphics.TOP | Graphics.LEFT);
        // Owner marks: the owner is decoded from the digit band and its character picks the icon,
        // for example houses 20 means player 1, drawn with icons[17 + characters[1]].
        for (int i = 0; i < 29; i++) {
            if (houses[i] == 0) {
                continue;
            }
            g.drawImage(icons[17 + (houses[i] < 10 ? characters[0] : (houses[i] < 100 ? characters[1] : characters[2]))], (boardX - squarePos[positions[currentPlayer]][0]) + labelOffsets[i][0], (boardY - squarePos[positions[currentPlayer]][1]) + labelOffsets[i][1], Graphics.TOP | Graphics.LEFT);
        }

        // Level digits: level-1 squares (1, 10, 100) get none; others divide down to one digit,
        // for example 300 becomes 3 and draws icons[15].
        for (int i = 0; i < 29; i++) {
            if ((houses[i] < 2) || (houses[i] == 10) || (houses[i] == 100)) {
                continue;
            }
            int digit = houses[i];
            for (; digit > 9; digit /= 10) {
            }
            g.drawImage(icons[12 + digit], ((boardX - squarePos[positions[currentPlayer]][0]) + labelOffsets[i][0]) + 9, ((boardY - squarePos[positions[currentPlayer]][1]) + labelOffsets[i][1]) + 12, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Other pawns are drawn first and the current one last so it stays on top; a bankrupt
        // character's pawn is hidden unless it is current.
        for (int i = 0; i < 3; i++) {
            if (i != currentPlayer && !bankrupt[characters[i]])
            {
                drawPlayer(g, i);
            }
        }
        drawPlayer(g, currentPlayer);
        drawFrame(g);
        g.drawString("确定", 0, 114, Graphics.TOP | Graphics.LEFT);
        g.drawString((menuState == 0 ? "退出" : "返回"), 100, 114, Graphics.TOP | Graphics.LEFT);
        // Dice go 30 px above the current square, only while showDice is set and the face is a
        // real one.
        if (diceFace < 6 && showDice) {
            g.drawImage(icons[diceFace + 2], ((boardX - squarePos[positions[currentPlayer]][0]) + squarePos[positions[currentPlayer]][0]), ((boardY - squarePos[positions[currentPlayer]][1]) + squarePos[positions[currentPlayer]][1]) - 30, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(playerNames[characters[currentPlayer]], 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("￥" + cash[currentPlayer], 50, 2, Graphics.TOP | Graphics.LEFT);
        // The first paint after the current player goes negative marks the character bankrupt and
        // shows the bankruptcy message once; this branch takes priority over event messages.
        if ((!bankrupt[characters[currentPlayer]]) && (cash[currentPlayer] < 0)) {
            bankrupt[characters[currentPlayer]] = true;
            drawMessage(g, playerNames[characters[currentPlayer]] + "破产");
        } else if (eventCode == 30) {
            drawMessage(g, "冬眠中");
        } else if (eventCode == 20) {
            drawMessage(g, "坐牢中");
        } else if (eventCode == 10) {
            drawMessage(g, "公园");
        } else if (eventCode > 0) {
            // The bonus message lasts four paints: eventCode goes 1, 2, 3, 4, then 0.
            drawMessage(g, "奖￥900");

            eventCode = (eventCode == 4 ? 0 : eventCode + 1);
        }

        try {
            // End-screen banners are loaded from resources on each paint.
            if (screenState == 2) {
                g.drawImage(Image.createImage("/res/richmant27.png"), (screenWidth / 2), (screenHeight / 2) + 16, Graphics.HCENTER | Graphics.VCENTER);
            } else if (screenState == 3) {
                g.drawImage(Image.createImage("/res/richmant28.png"), (screenWidth / 2), (screenHeight / 2) + 16, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception e) {
        }

        // Menu overlay: four main buttons with the highlighted one filled blue, or two sound
        // options at y 35 and 65.
        if (screenState == 1)
        {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (menuState == 1)
            {
                for (int k = 0; k < menuY.length; k++) {
                    if (menuSelection == k) {
                        g.setColor(0x0000ff);
                    } else {
                        g.setColor(0x000000);
                    }

                    g.fillRect(menuX, menuY[k], menuWidth, menuHeight);
                    g.setColor(0xffff00);

                    g.drawRect(menuX, menuY[k], menuWidth, menuHeight);
                    try {
                        g.setColor(0xffffff);
                        g.drawString(menuItems[k], (this.getWidth() / 2), menuY[k] + 2, Graphics.TOP | Graphics.HCENTER);
                    } catch (Exception e) {
                    }
                }
            } else if (menuState == 2)
            {
                for (int k = 0; k < 2; k++) {
                    if (optionSelection == k) {
                        g.setColor(0x0000ff);
                    } else {
                        g.setColor(0x000000);
                    }

                    g.fillRect(menuX, 35 + 30 * k, menuWidth, menuHeight);
                    g.setColor(0xffff01);
                    g.drawRect(menuX, 35 + 30 * k, menuWidth, menuHeight);
                    try {
                        g.drawString(soundOptions[k], (this.getWidth() / 2), 35 + 30 * k + 2, Graphics.TOP | Graphics.HCENTER);
                    } catch (Exception e) {
                    }
                }
            } else if (menuState == 3)
            {

                System.out.println("draw help");
                // Help is shown by the MIDlet; the menu state is reset right away, so returning
                // lands on the board.
                midlet.showBoardHelp(true);
                System.gc();
                if (menuState == 3) {
                    showGoButton = true;
                    menuState = 0;
                    screenState = 0;
                    helpPage = 0;
                    menuSelection = 0;
                }
            }
        }
        g.drawImage(icons[20], 100, 0, Graphics.TOP | Graphics.LEFT);
        // Go marker and pointer appear only on player 0's idle turn: by the pawn in mode 0, or at
        // (110, 9) beside the top-right icon in mode 1.
        if (currentPlayer == 0 && showGoButton) {
            try {
                g.drawImage(Image.createImage("/res/go.png"), (boardX - squarePos[positions[currentPlayer]][0]) + squarePos[positions[currentPlayer]][0] - 10, (boardY - squarePos[positions[currentPlayer]][1]) + squarePos[positions[currentPlayer]][1] - 35, Graphics.TOP | Graphics.LEFT);
                g.drawImage(icons[21], (actionMode == 0 ? (boardX - squarePos[positions[currentPlayer]][0]) + squarePos[positions[currentPlayer]][0] + 5 : 110), (actionMode == 0 ? (boardY - squarePos[positions[currentPlayer]][1]) + squarePos[positions[currentPlayer]][1] - 20 : 9), Graphics.TOP | Graphics.LEFT);

            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Draws a pawn relative to the camera. The board stretch of its square picks one of the
     * character's two sprites (8 + 2c or 9 + 2c) and whether it goes through DirectGraphics with
     * manipulation 8192 or plain Graphics. Example: square 16 uses sprite 9 + 2c through
     * DirectGraphics, square 20 the same sprite drawn plainly, square 0 sprite 8 + 2c through
     * DirectGraphics.
     */
    public void drawPlayer(Graphics g, int index) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int positionIndex = positions[index];
        if ((positionIndex > 2 && positionIndex < 7) || (positionIndex > 9 && positionIndex < 15)) {
            g.drawImage(icons[8 + characters[index] * 2], (boardX - squarePos[positions[currentPlayer]][0]) + squarePos[positionIndex][0], (boardY - squarePos[positions[currentPlayer]][1]) + squarePos[positionIndex][1], Graphics.TOP | Graphics.LEFT);
        } else if ((positionIndex > 14 && positionIndex < 19) || (positionIndex > 22 && positionIndex < 26)) {
            dg.drawImage(icons[9 + characters[index] * 2], (boardX - squarePos[positions[currentPlayer]][0]) + squarePos[positionIndex][0], (boardY - squarePos[positions[currentPlayer]][1]) + squarePos[positionIndex][1], Graphics.TOP | Graphics.LEFT, 8192);
        } else if ((positionIndex > 18 && positionIndex < 23) || (positionIndex > 25 && positionIndex < 29)) {
            g.drawImage(icons[9 + characters[index] * 2], (boardX - squarePos[positions[currentPlayer]][0]) + squarePos[positionIndex][0], (boardY - squarePos[positions[currentPlayer]][1]) + squarePos[positionIndex][1], Graphics.TOP | Graphics.LEFT);
        } else {
            dg.drawImage(icons[8 + characters[index] * 2], (boardX - squarePos[positions[currentPlayer]][0]) + squarePos[positionIndex][0], (boardY - squarePos[positions[currentPlayer]][1]) + squarePos[positionIndex][1], Graphics.TOP | Graphics.LEFT, 8192);
        }
    }

    /**
     * Centred box spanning y 33..55: a black frame one pixel outside a white fill, with the text
     * baseline at 50.
     */
    private void drawMessage(Graphics g, String message) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        int stringWidth = g.getFont().stringWidth(message);
        g.setColor(0x000000);
        g.fillRect((screenWidth / 2) - ((stringWidth / 2) + 2) - 1, 33, stringWidth + 6, 22);
        g.setColor(0xffffff);
        g.fillRect((screenWidth / 2) - ((stringWidth / 2) + 2), 34, stringWidth + 4, 20);
        g.setColor(0xff8000);
        g.drawString(message, (screenWidth / 2), 50, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Queues a CallbackTask carrying this canvas and the action code on the shared timer; delay is
     * in milliseconds.
     */
    public void scheduleTurn(int delay, int action) {
        timer.schedule(new CallbackTask(this, action), delay);
    }

    /**
     * Sets the tick target; a roll already running keeps its thread and picks up the new steps.
     */
    public void startRoll(int diceValue) {
        steps = diceValue;
        if (rollThread == null) {
            rollThread = new Thread(this);
            rollThread.start();
        }
    }

    /**
     * Roll thread body, one tick per 200 ms: ticks 0..4 flicker the dice, ticks 6..steps each move
     * the pawn once, and reaching steps ends the thread. Example: with steps 8, face 2 is shown,
     * then ticks 6, 7 and 8 move three squares and handleSquare runs.
     */
    public void run() {
        // No roll starts once an end screen is up.
        if (screenState >= 2) {
            return;
        }

        Thread currentThread = Thread.currentThread();
        int tick = 0;
        while (currentThread == rollThread) {
            try {
                Thread.sleep(200);
                if (tick == steps)
                {
                    // Nulling the field ends the while loop after this pass, so landing logic runs
                    // once.
                    rollThread = null;
                    if (normalRoll)
                    {
                        handleSquare();
                    } else {
                        normalRoll = true;
                        // Card-7 roll: the pawn does not move and the pips shown become a cash
                        // bonus, so faces 0..5 add 100..600.
                        cash[currentPlayer] += (steps - 5) * 100;
                        midlet.showCash((steps - 5) * 100, currentPlayer != 0);
                    }
                } else if (tick < 5) {
                    // first five ticks flicker the dice, the fifth shows the result
                    diceFace = ++tick == 5 ? steps - 6 : this.randomInt(5);

                    repaint();
                    serviceRepaints();
                    if (tick == 5) {
                        // Holds the result face for one second before the pawn moves.
                        Thread.sleep(1000);
                    }
                } else if (tick > 4) {
                    if (normalRoll)
                    {
                        showDice = false;
                        log("move");
                        tick++;
                        advance(tick);

                        repaint();
                        serviceRepaints();
                    } else {
                        // A card-7 roll jumps straight to the end tick, so the bonus is paid on
                        // the next pass without moving.
                        tick = steps;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void log(String message) {
        System.out.println(message);
    }

    /**
     * tick 6 is the first step of a move. Crossing from 29 to 0
     * pays 900 and sets eventCode 1 for the bonus message. The exception is a crossing on the
     * first step, that is, a move that began on square 29, where every player starts after reset.
     */
    private void advance(int tick) {
        positions[currentPlayer]++;
        if (positions[currentPlayer] == 30) {
            if (tick != 6) {
                eventCode = 1;
                cash[currentPlayer] += 900;
            }
            positions[currentPlayer] = 0;
        }
    }

    /**
     * Dispatches on the landing square: 2 and 18 chance, 6 and 14 park message, 9 and 25 a random
     * card, 22 jail, 29 start, and everything else property.
     */
    private void handleSquare() {
        switch (positions[currentPlayer]) {
            case 2:
            case 18:
                applyChanceCard();
                break;
            case 6:
            case 14:
                eventCode = 10;
                repaint();
                serviceRepaints();
                scheduleTurn(1000, 0);
                break;
            case 9:
            case 25:
                giveCard(10);
                break;
            case 22:
                arrestPlayer();
                break;
            case 29:
                scheduleTurn(1000, 0);
                break;
            default:
                handleLanding();
                break;
        }
    }

    /**
     * Checks whether the next step on this square is affordable. The cost is price, 8/5, 24/5 or 8
     * times price for levels 0..3 (the same table as openDeal and upgradeProperty): price 100
     * gives 100, 160, 480, 800. Level 4 returns false.
     */
    private boolean canBuy() {
        boolean bCanBuy = false;
        switch (houses[positions[currentPlayer]]) {
            case 0:
                bCanBuy = cash[currentPlayer] >= prices[positions[currentPlayer]];
                break;
            case 1:
            case 10:
            case 100:
                bCanBuy = cash[currentPlayer] >= ((prices[positions[currentPlayer]] * 8) / 5);
                break;
            case 2:
            case 20:
            case 200:
                bCanBuy = cash[currentPlayer] >= ((prices[positions[currentPlayer]] * 24) / 5);
                break;
            case 3:
            case 30:
            case 300:
                bCanBuy = cash[currentPlayer] >= prices[positions[currentPlayer]] * 8;
                break;
            default:
                break;
        }
        return bCanBuy;
    }

    /**
     * Covers three cases: an empty square offers a purchase, an own square offers an upgrade, and
     * someone else's charges rent.
     */
    private void handleLanding() {
        if (houses[positions[currentPlayer]] <= 0) {
            if (canBuy()) {
                openDeal();
                return;
            } else {
                scheduleTurn(1000, 0);
            }
        } else if (canOwnHere()) {
            // On an own square the player also needs at least the base price in cash before the
            // upgrade cost is checked.
            if (cash[currentPlayer] >= prices[positions[currentPlayer]]) {
                // ownerUnit becomes 10^currentPlayer, so for player 2 it is 100 and level 4 reads
                // 400.
                int ownerUnit = 1;
                int i = 0;
                while (i < currentPlayer) {
                    ownerUnit *= 10;
                    i++;
                }
                if (houses[positions[currentPlayer]] == 4 * ownerUnit) {
                    scheduleTurn(1000, 0);
                    return;
                } else if (canBuy()) {
                    openDeal();
                    return;
                } else {
                    scheduleTurn(1000, 0);
                }
            } else {
                scheduleTurn(1000, 0);
            }
        } else {
            // Rent is waived while the owner is jailed or skipping turns.
            if (jailTurns[currentOwner()] <= 0 && skipTurns[currentOwner()] <= 0) {
                transferCash(currentOwner(), chainRent(positions[currentPlayer]));
                return;
            }
            scheduleTurn(1000, 0);
        }

    }

    /**
     * Charges the cost of the current level and adds one level in the current player's band (1, 10
     * or 100). Example: player 1 on a price-90 square at 10 pays 90*8/5 = 144, and the square
     * becomes 20.
     */
    public void upgradeProperty() {
        switch (houses[positions[currentPlayer]]) {
            case 0:
                cash[currentPlayer] -= prices[positions[currentPlayer]];
                break;
            case 1:
            case 10:
            case 100:
                cash[currentPlayer] -= (prices[positions[currentPlayer]] * 8) / 5;
                break;
            case 2:
            case 20:
            case 200:
                cash[currentPlayer] -= (prices[positions[currentPlayer]] * 24) / 5;
                break;
            case 3:
            case 30:
            case 300:
                cash[currentPlayer] -= prices[positions[currentPlayer]] * 8;
                break;
            default:
                break;
        }
        houses[positions[currentPlayer]] += currentPlayer == 0 ? 1 : (currentPlayer == 1 ? 10 : 100);
    }

    /**
     * Moves rent from the current player to the owner; if that leaves the payer negative, every
     * house in the payer's band is cleared, so those squares become empty again.
     */
    private void transferCash(int to, int cashDelta) {
        cash[currentPlayer] -= cashDelta;
        cash[to] += cashDelta;

        if (cash[currentPlayer] < 0) {
            switch (currentPlayer) {
                case 0:
                    for (int k = 0; k < houses.length; k++) {
                        if (houses[k] < 10 && houses[k] > 0) {
                            houses[k] = 0;
                        }
                    }
                    break;
                case 1:
                    for (int k = 0; k < houses.length; k++) {
                        if (houses[k] >= 10 && houses[k] < 100) {
                            houses[k] = 0;
                        }
                    }
                    break;
                case 2:
                    for (int k = 0; k < houses.length; k++) {
                        if (houses[k] >= 100) {
                            houses[k] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // The dialog gets the owner's character, not the owner's slot.
        midlet.showPayRent(cashDelta, currentPlayer, characters[to]);
    }

    /**
     * Rent for a lone square: 4/5, 2, 14/5 or 4 times price for levels 1..4, so price 100 gives
     * 80, 200, 280, 400; any other value gives 0.
     */
    public int rentOf(int squareIndex) {
        switch (houses[squareIndex]) {
            case 0:
                return 0;
            case 1:
            case 10:
            case 100:
                return (prices[squareIndex] * 4) / 5;
            case 2:
            case 20:
            case 200:
                return prices[squareIndex] * 2;
            case 3:
            case 30:
            case 300:
                return (prices[squareIndex] * 14) / 5;
            case 4:
            case 40:
            case 400:
                return prices[squareIndex] * 4;
            default:
                return 0;
        }
    }

    /**
     * Decodes the owner from the digit band of the current square; an empty square also yields 0,
     * so callers test for emptiness first.
     */
    private int currentOwner() {
        if (houses[positions[currentPlayer]] < 10) {
            return 0;
        } else if (houses[positions[currentPlayer]] < 100) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Adds baseRent for each neighbour in an unbroken run held by the same owner, walking left and
     * then right. A run stops at an empty square, at another owner's band, or at square 0 on the
     * left. Example: player 0 holds 10 (level 1, price 200) and 11 (level 2); landing on 10, the
     * left walk stops at empty 9, the right adds 500, and the result is 500 + 200 = 700. Without
     * neighbours it uses rentOf.
     */
    public int chainRent(int squareIndex) {
        int chainTotal = 0;
        int ownerUnit = houses[squareIndex] < 10 ? 1 : (houses[squareIndex] < 100 ? 10 : 100);

        int index;
        for (index = squareIndex; index != 0 && houses[index - 1] != 0 && houses[index - 1] >= ownerUnit && houses[index - 1] <= ownerUnit * 4; index--) {
            chainTotal += baseRent(houses[index - 1], index - 1);
        }
        for (index = squareIndex; houses[index + 1] != 0 && houses[index + 1] >= ownerUnit && houses[index + 1] <= ownerUnit * 4; index++) {
            chainTotal += baseRent(houses[index + 1], index + 1);
        }

        if (chainTotal == 0) {
            return rentOf(squareIndex);
        } else {
            return chainTotal + baseRent(houses[squareIndex], squareIndex);
        }
    }

    /**
     * Chain rent per square: its price at level 1, a flat 500 at any other level.
     */
    public int baseRent(int level, int squareIndex) {
        switch (level) {
            case 1:
            case 10:
            case 100:
                return prices[squareIndex];
            default:
                return 500;
        }
    }

    /**
     * Reduces the stored level to one digit with at most two divisions (300 to 30 to 3), picks the
     * cost for that level, and hands square, price, buyer and level to the MIDlet's confirm
     * dialog.
     */
    private void openDeal() {
        int level = houses[positions[currentPlayer]];
        int price = 0;

        for (int i = 0; i < 2; i++) {
            if (level >= 10) {
                level /= 10;

            }
        }

        switch (level) {
            case 0:
                price = prices[positions[currentPlayer]];
                break;
            case 1:
                price = prices[positions[currentPlayer]] * 8 / 5;
                break;
            case 2:
                price = prices[positions[currentPlayer]] * 24 / 5;
                break;
            case 3:
                price = prices[positions[currentPlayer]] * 8;
                break;
            default:
                break;
        }
        midlet.showBuyConfirm(positions[currentPlayer], price, currentPlayer, level);
    }

    /**
     * Draws one of the eight events 0..7 for the current player. Percentages use integer maths:
     * from 4500 cash, event 2 reports 450 and leaves 4950, event 3 leaves 4050, and event 4
     * reports 225 and leaves 4275.
     */
    private void applyChanceCard() {
        int event = randomInt(7);
        String message = eventTexts[event];
        switch (event) {
            case 0:
                jailTurns[currentPlayer] += 2;
                // Event 0 jails for two turns and moves the pawn to square 22 without
                // arrestPlayer, so no jail card is checked here.
                positions[currentPlayer] = 22;
                break;
            case 1:
                cash[currentPlayer] += 200;
                break;
            case 2:
                message += "\n" + "获得￥" + cash[currentPlayer] / 10;
                cash[currentPlayer] = cash[currentPlayer] * 110 / 100;
                break;
            case 3:
                message += "\n" + "损失￥" + cash[currentPlayer] / 10;
                cash[currentPlayer] = cash[currentPlayer] * 90 / 100;
                break;
            case 5:
                triggerDisaster(15);
                break;
            case 6:
                setFire();
                break;
            case 7:
                cash[currentPlayer] += 200;
                break;
            case 4:
                message += "\n" + " 支付￥" + cash[currentPlayer] * 5 / 100;
                cash[currentPlayer] = cash[currentPlayer] * 95 / 100;
                break;
        }

        // Earthquake and fire show their own alert through applyDisaster and setFire.
        if (event != 5 && event != 6) {
            midlet.showMessage(message, currentPlayer != 0);
        }
    }

    /**
     * Removes the first occurrence of cardId from a player's hand and keeps the hand packed at the
     * front; when the card is absent it returns false and changes nothing.
     */
    private boolean takeCard(int playerIndex, int cardId) {
        int found = 0;
        for (int i = 0; i < cards[0].length; i++)
        {
            if (cards[playerIndex][i] == cardId)
            {
                found = 1;
            }
        }
        if (found == 0) {
            return false;
        }

        int i;
        for (i = 0; i < cards[0].length; i++) {
            if (cards[playerIndex][i] == cardId)
            {
                cards[playerIndex][i] = 16;
                i = 5;
            }
        }
        // One pass closes the single gap left by the removal: each empty slot pulls in its right
        // neighbour, so the gap ripples to slot 4. Example: [3, 5, 1, 16, 16] without 3 becomes
        // [5, 1, 16, 16, 16].
        for (i = 0; i < 4; i++)
        {
            if (cards[playerIndex][i] == 16)
            {
                cards[playerIndex][i] = cards[playerIndex][i + 1];
                cards[playerIndex][i + 1] = 16;
            }
        }
        return true;
    }

    /**
     * Raises each owned square in from..to by one level inside its owner's band, capped at 4 by
     * normalizeLevel; empty squares stay empty.
     */
    private void upgradeRange(int from, int to)
    {
        int i = from;
        for (; i < to + 1; i++) {
            if (houses[i] >= 100) {
                houses[i] += 100;
            } else if (houses[i] >= 10) {
                houses[i] += 10;
            } else if (houses[i] > 0) {
                houses[i] += 1;
            }
            normalizeLevel(i);
        }
    }

    /**
     * Folds the one overflow value of each band back to level 4, for example 40 + 10 = 50 becomes
     * 40.
     */
    public void normalizeLevel(int squareIndex)
    {
        houses[squareIndex] = houses[squareIndex] == 5 ? 4 : (houses[squareIndex] == 50 ? 40 : (houses[squareIndex] == 500 ? 400 : houses[squareIndex]));
    }

    /**
     * Picks one of eight streets 0..7 and applies the kind to its square range; the ranges leave
     * out the special squares between streets.
     */
    private void triggerDisaster(int kind) {
        int street = randomInt(7);
        switch (street) {
            case 0:
                applyDisaster(kind, 0, 1);
                break;
            case 1:
                applyDisaster(kind, 3, 5);
                break;
            case 2:
                applyDisaster(kind, 7, 8);
                break;
            case 3:
                applyDisaster(kind, 10, 13);
                break;
            case 4:
                applyDisaster(kind, 15, 17);
                break;
            case 5:
                applyDisaster(kind, 19, 21);
                break;
            case 6:
                applyDisaster(kind, 23, 24);
                break;
            case 7:
                applyDisaster(kind, 26, 28);
                break;
        }
    }

    /**
     * Kind 11 raises levels, 15 clears the squares, and any other kind knocks them down to level
     * 1; the affected squares then go to a MIDlet alert titled for kind 11, 5 or 15.
     */
    private void applyDisaster(int kind, int from, int to) {
        if (kind == 11)
        {
            upgradeRange(from, to);
        } else if (kind == 15)
        {
            for (int i = from; i < to + 1; i++) {
                houses[i] = 0;
            }
        } else
        {
            downgradeRange(from, to);
        }

        int[] squares = new int[to - from + 1];
        for (int i = 0; i < squares.length; i++) {
            squares[i] = from + i;
        }
        if (kind == 11) {
            midlet.showProvinceAlert("新闻报导", "这些地方受到天使庇护:", squares, currentPlayer != 0);
        } else if (kind == 5) {
            midlet.showProvinceAlert("新闻报导", "这些地方受到怪兽攻击:", squares, currentPlayer != 0);
        } else if (kind == 15) {
            midlet.showProvinceAlert("地震报导", "这些地方受到地震破坏:", squares, currentPlayer != 0);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Keeps the owner but resets the level to 1, for example 300 becomes 100.
     */
    private void downgradeRange(int from, int to) {
        for (int i = from; i < to + 1; i++) {
            if (houses[i] != 0) {
                houses[i] = houses[i] < 10 ? 1 : (houses[i] < 100 ? 10 : 100);
            }
        }
    }

    /**
     * Picks two different squares in one zone, then downgrades each of them together with its
     * right neighbour.
     */
    private void setFire() {
        int first = pickSquare();
        int second = pickSquare();

        // Only the second pick is redrawn until both share a zone and differ.
        while (zoneOf(first) != zoneOf(second) || second == first) {
            second = pickSquare();
        }
        downgradeRange(first, first + 1);
        downgradeRange(second, second + 1);
        repaint();
        serviceRepaints();

        int[] squares = new int[]{first, second};
        midlet.showProvinceAlert("火灾报导", "大火毁灭此地区:", squares, currentPlayer != 0);
    }

    /**
     * Draws from 0..28 and redraws recursively when it hits one of the listed squares.
     */
    private int pickSquare() {
        int square = randomInt(28);
        if (square == 3 || square == 6 || square == 9 || square == 14 || square == 17 || square == 21 || square == 24) {
            square = pickSquare();
        }
        return square;
    }

    /**
     * Buckets squares into zones 0..7 with limits at 3, 6, 9, 14, 17, 21, 24 and 29, and 8 beyond
     * that.
     */
    private int zoneOf(int square) {
        return square < 3 ? 0 : (square < 6 ? 1 : (square < 9 ? 2 : (square < 14 ? 3 : (square < 17 ? 4 : (square < 21 ? 5 : (square < 24 ? 6 : (square < 29 ? 7 : 8)))))));
    }

    /**
     * cardId 10 stands for a random card 0..7; the card goes into the first empty slot, or
     * replaceCard makes room when all five slots are full.
     */
    private void giveCard(int cardId)
    {
        if (cardId == 10) {
            cardId = randomInt(7);
        }
        int slot = 0;

        for (; slot < 5; slot++) {
            if (cards[currentPlayer][slot] == 16)
            {
                cards[currentPlayer][slot] = cardId;
                midlet.showReceivedCard(cardId, boardImage, currentPlayer != 0);
                return;
            }
        }
        replaceCard(cardId);
    }

    /**
     * Drops slot 0, shifts the rest left and puts the new card in slot 4, so [0, 1, 2, 4, 5]
     * receiving 7 becomes [1, 2, 4, 5, 7].
     */
    private void replaceCard(int cardId)
    {
        for (int i = 0; i < 4; i++)
        {
            cards[currentPlayer][i] = cards[currentPlayer][i + 1];
        }
        cards[currentPlayer][4] = cardId;
        midlet.showReceivedCard(cardId, boardImage, currentPlayer != 0);
    }

    /**
     * Closes the menu and removes the card from the hand, then applies its effect; card 3 and
     * unknown ids are only removed here.
     */
    public void useCard(int cardId) {
        showGoButton = false;
        menuState = 0;
        screenState = 0;
        int target;
        takeCard(currentPlayer, cardId);
        switch (cardId) {
            case 0:
                // Card 0 takes a random card from an opponent and adds it to this hand.
                target = stealCard();
                if (target == -1) {
                    midlet.showCardInfoText("无任何的卡片可以抢夺.", currentPlayer != 0);
                } else {
                    giveCard(target);
                }
                break;
            case 1:
                // Card 1 halves each opponent's cash and gives the current player the halves they
                // kept: 4500 and 3001 become 2250 and 1500, a gain of 3750.
                int gained = 0;
                for (int i = 0; i < 3; i++)
                {
                    if (i != currentPlayer) {
                        cash[i] /= 2;
                        gained += cash[i];
                    }
                }
                cash[currentPlayer] = cash[currentPlayer] + gained;
                midlet.showCardInfoText("获得 ￥" + gained, currentPlayer != 0);
                break;
            case 2:
                // Card 2 seizes a square owned by someone else; empty and own squares are refused.
                if (canOwnHere()) {
                    midlet.showCardInfoText("您不能在这使用卡片.", currentPlayer != 0);
                } else {
                    claimProperty();
                }
                break;
            case 4:
                triggerDisaster(5);
                break;
            case 5:
                triggerDisaster(11);
                break;
            case 6:
                // Card 6 picks another player at random, gives them three skipped turns and clears
                // their jail.
                for (target = randomInt(2); target == currentPlayer; target = randomInt(2)) {
                }
                skipTurns[target] += 3;
                jailTurns[target] = 0;
                midlet.showCardInfoText("玩家不能移动三会回.", currentPlayer != 0);
                break;
            case 7:
                // Card 7 starts a roll that pays a bonus instead of moving the pawn.
                normalRoll = false;
                startRoll((this.randomInt(5) + 1) + 5);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the level but moves it into the current player's band: it divides down to one digit,
     * then multiplies through the switch fall-through, so player 2 on 30 goes 3, 30, 300.
     */
    private void claimProperty() {
        while (houses[positions[currentPlayer]] > 9) {
            houses[positions[currentPlayer]] /= 10;
        }

        switch (currentPlayer) {
            case 2:
                houses[positions[currentPlayer]] *= 10;
            case 1:
                houses[positions[currentPlayer]] *= 10;
                break;
        }

        midlet.showCardInfoText("此地区目前为您所拥有.", currentPlayer != 0);

    }

    /**
     * Returns -1 when both opponents hold no cards (slot 0 empty, as hands are packed). Otherwise
     * it draws a random opponent and slot 0..4 until it hits a card; this ends because at least
     * one opponent has slot 0 filled. The card is removed from the victim and its id returned.
     */
    private int stealCard() {
        boolean nothingToSteal = false;
        if (currentPlayer == 0 && cards[1][0] == 16 && cards[2][0] == 16) {
            nothingToSteal = true;
        } else if (currentPlayer == 1 && cards[0][0] == 16 && cards[2][0] == 16) {
            nothingToSteal = true;
        } else if (currentPlayer == 2 && cards[0][0] == 16 && cards[1][0] == 16) {
            nothingToSteal = true;
        }

        if (nothingToSteal) {
            return -1;
        }

        int victim = 0;
        int cardId = 16;

        while (cardId == 16) {
            do {
                victim = randomInt(2);
            } while (victim == currentPlayer);

            cardId = cards[victim][randomInt(4)];
        }
        takeCard(victim, cardId);
        return cardId;
    }

    /**
     * A held card 3 is spent in place of jail; without one the player gets three jail turns.
     */
    private void arrestPlayer() {
        boolean hasFreeCard = false;

        for (int i = 0; i < cards[currentPlayer].length; i++) {
            if (cards[currentPlayer][i] == 3) {
                hasFreeCard = true;
                break;
            }
        }

        if (hasFreeCard) {
            jailTurns[currentPlayer] = 0;
            takeCard(currentPlayer, 3);
        } else {
            jailTurns[currentPlayer] += 3;
        }
        midlet.showJail(hasFreeCard);
    }

    /**
     * Start state: every pawn on square 29 with 4500, empty hands (16), no houses, no jail or
     * skips, first turn to player 0; diceFace 6 keeps the dice hidden.
     */
    public void reset() {
        for (int i = 0; i < 3; i++) {
            positions[i] = 29;
            cash[i] = 4500;

            jailTurns[i] = 0;
            skipTurns[i] = 0;
        }
        for (int i = 0; i < 29; i++) {
            houses[i] = 0;
        }
        actionMode = 0;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                cards[i][j] = 16;
            }
        }

        screenState = 0;

        round = 0;
        diceFace = 6;
        currentPlayer = 0;
    }

    /**
     * Player 0 takes the chosen character; players 1 and 2 get the other two, with randomInt(2)
     * redrawn until all three differ.
     */
    public void setCharacters(int playerChoice)
    {
        characters[0] = playerChoice;
        int second = randomInt(2);
        int third = randomInt(2);
        while (second == playerChoice) {
            second = randomInt(2);
        }
        characters[1] = second;
        while (third == playerChoice || third == second) {
            third = randomInt(2);
        }
        characters[2] = third;
        this.repaint();
    }

    /**
     * Returns 0..mod inclusive: the remainder lies in -mod..mod and abs folds it, so randomInt(5)
     * gives 0..5 and rolls of 6..11.
     */
    private int randomInt(int mod) {
        return Math.abs(random.nextInt() % (mod + 1));
    }

    /**
     * Rolls when the hand holds no usable card; otherwise it sets the menu pointer, paints, and
     * opens the card list with that slot preselected.
     */
    public void tryUseCard()
    {
        int slot = findUsableCard();
        if (cards[currentPlayer][0] == 16 || slot == -1) {
            startRoll((this.randomInt(5) + 1) + 5);
            showDice = true;
        } else {
            actionMode = 1;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            midlet.showSelectListAt(cards[currentPlayer], slot, boardImage);
        }

    }

    /**
     * Scans the filled slots, which are packed at the front, and returns the first card that can
     * act now: card 3 never qualifies, and card 2 only away from empty or own squares. Returns -1
     * when none can.
     */
    private int findUsableCard()
    {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (cards[currentPlayer][i] != 16)
            {
                count++;
            }
        }

        for (int i = 0; i < count; i++) {
            switch (cards[currentPlayer][i]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    return i;
                case 2:
                    if (!canOwnHere()) {
                        return i;
                    }
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * True on an empty square or one already owned by the current player.
     */
    private boolean canOwnHere() {
        if (houses[positions[currentPlayer]] == 0) {
            return true;
        }
        int owner = houses[positions[currentPlayer]] < 10 ? 0 : (houses[positions[currentPlayer]] < 100 ? 1 : 2);
        return currentPlayer == owner;
    }

    /**
     * Stops the timer and roll thread; result 1 shows the win screen and records the score by
     * character and round count, anything else shows the loss screen.
     */
    private void endGame(int result) {
        if (timer != null) {
            timer.cancel();
        }
        if (rollThread != null) {
            rollThread = null;
        }
        if (result == 1) {
            screenState = 2;
            repaint();
            serviceRepaints();
            rank = midlet.recordScore(characters[0], round);
        } else {
            screenState = 3;
            repaint();
            serviceRepaints();
        }
    }

    private void loadImages() {
        String name = null;
        icons = new Image[22];
        try {
            boardImage = Image.createImage("/res/richmant02.png");
            groundTile = Image.createImage(32, 24);
            groundTile.getGraphics().drawImage(Image.createImage("/res/caodi.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 2; i++) {
                icons[i] = Image.createImage(1, 1);
            }
            Image diceStrip = Image.createImage("/res/richmant08.png");
            // cut the dice strip into six 17x17 faces
            for (int i = 0; i < 6; i++) {
                Image face = Image.createImage(17, 17);
                face.getGraphics().drawImage(diceStrip, -i * 17, 0, Graphics.TOP | Graphics.LEFT);
                icons[i + 2] = face;
            }

            // Files 01..12 are zero-padded to two digits and stored at i + 7, so file 01 lands in
            // slot 8 and file 12 in slot 19.
            for (int i = 1; i < 13; i++) {
                name = "/res/richman";
                if (i < 10) {
                    name = name + "0" + i + ".png";
                } else {
                    name = name + i + ".png";
                }
                icons[i + 7] = Image.createImage(name);
            }
            icons[20] = Image.createImage("/res/icon_7.png");
            icons[21] = Image.createImage("/res/shou.png");

        } catch (Exception e) {
            // Any load failure prints the trace and quits the MIDlet, since paint indexes every
            // slot.
            e.printStackTrace();
            midlet.quit();
        }
        System.gc();
    }

    /**
     * Keeps a single record: adds it when the store does not hold exactly one, otherwise
     * overwrites record 1; failures are ignored.
     */
    public void saveGame() {

        try {
            RecordStore rs = RecordStore.openRecordStore("RichMan22", true);
            byte[] state = serializeState();
            if (rs.getNumRecords() != 1) {
                rs.addRecord(state, 0, state.length);
            } else {
                rs.setRecord(1, state, 0, state.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void exitGame() {
        // Releases the timer, thread and images before handing control back to the title screen.
        releaseResources();
        midlet.returnToTitle();
    }

    /**
     * Stops the timer and roll, then drops the images and tables so the garbage collector can
     * reclaim them; paint and the landing code read these fields.
     */
    public void releaseResources() {
        if (timer != null) {
            timer.cancel();
        }
        if (rollThread != null) {
            rollThread = null;
        }
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }

        icons = null;
        boardImage = null;
        groundTile = null;
        eventTexts = null;
        squarePos = null;
        prices = null;

        System.gc();
    }

    /**
     * Returns 0 when there is no save or reading fails, 1 when the save is a finished game (player
     * 0 negative, or both others), and 2 after resuming on player 0's turn.
     */
    public int loadGame() {
        try {
            // Opening without create throws when no save exists, and the catch turns that into 0.
            RecordStore rs = RecordStore.openRecordStore("RichMan22", false);
            if (rs == null) {
                return 0;
            }
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            deserializeState(data);

            if (cash[0] < 0 || (cash[1] < 0 && cash[2] < 0)) {
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
        // Resumes through nextTurn so the saved game continues on player 0's turn.
        nextTurn(true);
        return 2;
    }

    /**
     * Record layout, all big-endian ints: for each player position, cash, character and jail
     * turns; then 15 card slots; then 30 house levels; then round, 58 ints or 232 bytes. Skip
     * turns, the bankrupt flags and the current player are not written.
     */
    public byte[] serializeState() {
        byte[] newStates = null;
        try {
            ByteArrayOutputStream bytStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(bytStream);

            for (int i = 0; i < 3; i++) {
                dataStream.writeInt(positions[i]);
                dataStream.writeInt(cash[i]);
                dataStream.writeInt(characters[i]);
                dataStream.writeInt(jailTurns[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    dataStream.writeInt(cards[i][j]);
                }
            }
            for (int i = 0; i < houses.length; i++) {
                dataStream.writeInt(houses[i]);
            }

            dataStream.writeInt(round);

            newStates = bytStream.toByteArray();
            bytStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
        return newStates;
    }

    /**
     * Reads the fields in exactly the order serializeState writes them; a short record stops at
     * the exception and leaves the later fields as they were.
     */
    public void deserializeState(byte[] states) {
        try {
            ByteArrayInputStream bytStream = new ByteArrayInputStream(states);
            DataInputStream dataStream = new DataInputStream(bytStream);

            for (int i = 0; i < 3; i++) {
                positions[i] = dataStream.readInt();
                cash[i] = dataStream.readInt();
                characters[i] = dataStream.readInt();
                jailTurns[i] = dataStream.readInt();
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    cards[i][j] = dataStream.readInt();
                }
            }
            for (int i = 0; i < houses.length; i++) {
                houses[i] = dataStream.readInt();
            }

            round = dataStream.readInt();

            bytStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
    }
}
