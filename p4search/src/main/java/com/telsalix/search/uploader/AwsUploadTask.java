/*
 * Fetches one file revision from the depot into a temporary file and samples its audio with
 * FFmpeg. It sends that audio to Amazon Transcribe and stores the transcript as the content of the
 * given model in Elasticsearch. Steps run in order on the uploader thread: download, transcode,
 * transcribe, set content, update the index. Any exception stops the later steps and is logged by
 * UploadTask.run. The temporary file is deleted whether or not the steps succeed.
 */
package com.telsalix.search.uploader;

import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.TranscriptModel;
import com.telsalix.search.model.service.aws.speech.AmazonTranscribeModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.preview.video.FFmpegUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the audio of a file revision too long for a direct transcript to Amazon Transcribe
 * (streaming) and writes the transcript into the revision's content document.
 */
public class AwsUploadTask extends UploadTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsUploadTask.class);

    private final PartialContentModel model;

    public AwsUploadTask(PartialContentModel model) {
        this.model = model;
    }

    @Override
    protected void upload() throws Exception {
        // The "depotFile#rev" form names that exact revision, not the head.
        String spec = model.getDepotFile() + "#" + model.getRev();
        LOGGER.info("Uploading audio for transcript: " + spec);
        // With a null suffix, Files.createTempFile uses ".tmp".
        File tmp = Files.createTempFile("p4s-speech-", null).toFile();
        try {
            GetFileContentsOptions opts = new GetFileContentsOptions();
            // Without the header line, the stream holds only the file's bytes, so the temporary
            // file is the file itself.
            opts.setNoHeaderLine(true);
            // The connection and the stream close as soon as the copy ends, before the slower
            // transcoding and transcription.
            try (CloseableConnection p4 = ConnectionSession.getIndexConnection();
                 InputStream stream = p4.getFileContents(FileSpecBuilder.makeFileSpecList(spec), opts)) {
                FileUtils.copyInputStreamToFile(stream, tmp);
            }
            try (AudioInputStream audio = FFmpegUtils.sampleAudio(tmp)) {
                TranscriptModel transcript = new AmazonTranscribeModel().fetchContent(audio);
                // The content is only changed in memory here. Nothing is stored until the update
                // below.
                model.setContent(transcript.getTranscript());
            }
            // This is reached only if transcription succeeded, so a failed transcript leaves the
            // indexed document unchanged.
            new ElasticSearch().updateContentModel(model);
            LOGGER.info("Transcript saved: " + model.getId());
        } finally {
            FileUtils.deleteQuietly(tmp);
        }
    }
}
