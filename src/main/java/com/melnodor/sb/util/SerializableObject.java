package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * A plain object that can be serialized, for locks held in serializable classes.
 */
public class SerializableObject implements Serializable {
    private static final long serialVersionUID = 1L;
}
