/*
 * Stand-in of the speech recognition behind the speech-to-text services P4Search calls (Azure Speech, Google
 * Speech-to-Text, Whisper ASR): the audio received is mixed to mono, resampled to 16 kHz and recognised by CMU
 * PocketSphinx (Debian's pocketsphinx with its bundled en-us model, pocketsphinx-en-us).
 */
package com.telsalix.stub.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * What the stand-in hears in audio: the words PocketSphinx recognises, with their times and probabilities.
 */
final class Speech {

	/** A word heard: its text, start and end (seconds) and posterior probability (0..1). */
	record Word(String text, float start, float end, float probability) {
	}

	/** The words of one stretch of speech between pauses. */
	record Utterance(List<Word> words) {

		String text() {
			return String.join(" ", words.stream().map(Word::text).toList());
		}

		float start() {
			return words.get(0).start();
		}

		float end() {
			return words.get(words.size() - 1).end();
		}

		float confidence() {
			return (float) words.stream().mapToDouble(Word::probability).average().orElse(0);
		}
	}

	/** Everything heard in the audio, and its length in seconds. */
	record Transcript(float duration, List<Utterance> utterances) {

		String text() {
			return String.join(" ", utterances.stream().map(Utterance::text).toList());
		}

		float confidence() {
			return (float) utterances.stream().flatMap(u -> u.words().stream()).mapToDouble(Word::probability)
					.average().orElse(0);
		}
	}

	private static final float RATE = 16000f;

	private Speech() {
	}

	/** Hears a WAV file (any PCM format Java Sound reads). */
	static Transcript wav(byte[] bytes) throws IOException {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
			final AudioFormat f = in.getFormat();
			final AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
			try (AudioInputStream s = AudioSystem.getAudioInputStream(pcm, in)) {
				return pcm(s.readAllBytes(), f.getSampleRate(), f.getChannels());
			}
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("Unsupported audio format (" + bytes.length + " bytes): " + e.getMessage());
		}
	}

	/** Hears raw signed 16-bit little-endian PCM (LINEAR16) of the given rate and channels. */
	static Transcript pcm(byte[] bytes, float rate, int channels) throws IOException {
		if (rate <= 0 || channels <= 0) {
			throw new IOException("Invalid sample rate or channel count: " + rate + ", " + channels);
		}
		final ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		final int frames = bytes.length / 2 / channels;
		final float[] mono = new float[frames];
		for (int i = 0; i < frames; i++) {
			float sum = 0;
			for (int c = 0; c < channels; c++) {
				sum += buf.getShort((i * channels + c) * 2);
			}
			mono[i] = sum / channels;
		}
		// linear interpolation to the 16 kHz of the recogniser's model
		final int n = (int) ((long) frames * (long) RATE / (long) rate);
		final ByteBuffer out = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			final double pos = i * rate / RATE;
			final int j = (int) pos;
			final double a = mono[Math.min(j, frames - 1)];
			final double b = mono[Math.min(j + 1, frames - 1)];
			out.putShort((short) Math.round(a + (b - a) * (pos - j)));
		}
		return new Transcript(frames / rate, recognise(out.array(), n));
	}

	/** Runs {@code pocketsphinx_continuous -infile WAV -time yes} and collects the words of each utterance. */
	private static List<Utterance> recognise(byte[] pcm16k, int frames) throws IOException {
		final List<Utterance> utterances = new ArrayList<>();
		if (frames == 0) {
			return utterances;
		}
		final Path file = Files.createTempFile("ai-speech", ".wav");
		try {
			try (AudioInputStream s = new AudioInputStream(new ByteArrayInputStream(pcm16k),
					new AudioFormat(RATE, 16, 1, true, false), frames)) {
				AudioSystem.write(s, AudioFileFormat.Type.WAVE, file.toFile());
			}
			final Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", file.toString(), "-time", "yes",
					"-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
			final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("pocketsphinx failed on the audio");
			}
			// each utterance: its hypothesis line, then "<s> t0 t1 p", "word t0 t1 p"..., "</s> t0 t1 p"
			List<Word> words = new ArrayList<>();
			for (String line : out.split("\n")) {
				final String[] f = line.trim().split(" ");
				if (f.length != 4 || !f[1].matches("[0-9.]+") || !f[3].matches("[0-9.]+")) {
					continue;
				}
				if ("</s>".equals(f[0])) {
					if (!words.isEmpty()) {
						utterances.add(new Utterance(words));
					}
					words = new ArrayList<>();
				} else if (!f[0].startsWith("<") && !f[0].startsWith("[")) {
					words.add(new Word(f[0].replaceAll("\\(\\d+\\)$", ""), Float.parseFloat(f[1]), Float.parseFloat(f[2]),
							Float.parseFloat(f[3])));
				}
			}
			if (!words.isEmpty()) {
				utterances.add(new Utterance(words));
			}
			return utterances;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		} finally {
			Files.deleteIfExists(file);
		}
	}
}
