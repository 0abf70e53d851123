/*
 * Creates a new CurrentActivityTracker on every get through newInstance, which calls the
 * no-argument constructor. The factory is stateless, so create returns the same lazily initialized
 * holder instance every time.
 */
package io.evvitra.support.di;

import dagger.internal.Factory;

public final class CurrentActivityTracker_Factory implements Factory<CurrentActivityTracker> {
  @Override
  public CurrentActivityTracker get() {
    return newInstance();
  }

  public static CurrentActivityTracker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CurrentActivityTracker newInstance() {
    return new CurrentActivityTracker();
  }

  private static final class InstanceHolder {
    static final CurrentActivityTracker_Factory INSTANCE = new CurrentActivityTracker_Factory();
  }
}
