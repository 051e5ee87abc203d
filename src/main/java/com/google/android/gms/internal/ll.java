/*
 * Checked exception that carries only a message string, built on IOException.
 */
package com.google.android.gms.internal;

import java.io.IOException;

public final class ll extends IOException {
  public ll(String message) {
    super(message);
  }
}
