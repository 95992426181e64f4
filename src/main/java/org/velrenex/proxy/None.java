/*
 * Holds the one Option instance that carries no value.
 */
package org.velrenex.proxy;

public final class None extends Option {

  public static final None NONE = new None();

  private None() {
    super(null);
  }
}
