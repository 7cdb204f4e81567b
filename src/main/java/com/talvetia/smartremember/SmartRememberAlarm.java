package com.talvetia.smartremember;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One reminder row of the provider, read from a cursor over ALARM_QUERY_COLUMNS.
 */
public class SmartRememberAlarm {

    public static class Columns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.talvetia.smartremember/allarmi");

        /**
         * SmartRememberService reads the hour at index 1, the minutes at 2 and the message at 10.
         */
        public static final String[] ALARM_QUERY_COLUMNS = {"_id", "hour", "minutes", "daysofweek",
                "alarmtime", "enabled", "gruppo", "conferma", "attesa", "tipo", "message", "unasolavolta"};

        /**
         * One row whose column 0 is the highest group in use.
         */
        public static final String[] ALARM_GRUPPO_COLUMNS = {"max(gruppo)"};
    }

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    public long time;
    public String label;
    public int gruppo;
    public int conferma;
    public int attesa;
    public int unasolavolta;

    public SmartRememberAlarm(Cursor c) {
        id = c.getInt(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = new DaysOfWeek(c.getInt(3));
        time = c.getLong(4);
        enabled = c.getInt(5) == 1;
        gruppo = c.getInt(6);
        conferma = c.getInt(7);
        attesa = c.getInt(8);
        label = c.getString(10);
        unasolavolta = c.getInt(11);
    }

    /**
     * The days a reminder repeats on, one bit a day: bit 0 is Monday and bit 6 is Sunday.
     */
    public static class DaysOfWeek {
        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public void set(DaysOfWeek dow) {
            mDays = dow.mDays;
        }

        public int getCoded() {
            return mDays;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        /**
         * Days to add to c to reach the next set day: 0 when c's own day is set, -1 when none is.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int day = 0;
            while ((mDays & (1 << ((today + day) % 7))) == 0) {
                day++;
            }
            return day;
        }

        /**
         * Short localized day names from Monday on, or the every-day text when all seven are set.
         */
        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return "";
            }
            if (mDays == 0x7f) {
                return context.getString(R.string.every_day);
            }
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder ret = new StringBuilder();
            for (int day = 0; day < 7; day++) {
                if ((mDays & (1 << day)) != 0) {
                    if (ret.length() > 0) {
                        ret.append(", ");
                    }
                    // Calendar numbers Sunday 1 to Saturday 7; Monday, day 0 here, is 2.
                    ret.append(names[(day + 1) % 7 + 1]);
                }
            }
            return ret.toString();
        }
    }
}
