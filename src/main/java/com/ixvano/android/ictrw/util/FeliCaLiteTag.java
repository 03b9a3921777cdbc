/*
 * Reads and writes a FeliCa Lite tag's memory block by block over NfcF, to switch its NDEF flag
 * and to store an NDEF message. Each public method first resolves the IDm, then connects, runs its
 * block commands and closes in a finally, so no connection outlives one call. Every command goes
 * through transceive, which builds the one-block frame and checks the answer's code and status.
 * readBlock then takes the 16 data bytes out of the answer. One instance can serve several calls
 * in turn, since each call reconnects.
 */
package com.ixvano.android.ictrw.util;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.util.Log;

import java.io.IOException;

/**
 * FeliCa Lite tag written as an NFC Forum Type 3 Tag over NfcF: block 0 holds the attribute
 * information, blocks 1 to 13 the NDEF message, and the memory configuration block (MC, 0x88)
 * holds the NDEF support flag. Every exchange that fails throws IOException.
 */
public class FeliCaLiteTag {
    private static final String TAG = FeliCaLiteTag.class.getSimpleName();

    /** Command : Read Without Encryption */
    private static final byte CMD_READ = 0x06;
    /** Command : Write Without Encryption */
    private static final byte CMD_WRITE = 0x08;
    /** Service code : read only, little endian */
    private static final byte[] SERVICE_READ = {0x0B, 0x00};
    /** Service code : read/write, little endian */
    private static final byte[] SERVICE_WRITE = {0x09, 0x00};
    /** Block size */
    private static final int BLOCK_SIZE = 16;
    /** Block : attribute information */
    private static final int BLOCK_ATTRIBUTE = 0x00;
    /** Block : memory configuration */
    private static final int BLOCK_MC = 0x88;
    /** MC : byte of the NDEF flag (SYS_OP; bit 0 on : NDEF supported, system code 12FC) */
    private static final int MC_SYS_OP = 3;
    /** MC : byte that is 0xFF while the MC block is writable (MC_ALL) */
    private static final int MC_ALL = 2;
    /** Attribute : version 1.0 */
    private static final byte ATTR_VERSION = 0x10;
    /** Attribute : blocks read at once (Nbr) */
    private static final byte ATTR_NBR = 4;
    /** Attribute : blocks written at once (Nbw) */
    private static final byte ATTR_NBW = 1;
    /** Attribute : blocks for NDEF (Nmaxb), S_PAD1 to S_PAD13 */
    private static final int ATTR_NMAXB = 13;
    /** Attribute : WriteF, writing in progress */
    private static final byte ATTR_WRITING = 0x0F;

    /**
     * Null when the tag has no NfcF technology; getIdm checks this before any exchange.
     */
    private NfcF nfcF;

    public FeliCaLiteTag(final Tag tag) {
        nfcF = NfcF.get(tag);
    }

    /**
     * Turn the NDEF support on or off in the MC block. Nothing is written when it is set already.
     * @param idm IDm, or null for the tag's ID
     * @param enable true : NDEF supported
     * @throws IOException failed exchange, or the MC block is read-only
     */
    public void applyNdefFlag(final byte[] idm, final boolean enable) throws IOException {
        final byte[] id = getIdm(idm);
        try {
            connect();
            // The MC block is read whole and written back whole, so only the flag bit changes and
            // the other 15 bytes keep their values.
            final byte[] mc = readBlock(id, BLOCK_MC);
            final boolean enabled = (mc[MC_SYS_OP] & 0x01) != 0;
            if (enabled == enable) {
                return;
            }
            // Checked only when a change is needed, so a read-only tag whose flag already matches
            // still returns quietly.
            if ((mc[MC_ALL] & 0xFF) != 0xFF) {
                throw new IOException("Memory configuration is read-only.");
            }
            // Only bit 0 changes, e.g. 0x00 with enable gives 0x01, and 0x03 without it gives
            // 0x02.
            mc[MC_SYS_OP] = (byte) (enable ? mc[MC_SYS_OP] | 0x01 : mc[MC_SYS_OP] & ~0x01);
            writeBlock(id, BLOCK_MC, mc);
        } finally {
            close();
        }
    }

