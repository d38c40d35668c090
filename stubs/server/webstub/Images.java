/*
 * Part of the web service stand-in (see StubServer): the image host. Every image URL that the
 * pages emit is answered with a plain solid-colour PNG made on request, its colour taken from the
 * path; ugoira zips hold such frames.
 */
package webstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class Images {
    private Images() {
    }

    static Response serve(String path) {
        if (path.endsWith(".zip")) {
            return Response.body("application/zip", ugoira(path));
        }
        int size = path.contains("_s.") || path.contains("64x64") || path.contains("user-profile") || path.contains("_square") ? 64 : 240;
        CRC32 crc = new CRC32();
        crc.update(path.getBytes());
        return Response.body("image/png", png((int) crc.getValue(), size, size));
    }

    /** The frames of an ugoira: three PNGs of their own colours, 000000.png to 000002.png. */
    static byte[] ugoira(String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                for (int i = 0; i < 3; i++) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(String.format("%06d.png", i)));
                    zip.write(png(path.hashCode() * (i + 1), 120, 120));
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A PNG of one colour, given as 0xRRGGBB in the low bits of rgb. */
    static byte[] png(int rgb, int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
