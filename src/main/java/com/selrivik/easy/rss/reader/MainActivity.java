package com.selrivik.easy.rss.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/*Actividad principal de la app*/
public class MainActivity extends Activity {
	private Context context;
	private String syncMode;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
    	context = getApplicationContext();
    	// This is the file name PreferenceManager uses for default preferences (package name plus
    	// "_preferences"). It matches the values the settings screen writes.
    	SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", MODE_PRIVATE);
    	
    	/*Obtener modo de sincronización de las preferencias y establecer el alarm manager*/
		syncMode = prefs.getString("pref_syncMode", "auto");
		if (syncMode.equals("auto")){
			//Iniciar el alarm manager en el boot broadcast receiver.
            Intent alarmIntent = new Intent(ReaderBootstrap.ALARM_ACTION);
            // The broadcast is sent and the alarm is also set directly here.
            sendBroadcast(alarmIntent);
			ReaderBootstrap.setAlarm(context);
		}
		else
			ReaderBootstrap.clearAlarm(context);
		
		/*Arrancar la activity principal en función de las preferencias*/
		if (prefs.getString("pref_mainView", "channels").equals("channels")){
			Intent intentChannels = new Intent(this, ListChannels.class);
			intentChannels.putExtra("fromMain", true);
			startActivity(intentChannels);
			// finish removes this routing activity from the back stack, so Back does not return to
			// it.
			finish();
		}else{
			Intent intentNews = new Intent(this, ListNewsAllChannels.class);
			intentNews.putExtra("fromMain", true);
			startActivity(intentNews);
			finish();
		}

    }
      
}
