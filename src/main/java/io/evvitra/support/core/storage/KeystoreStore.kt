/*
 * Encrypts strings with AES-GCM under a 256-bit key held in the Android Keystore, and saves each
 * one as Base64 of the IV followed by the ciphertext in a private SharedPreferences file. set
 * encrypts, string reverses that layout and decrypts, and masterKey creates the key on first use
 * and reuses it afterwards.
 */
package io.evvitra.support.core.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

/**
 * AES-GCM, мастер-ключ в AndroidKeyStore.
 */
class KeystoreStore(
    context: Context,
    private val keyAlias: String = KEY_ALIAS_DEFAULT,
) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun string(key: KeystoreKey): String? {
        val stored = prefs.getString(key.raw, null) ?: return null
        // Any failure, such as bad Base64, a value shorter than the IV, or a tag mismatch after
        // the key was replaced, yields null instead of an exception.
        return runCatching {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            // The first 12 bytes are the IV written by set; the rest is the ciphertext with the
            // 128-bit tag appended.
            val iv = bytes.copyOfRange(0, GCM_IV_LENGTH)
            val cipherBytes = bytes.copyOfRange(GCM_IV_LENGTH, bytes.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            String(cipher.doFinal(cipherBytes), Charsets.UTF_8)
        }.getOrNull()
    }

    fun set(value: String, key: KeystoreKey) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates a fresh one; it must be read back from
        // cipher.iv and stored with the data.
        cipher.init(Cipher.ENCRYPT_MODE, masterKey())
        val cipherBytes = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val combined = cipher.iv + cipherBytes
        prefs.edit {
            putString(key.raw, Base64.encodeToString(combined, Base64.NO_WRAP))
        }
    }

    fun delete(key: KeystoreKey) {
        prefs.edit { remove(key.raw) }
    }

    /**
     * BIO_PROMPT_SHOWN is never cleared here, and INSTALLATION_ID survives when keepInstallationId
     * is true.
     */
    fun wipeAuthData(keepInstallationId: Boolean = false) {
        delete(KeystoreKey.ACCESS_TOKEN)
        delete(KeystoreKey.BIOMETRIC_REFRESH)
        delete(KeystoreKey.PIN_ENABLED)
        delete(KeystoreKey.BIO_ENABLED)
        if (!keepInstallationId) delete(KeystoreKey.INSTALLATION_ID)
    }

    /**
     * Synchronized so that two concurrent first calls cannot each generate a key under the same
     * alias, with one replacing the other.
     */
    @Synchronized
    private fun masterKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    private companion object {
        const val PREFS_NAME = "secure_store"
        const val KEY_ALIAS_DEFAULT = "io.evvitra.support.keystore_master"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val GCM_IV_LENGTH = 12
        const val GCM_TAG_BITS = 128
    }
}
