package com.garvarix.asc.xmlbars.toolbar.layouts;

/**
 * Toolbar dock constraints.
 */
public class ToolBarDockConstraints
{
    // Constraints
    private int	row;
    private int	index;
    private int	edge = NORTH;
    /**
     * Toolbar edge - north
     */
    public static final int NORTH = 1;
    /**
     * Toolbar edge - south
     */
    public static final int SOUTH = DockArea.SOUTH_EDGE;
    /**
     * Toolbar edge - east
     */
    public static final int EAST = DockArea.EAST_EDGE;
    /**
     * Toolbar edge - west
     */
    public static final int WEST = DockArea.WEST_EDGE;

    /**
     * Highest possible 32 bit integer value, 2,147,483,647
     */
    public static final int MAX_VALUE = Integer.MAX_VALUE;

    /**
     * Default constructor.
     */
    public ToolBarDockConstraints()
    {
        row = 0;
        index = java.lang.Integer.MAX_VALUE;
        edge = NORTH;
    }

    /**
     * Constructor.
     * @param edge the dock edge
     */
    public ToolBarDockConstraints(int edge)
    {
        row = 0;
        index = ToolBarDockConstraints.MAX_VALUE;
        setEdge(edge);
    }

    /**
     * Constructor.
     * @param edge the dock edge
     * @param index the toolbar layout index
     */
    public ToolBarDockConstraints(int edge, int index)
    {
        row = 0;
        this.index = java.lang.Integer.MAX_VALUE;
        setEdge(edge);
        setIndex(index);
    }


    /**
     * Constructor.
     * @param edge the dock edge
     * @param row the toolbar layout row
     * @param index the toolbar row layout index
     */
    public ToolBarDockConstraints(int edge, int row, int index)
    {
        this.row = 0;
        this.index = java.lang.Integer.MAX_VALUE;
        setEdge(edge);
        setRow(row);
        setIndex(index);
    }

    /**
     * Returns the index of where the toolbar layout should be laid along the given {@link #getEdge() edge}.
     * @see #setIndex(int)
     * @return The index of where the toolbar should be laid out along the docking edge.
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Returns the dock edge
     * @return the dock edge
     * @see #setEdge(int)
     */
    public int getEdge()
    {
        return edge;
    }

    /**
     * get the row in which the toolbar is layed out.
     * @see #setRow(int)
     * @return the row in which the toolbar is layed out.
     */
    public int getRow()
    {
        return row;
    }

    /**
     * Sets the dock edge.
     * @param edge The dock edge
     */
    void setEdge(int edge)
    {
        if(  (
              (edge == ToolBarDockConstraints.NORTH) ||
              (edge == ToolBarDockConstraints.SOUTH)  ||
              (edge == ToolBarDockConstraints.EAST)  ||
              (edge == ToolBarDockConstraints.WEST)
              ) 
          ) {
            this.edge = edge;
        }
    }

    /**
     * Sets the index of where the toolbar layout should be laid among toolbars docked along the same edge.
     * @param index Index 
     */
    void setIndex(int index)
    {
        if(index < 0) {
            this.index = 0;
        } else {
            this.index = index;
        }
    }

    /**
     * Sets the row in which the toolbar is layed out.
     * @param row The row in which the toolbar is layed out, zero based.
     */
    void setRow(int row)
    {
        if(row < 0) {
            this.row = 0;
        } else {
            this.row = row;
        }
    }
}
