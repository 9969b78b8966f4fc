package com.melnodor.sb.operator;

/**
 * The port counts of an operator whose ports vary.
 */
public class PortCounts {
}
