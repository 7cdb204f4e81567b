/*
 * Drives the reminder list and editor activities the way a user would and checks the stored rows,
 * the list's views, toasts and the alarm that AlarmManager holds. The static helpers store rows
 * directly through SmartRememberAlarms, read them back through the provider and inspect the next
 * scheduled alarm; WatchJobsTest reuses reminder, rows and scheduled. Activities are started with
 * StartApp.launch, and idle is run after clicks so that dialogs and list rows posted to the main
 * looper exist before they are looked up. The master switch is the ATTIVO flag in the
 * "main_preference" preferences: while it is off, saving a reminder schedules nothing and shows no
 * toast.
 */
package com.talvetia.smartremember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The list and the editor, driven from the list as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    /**
     * Bits 0 and 2, that is Monday and Wednesday; the list shows this as "Mon, Wed".
     */
    static final int MON_WED = 0b101;
    /**
     * All seven day bits; DaysOfWeek.toString returns the every-day text for exactly this value.
     */
    static final int EVERY_DAY = 0x7f;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores an enabled principal row with a wait of 15 minutes, as the editor does.
     */
    static int reminder(int hour, int minutes, String message, int days, boolean conferma, int gruppo,
            boolean once) {
        Context context = RuntimeEnvironment.getApplication();
        // The returned URI is .../allarmi/<id>, so path segment 1 is the new row's id.
        Uri uri = SmartRememberAlarms.addAlarm(context.getContentResolver());
        int id = Integer.parseInt(uri.getPathSegments().get(1));
        // The wait is passed as the text "15", as the editor field holds it, and the type is "P"
        // for a principal row.
        SmartRememberAlarms.setAlarm(context, id, true, hour, minutes, new SmartRememberAlarm.DaysOfWeek(days),
                message, false, conferma, "15", gruppo, "P", once);
        return id;
    }

    static List<SmartRememberAlarm> rows(String selection) {
        // Ordered by _id, so rows come back in insertion order; the projection is
        // ALARM_QUERY_COLUMNS because the SmartRememberAlarm constructor reads columns by index.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                SmartRememberAlarm.Columns.CONTENT_URI, SmartRememberAlarm.Columns.ALARM_QUERY_COLUMNS,
                selection, null, "_id");
        List<SmartRememberAlarm> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(new SmartRememberAlarm(c));
        }
        c.close();
        return rows;
    }

    static ShadowAlarmManager.ScheduledAlarm scheduled() {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when nothing is scheduled, which is how the tests check that an alarm was
        // cancelled.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as showing a dialog or laying out list
        // rows, so that the lookups that follow find them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static ListView list(Activity activity) {
        idle();
        return activity.findViewById(R.id.alarms_list);
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Long-presses a row and picks an item of its menu: 0 enable or disable, 1 delete, 2 Annulla.
     */
    private static String longPress(Activity activity, int row, int item) {
        // The title is read from the dialog's first item before clicking, so it reports the item
        // text as it was: "Disattiva" for an enabled row and "Attiva" for a disabled one.
        list(activity).getChildAt(row).performLongClick();
        AlertDialog menu = dialog();
        String title = menu.getListView().getAdapter().getItem(0).toString();
        shadowOf(menu).clickOnItem(item);
        idle();
        return title;
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Activity editor(Activity list) {
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Opening the editor also finishes the list, so the editor is built from the very intent
        // the list started, keeping any extras such as the row to edit.
        assertEquals(SmartRememberAlarmSet.class.getName(), intent.getComponent().getClassName());
        assertTrue(list.isFinishing());
        return Robolectric.buildActivity(SmartRememberAlarmSet.class, intent).setup().get();
    }

    private static void backToList(Activity editor, int button) {
        editor.findViewById(button).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        // Both OK and Cancel return by starting the list again and finishing the editor.
        assertEquals(SmartRememberAlarmView.class.getName(), intent.getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    private static void fill(Activity editor, int hour, int minutes, String message, String wait) {
        TimePicker picker = editor.findViewById(R.id.EditSchedule_TimePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minutes);
        ((EditText) editor.findViewById(R.id.editTextMessaggio)).setText(message);
        // A null wait leaves the confirm checkbox unchecked; any other value, even "", checks it,
        // which makes the wait field visible, and then types the value.
        if (wait != null) {
            editor.findViewById(R.id.Schedule_Conferma_Checkbox).performClick();
            assertEquals(View.VISIBLE, editor.findViewById(R.id.editTextAttesa).getVisibility());
            ((EditText) editor.findViewById(R.id.editTextAttesa)).setText(wait);
        }
    }

    private static void assertIcon(View row, int drawable) {
        ImageView icon = row.findViewById(R.id.iconSchedule);
        // Compares the resource the icon's drawable was created from, which tells the enabled icon
        // from the disabled one.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openListShowsEmptyStateThenRows() throws Exception {
        Activity activity = StartApp.launch();
        // With no rows stored, the empty-state layout with its add button is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Schedule_Add_Layout).getVisibility());

        reminder(9, 5, "Medicina", MON_WED, true, 1, false);
        // The 07:30 reminder is stored after the 09:05 one and then disabled, yet the checks below
        // expect it as the first row, so the list is not in insertion order.
        SmartRememberAlarms.enableAlarm(app, reminder(7, 30, "Pane", 0, false, 2, true), false);
        activity = StartApp.launch();
        assertEquals(View.GONE, activity.findViewById(R.id.Schedule_Add_Layout).getVisibility());
        ListView list = list(activity);
        View once = list.getChildAt(0);
        assertEquals("07 : 30", text(once, R.id.ScheduleItem_Time_TextView));
        assertEquals("Pane", text(once, R.id.headerMessaggio));
        // A row stored as one-time shows this text instead of day names, and a row without
        // confirmation shows no wait text.
        assertEquals("Una sola volta", text(once, R.id.daysOfWeek));
        assertEquals("", text(once, R.id.confermaLettura));
        assertIcon(once, R.drawable.ic_clock_alarm_selected_off);
        View repeating = list.getChildAt(1);
        assertEquals("09 : 05", text(repeating, R.id.ScheduleItem_Time_TextView));
        assertEquals("Mon, Wed", text(repeating, R.id.daysOfWeek));
        assertEquals("Attesa minuti: 15", text(repeating, R.id.confermaLettura));
        assertIcon(repeating, R.drawable.ic_clock_alarm_selected_on);
    }

    @Test
    public void addFromEachEntryPoint() throws Exception {
        // Three entry points are used in turn: the empty-state button, the options menu item and
        // the button_Add button.
        Activity editor = editor(clickOn(StartApp.launch(), R.id.button_Botton_Add_Alarm));
        fill(editor, 6, 10, "Pane", "90");
        backToList(editor, R.id.EditSchedule_OK_Button);
        // ATTIVO is still off here, so saving shows no toast and schedules no alarm.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(scheduled());

        Activity list = StartApp.launch();
        shadowOf(list).clickMenuItem(R.id.menu_add_alarm);
        editor = editor(list);
        fill(editor, 7, 20, "Latte", null);
        editor.findViewById(R.id.EditSchedule_RepeatMode_Button).performClick();
        AlertDialog days = dialog();
        // Unchecks boxes 2, 3, 4, 6 and 7, leaving boxes 1 and 5, which are stored as bits 0 and 4
        // (0b10001), Monday and Friday.
        for (int box : new int[]{R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox6, R.id.checkBox7}) {
            ((CheckBox) days.findViewById(box)).setChecked(false);
        }
        confirm();
        backToList(editor, R.id.EditSchedule_OK_Button);

        // Turns the master switch on, so the third save below schedules an alarm and shows the
        // "Promemoria tra " toast.
        app.getSharedPreferences("main_preference", Context.MODE_PRIVATE).edit().putBoolean("ATTIVO", true).commit();
        editor = editor(clickOn(StartApp.launch(), R.id.button_Add));
        fill(editor, 8, 30, "Acqua", "");
        backToList(editor, R.id.EditSchedule_OK_Button);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Promemoria tra "));

        List<SmartRememberAlarm> rows = rows("tipo = 'P'");
        assertEquals(3, rows.size());
        SmartRememberAlarm first = rows.get(0);
        // Groups come out as 1, 2 and 3 in save order, one new group per reminder.
        assertEquals(1, first.gruppo);
        // The wait typed as "90" is stored as 60, and the editor's days are every day when the
        // days dialog is not opened.
        assertEquals(60, first.attesa);
        assertEquals(1, first.conferma);
        assertEquals("Pane", first.label);
        assertEquals(EVERY_DAY, first.daysOfWeek.getCoded());
        SmartRememberAlarm second = rows.get(1);
        assertEquals(2, second.gruppo);
        assertEquals(0, second.conferma);
        assertEquals(0b10001, second.daysOfWeek.getCoded());
        SmartRememberAlarm third = rows.get(2);
        assertEquals(3, third.gruppo);
        // An empty wait with confirmation checked is stored as 0.
        assertEquals(0, third.attesa);
        assertEquals(8, third.hour);
        assertEquals(30, third.minutes);
        assertTrue(third.enabled);
        assertNotNull(scheduled());
    }

    private static Activity clickOn(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return activity;
    }

    @Test
    public void editFromRow() throws Exception {
        // 0b1010 sets bits 1 and 3, Tuesday and Thursday, which the days dialog shows as checkBox2
        // and checkBox4; checkBoxN stands for bit N-1.
        int id = reminder(18, 40, "Palestra", 0b1010, true, 1, false);
        Activity activity = StartApp.launch();
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity editor = editor(activity);
        TimePicker picker = editor.findViewById(R.id.EditSchedule_TimePicker);
        assertEquals(18, (int) picker.getCurrentHour());
        assertEquals(40, (int) picker.getCurrentMinute());
        assertEquals("Palestra", text(editor, R.id.editTextMessaggio));
        assertTrue(((CheckBox) editor.findViewById(R.id.Schedule_Conferma_Checkbox)).isChecked());
        assertFalse(((CheckBox) editor.findViewById(R.id.Schedule_UnaSolaVolta_Checkbox)).isChecked());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editTextAttesa).getVisibility());
        assertEquals("15", text(editor, R.id.editTextAttesa));
        editor.findViewById(R.id.EditSchedule_RepeatMode_Button).performClick();
        AlertDialog days = dialog();
        assertFalse(((CheckBox) days.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) days.findViewById(R.id.checkBox2)).isChecked());
        assertTrue(((CheckBox) days.findViewById(R.id.checkBox4)).isChecked());

        ((EditText) editor.findViewById(R.id.editTextMessaggio)).setText("Corsa");
        ((EditText) editor.findViewById(R.id.editTextAttesa)).setText("99999999999");
        backToList(editor, R.id.EditSchedule_OK_Button);
        List<SmartRememberAlarm> rows = rows(null);
        assertEquals(1, rows.size());
        // The same id remains, so editing updates the row in place instead of adding one.
        assertEquals(id, rows.get(0).id);
        assertEquals("Corsa", rows.get(0).label);
        assertEquals(60, rows.get(0).attesa);
        assertEquals(0b1010, rows.get(0).daysOfWeek.getCoded());
    }

    @Test
    public void cancelEditorStoresNothing() throws Exception {
        Activity editor = editor(clickOn(StartApp.launch(), R.id.button_Add));
        fill(editor, 9, 0, "Niente", "5");
        backToList(editor, R.id.EditSchedule_Cancel_Button);
        assertTrue(rows(null).isEmpty());
    }

    @Test
    public void schedulingOnAndOff() throws Exception {
        int id = reminder(11, 15, "Caffè", EVERY_DAY, false, 1, false);
        Activity activity = StartApp.launch();
        View next = activity.findViewById(R.id.Schedule_Next_Action_Layout);
        assertEquals(View.GONE, next.getVisibility());
        // A second, non-repeating reminder whose alarmtime is then set to 1000 ms, long in the
        // past.
        int expired = reminder(12, 0, "Scaduto", 0, false, 2, false);
        ContentValues past = new ContentValues();
        past.put("alarmtime", 1000L);
        app.getContentResolver().update(Uri.withAppendedPath(SmartRememberAlarm.Columns.CONTENT_URI, "" + expired),
                past, null, null);

        CheckBox attivo = activity.findViewById(R.id.Schedule_Enable_Checkbox);
        // Turning the switch on must schedule the 11:15 reminder, disable the expired one, show
        // the toast and reveal the next-action line.
        attivo.performClick();
        assertTrue(app.getSharedPreferences("main_preference", Context.MODE_PRIVATE).getBoolean("ATTIVO", false));
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
        assertEquals(SmartRememberAlarms.calculateAlarm(11, 15, new SmartRememberAlarm.DaysOfWeek(EVERY_DAY))
                .getTimeInMillis(), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.talvetia.smartremember.action.add", fired.getAction());
        assertEquals(id, fired.getIntExtra("ID", -1));
        assertFalse(SmartRememberAlarms.getAlarm(app.getContentResolver(), expired).enabled);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Promemoria tra "));
        assertEquals(View.VISIBLE, next.getVisibility());
        // The next-action line shows the trigger time as day/month/year followed by "alle" and the
        // reminder's hour and minutes.
        assertEquals(String.format("%1$td/%1$tm/%1$tY alle 11:15", alarm.triggerAtTime),
                text(activity, R.id.Schedule_Next_Action_TextView));
        assertSettingBroadcast(true);

        // Turning the switch off clears the preference, cancels the alarm, hides the next-action
        // line and broadcasts the new state.
        attivo.performClick();
        assertFalse(app.getSharedPreferences("main_preference", Context.MODE_PRIVATE).getBoolean("ATTIVO", true));
        assertNull(scheduled());
        assertEquals(View.GONE, next.getVisibility());
        assertSettingBroadcast(false);
    }

    private void assertSettingBroadcast(boolean attivo) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.talvetia.smartremember.SETTING_ALARM", last.getAction());
        // The default is the opposite of the expected value, so a broadcast without the ATTIVO
        // extra fails the check.
        assertEquals(attivo, last.getBooleanExtra("ATTIVO", !attivo));
    }

    @Test
    public void enableAndDisableFromLongPress() throws Exception {
        int id = reminder(10, 0, "Posta", EVERY_DAY, false, 1, false);
        // Schedules the alarm first, so the checks below show that disabling cancels it and
        // enabling reschedules it.
        SmartRememberAlarms.setNextAlert(app);
        Activity activity = StartApp.launch();
        // Item 2 closes the menu without changing the row.
        assertEquals("Disattiva", longPress(activity, 0, 2));
        assertTrue(SmartRememberAlarms.getAlarm(app.getContentResolver(), id).enabled);

        assertEquals("Disattiva", longPress(activity, 0, 0));
        assertFalse(SmartRememberAlarms.getAlarm(app.getContentResolver(), id).enabled);
        // Disabling the only reminder leaves nothing scheduled and shows no toast.
        assertNull(scheduled());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertIcon(list(activity).getChildAt(0), R.drawable.ic_clock_alarm_selected_off);

        assertEquals("Attiva", longPress(activity, 0, 0));
        assertTrue(SmartRememberAlarms.getAlarm(app.getContentResolver(), id).enabled);
        assertEquals(id, shadowOf(scheduled().operation).getSavedIntent().getIntExtra("ID", -1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Promemoria tra "));
    }

    @Test
    public void deleteOneAfterConfirming() throws Exception {
        reminder(10, 0, "Posta", EVERY_DAY, true, 1, false);
        // Adds a snooze row, type "S", in group 1, the same group as the "Posta" reminder stored
        // just before.
        SmartRememberAlarms.setSnoozeAlarm(app, Integer.parseInt(SmartRememberAlarms.addAlarm(
                app.getContentResolver()).getPathSegments().get(1)), true, 10, 15, new SmartRememberAlarm.DaysOfWeek(
                EVERY_DAY), "Posta", true, 1, 15, 1, "S");
        int other = reminder(11, 0, "Banca", EVERY_DAY, false, 2, false);
        Activity activity = StartApp.launch();
        // Deletes the first row; afterwards only "Banca" remains, so the group-1 snooze row is
        // gone too and the alarm moves to "Banca".
        longPress(activity, 0, 1);
        confirm();
        List<SmartRememberAlarm> rows = rows(null);
        assertEquals(1, rows.size());
        assertEquals(other, rows.get(0).id);
        assertEquals(other, shadowOf(scheduled().operation).getSavedIntent().getIntExtra("ID", -1));
        assertEquals(View.GONE, activity.findViewById(R.id.Schedule_Add_Layout).getVisibility());

        SmartRememberAlarms.pi = null; // as in a process started again since the alert was set
        // Deleting the last reminder must still cancel the scheduled alarm although the stored
        // pending intent was cleared, and it brings back the empty state.
        longPress(activity, 0, 1);
        confirm();
        assertTrue(rows(null).isEmpty());
        assertNull(scheduled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Schedule_Add_Layout).getVisibility());
    }

    @Test
    public void deleteAllAfterConfirming() throws Exception {
        reminder(10, 0, "Posta", EVERY_DAY, false, 1, false);
        reminder(11, 0, "Banca", EVERY_DAY, false, 2, false);
        SmartRememberAlarms.setNextAlert(app);
        SmartRememberAlarms.pi = null; // as in a process started again since the alert was set
        Activity activity = StartApp.launch();
        // Deleting everything from the menu must also cancel the alarm without a stored pending
        // intent.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        confirm();
        assertTrue(rows(null).isEmpty());
        assertNull(scheduled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Schedule_Add_Layout).getVisibility());
    }

    @Test
    public void repeatDaysNextSetDayAndEveryDayLabel() {
        Calendar wednesday = Calendar.getInstance();
        wednesday.set(2026, Calendar.DECEMBER, 16);
        // For a Wednesday the index is (4 + 5) % 7 = 2, so bit 2 gives 0 days; for Monday alone
        // the loop stops at (2 + 5) % 7 = 0 after 5 days; an empty set gives -1.
        assertEquals(0, new SmartRememberAlarm.DaysOfWeek(0b100).getNextAlarm(wednesday));
        assertEquals(5, new SmartRememberAlarm.DaysOfWeek(0b1).getNextAlarm(wednesday));
        assertEquals(-1, new SmartRememberAlarm.DaysOfWeek(0).getNextAlarm(wednesday));
        assertEquals("Ogni giorno", new SmartRememberAlarm.DaysOfWeek(EVERY_DAY).toString(app, false));
    }

    @Test
    public void addItemHidesAtNinetyNine() throws Exception {
        for (int i = 0; i < 98; i++) {
            // Hours i / 60 and minutes i % 60 give 98 distinct times from 00:00 to 01:37, each in
            // its own group.
            reminder(i / 60, i % 60, "R" + i, EVERY_DAY, false, i, false);
        }
        assertTrue(addItemVisible());
        reminder(23, 59, "R98", EVERY_DAY, false, 98, false);
        // At 98 reminders the add item still shows, and the 99th hides it.
        assertFalse(addItemVisible());
    }

    private static boolean addItemVisible() throws Exception {
        Activity activity = StartApp.launch();
        // Builds and prepares the options menu by hand, so the visibility read is the one
        // onPrepareOptionsMenu sets for the current row count.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_add_alarm).isVisible();
    }
}
