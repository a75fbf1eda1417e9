/*
 * Keeps one live Rocket connection on its own Vert.x instance and replaces it on a schedule.
 * refreshClient builds a new connection, swaps it into connection, parks the old one in
 * expiringConnection and schedules the next refresh at the new connection's refreshAt time. Only
 * one refresh runs at a time, and getClient callers wait on the refresh in flight. A failed
 * scheduled refresh is retried after 10 to 20 seconds, and a failed initial connection after 5
 * seconds. pause disconnects both connections and makes the refresh methods, getClient and
 * executeSubscription throw until unpause reconnects.
 */
package net.renretro.client.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.renretro.client.api.RocketClient;
import net.renretro.client.impl.auth.AuthImpl;
import net.renretro.client.impl.graphql.GraphQlClient;
import net.renretro.client.impl.graphql.GraphQlResponse;
import net.renretro.client.impl.graphql.Subscription;
import net.renretro.client.impl.shaded.shade.io.vertx.core.Vertx;
import net.renretro.client.impl.shaded.shade.io.vertx.core.VertxOptions;

@Slf4j
public final class RocketClientImpl implements RocketClient
{
  /**
   * Event-loop count comes from ROCKET_CLIENT_VERTX_THREAD_COUNT, defaulting to 3, capped at
   * Vert.x's default pool size; with a value of 8 and a default of 4 the result is 4. A
   * non-numeric value fails class initialization with NumberFormatException.
   */
  private static final int VERTX_THREAD_COUNT = Math.min(
      VertxOptions.DEFAULT_EVENT_LOOP_POOL_SIZE,
      Integer.parseInt(System.getenv().getOrDefault("ROCKET_CLIENT_VERTX_THREAD_COUNT", "3"))
  );
  private static final Random RANDOM = new Random();

  @Getter(AccessLevel.PACKAGE)
  private final AuthImpl auth;
  @Getter(AccessLevel.PACKAGE)
  private final boolean authEnabled;
  @Getter(AccessLevel.PACKAGE)
  private final Map<String, String> headers;
  @Getter(AccessLevel.PACKAGE)
  private final String url;

  @Getter
  private final Vertx vertx;
  /**
   * connection is the one handed out, and expiringConnection holds the one it replaced so that
   * disconnect can close it too. refreshingConnection is non-null only while a refresh is in
   * flight and also keeps refreshes from overlapping.
   */
  private final AtomicReference<RocketClientConnectionImpl> connection = new AtomicReference<>();
  private final AtomicReference<RocketClientConnectionImpl> expiringConnection = new AtomicReference<>();
  private final AtomicReference<CompletableFuture<RocketClientConnectionImpl>> refreshingConnection = new AtomicReference<>();
  /**
   * Volatile so reads outside pausedMutex see the latest value; it is written only while holding
   * pausedMutex.
   */
  private volatile boolean paused;
  private final Object pausedMutex = new Object();

  /**
   * Iteration in refreshClient locks this list explicitly, because a synchronized list does not
   * lock its iterators.
   */
  private final List<Runnable> tasksForNewConnection = Collections.synchronizedList(new ArrayList<>());

  public RocketClientImpl(final String url, final Map<String, String> headers, final boolean authEnabled, final AuthImpl auth)
  {
    this.authEnabled = authEnabled;
    this.auth = auth;
    this.headers = headers;
    this.url = url;

    vertx = Vertx.vertx(new VertxOptions().setEventLoopPoolSize(VERTX_THREAD_COUNT));

    try
    {
      // Blocks the constructor for up to 20 seconds. Failures are only logged, so the object is
      // returned even when it is not connected.
      establishConnection().get(20, TimeUnit.SECONDS);
    }
    catch (final InterruptedException | ExecutionException | TimeoutException e)
    {
      log.error("Unable handled exception connecting to Rocket.", e);
    }
  }

