/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.os.Handler;
import android.os.Looper;

import com.sony.nfc.err.NfcTagAlreadyStartedException;
import com.sony.nfc.err.NfcTagException;
import com.sony.nfc.err.NfcTagPermissionException;
import com.sony.nfc.err.NfcTagUnknownTagException;

/**
 * Detection and reading of FeliCa Type 3 tags. The tags themselves live in the stand-in's static
 * memory: the NDEF bytes last written under each tag ID (none for a blank tag), and which IDs
 * were written read-only. putTag, getTagData and clearTags let a run or test set and read that
 * memory. Listener callbacks are posted to the main looper in the order they happen.
 */
public abstract class NfcTagManager {

	/** NDEF bytes by hex tag ID */
	private static final Map<String, byte[]> tagData = new HashMap<String, byte[]>();
	/** hex tag IDs written read-only */
	private static final Set<String> readOnlyTags = new HashSet<String>();

	private NfcTagDetector[] detectors;
	/** Set while detection runs */
	private NfcTagListener listener;

	/**
	 * Accepted. The stand-in reports a tag when it is held to the reader, so there is no polling
	 * to pace.
	 */
	public void setPollingInterval(final int interval) {
	}

	/** Accepted; the stand-in's tags answer at once. */
	public void setType3SelectTimeout(final int timeout) {
	}

	/**
	 * Starts detection: started() follows. A second start before stopDetect reports
	 * NfcTagAlreadyStartedException instead.
	 */
	public void startDetect(final NfcTagDetector[] detectors, final NfcTagListener listener) throws NfcTagException {
		synchronized (this) {
			if (this.listener != null) {
				post(new Runnable() {
					public void run() {
						listener.errorOccurred(new NfcTagAlreadyStartedException("detection is already started"));
					}
				});
				return;
			}
			this.detectors = detectors;
			this.listener = listener;
		}
		post(new Runnable() {
			public void run() {
				listener.started();
			}
		});
	}

	/** Stops a running detection: stopped() follows. Without one, nothing happens. */
	public void stopDetect() {
		final NfcTagListener l;
		synchronized (this) {
			l = listener;
			listener = null;
			detectors = null;
		}
		if (l != null) {
			post(new Runnable() {
				public void run() {
					l.stopped();
				}
			});
		}
	}

	/**
	 * Hands a tag to the running detection.
	 * @return false when no detection runs
	 */
	boolean detected(final byte[] id) {
		final NfcTagListener l;
		final NfcTagDetector[] d;
		synchronized (this) {
			l = listener;
			d = detectors;
		}
		if (l == null) return false;
		report(id, d, l);
		return true;
	}

	/**
	 * Reports the Type 3 tag with this ID: tagDetected then dataRead with an NdefType3Tag when an
	 * NdefType3TagDetector is among the detectors, else NfcTagUnknownTagException.
	 */
	static void report(final byte[] id, final NfcTagDetector[] detectors, final NfcTagListener listener) {
		boolean known = false;
		if (detectors != null) {
			for (NfcTagDetector detector : detectors) {
				if (detector instanceof NdefType3TagDetector) known = true;
			}
		}
		if (!known) {
			post(new Runnable() {
				public void run() {
					listener.errorOccurred(new NfcTagUnknownTagException("no detector for a Type 3 tag"));
				}
			});
			return;
		}
		final NdefType3Tag tag = new NdefType3Tag(id);
		post(new Runnable() {
			public void run() {
				listener.tagDetected(tag);
			}
		});
		post(new Runnable() {
			public void run() {
				listener.dataRead(tag);
			}
		});
	}

	/** Runs r on the main looper, as the library's callbacks come. */
	static void post(final Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static String key(final byte[] id) {
		StringBuilder sb = new StringBuilder();
		for (byte b : id) sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	/**
	 * Puts a writable Type 3 tag into the memory under its ID.
	 * @param id tag ID (IDm, 8 bytes for FeliCa)
	 * @param ndef its NDEF bytes, null for a blank tag
	 */
	public static synchronized void putTag(final byte[] id, final byte[] ndef) {
		readOnlyTags.remove(key(id));
		if (ndef == null) {
			tagData.remove(key(id));
		} else {
			tagData.put(key(id), ndef.clone());
		}
	}

	/**
	 * The NDEF bytes the memory holds under this ID (those last written), null for a blank or
	 * unknown tag.
	 */
	public static synchronized byte[] getTagData(final byte[] id) {
		byte[] data = tagData.get(key(id));
		return (data == null)? null: data.clone();
	}

	/** Empties the memory. */
	public static synchronized void clearTags() {
		tagData.clear();
		readOnlyTags.clear();
	}

	/** Stores NDEF bytes under the ID, refused once the tag was written read-only. */
	static synchronized void writeTag(final byte[] id, final byte[] ndef, final boolean readOnly) throws NfcTagPermissionException {
		if (readOnlyTags.contains(key(id))) {
			throw new NfcTagPermissionException("the tag is read-only");
		}
		tagData.put(key(id), ndef.clone());
		if (readOnly) readOnlyTags.add(key(id));
	}
}
