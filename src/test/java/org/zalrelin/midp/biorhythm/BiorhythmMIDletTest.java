/*
 * Tests a biorhythm MIDlet by running it in a headless MicroEmulator with an in-memory record
 * store and driving it through the emulator's display the way a phone user would. Each test starts
 * a fresh MIDlet and reaches its commands by type and priority rather than by label. After each
 * action, settle() lets queued display work finish before the test reads the current screen.
 * Charts are checked by painting the canvas into an image and sampling pixels. The saved birth
 * date is checked by reading the first record of the record store as a long millisecond time.
 */
package org.zalrelin.midp.biorhythm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real MIDlet in MicroEmulator, driven as the phone does.
 */
public class BiorhythmMIDletTest {

    /**
     * Cycle lengths in days, indexed like the curves in assertCurves: 0 physical, 1 emotional, 2
     * intellectual.
     */
    private static final int[] PERIODS = {23, 28, 33};
    private static final long DAY = 86400000L;

    @Before
    public void start() throws Exception {
        // The system class loader lets the test touch the MIDlet's classes directly, and memory
        // RMS keeps records only for this run.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                BiorhythmMIDlet.class.getName()});
        settle();
    }

    @After
    public void end() throws Exception {
        // Tests that already exited the MIDlet leave nothing to destroy, so cleanup is skipped for
        // them.
        if (MIDletBridge.getCurrentMIDlet() instanceof BiorhythmMIDlet) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
    }

    @Test
    public void firstStartShowsDateForm() throws Exception {
        Form form = (Form) current();
        assertEquals(3, form.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(form.get(i) instanceof TextField);
        }
        assertNotNull(command(Command.EXIT, 0));
        assertNotNull(command(Command.SCREEN, 0));
    }

    @Test
    public void invalidDateShowsErrorAndStoresNothing() throws Exception {
        // Rejected inputs: an impossible day (31 February), month 13, an empty day and year 0.
        String[][] dates = {{"31", "2", "2000"}, {"1", "13", "2000"}, {"", "1", "2000"},
                {"1", "1", "0"}};
        for (int i = 0; i < dates.length; i++) {
            Form form = (Form) current();
            enter(dates[i][0], dates[i][1], dates[i][2]);
            press(Command.SCREEN, 0);
            Alert alert = (Alert) current();
            assertEquals(AlertType.ERROR, alert.getType());
            display().commandAction(Alert.DISMISS_COMMAND, alert);
            settle();
            assertSame(form, current());
        }
        assertNull(storedTime());
    }