  /**
   * A null result fails requireNonNull; refreshClient returns null when another refresh is already
   * running. That failure, and any other failure or a 20-second timeout, becomes a log entry plus
   * a retry in 5 seconds, so the returned future normally completes without error.
   */
  private CompletableFuture<Void> establishConnection()
  {
    validateNotPaused();

    return refreshClient()
        .thenAccept(connection -> Objects.requireNonNull(connection, "Invalid state - connection returned was null."))
        .orTimeout(20, TimeUnit.SECONDS)
        .exceptionally(throwable ->
        {
          log.error("Unable to create initial connection to Rocket", throwable);
          delayedRefresh(5000);
          return null;
        });
  }

  <T> Subscription executeSubscription(
      final String command,
      final Class<T> responseClass,
      final String rootField,
      final Map<String, Object> variables,
      final ResponseHandler<T> handler
  )
  {
    validateNotPaused();

    // Subscribes on the current client, or on the one still being refreshed. Responses without
    // data are dropped, and the rest are mapped to responseClass through rootField before being
    // passed to handler.
    final var subscription = getClient()
        .thenApply(client -> client.subscribeAsync(command, variables, new ResponseHandler<GraphQlResponse>()
        {
          @Override
          public void handle(final GraphQlResponse response)
          {
            if (response.getData() == null)
            {
              log.warn("Subscription returned response without data.");
              return;
            }

            handler.handle(response.getObject(responseClass, rootField));
          }

          @Override
          public void handleError(final Throwable error)
          {
            handler.handleError(error);
          }

          @Override
          public void onComplete()
          {
            handler.onComplete();
          }
        }));

    // Closing waits for the underlying subscription to exist, so a close before the client is
    // ready still takes effect once it arrives. Errors from getting the client or from closing are
    // only logged.
    return () -> subscription.thenAccept(Subscription::close)
        .whenComplete((ignored, throwable) ->
        {
          if (throwable != null)
          {
            log.error("An error occurred handling subscription.", throwable);
          }
        });
  }

  /**
   * Returns the current connection's client right away. With no connection it waits on an
   * in-flight refresh, and otherwise throws IllegalStateException.
   */
  CompletableFuture<GraphQlClient> getClient()
  {
    validateNotPaused();

    RocketClientConnectionImpl clientConnection = connection.get();
    if (clientConnection == null)
    {
      final CompletableFuture<RocketClientConnectionImpl> refreshingConnection = this.refreshingConnection.get();
      if (refreshingConnection != null)
      {
        return refreshingConnection.thenApply(RocketClientConnectionImpl::getClient);
      }

      // Reads connection again because a refresh may have set it and cleared refreshingConnection
      // between the first read and the check above.
      clientConnection = connection.get();

      if (clientConnection == null)
      {
        throw new IllegalStateException("No connection");
      }
    }

    return CompletableFuture.completedFuture(clientConnection.getClient());
  }

