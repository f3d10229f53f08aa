package com.alvebex.grpc.router;

import com.google.protobuf.Message;

/**
 * The name of the oneof message group.
 */
@FunctionalInterface
public interface OneOfMessageCase {

  /**
   * The message group name.
   *
   * @param message the message
   * @return the name
   */
  String messageCaseToString(Message message);

  /**
   * Generic default image of a {@link OneOfMessageCase}.
   */
  OneOfMessageCase ALWAYS_UNKNOWN = ignored -> "UNKNOWN";
}
