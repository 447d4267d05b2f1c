package com.garvarix.asc.quick;

import javax.swing.JTextArea;

/**
 * A text area with a type-ahead search over its text ({@link QuickSearch}); the matches are
 * highlighted.
 */
public class JQuickTextArea
    extends JTextArea
{
    private static final long serialVersionUID = 1L;

    private final QuickSearch quickSearch;

    public JQuickTextArea()
    {
        super();
        quickSearch = new TextQuickSearch(this);
    }

    public JQuickTextArea(String text)
    {
        super(text);
        quickSearch = new TextQuickSearch(this);
    }

    public JQuickTextArea(int rows, int columns)
    {
        super(rows, columns);
        quickSearch = new TextQuickSearch(this);
    }

    public JQuickTextArea(String text, int rows, int columns)
    {
        super(text, rows, columns);
        quickSearch = new TextQuickSearch(this);
    }

    public QuickSearch getQuickSearch()
    {
        return quickSearch;
    }
}
