/*
 * Search document for a Perforce changelist. The full constructor copies the id, date as epoch
 * milliseconds, client, user, description and restricted visibility, and stores the given path
 * limit as depotFile. update builds a partial model carrying only change, date, description and
 * restricted, leaving client, user and depotFile null.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IChangelistSummary;

import java.util.Date;

public class ChangeModel extends ElasticModel implements IDataModel {

   private long change;
   private long date;

   private String client;
   private String user;

   private boolean restricted = false;

   private String description;

   private String depotFile;

   public ChangeModel() {
      // Define the ModelType for this class.
      super(ModelType.CHANGE);
   }

   public ChangeModel(final String pathLimit, final IChangelist changelist) {
      super(ModelType.CHANGE);
      this.change = changelist.getId();
      // The date is kept as epoch milliseconds; getDate wraps it in a new Date on every call, so
      // callers cannot change the stored value.
      this.date = changelist.getDate().getTime();

      this.client = changelist.getClientId();
      this.user = changelist.getUsername();

      this.description = changelist.getDescription();

      this.depotFile = pathLimit;

      if (IChangelistSummary.Visibility.RESTRICTED.equals(changelist.getVisibility())) {
         restricted = true;
      }
   }

   public static ChangeModel update(final IChangelist changelist) {
      final ChangeModel partial = new ChangeModel();
      partial.change = changelist.getId();
      partial.date = changelist.getDate().getTime();
      partial.description = changelist.getDescription();
      partial.restricted = IChangelistSummary.Visibility.RESTRICTED.equals(changelist.getVisibility());
      return partial;
   }

   public String getId() {
      // Built from the type's string form, a hyphen and the change number, so the partial and full
      // models of one changelist share an id.
      return getType() + "-" + change;
   }

   public long getChange() {
      return change;
   }

   public Date getDate() {
      return new Date(date);
   }

   public String getClient() {
      return client;
   }

   public String getUser() {
      return user;
   }

   public String getDescription() {
      return description;
   }

   public String getDepotFile() {
      return depotFile;
   }

   public boolean isRestricted() {
      return restricted;
   }
}
