/*
 * Holds one user's authentication details. Both ticket factories set the user, ticket and IP, and
 * the longer one also sets a role and a life date; the UUID can only be set afterwards through its
 * setter. Equality and hashing use IP, user and ticket only, so two models that differ just in
 * role, life or UUID count as the same key in a set or map.
 */
package com.telsalix.search.model;

import com.telsalix.search.security.Role;

import java.util.Date;
import java.util.Objects;

/**
 * Authentication details of a user.
 */
public class AuthModel {

    private String user;
    private String uuid;
    private String ticket;
    private String ip;
    private Role role;
    private Date life;

    public static AuthModel ticket(String user, String ticket, String ip) {
        AuthModel authModel = new AuthModel();
        authModel.user = user;
        authModel.ticket = ticket;
        authModel.ip = ip;
        return authModel;
    }

    public static AuthModel ticket(
            String user,
            String ticket,
            String ip,
            Role role,
            Date life
    ) {
        // Builds on the three-argument factory, then adds the role and the life date.
        AuthModel authModel = AuthModel.ticket(user, ticket, ip);
        authModel.role = role;
        authModel.life = life;
        return authModel;
    }

    public String getUser() {
        return this.user;
    }

    public String getUUID() {
        return this.uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getTicket() {
        return this.ticket;
    }

    public String getIp() {
        return this.ip;
    }

    public Role getRole() {
        return this.role;
    }

    public Date getLife() {
        return this.life;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthModel authModel = (AuthModel) o;
        // Matches hashCode's fields exactly, which keeps equal models in the same hash bucket.
        return Objects.equals(ip, authModel.ip) && Objects.equals(user, authModel.user) && Objects.equals(ticket, authModel.ticket);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, user, ticket);
    }
}
