package com.Renrivo.android.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.Renrivo.android.helpers.Logger;

/**
 * Reads the tag id from nfc intents.
 */
public class NFCReader {
	/** hex char table for bin */
	private static final byte HEX_CHAR_TABLE[] =
	{(byte) '0', (byte) '1', (byte) '2', (byte) '3',
		(byte) '4', (byte) '5', (byte) '6', (byte) '7',
		(byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
		(byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'};

	/**
	 * converts raw data to String
	 *
	 * @param _raw
	 * @param _length
	 * @return hex String
	 */
	private static String getHexString(byte[] _raw, int _length) {
		// Two uppercase hex chars per byte, e.g. {0x0A, 0xFF} gives "0AFF".
		byte[] hex = new byte[2 * _length];
		int index = 0;
		int pos = 0;

		for (byte b : _raw) {
			// Stops after _length bytes. If _raw is shorter, the remaining slots stay zero chars
			// in the result.
			if (pos >= _length) break;

			pos++;
			// The mask stops sign extension, keeping v in 0..255 so both indexes stay within
			// 0..15.
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}

		return new String(hex);
	}

	/**
	 * returns nfc-data if there are any - else returns null
	 *
	 * @param _intent
	 * @return String
	 */
	public String getDataFromIntent(Intent _intent) {
		Logger.enter();

		byte[] baTagId = null;
		String strUserID = null;

		// Only tech and tag discovery intents are read; any other action returns null.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(_intent.getAction()) ||
				NfcAdapter.ACTION_TAG_DISCOVERED.equals(_intent.getAction())) {

			// get id-tag
			baTagId = _intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

			if (baTagId != null) {
				strUserID = getHexString(baTagId, baTagId.length);
			}
		}

		return strUserID;
	}
}
