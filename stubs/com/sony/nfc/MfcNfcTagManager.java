/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sony.nfc.err.NfcTagException;

/**
 * The library on the Osaifu-Keitai chip's reader. Only a phone with the Mobile FeliCa settings
 * app (package com.felicanetworks.mfs) has one. A run or test holds a tag to the reader with
 * holdTag; the running detection then reports it like any tag (see NfcTagManager).
 */
public class MfcNfcTagManager extends NfcTagManager {

	private static final String MFS_PACKAGE = "com.felicanetworks.mfs";

	/** The manager whose detection the reader serves */
	private static MfcNfcTagManager reader;

	/** Stop after the first tag */
	private boolean once;

	/**
	 * @param context context to look the chip up with
	 * @param permits the detectors' permits, held as given
	 * @param mode accepted as given
	 * @throws NfcTagException the phone has no Osaifu-Keitai chip
	 */
	public MfcNfcTagManager(final Context context, final MfcPermit[] permits, final int mode) throws NfcTagException {
		try {
			context.getPackageManager().getPackageInfo(MFS_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new NfcTagException("no Osaifu-Keitai chip");
		}
	}

	@Override
	public void startDetect(final NfcTagDetector[] detectors, final NfcTagListener listener) throws NfcTagException {
		startDetect(detectors, listener, false);
	}

	/**
	 * Starts detection on the reader: started(), then each tag held to it.
	 * @param once true stops detection (stopped()) after the first tag
	 */
	public void startDetect(final NfcTagDetector[] detectors, final NfcTagListener listener, final boolean once) throws NfcTagException {
		synchronized (MfcNfcTagManager.class) {
			this.once = once;
			reader = this;
		}
		super.startDetect(detectors, listener);
	}

	/**
	 * Puts the tag into the tag memory and holds it to the reader.
	 * @param id tag ID (IDm, 8 bytes for FeliCa)
	 * @param ndef its NDEF bytes, null for a blank tag
	 * @return true when a running detection took the tag
	 */
	public static boolean holdTag(final byte[] id, final byte[] ndef) {
		putTag(id, ndef);
		final MfcNfcTagManager manager;
		synchronized (MfcNfcTagManager.class) {
			manager = reader;
		}
		if (manager == null || !manager.detected(id)) return false;
		if (manager.once) manager.stopDetect();
		return true;
	}
}
