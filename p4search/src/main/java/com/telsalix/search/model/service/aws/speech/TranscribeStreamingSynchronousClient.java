/*
 * Makes a blocking call out of Amazon Transcribe's streaming API. transcribeFile builds a PCM
 * request from the audio's format and splits the whole audio into fixed-size audio events with
 * chunks. It subscribes a handler that collects the final results, then blocks on the returned
 * future up to the configured cloud timeout. The collected pieces are joined with spaces, and any
 * failure, timeout included, surfaces as HSException.
 */
package com.telsalix.search.model.service.aws.speech;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.async.SdkPublisher;
import software.amazon.awssdk.services.transcribestreaming.TranscribeStreamingAsyncClient;
import software.amazon.awssdk.services.transcribestreaming.model.AudioEvent;
import software.amazon.awssdk.services.transcribestreaming.model.AudioStream;
import software.amazon.awssdk.services.transcribestreaming.model.MediaEncoding;
import software.amazon.awssdk.services.transcribestreaming.model.Result;
import software.amazon.awssdk.services.transcribestreaming.model.StartStreamTranscriptionRequest;
import software.amazon.awssdk.services.transcribestreaming.model.StartStreamTranscriptionResponseHandler;

/**
 * Streams 16-bit PCM audio to Amazon Transcribe and waits for the whole transcript.
 */
public class TranscribeStreamingSynchronousClient {

    /**
     * For example, 16-bit mono audio at 16000 Hz is 32000 bytes a second, so each event carries
     * 256 ms of sound.
     */
    private static final int CHUNK = 8192; // bytes per audio event

    private final TranscribeStreamingAsyncClient client;

    public TranscribeStreamingSynchronousClient(TranscribeStreamingAsyncClient client) {
        this.client = client;
    }

    public String transcribeFile(AudioInputStream audio, String languageCode) throws HSException {
        AudioFormat format = audio.getFormat();
        // The float sample rate is cast to int, e.g. 44100.0 becomes 44100; the encoding is always
        // PCM, so the stream must hold raw PCM samples.
        StartStreamTranscriptionRequest.Builder request = StartStreamTranscriptionRequest.builder()
                .languageCode(languageCode)
                .mediaEncoding(MediaEncoding.PCM)
                .mediaSampleRateHertz((int) format.getSampleRate());
        // Channel identification is only requested for multichannel audio; a mono request leaves
        // numberOfChannels unset.
        if (format.getChannels() > 1) {
            request.enableChannelIdentification(true).numberOfChannels(format.getChannels());
        }

        // only final results (not partial ones) make up the transcript
        List<String> transcript = new ArrayList<>();
        StartStreamTranscriptionResponseHandler handler = StartStreamTranscriptionResponseHandler.builder()
                .subscriber(StartStreamTranscriptionResponseHandler.Visitor.builder()
                        .onTranscriptEvent(event -> {
                            for (Result result : event.transcript().results()) {
                                // Partial results are skipped, and only the first alternative of
                                // each final result is kept, in arrival order.
                                if (!result.isPartial() && result.hasAlternatives() && !result.alternatives().isEmpty()) {
                                    transcript.add(result.alternatives().get(0).transcript());
                                }
                            }
                        })
                        .build())
                .build();

        try {
            // get blocks the caller until the stream completes or the cloud timeout, in seconds,
            // passes.
            client.startStreamTranscription(request.build(), SdkPublisher.fromIterable(chunks(audio)), handler)
                    .get(ServiceConfiguration.getCloudTimeout(), TimeUnit.SECONDS);
        } catch (Exception e) {
            // Timeouts, interruptions and execution failures are wrapped alike, and any text
            // collected so far is dropped.
            throw new HSException(e);
        }
        // With no final results this returns an empty string.
        return String.join(" ", transcript);
    }

    private static List<AudioStream> chunks(AudioInputStream audio) throws HSException {
        byte[] bytes;
        try {
            // The whole stream is read into memory before any event is sent.
            bytes = audio.readAllBytes();
        } catch (IOException e) {
            throw new HSException(e);
        }
        List<AudioStream> events = new ArrayList<>();
        // Splitting 20000 bytes gives events of 8192, 8192 and 3616 bytes; empty audio gives no
        // events.
        for (int i = 0; i < bytes.length; i += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK));
            events.add(AudioEvent.builder().audioChunk(SdkBytes.fromByteArray(chunk)).build());
        }
        return events;
    }
}
