/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android key store under a
 * caller-given alias. The constructor makes sure the pair exists and generates it on first use.
 * encryptString encrypts with the certificate's public key and Base64-encodes the result, and
 * decryptString reverses this with the private key. Key store access goes through one lazily
 * loaded KeyStore instance. Most failures end in handleException, which logs, deletes the alias
 * and throws SecurityException, so after an error the next construction generates a fresh key
 * pair.
 */
package ch.sbb.spc;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Encryption {
    private static final Logger LOGGER;
    /**
     * 365 days × 86,400,000 ms per day = 31,536,000,000 ms.
     */
    private static final long ONE_YEAR_IN_MILLIS = 31536000000L;
    private static final String ENCRYPTION_PROVIDER = "AndroidOpenSSL";
    private static final String ENCRYPTION_ALGORITHM_RSA_ECB = "RSA/ECB/PKCS1Padding";
    private static final String KEYSTORE_NAME = "AndroidKeyStore";
    private static final String UTF8 = "UTF-8";
    /**
     * Saved by setFakeEnglishLocale and restored by setDefaultLocale; it stays null on API levels
     * above 23, where neither method acts.
     */
    private Locale defaultLocale;
    private KeyStore mKeyStore;

    static {
        LOGGER = LoggerFactory.getLogger(Encryption.class);
    }

    /**
     * A failed attempt has already deleted the alias inside handleException, so the retry starts
     * from an empty entry and generates a new pair. If the second attempt also fails,
     * handleException throws SecurityException out of the constructor.
     */
    Encryption(String keyAlias, Context context) throws SecurityException {
        try {
            this.createKey(keyAlias, context);
        } catch (SecurityException t) {
            try {
                this.createKey(keyAlias, context);
            } catch (SecurityException t2) {
                this.handleException(t2, keyAlias);
                Encryption.LOGGER.error("Key store initialize failed: message: " + t.getMessage() + ", cause: " + t.getCause(), t);
            }
        }
    }

    private void createKey(String keyAlias, Context context) throws SecurityException {
        this.createKeyIfRequired(keyAlias, context);
    }

    /**
     * Changes both the JVM default locale and the app resources' configuration, and only on API
     * level 23 and below.
     */
    private void setLocale(Locale targetLocale, Context ctx) {
        if (Build.VERSION.SDK_INT <= 23) {
            Locale.setDefault(targetLocale);
            Resources resources = ctx.getResources();
            Configuration config = resources.getConfiguration();
            config.locale = targetLocale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * The current default must be saved before switching, because setDefaultLocale restores
     * whatever was stored here.
     */
    private void setFakeEnglishLocale(Context ctx) {
        if (Build.VERSION.SDK_INT <= 23) {
            this.defaultLocale = Locale.getDefault();
            this.setLocale(Locale.ENGLISH, ctx);
        }
    }

    private void setDefaultLocale(Context ctx) {
        if (Build.VERSION.SDK_INT <= 23) {
            this.setLocale(this.defaultLocale, ctx);
        }
    }

    /**
     * Synchronized so concurrent first calls share one instance. The Android key store is loaded
     * with null because it takes no stream or password. Load errors are rethrown as
     * SecurityException.
     */
    private synchronized KeyStore getKeyStore() throws SecurityException {
        if (this.mKeyStore == null) {
            try {
                this.mKeyStore = KeyStore.getInstance(KEYSTORE_NAME);
                this.mKeyStore.load(null);
            } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
                throw new SecurityException(e);
            }
        }
        return this.mKeyStore;
    }

    String encryptString(String dataClearText, String keyAlias) throws SecurityException {
        // handleException always throws, so null or empty input stops here, and an existing key
        // under the alias is deleted as well.
        if (dataClearText == null || dataClearText.isEmpty() || keyAlias == null || keyAlias.isEmpty()) {
            this.handleException(new IOException("encrypt failed, empty input"), keyAlias);
        }
        Encryption.LOGGER.info("Encrypting data");
        String encryptionResult = null;
        try {
            // Android key store keys have no password, hence null. A null result means there is no
            // usable key.
            PrivateKey privateKey = (PrivateKey) this.getKeyStore().getKey(keyAlias, null);
            if (privateKey == null) {
                this.handleException(new IOException("privateKey null"), keyAlias);
            }
            // The public key is read from the certificate that was generated together with the
            // pair.
            PublicKey publicKey = this.getKeyStore().getCertificate(keyAlias).getPublicKey();
            // Rebuilt from its X.509 encoding through KeyFactory, so the named provider's cipher
            // gets a key object made from the encoded bytes rather than the key store's own
            // instance.
            PublicKey portablePublicKey = KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_RSA_ECB, ENCRYPTION_PROVIDER);
            // RSA/ECB encrypts a single block, so the UTF-8 input must be at most the key size in
            // bytes minus 11.
            cipher.init(Cipher.ENCRYPT_MODE, portablePublicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            // For example, a 2048-bit key allows 256 − 11 = 245 bytes. Non-ASCII characters take 2
            // to 4 bytes each in UTF-8, so fewer characters fit.
            cipherOutputStream.write(dataClearText.getBytes(UTF8));
            try {
                // The RSA block is only written when close() finishes the cipher, so the buffer
                // must be read after this call.
                cipherOutputStream.close();
            } catch (IOException e) {
                Encryption.LOGGER.error("Close cipherOutputStream failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            }
            // NO_WRAP gives a single line. decryptString decodes with the same flag.
            encryptionResult = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e2) {
            this.handleException(e2, keyAlias);
            return encryptionResult;
        }
        return encryptionResult;
    }

    String decryptString(String cipherText, String keyAlias) throws SecurityException {
        String plainText = null;
        // Unlike encryptString, null input returns null without touching the key store, and an
        // empty string is not rejected.
        if (cipherText == null || keyAlias == null) {
            return null;
        }
        try {
            // No provider is named here, so the platform picks one that accepts the key store's
            // private key.
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_RSA_ECB);
            PrivateKey privateKey = (PrivateKey) this.getKeyStore().getKey(keyAlias, null);
            // handleException throws, so the else branch is the only way execution continues.
            if (privateKey == null) {
                this.handleException(new IOException("privateKeyEntry null"), keyAlias);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
            }
            CipherInputStream cipherInputStream = new CipherInputStream(new BufferedInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.NO_WRAP))), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Reads one byte at a time until -1. The decrypted bytes become available as the
            // stream reaches the end of its input.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            // Copies the boxed bytes into a primitive array for UTF-8 decoding.
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = values.get(i);
            }
            plainText = new String(bytes, 0, bytes.length, UTF8);
            try {
                cipherInputStream.close();
            } catch (IOException e) {
                Encryption.LOGGER.error("Close cipherInputStream failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            }
        } catch (Exception e2) {
            // Logs the input and its decoded length before handleException deletes the key.
            Encryption.LOGGER.warn("Failed to decrypt cipherText <" + cipherText + "> with Base64 decoded length " + Base64.decode(cipherText, Base64.NO_WRAP).length);
            this.handleException(e2, keyAlias);
            return plainText;
        }
        return plainText;
    }

    /**
     * Returns true whether the key was just created or already existed. On failure it throws
     * instead of returning false.
     */
    private boolean createKeyIfRequired(String keyAlias, Context context) {
        this.setFakeEnglishLocale(context);
        boolean createKeyIfRequired = false;
        try {
            // An alias with no retrievable key is treated as missing, and generation under the
            // same alias replaces it.
            if (!this.getKeyStore().containsAlias(keyAlias) || this.getKeyStore().getKey(keyAlias, null) == null) {
                Encryption.LOGGER.info("create Keystore key");
                long now = System.currentTimeMillis();
                Date start = new Date(now);
                // 100 × 31,536,000,000 ms = 3,153,600,000,000 ms, which is one hundred 365-day
                // years from now.
                Date end = new Date(ONE_YEAR_IN_MILLIS * 100L + now);
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_NAME);
                // The padding must match the PKCS1Padding cipher used in encryptString and
                // decryptString.
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setCertificateSubject(new X500Principal("CN=SamplePass, O=Example Org, C=Switzerland")).setCertificateNotBefore(start).setCertificateNotAfter(end).setCertificateSerialNumber(BigInteger.ONE).setEncryptionPaddings("PKCS1Padding").build());
                keyPairGenerator.generateKeyPair();
                createKeyIfRequired = true;
            } else {
                createKeyIfRequired = true;
            }
        } catch (SecurityException | NoSuchProviderException | ProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | KeyStoreException | IllegalStateException | UnrecoverableEntryException | UnsupportedOperationException | NullPointerException e) {
            // The locale is restored here because handleException throws, so the restore at the
            // end of the method would not run.
            this.setDefaultLocale(context);
            this.handleException(e, keyAlias);
        }
        this.setDefaultLocale(context);
        return createKeyIfRequired;
    }

    /**
     * Never returns normally. It always ends by throwing SecurityException wrapping e. A
     * KeyStoreException during deletion is only logged, so the original error is still the one
     * thrown.
     */
    private void handleException(Exception e, String keyAlias) throws SecurityException {
        Encryption.LOGGER.error("Keystore operation failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        Throwable cause = e.getCause();
        // Logs the message of every nested cause, not just the first.
        while (cause != null) {
            Encryption.LOGGER.error("Cause: " + cause.getMessage());
            cause = cause.getCause();
        }
        try {
            if (keyAlias != null && this.getKeyStore().containsAlias(keyAlias)) {
                Encryption.LOGGER.info("KeyStore delete Alias '{}'.", keyAlias);
                this.getKeyStore().deleteEntry(keyAlias);
            }
        } catch (KeyStoreException keyStoreException) {
            Encryption.LOGGER.info("exception while deleting KeyStore: Alias '{}'.message: " + keyStoreException.getMessage() + ", cause: " + keyStoreException.getCause(), keyAlias);
        }
        throw new SecurityException(e);
    }
}
