/*
 * Speaks the client side of graphql-transport-ws. The constructor routes incoming text to receive
 * and sends connection_init, and the future from connect completes when receive sees
 * connection_ack. Each subscribe takes a fresh numeric id and parks its handler in a concurrent
 * map that receive looks up by id. Whoever removes a handler from the map is the one that ends it.
 * A handler therefore gets at most one error or completion, whether that comes from the server, a
 * failed send, close or the socket closing.
 */
package net.renretro.client.impl.graphql;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.renretro.client.impl.ResponseHandler;
import net.renretro.client.impl.shaded.shade.io.vertx.core.Future;
import net.renretro.client.impl.shaded.shade.io.vertx.core.Vertx;
import net.renretro.client.impl.shaded.shade.io.vertx.core.http.WebSocket;
import net.renretro.client.impl.shaded.shade.io.vertx.core.http.WebSocketClient;
import net.renretro.client.impl.shaded.shade.io.vertx.core.http.WebSocketConnectOptions;
import net.renretro.client.impl.shaded.shade.io.vertx.core.json.JsonObject;

/**
 * One WebSocket connection speaking the graphql-transport-ws protocol.
 */
public final class GraphQlClient
{
  private final WebSocketClient webSocketClient;
  private final WebSocket socket;
  /**
   * Failed by failAll if the socket closes before the ack; a later failure leaves an already
   * acknowledged future alone.
   */
  private final CompletableFuture<GraphQlClient> acknowledged = new CompletableFuture<>();
  private final Map<String, ResponseHandler<GraphQlResponse>> handlers = new ConcurrentHashMap<>();
  /**
   * Ids run "1", "2", ... and are unique only within this connection.
   */
  private final AtomicLong lastId = new AtomicLong();

  private GraphQlClient(final WebSocketClient webSocketClient, final WebSocket socket)
  {
    this.webSocketClient = webSocketClient;
    this.socket = socket;
    // Set before connection_init goes out, so the ack cannot arrive unhandled.
    socket.textMessageHandler(this::receive);
    socket.closeHandler(ignored -> close());
    send(new JsonObject().put("type", "connection_init"));
  }

  /**
   * Completes once the server acknowledges the connection; url is ws://host:port/path.
   */
  public static CompletableFuture<GraphQlClient> connect(final Vertx vertx, final String url, final Map<String, String> headers)
  {
    final WebSocketClient webSocketClient = vertx.createWebSocketClient();
    final WebSocketConnectOptions options = new WebSocketConnectOptions()
        .setAbsoluteURI(url)
        .setSubProtocols(List.of("graphql-transport-ws"));
    headers.forEach(options::addHeader);
    return webSocketClient.connect(options)
        .toCompletionStage()
        .toCompletableFuture()
        .thenCompose(socket -> new GraphQlClient(webSocketClient, socket).acknowledged)
        .whenComplete((client, throwable) ->
        {
          if (throwable != null)
          {
            // A failed connect, including a 401 answer to the upgrade, closes the WebSocketClient
            // made for this attempt.
            webSocketClient.close();
          }
        });
  }

  public Subscription subscribeAsync(final String command, final Map<String, Object> variables,
      final ResponseHandler<GraphQlResponse> handler)
  {
    final String id = Long.toString(lastId.incrementAndGet());
    // Registered before the send, so a reply arriving right after it still finds the handler.
    handlers.put(id, handler);
    final JsonObject payload = new JsonObject().put("query", command).put("variables", variables);
    // Async, so that the handler never runs inside this call.
    send(new JsonObject().put("id", id).put("type", "subscribe").put("payload", payload))
        .toCompletionStage()
        .whenCompleteAsync((ignored, throwable) ->
        {
          // The remove check stops a handler that was already ended elsewhere from being ended
          // twice.
          if (throwable != null && handlers.remove(id) != null)
          {
            handler.handleError(throwable);
          }
        });
    return () ->
    {
      // A second close, or a close after the server ended the stream, finds no handler and sends
      // nothing.
      if (handlers.remove(id) != null)
      {
        send(new JsonObject().put("id", id).put("type", "complete"));
      }
    };
  }

  /**
   * Completes with the first response, errors included.
   */
  public CompletableFuture<GraphQlResponse> executeAsync(final String command, final Map<String, Object> variables)
  {
    final CompletableFuture<GraphQlResponse> result = new CompletableFuture<>();
    // The handler stays registered until the server sends complete; later next messages and that
    // complete hit an already done future, which ignores them.
    subscribeAsync(command, variables, new ResponseHandler<>()
    {
      @Override
      public void handle(final GraphQlResponse response)
      {
        result.complete(response);
      }

      @Override
      public void handleError(final Throwable error)
      {
        result.completeExceptionally(error);
      }

      @Override
      public void onComplete()
      {
        result.completeExceptionally(new IllegalStateException("Completed without a response."));
      }
    });
    return result;
  }

  public boolean isConnected()
  {
    return !socket.isClosed();
  }

  public void close()
  {
    // Also runs from the socket's close handler; a second call finds no handlers left to fail.
    failAll();
    webSocketClient.close();
  }

  private Future<Void> send(final JsonObject message)
  {
    return socket.writeTextMessage(message.encode());
  }

  private void receive(final String text)
  {
    final JsonObject message = new JsonObject(text);
    final String id = message.getString("id");
    // Only error and complete remove the handler; next keeps it for further items, and unknown
    // types are ignored.
    switch (message.getString("type"))
    {
      case "connection_ack" -> acknowledged.complete(this);
      case "ping" -> send(new JsonObject().put("type", "pong"));
      case "next" -> Optional.ofNullable(handlers.get(id))
          .ifPresent(handler -> handler.handle(new GraphQlResponse(message.getJsonObject("payload"))));
      case "error" -> Optional.ofNullable(handlers.remove(id))
          .ifPresent(handler -> handler.handleError(new IllegalStateException("GraphQL error: " + message.getValue("payload"))));
      case "complete" -> Optional.ofNullable(handlers.remove(id)).ifPresent(ResponseHandler::onComplete);
      default -> { }
    }
  }

  private void failAll()
  {
    final IllegalStateException closed = new IllegalStateException("Connection closed.");
    acknowledged.completeExceptionally(closed);
    // Iterating the keys and removing each one before calling its handler skips handlers that a
    // racing message already ended.
    handlers.keySet().forEach(id -> Optional.ofNullable(handlers.remove(id)).ifPresent(handler -> handler.handleError(closed)));
  }
}
