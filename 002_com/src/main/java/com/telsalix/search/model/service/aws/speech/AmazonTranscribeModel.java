/*
 * Turns audio into text with a streaming transcription service and returns the text as tags.
 * Settings are read once from the service configuration when the object is built. Each fetch
 * builds a new async client for the region named by the host setting, wraps it in a synchronous
 * client and returns the whole transcript as a single tag. Uploads go to a shared uploader pool as
 * tasks, and isUp checks only whether the region is listed for the service.
 */
package com.telsalix.search.model.service.aws.speech;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.model.service.aws.AWSDefaultModel;
import com.telsalix.search.uploader.AwsUploadTask;
import com.telsalix.search.uploader.UploadTask;
import com.telsalix.search.uploader.UploaderPool;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.ServiceMetadata;
import software.amazon.awssdk.services.transcribestreaming.TranscribeStreamingAsyncClient;

public class AmazonTranscribeModel extends AWSDefaultModel implements ISpeechModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmazonTranscribeModel.class);
    private final String host;
    private final String lang;
    private final String key;
    private final float threshold;

    /**
     * The settings are copied at construction, so a configuration change is only seen by a newly
     * built instance.
     */
    public AmazonTranscribeModel() {
        this.host = ServiceConfiguration.getSpeechHost();
        this.lang = ServiceConfiguration.getSpeechLang();
        this.key = ServiceConfiguration.getSpeechKey();
        this.threshold = ServiceConfiguration.getSpeechThreshold();
    }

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
        return 0;
    }

    @Override
    public boolean isUp() {
        try {
            // This reads the SDK's region metadata rather than calling the service. Any exception,
            // such as an unknown region, is logged and reported as down.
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
        UploaderPool.getInstance().submit(task);
    }

    @Override
    public List<TagModel> fetch(AudioInputStream audio) throws HSException {
        // Try-with-resources closes the client when fetch ends, so no client is shared between
        // calls.
        try (TranscribeStreamingAsyncClient asyncClient = getClient()) {
            TranscribeStreamingSynchronousClient synchronousClient = new TranscribeStreamingSynchronousClient(asyncClient);
            String content = synchronousClient.transcribeFile(audio, getLang());
            return build(content);
        }
    }

    private List<TagModel> build(String transcript) {
        List<TagModel> tagModels = new ArrayList<>();
        // The threshold is not applied here. Confidence is fixed at 1.0, and exactly one tag is
        // returned even when the transcript is empty or null.
        TagModel tag = new TagModel(transcript, 1.0F);
        tagModels.add(tag);
        return tagModels;
    }

    /**
     * Retrieve the handler to the current cloud service endpoint
     */
    private TranscribeStreamingAsyncClient getClient() throws HSException {
        Region region = Region.of(getHost());
        String endpoint = "https://transcribestreaming." +
                region.toString().toLowerCase().replace('_', '-') +
                ".amazonaws.com";
        try {
            return TranscribeStreamingAsyncClient.builder()
                    .credentialsProvider(getCredentials())
                    .endpointOverride(new URI(endpoint))
                    .region(region).build();

        } catch (Exception e) {
            // Any failure while building the URI or the client, including credential errors, is
            // wrapped so callers only handle HSException.
            throw new HSException(e);
        }
    }
}
