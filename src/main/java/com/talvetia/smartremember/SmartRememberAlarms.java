/*
 * Static helpers read and write alarm rows through the provider at
 * SmartRememberAlarm.Columns.CONTENT_URI and keep one system wake-up aimed at the earliest enabled
 * row. Writers such as setAlarm, enableAlarm and deleteAlarm change rows and then call
 * setNextAlert. setNextAlert scans enabled rows through calculateNextAlert, which turns off
 * one-shot rows whose stored time has passed, and then either schedules or cancels the single
 * PendingIntent for SmartRememberService. Rows are tied together by their gruppo column and told
 * apart by tipo, 'P' or 'S'. A stored alarmtime of 0 marks a repeating row, whose next time
 * calculateAlarm works out at scan time.
 */
package com.talvetia.smartremember;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

/**
 * All members are static; ALARM_SERVICE in enableAlert and disableAlert is the Context constant
 * reached through the Activity superclass.
 */
public class SmartRememberAlarms extends Activity {
    public static final String ALARM_ALERT_ACTION = "com.talvetia.smartremember.AlarmView.ALARM_ALERT";

    public static final String ALARM_KILLED = "alarm_killed";

    public static final String ALARM_KILLED_TIMEOUT = "alarm_killed_timeout";

    public static final String CLEAR_NOTIFICATION = "clear_notification";

    /**
     * Extra key under which enableAlert puts the row id in the intent that reaches
     * SmartRememberService when the alarm fires.
     */
    public static final String ALARM_RAW_ID = "ID";
    public static final String ALARM_RAW_GRUPPO = "GRUPPO";
    public static final String ALARM_RAW_DATA = "MESSAGE";
    public static final String ALARM_RAW_CONFERMA = "CONFERMA";
    public final static String ALARM_INTENT_EXTRA = "intent.extra.alarm";
    public final static String ALARM_ID = "alarm_id";
    /**
     * Set on both the scheduled intent and the cancelling intent; the two must match, or cancel in
     * disableAlert finds nothing to remove.
     */
    private static final String INTENT_ACTION_ADD = "com.talvetia.smartremember.action.add";
    /**
     * Fetched again at the start of enableAlert and disableAlert, so it is set before each use.
     */
    private static AlarmManager am = null;
    /**
     * Holds the intent last scheduled by enableAlert in this process; disableAlert, which deleteAll
     * calls, builds it again before cancelling, since a restarted process holds none.
     */
    static PendingIntent pi = null;

    /**
     * Inserts a row with only hour set to 8, so the other columns take whatever the provider
     * supplies. The schedule is not touched until a later setNextAlert call.
     */
    public static Uri addAlarm(ContentResolver contentResolver) {
        ContentValues values = new ContentValues();
        // Set defaults for the new alarm and save to database
        values.put("hour", 8);

        return contentResolver.insert(SmartRememberAlarm.Columns.CONTENT_URI, values);
    }

