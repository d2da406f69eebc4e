/*
 * Base for named entities stored as Elastic models of type ENTITY. Each entity maps its name to a
 * depot path and pushes its JSON form there through an `EntityHelper` built on the given
 * connection.
 */
package com.telsalix.search.model.entities;

import com.telsalix.search.exception.HSP4JavaException;
import com.telsalix.search.model.ElasticModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.EntityHelper;

import java.io.IOException;

public abstract class EntityModel extends ElasticModel implements IDataModel {

  private String name;
  private String entityType;

  public EntityModel(String name) {
    super(ModelType.ENTITY);
    this.name = name;
    // Every entity built through this constructor is typed "asset", and no setter changes it.
    this.entityType = "asset";
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Name:\t" + name + "\n\n" + "Type:\t" + entityType + "\n\n";
  }

  /**
   * Serializes this model with `toJson` and writes it to the path from `getDepotPath` on the
   * connection the caller supplies.
   */
  public void push(CloseableConnection p4) throws HSP4JavaException, IOException {

    EntityHelper entity = new EntityHelper(p4, getDepotPath());
    entity.push(this.toJson(), true);
  }

  public String getDepotPath() {
    // Each colon becomes a slash and ".entity" is added, so "a:b:c" maps to "a/b/c.entity".
    return name.replaceAll(":", "/") + ".entity";
  }
}
