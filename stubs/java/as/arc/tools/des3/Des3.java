// Stand-in for as.arc.tools.des3.Des3 (outside code, not served by any registry): Triple DES
// (DESede/CBC/PKCS5Padding) with Base64 text. The key is this stand-in's own, so text encoded by
// the original library cannot be read here.
package as.arc.tools.des3;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Des3 {
    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";
    private static final byte[] KEY = "aiSecure-standin-3des-k1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "ivDes3v1".getBytes(StandardCharsets.US_ASCII);

    private static SecretKey secretKey;

    private Des3() {
    }

    /** Builds the secret key from the built-in key bytes; encode and decode build it when needed. */
    public static synchronized void createSecretKey() {
        if (secretKey != null) {
            return;
        }
        try {
            secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESedeKeySpec(KEY));
        } catch (Exception e) {
            throw new IllegalStateException("DESede is not available", e);
        }
    }

    /** Encrypts UTF-8 text and returns it as Base64 text. */
    public static String encode(String plainText) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /** Decrypts Base64 text made by encode; throws for text that is not such ciphertext. */
    public static String decode(String encryptText) throws Exception {
        byte[] encrypted = Base64.decode(encryptText, Base64.DEFAULT);
        if (encrypted.length == 0) {
            throw new IllegalArgumentException("not DESede text");
        }
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        createSecretKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, secretKey, new IvParameterSpec(IV));
        return cipher;
    }
}
