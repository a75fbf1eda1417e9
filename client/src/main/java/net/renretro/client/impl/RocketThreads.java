/*
 * Holds the one scheduled pool, sized to the processor count, shared by timers and callers.
 */
package net.renretro.client.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class RocketThreads
{
  static final ScheduledExecutorService SCHEDULED_POOL =
      Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
}
