package com.melnodor.sb.operator;

import com.melnodor.sb.util.Location;

/**
 * An operator's port count differs from the one it requires.
 */
public class PortMismatchException extends TypecheckException {
    private static final long serialVersionUID = 1L;

    /**
     * @param portKind 1 for input ports, 2 for output ports
     */
    public PortMismatchException(Location location, String operatorName, byte portKind, int oldCount, int newCount) {
        super(location, "Operator " + operatorName + " requires " + newCount + (portKind == 1 ? " input" : " output")
                + " ports, but has " + oldCount);
    }
}
