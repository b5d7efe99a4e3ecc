package app.ui;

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

import app.session.ImageBuffer;

/** Encrypts the key-exchange block with the server's RSA public key (X.509 encoded, PKCS#1 v1.5 padding). */
public class KeyWrapper {

    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static byte[] wrap(byte[] publicKey, ImageBuffer buffer) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher rsa = Cipher.getInstance(TRANSFORMATION);
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return rsa.doFinal(buffer.toByteArray());
    }
}
