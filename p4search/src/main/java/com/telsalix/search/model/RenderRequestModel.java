/*
 * Captures everything a render job needs for one depot revision: the file and revision, server
 * connection settings, preview format and size, sprite count, an optional 3D model setting, and
 * depot-revision strings for its textures. The constructor copies these values from
 * ServiceConfiguration and RenderServiceStatus once, so a request already built keeps the settings
 * that were current when it was made, and getId keys the request as file#rev.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.RenderServiceStatus;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.preview.PreviewModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is used to queue items for renderings.
 */
public class RenderRequestModel extends DefaultModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenderRequestModel.class);
    private String depotFile;
    private int rev;
    private String p4port;
    private String p4trust;
    private String previewExt;
    private int height;
    private int width;
    private int sampleCount;
    private int spriteCount;
    private String model;
    private List<String> textures;
    private List<String> baseTextures;

    /**
     * Create the model
     *
     * @param depotFile of the model to render
     * @param rev       revision of the model to render
     * @param model     containing the model and possible model's texture and baseTextures
     */
    public RenderRequestModel(final String depotFile, final int rev, final PreviewModel model) {
        this.depotFile = depotFile;
        this.rev = rev;
        this.p4port = ServiceConfiguration.getP4Port();
        this.p4trust = ServiceConfiguration.getP4Trust();
        this.previewExt = ServiceConfiguration.getPreviewFormat().getExt();
        this.width = ServiceConfiguration.getPreviewSize();
        // Height is three quarters of the configured width, and the integer division happens
        // before the multiply, so 640 gives 480 but 250 gives 186 rather than 187.
        this.height = width / 4 * 3;
        this.sampleCount = 1;
        this.spriteCount = ServiceConfiguration.getRibbonSprites();

        // Without 3D model support the model field stays null. The log can use getId here because
        // depotFile and rev were already assigned.
        if (RenderServiceStatus.hasModelSupport()) {
            this.model = ServiceConfiguration.get3dModel();
        } else {
            LOGGER.info("Skipping 3D render for " + getId());
        }

        this.textures = new ArrayList<>();

        // Here model is the PreviewModel parameter, not the field. A null texture list leaves
        // textures empty, null specs are skipped, and each kept spec becomes path#rev, e.g.
        // //depot/wood.png at revision 4 gives //depot/wood.png#4.
        if (model.getTextures() != null) {
            for (IFileSpec textureSpec : model.getTextures()) {
                if (textureSpec == null) {
                    continue;
                }
                final String textureFile = textureSpec.getDepotPathString();
                final int textureRev = textureSpec.getEndRevision();
                this.textures.add(textureFile + "#" + textureRev);
            }
        }
        // Base textures are taken as the PreviewModel returns them, without the null filtering or
        // #rev formatting that textures get.
        this.baseTextures = model.getBaseTextures();
    }

    public String getId() {
        return depotFile + "#" + rev;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getSpriteCount() {
        return spriteCount;
    }

    public String getPreviewExt() {
        return previewExt;
    }

    public List<String> getTextures() {
        return textures;
    }

    public List<String> getBaseTextures() {
        return baseTextures;
    }
}
