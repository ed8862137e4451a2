/*
 * Forwards each timer firing to exactly one screen object. The constructor used decides which
 * target field is set. run checks the fields in a fixed order (card, menu, message, board) and
 * calls the first one that is non-null. A board target also carries an action code that picks
 * between two board calls.
 */
package unnamed;

import java.util.TimerTask;

public class CallbackTask extends TimerTask {
    public MainMenuCanvas menuCanvas = null;
    public CardCanvas cardCanvas = null;
    public MessageForm messageForm = null;
    public BoardCanvas boardCanvas = null;
    /**
     * Only board targets read this. The other constructors leave it at 0.
     */
    private int action;

    public CallbackTask(MainMenuCanvas menuCanvas) {
        this.menuCanvas = menuCanvas;
    }

    public CallbackTask(CardCanvas cardCanvas) {
        this.cardCanvas = cardCanvas;
    }

    public CallbackTask(MessageForm messageForm) {
        this.messageForm = messageForm;
    }

    public CallbackTask(BoardCanvas boardCanvas, int action) {
        this.boardCanvas = boardCanvas;
        this.action = action;
    }

    public void run() {
        if (this.cardCanvas != null) {
            this.cardCanvas.performAction();
        } else if (this.menuCanvas != null) {
            this.menuCanvas.advanceState();
        } else if (this.messageForm != null) {
            this.messageForm.performAction();
        } else if (this.boardCanvas != null) {
            // action 0 calls nextTurn(false). Any other value calls tryUseCard.
            if (this.action == 0) {
                this.boardCanvas.nextTurn(false);
            } else {
                this.boardCanvas.tryUseCard();
            }
        }

    }
}
