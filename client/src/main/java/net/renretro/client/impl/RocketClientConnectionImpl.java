/*
 * Pairs one authenticated GraphQlClient with the time it should be replaced, thirty minutes after
 * creation. constructConnection is the only way to build one, and its future completes after the
 * server's acknowledgement.
 */
package net.renretro.client.impl;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.renretro.client.impl.graphql.GraphQlClient;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
final class RocketClientConnectionImpl
{
  private static final Duration LIFETIME = Duration.ofMinutes(30);

  private final GraphQlClient client;
  /**
   * Example: an instance created at t ms gets t + 1,800,000.
   */
  private final long refreshAt = System.currentTimeMillis() + LIFETIME.toMillis();

  static CompletableFuture<RocketClientConnectionImpl> constructConnection(final RocketClientImpl client)
  {
    // A copy, so the Authorization header never lands in the client's own header map.
    final Map<String, String> headers = new HashMap<>(client.getHeaders());
    if (client.isAuthEnabled())
    {
      headers.put("Authorization", "Bearer " + client.getAuth().getToken());
    }
    return GraphQlClient.connect(client.getVertx(), client.getUrl(), headers).thenApply(RocketClientConnectionImpl::new);
  }

  boolean isConnected()
  {
    return client.isConnected();
  }

  void disconnect()
  {
    client.close();
  }
}
