/*
 * Stores one bank card on the device. The ciphers from encrypter and decrypter are handed to save
 * and open, because the key demands strong biometric authentication on every use. The sealed blob
 * is one length byte, then the IV, then the GCM ciphertext. A JSON file beside it keeps only the
 * bank and last four digits, which facts reads without unlocking. When the key is found
 * permanently invalidated, forget wipes both files and the key, so facts then reports nothing
 * saved.
 */
package ir.brasalio.present.feature.browser

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Saved bank card details. Holds one card — number, month, year and CVV2 —
 * sealed on the device with an AES-GCM key that needs strong biometric
 * authentication for every use; biometrics enrolled after the key was made
 * invalidate it. The key is created on demand by [key].
 *
 * Only the bank and the last 4 digits are kept in the clear, so it can be
 * shown which card is saved before anything is unlocked. The rest of the
 * card lives only inside the sealed blob.
 */
class CardWallet private constructor(private val dir: File) {
    private val data = File(dir, "card-wallet.bin")
    private val meta = File(dir, "card-wallet.json")

    /** What can be shown before anything is unlocked. Null if unsaved or unreadable. */
    fun facts(): WalletFacts? = runCatching {
        if (!data.exists()) return null
        val m = JSONObject(meta.readText())
        // The bank name is capped at 30 characters. Anything but exactly four digits for last4
        // makes the whole result null rather than showing a malformed hint.
        WalletFacts(m.getString("bank").take(30), m.getString("last4").takeIf { len ->
            len.length == 4 && len.all { c -> c.isDigit() }
        } ?: return null)
    }.getOrNull()

    /** Cipher for sealing a card, creating the key if needed; null if the key can't be used. */
    fun encrypter(): Cipher? = runCatching {
        Cipher.getInstance(TRANSFORM).apply { init(Cipher.ENCRYPT_MODE, key(create = true)) }
    }.getOrElse {
        // An invalidated key can never open the old blob, so everything is cleared and the next
        // encrypter call generates a fresh key.
        if (it is KeyPermanentlyInvalidatedException) forget()
        null
    }

    /** Cipher for opening the saved card with the IV stored in the blob;
     *  null if nothing is saved or there's no usable key. */
    fun decrypter(): Cipher? = runCatching {
        val raw = data.readBytes()
        // Byte 0 is the IV length written by save. With a 12-byte IV, byte 0 is 12 and bytes 1 to
        // 12 are copied out. A missing or empty file throws here and ends as null.
        val iv = raw.copyOfRange(1, 1 + raw[0])
        Cipher.getInstance(TRANSFORM).apply {
            // The key is never created here. A missing key fails check in key and yields null,
            // since there would be nothing it could decrypt. The 128-bit tag length must match
            // what sealing produced.
            init(Cipher.DECRYPT_MODE, key(create = false), GCMParameterSpec(128, iv))
        }
    }.getOrElse {
        if (it is KeyPermanentlyInvalidatedException) forget()
        null
    }

    /** Seals a complete card. The cipher's own IV is prepended so the blob is self-contained. */
    fun save(cipher: Cipher, card: SavedCard) {
        val plain = JSONObject()
            .put("n", card.number).put("m", card.month)
            .put("y", card.year).put("c", card.cvv2)
            .toString().toByteArray()
        try {
            val sealed = cipher.doFinal(plain)
            val iv = cipher.iv
            // The layout is one length byte, then the IV, then the ciphertext with its tag. open
            // and decrypter rely on exactly this order.
            data.writeBytes(byteArrayOf(iv.size.toByte()) + iv + sealed)
            // Recomputed here, not taken from the caller, so the clear-text
            // metadata and the sealed blob can never disagree.
            val parsed = factsOf(card.number)
            meta.writeText(
                JSONObject().put("bank", parsed.bank).put("last4", parsed.last4).toString(),
            )
        } finally {
            // The plaintext bytes are zeroed even when doFinal throws.
            plain.fill(0)
        }
    }

    /** Decrypts the whole card; null if nothing is saved, decryption fails,
     *  or the blob was damaged. */
    fun open(cipher: Cipher): SavedCard? {
        val raw = runCatching { data.readBytes() }.getOrNull() ?: return null
        // The ciphertext starts after the length byte and IV. With a 12-byte IV it begins at index
        // 13. A failed tag check or unauthenticated cipher returns null instead of throwing.
        val plain = runCatching { cipher.doFinal(raw.copyOfRange(1 + raw[0], raw.size)) }
            .getOrNull() ?: return null
        try {
            val json = JSONObject(String(plain))
            return SavedCard(
                json.getString("n"), json.getString("m"),
                json.getString("y"), json.getString("c"),
            )
        } catch (e: Exception) {
            // A blob that decrypts but lacks any of the n, m, y or c fields counts as damaged.
            return null
        } finally {
            plain.fill(0)
        }
    }

    /** Empties the wallet and deletes the key. */
    fun forget() {
        data.delete()
        meta.delete()
        runCatching {
            // Failures deleting the key are ignored; the files were already removed above.
            KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(ALIAS)
        }
    }

    /**
     * Returns the wallet key. A missing key is generated only when [create]
     * is true; otherwise a missing key throws.
     */
    private fun key(create: Boolean): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        // This throws IllegalStateException when no key exists and create is false. decrypter's
        // runCatching turns that into null.
        check(create)
        val spec = KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            // Enrolling a new biometric invalidates the key.
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A timeout of 0 requires authentication for each single use of the key,
                    // limited to strong biometrics.
                    setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                }
            }
            .build()
        return KeyGenerator.getInstance("AES", KEYSTORE)
            .apply { init(spec) }.generateKey()
    }

    companion object {
        private const val ALIAS = "noko-card-wallet"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORM = "AES/GCM/NoPadding"

        /**
         * Null unless the device runs API 30 or later and strong biometric
         * authentication is available right now. The wallet is stored in the
         * no-backup files directory.
         */
        fun create(context: Context): CardWallet? {
            // The canAuthenticate overload taking authenticator flags exists only from API 30,
            // matching the key's authentication parameters.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
            val bm = context.getSystemService(BiometricManager::class.java) ?: return null
            if (bm.canAuthenticate(Authenticators.BIOMETRIC_STRONG)
                != BiometricManager.BIOMETRIC_SUCCESS
            ) return null
            return CardWallet(context.noBackupFilesDir)
        }
    }
}
