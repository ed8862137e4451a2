/*
 * Draws one of four full screens on a 128x128 layout chosen by mode, and hands each exit back to
 * the midlet. The constructors chain down to the two-argument one, which stores midlet and mode
 * and attaches commands for modes 0 and 3. The five-argument one adds card state and then either
 * starts a two-second timer or attaches the card selection commands. After that, paint draws from
 * the shared fields, keyPressed moves index in mode 1, and commandAction or performAction leaves
 * the screen.
 */
package unnamed;

import com.dordetor.richmancn.ui40_sc.RichmanCnMIDlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas drawn in 128x128 coordinates. Modes: 0 rankings table, 1 card selection, 2 card received,
 * 3 result dialog.
 */
public class CardCanvas extends Canvas implements CommandListener {

    /**
     * Card ids per slot; a value of 16 ends the valid cards, and neither left nor right wrapping
     * reads past slot 4.
     */
    public int[] cards = null;
    public int mode;
    // 最佳成绩表
    public String[][] rankings = null;
    /**
     * Above 0 means the player placed: 1 to 3 picks the highlighted row in mode 0, and in mode 3
     * any positive value shows the congratulation text and is passed on by the continue command.
     */
    public int rank = 0;
    /**
     * In mode 1 the selected slot in cards; in mode 2 it is the card id itself, used directly as
     * the cardNames row.
     */
    public int index;
    /**
     * When true, keys and commands are ignored and only the timer leaves the screen.
     */
    public boolean autoDismiss;
    public RichmanCnMIDlet midlet = null;

    // timer
    private Timer timer;
    private Image backgroundImage = null;
    private Image headImage = null;
    /**
     * Two characters per card id 0 to 7; paint stacks them above a third character, so every name
     * shows as three single-character lines.
     */
    private String[][] cardNames = {
            { "抢", "夺" }, 
            { "均", "富" }, 
            { "购", "地" }, 
            { "免", "罪" },
            { "怪", "兽" }, 
            { "天", "使" }, 
            { "冬", "眠" }, 
            { "现", "金" }
    };

    /**
     * Fits the result dialog, which paints from rank alone and needs no images.
     */
    public CardCanvas(RichmanCnMIDlet midlet, int mode, int rank) {
        this(midlet, mode);
        this.rank = rank;
    }

    /**
     * Loads the avatar strip that avatarFor slices; a failed load leaves headImage null.
     */
    public CardCanvas(RichmanCnMIDlet midlet, int mode, String[][] rankings,
        int rank) {
        this(midlet, mode);
        this.rankings = rankings;
        this.rank = rank;
        headImage = loadImage("head.png");
    }

    /**
     * Same as above but without a highlight, since rank stays 0.
     */
    public CardCanvas(RichmanCnMIDlet midlet, int mode, String[][] rankings) {
        this(midlet, mode);
        this.rankings = rankings;
        headImage = loadImage("head.png");
    }

    /**
     * Timed variant: autoDismiss is forced true, so no key or command acts, and after two seconds
     * performAction runs for the given mode.
     */
    public CardCanvas(RichmanCnMIDlet midlet, int mode, int[] cards, int index,
        Image backgroundImage) {
        this(midlet, mode, index, backgroundImage, true);
        this.cards = cards;
    }

    /**
     * Interactive variant: selection starts at slot 0 and autoDismiss is false, so mode 1 gets the
     * use, info and back commands.
     */
    public CardCanvas(RichmanCnMIDlet midlet, int mode, int[] cards,
        Image backgroundImage) {
        this(midlet, mode, 0, backgroundImage, false);
        this.cards = cards;
    }

