package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls an embedded preview image out of a UASSET file by scanning its raw bytes for image
 * markers. It offers no textures and no 3D rendering.
 */
public class UassetModel
        implements DigitalModel {

    private static final byte[] JPG_START =
            HexFormat.of().parseHex("ffd8ff");

    private static final byte[] JPG_END =
            HexFormat.of().parseHex("ffd9");

    private static final byte[] PNG_START =
            HexFormat.of().parseHex("89504E470D0A1A0A");

    private static final byte[] PNG_END =
            HexFormat.of().parseHex("49454E44AE426082");

    private static final Logger LOGGER = LoggerFactory.getLogger(UassetModel.class);

    @Override
    public boolean isRenderCapable() {
        return false;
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

        LOGGER.info("Looking for JPG in UASSET file...");
        // JPG is tried before PNG, so a file holding both yields the JPG. Null comes back when
        // neither is found or complete.
        BufferedImage rgbImage = findImage(bytes, JPG_START, JPG_END);
        if (rgbImage != null) {
            // Swaps the red and blue channels of every pixel.
            return renderBGR(rgbImage);
        }

        LOGGER.info("Looking for PNG in UASSET file...");
        return findImage(bytes, PNG_START, PNG_END);
    }

    private BufferedImage renderBGR(BufferedImage rgbImage) {
        // fill image data
        int h = rgbImage.getHeight();
        int w = rgbImage.getWidth();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = rgbImage.getRGB(x, y);

                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = (rgb >> 0) & 0xFF;

                // Example: 0x112233 (r=0x11, g=0x22, b=0x33) is written as 0x332211.
                int bgr = b << 16;
                bgr += g << 8;
                bgr += r << 0;

                img.setRGB(x, y, bgr);
            }
        }
        return img;
    }

    private BufferedImage findImage(byte[] bytes, byte[] startId, byte[] endId) throws IOException {
        // find start
        int start = indexOf(bytes, startId, 0);
        if (start < 0)
            return null;

        // find end
        int end = indexOf(bytes, endId, start);
        // The end marker used is the first one at or after the start position.
        if (end < 0)
            return null; // image not complete

        LOGGER.info("found thumbnail in UASSET file, processing...");

        // The slice includes the end marker. Example: start 100, end 500 and a 2-byte marker give
        // 402 bytes.
        int length = end + endId.length - start;
        byte[] imgBytes = new byte[length];
        System.arraycopy(bytes, start, imgBytes, 0, length);

        InputStream is = new ByteArrayInputStream(imgBytes);
        // ImageIO returns null when no reader can decode the slice.
        return ImageIO.read(is);
    }

    private int indexOf(byte[] bytes, byte[] id, int start) {
        // The last candidate index leaves room for the whole marker: 10 bytes and a 3-byte marker
        // check i = 0..7. A marker longer than the data never matches and gives -1.
        for (int i = start; i < bytes.length - id.length + 1; i++) {
            boolean found = true;
            for (int j = 0; j < id.length; j++) {
                if (bytes[i + j] != id[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }
}
