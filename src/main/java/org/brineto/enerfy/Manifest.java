package org.brineto.enerfy;

/**
 * Permission definition for C2D messaging
 *
 */
public final class Manifest {
    public static final class permission {
        /**
         * Referenced as Manifest.permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE = "org.brineto.smartflex.permission.C2D_MESSAGE";
    }
}
