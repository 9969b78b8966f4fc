package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * A place in an application.
 */
public interface Location extends Serializable {
}
