/*
 * JUnit tests that compress bytes with the implode streams and check that the explode streams give
 * them back unchanged. The `implode` and `exploded` helpers drive one stream each, and the tests
 * combine them over text, runs, random bytes and a fixed byte stream. Other tests check the
 * `Compress` thread's length and CRC, and `compressXml`. They also check that bad constructor
 * arguments are refused, and which error number the readers give for corrupt or failing input.
 */
package ralrizo.DCL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.Test;

public class ImplodeExplodeTest {

    /**
     * Repeated tags and words give the compressor matches to find, and the prose gives it
     * literals.
     */
    private static final byte[] TEXT = ("<a><b>text</b><b>text</b></a> The quick brown fox jumps over the lazy dog.\n"
            + "Implode and Explode speak a dictionary format of literals and matches.\n").getBytes();

    /**
     * The stream is closed and joined before the target buffer is read, and then its error must be
     * 0.
     */
    private static byte[] implode(byte[] data, int mode, int dictSize) throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        ImplodeOutputStream out = new ImplodeOutputStream(target, mode, dictSize);
        out.write(data);
        out.close();
        out.join();
        assertEquals(0, out.getError());
        return target.toByteArray();
    }

    /**
     * Copies in chunks of up to 1000 bytes until `read` returns -1, so it relies on the stream
     * ending.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        while ((n = in.read(buf)) != -1)
            all.write(buf, 0, n);
        return all.toByteArray();
    }

    /** Reads the data back through ExplodeInputStream until -1 and returns getError(). */
    private static int explode(byte[] compressed, ByteArrayOutputStream result) throws IOException {
        ExplodeInputStream in = new ExplodeInputStream(new ByteArrayInputStream(compressed));
        result.write(readAll(in));
        return in.getError();
    }

    private static byte[] exploded(byte[] compressed) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        assertEquals(0, explode(compressed, result));
        return result.toByteArray();
    }

    /**
     * Cycles through TEXT, so byte TEXT.length equals byte 0 and long inputs repeat far back in
     * the dictionary.
     */
    private static byte[] repeatedText(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = TEXT[i % TEXT.length];
        return data;
    }

    @Test
    public void roundTripInBothModesAndAllDictionaries() throws Exception {
        // Text, a run longer than the 516-byte match cap, and random bytes, over several input blocks.
        ByteArrayOutputStream mixed = new ByteArrayOutputStream();
        // A fixed seed makes the noise, and so any failure, the same on every run.
        Random random = new Random(42);
        for (int block = 0; block < 6; block++) {
            // Sizes grow with each block: block 0 gives 1500 text, 700 run and 1200 noise bytes,
            // and block 5 gives 3000, 1200 and 1200.
            mixed.write(repeatedText(1500 + block * 300));
            byte[] run = new byte[700 + block * 100];
            Arrays.fill(run, (byte) block);
            mixed.write(run);
            byte[] noise = new byte[1200];
            random.nextBytes(noise);
            mixed.write(noise);
        }
        // 4095 bytes of text and 4094 zero bytes reach the end of the compressor's buffer.
        byte[][] inputs = { mixed.toByteArray(), repeatedText(4095), new byte[4094] };
        for (byte[] data : inputs)
            for (int mode : new int[] { Codes.BINARY, Codes.ASCII })
                for (int dictSize : new int[] { 1024, 2048, 4096 })
                    assertArrayEquals("mode " + mode + ", dictionary " + dictSize + ", " + data.length + " bytes",
                            data, exploded(implode(data, mode, dictSize)));
    }

    @Test
    public void knownStreamOfTheFormat() throws Exception {
        byte[] text = "AIAIAIAIAIAIA".getBytes();
        // A fixed compressed form of the text, checked in both directions, so the format itself is
        // pinned down and not only a round trip.
        byte[] known = { 0x00, 0x04, (byte) 0x82, 0x24, 0x25, (byte) 0x8F, (byte) 0x80, 0x7F };
        assertArrayEquals(known, implode(text, Codes.BINARY, 1024));
        assertArrayEquals(text, exploded(known));
    }

    @Test
    public void compressThreadCountsLengthAndCrc() throws Exception {
        byte[] data = repeatedText(10000);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        Compress compress = new Compress(new ByteArrayInputStream(data), target);
        compress.start();
        compress.join();
        CRC32 crc = new CRC32();
        crc.update(data);
        assertEquals(data.length, compress.getLength());
        // CRC32 gives a long, so its low 32 bits are compared with the int from `getCRC`.
        assertEquals((int) crc.getValue(), compress.getCRC());
        assertArrayEquals(data, exploded(target.toByteArray()));
    }

    /** Writes the data through ExplodeOutputStream, then close and join. */
    private static byte[] explodedByOutputStream(byte[] compressed) throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        ExplodeOutputStream out = new ExplodeOutputStream(target);
        out.write(compressed);
        out.close();
        out.join();
        assertEquals(0, out.getError());
        return target.toByteArray();
    }

    @Test
    public void explodeOutputStreamWritesTheOriginal() throws Exception {
        assertArrayEquals(TEXT, explodedByOutputStream(implode(TEXT, Codes.ASCII, 2048)));
    }

    @Test
    public void implodeInputStreamReadsToTheEnd() throws Exception {
        byte[] data = repeatedText(9000);
        // The one-argument constructor and an explicit binary mode with a 2048 dictionary must
        // both produce a stream that decodes.
        InputStream[] streams = { new ImplodeInputStream(new ByteArrayInputStream(data)),
                new ImplodeInputStream(new ByteArrayInputStream(data), Codes.BINARY, 2048) };
        for (InputStream in : streams)
            assertArrayEquals(data, explodedByOutputStream(readAll(in)));
    }

    @Test
    public void compressXmlGivesTheWholeStream() throws Exception {
        String xml = "<a><b>text</b><b>text</b></a>";
        assertArrayEquals(xml.getBytes(), exploded(CompressionHelper.compressXml(xml).toByteArray()));
    }

    @Test
    public void invalidModeOrDictionaryIsRefused() throws Exception {
        try {
            // Only `Codes.BINARY` and `Codes.ASCII` are used as modes elsewhere, and 2 must throw
            // `InvalidModeException`.
            new ImplodeOutputStream(new ByteArrayOutputStream(), 2, 4096);
            fail("mode 2 accepted");
        } catch (InvalidModeException expected) {
        }
        try {
            // 1000 is not one of the 1024, 2048 and 4096 sizes used above, so it must throw.
            new ImplodeOutputStream(new ByteArrayOutputStream(), Codes.BINARY, 1000);
            fail("dictionary 1000 accepted");
        } catch (InvalidDictionarySizeException expected) {
        }
    }

    /**
     * The timeout fails the test rather than letting it hang if a corrupt stream keeps the reader
     * from ever returning -1.
     */
    @Test(timeout = 20000)
    public void corruptDataOrFailedInputEndsTheReaderWithAnError() throws Exception {
        byte[] compressed = implode(repeatedText(3000), Codes.ASCII, 4096);
        byte[] badDictionary = compressed.clone();
        // Byte 1 is overwritten here and byte 0 below, which the test expects to give errors 1 and
        // 2.
        badDictionary[1] = 7;
        byte[] badMode = compressed.clone();
        badMode[0] = 3;
        byte[] cutShort = Arrays.copyOf(compressed, compressed.length / 2);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        assertEquals(1, explode(badDictionary, result));
        assertEquals(2, explode(badMode, result));
        // A stream compressed from empty input decodes with error 3.
        assertEquals(3, explode(implode(new byte[0], Codes.BINARY, 1024), result));
        // The three header failures above produce no output bytes.
        assertEquals(0, result.size());
        assertEquals(4, explode(cutShort, result));
        byte[] decoded = result.toByteArray();
        // Output from a stream cut in half must be a prefix of the original.
        assertArrayEquals(Arrays.copyOf(repeatedText(3000), decoded.length), decoded);
        // Each read throws, yet `readAll` returns normally, and the failure shows up only as error
        // 4.
        ImplodeInputStream failed = new ImplodeInputStream(new InputStream() {
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        readAll(failed);
        assertEquals(4, failed.getError());
    }
}
