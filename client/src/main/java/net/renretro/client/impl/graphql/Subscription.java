/*
 * Cancels one GraphQL subscription; GraphQlClient hands it out as a lambda.
 */
package net.renretro.client.impl.graphql;

@FunctionalInterface
public interface Subscription
{
  void close();
}
