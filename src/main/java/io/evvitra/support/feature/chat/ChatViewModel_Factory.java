/*
 * Builds ChatViewModel instances that need a ticket id supplied at call time alongside six
 * injected services. create captures the six providers once, and each get call pulls a value from
 * every provider and hands them, in constructor order, to newInstance. Unlike the other factories
 * here it does not implement Factory, because its get takes an argument;
 * ChatViewModel_Factory_Impl wraps it to expose the ChatViewModel.Factory interface.
 */
package io.evvitra.support.feature.chat;

import dagger.internal.Provider;

import io.evvitra.support.core.auth.AuthSession;
import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.network.VoiceConfigProvider;
import io.evvitra.support.core.socket.SocketService;
import io.evvitra.support.core.storage.AppPreferences;

public final class ChatViewModel_Factory {
  /**
   * Providers are stored rather than their values, so each get call resolves dependencies afresh;
   * whether that yields shared instances depends on how each binding is scoped.
   */
  private final Provider<ApiClient> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthSession> authSessionProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<VoiceRecorderController> voiceRecorderProvider;

  private final Provider<VoiceConfigProvider> voiceConfigProvider;

  private ChatViewModel_Factory(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthSession> authSessionProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<VoiceRecorderController> voiceRecorderProvider,
      Provider<VoiceConfigProvider> voiceConfigProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authSessionProvider = authSessionProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.voiceRecorderProvider = voiceRecorderProvider;
    this.voiceConfigProvider = voiceConfigProvider;
  }

  /**
   * The ticket id is not injected; it passes straight through as the first constructor argument,
   * so a null or empty id reaches ChatViewModel unchecked here.
   */
  public ChatViewModel get(String ticketId) {
    return newInstance(ticketId, apiProvider.get(), socketProvider.get(), authSessionProvider.get(), appPreferencesProvider.get(), voiceRecorderProvider.get(), voiceConfigProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthSession> authSessionProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<VoiceRecorderController> voiceRecorderProvider,
      Provider<VoiceConfigProvider> voiceConfigProvider) {
    return new ChatViewModel_Factory(apiProvider, socketProvider, authSessionProvider, appPreferencesProvider, voiceRecorderProvider, voiceConfigProvider);
  }

  public static ChatViewModel newInstance(String ticketId, ApiClient api, SocketService socket,
      AuthSession authSession, AppPreferences appPreferences, VoiceRecorderController voiceRecorder,
      VoiceConfigProvider voiceConfig) {
    return new ChatViewModel(ticketId, api, socket, authSession, appPreferences, voiceRecorder, voiceConfig);
  }
}
