/*
 * Splits one line into fields with a character-by-character loop whose only state is whether it is
 * inside quotes.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated lines.
 */
public final class CSV {
    /** A delimiter and a quote character. */
    public static final class Format {
        private final char delimiter;
        private final char quote;

        public Format(char delimiter, char quote) {
            this.delimiter = delimiter;
            this.quote = quote;
        }
    }

    public static final Format DEFAULT_FORMAT = new Format(',', '"');

    private CSV() {
    }

    /** Splits one line into fields; a quoted field may hold delimiters, and a doubled quote stands for one. */
    public static String[] readCSVLine(String line, Format format) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // A quote outside quotes opens a quoted part even in mid-field, so a"b"c reads as abc.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c != format.quote) {
                    field.append(c);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == format.quote) {
                    field.append(c);
                    i++;
                } else {
                    // A single quote closes the quoted part. The characters that follow join the
                    // same field until a delimiter.
                    quoted = false;
                }
            } else if (c == format.quote) {
                quoted = true;
            } else if (c == format.delimiter) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is added after the loop, so an empty line gives one empty field and "a,"
        // gives "a" and "". An unclosed quote runs to the end of the line.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
