/*
 * Reads text aloud for an Activity through Android's TextToSpeech engine. speakAfterCheckingForTTS
 * speaks at once when an engine is already initialized; otherwise it launches the voice-data check
 * with request code 10. The Activity must pass that result to installOrSpeak, which then speaks
 * the stored text or opens the data install screen. Text is cut into chunks of at most 3000
 * characters, which are queued in order once the engine reports it is ready.
 */
package com.selrivik.easy.rss.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Html;

import java.util.ArrayList;
import java.util.Locale;

public class Speech {
	
	private static final String TAG = "Speech";
	
	private String text;
	private Activity activity;
	private TextToSpeech tts;
	
	/**
	 * Set only by installOrSpeak or setTTSinstalled; no speaking path reads it.
	 */
	private boolean isTTSinstalled = false;
	/**
	 * Becomes true after a successful onInit and is reset by stop. It decides whether the
	 * voice-data check is skipped.
	 */
	private boolean isTTSinitialized = false;
	
	private final float PITCH = 1.0f;
	private final float SPEED_RATE = 1.05f;

	private ArrayList<String> textArray;
	
	
	public Speech(Activity activity) {
		
		this.activity = activity;
		textArray = new ArrayList<String>();
	}

	public void speakAfterCheckingForTTS(String txt){
		// Kept so that installOrSpeak can speak it once the check result comes back.
		this.text = txt;
		if (isTTSinitialized) {
			speakWithoutCheckingForTTS(txt);
			MyLog.v(TAG, "Speech after checking "+this.text);
		} else {
			try {
			    Intent intent = new Intent();
			    intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
			    activity.startActivityForResult(intent, 10);
			    MyLog.i(TAG, "Abriendo check tts data");
			    
				} catch(ActivityNotFoundException activityNotFound) {
					MyLog.e(TAG, "Error en TSS");
				}
		}
	}
	
	public void speakWithoutCheckingForTTS(String txt)
	{
		// Fills text only when none is stored yet, so it never replaces text set by
		// speakAfterCheckingForTTS.
		if(this.text==null) {this.text=txt;}
		if(this.textArray == null) {this.textArray = new ArrayList<String>();}
		this.textArray.clear();
		
		splitText(txt);
		
		// The engine of an earlier text is released before a new one is made
		if (this.tts != null) {this.tts.shutdown();}
		// Speaking waits for onInit because the engine cannot be used before that callback.
		// QUEUE_ADD plays the chunks one after another, and each chunk is turned from HTML into
		// plain text first.
		this.tts = new TextToSpeech(activity,new OnInitListener() {
		       @Override
		       public void onInit(int status) {
		           if (status == TextToSpeech.SUCCESS) {
		        	   Locale loc=Locale.getDefault();
		        	   MyLog.i(TAG, "Locale "+loc.toString());
		               // A negative result means the default locale is unsupported, and US English
		               // is used instead.
		               if (tts.isLanguageAvailable(loc) >= 0) {
		            	   tts.setLanguage(loc);
		               } else {
		            	   tts.setLanguage(new Locale("en","US")); 
		               }
		               tts.setPitch(PITCH); 
		               tts.setSpeechRate(SPEED_RATE); 
		               isTTSinitialized = true;
		               for (String t : textArray) {
		            	   String plainText = Html.fromHtml(t).toString();	
		            	   tts.speak(plainText, TextToSpeech.QUEUE_ADD, null);
		            	   MyLog.v(TAG, "Speech without checking "+t);
		               }
		           }
		       }
		   });
	}
	
	public void installOrSpeak(int requestCode, int resultCode) {
		// 10 is the request code used when the check activity was started.
		if (requestCode == 10) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				isTTSinstalled = true;
				speakWithoutCheckingForTTS(text);
			} else {
				activity.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
			}
		}
	}

	public void stop(){
		if (tts !=null){
			tts.stop();
			tts.shutdown();
			// The engine is now shut down, so the next speakAfterCheckingForTTS runs the
			// voice-data check again.
			isTTSinitialized = false;
		}
	}

	public boolean isSpeaking(){  
		return tts !=null? tts.isSpeaking() : false;
	}

	public boolean isTTSinstalled() {
		return isTTSinstalled;
	}

	public void setTTSinstalled(boolean isInstalled) {
		this.isTTSinstalled = isInstalled;
	}
	
	/**
	 * Cuts text by length: 7000 characters give chunks of 3000, 3000 and 1000, appended to
	 * textArray in that order.
	 */
	private void splitText(String text) {
		if (text.length() >= 3000) {
			
			while (text.length() >= 3000) {
				MyLog.v(TAG, "Partiendo texto "+text.length()+" : "+text.substring(0,3000));
				this.textArray.add(text.substring(0,3000));
				text = text.substring(3000);
			}
			this.textArray.add(text);
			MyLog.v(TAG, "Añadiendo cola texto "+text.length()+" : "+text);
			
		} else {
			this.textArray.add(text);
			MyLog.v(TAG, "Añadiendo texto sin partir "+text.length()+" : "+text);
		}
	}
}
