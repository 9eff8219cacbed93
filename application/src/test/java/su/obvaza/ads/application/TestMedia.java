/*
 * Builds media bytes in memory for upload tests. One is a blank RGB PNG of a given size, written
 * through ImageIO. The other is a minimal MP4 made only of an ftyp box and a moov box, whose
 * headers carry width, height and duration and which holds no media data. The methods box, ints
 * and concat assemble every MP4 box from nested byte arrays.
 */
package su.obvaza.ads.application;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Small media files made on the spot: a PNG, and an MP4 that holds only the boxes its metadata lives in.
 */
final class TestMedia {

    private TestMedia() {
    }

    static byte[] png(int width, int height) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Every duration uses a timescale of 1000 units per second, so seconds=5 is written as 5000 in
     * the mvhd, tkhd and mdhd headers.
     */
    static byte[] mp4(int width, int height, int seconds) {
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, seconds * 1000, 0x10000), new byte[]{1, 0}, new byte[10], ints(matrix), new byte[24], ints(2));
        // tkhd holds width and height as 16.16 fixed point, hence the shift by 16: a width of 100
        // is written as 6553600.
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, seconds * 1000), new byte[16], ints(matrix), ints(width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, seconds * 1000), new byte[4]);
        byte[] hdlr = box("hdlr", ints(0, 0), "vide".getBytes(), new byte[12], "video\0".getBytes());
        // avc1 repeats width and height as two-byte big-endian values, so only their low 16 bits
        // are kept.
        byte[] avc1 = box("avc1", new byte[6], new byte[]{0, 1}, new byte[16],
                new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height},
                ints(0x480000, 0x480000, 0), new byte[]{0, 1}, new byte[32], new byte[]{0, 24, -1, -1});
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), stbl);
        byte[] trak = box("trak", tkhd, box("mdia", mdhd, hdlr, minf));
        return concat(box("ftyp", "isom".getBytes(), ints(512), "isommp41".getBytes()), box("moov", mvhd, trak));
    }

    /**
     * Each box is a four-byte size that counts the eight-byte header itself, then the type name,
     * then the body: a 12-byte body gives a size of 20.
     */
    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), type.getBytes(), body);
    }

    /**
     * ByteBuffer writes big-endian by default, which is the byte order MP4 fields use.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
