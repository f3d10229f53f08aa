package com.alvebex.grpc.router.messagebus.redis;

import com.alvebex.grpc.server.ServerExecutors;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RedisConnection is a wrapper class that provides a connection to a Redis server using the
 * Redisson library. It reads configuration properties from environment variables and system
 * properties, and uses them to create a Redisson configuration.
 *
 * <p>This class implements the {@link Supplier} interface, which allows it to be used as a factory
 * for {@link RedissonClient} instances. The client is created lazily, and is reused for
 * subsequent requests to avoid creating multiple connections.
 */
public final class RedisConnection implements Supplier<RedissonClient> {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Holds the single shared client once created; null means not yet created.
   */
  private final AtomicReference<RedissonClient> redisson = new AtomicReference<>(null);
  /** Factory used to create the client; package-visible so it can be replaced. */
  Function<Config, RedissonClient> redissonFactory = Redisson::create;

  private final ConfigProps configProps;

  /**
   * Create a connection configured from system properties or environment variables.
   *
   * <ul>
   *   <li>redis.host or <code>REDIS_HOST</code> defaults to <code>127.0.0.1</code>
   *   <li>redis.port or <code>REDIS_PORT</code> defaults to <code>6379</code>
   *   <li>redis.nettyThreads or <code>REDIS_NETTY_THREADS</code> defaults to <code>32</code>
   *   <li>redis.useScriptCache or <code>REDIS_USE_SCRIPT_CACHE</code> defaults to false
   * </ul>
   *
   * <p>Environment variables override system properties. Pick your poison and set it.
   */
  public RedisConnection() {
    this.configProps = new ConfigProps();
  }

  /**
   * Create a connection to host and port as supplied and configure the rest from environment
   * variables or system properties.
   *
   * @see RedisConnection#RedisConnection() for details.
   */
  public RedisConnection(String host, int port) {
    this.configProps = new ConfigProps(host, port);
  }

  private Config redissonConfig() {
    Config config = new Config();
    config.setNettyThreads(configProps.nettyThreads());
    config.setUseScriptCache(configProps.useScriptCache());
    // Use virtual threads
    config.setExecutor(ServerExecutors.executorService("virtual-redis-"));
    config
        .useSingleServer()
        .setAddress(String.format("redis://%s:%d", configProps.host(), configProps.port()));
    return config;
  }

  @Override
  public RedissonClient get() {
    // Double-checked creation: the lock is taken only while no client exists, and the second read
    // under the lock stops two threads from both creating a client.
    var client = redisson.get();
    if (client == null) {
      synchronized (this) {
        client = redisson.get();
        if (client == null) {
          LOG.info("Create Redis connection with {}", configProps);
          client = redissonFactory.apply(redissonConfig());
          // Set only after the factory returns, so a failing factory leaves the reference null and
          // the next call tries again.
          redisson.set(client);
        } else {
          LOG.trace("Reuse connection (synchronized)");
        }
      }
    } else {
      LOG.trace("Reuse connection (optimistic)");
    }
    return client;
  }

  private record ConfigProps(String host, int port, int nettyThreads, boolean useScriptCache) {
    private static final int DEFAULT_NETTY_THREADS = 32;
    private static final int DEFAULT_PORT = 6379;

    /**
     * Host and port come from the environment or properties first; the other settings are then
     * read by the two-argument constructor.
     */
    ConfigProps() {
      this(
          getProp("REDIS_HOST", "redis.host", Function.identity(), "127.0.0.1"),
          getProp("REDIS_PORT", "redis.port", Integer::parseInt, DEFAULT_PORT));
    }

    ConfigProps(String host, int port) {
      this(
          host,
          port,
          getProp(
              "REDIS_NETTY_THREADS",
              "redis.nettyThreads",
              Integer::parseInt,
              DEFAULT_NETTY_THREADS),
          getProp(
              "REDIS_USE_SCRIPT_CACHE",
              "redis.useScriptCache",
              Boolean::parseBoolean,
              Boolean.FALSE));
    }

    private static <T> T getProp(
        String envName, String propName, Function<String, T> mapper, T defaultValue) {
      // An environment variable wins over the system property, and the default is used only when
      // neither is set. A value that does not parse makes Integer.parseInt throw;
      // Boolean.parseBoolean gives false for any value but "true".
      return Optional.ofNullable(System.getenv().getOrDefault(envName, System.getProperty(propName)))
          .map(mapper)
          .orElse(defaultValue);
    }
  }
}
