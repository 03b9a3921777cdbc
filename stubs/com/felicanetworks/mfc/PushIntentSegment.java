/*
 * Stand-in for the Osaifu-Keitai chip's FeliCa service library (com.felicanetworks.mfc), not the
 * vendor's class: a plain replacement written from this app's calls so that the code runs without
 * the chip.
 */
package com.felicanetworks.mfc;

import android.content.Intent;

/**
 * Push that starts the Intent on the receiving phone.
 */
public class PushIntentSegment extends PushSegment {

    private final Intent intent;

    public PushIntentSegment(final Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
