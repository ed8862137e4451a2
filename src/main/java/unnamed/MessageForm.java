/*
 * Shows a text message and, depending on mode, either closes itself after two seconds or waits for
 * a command, then sends the player on through the midlet. The five-argument constructor chains to
 * the four-argument one, which sets the title and text, then picks the timer or a mode-specific
 * command set. performAction handles the timed exit and commandAction the command exit; the two
 * can lead to different places for the same mode, as mode 7 shows.
 */
package unnamed;

import com.dordetor.richmancn.ui40_sc.RichmanCnMIDlet;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MessageForm extends Form implements CommandListener {

    public RichmanCnMIDlet midlet;
    public boolean autoDismiss = false;
    public final int mode;

    /**
     * Created only on the timed path; performAction cancels it once it fires.
     */
    private Timer timer;

    public MessageForm(RichmanCnMIDlet midlet, String title, String msg,
        boolean autoDismiss, int mode) {
        // The base constructor adds no listener and no commands, so a form built with it alone has
        // no command to dismiss it.
        this(midlet, title, msg, mode);
        this.autoDismiss = autoDismiss;
        if (autoDismiss) {
            // 如果设置了自动关闭标志,则启用计时器,在2秒后自动返回
            timer = new Timer();
            timer.schedule(new CallbackTask(this), 2000);
        } else {
            // 如果有命令按钮,则监听命令
            setCommandListener(this);
            // 加入确定/Continue命令
            switch (mode) {
            // Modes 0, 1 and 5 share OK and BACK, mode 3 offers buy as OK and give up as BACK,
            // mode 20 has only BACK, and any unlisted mode gets no commands and, without the
            // timer, no way out.
            case 0:
                // 添加确定/返回命令
                addCommand(new Command("确定", Command.OK, 1));
                addCommand(new Command("返回", Command.BACK, 1));
                break;
            case 1:
                // 添加确定/返回命令
                addCommand(new Command("确定", Command.OK, 1));
                addCommand(new Command("返回", Command.BACK, 1));
                break;
            case 2:
                addCommand(new Command("继续", Command.OK, 1));
                break;
            case 3:
                addCommand(new Command("购买", Command.OK, 1));
                addCommand(new Command("放弃", Command.BACK, 1));
                break;
            case 4:
                addCommand(new Command("继续", Command.OK, 1));
                break;
            case 5:
                // 添加确定/返回命令
                addCommand(new Command("确定", Command.OK, 1));
                addCommand(new Command("返回", Command.BACK, 1));
                break;
            case 20:
                addCommand(new Command("返回", Command.BACK, 1));
                break;
            case 6:
                addCommand(new Command("返回", Command.BACK, 1));
                addCommand(new Command("返回", Command.BACK, 1));
                break;
            case 7:
                addCommand(new Command("返回", Command.BACK, 1));
                addCommand(new Command("返回", Command.BACK, 1));
                break;
            default:
                // 没有命令
            }
        }
    }

    public MessageForm(RichmanCnMIDlet midlet, String title, String msg,
        int mode) {
        super(title);

        this.midlet = midlet;
        this.mode = mode;
        // 添加文本信息
        append(msg);
    }

    /**
     * Action taken when the form is dismissed by the timer, which ends the timer's thread. Modes
     * 0, 1 and 20 do nothing else here.
     */
    public void performAction() {
        timer.cancel();
        switch (mode) {
        case 2:
        case 4:
        case 5:
            midlet.showGame();
            break;
        // A timed mode 3 restarts the game, the same as choosing buy.
        case 3:
            midlet.restartGame();
            break;
        case 6:
            midlet.showTitle(false);
            break;
        case 7:
            midlet.quit();
            break;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (autoDismiss) {
            // 直接返回
            return;
        }
        // 从命令中获得命令类型
        int commandType = c.getCommandType();

        // Each branch checks both the mode and the command type; a command whose type the branch
        // does not list does nothing.
        if (mode == 0 &&
            (commandType == Command.OK || commandType == Command.BACK)) {
            // 点击确定或返回都返回标题
            midlet.showTitle(false);
        } else if (mode == 1 &&
            (commandType == Command.OK || commandType == Command.BACK)) {
            // 单击确定或返回恢复游戏
            midlet.resumeGame();
        } else if (mode == 2 && commandType == Command.OK) {
            // 如果按确认继续游戏
            midlet.showGame();
        } else if (mode == 3) {
            if (commandType == Command.OK) {
                // 如果点击了购买,就重新启动游戏
                midlet.restartGame();
            } else if (commandType == Command.BACK) {
                // 如果点击放弃,继续游戏
                midlet.showGame();
            }
        } else if (mode == 4 && commandType == Command.OK) {
            // 点击继续游戏
            midlet.showGame();
        } else if (mode == 5 &&
            (commandType == Command.OK || commandType == Command.BACK)) {
            // 单击确定或返回恢复游戏
            midlet.showGame();
            // Both midlet calls run in this order for OK and BACK alike.
            midlet.resumeGame();
        } else if (mode == 6 && commandType == Command.BACK) {
            midlet.showTitle(false);
        } else if (mode == 7 &&
            (commandType == Command.OK || commandType == Command.BACK)) {
            // A command press in mode 7 goes back to the card list it came from. The timed
            // dismissal of mode 7 quits instead.
            midlet.showSelectList(midlet.gameCanvas.cards[midlet.gameCanvas.currentPlayer],
                midlet.gameCanvas.boardImage);
        } else if (mode == 20) {
            // Mode 20 resumes for any command type, not only BACK.
            midlet.resumeGame();
        }
    }
}
