package com.selsaria.atpexplore;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class FileTypesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void commandLinePrintsTheTypeOfEachKindOfFile() throws Exception {
        String[][] cases = {
                {"%PDF-1.4\n", "PDF"},
                {"PK\u0003\u0004rest", "ZIP"},
                {"atp0\u0010salt", "ATP0"},
                {"line one\r\nline two\n", "TXT"},
                {"tab\there", "Unknown"},
                {"", "Unknown"},
        };
        PrintStream stdout = System.out;
        try {
            for (String[] c : cases) {
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                System.setOut(new PrintStream(printed, true));
                FileTypeTest.main(new String[]{file("f", c[0].getBytes("ISO-8859-1")).getPath()});
                assertEquals(c[0], "File type: " + c[1], printed.toString().trim());
            }
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void mimeTypeByExtensionThenByContent() throws Exception {
        MyMime mime = new MyMime();
        assertEquals("text/plain", mime.getMimeType(file("notes.TXT", new byte[]{1}), false));
        assertEquals(MyMime.MIMETYPE_ATP_ENCRYPTED, mime.getMimeType(file("s.atp0", new byte[0]), false));
        assertEquals("application/x-7z-compressed", mime.getMimeType(file("a.7z", new byte[0]), false));

        File secret = file("secret", "atp0data".getBytes());
        assertEquals("application/octet-stream", mime.getMimeType(secret, false));
        assertEquals(MyMime.MIMETYPE_ATP_ENCRYPTED, mime.getMimeType(secret, true));
        assertEquals("application/pdf", mime.getMimeType(file("doc", "%PDF".getBytes()), true));
        assertEquals("text/plain", mime.getMimeType(file("readme.", "hello".getBytes()), true));
        assertEquals("application/octet-stream", mime.getMimeType(file("bin", new byte[]{0, 1}), true));
    }
}
