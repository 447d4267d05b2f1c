package com.garvarix.asc.xmlbars.toolbar.layouts;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JToolBar;

import unnamed.StringLookup;

/**
 * Acts as a rectangular area that may be placed in one of four edges of a dock host.
 * It provides an api for laying out toolbars, adding toolbars, removing toolbars and so on.
 */
abstract class DockArea extends Rectangle
{

    // The grip area
    private Rectangle		grip;
    private int 		gripSize;
    private ArrayList	toolBars;
    private int 		spacing;

    private int 		edge;
    private int 		orientation;
	// Convenient primitive constants representing the edges and orientation of the dock area
	public static final int NORTH_EDGE = 1;
	public static final int EAST_EDGE = 3;
	public static final int SOUTH_EDGE = 5;
	public static final int WEST_EDGE = 7;

    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 0;
    
    
    /**
     * Constructor
     */
    public DockArea(int edge)
    {
        super(0, 0, 0, 0);
        toolBars = new ArrayList();
        grip = null;
        gripSize = 10;
        spacing = 0;
        this.edge = NORTH_EDGE;
        orientation = HORIZONTAL;
        this.edge = edge;
        grip = new Rectangle(0, 0, gripSize, gripSize);
        if(edge == NORTH_EDGE || edge == SOUTH_EDGE) {
            orientation = HORIZONTAL;
        } else {
            orientation = VERTICAL;
        }
    }

    /**
     * Constructor
     */
    public DockArea(int alignment, int spacing)
    {
        this(alignment);
        setSpacing(spacing);
    }

	/**
	 * Returns the preferred length of the specified toolbar along the dock
	 * orientation.
	 * @return The preferred length of the specified toolbar along the dock orientation.
	 */
	protected int preferredExtent(JToolBar toolbar)
    {
        Dimension size = toolbar.getPreferredSize();
        if(orientation == HORIZONTAL) {
            return size.width;
        } else {
            return size.height;
        }
    }

    /**
     * Returns the preferred length of the specified toolbar orthogonal to the dock orientation.
     * @return  The preferred length of the specified toolbar orthogonal to the dock orientation.
     */
    protected int preferredThickness(JToolBar toolbar)
    {
        Dimension size = toolbar.getPreferredSize();
        if(orientation == HORIZONTAL) {
            return size.height;
        } else {
            return size.width;
        }
    }

    /**
     * insert a {@link javax.swing.JToolBar toolbar} into the dock area.
     * Can be overriden and call super.
     * @param toolbar Toolbar to add to the dock area
     * @param row to which toolbar is to be inserted
     * @param index in respect to other toolbars in the area in which to insert the toolbar.
     * @see #removeToolBar(JToolBar)
     */
    public void insertToolBar(JToolBar toolbar, int row, int index)
    {
        toolbar.setOrientation(orientation);
        toolBars.add(toolbar);
        onToolBarAdded(toolbar, row, index);
    }

    protected void onToolBarAdded(JToolBar toolBar, int row, int index)
    {
    }

    /**
     * inverse of {@link #insertToolBar(JToolBar, int, int)} 
     * @param component Component to be removed from the dock area
     * @see #insertToolBar(JToolBar, int, int)
     */
    public void removeComponent(Component component)
    {
        if(component instanceof JToolBar) {
            removeToolBar((JToolBar) component);
        }
    }

    /**
     * Insert or add a {@link javax.swing.JToolBar toolbar} into the dock area
     * figuring out the row-index and index of the toolbar in the area.
     * @param toolbar Toolbar to add to the dock area
     * @param p point at which toolbar has been dropped
     * @see #insertToolBar(JToolBar, int, int)
     */
    public void addToolBar(JToolBar toolbar, Point p)
    {
        insertToolBar(toolbar, dropIndexAt(p),  indexAt(p));
    }

    /**
     * inverse of {@link #addToolBar(JToolBar, Point)} 
     * @param toolbar Toolbar to remove from the dock area
     * @see #addToolBar(JToolBar, Point)
     */
    public void removeToolBar(JToolBar toolbar)
    {
        toolBars.remove(toolbar);
        onToolBarRemoved(toolbar);
    }

    /**
	 * Returns if the area is willing to accept a drop operation originating from toolbar.
	 * @param p The drop point
	 * @param toolbar The toolbar being dragged.
	 * @return <tt>True</tt> if willing to accept the drop.
	 */
	public boolean acceptsDrop(Point p, JToolBar toolbar)
    {
        return true;
    }
	 
	 /**
	  * Places the area at the specified position for the specified length, and lays
	  * out all toolbar constituents within the area.
	  * @param rowMajorPos The major axis position.
	  * @param colMinorPos The minor axis position.
	  * @param length The length of the area along the orientation.
	  */
	public 	void 				placeAt(int rowMajorPos, int colMinorPos, int length)
    {
        super.setLocation(rowMajorPos, colMinorPos);
        if(orientation == HORIZONTAL) {
            width = length;
        } else {
            height = length;
        }
        setExtent(0);
        layoutToolBars();
        if(edge == SOUTH_EDGE) {
            int ext = Math.abs(height);
            setBounds(rowMajorPos, colMinorPos - ext, width, ext);
        } else if(edge == EAST_EDGE) {
            int ext = Math.abs(width);
            setBounds(rowMajorPos - ext, colMinorPos, ext, height);
        }
        updateGrip();
    }

