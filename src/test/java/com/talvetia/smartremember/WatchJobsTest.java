/*
 * Checks what happens when a reminder fires and when the watch host sends its broadcasts, with the
 * library's HostProvider registered in place of the host's registration and notification
 * providers. fire starts SmartRememberService with the intent held by the scheduled alarm, and
 * host sends a broadcast, expects the receiver to start the service and then runs that service.
 * Registration must come before firing for an event to reach the watch; watch events are read back
 * from the notification provider, phone notifications from NotificationManager. Reminders are
 * stored with PhoneJobsTest's helpers.
 */
package com.talvetia.smartremember;

import static com.talvetia.smartremember.PhoneJobsTest.EVERY_DAY;
import static com.talvetia.smartremember.PhoneJobsTest.reminder;
import static com.talvetia.smartremember.PhoneJobsTest.rows;
import static com.talvetia.smartremember.PhoneJobsTest.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.host.HostProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A reminder fires, and the watch host's broadcasts, with HostProvider in the host's place.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installHost() {
        // Both authorities are served by HostProvider, so registration and event rows land in a
        // provider the test can query.
        Robolectric.setupContentProvider(HostProvider.class, Registration.AUTHORITY);
        Robolectric.setupContentProvider(HostProvider.class,
                com.sonyericsson.extras.liveware.aef.notification.Notification.AUTHORITY);
    }

    /**
     * Starts the service with the intent of the alarm that AlarmManager holds.
     */
    private static int fire() {
        // The intent is copied from the pending intent of the next alarm, so a test fails here
        // when nothing is scheduled.
        Intent intent = new Intent(shadowOf(scheduled().operation).getSavedIntent());
        Robolectric.buildService(SmartRememberService.class, intent).create().startCommand(0, 1);
        return intent.getIntExtra("ID", -1);
    }

    /**
     * Sends a broadcast as the host does, and starts the service that the receiver asks for.
     */
    private void host(Intent broadcast) {
        app.sendBroadcast(broadcast);
        PhoneJobsTest.idle();
        // The broadcast itself is not handled by the service; the receiver is expected to start
        // SmartRememberService, whose intent is taken and run here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmartRememberService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SmartRememberService.class, started).create().startCommand(0, 1);
    }

    private void register() {
        host(new Intent(ExtensionService.REGISTER_REQUEST));
    }

    /**
     * The watch events as "id personal message".
     */
    private List<String> events() {
        Cursor c = app.getContentResolver().query(
                com.sonyericsson.extras.liveware.aef.notification.Notification.Event.URI,
                new String[]{"_id", "personal", "message"}, null, null, "_id");
        List<String> events = new ArrayList<>();
        while (c.moveToNext()) {
            // Each event becomes "id personal message", so the first field can be parsed back as
            // the event id.
            events.add(c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2));
        }
        c.close();
        return events;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void firedReminderGoesToWatchAndPhone() {
        register();
        int id = reminder(10, 30, "Pillola", EVERY_DAY, true, 1, true);
        // The second reminder is disabled so that the 10:30 one is the alarm that fires.
        SmartRememberAlarms.enableAlarm(app, reminder(10, 45, "Altro", EVERY_DAY, false, 2, false), false);
        ContentValues old = new ContentValues();
        old.put("personal", 1);
        old.put("message", "vecchio");
        // An older event is stored before firing; only one event is expected afterwards, so firing
        // replaces earlier events.
        app.getContentResolver().insert(
                com.sonyericsson.extras.liveware.aef.notification.Notification.Event.URI, old);
        SmartRememberAlarms.setNextAlert(app);

        assertEquals(id, fire());
        // The reminder was stored as one-time, so firing disables it.
        assertFalse(SmartRememberAlarms.getAlarm(app.getContentResolver(), id).enabled);
        assertEquals(1, events().size());
        assertTrue(events().get(0).endsWith(" 1 10:30 Pillola"));
        List<SmartRememberAlarm> snooze = rows("tipo = 'S'");
        assertEquals(1, snooze.size());
        // With confirmation on, firing adds a snooze row at 10:46, and the scheduled alarm now
        // carries that row's id.
        assertEquals(10, snooze.get(0).hour);
        assertEquals(46, snooze.get(0).minutes);
        assertEquals(snooze.get(0).id, shadowOf(scheduled().operation).getSavedIntent().getIntExtra("ID", -1));
        Notification notification = notifications().get(0);
        assertEquals("SmartWatchRemember", shadowOf(notification).getContentTitle());
        assertEquals("10:30 Pillola", shadowOf(notification).getContentText());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the "notifiche" preference off, firing posts no phone notification while the watch
        // event stays as it was.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifiche", false).commit();
        assertEquals(snooze.get(0).id, fire());
        assertTrue(notifications().isEmpty());
        assertTrue(events().get(0).endsWith(" 1 10:30 Pillola"));
        snooze = rows("tipo = 'S'");
        assertEquals(1, snooze.size());
        // Firing the snooze row moves it 15 minutes, the stored wait, from 10:46 to 11:01, keeping
        // one snooze row.
        assertEquals(11, snooze.get(0).hour);
        assertEquals(1, snooze.get(0).minutes);
    }

    @Test
    public void registrationGivesEventsASource() {
        reminder(9, 0, "Giornale", EVERY_DAY, false, 1, false);
        SmartRememberAlarms.setNextAlert(app);
        // Fired before registration, the reminder produces no watch event.
        fire();
        assertTrue(events().isEmpty());

        register();
        Cursor extension = app.getContentResolver().query(Registration.Extension.URI,
                new String[]{"extension_key"}, null, null, null);
        // After registration the extension row exists under EXTENSION_KEY, and firing again adds
        // one event.
        assertTrue(extension.moveToFirst());
        assertEquals(SmartRememberService.EXTENSION_KEY, extension.getString(0));
        extension.close();
        fire();
        assertEquals(1, events().size());
    }

    /**
     * Fires a reminder with confirmation, then sends the host's view event for its watch event.
     */
    private List<String> watchAction(String action) {
        register();
        int id = reminder(9, 0, "Giornale", EVERY_DAY, true, 1, false);
        SmartRememberAlarms.setNextAlert(app);
        fire();
        assertEquals(1, rows("tipo = 'S'").size());
        Intent view = new Intent(ExtensionService.VIEW_EVENT);
        view.putExtra("action", action);
        // The event id is taken from the first field of the first event as events formats it.
        view.putExtra("event_id", Integer.parseInt(events().get(0).split(" ")[0]));
        host(view);
        // Either action removes the snooze row and puts the principal reminder back as the
        // scheduled alarm.
        assertTrue(rows("tipo = 'S'").isEmpty());
        assertEquals(id, shadowOf(scheduled().operation).getSavedIntent().getIntExtra("ID", -1));
        return events();
    }

    @Test
    public void watchActionOneDropsSnoozeKeepsEvent() {
        // action_1 leaves the watch event in place.
        assertEquals(1, watchAction("action_1").size());
    }

    @Test
    public void watchActionTwoDropsSnoozeAndEvents() {
        // action_2 also removes the watch events.
        assertTrue(watchAction("action_2").isEmpty());
    }
}
