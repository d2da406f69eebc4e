/*
 * Stand-in of the image analysis behind the vision services P4Search calls (Azure Computer Vision, Google Vision,
 * AWS Rekognition, DeepDetect, CLIP, OpenAI): tags and objects are computed from the image's own pixels (its
 * colours and the bounds of its coloured regions), text is read by Tesseract (Debian's tesseract-ocr).
 */
package com.telsalix.stub.ai;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * What the stand-in sees in an image: {@link #look} names its colours and coloured regions, {@link #read} its words.
 */
final class Vision {

	/** A rectangle in image pixels. */
	record Box(int x, int y, int w, int h) {
	}

	/** A tag with its confidence (0..1). */
	record Tag(String name, float confidence) {
	}

	/** A coloured region: its name (colour and shape), confidence (0..1) and bounds. */
	record Item(String name, float confidence, Box box) {
	}

	/** The tags and regions of an image. */
	record Picture(int width, int height, List<Tag> tags, List<Item> objects) {
	}

	/** A word read, its confidence (0..1) and bounds. */
	record Word(String text, float confidence, Box box) {
	}

	/** A line of words read. */
	record Line(String text, Box box, List<Word> words) {
	}

	/** The lines read in an image. */
	record Page(int width, int height, List<Line> lines) {
	}

	/** Largest side of the grid the pixels are sampled on. */
	private static final int GRID = 200;

	private Vision() {
	}

	static BufferedImage decode(byte[] bytes) throws IOException {
		final BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		if (img == null) {
			throw new IOException("Unsupported image format (" + bytes.length + " bytes)");
		}
		return img;
	}

	/** Names the colours of the image (by their share of its area) and its coloured regions (by their bounds). */
	static Picture look(byte[] bytes) throws IOException {
		final BufferedImage img = decode(bytes);
		final int step = Math.max(1, (Math.max(img.getWidth(), img.getHeight()) + GRID - 1) / GRID);
		final int gw = (img.getWidth() + step - 1) / step;
		final int gh = (img.getHeight() + step - 1) / step;
		final String[][] names = new String[gh][gw];
		final Map<String, Integer> counts = new LinkedHashMap<>();
		for (int y = 0; y < gh; y++) {
			for (int x = 0; x < gw; x++) {
				names[y][x] = colour(img.getRGB(x * step, y * step));
				counts.merge(names[y][x], 1, Integer::sum);
			}
		}
		final int cells = gw * gh;
		final List<Tag> tags = new ArrayList<>();
		counts.forEach((name, n) -> {
			if (n * 100 >= cells) {
				tags.add(new Tag(name, (float) n / cells));
			}
		});

		// the background is the colour most found on the border; regions are the other colours' connected areas
		final Map<String, Integer> border = new LinkedHashMap<>();
		for (int x = 0; x < gw; x++) {
			border.merge(names[0][x], 1, Integer::sum);
			border.merge(names[gh - 1][x], 1, Integer::sum);
		}
		for (int y = 0; y < gh; y++) {
			border.merge(names[y][0], 1, Integer::sum);
			border.merge(names[y][gw - 1], 1, Integer::sum);
		}
		final String background = border.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow().getKey();
		final boolean[][] seen = new boolean[gh][gw];
		final List<Item> objects = new ArrayList<>();
		for (int y = 0; y < gh; y++) {
			for (int x = 0; x < gw; x++) {
				if (seen[y][x] || names[y][x].equals(background)) {
					continue;
				}
				final Item item = region(names, seen, x, y, step, img.getWidth(), img.getHeight(), cells);
				if (item != null) {
					objects.add(item);
					tags.add(new Tag(item.name(), item.confidence()));
				}
			}
		}
		tags.sort(Comparator.comparing(Tag::confidence).reversed());
		objects.sort(Comparator.comparing(Item::confidence).reversed());
		return new Picture(img.getWidth(), img.getHeight(), tags, objects);
	}

	/** Floods the region of one colour from a cell; names it by how much of its bounds it fills. */
	private static Item region(String[][] names, boolean[][] seen, int x0, int y0, int step, int width, int height,
			int cells) {
		final String name = names[y0][x0];
		final ArrayDeque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[] { x0, y0 });
		seen[y0][x0] = true;
		int n = 0;
		int minX = x0, minY = y0, maxX = x0, maxY = y0;
		while (!queue.isEmpty()) {
			final int[] c = queue.poll();
			n++;
			minX = Math.min(minX, c[0]);
			maxX = Math.max(maxX, c[0]);
			minY = Math.min(minY, c[1]);
			maxY = Math.max(maxY, c[1]);
			for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
				final int x = c[0] + d[0];
				final int y = c[1] + d[1];
				if (y >= 0 && y < names.length && x >= 0 && x < names[0].length && !seen[y][x] && names[y][x].equals(name)) {
					seen[y][x] = true;
					queue.add(new int[] { x, y });
				}
			}
		}
		if (n * 100 < cells) {
			return null; // specks and glyphs are no objects
		}
		final float fill = (float) n / ((maxX - minX + 1) * (maxY - minY + 1));
		final String shape;
		final float confidence;
		if (fill >= 0.9f) {
			shape = "rectangle";
			confidence = fill;
		} else if (fill >= 0.7f) {
			shape = "ellipse"; // a disc fills pi/4 of its bounds
			confidence = 1f - Math.abs(fill - (float) Math.PI / 4) / ((float) Math.PI / 4);
		} else {
			shape = "shape";
			confidence = fill;
		}
		final int x = minX * step;
		final int y = minY * step;
		final Box box = new Box(x, y, Math.min(width, (maxX + 1) * step) - x, Math.min(height, (maxY + 1) * step) - y);
		return new Item(name + " " + shape, confidence, box);
	}

	/** The plain name of a pixel's colour. */
	static String colour(int rgb) {
		final Color c = new Color(rgb);
		final float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		if (hsb[2] < 0.2f) {
			return "black";
		}
		if (hsb[1] < 0.15f) {
			return hsb[2] > 0.85f ? "white" : "grey";
		}
		final float hue = hsb[0] * 360;
		if (hue < 15 || hue >= 345) {
			return hsb[2] < 0.6f ? "brown" : "red";
		}
		if (hue < 50) {
			return hsb[2] < 0.6f ? "brown" : "orange";
		}
		if (hue < 70) {
			return "yellow";
		}
		if (hue < 170) {
			return "green";
		}
		if (hue < 200) {
			return "cyan";
		}
		if (hue < 260) {
			return "blue";
		}
		return hue < 300 ? "purple" : "pink";
	}

	/** Reads the words of an image with Tesseract and its English data ({@code tesseract IMAGE stdout -l eng tsv}). */
	static Page read(byte[] bytes) throws IOException {
		final BufferedImage img = decode(bytes);
		final Path file = Files.createTempFile("ai-ocr", ".img");
		try {
			Files.write(file, bytes);
			final Process p = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "eng", "tsv")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			final String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("tesseract failed on the image");
			}
			// columns: level page block par line word left top width height conf text; level 5 is a word
			final Map<String, List<Word>> lines = new LinkedHashMap<>();
			for (String row : tsv.split("\n")) {
				final String[] f = row.split("\t");
				if (f.length < 12 || !"5".equals(f[0]) || f[11].isBlank()) {
					continue;
				}
				final Box box = new Box(Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]),
						Integer.parseInt(f[9]));
				lines.computeIfAbsent(f[2] + "." + f[3] + "." + f[4], k -> new ArrayList<>())
						.add(new Word(f[11].trim(), Math.max(0f, Float.parseFloat(f[10])) / 100f, box));
			}
			final List<Line> result = new ArrayList<>();
			for (List<Word> words : lines.values()) {
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
				final List<String> text = new ArrayList<>();
				for (Word w : words) {
					minX = Math.min(minX, w.box().x());
					minY = Math.min(minY, w.box().y());
					maxX = Math.max(maxX, w.box().x() + w.box().w());
					maxY = Math.max(maxY, w.box().y() + w.box().h());
					text.add(w.text());
				}
				result.add(new Line(String.join(" ", text), new Box(minX, minY, maxX - minX, maxY - minY), words));
			}
			return new Page(img.getWidth(), img.getHeight(), result);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		} finally {
			Files.deleteIfExists(file);
		}
	}
}
