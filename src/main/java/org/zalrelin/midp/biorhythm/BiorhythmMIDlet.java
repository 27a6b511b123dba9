/*
 * Runs the biorhythm app: it owns the chart canvas and a date entry form, keeps one birth date in
 * a record store, and routes every command through commandAction. On start it loads the stored
 * date into birthDateField; with none it opens the form, otherwise it passes the date's
 * milliseconds to the canvas and shows the chart. The canvas's key handler also calls
 * commandAction with the matching show or hide command, so menu and keys share one path that
 * removes one command, adds its opposite and sets the canvas flag. birthDateField is the single
 * holder of the date shared by the form, the canvas and storage.
 */
package org.zalrelin.midp.biorhythm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Midlet to display biorhythms
 */

public final class BiorhythmMIDlet extends MIDlet implements CommandListener,
        ItemStateListener {

    /**
     * Each curve's show and hide commands share a priority, so swapping one for the other keeps
     * its place in the menu; these fields are package-visible because the canvas picks among them
     * on key presses.
     */
    Command exitCommand = new Command(decodeString(""), Command.EXIT, 1),
            backCommand = new Command(decodeString(""), Command.BACK, 1),
            infoCommand = new Command(decodeString(""), Command.HELP, 1),
            helpCommand = new Command(decodeString(""), Command.HELP, 2),
            showPhysicalCommand = new Command(decodeString(""), Command.SCREEN, 2),
            showEmotionalCommand = new Command(decodeString(""), Command.SCREEN, 3),
            showIntellectualCommand = new Command(decodeString(""), Command.SCREEN, 4),
            hidePhysicalCommand = new Command(decodeString(""), Command.SCREEN, 2),
            hideEmotionalCommand = new Command(decodeString(""), Command.SCREEN, 3),
            hideIntellectualCommand = new Command(decodeString(""), Command.SCREEN, 4);

    /**
     * Created in the constructor with this MIDlet as its listener, so the form's ok and cancel
     * commands arrive in commandAction.
     */
    private DateEntryForm dateForm;
    private BiorhythmCanvas chartCanvas = new BiorhythmCanvas();
    /**
     * Holds the current birth date and is null until one is loaded or accepted, which startApp
     * uses to decide whether to ask for a date first.
     */
    private DateField birthDateField = new DateField(decodeString(""), DateField.DATE);
    private Command editDateCommand = new Command(decodeString(""), Command.SCREEN, 1);
    private Alert infoAlert = new Alert(decodeString(""), decodeString(""),
            null, AlertType.INFO);
    private Alert helpAlert = new Alert(decodeString(""), decodeString(""),
            null, AlertType.INFO);
    /**
     * Snapshot of the birth date taken when editing starts, restored by the back command.
     */
    private Date previousDate;

    /**
     * Constructor
     *
     */
    public BiorhythmMIDlet() {
        int count = DateEntryForm.sessionCount;

        // keep alerts until dismissed
        infoAlert.setTimeout(Alert.FOREVER);
        helpAlert.setTimeout(Alert.FOREVER);
        // add commands
        chartCanvas.addCommand(exitCommand);
        chartCanvas.addCommand(editDateCommand);
        // Only hide commands are added because the canvas starts with all three curves visible;
        // commandAction swaps them as flags change.
        chartCanvas.addCommand(hidePhysicalCommand);
        chartCanvas.addCommand(hideEmotionalCommand);
        chartCanvas.addCommand(hideIntellectualCommand);
        chartCanvas.addCommand(infoCommand);
        chartCanvas.addCommand(helpCommand);
        chartCanvas.setCommandListener(this);
        // The canvas needs owner to turn key presses into commands, so it must be set before any
        // key reaches the canvas.
        chartCanvas.owner = this;
        // create date form
        dateForm = new DateEntryForm(decodeString(""), this);
        // toggled only when the form counter was already set
        if (count != 0) {
            BiorhythmCanvas.swapped = !BiorhythmCanvas.swapped;
        }
    }

    /**
     * Start method
     *
     */
    public void startApp() {
        // load birthdate
        loadBirthDate();
        // ask for the birth date if none is stored
        if (birthDateField.getDate() == null) {
            // Goes through the edit command path so previousDate and the form are prepared as for
            // a user edit; the return keeps a null date away from setBirthTime.
            commandAction(editDateCommand, chartCanvas);
            return;
        }
        // set date
        chartCanvas.setBirthTime(birthDateField.getDate().getTime());
        // setBirthTime computes the points from today's date at the moment of the call, so the
        // chart is centred on the day the app started.
        Display.getDisplay(this).setCurrent(chartCanvas);
    }

    /**
    * Pause method
    */
    public void pauseApp() {
    }

    /**
     * Destroy method
     *
     * @param unconditional
     */
    public void destroyApp(boolean unconditional) {

        // save birthdate
        saveBirthDate();
    }

    /**
     * Handle command action
     *
     * @param command
     * @param d
     */
    public void commandAction(Command command, Displayable d) {
        if (command == exitCommand) {
            // notifyDestroyed does not call destroyApp, so it is called here to save the date
            // before the MIDlet ends.
            destroyApp(false);
            notifyDestroyed();
        } else if (command == backCommand) {
            birthDateField.setDate(previousDate);
            Display.getDisplay(this).setCurrent(chartCanvas);
        } else if (command == editDateCommand) {
            // Kept so a back command can restore the date the chart was showing.
            previousDate = birthDateField.getDate();
            // A null date leaves the form fields as they are.
            dateForm.setDate(birthDateField.getDate());
            Display.getDisplay(this).setCurrent(dateForm);
        } else if (command == dateForm.cancelDateCommand) {
            // Cancel leaves birthDateField untouched, so the chart keeps its old date.
            Display.getDisplay(this).setCurrent(chartCanvas);
        } else if (command == dateForm.okDateCommand) {
            // check date
            if (dateForm.isValidDate()) {
                // set date
                birthDateField.setDate(dateForm.getDate());
                // isValidDate has already parsed all three fields, so getDate cannot throw here.
                chartCanvas.setBirthTime(dateForm.getDate().getTime());
                // display canvas
                Display.getDisplay(this).setCurrent(chartCanvas);
                // update birthdate
                saveBirthDate();
            } else {
                // display alert
                Display.getDisplay(this).setCurrent(dateForm.errorAlert,
                        dateForm);
            }
        } else if (command == infoCommand) {
            // display alert
            Display.getDisplay(this).setCurrent(infoAlert);
        } else if (command == helpCommand) {
            // display alert
            Display.getDisplay(this).setCurrent(helpAlert);
        } else if (command == showPhysicalCommand) {
            // Removing before adding keeps only one of a curve's two commands on the canvas; the
            // setter then repaints.
            chartCanvas.removeCommand(showPhysicalCommand);
            chartCanvas.addCommand(hidePhysicalCommand);
            chartCanvas.setPhysicalVisible(true);
        } else if (command == showEmotionalCommand) {
            chartCanvas.removeCommand(showEmotionalCommand);
            chartCanvas.addCommand(hideEmotionalCommand);
            chartCanvas.setEmotionalVisible(true);
        } else if (command == showIntellectualCommand) {
            chartCanvas.removeCommand(showIntellectualCommand);
            chartCanvas.addCommand(hideIntellectualCommand);
            chartCanvas.setIntellectualVisible(true);
        } else if (command == hidePhysicalCommand) {
            chartCanvas.removeCommand(hidePhysicalCommand);
            chartCanvas.addCommand(showPhysicalCommand);
            chartCanvas.setPhysicalVisible(false);
        } else if (command == hideEmotionalCommand) {
            chartCanvas.removeCommand(hideEmotionalCommand);
            chartCanvas.addCommand(showEmotionalCommand);
            chartCanvas.setEmotionalVisible(false);
        } else if (command == hideIntellectualCommand) {
            chartCanvas.removeCommand(hideIntellectualCommand);
            chartCanvas.addCommand(showIntellectualCommand);
            chartCanvas.setIntellectualVisible(false);
        }
    }

    /**
     * Item changed action
     *
     * @param item
     */
    public void itemStateChanged(Item item) {
        if (item == birthDateField) {
            saveBirthDate();
        }
    }

    /**
     * Save birthdate
     *
     */
    private void saveBirthDate() {
        // With no date set there is nothing to store, so no record is written.
        if (birthDateField.getDate() == null) {
            return;
        }
        byte[] data = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // The record is the 8-byte big-endian millisecond value that loadBirthDate reads back
            // with readLong.
            dataStream.writeLong(birthDateField.getDate().getTime());
            data = byteStream.toByteArray();
            dataStream.close();
        } catch (IOException e) {
            System.err.println(e);
        }
        // data stays null when writing failed, so the store is left unchanged.
        if (data != null) {
            try {
                // Passing true creates the store on the first save.
                RecordStore recordStore = RecordStore
                        .openRecordStore(decodeString(
                                ""), true);
                try {
                    // The store keeps a single record: the first save adds it, which in a new
                    // store gets ID 1, and later saves overwrite ID 1.
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(1, data, 0, data.length);
                    }
                } finally {
                    // Closes the store even when adding or setting the record throws.
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                System.err.println(e);
            }
        }
    }

    /**
     * Load birthdate
     *
     */
    private void loadBirthDate() {
        byte[] data = null;
        try {
            // Passing false makes a missing store throw RecordStoreNotFoundException, a
            // RecordStoreException, so on first run data stays null and the date stays unset.
            RecordStore recordStore = RecordStore.openRecordStore(decodeString(
                    ""), false);
            if (recordStore.getNumRecords() != 0) {
                // Reads record ID 1, the one saveBirthDate writes.
                data = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.err.println(e);
        }
        // parse date
        if (data != null) {
            try {
                // parse date
                DataInputStream dataStream = new DataInputStream(
                        new ByteArrayInputStream(data));
                // A record shorter than eight bytes makes readLong throw EOFException, an
                // IOException, leaving the field unset.
                birthDateField.setDate(new Date(dataStream.readLong()));
                dataStream.close();
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    /**
     * Decode string
     *
     * @param s
     * @return
     */
    private static String decodeString(final String s) {
        // Returns a string of the same length with each character XORed with one of five constants
        // picked by its index modulo 5; XOR makes applying it twice return the input.
        final char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = ((char) (chars[index] ^ (index % 5 == 0 ? 9 : (index % 5 == 1 ? 3
                    : (index % 5 == 2 ? 58 : (index % 5 == 3 ? 38 : 97))))));
            index++;
        }
        return new String(chars);
    }

    private static final String EMPTY = "";
    private static final String BLANK = "";
    private static final String NONE = "";
}