    public CardCanvas(RichmanCnMIDlet midlet, int mode, int index,
        Image backgroundImage, boolean autoDismiss) {
        this(midlet, mode);
        this.index = index;
        this.backgroundImage = backgroundImage;
        this.autoDismiss = autoDismiss;

        // Mode 2 always takes the timed path, even when autoDismiss is false, so a received-card
        // screen closes itself after two seconds.
        if (autoDismiss || mode == 2) {
            // 如果设置了自动关闭标志,则启用计时器,在2秒后自动返回
            timer = new Timer();
            timer.schedule(new CallbackTask(this), 2000);
        } else {
            // 如果有命令按钮,则监听命令
            setCommandListener(this);

            // 加入使用卡片/取消命令
            if (mode == 1) {
                addCommand(new Command("使用卡片", Command.OK, 1));
                addCommand(new Command("卡片说明", Command.ITEM, 1));
                addCommand(new Command("返回", Command.BACK, 1));
            } else if (mode == 2) {
                addCommand(new Command("确定", Command.OK, 1));
            }
        }
    }

    /**
     * Base of every constructor; modes 1 and 2 get their commands only in the five-argument
     * constructor, so this one alone gives them none.
     */
    public CardCanvas(RichmanCnMIDlet midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;

        if (mode == 0) {
            // 排行榜
            // 监听命令
            setCommandListener(this);

            // 添加返回命令
            addCommand(new Command("返回", Command.BACK, 1));
        } else if (mode == 3) {
            // dialog
            // 监听命令
            setCommandListener(this);

            // 添加继续命令
            addCommand(new Command("继续", Command.OK, 1));
        }
    }

    /**
     * Runs on timed dismissal and ends the timer's thread. Modes 0 and 3 do nothing else here.
     */
    public void performAction() {
        timer.cancel();
        switch (mode) {
        // A timed mode 1 uses cards[index] at its starting value, because keys are ignored while
        // autoDismiss is set.
        case 1:

            // 使用卡片
            midlet.showGameUsingCard(cards[index]);
            break;
        case 2:
            midlet.showGame();
            break;
        }
    }

    public void paint(Graphics g) {
        if (mode == 0) { // 排行榜
            g.setColor(252, 150, 44);
            g.fillRect(0, 0, 128, 128);

            // 表格头
            g.setColor(252, 110, 4);
            g.fillRect(0, 20, 128, 16);

            // rank 1..3 highlights that ranking row; rows are 20 px apart starting at y 40.
            if (rank > 0) {
                g.setColor(255, 255, 0);

                if (rank == 1) {
                    g.fillRect(0, 40, 128, 16);
                } else if (rank == 2) {
                    g.fillRect(0, 60, 128, 16);
                } else if (rank == 3) {
                    g.fillRect(0, 80, 128, 16);
                }
            }

            g.setColor(0, 0, 128);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                    Font.SIZE_SMALL));
            // 表名
            g.setColor(255, 255, 255);
            g.drawString("名次", 4, 22, Graphics.TOP | Graphics.LEFT);
            g.drawString("玩家", 48, 22, Graphics.TOP | Graphics.LEFT);
            g.drawString("移动", 95, 22, Graphics.TOP | Graphics.LEFT);

            // 表格头
            g.setColor(0, 0, 0);
            g.drawString("最高记录", 40, 3, Graphics.TOP | Graphics.LEFT);

            // 等级
            g.drawString("1", 8, 42, Graphics.TOP | Graphics.LEFT);
            g.drawString("2", 8, 62, Graphics.TOP | Graphics.LEFT);
            g.drawString("3", 8, 82, Graphics.TOP | Graphics.LEFT);

            // 玩家
            g.drawString(rankings[0][0], 35, 42, Graphics.TOP | Graphics.LEFT);
            g.drawString(rankings[1][0], 35, 62, Graphics.TOP | Graphics.LEFT);
            g.drawString(rankings[2][0], 35, 82, Graphics.TOP | Graphics.LEFT);

            g.drawString(rankings[0][1], 100, 42, Graphics.TOP | Graphics.LEFT);
            g.drawString(rankings[1][1], 100, 62, Graphics.TOP | Graphics.LEFT);
            g.drawString(rankings[2][1], 100, 82, Graphics.TOP | Graphics.LEFT);

