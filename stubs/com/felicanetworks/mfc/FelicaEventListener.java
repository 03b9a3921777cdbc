/*
 * Stand-in for the Osaifu-Keitai chip's FeliCa service library (com.felicanetworks.mfc), not the
 * vendor's class: a plain replacement written from this app's calls so that the code runs without
 * the chip.
 */
package com.felicanetworks.mfc;

/**
 * Answers Felica#activateFelica.
 */
public interface FelicaEventListener {

    /** The chip is ready for use. */
    void finished();

    /**
     * Activation failed.
     * @param id error ID
     * @param msg message
     * @param otherAppInfo the other app holding the chip, if that is the cause
     */
    void errorOccurred(int id, String msg, AppInfo otherAppInfo);
}
