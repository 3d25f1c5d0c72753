// Stand-in for the maker's separate registration and trace extension (not served). No extension
// is registered here and none is a known demo, so the demo check always applies.
package com.zalvolio.dependency.overrideAir;

public class MyExtension {

    public static boolean hasAnyDemoAne() {
        return false;
    }

    public static boolean isAneRegistered(String aneName) {
        return false;
    }

    public static void toTrace(String aneName, String className, String msg) {
        System.out.println(aneName + " " + className + "|||" + msg);
    }
}
