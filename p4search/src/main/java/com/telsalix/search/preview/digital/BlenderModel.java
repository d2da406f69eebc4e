/*
 * Extracts the thumbnail embedded in a Blender file. render(File) reads the whole file, and
 * decompress chooses gzip, Zstandard or no decoding from its leading bytes. render(byte[]) then
 * reads pointer size, byte order and version from the header. It skips REND blocks until a TEST
 * block, whose body holds width, height and four bytes per pixel, and builds an ABGR or BGR image
 * from them according to the configured preview format.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.preview.PreviewTypes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlenderModel implements DigitalModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlenderModel.class);

    /**
     * File header size: the seven-byte BLENDER id, a pointer-size byte at index 7, a byte-order
     * byte at index 8 and three version digits at indexes 9 to 11.
     */
    private static final int HEADER = 12;
    private static final int CODE = 4;

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public List<IFileSpec> getTextures() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getBaseTextures() {
        return new ArrayList<>();
    }

    @Override
    public BufferedImage render(File tmp) throws Exception {
        byte[] bytes = FileUtils.readFileToByteArray(tmp);
        byte[] blender = decompress(bytes);
        return render(blender);
    }

    /**
     * Expects decompressed data; input shorter than 12 bytes, or one that ends before a TEST block
     * and its pixels, fails with a BufferUnderflowException from ByteBuffer.get.
     */
    public BufferedImage render(byte[] bytes) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        // compression
        byte[] header = new byte[HEADER];
        bb.get(header);
        // A gzip or Zstandard prefix here means the data is still compressed, so only a plain
        // BLENDER id passes.
        if (Compression.NONE != Compression.readHeader(header)) {
            throw new HSModelException("No BLENDER magic id found!");
        }

        // version
        if (!checkMinVer(header)) {
            throw new HSModelException("BLENDER version older than 2.5");
        }

        // check sizes
        boolean is64Bit = header[7] == '-';
        // '-' marks 8-byte pointers; a block header is a 4-byte code, a 4-byte length, one pointer
        // and two more 4-byte ints, giving 24 bytes, or 20 with 4-byte pointers.
        int dataLength = is64Bit ? 24 : 20;

        // check endian
        boolean isBigEndian = header[8] == 'V';
        // Only 'V' selects big-endian; any other byte at index 8 is read as little-endian.
        ByteOrder endian = isBigEndian ?
                ByteOrder.BIG_ENDIAN :
                ByteOrder.LITTLE_ENDIAN;

        // look for RENDers
        Code segmentCode;
        int lengthBytes;
        // A REND block is skipped whole and the loop goes on, a TEST block ends the loop with bb
        // at the start of its body, and any other code throws.
        do {
            // process segment header
            byte[] segmentHeader = new byte[dataLength];
            bb.get(segmentHeader);

            ByteBuffer segBuf = ByteBuffer.wrap(segmentHeader);
            byte[] codeBytes = new byte[CODE];
            segBuf.get(codeBytes);

            segBuf.order(endian);
            lengthBytes = segBuf.getInt();
            LOGGER.debug("length: " + lengthBytes);

            // check segment code
            segmentCode = Code.parse(codeBytes);
            if (segmentCode == Code.REND) {
                // Skips the REND body by its stored length, landing on the next block header.
                bb.position(bb.position() + lengthBytes);
            } else if (segmentCode == Code.NONE) {
                throw new HSModelException("BLENDER no segment code");
            }
        } while (segmentCode == Code.REND);

        // read image size and pixel data starting here
        bb.order(endian);

        int width = bb.getInt();
        int height = bb.getInt();
        LOGGER.debug("width: " + width +
                " height: " + height);
        // check length
        if (width * height * 4 != lengthBytes - 8) {
            // The TEST body is width and height (8 bytes) followed by 4 bytes per pixel; for
            // example, 128 by 96 gives 49152 pixel bytes and needs a length of 49160.
            throw new HSModelException("BLEND size mismatch");
        }

        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        if (format.isAlpha()) {
            return renderABGR(width, height, bb);
        }
        return renderBGR(width, height, bb);
    }

    private BufferedImage renderABGR(int w, int h, ByteBuffer bb) {
        // fill image data
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        // Rows are stored bottom row first, so y counts down from h - 1; each pixel is red, green,
        // blue and then alpha, packed into an ARGB int.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int argb = (bb.get() & 0xFF) << 16;
                argb += (bb.get() & 0xFF) << 8;
                argb += (bb.get() & 0xFF) << 0;
                argb += (bb.get() & 0xFF) << 24;
                img.setRGB(x, y, argb);
            }
        }

        return img;
    }

    private BufferedImage renderBGR(int w, int h, ByteBuffer bb) {
        // fill image data
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int rgb = (bb.get() & 0xFF) << 16;
                rgb += (bb.get() & 0xFF) << 8;
                rgb += (bb.get() & 0xFF) << 0;
                // discard alpha
                bb.get();
                // The alpha byte is read before this line and dropped, which keeps bb aligned on
                // the next pixel.
                img.setRGB(x, y, rgb);
            }
        }
        return img;
    }

    private boolean checkMinVer(byte[] header) throws HSModelException {
        byte[] verBytes = new byte[3];
        // Digits at indexes 9 to 11: "279" parses to 279 and passes, "249" is below the 250
        // minimum, and non-digits throw.
        System.arraycopy(header, 9, verBytes, 0, verBytes.length);

        String verStr = new String(verBytes, StandardCharsets.UTF_8);
        LOGGER.debug("... Blender version: " + verStr);

        try {
            int ver = Integer.parseInt(verStr);
            return ver >= 250;
        } catch (NumberFormatException e) {
            throw new HSModelException("Bad BLENDER version");
        }
    }

    /**
     * Only the first 12 bytes are inspected; gzip and Zstandard streams are then decoded from the
     * start of the full array.
     */
    private byte[] decompress(byte[] bytes) throws HSModelException, IOException {
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        // check compression
        byte[] header = new byte[HEADER];
        bb.get(header);

        Compression compression = Compression.readHeader(header);
        return switch (compression) {
            case GZIP -> gzip(bytes);
            case ZSTD -> zstd(bytes);
            case NONE -> bytes;
        };
    }

    private byte[] gzip(byte[] bytes) throws IOException {
        try (InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(bytes)); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            inputStream.transferTo(outputStream);
            return outputStream.toByteArray();
        }
    }

    private byte[] zstd(byte[] bytes) throws IOException {
        try (InputStream inputStream = new ZstdCompressorInputStream(new ByteArrayInputStream(bytes)); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            inputStream.transferTo(outputStream);
            return outputStream.toByteArray();
        }
    }

    private enum Compression {
        NONE("BLENDER".getBytes()),
        GZIP(HexFormat.of().parseHex("1f8b")),
        ZSTD(HexFormat.of().parseHex("28b52ffd"));

        private byte[] id;

        Compression(byte[] id) {
            this.id = id;
        }

        public byte[] getId() {
            return id;
        }

        /**
         * Tries the constants in declaration order, comparing only as many leading bytes as each
         * id has, and throws if none match.
         */
        public static Compression readHeader(byte[] head) throws HSModelException {
            for (Compression c : Compression.values()) {
                int len = c.getId().length;
                byte[] test = new byte[len];
                System.arraycopy(head, 0, test, 0, len); // only compare the length of the id
                if (Arrays.equals(test, c.getId())) {
                    return c;
                }
            }

            throw new HSModelException("Unknown Blender header");
        }
    }

    private enum Code {
        REND,
        TEST,
        NONE;

        /**
         * Compares the four bytes with each constant's name; an unmatched code maps to NONE, and
         * so does the literal text NONE.
         */
        public static Code parse(byte[] code) {
            for (Code c : Code.values()) {
                if (Arrays.equals(code, c.toString().getBytes())) {
                    return c;
                }
            }
            return Code.NONE;
        }
    }
}
