package app.ui;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Session stream cipher: AES-128 counter mode, byte by byte, one instance per direction (see WIRE.md). */
public class StreamCipher {

    public static final int KEY_SIZE = 16;

    private static final int DIRECTION_NONE = 0;
    private static final int DIRECTION_OUT = 1;
    private static final int DIRECTION_IN = 2;

    private final Cipher aes;
    private final byte[] counter = new byte[16];
    private final byte[] keystream = new byte[16];
    private int used = 16;
    private int direction = DIRECTION_NONE;

    public StreamCipher(byte[] key) {
        if (key == null || key.length != KEY_SIZE) {
            throw new IllegalArgumentException("session key must be 16 bytes");
        }
        try {
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES not available", e);
        }
    }

    /** A fresh random 128-bit session key. */
    public static byte[] generateKey() {
        byte[] key = new byte[KEY_SIZE];
        new SecureRandom().nextBytes(key);
        return key;
    }

    private void bind(int dir) {
        if (direction == dir) {
            return;
        }
        if (direction != DIRECTION_NONE) {
            throw new IllegalStateException("one StreamCipher serves one direction only");
        }
        direction = dir;
        // counter start: all zero for client->server, first byte 0x80 for server->client
        counter[0] = (byte) (dir == DIRECTION_IN ? 0x80 : 0x00);
    }

    private byte next(byte b) {
        if (used == 16) {
            try {
                aes.doFinal(counter, 0, 16, keystream, 0);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES failure", e);
            }
            for (int i = 15; i >= 0; i--) {
                if (++counter[i] != 0) {
                    break;
                }
            }
            used = 0;
        }
        return (byte) (b ^ keystream[used++]);
    }

    /** Encrypts one outgoing byte. */
    public byte encrypt(byte b) {
        bind(DIRECTION_OUT);
        return next(b);
    }

    /** Decrypts one incoming byte. */
    public byte decrypt(byte b) {
        bind(DIRECTION_IN);
        return next(b);
    }

    public void encrypt(byte[] buf, int offset, int count) {
        bind(DIRECTION_OUT);
        for (int i = offset; i < offset + count; i++) {
            buf[i] = next(buf[i]);
        }
    }

    public void decrypt(byte[] buf, int offset, int count) {
        bind(DIRECTION_IN);
        for (int i = offset; i < offset + count; i++) {
            buf[i] = next(buf[i]);
        }
    }
}
