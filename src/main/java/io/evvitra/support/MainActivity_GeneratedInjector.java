/*
 * Declares the injection method that ActivityC exposes for MainActivity.
 */
package io.evvitra.support;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
