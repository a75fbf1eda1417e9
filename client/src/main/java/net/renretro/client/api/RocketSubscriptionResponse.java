/*
 * Handle on a running subscription. Redeclaring close without a throws clause lets
 * try-with-resources use it with no catch.
 */
package net.renretro.client.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;

public interface RocketSubscriptionResponse<T> extends AutoCloseable
{
  /**
   * Responses in arrival order.
   */
  BlockingQueue<T> getResponses();

  /**
   * Completes when the subscription ends, exceptionally when it fails and will not resubscribe.
   */
  CompletableFuture<Void> getCompletion();

  @Override
  void close();
}
