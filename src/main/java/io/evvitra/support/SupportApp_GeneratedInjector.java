/*
 * Declares the method SingletonC uses to inject SupportApp.
 */
package io.evvitra.support;

public interface SupportApp_GeneratedInjector {
  void injectSupportApp(SupportApp supportApp);
}
