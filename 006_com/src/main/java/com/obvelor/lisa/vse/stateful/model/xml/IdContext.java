package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.stateful.model.IdObject;

import org.xml.sax.Attributes;

/**
 * id value for objects with IDs
 */
final class IdContext
{
    /* attribute name for an ID */
    private static final Attr ID_ATTR = new Attr("id");

    /* set up the id for xml */
    static Attr.Set createSet(IdObject object)
    {
        Attr.Set set = new Attr.Set();
        long id = object == null ? 0 : object.getId();
        // Ids of zero or below are not written, and reading gives 0 for a missing id.
        if (id > 0)
            set.add(ID_ATTR, new Long(id), true);
        return set;
    }

    /* set the id when reading it from attributes */
    static void setId(IdObject object, Attributes attributes)
    {
        object.setId(Attr.asLong(ID_ATTR.getValue(attributes)));
    }
}
