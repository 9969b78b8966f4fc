package com.melnodor.sb.util;

import java.util.Arrays;
import java.util.List;

/**
 * Small string and array helpers.
 */
public final class Util {
    private Util() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static String[] toStrings(Object[] objects) {
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            strings[i] = String.valueOf(objects[i]);
        }
        return strings;
    }

    /** The constant of the enum with the given name, or dflt if there is none. */
    public static <T extends Enum<T>> T extractEnum(Class<T> enumClass, String name, T dflt) {
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return dflt;
    }

    /** Strips one trailing L or l, as in the long literal "10L". */
    public static String stripTrailingL(String s) {
        return s.endsWith("L") || s.endsWith("l") ? s.substring(0, s.length() - 1) : s;
    }

    /** Clears the list, then fills it with the dot-separated parts of s. */
    public static void splitAtDots(List<String> parts, String s) {
        parts.clear();
        parts.addAll(Arrays.asList(s.split("\\.", -1)));
    }

    public static String quote(String s) {
        return "\"" + s + "\"";
    }
}
