/*
 * Stand-in for the FeliCa tag-reader library's exception (com.sony.nfc.err), not the vendor's
 * class: written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc.err;

/**
 * Checked error of the tag library. The more specific errors extend it.
 */
public class NfcTagException extends Exception {

	private static final long serialVersionUID = 1L;

	public NfcTagException(final String message) {
		super(message);
	}
}
