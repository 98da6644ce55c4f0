package com.fendabex.pius.antivishing;

/**
 * Allows the Google Cloud Messaging to work properly
 */
public final class Manifest {

    public Manifest() {}

    public static final class permission {
        public static final String C2D_MESSAGE = "com.fendabex.pius.antivishing.permission.C2D_MESSAGE";
    }
}
