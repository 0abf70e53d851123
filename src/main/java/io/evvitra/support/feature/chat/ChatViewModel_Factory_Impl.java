/*
 * Adapts ChatViewModel_Factory to ChatViewModel.Factory, forwarding create(ticketId) to the
 * delegate's get. Both static methods wrap one new adapter in an InstanceFactory that hands back
 * that same adapter on every get; they differ only in the declared Provider type.
 */
package io.evvitra.support.feature.chat;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ChatViewModel_Factory_Impl implements ChatViewModel.Factory {
  private final ChatViewModel_Factory delegateFactory;

  ChatViewModel_Factory_Impl(ChatViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ChatViewModel create(String ticketId) {
    return delegateFactory.get(ticketId);
  }

  public static Provider<ChatViewModel.Factory> create(
      ChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ChatViewModel.Factory> createFactoryProvider(
      ChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatViewModel_Factory_Impl(delegateFactory));
  }
}
