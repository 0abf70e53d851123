/*
 * Fills MainActivity's graph field: injectMembers takes one AppGraph from the provider on each
 * call and hands it to injectGraph.
 */
package io.evvitra.support;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppGraph> graphProvider;

  private MainActivity_MembersInjector(Provider<AppGraph> graphProvider) {
    this.graphProvider = graphProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectGraph(instance, graphProvider.get());
  }

  public static MembersInjector<MainActivity> create(Provider<AppGraph> graphProvider) {
    return new MainActivity_MembersInjector(graphProvider);
  }

  /**
   * Assigns the field directly, so graph must be visible in this package; callers that already
   * hold an AppGraph can skip the provider.
   */
  public static void injectGraph(MainActivity instance, AppGraph graph) {
    instance.graph = graph;
  }
}
