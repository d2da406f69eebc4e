/*
 * Lists the audio file kinds as extension and MIME pairs, each MIME built once into a Mime value.
 * isAudio asks EnumTypes.find whether the given MIME type or extension matches any constant, and
 * getCapabilities derives the capability list from all constants.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;

import java.util.List;

/**
 * Audio files, previewed by {@link com.telsalix.search.preview.audio.AudioGraphPreview}.
 */
public enum AudioTypes implements EnumTypes {
    _WAV("wav", "audio/vnd.wave"),
    _MP3("mp3", "audio/mpeg"),
    _OGG("ogg", "audio/vorbis"),
    _FLAC("flac", "audio/x-flac"),
    _AAC("aac", "audio/x-aac"),
    _M4A("m4a", "audio/mp4"),
    _WMA("wma", "audio/x-ms-wma"),
    _AIF("aif", "audio/x-aiff"),
    /**
     * aif and aiff share one MIME type and differ only by extension.
     */
    _AIFF("aiff", "audio/x-aiff"),
    _OPUS("opus", "audio/opus"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    AudioTypes(String ext, String mime) {
        this.ext = ext;
        // _OTHER gets a null Mime instead of calling Mime.build on null.
        this.mime = mime == null ? null : Mime.build(mime);
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    public static boolean isAudio(Mime mime, String ext) {
        return EnumTypes.find(List.of(values()), mime, ext) != null;
    }

    public static List<Capability> getCapabilities() {
        return EnumTypes.capabilities(values());
    }
}
