/*
 * Static facade that finds a RocketClientProvider through ServiceLoader the first time the class
 * is initialized, then forwards each call to it unchanged: client creation, raw queries,
 * subscriptions, auth builders and the shared scheduled pool. The provider is resolved once and
 * reused for as long as the class stays loaded.
 */
package net.renretro.client.api;

import java.time.Duration;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.renretro.client.api.auth.Auth;

public class RocketClientFactory
{
  private static final RocketClientProvider PROVIDER;

  static
  {
    // Searches with the provider interface's own class loader and keeps the first implementation
    // found. If none is on the runtime classpath, class initialization fails with a
    // RuntimeException, and every later use of this class also fails.
    PROVIDER = ServiceLoader.load(RocketClientProvider.class, RocketClientProvider.class.getClassLoader())
        .findFirst()
        .orElseThrow(() ->
            new RuntimeException(
                "Unable to find implementation for RocketClientProvider! Try including a implementation for runtime.")
        );
  }

  public static RocketClient createClient(
      String url,
      Map<String, String> headers,
      boolean authEnabled,
      Auth auth
  )
  {
    return PROVIDER.createClient(url, headers, authEnabled, auth);
  }

  public static CompletableFuture<QueryResponse> executeRaw(
      RocketClient client,
      String command,
      Map<String, Object> variables)
  {
    return PROVIDER.executeRaw(client, command, variables);
  }

  public static <T> RocketSubscriptionResponse<T> openSubscription(
      RocketClient client,
      String command,
      Class<T> responseClass,
      String rootField,
      Map<String, Object> variables,
      Duration maxLifetime,
      boolean resubOnError
  )
  {
    return PROVIDER.openSubscription(client, command, responseClass, rootField, variables, maxLifetime, resubOnError);
  }

  public static <A extends Auth, T extends Auth.Builder<A>> T createBuilder(final Class<A> clazz)
  {
    return PROVIDER.createBuilder(clazz);
  }

  public static ScheduledExecutorService getScheduledThreadPool()
  {
    return PROVIDER.getScheduledThreadPool();
  }
}
