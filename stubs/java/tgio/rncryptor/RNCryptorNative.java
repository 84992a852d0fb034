package tgio.rncryptor;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.nio.charset.StandardCharsets;

/**
 * Replacement for the native RNCryptor library (it can't be had here), handing on to jncryptor.
 */
public class RNCryptorNative {

    /**
     * Decrypts Base64 RNCryptor text with the password. Text it cannot decrypt gives "", never a
     * throw.
     */
    public String decrypt(String encrypted, String password) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            return new String(new AES256JNCryptor().decryptData(data, password.toCharArray()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
