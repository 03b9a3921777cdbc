/*
 * Stand-in for the FeliCa tag-reader library (com.sony.nfc), not the vendor's class: a plain
 * replacement written from this app's calls so that the code runs without the device library.
 */
package com.sony.nfc;

import com.sony.nfc.err.NfcTagException;
import com.sony.nfc.err.NfcTagInvalidDataException;

/**
 * A FeliCa Type 3 tag with NDEF data, backed by the stand-in's tag memory (see NfcTagManager).
 */
public class NdefType3Tag extends NfcTag {

	NdefType3Tag(final byte[] id) {
		super(id);
	}

	/** The NDEF bytes last written to this tag, null for a blank tag. */
	public byte[] getNdefData() {
		return NfcTagManager.getTagData(getId());
	}

	/**
	 * Writes NDEF bytes to the tag.
	 * @param data NDEF bytes
	 * @param readOnly true makes this the tag's last write
	 * @param ignoreCheckIdm accepted; the stand-in checks no IDm
	 * @throws NfcTagInvalidDataException no data to write
	 * @throws NfcTagException (NfcTagPermissionException) the tag was written read-only
	 */
	public void writeNdefData(final byte[] data, final boolean readOnly, final boolean ignoreCheckIdm) throws NfcTagException {
		if (data == null || data.length == 0) {
			throw new NfcTagInvalidDataException("no NDEF data to write");
		}
		NfcTagManager.writeTag(getId(), data, readOnly);
	}

	/**
	 * Writes blocks of a service. Accepted; the stand-in keeps only the NDEF data.
	 * @param serviceCodes service code list
	 * @param blockCount number of blocks
	 * @param blockList block list elements
	 * @param blockData the blocks' bytes
	 */
	public void update(final int[] serviceCodes, final int blockCount, final byte[] blockList, final byte[] blockData) throws NfcTagException {
	}

	/**
	 * Formats the tag for NDEF. Accepted; the stand-in's tags take NDEF data as they are.
	 * @param readBlocks blocks read at once
	 * @param writeBlocks blocks written at once
	 * @param dataBlocks blocks for NDEF data
	 */
	public void issue(final int readBlocks, final int writeBlocks, final int dataBlocks) throws NfcTagException {
	}
}
