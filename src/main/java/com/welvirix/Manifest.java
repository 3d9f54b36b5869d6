package com.welvirix;

/**
 * Permission names are built from the application id com.welvirix.idealworld.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welvirix.idealworld.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.welvirix.idealworld.permission.UA_DATA";
    }
}
