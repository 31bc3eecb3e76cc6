/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package com.GG.CallRecorder;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE="com.GG.CallRecorder.permission.C2D_MESSAGE";
    }
}
