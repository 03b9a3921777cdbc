/*
 * Checks that the launcher's first start on an NFC phone, before the user agrees, ends on the
 * terms screen.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertTrue;

import com.ixvano.android.ictrw.activity.TermsAndConditionsActivity;

import org.junit.Test;

public class StartAppTest extends AppTest {

    /** Job 1: the launcher's first start, not yet agreed, ends on the terms screen. */
    @Test
    public void firstStartShowsTheTerms() {
        nfcPhone();
        assertTrue(launch() instanceof TermsAndConditionsActivity);
    }
}
