/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

/**
 * Looks for Type 3 tags holding NDEF data; a manager reports NdefType3Tag only with it.
 */
public class NdefType3TagDetector extends NfcTagDetector {
}
