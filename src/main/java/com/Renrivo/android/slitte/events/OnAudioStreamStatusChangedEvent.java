package com.Renrivo.android.slitte.events;

/**
 * Whether the audio stream plays. Produced by the stream service, so a new subscriber gets the
 * current state at once.
 */
public class OnAudioStreamStatusChangedEvent
{

	public OnAudioStreamStatusChangedEvent(boolean _bIsPlaying)
	{
		m_bIsPlaying = _bIsPlaying;
	}

	/**
	 * @return true while the stream plays
	 */
	public boolean isIsPlaying()
	{
		return m_bIsPlaying;
	}

	private final boolean m_bIsPlaying;

}
