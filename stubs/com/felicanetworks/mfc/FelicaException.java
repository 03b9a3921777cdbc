/*
 * Stand-in for the Osaifu-Keitai chip's FeliCa service library (com.felicanetworks.mfc), not the
 * vendor's class: a plain replacement written from this app's calls so that the code runs without
 * the chip.
 */
package com.felicanetworks.mfc;

/**
 * Checked error of the chip, told apart by its ID and type, e.g. (8, 55) locked, (8, 31) not
 * initialised, (3, 7) push not taken yet.
 */
public class FelicaException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final int type;

    public FelicaException(final int id, final int type) {
        super("FeliCa error id=" + id + ", type=" + type);
        this.id = id;
        this.type = type;
    }

    public int getID() {
        return id;
    }

    public int getType() {
        return type;
    }
}
