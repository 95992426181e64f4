/*
 * Base of Some and None, which call the public constructor with null.
 */
package org.velrenex.proxy;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Option {

  public Option(DefaultConstructorMarker marker) {}

  private Option() {}

}
