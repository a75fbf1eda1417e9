/*
 * Factory and operations for clients: each call takes a client made by createClient and runs a
 * one-shot command or a subscription over it. Auth builders supply the token, and the shared
 * scheduled pool is there for callers' own timed work.
 */
package net.renretro.client.api;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.renretro.client.api.auth.Auth;

public interface RocketClientProvider
{
  RocketClient createClient(String url, Map<String, String> headers, boolean authEnabled, Auth auth);

  CompletableFuture<QueryResponse> executeRaw(RocketClient client, String command, Map<String, Object> variables);

  <T> RocketSubscriptionResponse<T> openSubscription(RocketClient client, String command, Class<T> responseClass,
      String rootField, Map<String, Object> variables, Duration maxLifetime, boolean resubOnError);

  <A extends Auth, T extends Auth.Builder<A>> T createBuilder(Class<A> clazz);

  ScheduledExecutorService getScheduledThreadPool();
}
