/*
 * Checks M3u8Parser.parseAllSeg and DocParser.getAllPics on files written to a temporary folder.
 * Both resolve entries against the file's own folder into absolute paths, return an empty list for
 * content they reject and null for a file that does not exist.
 */
package com.britenia.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Test
    public void m3u8SegmentsResolveAgainstPlaylistFolder() throws Exception {
        File playlist = write("index.m3u8", "\n#EXTM3U\n#EXTINF:10.0,\nseg0.ts\n# comment\n\n#EXT-X-ENDLIST\nhd/seg1.ts\n");
        String dir = folder.getRoot().getAbsolutePath() + "/";
        assertEquals(List.of(dir + "seg0.ts", dir + "hd/seg1.ts"), M3u8Parser.parseAllSeg(playlist));
        assertEquals(List.of(), M3u8Parser.parseAllSeg(write("bad.m3u8", "seg0.ts\n#EXTM3U\nseg1.ts\n")));
        assertNull(M3u8Parser.parseAllSeg(new File(folder.getRoot(), "none.m3u8")));
    }

    @Test
    public void docPicturesResolveAgainstDocumentFolder() throws Exception {
        File info = write("info.json", "{\"pages\": [{\"name\": \"p1.png\"},\n{\"size\": 1}, {\"name\": \"p2.png\"}]}");
        String dir = folder.getRoot().getAbsolutePath() + "/";
        assertEquals(List.of(dir + "p1.png", dir + "p2.png"), DocParser.getAllPics(info));
        assertEquals(List.of(), DocParser.getAllPics(write("bad.json", "not json")));
        assertNull(DocParser.getAllPics(new File(folder.getRoot(), "none.json")));
    }
}
