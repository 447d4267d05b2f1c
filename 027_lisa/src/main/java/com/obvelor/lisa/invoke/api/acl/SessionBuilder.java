package com.obvelor.lisa.invoke.api.acl;

import java.util.Date;

/**
 * A builder for {@link Session}
 * 
 */
public class SessionBuilder
{
    /**
     * Each field stays null until its setter is called, and build passes nulls through unchanged.
     */
    private String id;
    private Date created;
    private Date expires;

    /**
     * Builds a {@link Session} object from the fields previously provided
     * 
     * @return a Session instance
     */
    public Session build()
    {
        // Can be called repeatedly; each call makes a new Session from the current field values.
        return new Session(id, created, expires);
    }

    /**
     * Sets the id of the session
     * 
     * @param id
     *            the id of the session
     * @return this object for further configuration
     */
    public SessionBuilder id(String id)
    {
        this.id = id;
        return this;
    }

    /**
     * Sets the date the session was created
     * 
     * @param created
     *            a Date object representing the session create date
     * @return this object for further configuration
     */
    public SessionBuilder created(Date created)
    {
        // The Date is stored by reference, so later changes to the caller's Date affect the built
        // session.
        this.created = created;
        return this;
    }

    /**
     * Sets the date the session expires
     * 
     * @param expires
     *            a Date object representing the session expiration
     * @return this object for further configuration
     */
    public SessionBuilder expires(Date expires)
    {
        this.expires = expires;
        return this;
    }

}
