package com.gallavia.webservices.encryption;

import android.os.AsyncTask;
import android.util.Base64;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.PasswordKey;

/**
 * JNCryptor based encryption helpers.
 */
public class Encrypt {

    public interface EncryptionListener
    {
        void onEncrypted(String encryptedText);
    }
    public interface DecryptionListener
    {
        void onDecrypted(String decryptedText);
    }


    /**
     * Both encryption and decryption derive their keys from this password, so changing it makes
     * previously encrypted text impossible to decrypt.
     */
    private static final String ENCRYPTION_KEY = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    /**
     * Cached keys derived on first encryption and reused until forgetEncryptionKeys clears them.
     * Decryption never reads them.
     */
    private static PasswordKey sEncryptionKey = null;
    private static PasswordKey sHmacKey = null;


    /**
     * The next encryption derives both keys again. Decryption is unaffected.
     */
    public static void forgetEncryptionKeys() {
        sEncryptionKey = null;
        sHmacKey = null;
    }

    /**
     * Encrypts with JNCryptor and encode to Base64.
     * @param plainText The text to encrypt
     * @return the encrypted text on success
     */
    public static String encryptJNCryptor_Base64(String plainText) {
        // Stays null on any failure, including a null plainText or a null result from
        // encryptJNCryptor.
        String base64EncryptedText = null;

        try {
            byte[] encryptedBytes = encryptJNCryptor(plainText.getBytes("UTF-8"));

            // These flags must match the ones in decryptJNCryptor_Base64. The output has no '='
            // padding and no line breaks.
            base64EncryptedText = Base64.encodeToString(encryptedBytes, Base64.NO_PADDING | Base64.NO_WRAP);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return base64EncryptedText;
    }

    /**
     * JNCryptor encryption of a byte array.
     * @param originalData the data to encrypt
     * @return the encrypted byte array
     */
    static byte[] encryptJNCryptor(byte[] originalData) {
        AES256JNCryptor cryptor = new AES256JNCryptor();
        byte[] encryptedBytes = null;

        try {
            // Key derivation is done once, not on every call.
            if (sEncryptionKey == null) {
                sEncryptionKey = cryptor.getPasswordKey(ENCRYPTION_KEY.toCharArray());
            }
            if (sHmacKey == null) {
                sHmacKey = cryptor.getPasswordKey(ENCRYPTION_KEY.toCharArray());
            }

            // On CryptorException, null is returned.
            encryptedBytes = cryptor.encryptData(originalData, sEncryptionKey, sHmacKey);
        }
        catch(CryptorException e) {
            e.printStackTrace();
        }

        return encryptedBytes;
    }

    /**
     * Asynchronously encrypt a text in a background thread
     * @param textToEncrypt the text to be encrypted
     * @param listener callback for the result
     */
    public static void asyncEncrypt(String textToEncrypt, EncryptionListener listener) {
        // The work runs in the background. The listener is called on the UI thread and receives
        // null if encryption failed.
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {
            String encryptedText = null;

            protected Void doInBackground(Void... unused) {
                encryptedText = encryptJNCryptor_Base64(textToEncrypt);
                return null;
            }

            protected void onPostExecute(Void unused) {
                if (listener != null) {
                    listener.onEncrypted(encryptedText);
                }
            }
        });
    }



    /**
     * Decrypt JNCryptor and Base64 an encrypted text
     * @param encryptedText the text to be decrypted
     * @return the decrypted text on success
     */
    public static String decryptJNCryptor_Base64(String encryptedText) {
        String decryptedText = null;

        try {
            // A malformed input throws and is caught below, so the method returns null.
            byte[] encryptedBytes = Base64.decode(encryptedText, Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] decryptedBytes = decryptJNCryptor(encryptedBytes);

            decryptedText = new String(decryptedBytes, "UTF-8");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return decryptedText;
    }

    /**
     * JNCryptor decryption of a byte array.
     * @param encryptedData the data to decrypt
     * @return the decrypted byte array
     */
    static byte[] decryptJNCryptor(byte[] encryptedData) {
        AES256JNCryptor cryptor = new AES256JNCryptor();
        byte[] decryptedBytes = null;

        try {
            // Keys come from the password on every call rather than from the cached keys.
            decryptedBytes = cryptor.decryptData(encryptedData, ENCRYPTION_KEY.toCharArray());
        }
        catch(CryptorException e) {
            e.printStackTrace();
        }

        return decryptedBytes;
    }

    /**
     * Asynchronously decrypt a text in a background thread
     * @param textToDecrypt the text to be decrypted
     * @param listener callback for the result
     */
    public static void asyncDecrypt(String textToDecrypt, DecryptionListener listener) {
        // Same threading as asyncEncrypt. The listener receives null if decryption failed.
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {
            String decryptedText = null;

            protected Void doInBackground(Void... unused) {
                decryptedText = decryptJNCryptor_Base64(textToDecrypt);
                return null;
            }

            protected void onPostExecute(Void unused) {
                if (listener != null) {
                    listener.onDecrypted(decryptedText);
                }
            }
        });
    }


}
