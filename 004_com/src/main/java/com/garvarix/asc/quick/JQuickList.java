package com.garvarix.asc.quick;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list with a type-ahead search over its items ({@link QuickSearch}).
 */
public class JQuickList
    extends JList
{
    private static final long serialVersionUID = 1L;

    private final QuickSearch quickSearch = new ListQuickSearch(this);

    public JQuickList()
    {
        super();
    }

    public JQuickList(ListModel dataModel)
    {
        super(dataModel);
    }

    public JQuickList(Object[] listData)
    {
        super(listData);
    }

    public JQuickList(Vector<?> listData)
    {
        super(listData);
    }

    public QuickSearch getQuickSearch()
    {
        return quickSearch;
    }
}
