package com.Renrivo.android.slitte.events;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * A page opened the file chooser: the callback that takes the chosen file and the URI that a
 * camera picture is written to.
 */
public class OnFileChooserEvent
{

	public OnFileChooserEvent(ValueCallback<Uri> _uploadMessage, Uri _imageUri)
	{
		m_uploadMessage = _uploadMessage;
		m_imageUri = _imageUri;
	}

	/**
	 * @return the callback that takes the chosen file's URI
	 */
	public ValueCallback<Uri> getUploadMessage()
	{
		return m_uploadMessage;
	}

	/**
	 * @return the URI that a camera picture is written to
	 */
	public Uri getImageUri()
	{
		return m_imageUri;
	}

	private final ValueCallback<Uri> m_uploadMessage;
	private final Uri m_imageUri;

}
