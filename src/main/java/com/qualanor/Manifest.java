/*
 * Exposes the package's cloud-to-device messaging permission name as a constant string.
 */
package com.qualanor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.qualanor.permission.C2D_MESSAGE";
    }
    
}
