/*
 * Callbacks for one stream of results: each item, then either a terminal error or a normal end.
 */
package net.renretro.client.impl;

public interface ResponseHandler<T>
{
  void handle(T response);

  void handleError(Throwable error);

  void onComplete();
}
