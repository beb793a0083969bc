/*
 * Declares the app's custom permission name as a string constant for use in code.
 */
package com.pelvitor.bluetoothterminal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvitor.bluetoothterminal.permission.C2D_MESSAGE";
    }
}
