/*
 * Stand-in for the Osaifu-Keitai chip's FeliCa service library (com.felicanetworks.mfc), not the
 * vendor's class: a plain replacement written from this app's calls so that the code runs without
 * the chip.
 */
package com.felicanetworks.mfc;

/**
 * Push that starts the receiving phone's browser at a URL.
 */
public class PushStartBrowserSegment extends PushSegment {

    private final String url;
    private final String browserParam;

    /**
     * @param url URL to open
     * @param browserParam extra start value for the browser, may be null
     */
    public PushStartBrowserSegment(final String url, final String browserParam) {
        this.url = url;
        this.browserParam = browserParam;
    }
}
