package com.telsalix.search;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The start-up banner, kept as base64 of raw-deflate compressed ASCII art.
 */
public class Banner {

	/**
	 * @param magic base64 of the raw-deflate (no zlib header) compressed text
	 * @return the inflated text
	 */
	public static String decode(final String magic) {
		// The true argument means nowrap, the raw deflate format with no zlib header or checksum.
		final Inflater inflater = new Inflater(true);
		inflater.setInput(Base64.getDecoder().decode(magic));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[1024];
		try {
			while (!inflater.finished()) {
				final int n = inflater.inflate(buf);
				// If the input ends before the stream finishes, the loop stops and returns what
				// was inflated instead of spinning forever.
				if (n == 0 && inflater.needsInput()) {
					break;
				}
				out.write(buf, 0, n);
			}
		} catch (final DataFormatException e) {
			// Corrupt deflate data is reported the same way as bad base64, as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		} finally {
			// This frees the inflater's native memory on every path.
			inflater.end();
		}
		return out.toString(StandardCharsets.US_ASCII);
	}
}
