/*
 * Runs a task once on the shared pool after a Duration truncated to whole milliseconds.
 */
package net.renretro.client.impl;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class RocketScheduler
{
  static ScheduledFuture<?> schedule(final Runnable task, final Duration delay)
  {
    return RocketThreads.SCHEDULED_POOL.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
  }
}