    @Test
    public void cancelShowsEmptyChart() throws Exception {
        // On the date form, EXIT with priority 0 acts as cancel and leads to a chart with no birth
        // date.
        press(Command.EXIT, 0);
        Image chart = paint();
        int middle = chart.getHeight() / 2;
        int[] row = new int[chart.getWidth()];
        for (int y = 0; y < chart.getHeight(); y++) {
            chart.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                // Only the middle row may be black (the low 24 bits are checked, ignoring alpha);
                // every other pixel must be non-black, so no curve is drawn.
                assertEquals("pixel " + x + "," + y, y == middle, (row[x] & 0xffffff) == 0);
            }
        }
    }

    @Test
    public void infoAndHelpStayUntilDismissed() throws Exception {
        press(Command.EXIT, 0);
        Displayable chart = current();
        Alert previous = null;
        for (int priority = 1; priority <= 2; priority++) {
            // HELP priorities 1 and 2 are two separate alerts; assertNotSame makes sure the second
            // press does not reuse the first one.
            press(Command.HELP, priority);
            Alert alert = (Alert) current();
            assertNotSame(previous, alert);
            assertEquals(Alert.FOREVER, alert.getTimeout());
            display().commandAction(Alert.DISMISS_COMMAND, alert);
            settle();
            assertSame(chart, current());
            previous = alert;
        }
    }

    @Test
    public void exitStoresBirthDateAndEnds() throws Exception {
        press(Command.EXIT, 0);
        // EXIT priority 1 on the chart ends the app; because no date was entered, nothing may be
        // stored.
        press(Command.EXIT, 1);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BiorhythmMIDlet);
        assertNull(storedTime());

        start();
        enterDaysAgo(8019);
        // Deleting the store that the valid entry wrote proves that the later exit writes the date
        // again.
        RecordStore.deleteRecordStore("");
        press(Command.EXIT, 1);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BiorhythmMIDlet);
        assertStored(8019);
    }

    @Test
    public void validDateDrawsChartAndIsStored() throws Exception {
        enterDaysAgo(8019);
        assertCurves(8019, true, true, true);
        assertStored(8019);

        // SCREEN priority 1 on the chart reopens the date form for editing.
        press(Command.SCREEN, 1);
        enterDaysAgo(3);
        assertCurves(3, true, true, true);
        assertStored(3);
    }

    @Test
    public void laterStartShowsStoredChart() throws Exception {
        enterDaysAgo(8019);
        press(Command.EXIT, 1);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        settle();
        assertCurves(8019, true, true, true);
    }

    @Test
    public void editDateChangesOrKeepsTheDate() throws Exception {
        enterDaysAgo(8019);
        press(Command.SCREEN, 1);
        Calendar birth = daysAgo(8019);
        Form form = (Form) current();
        // Calendar.MONTH is zero-based, which is why the expected month field is one higher.
        assertEquals(String.valueOf(birth.get(Calendar.DAY_OF_MONTH)),
                ((TextField) form.get(0)).getString());
        assertEquals(String.valueOf(birth.get(Calendar.MONTH) + 1),
                ((TextField) form.get(1)).getString());
        assertEquals(String.valueOf(birth.get(Calendar.YEAR)),
                ((TextField) form.get(2)).getString());
        enterDaysAgo(8029);
        assertCurves(8029, true, true, true);
        assertStored(8029);

        press(Command.SCREEN, 1);
        enter("1", "1", "2000");
        // Cancelling the edit must keep 8029 even though other values were typed.
        press(Command.EXIT, 0);
        assertCurves(8029, true, true, true);
        assertStored(8029);
    }

    @Test
    public void menuHidesAndShowsEachCurve() throws Exception {
        enterDaysAgo(8019);
        for (int curve = 0; curve < 3; curve++) {
            // Menu commands with SCREEN priorities 2, 3 and 4 toggle curves 0, 1 and 2; the
            // command is swapped while a curve is hidden, and the original object returns once it
            // is shown again.
            Command hide = command(Command.SCREEN, curve + 2);
            press(Command.SCREEN, curve + 2);
            assertCurves(8019, curve != 0, curve != 1, curve != 2);
            assertNotSame(hide, command(Command.SCREEN, curve + 2));
            press(Command.SCREEN, curve + 2);
            assertCurves(8019, true, true, true);
            assertSame(hide, command(Command.SCREEN, curve + 2));
        }
    }

    @Test
    public void keysToggleCurves() throws Exception {
        enterDaysAgo(8019);
        // Keys 7, 3 and 4 toggle curves 0, 1 and 2, and a second press shows the curve again.
        int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM4};
        for (int curve = 0; curve < 3; curve++) {
            display().keyPressed(keys[curve]);
            settle();
            assertCurves(8019, curve != 0, curve != 1, curve != 2);
            display().keyPressed(keys[curve]);
            settle();
            assertCurves(8019, true, true, true);
        }
    }

    /** Checks the physical, emotional and intellectual curve 5 days after today. */
    private void assertCurves(int daysAlive, boolean... shown) throws Exception {
        Image chart = paint();
        int width = chart.getWidth() - 1, height = chart.getHeight() - 1;
        int[] pixel = new int[1];
        for (int curve = 0; curve < 3; curve++) {
            // Phase within the cycle; for daysAlive 8019 and curve 0 it is 8024 % 23 = 20.
            int day = (daysAlive + 5) % PERIODS[curve];
            // Sine scaled to ±1000 and rounded; phase 20 of 23 gives -731.
            int value = (int) Math.round(1000 * Math.sin(2 * Math.PI * day / PERIODS[curve]));
            // Samples column width*15/20, with y measured from the middle; on a 240 by 320 canvas
            // this is x = 239*15/20 = 179 and y = 160 - 319*(-731)/2000 = 160 + 116 = 276.
            chart.getRGB(pixel, 0, 1, width * 15 / 20,
                    chart.getHeight() / 2 - height * value / 2000, 1, 1);
            assertEquals("curve " + curve, shown[curve], (pixel[0] & 0xffffff) == 0);
        }
    }

    private void assertStored(int daysAgo) throws Exception {
        Long time = storedTime();
        assertNotNull(time);
        // Rounding to whole days tolerates the hours between storing and checking and
        // daylight-saving shifts.
        assertEquals(daysAgo, Math.round((System.currentTimeMillis() - time) / (double) DAY));
    }

    private Long storedTime() throws Exception {
        try {
            // Opening with create set to false makes a missing store throw, which is reported as
            // null.
            RecordStore store = RecordStore.openRecordStore("", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data)).readLong();
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    private Image paint() {
        Canvas canvas = (Canvas) current();
        // Paints into an offscreen image the same size as the canvas so its pixels can be read
        // back.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        display().paint(image.getGraphics());
        return image;
    }

    private static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // days * DAY is computed as a long, so large day counts do not overflow.
        calendar.setTime(new java.util.Date(System.currentTimeMillis() - days * DAY));
        return calendar;
    }

    private void enterDaysAgo(int days) throws Exception {
        Calendar birth = daysAgo(days);
        enter(String.valueOf(birth.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(birth.get(Calendar.MONTH) + 1),
                String.valueOf(birth.get(Calendar.YEAR)));
        // SCREEN priority 0 on the form submits the entered date.
        press(Command.SCREEN, 0);
    }

    private void enter(String day, String month, String year) {
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(day);
        ((TextField) form.get(1)).setString(month);
        ((TextField) form.get(2)).setString(year);
    }

    private void press(int type, int priority) throws Exception {
        display().commandAction(command(type, priority), current());
        settle();
    }

    /**
     * Returns null when the current screen has no command with that type and priority.
     */
    private Command command(int type, int priority) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getCommandType() == type && command.getPriority() == priority) {
                return command;
            }
        }
        return null;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the display has handled every pending event. */
    private static void settle() throws InterruptedException {
        // Runs two rounds so that work queued while the first round of events was being handled
        // also finishes.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            // Fails the test if the display does not reach the callback within 5 seconds.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }
}
