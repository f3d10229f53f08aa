package com.alvebex.grpc.router.messagebus;

import java.util.concurrent.Future;

/**
 * An interface to a request map.
 */
public interface RequestMap {

  /**
   * Remove a request for an {@code responseId} asynchronously.
   *
   * @param responseId the response id
   * @return the future request
   */
  Future<ByteRequest> removeAsync(String responseId);

  /**
   * Remove the entry.
   *
   * @param responseId the response id
   * @return {@code true} if the entry was removed, otherwise {@code false}.
   */
  boolean fastRemove(String responseId);
}
