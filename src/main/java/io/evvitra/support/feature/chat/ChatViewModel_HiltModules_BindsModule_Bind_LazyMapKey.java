/*
 * Holds ChatViewModel's fully qualified name, the lazy map key for the BindsModule binding.
 */
package io.evvitra.support.feature.chat;

public final class ChatViewModel_HiltModules_BindsModule_Bind_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "io.evvitra.support.feature.chat.ChatViewModel";
}
