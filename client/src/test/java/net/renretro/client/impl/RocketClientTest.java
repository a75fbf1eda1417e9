/*
 * Integration tests against the stub server, which is started once on a free port. They cover
 * token checks, queries with and without errors, subscription end and expiry, pause and unpause,
 * and connection refresh. The count subscription emits 1 up to its argument every 100 ms, and the
 * timing assertions rely on that.
 */
package net.renretro.client.impl;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.renretro.client.api.QueryResponse;
import net.renretro.client.api.RocketClient;
import net.renretro.client.api.RocketClientFactory;
import net.renretro.client.api.RocketSubscriptionResponse;
import net.renretro.client.api.auth.Auth;
import net.renretro.stubs.RocketServerStub;

class RocketClientTest
{
  private static final String TOKEN = "secret";
  private static String url;

  record Count(int n)
  {
  }

  @BeforeAll
  static void startServer()
  {
    url = "ws://localhost:" + RocketServerStub.start(0, TOKEN) + "/graphql";
  }

  private static RocketClient connect(final String token)
  {
    return RocketClientFactory.createClient(url, Map.of(), true,
        RocketClientFactory.createBuilder(Auth.class).token(token).build());
  }

  private static RocketSubscriptionResponse<Count> count(
      final RocketClient client, final int to, final Duration maxLifetime, final boolean resubOnError)
  {
    // rootField "count" maps each item to a Count record.
    return RocketClientFactory.openSubscription(client, "subscription { count(to: " + to + ") { n } }", Count.class,
        "count", Map.of(), maxLifetime, resubOnError);
  }

  @Test
  void connectsOnlyWithTheRightToken()
  {
    assertTrue(connect(TOKEN).isConnected());
    // The stub refuses a wrong token with 401; the client is still expected to exist, stay
    // disconnected and accept pause.
    final RocketClient refused = connect("wrong");
    assertFalse(refused.isConnected());
    refused.pause();
  }

  @Test
  void executesQueriesAndReturnsTheirErrors() throws Exception
  {
    final RocketClient client = connect(TOKEN);
    final QueryResponse sum = RocketClientFactory
        .executeRaw(client, "query($a: Int!) { add(a: $a, b: 2) }", Map.of("a", 3)).get(5, SECONDS);
    assertEquals(5, sum.getObject(Integer.class, "add"));
    // An unknown field still gives a response rather than a failed future, with its errors filled
    // in.
    final QueryResponse invalid = RocketClientFactory.executeRaw(client, "{ missing }", Map.of()).get(5, SECONDS);
    assertFalse(invalid.getErrors().isEmpty());
  }

  @Test
  void deliversSubscriptionsUntilTheyEndOrExpire() throws Exception
  {
    final RocketClient client = connect(TOKEN);
    final var three = count(client, 3, Duration.ofMinutes(1), false);
    // Items 1, 2 and 3 arrive about 100 ms apart, then the server's complete ends the future
    // normally.
    three.getCompletion().get(5, SECONDS);
    assertEquals(List.of(1, 2, 3), three.getResponses().stream().map(Count::n).toList());

    // 100 items would take about ten seconds; the 300 ms lifetime closes the subscription after
    // roughly three.
    final var expiring = count(client, 100, Duration.ofMillis(300), false);
    expiring.getCompletion().get(5, SECONDS);
    assertTrue(expiring.getResponses().size() < 100);
  }

  @Test
  void pauseDropsTheConnectionUntilUnpause() throws Exception
  {
    final RocketClient client = connect(TOKEN);
    final var resubscribing = count(client, 100, Duration.ofMinutes(1), true);
    final var failing = count(client, 100, Duration.ofMinutes(1), false);
    assertNotNull(resubscribing.getResponses().poll(5, SECONDS));

    client.pause();
    assertTrue(client.isPaused());
    assertFalse(client.isConnected());
    // Expected to throw at once while paused, rather than return a failed future.
    assertThrows(IllegalStateException.class, () -> RocketClientFactory.executeRaw(client, "{ add(a: 1, b: 1) }", Map.of()));
    // Without resubOnError, losing the connection fails the completion.
    assertThrows(ExecutionException.class, () -> failing.getCompletion().get(5, SECONDS));

    client.unpause().get(5, SECONDS);
    assertTrue(client.isConnected());
    // Clearing drops items from before the pause, so the poll proves delivery over the new
    // connection.
    resubscribing.getResponses().clear();
    assertNotNull(resubscribing.getResponses().poll(5, SECONDS));
    resubscribing.close();
  }

  @Test
  void refreshReplacesTheConnectionAndRunsNewConnectionTasksOnce() throws Exception
  {
    final RocketClientImpl client = (RocketClientImpl) connect(TOKEN);
    final AtomicInteger runs = new AtomicInteger();
    client.registerTaskForNewConnection(runs::incrementAndGet);
    final var before = client.getClient().get();

    client.refreshClient().get(5, SECONDS);
    client.refreshClient().get(5, SECONDS);
    assertNotSame(before, client.getClient().get());
    // Read 500 ms later so the task has had time to run; a count of 1 after two refreshes means it
    // ran for one new connection only.
    assertEquals(1, RocketClientFactory.getScheduledThreadPool().schedule(runs::get, 500, MILLISECONDS).get());
    client.disconnect();
    // A refresh after disconnect is expected to connect again.
    client.refreshClient();
    assertNotNull(client.getClient().get(5, SECONDS));
  }
}
