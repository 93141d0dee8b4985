package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.Renrivo.android.helpers.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads push messages aloud with the device's text-to-speech engine, in the device's language.
 * Messages that come before the engine is ready are kept and read once it is; if the engine fails
 * to start, they and all later ones are dropped.
 */
public class TextToSpeechManager implements TextToSpeech.OnInitListener
{
	private static TextToSpeechManager	m_instance			= null;

	private TextToSpeech				m_textToSpeech		= null;
	private boolean						m_bIsInitDone		= false;
	private boolean						m_bIsReady			= false;
	private ArrayList<String>			m_alPendingMessages	= new ArrayList<String>();

	private TextToSpeechManager(Context _context)
	{
		Logger.enter();
		m_textToSpeech = new TextToSpeech(_context, this);
	}

	/**
	 * @param _context an application context; the engine lives as long as the app
	 * @return the one instance, whose engine is started on first use
	 */
	public static synchronized TextToSpeechManager getInstance(Context _context)
	{
		Logger.enter();
		if (m_instance == null)
		{
			m_instance = new TextToSpeechManager(_context);
		}
		return m_instance;
	}

	@Override
	public synchronized void onInit(int _iStatus)
	{
		Logger.enter();
		m_bIsInitDone = true;
		if (_iStatus != TextToSpeech.SUCCESS)
		{
			Logger.e("TextToSpeech could not be started: " + _iStatus);
			m_alPendingMessages.clear();
			return;
		}

		m_textToSpeech.setLanguage(Locale.getDefault());
		m_bIsReady = true;

		for (String strMessage : m_alPendingMessages)
		{
			speak(strMessage);
		}
		m_alPendingMessages.clear();
	}

	/**
	 * Reads the message aloud after the ones already queued.
	 */
	public synchronized void speakMessage(String _strMessage)
	{
		Logger.enter();
		if (m_bIsReady)
		{
			speak(_strMessage);
		}
		else if (!m_bIsInitDone)
		{
			m_alPendingMessages.add(_strMessage);
		}
		else
		{
			Logger.w("TextToSpeech not available, message not read");
		}
	}

	private void speak(String _strMessage)
	{
		Logger.enter();
		m_textToSpeech.speak(_strMessage, TextToSpeech.QUEUE_ADD, null);
	}
}
