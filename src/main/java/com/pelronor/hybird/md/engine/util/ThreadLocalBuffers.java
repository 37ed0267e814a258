/*
 * Gives each thread its own reusable StringBuilder and 4096-byte buffer, each created on that
 * thread's first request and kept from then on.
 */
package com.pelronor.hybird.md.engine.util;

public class ThreadLocalBuffers {

  private static final ThreadLocal<StringBuilder> threadStringBuilder =
          new ThreadLocal<StringBuilder>();
  private static final ThreadLocal<byte[]> threadByteBuffer = new ThreadLocal<byte[]>();

  public static StringBuilder getThreadStringBuilder() {
    StringBuilder builder = threadStringBuilder.get();
    if (builder == null) {
      builder = new StringBuilder();
      threadStringBuilder.set(builder);
    }

    // Clearing on every call means each caller starts with an empty builder. Because the same
    // instance comes back on every call from that thread, an earlier caller must be finished with
    // its contents first.
    builder.delete(0, builder.length());

    return builder;
  }

  public static byte[] getThreadByteBuffer() {
    // Unlike the builder, the byte buffer is not cleared, so it may still hold bytes from the
    // thread's previous use.
    byte[] buffer = threadByteBuffer.get();
    if (buffer == null) {
      buffer = new byte[4096];
      threadByteBuffer.set(buffer);
    }

    return buffer;
  }
}
