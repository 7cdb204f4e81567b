/*
 * Turns fired reminder alarms into events on the watch and, optionally, phone notifications.
 * onStartCommand reads the alarm by id from SmartRememberAlarms and posts a watch event tagged
 * with the alarm's group through addData. When conferma is 1, it deletes the group and stores a
 * replacement alarm shifted by attesa minutes. It then re-arms the next alert. The watch actions
 * in onViewEvent read the group back from the event's "personal" column and delete that group's
 * alarms. The reschedule path shares mHours, mMinutes, mAttesa and the two day sets with
 * calcolaNuovoTimer, so those fields must be loaded before it runs.
 */
package com.talvetia.smartremember;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;


/**
 * Extension service that shows fired reminder alarms as notification events.
 */
public class SmartRememberService extends ExtensionService {

    /**
     * Extension key
     */
    public static final String EXTENSION_KEY = "com.example.smartremember.key";

    /**
     * Extension specific id for the notification.
     */
    public static final String EXTENSION_SPECIFIC_ID = "EXTENSION_SPECIFIC_ID_SAMPLE_NOTIFICATION";

    /**
     * Log tag
     */
    public static final String LOG_TAG = "SampleNotificationExtension";

    private static final long INTERVAL = 10000; 
    
    /**
     * Intent action for a fired alarm that has to be shown.
     */
    private static final String INTENT_ACTION_ADD = "com.talvetia.smartremember.action.add";

    public static final String INTENT_ACTION_START = "com.example.smartremember.action.start";
    
    public static final String INTENT_ACTION_STOP = "com.example.smartremember.action.stop";
    
    
    
