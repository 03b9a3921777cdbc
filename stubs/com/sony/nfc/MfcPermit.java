/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

/**
 * The permits that let a detector use the Osaifu-Keitai chip's reader. Held as given.
 */
public class MfcPermit {

	private final Class<? extends NfcTagDetector> detector;
	private final String[] permits;

	public MfcPermit(final Class<? extends NfcTagDetector> detector, final String[] permits) {
		this.detector = detector;
		this.permits = permits;
	}
}
