package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * A dot-separated path, such as {@code container.module.operator}.
 */
public class Path implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final Path EMPTY_PATH = new Path("");
    private final String path;

    public Path(String path) {
        this.path = path;
    }

    public String getFirstComponent() {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    public String getLastComponent() {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** The string of the child path with the given name. */
    public String childString(String name) {
        return path.isEmpty() ? name : path + "." + name;
    }

    @Override
    public String toString() {
        return path;
    }
}
