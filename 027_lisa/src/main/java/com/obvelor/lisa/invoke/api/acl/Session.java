package com.obvelor.lisa.invoke.api.acl;

import java.util.Date;

/**
 * A signed-in session: its id, and when it was created and expires. Made by {@link SessionBuilder}.
 */
public class Session
{
    private final String id;
    private final Date created;
    private final Date expires;

    public Session(String id, Date created, Date expires)
    {
        this.id = id;
        this.created = created;
        this.expires = expires;
    }

    public String getId()
    {
        return id;
    }

    public Date getCreated()
    {
        return created;
    }

    public Date getExpires()
    {
        return expires;
    }
}
