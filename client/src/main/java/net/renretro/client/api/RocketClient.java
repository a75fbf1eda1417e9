/*
 * Lifecycle controls for a client: status checks, disconnect, and pause with an asynchronous
 * unpause.
 */
package net.renretro.client.api;

import java.util.concurrent.CompletableFuture;

public interface RocketClient
{
  boolean isConnected();

  boolean isPaused();

  void disconnect();

  void pause();

  CompletableFuture<Void> unpause();
}
