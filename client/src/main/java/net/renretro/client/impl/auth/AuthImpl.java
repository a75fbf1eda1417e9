/*
 * Token holder; Lombok fills the empty builder class with token and build, which satisfies
 * Auth.Builder.
 */
package net.renretro.client.impl.auth;

import lombok.Builder;
import lombok.Getter;

import net.renretro.client.api.auth.Auth;

@Builder
@Getter
public final class AuthImpl implements Auth
{
  private final String token;

  public static final class AuthImplBuilder implements Auth.Builder<Auth>
  {
  }
}
