/*
 * Holds a Perforce user's login name, full name and email taken from an IUserSummary. The id is
 * the model type joined to the login with a dash.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IUserSummary;

/**
 * The user model used for basic Perforce user information
 */
public class UserModel extends ElasticModel implements IDataModel {

    private String user;
    private String fullName;
    private String email;
    private final String depotFile = "";

    /**
     * The empty constructor leaves user null, so getId then ends in null.
     */
    public UserModel() {
        super(ModelType.USER);
    }

    public UserModel(final IUserSummary userSummary) {
        super(ModelType.USER);
        user = userSummary.getLoginName();
        fullName = userSummary.getFullName();
        email = userSummary.getEmail();
    }

    @Override
    public String getId() {
        return getType() + "-" + user;
    }

    public String getUser() {
        return user;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

}