  CompletableFuture<RocketClientConnectionImpl> refreshClient()
  {
    validateNotPaused();

    final var newConnectionFuture = new CompletableFuture<RocketClientConnectionImpl>();
    // Only the caller that installs its future builds a connection. Concurrent callers get a
    // future completed with null rather than starting a second build.
    if (refreshingConnection.compareAndSet(null, newConnectionFuture))
    {
      final var newConnection = RocketClientConnectionImpl
          .constructConnection(this)
          .orTimeout(20, TimeUnit.SECONDS)
          .whenComplete((connection, throwable) ->
          {
            try
            {
              // If a pause happened during construction, the new connection is disconnected
              // instead of installed.
              if (paused)
              {
                connection.disconnect();
                return;
              }

              if (throwable != null)
              {
                log.error("Failed to refresh client", throwable);
              }
              else
              {
                // With refreshAt 60000 ms after now, the next refresh runs in 60 s; a time already
                // past makes it run at once.
                delayedRefresh(connection.getRefreshAt() - System.currentTimeMillis());
                final RocketClientConnectionImpl previous = this.connection.getAndSet(connection);

                // The replaced connection is not disconnected here. It stays in
                // expiringConnection, overwriting any older one, until disconnect closes it.
                if (previous != null)
                {
                  expiringConnection.set(previous);
                }
              }
            }
            finally
            {
              // Cleared in finally so that a failed or paused refresh does not block the next one.
              refreshingConnection.set(null);
            }
          });
      // newConnectionFuture mirrors the outcome, so getClient callers waiting on
      // refreshingConnection receive the connection or its failure.
      newConnection.handle((connection, throwable) -> throwable == null
          ? newConnectionFuture.complete(connection) : newConnectionFuture.completeExceptionally(throwable));

      // Runs the queued tasks on the scheduled pool after each successful connection, then clears
      // the list so each task runs once. One task throwing is logged and the rest still run, and
      // the lock keeps registerTaskForNewConnection waiting until the list is cleared.
      newConnection.thenAcceptAsync(connection ->
          {
            if (isPaused())
            {
              return;
            }

            synchronized (tasksForNewConnection)
            {
              for (final Runnable runnable : tasksForNewConnection)
              {
                try
                {
                  runnable.run();
                }
                catch (final Exception e)
                {
                  log.error("An error occurred handling task for a new connection.", e);
                }
              }
              tasksForNewConnection.clear();
            }
          }, RocketThreads.SCHEDULED_POOL)
          .whenComplete((ignored, throwable) ->
          {
            if (throwable != null)
            {
              log.error("An error occurred handling new connection or the tasks for a new connection.", throwable);
            }
          });

      return newConnection;
    }

    log.warn("Client refresh already in progress.");
    return CompletableFuture.completedFuture(null);
  }

  void delayedRefresh(final long delayMs)
  {
    validateNotPaused();

    // Negative delays run immediately.
    RocketScheduler.schedule(() ->
    {
      refreshClient()
          .thenAccept(connection -> log.debug("Successfully refreshed Rocket Client."))
          .whenComplete((ignored, throwable) ->
          {
            if (throwable != null)
            {
              // Random retry delay in the range 10000 to 19999 ms; nextInt returning 2500 gives
              // 12500 ms.
              final int failureDelay = 10000 + RANDOM.nextInt(10000);
              log.error("Failed to obtain new rocket client. Refreshing in {}ms.", failureDelay);
              delayedRefresh(failureDelay);
            }
          });
    }, Duration.ofMillis(delayMs < 0 ? 0 : delayMs));
  }

  @Override
  public boolean isConnected()
  {
    final RocketClientConnectionImpl conn = connection.get();
    // Reports false while paused, even if a connection object is still held.
    return !paused && conn != null && conn.isConnected();
  }

  @Override
  public boolean isPaused()
  {
    return paused;
  }

  @Override
  public void disconnect()
  {
    // getAndSet(null) means each connection is taken and disconnected by a single caller, even
    // when disconnect runs concurrently.
    final RocketClientConnectionImpl clientConnection = connection.getAndSet(null);
    if (clientConnection != null)
    {
      clientConnection.disconnect();
    }

    final RocketClientConnectionImpl expiringConnection = this.expiringConnection.getAndSet(null);
    if (expiringConnection != null)
    {
      expiringConnection.disconnect();
    }
  }

  @Override
  public void pause()
  {
    synchronized (pausedMutex)
    {
      if (paused)
      {
        return;
      }
      // Set before disconnect, so a refresh that completes afterwards discards its connection
      // instead of installing it.
      paused = true;
      disconnect();
    }
  }

  @Override
  public CompletableFuture<Void> unpause()
  {
    synchronized (pausedMutex)
    {
      if (!paused)
      {
        return CompletableFuture.completedFuture(null);
      }
      // Cleared before establishConnection, because that method throws while paused.
      paused = false;
      return establishConnection();
    }
  }

  private void validateNotPaused()
  {
    if (paused)
    {
      throw new IllegalStateException("Connection is paused.");
    }
  }

  /**
   * A task waits for the next connection built by refreshClient, not the current one.
   */
  public void registerTaskForNewConnection(final Runnable runnable)
  {
    tasksForNewConnection.add(runnable);
  }
}
