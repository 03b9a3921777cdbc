/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

import com.sony.nfc.err.NfcTagException;

/**
 * Receives the results of a manager's detection and reads. The stand-in calls it on the main
 * looper, one callback at a time.
 */
public interface NfcTagListener {

	/** Detection has started. */
	void started();

	/** Detection has stopped. */
	void stopped();

	/** A tag has come to the reader. */
	void tagDetected(NfcTag tag);

	/** The tag's data has been read; dataRead follows tagDetected for the same tag. */
	void dataRead(NfcTag tag);

	/** Detection or a read failed. */
	void errorOccurred(NfcTagException e);
}
