/*
 * Holds one delegate object, stored in a final field after it is first passed to a static helper;
 * the three nested classes are empty.
 */
package com.google.firebase.a;

import com.google.android.gms.internal.bf;

public final class a {
    private final bf a;

    public a(bf delegate) {
        com.google.android.gms.common.internal.c.a(delegate);
        a = delegate;
    }

    public static class c {
    }

    public static class b {
    }

    public static class a_2 {
    }
}
