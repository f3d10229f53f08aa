package com.alvebex.grpc.router.messagebus;

import com.google.protobuf.MessageLite;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An immutable byte array payload.
 *
 * @param data the bytes
 */
public record BytePayload(byte[] data) implements Serializable {

  /**
   * Shared single instance; empty() always returns this same object.
   */
  private static final BytePayload EMPTY = new BytePayload(new byte[0]);

  /**
   * Create a payload from a {@link MessageLite}.
   *
   * @param message the message.
   * @return the payload.
   */
  public static BytePayload create(MessageLite message) {
    return new BytePayload(message.toByteArray());
  }

  /**
   * Create an empty payload.
   *
   * @return the empty payload
   */
  public static BytePayload empty() {
    return EMPTY;
  }

  @Override
  public String toString() {
    // Prints only the length, so payload bytes never reach logs through toString.
    return "binary(size:%d)".formatted(data.length);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    BytePayload that = (BytePayload) o;
    // Compares array contents, because the record's generated equals would compare array
    // references only.
    return Arrays.equals(data, that.data);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }
}
