package unnamed;

import static org.junit.Assert.fail;

import com.dordetor.richmancn.ui40_sc.RichmanCnMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet under MicroEmulator's headless mode, with records in memory, and drives it
 * as a player does: the handset's keys and the screens' own commands.
 */
public abstract class MidletTestCase {
    protected static RichmanCnMIDlet midlet;

    @Before
    public void startMidlet() throws Exception {
        if (midlet == null || !running()) {
            startFresh();
        }
    }

    /**
     * Starts a new MIDlet in the emulator; it shows the splashes and then the title.
     */
    protected static void startFresh() {
        System.setProperty("java.awt.headless", "true");
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", RichmanCnMIDlet.class.getName()});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() instanceof RichmanCnMIDlet);
        midlet = (RichmanCnMIDlet) MIDletBridge.getCurrentMIDlet();
        waitForScreen(MainMenuCanvas.class);
    }

    @After
    public void leaveGame() {
        releaseBoard();
    }

    /**
     * Lets a screen that closes itself close, then stops the board's timers and leaves it.
     */
    protected static void releaseBoard() {
        if (!running()) {
            return;
        }
        sync();
        Displayable screen = current();
        if (closesItself(screen)) {
            waitFor("the screen to close", () -> current() != screen);
        }
        BoardCanvas board = midlet.gameCanvas;
        if (board != null) {
            // The win screen has released the board already.
            if (board.boardImage != null) {
                board.releaseResources();
            }
            midlet.returnToTitle();
            sync();
        }
    }

    private static boolean closesItself(Displayable screen) {
        if (screen instanceof MessageForm) {
            return ((MessageForm) screen).autoDismiss;
        }
        return screen instanceof CardCanvas && (((CardCanvas) screen).autoDismiss || ((CardCanvas) screen).mode == 2);
    }

    /**
     * False once the MIDlet has ended.
     */
    protected static boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    protected static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    protected static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Waits until the emulator's event thread has handled everything posted so far, and the
     * screen changes that those events posted in turn.
     */
    protected static void sync() {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(done::countDown);
            waitFor("the event thread", () -> done.await(20, TimeUnit.MILLISECONDS));
        }
    }

    protected static void key(int... codes) {
        for (int code : codes) {
            access().keyPressed(code);
            sync();
        }
    }

    /**
     * Presses the current screen's command with this label, as its soft key does.
     */
    protected static void command(String label) throws Exception {
        Displayable screen = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object c : (Vector<?>) getCommands.invoke(screen)) {
            Command command = (Command) c;
            if (command.getLabel().equals(label)) {
                Display.getDisplay(midlet).callSerially(() -> access().commandAction(command, screen));
                sync();
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the main menu, as the MIDlet does when a screen goes back to the title.
     */
    protected static MainMenuCanvas mainMenu() {
        releaseBoard();
        Displayable before = current();
        midlet.showTitle(false);
        waitFor("the main menu", () -> current() != before && current() instanceof MainMenuCanvas);
        return (MainMenuCanvas) current();
    }

    protected static <T> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /**
     * Waits for a message form with this title and gives its text.
     */
    protected static String waitForForm(String title) {
        waitFor("form " + title, () -> current() instanceof Form && title.equals(current().getTitle()));
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Moves the current player from this square with this dice value, as a roll does.
     */
    protected static void roll(BoardCanvas board, int from, int steps) {
        board.positions[board.currentPlayer] = from;
        board.startRoll(steps);
    }

    /**
     * From the main menu: 新游戏, then the character in that row.
     */
    protected static BoardCanvas newGame(int character) {
        mainMenu();
        key(53);
        for (int i = 0; i < character; i++) {
            key(-2);
        }
        key(53);
        return waitForScreen(BoardCanvas.class);
    }

    /**
     * Closes the store as often as the game left it open, then deletes it.
     */
    protected static void deleteStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            while (true) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
