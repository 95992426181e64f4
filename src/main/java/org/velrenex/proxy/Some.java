/*
 * Option holding one value, possibly null, with value-based equality.
 */
package org.velrenex.proxy;

import kotlin.jvm.internal.Intrinsics;

public final class Some extends Option {

  private final Object value;

  public Some(Object some) {
    super(null);
    this.value = some;
  }

  public final Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Some)) return false;

    final Some some = (Some) o;

    // Intrinsics.areEqual treats two nulls as equal and otherwise uses equals.
    return Intrinsics.areEqual(value, some.value);
  }

  @Override
  public int hashCode() {
    // A null value hashes to 0, consistent with two null values being equal.
    return value != null ? value.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "Some(some=" + value + ")";
  }
}
