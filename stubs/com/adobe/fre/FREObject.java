// Stand-in for the AIR runtime's Java API (not served): a value passed between AIR and Java.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    /** Throws ClassCastException when the value is not a String. */
    public String getAsString() {
        // AIR throws FRETypeMismatchException here, not ClassCastException.
        return (String) value;
    }

    /** Throws ClassCastException when the value is not a Boolean. */
    public boolean getAsBool() {
        return (Boolean) value;
    }
}
