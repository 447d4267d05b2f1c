/*
 * Package-private holder for sort state: a column id that is -1 until set, the selected item's
 * text, and a list of new ascending flags.
 */
package com.obvelor.lisa.perfmgr;

import java.util.List;

class SortInfo {

	private int sortID =-1;
	private String selectedItem = "";



    public List getNewAscCols()
    {
        return newascCols;
    }

    public void setNewAscCols(List newascCols)
    {
        this.newascCols = newascCols;
    }

	private List newascCols =null;

	public int getSortID() {
		return sortID;
	}

	public void setSortID(int col) {
		this.sortID = col;
	}

	public String getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(String selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	
}
