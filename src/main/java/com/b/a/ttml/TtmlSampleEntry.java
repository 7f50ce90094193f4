/*
 * Writes and reads an ISO sample entry box of type "stpp" whose body is 6 reserved bytes, a 2-byte
 * data reference index and three zero-terminated UTF-8 strings (namespace, schema location,
 * auxiliary MIME types), followed by child boxes. getBox emits the header, that fixed body and
 * then the children, and getSize must count exactly the same bytes. parse reads the same layout
 * back and passes the rest of the content to initContainer. The setters and parse fill the three
 * string fields, which both getBox and getSize read.
 */
package com.b.a.ttml;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

public class TtmlSampleEntry extends AbstractSampleEntry {
    /**
     * The empty defaults let getSize and getBox run before any setter is called; a null here would
     * make utf8Length throw.
     */
    private String namespace = "";
    private String schemaLocation = "";
    private String auxiliaryMimeTypes = "";

    public TtmlSampleEntry() {
        super("stpp");
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }

    public void setAuxiliaryMimeTypes(String auxiliaryMimeTypes) {
        this.auxiliaryMimeTypes = auxiliaryMimeTypes;
    }

    @Override
    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        writableByteChannel.write(getHeader());
        // Layout is 6 reserved bytes, a 2-byte data reference index, then three strings each
        // followed by a 1-byte terminator. The size counts each string's UTF-8 encoded byte
        // count. For example, namespace "abc"
        // with two empty strings gives 6+2+4+1+1 = 14 bytes.
        ByteBuffer bb = ByteBuffer.allocate(6 + 2 + utf8Length(namespace) + 1 + utf8Length(schemaLocation) + 1 + utf8Length(auxiliaryMimeTypes) + 1);

        // The 6 reserved bytes are skipped, not written; ByteBuffer.allocate zero-fills them.
        bb.position(6);
        IsoTypeWriter.writeUInt16(bb, dataReferenceIndex);
        IsoTypeWriter.writeZeroTermUtf8String(bb, namespace);
        IsoTypeWriter.writeZeroTermUtf8String(bb, schemaLocation);
        IsoTypeWriter.writeZeroTermUtf8String(bb, auxiliaryMimeTypes);
        // After the three string writes the position sits at the buffer's end, so without the
        // rewind the write would send nothing.
        writableByteChannel.write((ByteBuffer) bb.rewind());
        writeContainer(writableByteChannel);
    }

    @Override
    public long getSize() {
        long s = getContainerSize();
        long t = (6 + 2 + utf8Length(namespace) + 1 + utf8Length(schemaLocation) + 1 + utf8Length(auxiliaryMimeTypes) + 1);
        // The header is 16 bytes when largeBox is set or when the total with an 8-byte header
        // would reach 2^32, which cannot fit a 32-bit size; otherwise it is 8. For example, no
        // children and namespace "abc" give t = 14, so 22.
        return s + t + ((largeBox || (s + t + 8) >= (1L << 32)) ? 16 : 8);
    }

    @Override
    public void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        // The first 8 bytes are the reserved area and the index; position 6 skips the reserved
        // part before the uint16 is read.
        ByteBuffer preamble = ByteBuffer.allocate(6 + 2);
        dataSource.read((ByteBuffer) preamble.rewind());
        preamble.position(6);
        this.dataReferenceIndex = IsoTypeReader.readUInt16(preamble);

        // Each 1024-byte read overshoots the string being read, so the start of the strings is
        // kept and every later seek is computed from it.
        long read = dataSource.position();
        ByteBuffer bb = ByteBuffer.allocate(1024);
        dataSource.read((ByteBuffer) bb.rewind());
        namespace = IsoTypeReader.readString((ByteBuffer) bb.rewind());
        // This seeks just past the namespace's terminator; with namespace "abc" at start R, the
        // next string begins at R + 4.
        dataSource.position(read + utf8Length(namespace) + 1);
        dataSource.read((ByteBuffer) bb.rewind());
        schemaLocation = IsoTypeReader.readString((ByteBuffer) bb.rewind());
        dataSource.position(read + utf8Length(namespace) + utf8Length(schemaLocation) + 2);
        dataSource.read((ByteBuffer) bb.rewind());
        auxiliaryMimeTypes = IsoTypeReader.readString((ByteBuffer) bb.rewind());
        dataSource.position(read + utf8Length(namespace) + utf8Length(schemaLocation) + utf8Length(auxiliaryMimeTypes) + 3);
        // The size handed to the children is contentSize less header.remaining(), the three
        // strings' byte lengths and their three terminators.
        initContainer(dataSource, contentSize - (header.remaining() + utf8Length(namespace) + utf8Length(schemaLocation) + utf8Length(auxiliaryMimeTypes) + 3), boxParser);
    }

    private static int utf8Length(String s) {
        // This counts encoded bytes, not chars: "é" is one char but 2 bytes, and that difference
        // matters for both buffer sizing and seeking.
        return s.getBytes(Charset.forName("UTF-8")).length;
    }
}