            g.drawImage(avatarFor(rankings[0][0]), 71, 40, Graphics.TOP | Graphics.LEFT);
            g.drawImage(avatarFor(rankings[1][0]), 71, 60, Graphics.TOP | Graphics.LEFT);
            g.drawImage(avatarFor(rankings[2][0]), 71, 80, Graphics.TOP | Graphics.LEFT);
        } else if (mode == 3) {
            // dialog
            g.setColor(252, 150, 44);
            g.fillRect(0, 0, 128, 128);

            // 阴影
            g.setColor(252, 110, 4);
            // The shadow is the same 108x76 box shifted 3 px right and down, drawn first so the
            // white fill covers all but its lower-right edge.
            g.fillRoundRect(13, 13, 108, 76, 8, 8);

            // 填充
            g.setColor(255, 255, 255);
            g.fillRoundRect(10, 10, 108, 76, 8, 8);

            // 外框
            g.setColor(0, 0, 0);
            g.drawRoundRect(10, 10, 108, 76, 8, 8);

            // 文本
            g.setColor(0, 0, 0);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                    Font.SIZE_SMALL));

            // Line tops are 18 px apart; the two-line text starts at 33 and the three-line text at
            // 24 so each block sits near the middle of the box, which spans y 10 to 86.
            if (rank > 0) {
                g.drawString("恭喜您,您的成绩挤", 15, 33, Graphics.TOP | Graphics.LEFT);
                g.drawString("进排名!", 15, 51, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("很抱歉,您的成绩未", 15, 24, Graphics.TOP | Graphics.LEFT);
                g.drawString("能挤进排名,请再接", 15, 42, Graphics.TOP | Graphics.LEFT);
                g.drawString("再励!", 15, 60, Graphics.TOP | Graphics.LEFT);
            }
        } else if (mode == 1 || mode == 2) {
            // Modes 1 and 2 paint the background image passed to the constructor, shifted 10 px
            // left and 20 px up.
            g.drawImage(backgroundImage, -10, -20, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 204);

            g.fillRect(39, 22, 50, 60);
            g.setColor(255, 255, 0);
            // The outline is one pixel smaller than the fill in each size because drawRect covers
            // width+1 by height+1 pixels, so both span x 39..88 and y 22..81.
            g.drawRect(39, 22, 49, 59);
            g.setColor(255, 204, 0);
            g.drawRect(40, 23, 47, 57);

            // 箭头
            if (!autoDismiss && mode == 1) {
                drawTitle(g, "选择卡片");
                g.setColor(255, 128, 0);

                // Each pass draws one vertical line: the left arrow grows from a point at x 45 to
                // 9 px tall at x 49, pointing left; the right one shrinks from 9 px at x 78 to a
                // point at x 82, pointing right; both are centred on y 52.
                for (int i = 0; i < 5; i++) {
                    g.drawLine(45 + i, 52 - i, 45 + i, 52 + i);
                    g.drawLine(78 + i, 52 - (4 - i), 78 + i, 52 + (4 - i));
                }
            } else if (mode == 2) {
                drawTitle(g, "您获得卡片");
            }            

            // 卡片名称
            g.setColor(0, 0, 200);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_LARGE));

            // The three lines start at (104 - 3h)/2, (104 - h)/2 and (104 + h)/2; with h = 16 that
            // is 28, 44 and 60, so the middle character spans 44 to 60 and is centred on y 52 like
            // the arrows.
            int fontHeight = g.getFont().getHeight();
            // The width of one character gives (128 - strW)/2, which centres a single glyph; all
            // three lines share that x.
            int strW = g.getFont().stringWidth(cardNames[index][0]);

            if (mode == 1) {
                g.drawString(cardNames[cards[index]][0], (128 - strW) / 2,
                    (104 - 3 * fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(cardNames[cards[index]][1], (128 - strW) / 2,
                    (104 - 1 * fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(cardNames[index][0], (128 - strW) / 2,
                    (104 - 3 * fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(cardNames[index][1], (128 - strW) / 2,
                    (104 - 1 * fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }

            g.drawString("卡", (128 - strW) / 2, (104 + 1 * fontHeight) / 2,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    // 画标题
    private void drawTitle(Graphics g, String title) {
        // 标题字体
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        int strW = g.getFont().stringWidth(title);

        // 阴影
        g.setColor(0, 0, 0);
        // With strW = 40 the white box spans x 42..85 and the black one x 41..86, and y 4..17
        // against 3..18, leaving a one-pixel black frame on every side.
        g.fillRect(64 - ((strW / 2 + 2) + 1), 3, strW + 6, 16);

        // 填充
        g.setColor(255, 255, 255);
        g.fillRect(64 - (strW / 2 + 2), 4, strW + 4, 14);

        // 标题
        g.setColor(255, 128, 0);
        // The baseline at y 15 keeps the small bold title inside the white box, which ends at y
        // 17.
        g.drawString(title, 64, 15, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Only mode 1 without autoDismiss reaches the key handling, and there any key, even one that
     * is neither left nor right, ends in a repaint.
     */
    public void keyPressed(int keyCode) {
        if (autoDismiss) {
            return;
        }
        // 只有在选择卡片时才检查左键和右键
        if (mode != 1) {
            return;
        }
        int gameAction = getGameAction(keyCode);

        switch (gameAction) {
        case LEFT: // 左键
            index--;

            // Wrapping left finds the last valid slot: with cards = {3, 5, 16, ...} index climbs
            // from -1 to 0 and then 1, stopping because cards[2] is 16; with no 16 in slots 1 to 4
            // it stops at 4.
            if (index == -1) {
                // 移到最后一张有效卡片
                while (index < 4 && cards[index + 1] != 16) {
                    index++;
                }
            }

            break;

        case RIGHT: // 右键
            index++;

            // Testing index == 5 first keeps cards[5] from being read; reaching slot 5 or a 16
            // wraps back to slot 0.
            if ((index == 5) || (cards[index] == 16)) {
                index = 0;
            }

            break;
        }

        repaint();
        // serviceRepaints makes the new selection get drawn before the key handler returns.
        serviceRepaints();
    }

    // 处理命令
    public void commandAction(Command c, Displayable d) {
        if (autoDismiss) {
            // 直接返回
            return;
        }

        // 从命令中获得命令类型
        int commandType = c.getCommandType();

        if (mode == 0) { // 排行榜
            if (commandType == Command.BACK) {
                // 点击返回
                headImage = null;
                midlet.showTitle(false);
            }
        } else if (mode == 1) {
            // 选择卡片
            backgroundImage = null;

            // The background was released above whatever the command type; OK and ITEM both pass
            // the card id from the selected slot, not the slot number.
            if (commandType == Command.OK) {
                // 如果单击确定,则使用该卡
                midlet.showGameUsingCard(cards[index]);
            } else if (commandType == Command.ITEM) {
                // 如果按下卡片说明,显示卡片信息
                midlet.showCardInfo(cards[index]);
            } else if (commandType == Command.BACK) {
                // 如果按下返回按钮,恢复游戏
                midlet.resumeGame();
            }
        } else if (mode == 3) {
            if (commandType == Command.OK) {
                // 如果按下继续按钮
                midlet.showScoresHighlight(rank);
            }
        }
    }

    /**
     * Returns a new 16x16 mutable image on each call, so every mode 0 paint allocates three;
     * headImage is read as a vertical strip of 16-pixel faces, and the negative y offset picks the
     * row at 0, 16 or 32. Any other name gives a blank image, which MIDP fills white.
     */
    private Image avatarFor(String name) {
        Image avatar = Image.createImage(16, 16);
        Graphics g = avatar.getGraphics();

        if (name.equals("钱夫人")) {
            g.drawImage(headImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (name.equals("阿土伯")) {
            g.drawImage(headImage, 0, -16, Graphics.TOP | Graphics.LEFT);
        } else if (name.equals("孙小美")) {
            g.drawImage(headImage, 0, -32, Graphics.TOP | Graphics.LEFT);
        }

        return avatar;
    }

    // 加载图片资源
    private Image loadImage(String resourceName) {
        Image im = null;

        try {
            // The resource path gets a /res/ prefix; any failure is swallowed and null is
            // returned, so a missing image shows up only when it is drawn.
            im = Image.createImage("/res/" + resourceName);
        } catch (Exception e) {
        }

        return im;
    }
}
