/*
 * Transcribes audio with Amazon Transcribe streaming and hands uploads to a shared uploader pool.
 * Host, language, key and threshold are read from configuration once per instance and cached in
 * fields. fetchContent builds an async client whose endpoint is derived from the host region,
 * drives it through a blocking wrapper, and closes it when done. upload only queues an
 * AwsUploadTask on the UploaderPool singleton.
 */
package com.telsalix.search.model.service.aws.speech;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;
import com.telsalix.search.model.service.aws.AWSDefaultModel;
import com.telsalix.search.uploader.AwsUploadTask;
import com.telsalix.search.uploader.UploadTask;
import com.telsalix.search.uploader.UploaderPool;

import java.io.IOException;
import java.net.URI;

import javax.sound.sampled.AudioInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.ServiceMetadata;
import software.amazon.awssdk.services.transcribestreaming.TranscribeStreamingAsyncClient;

public class AmazonTranscribeModel extends AWSDefaultModel implements ISpeechModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmazonTranscribeModel.class);
    /**
     * These fields are set when the instance is constructed, so later configuration changes are
     * not seen by an existing instance.
     */
    private final String host = ServiceConfiguration.getSpeechHost();
    private final String lang = ServiceConfiguration.getSpeechLang();
    private final String key = ServiceConfiguration.getSpeechKey();
    private final float threshold = ServiceConfiguration.getSpeechThreshold();

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getName() {
        return "Amazon Speech to Text";
    }

    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        // No best-results limit applies to transcription, so zero is returned.
        return 0;
    }

    @Override
    public String getUrl() throws HSException {
        // Region.of is not wrapped here, so a blank host escapes as IllegalArgumentException
        // rather than HSException.
        Region region = Region.of(getHost());
        return "https://transcribestreaming." + region.toString().toLowerCase().replace('_', '-') + ".amazonaws.com";
    }

    @Override
    public boolean isUp() {
        try {
            // The streaming client is looked up by its service name, since its region list is what
            // decides availability.
            ServiceMetadata service = ServiceMetadata.of("transcribestreaming");
            return service.regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void upload(PartialContentModel contentModel) throws IOException, HSRequestException {
        UploadTask task = new AwsUploadTask(contentModel);
        // Returns once the task is queued; the upload itself runs later on the pool.
        UploaderPool.getInstance().submit(task);
    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws HSException {
        // The async client is closed when the block exits, whether transcription returns or
        // throws.
        try (TranscribeStreamingAsyncClient asyncClient = getClient()) {
            TranscribeStreamingSynchronousClient synchronousClient = new TranscribeStreamingSynchronousClient(asyncClient);
            String transcript = synchronousClient.transcribeFile(audio, getLang());
            // The confidence is fixed at 1.0 because none is taken from the transcription result.
            return new TranscriptModel(transcript, 1.0f);
        }
    }

    private TranscribeStreamingAsyncClient getClient() throws HSException {
        // The region is resolved outside the try, so only failures in credentials, the endpoint
        // URI or the builder are wrapped in HSException.
        Region region = Region.of(getHost());
        try {
            return TranscribeStreamingAsyncClient.builder()
                    .credentialsProvider(getCredentials())
                    .endpointOverride(new URI(getUrl()))
                    .region(region)
                    .build();
        } catch (Exception e) {
            throw new HSException(e);
        }
    }

}
