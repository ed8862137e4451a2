/*
 * Runs the start-up screens and the main menu as a state machine held in screenState. States -1, 0
 * and 1 are splash images. A timer built from CallbackTask moves through them by calling
 * advanceState, until state 2 shows the title prompt and cancels that timer. States 3, 4 and 5 are
 * selectable lists, and 6 is a loading notice. keyPressed changes screenState and selectedIndex,
 * then asks for a repaint, and paint draws whatever the current state calls for. The selections
 * that leave the menu hand control to the midlet through startGame, showScores, showGameHelp or
 * quit.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.dordetor.richmancn.ui40_sc.RichmanCnMIDlet;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuCanvas extends FullCanvas {
    private final RichmanCnMIDlet midlet;
    /**
     * Created only when playSequence is true. paint cancels it and sets it to null once state 2 is
     * drawn, so no menu state runs with it.
     */
    private Timer timer = null;
    private Image backgroundImage = null;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Row data for state 3. Entry i is drawn in a box at y mainMenuY[i], with its text at
     * mainMenuTextX[i] one pixel lower. paint indexes all three arrays by i, so they must keep the
     * same length. The rows are 19 px apart and each box is 12 px high.
     */
    private String[] mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6700\u9ad8\u8bb0\u5f55", "\u8bbe\u5b9a", "\u8bf4\u660e", "\u79bb\u5f00"};
    private int[] mainMenuTextX = new int[] {46, 40, 40, 52, 52, 52};
    private int[] mainMenuY = new int[] {14, 33, 52, 71, 90, 109};
    private int mainMenuBoxX;
    private int mainMenuBoxWidth;
    private int mainMenuBoxHeight;
    private String[] characterNames;
    private int[] characterTextX;
    private int[] characterY;
    private int characterBoxX;
    private int characterBoxWidth;
    private int characterBoxHeight;
    private String[] soundItems;
    private int[] soundTextX;
    private int[] soundY;
    private int soundBoxX;
    private int soundBoxWidth;
    private int soundBoxHeight;
    /**
     * Set when a list state is entered so that its first paint draws the background. States 3 to 5
     * clear it after that paint, so later repaints draw only the boxes over the existing picture.
     */
    public boolean backgroundPending = true;
    public String title;
    /**
     * -1, 0 and 1 are splash images, 2 the title prompt, 3 the main menu, 4 the three-entry list,
     * 5 the sound setting and 6 the loading notice. Any other value paints nothing.
     */
    private int screenState = -1;
    /**
     * Highlighted row of the current list. keyPressed wraps it within 0..5 in state 3 and 0..2 in
     * state 4. In state 5 it only toggles between 1 and 2, so row 0 is never selected there.
     */
    private int selectedIndex = 0;
    /**
     * Set when a state-4 choice starts a game. From then on every key press is dropped, and
     * nothing in this class clears it.
     */
    private boolean inputLocked = false;
    private int spareCounter = 0;
    /**
     * Holds the image most recently returned by loadImage. It is set to null before leaving for
     * help or a new game.
     */
    public Image loadedImage = null;
    private SoundPlayer sound;

    /**
     * The list geometry uses fixed pixel values, and only the centre point for the images comes
     * from the real screen size. With playSequence false the splash states are skipped: the menu
     * opens directly at state 3 and no timer is created.
     */
    public MainMenuCanvas(RichmanCnMIDlet midlet, Image background, boolean playSequence) {
        this.characterNames = new String[]{"\u5b59\u5c0f\u7f8e", "\u963f\u571f\u4f2f", "\u94b1\u592b\u4eba"};
        this.characterTextX = new int[]{46, 46, 46};
        this.characterY = new int[]{33, 52, 71};
        this.soundItems = new String[]{"\u58f0\u97f3\u8bbe\u5b9a", "\u5f00", "\u5173"};
        this.soundTextX = new int[]{40, 58, 58};
        this.soundY = new int[]{33, 52, 71};
        this.midlet = midlet;
        this.sound = new SoundPlayer();
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
        this.mainMenuBoxX = 35;
        this.mainMenuBoxWidth = 58;
        this.mainMenuBoxHeight = 12;
        this.characterBoxX = 41;
        this.characterBoxWidth = 46;
        this.characterBoxHeight = 12;
        this.soundBoxX = 35;
        this.soundBoxWidth = 58;
        this.soundBoxHeight = 12;
        if (playSequence) {
            this.timer = new Timer();
            // The first advance comes after 1 s, then one every 2 s. State -1 shows at the start,
            // 0 at 1 s, 1 at 3 s and 2 at 5 s, where paint stops the timer.
            this.timer.schedule(new CallbackTask(this), 1000L, 2000L);
        } else {
            this.screenState = 3;
        }

        this.backgroundImage = background;
    }

    /**
     * Called on the timer thread. It only moves the state forward and requests a repaint, leaving
     * all drawing to paint.
     */
    public void advanceState() {
        ++this.screenState;
        this.repaint();
    }

    /**
     * Returns null if the resource cannot be created. A successful result is also stored in
     * loadedImage.
     */
    private Image loadImage(String filename) {
        try {
            this.loadedImage = Image.createImage("/res/" + filename);
            return this.loadedImage;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splash images are loaded again on every paint.
     */
    public void paint(Graphics g) {
        System.out.println("gs= " + this.screenState);
        g.setColor(255, 255, 255);
        if (this.screenState == -1) {
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.loadImage("moto40.png"), this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.screenState == 0) {
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.loadImage("bbox(40).png"), 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.loadImage("dordetor.png"), this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.screenState == 1) {
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.loadImage("gamecool.png"), this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.screenState == 2) {
            // play is called on every paint of state 2 while sound is on, not only the first time.
            if (RichmanCnMIDlet.soundOn) {
                this.sound.play();
            }

            g.drawImage(this.backgroundImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0, 0, 0);
            g.fillRect(38, 101, 53, 13);
            g.setColor(255, 255, 1);
            g.drawRect(38, 101, 53, 13);
            g.setColor(255, 255, 255);
            g.drawString("按5开始", 45, 102, Graphics.TOP | Graphics.LEFT);
            // Reaching state 2 ends the splash sequence. Later paints of this state find the timer
            // already null.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        } else {
            int i;
            if (this.screenState == 3) {
                // The background is drawn only on this state's first paint. The rows are then
                // redrawn on top of it.
                if (this.backgroundPending) {
                    g.drawImage(this.backgroundImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }

                this.backgroundPending = false;
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

                // The selected row gets a blue box and the others black, each with a yellow
                // outline and white text.
                for (i = 0; i < this.mainMenuItems.length; ++i) {
                    if (this.selectedIndex == i) {
                        g.setColor(0, 0, 255);
                    } else {
                        g.setColor(0, 0, 0);
                    }

                    g.fillRect(this.mainMenuBoxX, this.mainMenuY[i], this.mainMenuBoxWidth, this.mainMenuBoxHeight);
                    g.setColor(255, 255, 0);
                    g.drawRect(this.mainMenuBoxX, this.mainMenuY[i], this.mainMenuBoxWidth, this.mainMenuBoxHeight);
                    g.setColor(255, 255, 255);
                    g.drawString(this.mainMenuItems[i], this.mainMenuTextX[i], this.mainMenuY[i] + 1, Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.screenState == 4) {
                if (this.backgroundPending) {
                    g.drawImage(this.backgroundImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }

                this.backgroundPending = false;
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

                for (i = 0; i < this.characterNames.length; ++i) {
                    if (this.selectedIndex == i) {
                        g.setColor(0, 0, 255);
                    } else {
                        g.setColor(0, 0, 0);
                    }

                    g.fillRect(this.characterBoxX, this.characterY[i], this.characterBoxWidth, this.characterBoxHeight);
                    g.setColor(255, 255, 1);
                    g.drawRect(this.characterBoxX, this.characterY[i], this.characterBoxWidth, this.characterBoxHeight);
                    g.setColor(255, 255, 255);
                    g.drawString(this.characterNames[i], this.characterTextX[i], this.characterY[i] + 1, Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.screenState == 5) {
                if (this.backgroundPending) {
                    g.drawImage(this.backgroundImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }

                this.backgroundPending = false;
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

                for (i = 0; i < this.soundItems.length; ++i) {
                    if (this.selectedIndex == i) {
                        g.setColor(0, 0, 255);
                    } else {
                        g.setColor(0, 0, 0);
                    }

                    g.fillRect(this.soundBoxX, this.soundY[i], this.soundBoxWidth, this.soundBoxHeight);
                    g.setColor(255, 255, 1);
                    g.drawRect(this.soundBoxX, this.soundY[i], this.soundBoxWidth, this.soundBoxHeight);
                    g.setColor(255, 255, 255);
                    g.drawString(this.soundItems[i], this.soundTextX[i], this.soundY[i] + 1, Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.screenState == 6) {
                // Unlike states 3 to 5, the loading notice redraws the background on every paint.
                g.drawImage(this.backgroundImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0, 0, 0);
                g.fillRect(38, 56, 53, 13);
                g.setColor(255, 255, 1);
                g.drawRect(38, 56, 53, 13);
                g.setColor(255, 255, 255);
                g.drawString("载入中", 45, 57, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Keys are ignored while inputLocked is set and during states -1 and 0. The negative codes
     * are handled alongside the digit keys 2, 5 and 8 as up, select and down.
     */
    public void keyPressed(int keyCode) {
        if (!this.inputLocked) {
            System.out.println(keyCode);
            // In state 1 none of the branches below match, so a key there only triggers a repaint.
            if (this.screenState > 0) {
                switch(keyCode) {
                    case -1:
                    case FullCanvas.KEY_NUM2:
                        // From the title prompt, up sets the row to 1, and the state-3 branch
                        // below decrements it, so the menu opens on row 0.
                        if (this.screenState == 2) {
                            this.screenState = 3;
                            this.selectedIndex = 1;
                        }

                        if (this.screenState == 2) {
                            this.screenState = 3;
                        }

                        // Up wraps from the first row to the last: 0 becomes 5 in state 3 and 0
                        // becomes 2 in state 4.
                        if (this.screenState == 3) {
                            if (this.selectedIndex == 0) {
                                this.selectedIndex = 5;
                            } else {
                                --this.selectedIndex;
                            }
                        } else if (this.screenState == 4) {
                            if (this.selectedIndex == 0) {
                                this.selectedIndex = 2;
                            } else {
                                --this.selectedIndex;
                            }
                        } else if (this.screenState == 5) {
                            this.selectedIndex = this.selectedIndex == 1 ? 2 : 1;
                        }
                        break;
                    case -10:
                    case FullCanvas.KEY_SOFT1:
                    case FullCanvas.KEY_NUM5:
                        if (this.screenState == 2) {
                            this.screenState = 3;
                            this.selectedIndex = 0;
                            this.backgroundPending = true;
                        } else if (this.screenState == 3) {
                            switch(this.selectedIndex) {
                                case 0:
                                    this.screenState = 4;
                                    this.backgroundPending = true;
                                    break;
                                case 1:
                                    // serviceRepaints forces the loading notice onto the screen
                                    // before startGame runs on this thread. The value 3 lies
                                    // outside the 0..2 range that new games pass below.
                                    this.screenState = 6;
                                    this.repaint();
                                    this.serviceRepaints();
                                    this.backgroundImage = null;
                                    this.midlet.startGame(3);
                                    break;
                                case 2:
                                    this.backgroundImage = null;
                                    this.midlet.showScores();
                                    break;
                                case 3:
                                    this.screenState = 5;
                                    // The sound list opens on the row that matches the current
                                    // setting: 1 when sound is on, 2 when it is off.
                                    this.selectedIndex = RichmanCnMIDlet.soundOn ? 1 : 2;
                                    this.backgroundPending = true;
                                    break;
                                case 4:
                                    this.backgroundImage = null;
                                    this.loadedImage = null;
                                    this.midlet.showGameHelp();
                                    System.gc();
                                    break;
                                case 5:
                                    this.midlet.quit();
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.screenState == 4) {
                            // inputLocked is set first, so no later key can act on the menu. The
                            // chosen row, 0 to 2, is passed on as startGame's argument.
                            this.screenState = 6;
                            this.inputLocked = true;
                            this.repaint();
                            this.serviceRepaints();
                            this.backgroundImage = null;
                            this.loadedImage = null;
                            this.midlet.startGame(this.selectedIndex);
                        } else if (this.screenState == 5) {
                            // Row 1 turns sound on and starts playback. Row 2 turns it off and
                            // stops playback.
                            RichmanCnMIDlet.soundOn = this.selectedIndex == 1;
                            if (this.selectedIndex == 1) {
                                RichmanCnMIDlet.soundOn = true;
                                this.sound.play();
                            } else {
                                RichmanCnMIDlet.soundOn = false;
                                this.sound.stop();
                            }

                            // backgroundPending stays false, so the main menu is drawn over the
                            // sound list without redrawing the background. The sound boxes use the
                            // same x, width and y values as menu rows 1 to 3, so the menu rows
                            // cover them exactly.
                            this.screenState = 3;
                            this.selectedIndex = 0;
                        }
                        break;
                    case -2:
                    case FullCanvas.KEY_NUM8:
                        // Unlike up, down from the title prompt opens the menu on row 0 with no
                        // further step.
                        if (this.screenState == 2) {
                            this.screenState = 3;
                            this.selectedIndex = 0;
                        } else if (this.screenState == 3) {
                            if (this.selectedIndex == 5) {
                                this.selectedIndex = 0;
                            } else {
                                ++this.selectedIndex;
                            }
                        } else if (this.screenState == 4) {
                            if (this.selectedIndex == 2) {
                                this.selectedIndex = 0;
                            } else {
                                ++this.selectedIndex;
                            }
                        } else if (this.screenState == 5) {
                            this.selectedIndex = this.selectedIndex == 1 ? 2 : 1;
                        }
                        break;
                    case FullCanvas.KEY_SOFT2:
                        // From the main menu this goes back to the title prompt and redraws the
                        // background. From states 4 and 5 it returns to the main menu without a
                        // redraw. The list boxes there lie within the area the menu boxes cover:
                        // the list boxes sit at menu-row y values, and their x range of 41 to 87
                        // falls inside the menu's 35 to 93.
                        if (this.screenState == 3) {
                            this.screenState = 2;
                            this.backgroundPending = true;
                        } else if (this.screenState == 4) {
                            this.screenState = 3;
                        } else if (this.screenState == 5) {
                            this.screenState = 3;
                        }
                }

                // Every key handled in states above 0 causes a repaint, even when nothing changed.
                this.repaint();
            }
        }
    }
}
