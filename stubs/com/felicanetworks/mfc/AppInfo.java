/*
 * Stand-in for the Osaifu-Keitai chip's FeliCa service library (com.felicanetworks.mfc), not the
 * vendor's class: a plain replacement written from this app's calls so that the code runs without
 * the chip.
 */
package com.felicanetworks.mfc;

/**
 * Another app that holds the chip, given with FelicaEventListener#errorOccurred. The stand-in's
 * chip is held by no other app, so none is made.
 */
public class AppInfo {
}
