package org.velrenex.proxy;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils {

  /** Closes the stream, if any, and ignores the error that closing may throw. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ignore) {
    }
  }
}
