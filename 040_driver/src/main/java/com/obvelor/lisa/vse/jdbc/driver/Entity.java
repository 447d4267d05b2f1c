/*
 * Holds a connection URL with an optional user name, with exact equality for use as a map key and
 * a looser matches test that treats the other URL as a pattern and a null user as a wildcard.
 */
package com.obvelor.lisa.vse.jdbc.driver;

public final class Entity {

    private String url;
    private String user;

    private Entity() {
    }

    public Entity(String url, String user) {
        this.url = url;
        this.user = user;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public boolean hasUser() {
        return user != null;
    }

    public boolean matches(Entity entity) {
        // The other entity's URL is used as a regular expression, so a pattern like "jdbc:x:.*"
        // matches any URL beginning "jdbc:x:".
        boolean urlsMatch = this.url.equals(entity.url) || this.url.matches(entity.url);
        // A null user on either side matches any user.
        boolean usersMatch = (this.user == null) || (entity.user == null) || this.user.equals(entity.user);

        return urlsMatch && usersMatch;
    }

    public boolean equals(Object object) {
        if (object instanceof Entity) {
            Entity entity = (Entity) object;
            boolean urlsEqual = this.url.equals(entity.url);
            boolean usersEqual = ((this.user == null) && (entity.user == null)) || ((this.user != null) && this.user.equals(entity.user));
            return urlsEqual && usersEqual;
        }
        else {
            return false;
        }
    }

    /**
     * Built from toString, which gives the same text for equal entities, so equals and hashCode
     * agree.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return (this.user == null) ? this.url : (this.url + "/" + this.user);
    }

}
