/*
 * Holds two permission name strings as constants inside a nested permission class.
 */
package com.cyvetix.publishertopdf;

public final class Manifest {
    public static final class permission {
        public static final String PRIVATE = "com.cyvetix.publishertopdf.PRIVATE";
        public static final String C2D_MESSAGE = "com.cyvetix.publishertopdf.permission.C2D_MESSAGE";
    }
}
