/*
 * Stand-in for the Osaifu-Keitai chip's FeliCa service library (com.felicanetworks.mfc), not the
 * vendor's class: a plain replacement written from this app's calls so that the code runs without
 * the chip.
 */
package com.felicanetworks.mfc;

/**
 * Push that starts the receiving phone's mailer with a new mail.
 */
public class PushStartMailerSegment extends PushSegment {

    private final String[] to;
    private final String[] cc;
    private final String subject;
    private final String body;
    private final String mailerParam;

    /**
     * @param to addresses
     * @param cc copy addresses, may be null
     * @param subject subject
     * @param body body, may be null
     * @param mailerParam extra start value for the mailer, may be null
     */
    public PushStartMailerSegment(final String[] to, final String[] cc, final String subject, final String body, final String mailerParam) {
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.body = body;
        this.mailerParam = mailerParam;
    }
}
