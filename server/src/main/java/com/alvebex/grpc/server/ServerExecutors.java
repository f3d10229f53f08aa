package com.alvebex.grpc.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Create executors to be used by the server. */
public final class ServerExecutors {

  private ServerExecutors() {}

  /**
   * Returns an ExecuterService that have each task executed by a new virtual thread.
   *
   * @param prefix the prefix to be used when creating threads.
   * @return the executor.
   */
  public static ExecutorService executorService(String prefix) {
    // Threads are named from the prefix with a counter starting at 0, for example virtual-grpc-0,
    // virtual-grpc-1.
    return Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name(prefix, 0L).factory());
  }
}
