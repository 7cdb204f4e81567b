/*
 * Lists the stored alarms and lets the user turn all scheduling on or off, see the next alert, and
 * add, edit, toggle or delete alarms. onCreate loads the alarms cursor, shows the empty-state
 * layout when there are no rows, and restores the on/off flag from the "main_preference" key
 * "ATTIVO". It then fills the next-alert line through calculateNextAlert and binds the cursor to
 * AlarmTimeAdapter. Toggling the checkbox saves the flag, reschedules or disables alerts, and
 * broadcasts SETTING_ALARM carrying the flag. Every route to the SmartRememberAlarmSet editor also
 * finishes this activity.
 */
package com.talvetia.smartremember;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SmartRememberAlarmView extends Activity implements AdapterView.OnItemClickListener  {
    static final String PREFERENCES = "AlarmClock";
    private SharedPreferences localSharedPreferences = null;
    /**
     * Mirrors the saved "ATTIVO" flag; calculateNextAlert shows the next-alert line only while it
     * is true.
     */
    private boolean attivo = false;
    private Cursor mCursor;
    /**
     * onPrepareOptionsMenu hides the add item once the adapter holds this many rows: with 98 rows
     * it shows, with 99 it is hidden.
     */
    static final int MAX_ALARM_COUNT = 99;
    private ListView mAlarmsList;
    private CheckBox checkAttivo = null;
    private TextView fraTimeText = null;
    /**
     * Formatted date of the next alert, kept from the last calculateNextAlert call that found an
     * alarm.
     */
    private String fraDay = null;
    private String fraTime = null;
    private LayoutInflater mFactory;
    /**
     * Holds the next-alert text; visible only when scheduling is on and a next alarm exists.
     */
    private LinearLayout NextAction = null;
    /**
     * Empty-state prompt, shown when the alarm query returns null or zero rows.
     */
    private LinearLayout addEvento = null;
      
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mFactory = LayoutInflater.from(this);
        // The adapter shares this cursor, and onDestroy closes it.
        mCursor = SmartRememberAlarms.getAlarmsCursor(getContentResolver());
        setContentView(R.layout.alarm_header);
        
        
        addEvento =(LinearLayout) findViewById(R.id.Schedule_Add_Layout);
        // Hidden by default so that only an empty or missing cursor reveals it; a query with 0
        // rows takes the second branch and shows it.
        addEvento.setVisibility(View.GONE);

        if ((mCursor == null)){ 
        	addEvento.setVisibility(View.VISIBLE);
        }else if ((mCursor.getCount() == 0)){ 
        	addEvento.setVisibility(View.VISIBLE);
        }

        
        mAlarmsList = (ListView) findViewById(R.id.alarms_list);
        mAlarmsList.setOnItemClickListener(this);
        mAlarmsList.setVerticalScrollBarEnabled(true);
        // Long-pressing a row now calls onCreateContextMenu below.
        mAlarmsList.setOnCreateContextMenuListener(this);
        
        
       localSharedPreferences = getApplicationContext().getSharedPreferences("main_preference", Activity.MODE_PRIVATE);
       attivo = localSharedPreferences.getBoolean("ATTIVO", false);
        
        checkAttivo = (CheckBox) findViewById(R.id.Schedule_Enable_Checkbox);
        fraTimeText = (TextView) findViewById(R.id.Schedule_Next_Action_TextView);
        NextAction =(LinearLayout) findViewById(R.id.Schedule_Next_Action_Layout);
        
        // Checked before the listener is attached, so restoring the saved state writes no
        // preference and sends no broadcast.
        if(attivo)
        	checkAttivo.setChecked(true);
        
        // Cleared first, so an inactive checkbox shows no label and an active one shows
        // labelEnable.
        checkAttivo.setText("");
        fraTimeText.setText("");
        
        if(attivo)
        	checkAttivo.setText(this.getApplicationContext().getString(R.string.labelEnable));
        
        // Must run after fraTimeText and NextAction are looked up, because calculateNextAlert
        // writes to both.
        calculateNextAlert();
        mAlarmsList.setAdapter(new AlarmTimeAdapter(this, mCursor));

    	checkAttivo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    	    @Override
    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if(isChecked)
    		    {
    	    		// commit writes the flag synchronously, so the calls below run with the new
    	    		// value already stored.
    	    		localSharedPreferences.edit().putBoolean("ATTIVO", true).commit();
    				attivo = true;
    				checkAttivo.setText("Attivo");
    				calculateNextAlert();
    				// Order matters: the next alert is scheduled and expired alarms are disabled
    				// before the alarm shown in the toast is computed.
    				SmartRememberAlarms.setNextAlert(getApplicationContext());
    		        SmartRememberAlarms.disableExpiredAlarms(getApplicationContext());
    				SmartRememberAlarm alarm = SmartRememberAlarms.calculateNextAlert(getApplicationContext());
    				if (alarm != null) {
    					SmartRememberAlarmSet.popAlarmSetToast(getApplicationContext(), alarm.hour, alarm.minutes,alarm.daysOfWeek);
    		        }
    		    }else{
    		    	localSharedPreferences.edit().putBoolean("ATTIVO", false).commit();
    		    	attivo = false;
    		    	checkAttivo.setText("");
    		    	// Hidden directly instead of through calculateNextAlert, since with attivo
    		    	// false that method would only hide it anyway.
    		    	NextAction.setVisibility(View.GONE);
			        SmartRememberAlarms.disableAlert(getApplicationContext());
			        SmartRememberAlarms.disableExpiredAlarms(getApplicationContext());
    		    }

                // Sent on both branches, so receivers always get the current on/off state in the
                // "ATTIVO" extra.
                final Intent changeAlarm = new Intent("com.talvetia.smartremember.SETTING_ALARM");
                changeAlarm.putExtra("ATTIVO", attivo);
                sendBroadcast(changeAlarm);    	        	
    	    }
    	});
    	ImageView buttonAdd = (ImageView) findViewById(R.id.button_Add);
    	buttonAdd.setClickable(true);
    	buttonAdd.setOnClickListener(new View.OnClickListener() { 
         	public void onClick(View v) {
         		Intent intent = new Intent(getApplicationContext(),
                    SmartRememberAlarmSet.class);
         		startActivity(intent);
         		// Finishing removes the list, so the next time it is created it queries the alarms
         		// again.
         		finish();
         	}
        });

    	Button buttonAggiungi = (Button) findViewById(R.id.button_Botton_Add_Alarm);
    	buttonAggiungi.setClickable(true);
    	buttonAggiungi.setOnClickListener(new View.OnClickListener() { 
         	public void onClick(View v) {
         		Intent intent = new Intent(getApplicationContext(),
                    SmartRememberAlarmSet.class);
         		startActivity(intent);
         		finish();
         	}
        });    	
    }
    
     /**
      * id is the row id that CursorAdapter takes from the cursor's _id column; it is narrowed to
      * int for the editor's "alarm_id" extra.
      */
     public void onItemClick(AdapterView parent, View v, int pos, long id) {
         Intent intent = new Intent(this, SmartRememberAlarmSet.class);
         intent.putExtra("alarm_id", (int) id);
         startActivity(intent);
         finish();
   }

     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_add_alarm:
        	Intent intent = new Intent(this, SmartRememberAlarmSet.class);
            startActivity(intent);
            finish();

            break;
        case R.id.menu_delete_all:
        	new AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_alarmAll))
            .setIcon(R.drawable.ic_dialog_time)
            .setMessage(getString(R.string.delete_alarm_confirmAll))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                	SmartRememberAlarms.deleteAll(SmartRememberAlarmView.this);
                    // After everything is deleted the empty-state prompt is shown without querying
                    // again.
                    calculateNextAlert();
                    addEvento.setVisibility(View.VISIBLE);

                }
            }).setNegativeButton(R.string.cancel, null)
            .show();
        	break;
        default:
        	break;
        }
        // Every branch ends here, so the super result is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /*
         * Only allow adding a new alarm if the limit hasn't been
         * been reached.
         */
        menu.findItem(R.id.menu_add_alarm).setVisible(
                mAlarmsList.getAdapter().getCount() < MAX_ALARM_COUNT);
        return super.onPrepareOptionsMenu(menu);
    }
    

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

    private final int CONTEXT_MENU_ID = 1;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	// The menu item comes out of the inflater as "enable"; its title changes below when the
    	// row is already enabled.
    	getMenuInflater().inflate(R.menu.context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The adapter's item is its cursor, positioned on the long-pressed row.
        Cursor c = (Cursor) mAlarmsList.getAdapter().getItem(info.position);
        SmartRememberAlarm alarm = new SmartRememberAlarm(c);
        // Today's date with the alarm's hour and minute, used only to format the header time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
        cal.set(Calendar.MINUTE, alarm.minutes);
        String time = SmartRememberAlarms.formatTime(this, cal);
        View v = mFactory.inflate(R.layout.context_menu_header, null);
        TextView textView = (TextView) v.findViewById(R.id.header_time);
        textView.setText(time);
        menu.setHeaderView(v);
        if(alarm.enabled)
        {
        	menu.findItem(R.id.enable_alarm).setTitle(R.string.disable_alarm);
        }
   }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Kept final so the delete dialog's listener can still read it after this method returns.
        final int id = (int) info.id;
        
        switch (item.getItemId()) {

        case R.id.enable_alarm: {
            Cursor c = (Cursor) mAlarmsList.getAdapter().getItem(info.position);
            // Read before the toggle, so alarm.enabled holds the old state: for a disabled alarm,
            // enableAlarm gets true and the toast reports the newly enabled time.
            final SmartRememberAlarm alarm = new SmartRememberAlarm(c);
            SmartRememberAlarms.enableAlarm(this, alarm.id, !alarm.enabled);
            calculateNextAlert();
            if (!alarm.enabled) {
            		SmartRememberAlarmSet.popAlarmSetToast(this, alarm.hour, alarm.minutes, alarm.daysOfWeek);
            }
            return true;
        }

        case R.id.delete_alarm: {
        	new AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_alarm))
            .setIcon(R.drawable.ic_dialog_time)
            .setMessage(getString(R.string.delete_alarm_confirm))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                	// Fetched again by id when the user confirms; the delete is keyed on the
                	// alarm's gruppo value, not on its id.
                	SmartRememberAlarm alarm = SmartRememberAlarms.getAlarm(getContentResolver(), id);
                	SmartRememberAlarms.deleteAlarm(SmartRememberAlarmView.this, alarm.gruppo);
                    calculateNextAlert();
                    // Queried again only to decide whether the empty-state prompt should appear
                    // after the delete.
                    Cursor cursor = SmartRememberAlarms.getAlarmsCursor(getContentResolver());
                    if ((cursor == null)){ 
                    	addEvento.setVisibility(View.VISIBLE);
                    }else if ((cursor.getCount() == 0)){ 
                    	addEvento.setVisibility(View.VISIBLE);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
            return true;
        }
 
        // Consumes the item and does nothing, which simply closes the menu.
        case R.id.Annulla:
            return true;

        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending toast, such as the one shown after enabling an alarm.
        SmartRememberToastMaster.cancelToast();
        if (mCursor != null) {
            mCursor.close();
        }
        
    }
    
    /**
     * Asks SmartRememberAlarms for the next due alarm and formats its time as "date labelAlle
     * time" in fraTimeText. The line is hidden first and shown again only when attivo is true and
     * an alarm exists. With scheduling off, or no alarm found, it stays hidden.
     */
    public void calculateNextAlert() {
        SmartRememberAlarm alarm = SmartRememberAlarms.calculateNextAlert(this.getApplicationContext());
        if (alarm != null) {
        	fraDay = MillisecondsToDate(alarm.time);
        	fraTime = MillisecondsToTime(alarm.time);
        }
        NextAction.setVisibility(View.GONE);
        
        if (attivo && alarm != null) {
        	fraTimeText.setText(fraDay + " " + this.getApplicationContext().getString(R.string.labelAlle) + " " + fraTime);
        	NextAction.setVisibility(View.VISIBLE);
        }
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /* 
     * la funzione MillisecondsToTime ripristina il tempo in formato HH:mm 
     */
    public static String MillisecondsToTime(long milliSeconds)
    {
        // Formatted in the device's zone, the one the alarm time was calculated in.
        DateFormat formatter = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /* 
     * la funzione MillisecondsToDate ripristina la data in formato dd/MM/yyyy 
     */
    public static String MillisecondsToDate(long milliSeconds)
    {
        // Same device zone as MillisecondsToTime.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }



    /**
     * A cursor adapter for the alarms list.
     */
     private class AlarmTimeAdapter extends CursorAdapter {
        public AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with attachToRoot false, so the list can attach and recycle the row itself.
            return mFactory.inflate(R.layout.alarm_settime, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Built from the cursor row the adapter is binding; every field shown below comes from
            // it.
            SmartRememberAlarm alarm = new SmartRememberAlarm(cursor);
            TextView eventTimeText = (TextView) view.findViewById(R.id.ScheduleItem_Time_TextView);
            TextView conferma = (TextView) view.findViewById(R.id.confermaLettura);
            
            // Only alarms with conferma 1 show the labelschedule text followed by attesa; all
            // others get an empty string, which also clears any text left on a recycled row.
            if (alarm.conferma == 1){
            		conferma.setText(getApplicationContext().getString(R.string.labelschedule) +" " + String.valueOf(alarm.attesa));	
            }else{
            	conferma.setText("");
            }
            
            NumberFormat nf = NumberFormat.getInstance();
            // Pads to two digits: hour 7 and minute 5 give "07 : 05".
            nf.setMinimumIntegerDigits(2);
            String myHour = nf.format(alarm.hour);
            String myMinutes = nf.format(alarm.minutes);
            eventTimeText.setText(myHour + " : " + myMinutes);

            ImageView imageSchedule = (ImageView) view.findViewById(R.id.iconSchedule);
            
            // Reset to the off icon before the enabled check, because a recycled row may still
            // show the on icon.
            imageSchedule.setImageResource(R.drawable.ic_clock_alarm_selected_off);
            if(alarm.enabled)
            {
            	imageSchedule.setImageResource(R.drawable.ic_clock_alarm_selected_on);
            }
            
            TextView daysOfWeekView = (TextView) view.findViewById(R.id.daysOfWeek);
            TextView messaggio = (TextView) view.findViewById(R.id.headerMessaggio);
            
            messaggio.setText(alarm.label);

            String daysOfWeekStr = alarm.daysOfWeek.toString(SmartRememberAlarmView.this, false);
            daysOfWeekView.setVisibility(View.VISIBLE);
            // A one-time alarm (unasolavolta 1) shows the unavolta label in place of the weekday
            // list computed above.
            if(alarm.unasolavolta == 1)
            {
            	daysOfWeekView.setText(getApplicationContext().getString(R.string.unavolta));
            }else{
            	daysOfWeekView.setText(daysOfWeekStr);
            }

        }
    }
 
    
}
