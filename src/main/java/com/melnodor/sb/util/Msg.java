package com.melnodor.sb.util;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message formatting (java.text.MessageFormat) and logging.
 */
public final class Msg {
    private static final Logger LOGGER = LoggerFactory.getLogger(Msg.class);

    private Msg() {
    }

    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    /** A message without arguments is logged as it is, not read as a pattern. */
    private static String text(String pattern, Object... args) {
        return args == null || args.length == 0 ? pattern : format(pattern, args);
    }

    public static void debug(String pattern, Object... args) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(text(pattern, args));
        }
    }

    public static void debug(Throwable t) {
        LOGGER.debug(String.valueOf(t), t);
    }

    /** Logs at the finer level. */
    public static void debug2(String pattern, Object... args) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(text(pattern, args));
        }
    }

    public static void error(String pattern, Object... args) {
        LOGGER.error(text(pattern, args));
    }
}
