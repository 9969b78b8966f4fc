/*
 * Editor display hints whose setters return this, so
 * create().setMaskStringDisplay(true).setNumLines(3) builds one object. Fields left unset stay
 * false and 0.
 */
package com.melnodor.sb.operator.parameter;

/**
 * How a property is shown in an editor.
 */
public class UIHints {
    public boolean maskStringDisplay;
    public int numLines;

    public static UIHints create() {
        return new UIHints();
    }

    public UIHints setMaskStringDisplay(boolean mask) {
        this.maskStringDisplay = mask;
        return this;
    }

    public UIHints setNumLines(int lines) {
        this.numLines = lines;
        return this;
    }
}
