package unnamed;

import java.util.TimerTask;

/**
 * One task class for several targets. Each constructor sets one field, and run calls the first
 * non-null target in the order checked.
 */
public class CallbackTask extends TimerTask {
    public MainMenuCanvas canvas = null;
    public CardCanvas ticker = null;
    public MessageForm animation = null;
    public BoardCanvas fader = null;
    private int fadeMode;

    public CallbackTask(MainMenuCanvas activity) {
        this.canvas = activity;
    }

    public CallbackTask(CardCanvas ticker) {
        this.ticker = ticker;
    }

    public CallbackTask(MessageForm animation) {
        this.animation = animation;
    }

    public CallbackTask(BoardCanvas fader, int fadeMode) {
        this.fader = fader;
        this.fadeMode = fadeMode;
    }

    public void run() {
        if (this.ticker != null) {
            this.ticker.performAction();
        } else if (this.canvas != null) {
            this.canvas.advanceState();
        } else if (this.animation != null) {
            this.animation.performAction();
        } else if (this.fader != null) {
            // fadeMode 0 calls nextTurn(false). Any other value calls tryUseCard.
            if (this.fadeMode == 0) {
                this.fader.nextTurn(false);
            } else {
                this.fader.tryUseCard();
            }
        }

    }
}
