/*
 * Captures one commit from P4Java's graph API for indexing, copying its hash, tree, action,
 * author, committer, both dates and description. The commit is identified by model type plus
 * commit hash.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.graph.ICommit;

import java.util.Date;

public class GraphCommitModel extends ElasticModel implements IDataModel {

    private String commit;
    private String tree;
    private String action;
    private String author;
    private String authorEmail;
    private Date date;
    private String committer;
    private String committerEmail;
    private Date committerDate;
    private String description;
    private String depotFile;

    public GraphCommitModel() {
        super(ModelType.GRAPH_COMMIT);
    }

    public GraphCommitModel(ICommit commit) throws P4JavaException {
        super(ModelType.GRAPH_COMMIT);
        this.commit = commit.getCommit();
        this.tree = commit.getTree();
        // Stores the action's key string rather than the action object itself.
        this.action = commit.getAction().getKey();
        this.author = commit.getAuthor();
        this.authorEmail = commit.getAuthorEmail();
        this.date = commit.getDate();
        this.committer = commit.getCommitter();
        this.committerEmail = commit.getCommitterEmail();
        this.committerDate = commit.getCommitterDate();
        this.description = commit.getDescription();
        // Always empty for commits built here; the no-argument constructor leaves this and every
        // other field null.
        this.depotFile = "";
    }

    @Override
    public String getId() {
        // For example, commit abc123 gives graph-commit-abc123.
        return getType() + "-" + commit;
    }
}
