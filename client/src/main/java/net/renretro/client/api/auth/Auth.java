/*
 * Opaque credential; its Builder takes a token and builds one.
 */
package net.renretro.client.api.auth;

public interface Auth
{
  interface Builder<A extends Auth>
  {
    Builder<A> token(String token);

    A build();
  }
}
