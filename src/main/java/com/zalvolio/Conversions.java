/*
 * Each helper catches any exception from the FREObject call and returns a fallback value instead,
 * so callers never see a conversion error and cannot tell a false read from a failed one.
 */
package com.zalvolio;

import com.adobe.fre.FREObject;

/**
 * Converts values between AIR's FREObject and Java. A value of the wrong type gives null (false
 * for a Boolean read from AIR).
 */
public class Conversions {

    public static String AirToJava_String(FREObject $value) {
        try {
            return $value.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean AirToJava_Boolean(FREObject $value) {
        try {
            return $value.getAsBool();
        } catch (Exception e) {
            return false;
        }
    }

    public static FREObject JavaToAir_Boolean(boolean $value) {
        try {
            return FREObject.newObject($value);
        } catch (Exception e) {
            return null;
        }
    }
}
