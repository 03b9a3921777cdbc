/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.sony.nfc.err.NfcTagException;

/**
 * The library on Android NFC: tags come from the NFC intents and are read with readTag. The
 * Android Tag is taken as a FeliCa Type 3 tag whose data is the stand-in's tag memory under the
 * Tag's ID.
 */
public class AndroidNfcTagManager extends NfcTagManager {

	/**
	 * @throws NfcTagException the phone has no NfcAdapter
	 */
	public AndroidNfcTagManager(final Activity activity) throws NfcTagException {
		if (NfcAdapter.getDefaultAdapter(activity) == null) {
			throw new NfcTagException("no NFC adapter");
		}
	}

	/**
	 * Reads the tag, a FeliCa one: tagDetected then dataRead with an NdefType3Tag (see
	 * NfcTagManager), on the main looper.
	 */
	public void readTag(final Tag tag, final NfcTagDetector[] detectors, final NfcTagListener listener) throws NfcTagException {
		report(tag.getId(), detectors, listener);
	}
}
