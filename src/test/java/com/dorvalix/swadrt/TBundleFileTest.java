/*
 * Robolectric tests of TBundleFile on bundles built by TestBundles. parse writes the bytes into a
 * private directory, points configure at that directory and file, and calls parseBundle to fill
 * entryCount, entryNames, entryData and manifestText. readManifest then copies the manifest parts
 * into a SwadRT instance. The last test runs extractEntries on a nested data.bundle next to files
 * that already exist.
 */
package com.dorvalix.swadrt;

import static com.dorvalix.swadrt.TestBundles.bundle;
import static com.dorvalix.swadrt.TestBundles.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TBundleFileTest {
    Context context = RuntimeEnvironment.getApplication();
    SwadRT rt = new SwadRT();

    /** A bundle read from the private directory, as the nested data.bundle is. */
    TBundleFile parse(byte[] bytes) throws Exception {
        // The bytes go to b.swad under getDir("parse"), the same directory and file names that
        // configure is given next.
        Files.write(new File(context.getDir("parse", 0), "b.swad").toPath(), bytes);
        TBundleFile bundle = new TBundleFile();
        bundle.configure("parse", "b.swad", false);
        bundle.parseBundle(context, rt);
        return bundle;
    }

    @Test
    public void parseReadsEntriesAndTheManifestBeforeTheTrailer() throws Exception {
        TBundleFile bundle = parse(bundle(TestBundles.manifest("epub", "start.html"),
                "a.txt", text("alpha"), "dir/b.txt", text("")));
        // Entries keep their order and their folder paths, and an empty entry still counts, with
        // zero-length data.
        assertEquals(2, bundle.entryCount);
        assertArrayEquals(new String[] {"a.txt", "dir/b.txt"}, bundle.entryNames);
        assertEquals("alpha", new String(bundle.entryData[0]));
        assertEquals(0, bundle.entryData[1].length);
        // The manifest's type and file name land in rt, read back by typeIndex and fileIndex.
        bundle.readManifest(rt);
        assertEquals("epub", rt.getManifestPart(SwadRT.typeIndex));
        assertEquals("start.html", rt.getManifestPart(SwadRT.fileIndex));
    }

    @Test
    public void bundleWithoutMarkerHasNoManifest() throws Exception {
        TBundleFile bundle = parse(bundle(null, "index.html", text("<p>no trailer here</p>")));
        assertEquals("index.html", bundle.entryNames[0]);
        // A bundle built without a manifest still yields its entries, and its manifestText is the
        // empty string.
        assertEquals("", bundle.manifestText);
    }

    @Test
    public void nestedBundleClearsOnlyItsHtmlFolder() throws Exception {
        File dir = context.getDir("nest", 0);
        Files.write(new File(dir, "keep.txt").toPath(), text("kept"));
        new File(dir, "HTML").mkdirs();
        Files.write(new File(dir, "HTML/old.html").toPath(), text("old"));
        Files.write(new File(dir, "data.bundle").toPath(), bundle(null, "new.html", text("<p>new page</p>")));

        TBundleFile bundle = new TBundleFile();
        bundle.configure("nest", "data.bundle", false);
        // Extraction removes the old contents of HTML/ but keeps keep.txt beside it, then writes
        // the new entry under HTML/.
        bundle.extractEntries(context, rt);
        assertTrue(new File(dir, "keep.txt").exists());
        assertFalse(new File(dir, "HTML/old.html").exists());
        assertEquals("<p>new page</p>", new String(Files.readAllBytes(new File(dir, "HTML/new.html").toPath())));
    }
}
