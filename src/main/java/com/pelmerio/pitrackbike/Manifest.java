/*
 * Holds one permission name as a string constant for other code to reference.
 */
package com.pelmerio.pitrackbike;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.pelmerio.velocate.permission.C2D_MESSAGE";
    }
}