    /**
     * The id is matched against the gruppo column, so every row of that group goes, not only one
     * row id. setNextAlert then reschedules, because a deleted row may have held the next alert.
     */
    public static void deleteAlarm(Context context, int id) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(SmartRememberAlarm.Columns.CONTENT_URI, "gruppo = " + id, null);
        SmartRememberAlarms.setNextAlert(context);
    }

    /**
     * With every row removed there is nothing left to pick, so the pending wake-up is cancelled
     * directly instead of scanning through setNextAlert.
     */
    public static void deleteAll(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(SmartRememberAlarm.Columns.CONTENT_URI, null, null);
        disableAlert(context);
    }

    /**
     * Only tipo 'P' rows, sorted by time of day, so the 'S' rows of each group are left out.
     */
    public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
        return contentResolver.query(SmartRememberAlarm.Columns.CONTENT_URI,
                SmartRememberAlarm.Columns.ALARM_QUERY_COLUMNS, "tipo='P'", null, "hour,minutes ASC");
    }

    public static Cursor getAlarmsCursorGruppo(ContentResolver contentResolver) {
        return contentResolver.query(SmartRememberAlarm.Columns.CONTENT_URI,
                SmartRememberAlarm.Columns.ALARM_GRUPPO_COLUMNS, null, null, null);
    }

    /**
     * The single result column counts rows at exactly h:m, across all types and enabled states.
     * The numbers are joined straight into the selection text.
     */
    public static Cursor getNewTimer(ContentResolver contentResolver, int h, int m) {
        return contentResolver.query(SmartRememberAlarm.Columns.CONTENT_URI, // uri
                new String[]{"count(*)"}, // projection
                "hour  = " + h + " and minutes = " + m, // selection
                null, // selectionArgs
                null); // orderby
    }

    /**
     * Enabled rows only; both calculateNextAlert and disableExpiredAlarms scan this set.
     */
    private static Cursor getFilteredAlarmsCursor(ContentResolver contentResolver) {
        return contentResolver.query(SmartRememberAlarm.Columns.CONTENT_URI,
                SmartRememberAlarm.Columns.ALARM_QUERY_COLUMNS, "enabled=1", null, null);
    }

    /**
     * Looks up one row by appending its id to the Uri. Returns null when the cursor is null or
     * empty, and the cursor is closed before returning.
     */
    public static SmartRememberAlarm getAlarm(ContentResolver contentResolver, int alarmId) {
        Cursor c = contentResolver
                .query(ContentUris.withAppendedId(SmartRememberAlarm.Columns.CONTENT_URI, alarmId),
                        SmartRememberAlarm.Columns.ALARM_QUERY_COLUMNS, null, null, null);
        SmartRememberAlarm ris = null;
        if (c != null) {
            if (c.moveToFirst()) {
                ris = new SmartRememberAlarm(c);
            }
            c.close();
        }
        return ris;
    }

    /**
     * Returns the group's tipo 'P' row as an open cursor, which the caller must close.
     */
    static Cursor getAlarmPrincipale(ContentResolver contentResolver, int alarmId) {
        return contentResolver.query(SmartRememberAlarm.Columns.CONTENT_URI, // uri
                SmartRememberAlarm.Columns.ALARM_QUERY_COLUMNS, // projection
                "gruppo  = " + alarmId + " and tipo = 'P'", // selection
                null, // selectionArgs
                null);
    }

    /**
     * Overwrites the columns of the existing row id. The schedule is rebuilt only when attivo is
     * true.
     */
    public static void setAlarm(Context context, int id, boolean enabled, int hour, int minutes,
            SmartRememberAlarm.DaysOfWeek daysOfWeek, String message, boolean attivo, boolean conferma,
            String menodi, int gruppo, String tipo, boolean unasoladata) {
        Log.i("Allarms", "setAlarm id inserito = " + String.valueOf(id));

        Log.i("Allarms", "setAlarm gruppo inserito = " + String.valueOf(gruppo));
        ContentValues values = new ContentValues(10);
        ContentResolver resolver = context.getContentResolver();
        long time = 0;
        // Repeating rows store alarmtime 0, which the scans read as a repeat. A one-shot row gets
        // a fixed instant, e.g. 7:30 asked at 9:00 gives tomorrow at 7:30.
        if (!daysOfWeek.isRepeatSet())
            time = calculateAlarm(hour, minutes, daysOfWeek).getTimeInMillis();

        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("daysofweek", daysOfWeek.getCoded());
        values.put("alarmtime", time);
        values.put("enabled", enabled ? 1 : 0);
        values.put("gruppo", gruppo);
        values.put("conferma", conferma ? 1 : 0); // conferma
        values.put("attesa", menodi);
        values.put("tipo", tipo);
        values.put("message", message);
        values.put("unasolavolta", unasoladata ? 1 : 0);
        resolver.update(ContentUris.withAppendedId(SmartRememberAlarm.Columns.CONTENT_URI, id), values, null,
                null);
        // When attivo is false the row changes but the pending wake-up stays as it was until some
        // later setNextAlert call.
        if (attivo)
            setNextAlert(context);
    }

    public static void enableAlarm(final Context context, final int id, boolean enabled) {
        enableAlarmInternal(context, id, enabled);
        setNextAlert(context);
    }

    /**
     * Disables the row without calling setNextAlert, so a wake-up already scheduled is left in
     * place.
     */
    public static void unaSolaVoltaAlarm(final Context context, final int id) {
        enableAlarmInternal(context, id, false);
    }

    private static void enableAlarmInternal(final Context context, final int id, boolean enabled) {
        enableAlarmInternal(context, getAlarm(context.getContentResolver(), id), enabled);
    }

    /**
     * On enabling a one-shot row, a fresh alarmtime is stored so that an old past time does not
     * make calculateNextAlert disable the row again at once. On disabling, alarmtime is left as it
     * was.
     */
    private static void enableAlarmInternal(final Context context,
            final SmartRememberAlarm alarm, boolean enabled) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("enabled", enabled ? 1 : 0);
        if (enabled) {
            long time = 0;
            if (!alarm.daysOfWeek.isRepeatSet())
                time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
            values.put("alarmtime", time); // Recalcola l'alarmtime se non si
                                           // tratta di un allarme ripetitivo
        }
        resolver.update(ContentUris.withAppendedId(SmartRememberAlarm.Columns.CONTENT_URI,
                alarm.id), values, null, null);
    }

    /**
     * Returns the enabled row with the smallest time, or null if there is none. For repeating rows
     * the computed time is set only on the returned object and is not written back. As a side
     * effect, one-shot rows already in the past are disabled.
     */
    public static SmartRememberAlarm calculateNextAlert(final Context context) {
        SmartRememberAlarm ris = null;
        long minTime = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        Cursor cursor = getFilteredAlarmsCursor(context.getContentResolver());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SmartRememberAlarm a = new SmartRememberAlarm(cursor);
                    // A time of 0 means this alarm repeats. If such is the
                    // case, do not look at the alarm time. If the alarm time
                    // is less the now, then silently disable the alert from
                    // showing up.
                    if (a.time == 0) {
                        a.time = calculateAlarm(a.hour, a.minutes, a.daysOfWeek).getTimeInMillis();
                    } else if (a.time < now) {
                        // Disable the alarm without sending any broadcasts
                        enableAlarmInternal(context, a, false);
                        // In a do-while, continue jumps to the loop condition, so moveToNext still
                        // runs and the scan goes on.
                        continue;
                    }
                    // The strict comparison keeps the first row found when two rows share the same
                    // time.
                    if (a.time < minTime) {
                        minTime = a.time;
                        ris = a;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ris;
    }

    /**
     * Applies the same expiry rule as calculateNextAlert but neither picks nor schedules anything;
     * repeating rows, with time 0, are never disabled here.
     */
    public static void disableExpiredAlarms(final Context context) {
        Cursor cur = getFilteredAlarmsCursor(context.getContentResolver());
        long now = System.currentTimeMillis();
        if (cur.moveToFirst()) {
            do {
                SmartRememberAlarm a = new SmartRememberAlarm(cur);
                // A time of 0 means this alarm repeats. If such is the
                // case, do not look at the alarm time.
                if (a.time != 0 && a.time < now) {
                    enableAlarmInternal(context, a, false);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Entry point after changes to rows: schedules the earliest enabled row, or cancels when no
     * row qualifies.
     */
    public static void setNextAlert(final Context context) {
        SmartRememberAlarm alarm = calculateNextAlert(context);
        if (alarm != null)
            enableAlert(context, alarm, alarm.time, alarm.label, alarm.id, alarm.gruppo, alarm.conferma);
        else
            disableAlert(context);
    }

    /**
     * Only id goes into the intent, under ALARM_RAW_ID. The fixed request code 1234567 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras, and set replaces any
     * alarm already pending for it, so at most one wake-up is pending.
     */
    private static void enableAlert(Context context, final SmartRememberAlarm alarm,
            final long atTimeInMillis, String message, int id, int gruppo, int ripetere) {
        am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intentToFire = new Intent(context, SmartRememberService.class);
        intentToFire.setAction(INTENT_ACTION_ADD);
        intentToFire.putExtra(ALARM_RAW_ID, id);
        Log.i("Allarms", "message letto = " + message);
        Log.i("Allarms", "id letto = " + String.valueOf(id));
        pi = PendingIntent.getService(context, 1234567, intentToFire,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, pi);
    } // enableAlert

    static void disableAlert(Context context) {
        am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Matches the scheduled intent by target, action and request code; extras do not count.
        pi = PendingIntent.getService(context, 1234567,
                new Intent(context, SmartRememberService.class).setAction(INTENT_ACTION_ADD), 0);
        am.cancel(pi);
    }

    /**
     * Example: at 09:15, hour 7 and minute 30 is earlier today, so a day is added, giving tomorrow
     * at 07:30:00.000. 09:15 itself also rolls to tomorrow, because an equal minute counts as
     * passed.
     */
    static java.util.Calendar calculateAlarm(int hour, int minute,
            SmartRememberAlarm.DaysOfWeek daysOfWeek) {
        // start with now
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        // if alarm is behind current time, advance one day
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        // The fields are set after any day shift; zeroing seconds and milliseconds puts the result
        // at the exact start of the minute.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // getNextAlarm inspects the candidate day; a positive result moves it ahead by that many
        // days, and adding to DAY_OF_WEEK moves whole days forward.
        int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) c.add(Calendar.DAY_OF_WEEK, addDays);
        return c;
    }

    /**
     * The 12-hour patterns use h with an aa marker, and the 24-hour patterns use k; the E forms
     * prefix the day name. get24HourMode chooses between them.
     */
    private static final String DM12 = "E h:mm aa";
    private static final String M12 = "h:mm aa";
    static final String M24 = "kk:mm";
    private static final String DM24 = "E k:mm";

    /**
     * @return the next alarm time, e.g. 7:00 AM
     */
    static String formatTime(final Context context, int hour, int minutes,
            SmartRememberAlarm.DaysOfWeek daysOfWeek) {
        // Formats the next occurrence worked out by calculateAlarm, so a time already passed today
        // shows tomorrow's date and time.
        Calendar c = calculateAlarm(hour, minutes, daysOfWeek);
        return formatTime(context, c);
    }

    static String formatTime(final Context context, Calendar c) {
        String format = get24HourMode(context) ? M24 : M12;
        // A null calendar yields an empty string rather than calling the formatter.
        return (c == null) ? "" : (String) DateFormat.format(format, c);
    }

    /**
     * @return the day and time, e.g. Mon 7:00 AM
     */
    private static String formatDayAndTime(final Context context, Calendar c) {
        String format = get24HourMode(context) ? DM24 : DM12;
        return (c == null) ? "" : (String) DateFormat.format(format, c);
    }

    /**
     * @return true if clock is set to 24-hour mode
     */
    static boolean get24HourMode(final Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * Removes only the group's tipo 'S' rows and keeps its 'P' row; setNextAlert is not called
     * here.
     */
    public static void deleteGruppo(final Context context, final int gruppo) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(SmartRememberAlarm.Columns.CONTENT_URI, "gruppo = " + gruppo + " and tipo = 'S' ", null);
        Log.d("Alarms", "Cancellato");
    }

    /**
     * Unlike setAlarm, this writes no unasolavolta column and makes no setNextAlert call.
     */
    public static void setSnoozeAlarm(Context context, int id, boolean enabled, int hour,
            int minutes, SmartRememberAlarm.DaysOfWeek daysOfWeek, String message,
            boolean attivo, int conferma, int attesa, int gruppo, String tipo) {
        ContentValues values = new ContentValues(10);
        ContentResolver resolver = context.getContentResolver();
        long time = 0;
        // Always calculate alarms now.
        time = calculateAlarm(hour, minutes, daysOfWeek).getTimeInMillis();
        values.put("enabled", enabled ? 1 : 0);
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("alarmtime", time);
        values.put("daysofweek", daysOfWeek.getCoded());
        values.put("message", message);
        values.put("conferma", conferma);
        values.put("attesa", attesa);
        values.put("tipo", tipo);
        values.put("gruppo", gruppo);
        resolver.update(ContentUris.withAppendedId(SmartRememberAlarm.Columns.CONTENT_URI, id),
                values, null, null);

    }
}
