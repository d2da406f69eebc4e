/*
 * Preview for digital model content. The content type is parsed into a DigitalTypes value whose
 * model decides render capability and renders the temporary file. No pixel data is offered.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.types.DigitalTypes;

import java.awt.image.BufferedImage;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalPreview extends DefaultPreview {

    private static final Logger LOGGER = LoggerFactory.getLogger(DigitalPreview.class);

    private final DigitalTypes type;

    public DigitalPreview(File tmp, IFileSpec fileSpec, ContentType contentType) throws HSModelException {
        super(tmp, fileSpec, contentType);
        this.type = DigitalTypes.parse(contentType);
    }

    @Override
    public PixelModel getPixelData() {
        return null;
    }

    @Override
    public boolean isRenderCapable() {
        DigitalModel model = type.getModel();
        return model.isRenderCapable();
    }

    @Override
    public BufferedImage render() throws Exception {
        // When queue returns true for the model, the method logs the file and returns null instead
        // of an image.
        if (queue(type.getModel())) {
            LOGGER.info("Thumbnail rendering queued for: " + getFile());
            return null;
        }
        // The type is parsed again from getContentType() here, and this local hides the field.
        DigitalTypes type = DigitalTypes.parse(getContentType());
        DigitalModel model = type.getModel();
        return model.render(getTmp());
    }
}
