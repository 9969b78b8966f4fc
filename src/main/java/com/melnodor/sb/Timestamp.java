/*
 * Holds a point in time as milliseconds since the epoch. It parses text in a fixed pattern, with
 * or without milliseconds, and always prints with milliseconds.
 */
package com.melnodor.sb;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time, written {@code yyyy-MM-dd HH:mm:ss} with optional milliseconds.
 */
public class Timestamp {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final long millis;

    public Timestamp(Date date) {
        this.millis = date.getTime();
    }

    public static Timestamp fromString(String text) throws StreamBaseException {
        // Any text containing a dot is parsed with the millisecond pattern. Text without a dot
        // uses the seconds-only pattern.
        SimpleDateFormat format = new SimpleDateFormat(text.indexOf('.') >= 0 ? FORMAT + ".SSS" : FORMAT);
        // Non-lenient parsing rejects out-of-range values, such as month 13, instead of rolling
        // them over.
        format.setLenient(false);
        try {
            return new Timestamp(format.parse(text));
        } catch (ParseException e) {
            throw new StreamBaseException("Cannot parse timestamp \"" + text + "\"", e);
        }
    }

    /** The time in milliseconds since the epoch. */
    public long toMsecs() {
        return millis;
    }

    @Override
    public String toString() {
        // Milliseconds are always printed, so a value parsed without them prints with .000.
        return new SimpleDateFormat(FORMAT + ".SSS").format(new Date(millis));
    }
}
