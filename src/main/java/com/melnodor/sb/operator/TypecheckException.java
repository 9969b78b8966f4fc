/*
 * Reports an operator configuration error. The Location constructors put the location's text and
 * ": " before the message, and the LocatedItem constructor uses the item's location. A null
 * location leaves the message unchanged.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * An operator's configuration is not valid. A location, when given, leads the message.
 */
public class TypecheckException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypecheckException(Throwable cause) {
        super(cause);
    }

    public TypecheckException(Location location, String message) {
        super(located(location, message));
    }

    public TypecheckException(Location location, Throwable cause) {
        // With only a cause, the cause's toString becomes the message, so location L with
        // IOException("x") gives "L: java.io.IOException: x".
        super(located(location, String.valueOf(cause)), cause);
    }

    public TypecheckException(Location location, String message, Throwable cause) {
        super(located(location, message), cause);
    }

    public TypecheckException(LocatedItem item, String message) {
        // getLocation is called on item, so a null item throws NullPointerException.
        this(item.getLocation(), message);
    }

    private static String located(Location location, String message) {
        return location == null ? message : location + ": " + message;
    }
}
