/*
 * Holds the fields shared by indexed file-revision documents, filled from a P4Java file spec:
 * depot path, file name, extension, revision, action and a head flag. The document id joins the
 * model type, depot path and revision, so each revision of a file gets its own id. Neither spec
 * constructor sets the head flag; callers assign it through setHead.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import org.apache.commons.io.FilenameUtils;

public abstract class DefaultFileModel extends ElasticModel implements IDataModel {
    private String id;
    private String depotFile;
    private String fileName;
    private String ext;
    private int rev;
    private String action;
    private boolean head;
    /**
     * Transient, so serialisers that honour the modifier skip it; the action field keeps its
     * string form for the stored document.
     */
    private transient FileAction _actionType;

    public DefaultFileModel(ModelType type) {
        super(type);
    }

    public DefaultFileModel(IExtendedFileSpec file, ModelType type) throws HSIndexException {
        super(type);
        this.depotFile = file.getDepotPathString();
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        // FilenameUtils returns the text after the last dot, without the dot, or an empty string
        // when there is none; e.g. b.tar.gz gives gz.
        this.ext = FilenameUtils.getExtension(fileName);
        // When the end revision is negative, the head revision is used instead; e.g. end -1 with
        // head 5 gives rev 5.
        this.rev = file.getEndRevision() < 0 ? file.getHeadRev() : file.getEndRevision();
        // Falls back to the head action when the spec carries no action; if both are null, the
        // toString on the next line throws NullPointerException.
        _actionType = file.getAction() == null ? file.getHeadAction() : file.getAction();
        this.action = _actionType.toString();
        // generate ID from the revision number
        id = getId(rev);
    }

    public DefaultFileModel(IFileSpec file, ModelType type) throws HSIndexException {
        super(type);
        this.depotFile = file.getDepotPathString();
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        this.ext = FilenameUtils.getExtension(fileName);
        // Unlike the extended-spec constructor, a negative end revision is kept as it is, and the
        // action has no head fallback.
        this.rev = file.getEndRevision();
        _actionType = file.getAction();
        this.action = _actionType.toString();
        // generate ID from the revision number
        id = getId(rev);
    }

    @Override
    public String getId() {
        return id;
    }

    // builds the ID for the given revision number
    public String getId(int r) {
        return getType() + "-" + depotFile + "#" + r;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExt() {
        return ext;
    }

    public String getAction() {
        return action;
    }

    public FileAction _getActionType() {
        return _actionType;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

}