    /**
     * Write the NDEF message: the attribute block marked as writing, the message blocks, then the
     * attribute block with the message length.
     * @param idm IDm, or null for the tag's ID
     * @param message NDEF message
     * @param readOnly true : the attribute block's RW flag says read-only
     * @throws IOException failed exchange, or the message does not fit
     */
    public void writeNdefMessage(final byte[] idm, final NdefMessage message, final boolean readOnly) throws IOException {
        final byte[] id = getIdm(idm);
        final byte[] ndef = message.toByteArray();
        // Rounds up to whole blocks: 20 bytes need (20 + 15) / 16 = 2 blocks, and at most 13
        // blocks, 208 bytes, fit.
        final int blocks = (ndef.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        if (ATTR_NMAXB < blocks) {
            throw new IOException("NDEF message is " + ndef.length + " bytes, tag holds " + ATTR_NMAXB * BLOCK_SIZE + ".");
        }
        try {
            connect();
            // Written first with length 0 and WriteF on, so a write cut off midway leaves the tag
            // flagged as being written instead of showing half a message.
            writeBlock(id, BLOCK_ATTRIBUTE, createAttribute(0, ATTR_WRITING, true));
            for (int i = 0; i < blocks; i++) {
                final byte[] data = new byte[BLOCK_SIZE];
                // The last block is padded with zeros: for 20 bytes, block 2 gets bytes 16 to 19
                // followed by 12 zeros.
                System.arraycopy(ndef, i * BLOCK_SIZE, data, 0, Math.min(BLOCK_SIZE, ndef.length - i * BLOCK_SIZE));
                writeBlock(id, BLOCK_ATTRIBUTE + 1 + i, data);
            }
            // The last step writes the real length, clears WriteF and sets the RW flag from
            // readOnly.
            writeBlock(id, BLOCK_ATTRIBUTE, createAttribute(ndef.length, (byte) 0x00, !readOnly));
        } finally {
            close();
        }
    }

    /**
     * Attribute information block: Ver, Nbr, Nbw, Nmaxb (2), unused (4), WriteF, RWFlag, Ln (3),
     * checksum (2, sum of the 14 bytes before it).
     */
    private static byte[] createAttribute(final int length, final byte writeF, final boolean writable) {
        final byte[] attr = new byte[BLOCK_SIZE];
        attr[0] = ATTR_VERSION;
        attr[1] = ATTR_NBR;
        attr[2] = ATTR_NBW;
        attr[3] = (byte) (ATTR_NMAXB >> 8);
        attr[4] = (byte) ATTR_NMAXB;
        attr[9] = writeF;
        attr[10] = (byte) (writable ? 0x01 : 0x00);
        // Ln takes 3 bytes, high byte first, so a length of 20 gives 00 00 14.
        attr[11] = (byte) (length >> 16);
        attr[12] = (byte) (length >> 8);
        attr[13] = (byte) length;
        int sum = 0;
        for (int i = 0; i < 14; i++) {
            sum += attr[i] & 0xFF;
        }
        // Example: for 20 bytes, writable and not writing, the sum is 16 + 4 + 1 + 13 + 1 + 20 =
        // 55, stored as 00 37.
        attr[14] = (byte) (sum >> 8);
        attr[15] = (byte) sum;
        return attr;
    }

    private byte[] getIdm(final byte[] idm) throws IOException {
        if (nfcF == null) {
            throw new IOException("Tag is not NfcF.");
        }
        // The IDm fills bytes 2 to 9 of every command, so anything but 8 bytes is refused here.
        final byte[] id = idm != null ? idm : nfcF.getTag().getId();
        if (id == null || id.length != 8) {
            throw new IOException("IDm is not 8 bytes.");
        }
        return id;
    }

    private void connect() throws IOException {
        // Reuses an open connection instead of connecting twice.
        if (!nfcF.isConnected()) {
            nfcF.connect();
        }
    }

    private void close() {
        try {
            // Errors on close are only logged, so they never replace the exception that the
            // caller's finally block is unwinding.
            nfcF.close();
        } catch (IOException e) {
            Log.w(TAG, "## " + e.getMessage());
        }
    }

    /**
     * Read Without Encryption of one block
     * @return block data
     */
    private byte[] readBlock(final byte[] idm, final int block) throws IOException {
        final byte[] res = transceive(idm, CMD_READ, SERVICE_READ, block, null);
        // Byte 12 of the answer counts the blocks returned and must be 1, and the data starts at
        // byte 13, so the answer needs at least 29 bytes.
        if (res.length < 13 + BLOCK_SIZE || res[12] != 1) {
            throw new IOException("Read of block " + block + " returned no data.");
        }
        final byte[] data = new byte[BLOCK_SIZE];
        System.arraycopy(res, 13, data, 0, BLOCK_SIZE);
        return data;
    }

    /**
     * Write Without Encryption of one block
     */
    private void writeBlock(final byte[] idm, final int block, final byte[] data) throws IOException {
        transceive(idm, CMD_WRITE, SERVICE_WRITE, block, data);
    }

    /**
     * Sends a command for one block of one service: LEN, CMD, IDm (8), 1, service code (2), 1,
     * block list element (0x80, block), data. The answer must be CMD + 1 with both status flags 0.
     * @return the answer, from its length byte
     */
    private byte[] transceive(final byte[] idm, final byte cmd, final byte[] service, final int block, final byte[] data) throws IOException {
        // A read command is 16 bytes and a one-block write is 32; the first byte repeats that
        // length.
        final int length = 16 + (data != null ? data.length : 0);
        final byte[] req = new byte[length];
        req[0] = (byte) length;
        req[1] = cmd;
        System.arraycopy(idm, 0, req, 2, 8);
        req[10] = 1;
        req[11] = service[0];
        req[12] = service[1];
        req[13] = 1;
        req[14] = (byte) 0x80;
        req[15] = (byte) block;
        if (data != null) {
            System.arraycopy(data, 0, req, 16, data.length);
        }
        final byte[] res = nfcF.transceive(req);
        // Reading bytes 10 and 11 below needs at least 12 bytes, and the answer code must be the
        // command plus one, e.g. 0x07 for a read and 0x09 for a write.
        if (res == null || res.length < 12 || res[1] != cmd + 1) {
            throw new IOException("No answer to command " + cmd + " for block " + block + ".");
        }
        if (res[10] != 0 || res[11] != 0) {
            throw new IOException("Command " + cmd + " for block " + block + " failed. status=" + res[10] + "," + res[11]);
        }
        return res;
    }
}
