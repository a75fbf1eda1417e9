/*
 * Bridges GraphQlClient callbacks to the public handle: items go into an unbounded queue, and the
 * end or a final failure completes the future. Once that future is done, subscribe starts nothing
 * new.
 */
package net.renretro.client.impl;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.renretro.client.api.RocketSubscriptionResponse;
import net.renretro.client.impl.graphql.Subscription;

@RequiredArgsConstructor
final class RocketSubscriptionResponseImpl<T> implements RocketSubscriptionResponse<T>, ResponseHandler<T>
{
  private final RocketClientImpl client;
  private final String command;
  private final Class<T> responseClass;
  private final String rootField;
  private final Map<String, Object> variables;
  private final boolean resubOnError;

  @Getter
  private final BlockingQueue<T> responses = new LinkedBlockingQueue<>();
  @Getter
  private final CompletableFuture<Void> completion = new CompletableFuture<>();
  private volatile Subscription subscription;

  void subscribe()
  {
    if (!completion.isDone())
    {
      subscription = client.executeSubscription(command, responseClass, rootField, variables, this);
    }
  }

  @Override
  public void handle(final T response)
  {
    responses.add(response);
  }

  @Override
  public void handleError(final Throwable error)
  {
    // With resubOnError the failure is not surfaced; subscribe runs again on the client's next
    // connection, and its items join the same queue.
    if (resubOnError && !completion.isDone())
    {
      client.registerTaskForNewConnection(this::subscribe);
    }
    else
    {
      completion.completeExceptionally(error);
    }
  }

  @Override
  public void onComplete()
  {
    completion.complete(null);
  }

  @Override
  public void close()
  {
    // Completing first turns the subscribe of any pending resubscription into a no-op.
    completion.complete(null);
    subscription.close();
  }
}
