// Stand-in for a Play services internal class, com.google.android.gms.common.internal.c, written
// for this project: its a(Object) is the not-null check used by the first commit's
// com/google/firebase/a/a.java.
package com.google.android.gms.common.internal;

public final class c {
    private c() {
    }

    /** Returns reference, or throws NullPointerException when it is null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
