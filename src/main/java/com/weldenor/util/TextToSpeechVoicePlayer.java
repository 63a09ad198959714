/*
 * Speaks messages through Android's TextToSpeech engine, whose initialization is asynchronous and
 * is only logged in onInit; release shuts the engine down.
 */
package com.weldenor.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class TextToSpeechVoicePlayer implements IVoicePlayer, TextToSpeech.OnInitListener {


	private TextToSpeech mTts;

	public TextToSpeechVoicePlayer(Context context){
		mTts = new TextToSpeech(context, this);
	}

	public void playMessage(String textToSpeak) {
		// QUEUE_ADD appends each message after earlier ones instead of interrupting them.
		mTts.speak(textToSpeak,
				TextToSpeech.QUEUE_ADD,
				null);	
	}

	public void onInit(int status) 
	{
		if (status == TextToSpeech.SUCCESS) 
			Log.i("TextToSpeech", "Success");
		else  
			Log.i("TextToSpeech", "Failed");
	}

	public void release() {
		mTts.shutdown();
	}

}
