/*
 * Casts the public types to their implementations and delegates to RocketClientImpl, the
 * connection's GraphQlClient and the shared scheduler. Subscriptions start at once, and a timer
 * closes them after their maximum lifetime.
 */
package net.renretro.client.impl;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.renretro.client.api.QueryResponse;
import net.renretro.client.api.RocketClient;
import net.renretro.client.api.RocketClientProvider;
import net.renretro.client.api.RocketSubscriptionResponse;
import net.renretro.client.api.auth.Auth;
import net.renretro.client.impl.auth.AuthImpl;

public final class RocketClientProviderImpl implements RocketClientProvider
{
  @Override
  public RocketClient createClient(final String url, final Map<String, String> headers, final boolean authEnabled, final Auth auth)
  {
    // A non-null Auth that is not an AuthImpl fails here with ClassCastException.
    return new RocketClientImpl(url, headers, authEnabled, (AuthImpl) auth);
  }

  @Override
  public CompletableFuture<QueryResponse> executeRaw(final RocketClient client, final String command, final Map<String, Object> variables)
  {
    // Waits for the client's current connection, then for the first response; a result carrying
    // GraphQL errors still completes normally.
    return ((RocketClientImpl) client).getClient()
        .thenCompose(graphQlClient -> graphQlClient.executeAsync(command, variables))
        .thenApply(QueryResponse.class::cast);
  }

  @Override
  public <T> RocketSubscriptionResponse<T> openSubscription(final RocketClient client, final String command,
      final Class<T> responseClass, final String rootField, final Map<String, Object> variables,
      final Duration maxLifetime, final boolean resubOnError)
  {
    final var response = new RocketSubscriptionResponseImpl<>(
        (RocketClientImpl) client, command, responseClass, rootField, variables, resubOnError);
    response.subscribe();
    // Fires whether or not the stream has already ended; close completes the future normally, so
    // expiry is not reported as an error.
    RocketScheduler.schedule(response::close, maxLifetime);
    return response;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <A extends Auth, T extends Auth.Builder<A>> T createBuilder(final Class<A> clazz)
  {
    // clazz is ignored and the cast to T is unchecked, so a mismatch surfaces as
    // ClassCastException in the caller.
    return (T) AuthImpl.builder();
  }

  @Override
  public ScheduledExecutorService getScheduledThreadPool()
  {
    return RocketThreads.SCHEDULED_POOL;
  }
}
