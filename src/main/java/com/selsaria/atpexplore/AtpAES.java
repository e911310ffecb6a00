/*
 * Both directions derive the key the same way: deriveKeyAndCheck runs PBKDF2 over the password and
 * salt and returns the key bytes followed by two check bytes, and initCipher builds the AES cipher
 * from the key part alone. encrypt makes a fresh salt and IV, writes the header and streams the
 * ciphertext. decrypt reads the same header back, rebuilds the key from the stored salt, compares
 * the check bytes before decrypting anything, then streams the plaintext. The header is 39 bytes
 * before the ciphertext (4 + 1 + 16 + 2 + 16).
 */
package com.selsaria.atpexplore;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption of a stream with AES. The output is the 4 bytes "atp0", the key length in
 * bytes, a random salt, a 2-byte check value derived with the key from the password, a random IV,
 * then the AES/CBC/PKCS5Padding data. Both methods read the input to its end and close both
 * streams.
 */
public final class AtpAES {

    /**
     * Written first and compared byte for byte by decrypt; any other leading four bytes give "Not
     * an atp0 stream."
     */
    private static final byte[] MAGIC = {'a', 't', 'p', '0'};
    /**
     * Salt and IV are fresh random bytes for every stream, so two encryptions of the same text
     * with the same password differ; 16 is also the AES block size that the CBC IV must have.
     */
    private static final int SALT_LENGTH = 16;
    /**
     * These two bytes come from just past the key in the PBKDF2 output, and they let decrypt tell
     * a wrong password apart from damaged data.
     */
    private static final int CHECK_LENGTH = 2;
    private static final int IV_LENGTH = 16;
    /**
     * The count is not stored in the stream, so decrypt only works with the same value that
     * encrypt used.
     */
    private static final int ITERATIONS = 10000;

    private AtpAES() {}

    public static class InvalidKeyLengthException extends Exception {
        InvalidKeyLengthException(int keyLength) {
            super("Invalid AES key length: " + keyLength);
        }
    }

    /**
     * Wraps any GeneralSecurityException from key derivation or cipher setup, such as an algorithm
     * or key size the platform lacks.
     */
    public static class StrongEncryptionNotAvailableException extends Exception {
        StrongEncryptionNotAvailableException(Throwable cause) {
            super(cause);
        }
    }

    public static class InvalidPasswordException extends Exception {
    }

    /**
     * Covers a header that is too short, a wrong magic or key length, and ciphertext whose block
     * length or padding fails.
     */
    public static class InvalidAESStreamException extends Exception {
        InvalidAESStreamException(String message) {
            super(message);
        }
    }

    /**
     * @param keyLength 128, 192 or 256
     */
    public static void encrypt(int keyLength, char[] password, InputStream in, OutputStream out)
            throws InvalidKeyLengthException, StrongEncryptionNotAvailableException, IOException {
        try {
            // Checked before anything is written, but the finally block still closes both streams.
            if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
                throw new InvalidKeyLengthException(keyLength);
            }
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            byte[] keyAndCheck = deriveKeyAndCheck(keyLength, password, salt);
            Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, keyAndCheck, keyLength, iv);

            out.write(MAGIC);
            // The length is stored as a count of bytes in one byte, for example 256 → 32, and
            // decrypt multiplies it by 8 again.
            out.write(keyLength / 8);
            out.write(salt);
            // Writes the two bytes after the key; for 256 bits these are offsets 32 and 33 of the
            // 34 derived bytes.
            out.write(keyAndCheck, keyLength / 8, CHECK_LENGTH);
            out.write(iv);
            byte[] buffer = new byte[8192];
            int n;
            // CBC with padding holds back the last partial block until doFinal, which pads it and
            // writes it.
            while ((n = in.read(buffer)) > 0) {
                out.write(cipher.update(buffer, 0, n));
            }
            out.write(cipher.doFinal());
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // encrypt declares no stream-format exception, so a cipher failure here surfaces as an
            // IOException.
            throw new IOException(e);
        } finally {
            in.close();
            out.close();
        }
    }

    public static void decrypt(char[] password, InputStream in, OutputStream out)
            throws InvalidPasswordException, InvalidAESStreamException,
            StrongEncryptionNotAvailableException, IOException {
        try {
            DataInputStream data = new DataInputStream(in);
            byte[] magic = new byte[MAGIC.length];
            byte[] salt = new byte[SALT_LENGTH];
            byte[] check = new byte[CHECK_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            int keyLength;
            try {
                data.readFully(magic);
                // readUnsignedByte also throws EOFException at the end of the stream, so a missing
                // length byte counts as "too short" too.
                keyLength = data.readUnsignedByte() * 8;
                data.readFully(salt);
                data.readFully(check);
                data.readFully(iv);
            } catch (EOFException e) {
                throw new InvalidAESStreamException("Stream too short.");
            }
            // Magic and key length are both checked before PBKDF2 runs, so a foreign file is
            // turned away without the 10000 rounds.
            if (!Arrays.equals(magic, MAGIC)
                    || (keyLength != 128 && keyLength != 192 && keyLength != 256)) {
                throw new InvalidAESStreamException("Not an atp0 stream.");
            }
            byte[] keyAndCheck = deriveKeyAndCheck(keyLength, password, salt);
            // Compared before the cipher is set up; without this step a wrong password would only
            // show up as a padding failure and be reported as damaged data.
            if (!Arrays.equals(check, Arrays.copyOfRange(keyAndCheck, keyLength / 8,
                    keyLength / 8 + CHECK_LENGTH))) {
                throw new InvalidPasswordException();
            }
            Cipher cipher = initCipher(Cipher.DECRYPT_MODE, keyAndCheck, keyLength, iv);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = data.read(buffer)) > 0) {
                byte[] plain = cipher.update(buffer, 0, n);
                // update may return null while less than a block is buffered, so only real output
                // is written.
                if (plain != null) out.write(plain);
            }
            out.write(cipher.doFinal());
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // doFinal throws these when the ciphertext length is not a whole number of blocks or
            // the padding does not match, as with a truncated or altered stream.
            throw new InvalidAESStreamException("Damaged data: " + e.getMessage());
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * PBKDF2 gives the key followed by the check value.
     */
    private static byte[] deriveKeyAndCheck(int keyLength, char[] password, byte[] salt)
            throws StrongEncryptionNotAvailableException {
        try {
            // Asks for keyLength plus 16 bits. For example, 128 + 16 = 144 bits, so getEncoded
            // gives 18 bytes: 16 for the key and 2 for the check.
            PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS,
                    keyLength + CHECK_LENGTH * 8);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec)
                    .getEncoded();
        } catch (GeneralSecurityException e) {
            throw new StrongEncryptionNotAvailableException(e);
        }
    }

    private static Cipher initCipher(int mode, byte[] keyAndCheck, int keyLength, byte[] iv)
            throws StrongEncryptionNotAvailableException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Only the first keyLength / 8 bytes become the AES key; the trailing check bytes are
            // left out.
            cipher.init(mode, new SecretKeySpec(keyAndCheck, 0, keyLength / 8, "AES"),
                    new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new StrongEncryptionNotAvailableException(e);
        }
    }
}
