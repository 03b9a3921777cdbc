/*
 * Stand-in for the FeliCa tag-reader library's exception (com.sony.nfc.err), not the vendor's
 * class: written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc.err;

/**
 * Thrown or reported when the RF is busy.
 */
public class NfcTagRfBusyException extends NfcTagException {

	private static final long serialVersionUID = 1L;

	public NfcTagRfBusyException(final String message) {
		super(message);
	}
}