    /**
	 * Returns true if the grip of the area contains the mouse pointer.
	 * @param windowPoint The mouse pointer position relative to the window.
	 * @return True if the grip of the area contains the mouse pointer.
	 */
	public 	boolean 			containsPoint(Point windowPoint)
    {
        return grip.contains(windowPoint);
    }

    /**
     * Sets the length of the area on the minor orientation axis.
     * @param length
     */
    protected void setExtent(int length)
    {
        if(orientation == HORIZONTAL) {
            height = Math.abs(length);
        }
        else {
            width = Math.abs(length);
        }
    }

    /**
     * @return The length of the area on the minor orientation axis.
     */
    public int getExtent()
    {
        if(orientation == HORIZONTAL) {
            return height;
        } else {
            return width;
        }
    }

    /**
     * @return The dock edge, one of NORTH_EDGE, SOUTH_EDGE, EAST_EDGE, WEST_EDGE
     */
    public int getEdge()
    {
        return edge;
    }

    /**
     * @return {@link com.garvarix.asc.xmlbars.toolbar.layouts.DockArea#VERTICAL VERTICAL}
     * or {@link com.garvarix.asc.xmlbars.toolbar.layouts.DockArea#HORIZONTAL HORIZONTAL}
     */
    public int getOrientation()
    {
        return orientation;
    }

    /**
     * @return An array containing the the toolbars used by this toolbar layout.
     */
    public JToolBar[] getToolBars()
    {
        JToolBar toolbars[] = new JToolBar[toolBars.size()];
        return (JToolBar[]) toolBars.toArray(toolbars);
    }

    /**
     * Sets the spacing between toolbars.
     * @param spacing The {@code spacing} between toolbars
     */
    public void setSpacing(int spacing)
    {
        if(spacing < 0) {
            this.spacing = 0;
        } else {
            this.spacing = spacing;
        }
    }

    /**
     * @return The spacing between toolbars.
     */
    public int getSpacing()
    {
        return spacing;
    }

    /**
     * The implemetation of this is responsible for laying out all the toolbars contained in the area.
     */
    public abstract void layoutToolBars();

    /**
     * Determines the index at which a toolbar should be inserted at a given point
     * @param p A point in the area
     * @return The index at which the toolbar should be inserted at the given point
     */
    public abstract int indexAt(Point p);

    /**
     * @param toolbar Toolbar for which to determine the row 
     * @return The row of the toolbar.
     */
    public abstract int dropIndexOf(JToolBar toolbar);

    /**
     * @param toolbar Toolbar for which to determine the index 
     * @return The index of the toolbar within the area.
     */
    public abstract int indexOf2(JToolBar toolbar);

    /**
     * Determines drop row index for an drop point p in the area.
     * @param p Drop point or drop location
     * @return The drop row for an drop point p in the area.
     */
    public abstract int dropIndexAt(Point p);

    /**
     * Called after a toolbar has been removed from the area.
     * @param toolbar Toolbar that has been removed
     * @see #removeToolBar(JToolBar)
     */
    protected void onToolBarRemoved(JToolBar toolbar)
    {
    }

    /**
     * Relayout and update the grip size of the area.
     */
    public void relayout()
    {
        layoutToolBars();
        updateGrip();
    }

    private void updateGrip()
    {
        grip.setBounds(this);
        if(orientation == HORIZONTAL) {
            grip.height += gripSize;
        } else {
            grip.width += gripSize;
        }
        if(edge == SOUTH_EDGE) {
            grip.y -= gripSize;
        } else if(edge == EAST_EDGE) {
            grip.x -= gripSize;
        }
    }

    public boolean containsToolBar(JToolBar toolBar) {
        return toolBars.contains(toolBar);
    }

    /**
     * Syhchronizes the docking layout {@link com.garvarix.asc.xmlbars.toolbar.layouts.ToolBarFloatManager docking info}
     * with the {@link com.garvarix.asc.xmlbars.toolbar.layouts.DockArea dock area}.
     * The dock area typically changes the constraints specified for a {@link com.garvarix.asc.xmlbars.toolbar.layouts.ToolBarFloatManager info}
     * object, and this method simply syncronizes the docking layout with the actual dock area.
     * @see com.garvarix.asc.xmlbars.toolbar.layouts.ToolBarDockConstraints
     * @see com.garvarix.asc.xmlbars.toolbar.layouts.ToolBarFloatManager
     */
    void syncDockInfo()
    {
        // Get the docking layout associated with each toolbar in the dock area and update
        // the associated info object.
        ToolBarFloatManager info = null;
        JToolBar toolBar = null;
        String key = StringLookup.lookup("");
        for(int i = 0; i < toolBars.size(); i++) {
            toolBar = (JToolBar)toolBars.get(i);
            info = (ToolBarFloatManager)toolBar.getClientProperty(key);
            if(info != null) {
                info.setEdge(getEdge());
                info.setIndex(indexOf2(toolBar));
                info.setRow(dropIndexOf(toolBar));
            }
        }
    }
    
    protected void mirrorAcross(Rectangle rect, int value)
    {
        int mirroredPoint = 0;
        if(getOrientation() == HORIZONTAL) {
            mirroredPoint = rect.y - value;
            rect.y = rect.y - (2 * mirroredPoint) - rect.height;
        } else {
            mirroredPoint = rect.x - value;
            rect.x = rect.x - (2 * mirroredPoint) - rect.width;
        }
    }    
}
