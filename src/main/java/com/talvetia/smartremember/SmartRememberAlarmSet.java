/*
 * Creates a new reminder alarm or edits an existing one, chosen by the "alarm_id" extra: a
 * positive id loads that alarm into the time picker, message, wait, confirm and one-shot controls.
 * The selected repeat days live in mNewDaysOfWeek until OK copies them into mDaysOfWeek. For a new
 * alarm, OK also takes a group number from the group cursor and a row id from the URI that
 * addAlarm returns. Only after that does it call saveAlarm and return to SmartRememberAlarmView.
 * Cancel returns to the same view without saving.
 */
package com.talvetia.smartremember;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Form state is kept in fields so the click listeners, the days dialog and saveAlarm all read the
 * same values.
 */
public class SmartRememberAlarmSet extends Activity {
	
	/**
	 * Committed day set passed to setAlarm and the toast; it is filled from mNewDaysOfWeek only
	 * when OK is pressed.
	 */
	private SmartRememberAlarm.DaysOfWeek mDaysOfWeek = new SmartRememberAlarm.DaysOfWeek(0);
	/**
	 * Pending day set: seeded in onCreate from the stored alarm (or all seven days for a new one)
	 * and overwritten whenever the days dialog is confirmed.
	 */
	private SmartRememberAlarm.DaysOfWeek mNewDaysOfWeek = new SmartRememberAlarm.DaysOfWeek(0);
    private TimePicker timePicker = null;
    private EditText testoMessaggio = null;
    /**
     * True only when launched with a positive alarm_id; it stops OK from creating a new row.
     */
    private boolean flagModifica = false;
    /**
     * Row id to save: -1 when the extra is missing, then replaced on OK by the id parsed from the
     * addAlarm URI.
     */
    private int newId = 0;
	private int mHour;
	private int mMinutes;
	private int nvolte = 0;
	/**
	 * Read from the "ATTIVO" preference; passed to setAlarm and decides whether the confirmation
	 * toast is shown.
	 */
	private boolean attivo = false;
	private CheckBox lunedi = null;
	private CheckBox martedi = null;
	private CheckBox mercoledi = null;
	private CheckBox giovedi = null;
	private CheckBox venerdi = null;
	private CheckBox sabato = null;
	private CheckBox domenica = null;
	private CheckBox conferma = null;
	private CheckBox unaSolaVolta = null;
	/**
	 * Wait minutes as text; on OK it is limited to the range 0 to 60 before saving.
	 */
	private String attesa;
	private boolean confermaB = false;
	/**
	 * Kept from the loaded alarm when editing; for a new alarm it is recomputed on OK.
	 */
	private int gruppo = 0;
	private int confermaI = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_schedule);
		
		SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences(
				"main_preference", Context.MODE_PRIVATE);
		// A missing key counts as inactive.
		attivo = pSharedPref.getBoolean("ATTIVO",false);

		timePicker = (TimePicker) findViewById(R.id.EditSchedule_TimePicker);
		// The hour is set to the current hour explicitly only in 24-hour mode.
		if(DateFormat.is24HourFormat(getApplicationContext())){
			timePicker.setIs24HourView(true);
			Calendar cAttuale = Calendar.getInstance();
			int ora = cAttuale.get(Calendar.HOUR_OF_DAY);
			timePicker.setCurrentHour(ora);
		}
		Intent launchIntent = getIntent();
		testoMessaggio = (EditText)findViewById(R.id.editTextMessaggio);
		unaSolaVolta = (CheckBox)findViewById(R.id.Schedule_UnaSolaVolta_Checkbox);
		conferma = (CheckBox)findViewById(R.id.Schedule_Conferma_Checkbox);
		// Absent extra yields -1, which like 0 falls through to the new-alarm path.
		newId = launchIntent.getIntExtra("alarm_id", -1);
		if(newId > 0){
			flagModifica = true;
			SmartRememberAlarm pAllarm = SmartRememberAlarms.getAlarm(this.getContentResolver(), newId);
			timePicker.setCurrentHour(pAllarm.hour);
			timePicker.setCurrentMinute(pAllarm.minutes);
			testoMessaggio.setText(pAllarm.label);
			// Converted to text because it fills the wait EditText.
			attesa = String.valueOf(pAllarm.attesa);
			gruppo = pAllarm.gruppo;
			confermaI = pAllarm.conferma ;
			
		    conferma = (CheckBox)findViewById(R.id.Schedule_Conferma_Checkbox);
			
			TextView labelTextAttesa = (TextView) findViewById(R.id.labelTextAttesa);
			EditText attesaTxt = (EditText) findViewById(R.id.editTextAttesa);
			
			nvolte = pAllarm.unasolavolta;
			Button buttonDaysOfWeek = (Button)findViewById(R.id.EditSchedule_RepeatMode_Button);
			// unasolavolta == 1 marks a one-shot alarm, for which the repeat-days button is
			// hidden.
			if(nvolte == 1){
				unaSolaVolta.setChecked(true);
				buttonDaysOfWeek.setVisibility(View.GONE);
			}else{
				unaSolaVolta.setChecked(false);
				buttonDaysOfWeek.setVisibility(View.VISIBLE);
			}
			// The wait label and field are shown only when the stored confirm flag is 1.
			if(confermaI == 1){
				labelTextAttesa.setVisibility(View.VISIBLE);
				attesaTxt.setVisibility(View.VISIBLE);
				conferma.setChecked(true);
			}else{
				conferma.setChecked(false);
				labelTextAttesa.setVisibility(View.GONE);
				attesaTxt.setVisibility(View.GONE);	
			}
			attesaTxt.setText(attesa);
		}
		// Rebuilds the day set from the upper-cased text of the stored days, matching Italian or
		// English three-letter names; index 0 is Monday through 6 Sunday. For example, text
		// containing "LUN" and "MER" sets 0 and 2, and "EVERY" or "OGNI" sets all seven.
		if(newId > 0){
			SmartRememberAlarm pAllarm = SmartRememberAlarms.getAlarm(this.getContentResolver(), newId);
			String testo = (pAllarm.daysOfWeek.toString(this, false)).toUpperCase();
			if(testo.contains("LUN") || testo.contains("MON")){
				mNewDaysOfWeek.set(0, true);
			}
			if(testo.contains("MAR") || testo.contains("TUE")){
				mNewDaysOfWeek.set(1, true);
			}
			if(testo.contains("MER") || testo.contains("WED")){
				mNewDaysOfWeek.set(2, true);
			}
			if(testo.contains("GIO") || testo.contains("THU")){
				mNewDaysOfWeek.set(3, true);
			}
			if(testo.contains("VEN") || testo.contains("FRI")){
				mNewDaysOfWeek.set(4, true);
			}
			if(testo.contains("SAB") || testo.contains("SAT")){
				mNewDaysOfWeek.set(5, true);
			}
			if(testo.contains("DOM") || testo.contains("SUN")){
				mNewDaysOfWeek.set(6, true);
			}
			if(testo.contains("EVERY") || testo.contains("OGNI")){
				mNewDaysOfWeek.set(0, true);
				mNewDaysOfWeek.set(1, true);
				mNewDaysOfWeek.set(2, true);
				mNewDaysOfWeek.set(3, true);
				mNewDaysOfWeek.set(4, true);
				mNewDaysOfWeek.set(5, true);
				mNewDaysOfWeek.set(6, true);
			}
		}else{
			// A new alarm starts with every day selected.
			mNewDaysOfWeek.set(0, true);
			mNewDaysOfWeek.set(1, true);
			mNewDaysOfWeek.set(2, true);
			mNewDaysOfWeek.set(3, true);
			mNewDaysOfWeek.set(4, true);
			mNewDaysOfWeek.set(5, true);
			mNewDaysOfWeek.set(6, true);
		}
		// Keeps the repeat-days button visible only while the one-shot box is unchecked.
		unaSolaVolta.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Button buttonDaysOfWeek = (Button)findViewById(R.id.EditSchedule_RepeatMode_Button);
				if(unaSolaVolta.isChecked() == true){
					buttonDaysOfWeek.setVisibility(View.GONE);
				}else{
					buttonDaysOfWeek.setVisibility(View.VISIBLE);
				}
			}
		});
		// Shows the wait field only while confirmation is requested.
		conferma.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				TextView labelTextAttesa = (TextView) findViewById(R.id.labelTextAttesa);
				EditText attesaTxt = (EditText) findViewById(R.id.editTextAttesa);
				if(conferma.isChecked() == true){
					labelTextAttesa.setVisibility(View.VISIBLE);
					attesaTxt.setVisibility(View.VISIBLE);
				}else{					
					labelTextAttesa.setVisibility(View.GONE);
					attesaTxt.setVisibility(View.GONE);
				}
			}
		});

		Button buttonDaysOfWeek = (Button)findViewById(R.id.EditSchedule_RepeatMode_Button);
		buttonDaysOfWeek.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showDaysOfWeek();
			}
		});

		Button buttonOK   = (Button)findViewById(R.id.EditSchedule_OK_Button);
		// Final so the OK listener can read the wait field.
		final EditText text = (EditText)findViewById(R.id.editTextAttesa);
		buttonOK.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Blank, negative or non-numeric input becomes "0" and anything above 60, digits
				// too many for an int included, is limited to "60".
				mHour = timePicker.getCurrentHour();
				mMinutes = timePicker.getCurrentMinute();
				attesa = text.getText().toString();
				if(attesa == null || attesa.equals("")){
					attesa = "0";
				}	
				// Values from 1 to 60 keep the text as typed, so "07" is saved as "07". Text with
				// a space or sign, such as " 15", fails to parse and, not being all digits,
				// becomes "0".
				int minuti;
				try{
					minuti = Integer.parseInt(attesa);
				}catch(NumberFormatException e){
					minuti = TextUtils.isDigitsOnly(attesa) ? Integer.MAX_VALUE : 0;
				}
				if(minuti > 60){
					attesa = "60";
				}else if(minuti <= 0){
					attesa = "0";
				}
				// Commits the pending days chosen in the dialog or seeded in onCreate.
				mDaysOfWeek.set(mNewDaysOfWeek);

				conferma = (CheckBox)findViewById(R.id.Schedule_Conferma_Checkbox);
				// Only ever sets the flag to true, so an unchecked box leaves the field's initial
				// false.
				if(conferma.isChecked() == true){
					confermaB = true;
				}
				unaSolaVolta = (CheckBox)findViewById(R.id.Schedule_UnaSolaVolta_Checkbox);
				
				// A new alarm needs a group and a row before saveAlarm can use newId and gruppo.
				if(flagModifica == false){
					// The group is the first column of the first row plus one; for example 4 gives
					// 5. An empty cursor leaves gruppo at 0, and a null cursor sets 0.
					Cursor gCursor = SmartRememberAlarms.getAlarmsCursorGruppo(getContentResolver());
					if(gCursor != null){
						if (gCursor.moveToFirst()) {
							gruppo = gCursor.getInt(0) + 1;
						} 	
						gCursor.close();
					}else{
						gruppo = 0;
					}
                    Log.i("Allarms","SmartRememberAlarmSet gruppo inserito = " + String.valueOf(gruppo));
					// The id is the second path segment of the returned URI; a path /alarms/12
					// would give 12.
					Uri uri = SmartRememberAlarms.addAlarm(getContentResolver());
					String segment = uri.getPathSegments().get(1);
					newId = Integer.parseInt(segment);
				}
				// Must follow the block above, otherwise a new alarm would be saved under id -1.
				saveAlarm(attivo);
				Intent intent = new Intent(getApplicationContext(), SmartRememberAlarmView.class);
				startActivity(intent);	
				finish();
			}
		});

		Button buttonAnnulla   = (Button)findViewById(R.id.EditSchedule_Cancel_Button);
		buttonAnnulla.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(getApplicationContext(), SmartRememberAlarmView.class);
				startActivity(intent);
				finish();	
			}
		});
	}

	/**
	 * Writes the alarm as enabled, with the current checkbox states. The toast appears only when
	 * the preference flag is on.
	 */
	private void saveAlarm(boolean attivo) {
		SmartRememberAlarms.setAlarm(SmartRememberAlarmSet.this, newId, true, mHour, mMinutes,
				mDaysOfWeek,testoMessaggio.getText().toString(),attivo,confermaB,attesa,gruppo,"P",unaSolaVolta.isChecked());
		if(attivo){
			popAlarmSetToast(getApplicationContext(), mHour, mMinutes, mDaysOfWeek);
		}
	}

	/**
	 * Opens the repeat-day dialog. The checkboxes are seeded from the pending mNewDaysOfWeek,
	 * which holds the stored or default days until a choice is confirmed, and the last choice
	 * after that.
	 */
	private void showDaysOfWeek() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(SmartRememberAlarmSet.this);
		builder.setTitle(getApplication().getString(R.string.repeat));
		LayoutInflater theInflator = getLayoutInflater();
		final View theCustomView = theInflator.inflate(R.layout.daysofweek,  null);
		builder.setView(theCustomView);
		lunedi = (CheckBox)theCustomView.findViewById(R.id.checkBox1);
		martedi = (CheckBox)theCustomView.findViewById(R.id.checkBox2);
		mercoledi = (CheckBox)theCustomView.findViewById(R.id.checkBox3);
		giovedi = (CheckBox)theCustomView.findViewById(R.id.checkBox4);
		venerdi = (CheckBox)theCustomView.findViewById(R.id.checkBox5);
		sabato = (CheckBox)theCustomView.findViewById(R.id.checkBox6);
		domenica = (CheckBox)theCustomView.findViewById(R.id.checkBox7);
		// Ticks boxes using the same name matching as onCreate, so the dialog reflects the pending
		// rather than the saved days.
		String testo = (mNewDaysOfWeek.toString(this, false)).toUpperCase();
		if(testo.contains("LUN") || testo.contains("MON")){
			lunedi.setChecked(true);
		}
		if(testo.contains("MAR") || testo.contains("TUE")){
			martedi.setChecked(true);
		}
		if(testo.contains("MER") || testo.contains("WED")){
			mercoledi.setChecked(true);
		}
		if(testo.contains("GIO") || testo.contains("THU")){
			giovedi.setChecked(true);
		}
		if(testo.contains("VEN") || testo.contains("FRI")){
			venerdi.setChecked(true);
		}
		if(testo.contains("SAB") || testo.contains("SAT")){
			sabato.setChecked(true);
		}
		if(testo.contains("DOM") || testo.contains("SUN")){
			domenica.setChecked(true);
		}
		if(testo.contains("EVERY") || testo.contains("OGNI")){
			lunedi.setChecked(true);
			martedi.setChecked(true);
			mercoledi.setChecked(true);
			giovedi.setChecked(true);
		    venerdi.setChecked(true);
		    sabato.setChecked(true);
			domenica.setChecked(true);
		}
		builder.setPositiveButton(getApplicationContext().getString(R.string.conferma),
				new DialogInterface.OnClickListener() {
			// All seven boxes are written back, so unticked days are cleared; Cancel leaves the
			// pending set untouched.
			public void onClick(DialogInterface dialog, int which) {
				mNewDaysOfWeek.set(0, lunedi.isChecked());
				mNewDaysOfWeek.set(1, martedi.isChecked());
				mNewDaysOfWeek.set(2, mercoledi.isChecked());
				mNewDaysOfWeek.set(3, giovedi.isChecked());
				mNewDaysOfWeek.set(4, venerdi.isChecked());
				mNewDaysOfWeek.set(5, sabato.isChecked());
				mNewDaysOfWeek.set(6, domenica.isChecked());
			}
		});
		builder.setNegativeButton(getApplicationContext().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		    });
		final AlertDialog dialogo = builder.create();
		dialogo.show();
	}

	/**
	 * The toast is handed to SmartRememberToastMaster before it is shown.
	 */
	static void popAlarmSetToast(Context context, int hour, int minute,
			SmartRememberAlarm.DaysOfWeek daysOfWeek) {
		String toastText = formatToast(context, hour, minute, daysOfWeek);
		Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
		SmartRememberToastMaster.setToast(toast);
		toast.show();
	}

	/**
	 * Splits the time until the next alarm into days, hours and minutes. For 95,400,000 ms, hours
	 * = 26, minutes = 1590 % 60 = 30, days = 26 / 24 = 1 and hours = 26 % 24 = 2.
	 */
	static String formatToast(Context context, int hour, int minute,
			SmartRememberAlarm.DaysOfWeek daysOfWeek) {
		long alarm = SmartRememberAlarms.calculateAlarm(hour, minute, daysOfWeek)
				.getTimeInMillis();
		long delta = alarm - System.currentTimeMillis();
		long hours = delta / (1000 * 60 * 60);
		long minutes = delta / (1000 * 60) % 60;
		long days = hours / 24;
		hours = hours % 24;

		// A unit whose value is 1 uses the singular string; larger values fill the plural format
		// with the number.
		String daySeq = (days == 0) ? "" :
			(days == 1) ? context.getString(R.string.day) :
				context.getString(R.string.days, Long.toString(days));

		String minSeq = (minutes == 0) ? "" :
			(minutes == 1) ? context.getString(R.string.minute) :
				context.getString(R.string.minutes, Long.toString(minutes));

		String hourSeq = (hours == 0) ? "" :
			(hours == 1) ? context.getString(R.string.hour) :
				context.getString(R.string.hours, Long.toString(hours));

		boolean dispDays = days > 0;
		boolean dispHour = hours > 0;
		boolean dispMinute = minutes > 0;

		// bit mask selecting which of the alarm_set formats to use
		int index = (dispDays ? 1 : 0) |
				(dispHour ? 2 : 0) |
				(dispMinute ? 4 : 0);

		String[] formats = context.getResources().getStringArray(R.array.alarm_set);
		// Every format receives the day, hour and minute strings in that order; the chosen array
		// entry decides which of them appear.
		return String.format(formats[index], daySeq, hourSeq, minSeq);
	}
}
