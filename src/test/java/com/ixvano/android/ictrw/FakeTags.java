/*
 * Builds android.nfc.Tag objects whose tag service is a FakeTag, so the app's calls through Ndef
 * or NfcF on such a tag land in the overrides below. Those overrides leave their effects in public
 * fields that the tests read back. ndefTag and feliCaTag differ only in the technology list, the
 * extras for each technology and the technology the tag starts connected to. An NDEF write is kept
 * in written and a lock in readOnly. FeliCa blocks live in the blocks map: a write replaces one
 * block and a read copies one block out.
 */
package com.ixvano.android.ictrw;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tags held to an NFC phone in a test: android.nfc.Tag objects served by the test's own tag
 * service (INfcTag), which keeps what the app writes. Robolectric's tag technologies connect
 * without asking the service, so each tag starts connected to the technology the app uses on it.
 */
public final class FakeTags {

    /** Technology codes of android.nfc.tech.TagTechnology */
    private static final int NFC_A = 1, NFC_F = 4, NDEF = 6;

    private FakeTags() {}

    /** A writable NFC Forum Type 2 tag (NfcA, Ndef) holding up to maxSize NDEF bytes. */
    public static FakeTag ndefTag(byte[] id, int maxSize) {
        // The Bundle keys are the ones the platform's NfcA and Ndef classes read from a tag's
        // extras, and the extras array must stay in the same order as the technology array.
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", maxSize);
        ndef.putInt("ndefcardstate", 2); // NDEF_MODE_READ_WRITE
        ndef.putInt("ndeftype", 2);      // TYPE_2
        // The tag starts connected to Ndef because that is the technology the app writes through
        // on this tag.
        return new FakeTag(id, new int[] {NFC_A, NDEF}, new Bundle[] {nfcA, ndef}, NDEF);
    }

    /** A FeliCa tag (NfcF only), answering Read / Write Without Encryption like a FeliCa Lite. */
    public static FakeTag feliCaTag(byte[] id) {
        Bundle nfcF = new Bundle();
        nfcF.putByteArray("systemcode", new byte[] {(byte) 0x88, (byte) 0xB4});
        nfcF.putByteArray("pmm", new byte[8]);
        // Only NfcF is listed, so the app can reach this tag only through transceive.
        return new FakeTag(id, new int[] {NFC_F}, new Bundle[] {nfcF}, NFC_F);
    }

    /** A tag and its service. */
    public static class FakeTag extends INfcTag.Default {

        public final Tag tag;

        /** NDEF message written through Ndef, null before */
        public NdefMessage written;

        /** Made read-only through Ndef */
        public boolean readOnly;

        /** FeliCa Lite blocks by number, 16 bytes each; the memory configuration block (0x88) is writable */
        public final Map<Integer, byte[]> blocks = new TreeMap<>();

        FakeTag(byte[] id, int[] techs, Bundle[] extras, int connected) {
            // Passing this object as the tag's service sends every tag call to the overrides
            // below.
            tag = new Tag(id, techs, extras, 1, 0, this);
            tag.setConnectedTechnology(connected);
            // Block 0x88 is seeded with byte 2 set to 0xFF and byte 3 left zero, so a test can
            // later see whether the app set bit 0 of byte 3.
            byte[] mc = new byte[16];
            mc[2] = (byte) 0xFF;
            blocks.put(0x88, mc);
        }

        /** The intent the phone hands to a foreground dispatch when this tag is touched. */
        public Intent discovered() {
            // Carries the tag and its ID the way a discovery intent does, ready to be sent through
            // the app's foreground-dispatch PendingIntent.
            return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, tag)
                    .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        }

        @Override
        public boolean isTagUpToDate(long cookie) {
            // Every cookie counts as current, whatever the tag was built with.
            return true;
        }

        @Override
        public boolean isNdef(int handle) {
            return true;
        }

        @Override
        public int ndefWrite(int handle, NdefMessage msg) {
            // A write after ndefMakeReadOnly fails with -1 and leaves written as it was; 0 reports
            // success.
            if (readOnly) return -1;
            written = msg;
            return 0;
        }

        @Override
        public boolean canMakeReadOnly(int ndefType) {
            return true;
        }

        @Override
        public int ndefMakeReadOnly(int handle) {
            // Locking always succeeds and only sets the flag that ndefWrite checks.
            readOnly = true;
            return 0;
        }

        /** FeliCa: LEN, command, IDm (8), one service, one block (0x80, number), 16 data bytes for a write. */
        @Override
        public TransceiveResult transceive(int handle, byte[] cmd, boolean raw) {
            // A command shorter than 16 bytes has no block number at cmd[15], and one whose IDm
            // differs from the tag's ID is meant for another card, so both fail.
            if (cmd.length < 16 || !Arrays.equals(Arrays.copyOfRange(cmd, 2, 10), tag.getId())) {
                return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
            }
            // Masking keeps block numbers above 0x7F, such as 0x88, positive.
            int block = cmd[15] & 0xFF;
            byte[] res;
            if (cmd[1] == 0x06) {
                // Command 0x06 reads one block, and a block never written reads as 16 zero bytes.
                byte[] data = blocks.containsKey(block) ? blocks.get(block) : new byte[16];
                res = new byte[29];
                // The 29-byte answer is LEN, response code, IDm, two bytes left zero, the block
                // count 1 at index 12 and the 16 data bytes from index 13.
                res[12] = 1;
                System.arraycopy(data, 0, res, 13, 16);
            } else if (cmd[1] == 0x08 && cmd.length == 32) {
                blocks.put(block, Arrays.copyOfRange(cmd, 16, 32));
                res = new byte[12];
            } else {
                return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
            }
            // Every answer starts with its own length and a response code one above the command
            // code (0x07 for a read, 0x09 for a write), followed by the tag's IDm.
            res[0] = (byte) res.length;
            res[1] = (byte) (cmd[1] + 1);
            System.arraycopy(tag.getId(), 0, res, 2, 8);
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, res);
        }
    }
}
