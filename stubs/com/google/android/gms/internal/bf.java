// Stand-in for a Play services internal type, com.google.android.gms.internal.bf, written for
// this project. The first commit's com/google/firebase/a/a.java only stores a reference of this
// type, so it is an empty interface.
package com.google.android.gms.internal;

public interface bf {
}
