/*
 * Writes a TtmlSampleEntry with namespace, schema location and auxiliary MIME types set, checks
 * its size and box type, then parses the bytes back into a new entry and checks that it writes the
 * same bytes.
 */
package com.b.a.ttml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.coremedia.iso.PropertyBoxParserImpl;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

import org.junit.Test;

public class TtmlSampleEntryTest {

    private static byte[] write(TtmlSampleEntry entry) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry.getBox(Channels.newChannel(out));
        return out.toByteArray();
    }

    @Test
    public void writtenBoxParsesBackToTheSameEntry() throws Exception {
        TtmlSampleEntry entry = new TtmlSampleEntry();
        entry.setNamespace("http://www.w3.org/ns/ttml");
        entry.setSchemaLocation("ttml.xsd");
        entry.setAuxiliaryMimeTypes("image/png");
        byte[] box = write(entry);
        // Header 8, reserved 6, data reference index 2, then each string followed by one more
        // byte: 25 + 1, 8 + 1 and 9 + 1, for 61 bytes in all.
        assertEquals(8 + 6 + 2 + 25 + 1 + 8 + 1 + 9 + 1, entry.getSize());
        assertEquals(entry.getSize(), box.length);
        // Bytes 4 to 7 of a box hold its four-character type.
        assertEquals("stpp", new String(box, 4, 4, "ISO-8859-1"));

        MemoryDataSourceImpl source = new MemoryDataSourceImpl(ByteBuffer.wrap(box));
        source.position(8);
        TtmlSampleEntry parsed = new TtmlSampleEntry();
        // The source starts just past the 8-byte header, which is passed as its own slice, and the
        // content size excludes it.
        parsed.parse(source, ByteBuffer.wrap(box, 0, 8).slice(), box.length - 8, new PropertyBoxParserImpl());

        assertEquals(entry.getSize(), parsed.getSize());
        assertArrayEquals(box, write(parsed));
    }
}
