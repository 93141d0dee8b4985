package com.Renrivo.android.slitte.data.model;

import java.io.Serializable;

/**
 * An image of a news entry: its URL and size. Serializable, because News parcels its image list
 * with writeList. Two images are equal when URL and size are equal.
 */
public class NewsImage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int m_iWidth = 0;
	private int m_iHeight = 0;
	private String m_strURL = null;

	public NewsImage(int _iWidth, int _iHeight, String _strURL)
	{
		m_iWidth = _iWidth;
		m_iHeight = _iHeight;
		m_strURL = _strURL;
	}

	public int getWidth()
	{
		return m_iWidth;
	}

	public int getHeight()
	{
		return m_iHeight;
	}

	public String getURL()
	{
		return m_strURL;
	}

	@Override
	public boolean equals(Object _object)
	{
		if (!(_object instanceof NewsImage))
		{
			return false;
		}
		NewsImage image = (NewsImage) _object;
		return m_iWidth == image.m_iWidth && m_iHeight == image.m_iHeight
				&& (m_strURL == null ? image.m_strURL == null : m_strURL.equals(image.m_strURL));
	}

	@Override
	public int hashCode()
	{
		return (m_strURL == null ? 0 : m_strURL.hashCode()) * 31 * 31 + m_iWidth * 31 + m_iHeight;
	}
}