    /**
     * Constructs a new SmartRememberService instance.
     */
    public SmartRememberService() {
        super(EXTENSION_KEY);

    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The base class handles its own intents first, and its return value is passed back
        // unchanged whatever branch runs below.
        int retVal = super.onStartCommand(intent, flags, startId);
        // Execute the intent
        if (intent != null  && INTENT_ACTION_ADD.equals(intent.getAction())) 
        {
        	 // Expects the sender to put an Integer extra named "ID"; the cast and unboxing throw
        	 // if that extra is absent.
        	 int id=(Integer)intent.getExtras().get("ID");
        	 
            Log.i("Allarms", "SmartRememberService id letto = " + String.valueOf(id));
        	
        	SmartRememberAlarm messaggio=SmartRememberAlarms.getAlarm(this.getContentResolver(),id);
        	Log.i("Allarms", "SmartRememberService gruppo letto = " + String.valueOf(messaggio.gruppo));
        	
        	 Log.i("Allarms", "SmartRememberService messaggio letto = " + messaggio.label);
        	 
        	 //chiedo al provider se  da eliminare 
        	 if (messaggio.unasolavolta==1)
        	 {
        		 // Done before the reschedule and setNextAlert steps, so the provider already
        		 // reflects this id when the next alert is computed.
        		 SmartRememberAlarms.unaSolaVoltaAlarm(getApplicationContext(), id);	 
        	 }
        	 String notifica_visualizza=messaggio.label;
        	 
        	 
        	 // Asks for the group's main alarm; when found, its text replaces this alarm's own
        	 // label as the message shown.
        	 Cursor gCursor = SmartRememberAlarms.getAlarmPrincipale(this.getContentResolver(),messaggio.gruppo);
        	 if (gCursor != null && gCursor.moveToFirst()) 
        	 {
        	 
             	// Builds the text from cursor columns 1 and 2 joined by a colon, then column 10,
             	// with no zero padding, so values 9 and 5 give "9:5 " followed by that column's
             	// text.
             	notifica_visualizza=""+gCursor.getInt(1)+":"+gCursor.getInt(2)+ 
             	        	          		    " "+gCursor.getString(10);
        	 }
        	 gCursor.close();
        	 
        	 //aggiungo i dati per il micro wear        	 
             addData(notifica_visualizza,messaggio.gruppo);
             
             // Runs right after the watch event is queued, before any rescheduling work.
             stopSelfCheck();
             
             //se da conferma lettura bisogna riattivare l'allarme
        	if (messaggio.conferma==1)	
        	{
        		// Only alarms with conferma equal to 1 get a replacement row; all others end after
        		// setNextAlert.
        		Log.d("Alarms", "conferma lettura");
        		//attivo un nuovo allarme
        		//cancello quello da riattivare con nuovo orario
    			SmartRememberAlarms.deleteGruppo(getApplicationContext(),messaggio.gruppo);
        		
        		//chiedo al provider il prossimo id disponibile
        		Uri uri=SmartRememberAlarms.addAlarm(getContentResolver());
        		
        		// The new row's id is the second path segment of the inserted URI; for a path like
        		// "/x/17" that is "17", parsed below.
        		String sid=uri.getPathSegments().get(1);
        		
        		// All seven day flags, 0 to 6, are set and copied into mDaysOfWeek, which is
        		// handed to setSnoozeAlarm.
        		mNewDaysOfWeek.set(0, true);
                mNewDaysOfWeek.set(1, true);
                mNewDaysOfWeek.set(2, true);
                mNewDaysOfWeek.set(3, true);
                mNewDaysOfWeek.set(4, true);
                mNewDaysOfWeek.set(5, true);
                mNewDaysOfWeek.set(6, true);
                mDaysOfWeek.set(mNewDaysOfWeek);
                
                int id1=Integer.parseInt(sid);
                mHours=messaggio.hour;
                mMinutes=messaggio.minutes;
                mAttesa=messaggio.attesa;
                
                // Moves mHours and mMinutes forward by attesa and onto a free minute before they
                // are stored.
                calcolaNuovoTimer(mAttesa);
                
        	    // The replacement keeps the label, conferma, attesa and group of the fired alarm,
        	    // uses the shifted time and passes "S" as the last argument.
        	    SmartRememberAlarms.setSnoozeAlarm(this,id1,true,mHours,mMinutes, mDaysOfWeek,
                		messaggio.label,true,messaggio.conferma,mAttesa,messaggio.gruppo,"S");

        	}
        	// Called after any delete or insert above so the next scheduled alert is computed from
        	// the current rows.
        	SmartRememberAlarms.setNextAlert(getApplicationContext());
        	//viene visualizzata la notifica a seconda della scelta fatta dall'utente
        	
        	SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	// Phone notifications are on unless the "notifiche" preference was saved as false.
        	boolean notifiche = localSharedPreferences.getBoolean("notifiche", true);
        	
        	String ringtonePreference =localSharedPreferences.getString("suoneria","DEFAULT_RINGTONE_URI");
        	Log.i("Allarms", "SmartRememberService ringtonePreference = " + ringtonePreference);
        	
        	if (notifiche)
        	{
	        	Context context = getApplicationContext();
	    		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    		
	    		Notification notif = new Notification(R.drawable.icon, messaggio.label, System.currentTimeMillis());
	    		notif.defaults |= Notification.DEFAULT_SOUND;
	    		// The preference string is appended as a path segment to the internal audio URI;
	    		// with no saved choice the literal default "DEFAULT_RINGTONE_URI" is appended.
	    		notif.sound= Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,ringtonePreference );
	    		
	    		// Tapping the notification fires the same intent this service received, wrapped
	    		// with getActivity.
	    		notif.setLatestEventInfo(getApplicationContext(),"SmartWatchRemember",notifica_visualizza,
	    				PendingIntent.getActivity(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT));
	    		notif.flags |= Notification.FLAG_AUTO_CANCEL;
	    		
	    				// The fixed id 123 makes each new reminder replace the previous
	    				// notification from this service.
	    				mNotificationManager.notify(123,notif);
        	}	
        }
        
        
        return retVal;
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }


    /**
     * Add data to be displayed in a plugin.
     */
    private void addData(String messaggio, int gruppo) {
        // Writes one unread watch event whose message is the given text and whose "personal"
        // column holds the group, which doAction1 and doAction2 read back later.
        Context context = getApplicationContext();

        String displayName = context.getString(R.string.titolo);

        // Setup for database
        long publishedTime = System.currentTimeMillis();
        // A result of -1 means no event source is registered for EXTENSION_SPECIFIC_ID, so nothing
        // is written.
        long sourceId = NotificationUtil.getSourceId(this, EXTENSION_SPECIFIC_ID);

        if (sourceId == -1) {
            Log.e(LOG_TAG, "Failed to insert data");
        } else {
        		//elimino eventuali altri dati dello stesso gruppo
        		NotificationUtil.deleteEvento(this,gruppo);
            
                String profileImage = ExtensionUtils.getUriString(this, R.drawable.widget_default_userpic_bg);

                ContentValues eventValues = new ContentValues();
                eventValues.put("readStatus", false);
                eventValues.put("display_name", displayName);
                eventValues.put("message", messaggio);
                eventValues.put("personal", gruppo);
                eventValues.put("profile_image_uri", profileImage);
                eventValues.put("publishedTime", publishedTime);
                eventValues.put("sourceId", sourceId);
                // Insert failures are logged and swallowed, so the alarm handling in
                // onStartCommand carries on.
                try {
                    getContentResolver().insert(
                            com.sonyericsson.extras.liveware.aef.notification.Notification.Event.URI, eventValues);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Failed to insert event", e);
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "Failed to insert event, is Live Ware Manager installed?", e);
                } catch (SQLException e) {
                    Log.e(LOG_TAG, "Failed to insert event", e);
                }
        }
    }


    /**
     * Routes a watch action by its "action" string. Without an "event_id" extra the id is -1,
     * which matches no row, so neither handler changes anything.
     */
    @Override
    protected void onViewEvent(final Intent intent) {
    	Log.d("Alarms", "onViewEvent");
        String action = intent.getStringExtra("action");
        int eventId = intent.getIntExtra("event_id", -1);

        if ("action_1".equals(action)) {
            doAction1(eventId);
        }

        if ("action_2".equals(action)) {
            doAction2(eventId);
        }
    }

    /**
     * Nothing is re-sent on refresh; events appear only when an alarm fires.
     */
    @Override
    protected void onRefreshRequest() {

    }

    /**
     * Handle action 1 for the specified event.
     */
    public void doAction1(int eventId) {
        // Finds the event by id, reads its group from "personal", deletes that group's alarms and
        // re-arms the next alert. The watch event itself stays in place.
        Log.d(LOG_TAG, "doAction1 event id: " + eventId);
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    com.sonyericsson.extras.liveware.aef.notification.Notification.Event.URI, null,
                    "_id = " + eventId, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                int groupColumIdx = cursor.getColumnIndex("personal");

                int gruppo = cursor.getInt(groupColumIdx);

                Log.d("Alarms", "gruppo " + String.valueOf(gruppo));
                
            	
            	SmartRememberAlarms.deleteGruppo(getApplicationContext(),gruppo);
            	SmartRememberAlarms.setNextAlert(getApplicationContext());

            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Does the same as doAction1 but also removes the group's watch events before deleting its
     * alarms.
     */
    public void doAction2(int eventId) {
        Log.d(LOG_TAG, "doAction2 event id: " + eventId);
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    com.sonyericsson.extras.liveware.aef.notification.Notification.Event.URI, null,
                    "_id = " + eventId, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                int groupColumIdx = cursor.getColumnIndex("personal");

                int gruppo = cursor.getInt(groupColumIdx);

                NotificationUtil.deleteEvento(this,gruppo);
                
                Log.d("Alarms", "gruppo " + String.valueOf(gruppo));
                
            	
            	SmartRememberAlarms.deleteGruppo(getApplicationContext(),gruppo);
            	SmartRememberAlarms.setNextAlert(getApplicationContext());

            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to query event", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onRegisterResult(boolean result) {
        super.onRegisterResult(result);
        Log.d(LOG_TAG, "onRegisterResult");
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new SmartRememberRegistrationInformation(this);
    }

    /**
     * Returning false lets the base class stop the service once its work is done, rather than
     * staying alive while the watch is connected.
     */
    @Override
    protected boolean keepRunningWhenConnected() {
        return false;
    }
    
    /**
     * Adds attesa to mMinutes with one carry into mHours and wraps hour 24 to 0: 23:50 plus 15
     * gives minute 65, so 23:05 becomes 24:05 and then 0:05. If getNewTimer reports a count above
     * 0 for that time, it recurses with 1, moving on a minute at a time until a free minute is
     * found.
     */
    public void calcolaNuovoTimer(int attesa)
    {
    	mMinutes+=attesa;

        if (mMinutes>59)
        {
            mMinutes-=60;
            mHours++;
        }
        if (mHours>24)
        {
            mHours-=24;
        }

        if (mHours==24)
        {
            mHours=0;
        }

        int conta=0;
        
    	// per vedere se esiste già che non si sparino due volte
      	Cursor gCursor = SmartRememberAlarms.getNewTimer(getContentResolver(), mHours,mMinutes);
      	if (gCursor != null )
      	{
      		if (gCursor.moveToFirst())
      		{
      			conta=gCursor.getInt(0);
      		}
      		gCursor.close();
      	}

      		Log.i("Allarms", "num rec" + String.valueOf(conta  )  );
    	
      	// Each recursion adds exactly one minute, so 10:05 taken and 10:06 free ends at 10:06.
      	if (conta>0)
      	{
      		//orario già occupato, provo il minuto successivo
      		calcolaNuovoTimer(1);
      	}

    	
    	
    }

    /**
     * Scratch state for the reschedule path: onStartCommand fills it, calcolaNuovoTimer changes
     * it, and setSnoozeAlarm reads it.
     */
    private SmartRememberAlarm.DaysOfWeek mNewDaysOfWeek = new SmartRememberAlarm.DaysOfWeek(0);
	private SmartRememberAlarm.DaysOfWeek mDaysOfWeek = new SmartRememberAlarm.DaysOfWeek(0);
	private int mHours=0;
	private int mMinutes=0;
	private int mAttesa=0;

}
