package com.alvebex.grpc.server;

/** Interface for components that need to be disposed manually. */
public interface Disposable {

  /**
   * Dispose the object and release any resources associated with it. This method is for
   * deterministically release resources associated with the object.
   */
  void dispose();

  /** Register a shutdown hook that will be called when the JVM is shutting down. */
  default void registerShutdownHook() {
    // The hook thread is created unstarted because the runtime starts it itself at shutdown; each
    // call registers another hook.
    Runtime.getRuntime()
        .addShutdownHook(
            Thread.ofVirtual()
                .name("shutdown-" + this.getClass().getSimpleName())
                .unstarted(this::dispose));
  }
}
