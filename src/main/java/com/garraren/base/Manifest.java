package com.garraren.base;

public final class Manifest {
    public static final class permission {
        /**
         * Same string as com.garraren.Manifest; keep the two in step.
         */
        public static final String C2D_MESSAGE="com.garraren.permission.C2D_MESSAGE";
    }
}
