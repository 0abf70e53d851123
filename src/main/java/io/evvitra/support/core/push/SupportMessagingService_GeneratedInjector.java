/*
 * Declares the hook through which a SupportMessagingService receives its injected fields.
 */
package io.evvitra.support.core.push;

public interface SupportMessagingService_GeneratedInjector {
  void injectSupportMessagingService(SupportMessagingService service);
}
