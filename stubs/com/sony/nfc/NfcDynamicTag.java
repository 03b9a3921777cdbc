/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

/**
 * A FeliCa dynamic tag. The stand-in's managers report every tag as an NdefType3Tag, so none is
 * made.
 */
public class NfcDynamicTag extends NfcTag {

	NfcDynamicTag(final byte[] id) {
		super(id);
	}
}
