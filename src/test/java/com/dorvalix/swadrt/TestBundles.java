/*
 * Builds the bundle files that the player tests read, and main writes six of them as .swad files
 * into the folder named by its first argument. Each bundle is built by bundle from alternating
 * name and data arguments plus a manifest string from manifest. The layout is a little-endian
 * header, then each name followed by its data, then an optional manifest trailer. zip supplies a
 * zip archive as one entry's data, and site.swad nests a manifest-less bundle inside another.
 */
package com.dorvalix.swadrt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data: writes the bundles that the player tests open from the assets. The build runs main
 * with a folder before aapt packages that folder beside src/main/assets.
 */
public class TestBundles {

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Bundle bytes from name, data pairs; a null manifest leaves out the trailer. */
    static byte[] bundle(String manifest, Object... entries) {
        // Arguments alternate name then data, so integer division ignores a trailing odd element;
        // five arguments give a count of 2.
        int count = entries.length / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // There are 4 bytes for the count plus 8 per entry (name length and data length), so three
        // entries need 28 bytes.
        ByteBuffer header = ByteBuffer.allocate(4 + count * 8).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(count);
        // The recorded name length is the UTF-8 byte count, matching the bytes written by text
        // below.
        for (int i = 0; i < count; i++)
            header.putInt(text((String) entries[2 * i]).length).putInt(((byte[]) entries[2 * i + 1]).length);
        out.writeBytes(header.array());
        for (int i = 0; i < count; i++) {
            out.writeBytes(text((String) entries[2 * i]));
            out.writeBytes((byte[]) entries[2 * i + 1]);
        }
        if (manifest != null) {
            // The trailer is the manifest as uppercase hex, then "<=>" and the hex length;
            // manifest "ab" yields "6162<=>4".
            String hex = java.util.HexFormat.of().withUpperCase().formatHex(text(manifest));
            out.writeBytes(text(hex + "<=>" + hex.length()));
        }
        return out.toByteArray();
    }

    /** A manifest whose field 1 is the type and field 7 the file. */
    static String manifest(String type, String file) {
        // Fields are joined by "=="; manifest("epub", "") leaves the last field empty.
        return "test==" + type + "==1==-==-==-==-==" + file;
    }

    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Names and texts are read in pairs, so an odd argument count throws at i + 1.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(text(namesAndTexts[i + 1]));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        // This inner bundle has no trailer and is stored whole as the data.bundle entry of
        // site.swad.
        byte[] site = bundle(null, "index.html", text("<p>site</p>"), "css/site.css", text("p {}"),
                "../../escaped.html", text("out"));
        Files.write(new File(dir, "site.swad").toPath(), bundle(manifest("html", "index.html"),
                "data.bundle", site, "../escaped.txt", text("out")));
        byte[] book = zip("SafeWebAppMain.html",
                "<A HREF=\"ch1.html\">.Chapter One</A><A HREF=\"ch2.html\">Chapter Two</A>",
                "ch1.html", "one", "ch2.html", "two", "../evil.txt", "out", "images/cover.txt", "cover");
        Files.write(new File(dir, "book.swad").toPath(), bundle(manifest("epub", ""), "data.zip", book));
        Files.write(new File(dir, "guide.swad").toPath(), bundle(manifest("pdfs", "guide.pdfs"),
                "guide.pdfs", text("Guide;http://example.com/guide.pdf")));
        Files.write(new File(dir, "note.swad").toPath(), bundle(manifest("pdfs", "note.pdfs"),
                "note.pdfs", text("http://example.com/note.pdf")));
        Files.write(new File(dir, "library.swad").toPath(), bundle(manifest("pdfs", "library.pdfs"),
                "library.pdfs", text("First;http://example.com/a.pdf|Second;http://example.com/b.pdf|http://example.com/c.pdf")));
        // The 64 zero bytes serve only as data of the right shape for a video entry.
        Files.write(new File(dir, "movie.swad").toPath(), bundle(manifest("video", "movie.mp4"),
                "movie.mp4", new byte[64]));
    }
}
