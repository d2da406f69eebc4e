/*
 * Indexes one Perforce user as a queued task. The constructor names the task after the login name
 * and marks it loaded. call() turns the user summary into a UserModel and sends it through the
 * alias's safeIndex, then removes the task from the queue's journal and returns the completed
 * state. Any failure while building or indexing marks the task failed and rethrows it wrapped in
 * HSIndexException.
 */
package com.telsalix.search.indexer.users;

import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.impl.generic.core.UserSummary;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.model.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIndexTask extends DefaultTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserIndexTask.class);

  private final PerforceAlias index;
  private final UserSummary userSummary;

  public UserIndexTask(final PerforceAlias index, final IUserSummary userSummary) {
    // The task ID is the prefix u: followed by the login name, so login build gives u:build.
    super("u:" + userSummary.getLoginName());
    this.index = index;
    // The cast means callers must pass a UserSummary implementation; any other IUserSummary throws
    // ClassCastException here, before the task is marked loaded.
    this.userSummary = (UserSummary)userSummary;
    update(IndexStats.STATE.LOADED);
  }

  public IndexStats call() throws Exception {
    LOGGER.info("Starting task: " + getID());
    checkResource();

    try {
      final UserModel userModel = new UserModel(userSummary);

      LOGGER.info("Sending index requests for user " + getID());

      // Send user update message to index.
      index.safeIndex(userModel);
    } catch (Exception e) {
      update(IndexStats.STATE.FAILED);
      LOGGER.error("Task run error: " + e.getLocalizedMessage(), e);
      throw new HSIndexException(e);
    }

    LOGGER.info("Finished task: " + getID());

    // Remove task from the journal
    index.getQueue().getJnl().remove(this);

    return update(IndexStats.STATE.COMPLETED);
  }

  public PerforceAlias getIndex() {
    return index;
  }

  public UserSummary getUserSummary() {
    return userSummary;
  }

}
