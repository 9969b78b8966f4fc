package com.melnodor.sb.util;

/**
 * Something that has a place in an application.
 */
public interface LocatedItem {
    Location getLocation();
}
