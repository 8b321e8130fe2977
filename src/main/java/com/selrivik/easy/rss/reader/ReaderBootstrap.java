/*
 * Schedules, cancels and receives the repeating alarm that drives background feed updates.
 * setAlarm reads the interval in minutes from the shared preferences and registers a wake-up alarm
 * that broadcasts ALARM_ACTION. When that broadcast arrives, onReceive starts ReaderService unless
 * the service is already running. clearAlarm cancels the alarm by rebuilding a matching
 * PendingIntent, and restartAlarm runs both so that a changed interval takes effect.
 */
package com.selrivik.easy.rss.reader;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class ReaderBootstrap extends BroadcastReceiver {
    public static final String ALARM_ACTION = "com.selrivik.easy.rss.reader.ALARM_ACTION";
    /**
     * Held in milliseconds and replaced from the preference each time setAlarm runs.
     */
    private static long updateFreq = 10 * 60000L;
    
    private static final String TAG = "ReaderBootstrap";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action reach this receiver but do nothing.
        if (intent.getAction().equals(ALARM_ACTION)) {
        	MyLog.i(TAG, "Alarm fired -- start to perform the updates");
        	
        	boolean isReaderServiceRunning = isReaderServiceRunning(context);
        	if (isReaderServiceRunning) {
        		MyLog.i(TAG, "Reader Service running");
        	} else {
        		Intent i = new Intent(context, ReaderService.class);
        		context.getApplicationContext().startService(i);
        	}
        }
    }
    
    public static void setAlarm(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE);
		String updateFreqValue = prefs.getString("pref_updateFreq", "10");
		// The preference stores minutes as a string: "15" gives 15 * 60000 = 900000 ms. A value
		// that is not a number throws NumberFormatException.
		updateFreq = Long.parseLong(updateFreqValue)* 60000L;

    	AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        
        Intent alarmIntent = new Intent(ALARM_ACTION);

        // Request code 0 and an intent with the same action make this PendingIntent match the one
        // built in clearAlarm, which is what lets cancel find it. FLAG_UPDATE_CURRENT reuses an
        // existing PendingIntent.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The first alarm fires one interval from now on the elapsed-since-boot clock and wakes
        // the device; later alarms repeat at the same interval.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
        		SystemClock.elapsedRealtime() + updateFreq,
        		updateFreq, pIntent);
        
        MyLog.i(TAG, "setAlarm in "+updateFreq/60000L+" mins");
    }

    public static void clearAlarm(Context context) {
    	MyLog.i(TAG, "clearAlarm");
    	
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent alarmIntent = new Intent(ALARM_ACTION);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pIntent);
    }
    
    public static void restartAlarm(Context context) {
    	// The old schedule is dropped before the interval is read again and the alarm is set anew.
    	clearAlarm(context);
    	setAlarm(context);
    }
    
    private boolean isReaderServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name, so an alarm that fires during an update does not
        // start a second one.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ReaderService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
