/*
 * Holds the C2D_MESSAGE permission string as a compile-time constant.
 */
package com.garraren;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garraren.permission.C2D_MESSAGE";
    }
}
