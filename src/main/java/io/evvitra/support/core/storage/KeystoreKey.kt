/*
 * Names the entries that KeystoreStore encrypts; each raw string is the preference key under which
 * that entry's ciphertext is saved.
 */
package io.evvitra.support.core.storage

/**
 * Значения в KeystoreStore. Имя файла хранилища = KeystoreStore.PREFS_NAME.
 */
enum class KeystoreKey(val raw: String) {
    ACCESS_TOKEN("auth_access_token"),
    BIOMETRIC_REFRESH("auth_bio_refresh"),
    INSTALLATION_ID("auth_installation_id"),
    PIN_ENABLED("auth_pin_enabled"),
    BIO_ENABLED("auth_bio_enabled"),
    BIO_PROMPT_SHOWN("auth_bio_prompt_shown"),
}
