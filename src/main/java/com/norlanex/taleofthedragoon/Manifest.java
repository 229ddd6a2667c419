package com.norlanex.taleofthedragoon;

public final class Manifest {
    public static final class permission {
        /**
         * Must equal the C2D_MESSAGE permission declared in the app manifest: package name plus
         * ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.norlanex.taleofthedragoon.permission.C2D_MESSAGE";
    }
}
