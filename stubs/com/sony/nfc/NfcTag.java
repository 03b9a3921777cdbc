/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

/**
 * A tag found by a manager.
 */
public abstract class NfcTag {

	private final byte[] id;

	NfcTag(final byte[] id) {
		this.id = id;
	}

	/** The tag's ID (IDm for FeliCa). */
	public byte[] getId() {
		return id;
	}
}
