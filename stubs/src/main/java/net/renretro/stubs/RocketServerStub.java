/*
 * Vert.x test server: it rejects any Authorization header other than Bearer plus the token with
 * 401, then serves graphql-transport-ws with add and a count subscription emitting 1 up to its
 * argument every 100 ms.
 */
package net.renretro.stubs;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import graphql.GraphQL;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import io.reactivex.rxjava3.core.Flowable;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.graphql.ws.GraphQLWSHandler;

/**
 * Stand-in for the GraphQL server that the client talks to, which cannot be had here. Vert.x Web
 * GraphQL speaks graphql-transport-ws; this adds a small schema and the bearer-token check.
 */
public final class RocketServerStub
{
  private static final String SCHEMA = """
      type Query { add(a: Int!, b: Int!): Int! }
      type Subscription { count(to: Int!): Count! }
      type Count { n: Int! }""";

  /**
   * Serves ws://localhost:port/graphql; port 0 takes any free port. Returns the bound port.
   */
  public static int start(final int port, final String token)
  {
    final RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
        .type("Query", type -> type.dataFetcher("add",
            env -> env.<Integer>getArgument("a") + env.<Integer>getArgument("b")))
        .type("Subscription", type -> type.dataFetcher("count",
            env -> Flowable.intervalRange(1, env.<Integer>getArgument("to"), 100, 100, TimeUnit.MILLISECONDS)
                .map(n -> Map.of("n", n))))
        .build();
    final GraphQL graphQl = GraphQL.newGraphQL(
        new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(SCHEMA), wiring)).build();

    final Vertx vertx = Vertx.vertx();
    final Router router = Router.router(vertx);
    router.route("/graphql")
        .handler(context ->
        {
          if (("Bearer " + token).equals(context.request().getHeader("Authorization")))
          {
            context.next();
          }
          else
          {
            context.response().setStatusCode(401).end();
          }
        })
        .handler(GraphQLWSHandler.create(graphQl));
    return vertx.createHttpServer(new HttpServerOptions().addWebSocketSubProtocol("graphql-transport-ws"))
        .requestHandler(router)
        .listen(port)
        .await()
        .actualPort();
  }

  public static void main(final String[] args)
  {
    System.out.println("Listening on port " + start(Integer.parseInt(args[0]), args[1]));
  }
}
