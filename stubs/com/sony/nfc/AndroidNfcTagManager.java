/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

import java.util.Arrays;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.sony.nfc.err.NfcTagException;
import com.sony.nfc.err.NfcTagUnknownTagException;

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
	 * Reads the tag: tagDetected then dataRead with an NdefType3Tag (see NfcTagManager), on the
	 * main looper. A Tag without NfcF is reported as NfcTagUnknownTagException.
	 * @throws NfcTagException no tag is given
	 */
	public void readTag(final Tag tag, final NfcTagDetector[] detectors, final NfcTagListener listener) throws NfcTagException {
		if (tag == null) {
			throw new NfcTagException("no tag");
		}
		if (!Arrays.asList(tag.getTechList()).contains(NfcF.class.getName())) {
			post(new Runnable() {
				public void run() {
					listener.errorOccurred(new NfcTagUnknownTagException("not a FeliCa tag"));
				}
			});
			return;
		}
		report(tag.getId(), detectors, listener);
	}
}
