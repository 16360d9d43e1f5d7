/*
 * Holds two RSA helpers: one reads a public key's PEM text from the app's assets, the other
 * encrypts bytes with a public key given in X.509 encoded form. The PEM reader strips only the
 * dash lines and returns the Base64 body as one string, so its output must be Base64 decoded
 * before it can be passed as keyData.
 */
package com.baidu.wifiblecollector.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil {
	/**
	 * Byte form of the text #PART#, encoded with the platform default charset.
	 */
	public static final byte[] PART_MARKER = "#PART#".getBytes();

    // Reads the PEM body from assets, skipping the "-----" header and footer lines.
    public static String readPublicKeyPem(Context context) {
        try (InputStreamReader reader = new InputStreamReader(context.getResources().getAssets().open("rsa_public_key.pem"))) {
            BufferedReader br = new BufferedReader(reader);
            String line = null;
            String pem = "";
            // Body lines are joined with no separator, so a key wrapped over several lines comes
            // back as one continuous Base64 string. Any exception, including a missing asset, is
            // printed and the method returns null.
            while((line = br.readLine()) != null) {
                if(line.charAt(0) == '-') continue;
                pem += line;
            }
            return pem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * keyData must be the DER bytes of an X.509 SubjectPublicKeyInfo. PKCS#1 v1.5 padding takes 11
     * bytes of each block, so a 2048-bit key (256 bytes) accepts at most 245 bytes of data; longer
     * input makes doFinal throw IllegalBlockSizeException.
     */
    public static byte[] encryptWithPublicKey(byte[] data, byte[] keyData) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
