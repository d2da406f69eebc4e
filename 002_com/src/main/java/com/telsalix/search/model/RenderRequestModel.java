/*
 * Builds a preview rendering request from a depot file, its revision and its texture files.
 * Connection settings, preview format and size are read from ServiceConfiguration when the object
 * is constructed.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.RenderServiceStatus;
import com.telsalix.search.configuration.ServiceConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container class that holds the data of a rendering request
 */
public class RenderRequestModel extends DefaultModel {

    private final static Logger LOGGER = LoggerFactory.getLogger(RenderRequestModel.class);

    private String depotFile;
    private int rev, height, width, sampleCount;
    private String model, p4port, p4trust, p4user, p4ticket, previewExt;
    private List<String> textures;

    public RenderRequestModel(String depotFile, int rev, List<IFileSpec> assets) {
        this.depotFile = depotFile;
        this.rev = rev;
        this.p4port = ServiceConfiguration.getP4Port();
        this.p4trust = ServiceConfiguration.getP4Trust();
        this.p4user = ServiceConfiguration.getIndexUser();
        this.p4ticket = ServiceConfiguration.getIndexTicket();
        this.previewExt = ServiceConfiguration.getPreviewFormat().getExt();
        this.width = ServiceConfiguration.getPreviewSize();
        // Integer division runs before the multiply: width 1000 gives 250*3 = 750, while width
        // 1001 also gives 750 and width 10 gives 6.
        this.height = width/4*3;
        this.sampleCount = 1;

        // When the render service lacks model support, model stays null. The log line can use
        // getId because depotFile and rev are already set.
        if (RenderServiceStatus.hasModelSupport()) {
            this.model = ServiceConfiguration.get3dModel();
        } else {
            LOGGER.info("Skipping 3D render for " + getId());
        }

        this.textures = new ArrayList<>();
        // A null asset list yields an empty texture list, and null entries are skipped. Each
        // texture is stored as "path#rev", the same form getId uses.
        if (assets != null) {
            for (IFileSpec asset: assets) {
                if (asset == null) continue;
                String textureFile = asset.getDepotPathString();
                int textureRev = asset.getEndRevision();
                this.textures.add(textureFile + "#" + textureRev);
            }
        }
    }

    public String getId() { return this.depotFile + "#" + this.rev; }

    public String getDepotFile() { return this.depotFile; }

    public int getRev() { return this.rev; }

    public int getHeight() { return this.height; }

    public int getWidth() { return this.width; }

    public String getPreviewExt() { return this.previewExt; }

    public List<String> getTextures() { return this.textures; }
}
