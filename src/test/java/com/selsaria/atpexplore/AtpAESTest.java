package com.selsaria.atpexplore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AtpAESTest {

    private static final byte[] TEXT = "A secret line.\nAnd another, longer than one AES block.\n"
            .getBytes();

    /** Remembers whether it was closed: the callers close neither stream. */
    private static class Closing extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    private static byte[] encrypt(int keyLength, String password) throws Exception {
        Closing out = new Closing();
        AtpAES.encrypt(keyLength, password.toCharArray(), new ByteArrayInputStream(TEXT), out);
        assertTrue(out.closed);
        return out.toByteArray();
    }

    private static byte[] decrypt(String password, byte[] data) throws Exception {
        Closing out = new Closing();
        AtpAES.decrypt(password.toCharArray(), new ByteArrayInputStream(data), out);
        assertTrue(out.closed);
        return out.toByteArray();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        for (int keyLength : new int[]{128, 256}) {
            byte[] data = encrypt(keyLength, "pass word");
            assertEquals("atp0", new String(data, 0, 4, "US-ASCII"));
            assertTrue(!new String(data, "ISO-8859-1").contains("secret"));
            assertArrayEquals(TEXT, decrypt("pass word", data));
        }
        assertTrue(!Arrays.equals(encrypt(128, "p"), encrypt(128, "p")));
    }

    @Test(expected = AtpAES.InvalidPasswordException.class)
    public void wrongPasswordIsToldApart() throws Exception {
        decrypt("wrong", encrypt(128, "right"));
    }

    @Test
    public void foreignShortOrDamagedStreamsAreInvalid() throws Exception {
        byte[] good = encrypt(128, "pw");
        byte[] damaged = good.clone();
        damaged[damaged.length - 1] ^= 0x55;
        byte[][] streams = {"PK\u0003\u0004 not ours at all, a zip file".getBytes(),
                Arrays.copyOf(good, 20), Arrays.copyOf(good, good.length - 3), damaged};
        for (byte[] stream : streams) {
            try {
                decrypt("pw", stream);
                fail("decrypted " + stream.length + " bytes");
            } catch (AtpAES.InvalidAESStreamException expected) {
            }
        }
    }

    @Test(expected = AtpAES.InvalidKeyLengthException.class)
    public void keyLengthMustBe128192Or256() throws Exception {
        encrypt(100, "pw");
    }
}
