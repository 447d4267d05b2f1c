package com.garvarix.asc.spantable;

import java.util.BitSet;

import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Row or column selection of a span table. Changing the selection does not tell the listeners by
 * itself: the table first widens the selection to whole spans, restores anchor and lead, and then
 * calls fireValueChanged.
 */
public class SpanListSelectionModel implements ListSelectionModel
{
    private final BitSet selected = new BitSet();
    private final EventListenerList listeners = new EventListenerList();
    private int selectionMode = MULTIPLE_INTERVAL_SELECTION;
    private boolean valueIsAdjusting;
    private int firstChanged = Integer.MAX_VALUE;
    private int lastChanged = -1;
    int anchorIndex = -1;
    int leadIndex = -1;

    private void changed(int index0, int index1)
    {
        firstChanged = Math.min(firstChanged, Math.min(index0, index1));
        lastChanged = Math.max(lastChanged, Math.max(index0, index1));
    }

    /** Tells the listeners about the changes since the last call. */
    public void fireValueChanged()
    {
        if (lastChanged < 0)
            return;
        ListSelectionEvent e = new ListSelectionEvent(this, firstChanged, lastChanged, valueIsAdjusting);
        firstChanged = Integer.MAX_VALUE;
        lastChanged = -1;
        for (ListSelectionListener l : listeners.getListeners(ListSelectionListener.class))
            l.valueChanged(e);
    }

    public void setSelectionInterval(int index0, int index1)
    {
        if (index0 < 0 || index1 < 0)
            return;
        int max = getMaxSelectionIndex();
        if (max >= 0)
            changed(getMinSelectionIndex(), max);
        selected.clear();
        if (selectionMode == SINGLE_SELECTION)
            index0 = index1;
        selected.set(Math.min(index0, index1), Math.max(index0, index1) + 1);
        changed(index0, index1);
        anchorIndex = index0;
        leadIndex = index1;
    }

    public void addSelectionInterval(int index0, int index1)
    {
        if (index0 < 0 || index1 < 0)
            return;
        if (selectionMode != MULTIPLE_INTERVAL_SELECTION)
        {
            setSelectionInterval(index0, index1);
            return;
        }
        selected.set(Math.min(index0, index1), Math.max(index0, index1) + 1);
        changed(index0, index1);
        anchorIndex = index0;
        leadIndex = index1;
    }

    public void removeSelectionInterval(int index0, int index1)
    {
        if (index0 < 0 || index1 < 0)
            return;
        selected.clear(Math.min(index0, index1), Math.max(index0, index1) + 1);
        changed(index0, index1);
        anchorIndex = index0;
        leadIndex = index1;
    }

    public int getMinSelectionIndex()
    {
        return selected.nextSetBit(0);
    }

    public int getMaxSelectionIndex()
    {
        return selected.length() - 1;
    }

    public boolean isSelectedIndex(int index)
    {
        return index >= 0 && selected.get(index);
    }

    public int getAnchorSelectionIndex()
    {
        return anchorIndex;
    }

    public void setAnchorSelectionIndex(int index)
    {
        anchorIndex = index;
    }

    public int getLeadSelectionIndex()
    {
        return leadIndex;
    }

    public void setLeadSelectionIndex(int index)
    {
        leadIndex = index;
    }

    public void clearSelection()
    {
        int max = getMaxSelectionIndex();
        if (max < 0)
            return;
        changed(getMinSelectionIndex(), max);
        selected.clear();
        fireValueChanged();
    }

    public boolean isSelectionEmpty()
    {
        return selected.isEmpty();
    }

    public void insertIndexInterval(int index, int length, boolean before)
    {
        int at = before ? index : index + 1;
        boolean setState = selectionMode != SINGLE_SELECTION && selected.get(index);
        BitSet tail = selected.get(at, Math.max(at, selected.length()));
        selected.clear(at, Math.max(at, selected.length()));
        for (int i = tail.nextSetBit(0); i >= 0; i = tail.nextSetBit(i + 1))
            selected.set(at + length + i);
        if (setState)
            selected.set(at, at + length);
        changed(at, Math.max(at, selected.length()));
        fireValueChanged();
    }

    public void removeIndexInterval(int index0, int index1)
    {
        int from = Math.min(index0, index1);
        int count = Math.max(index0, index1) - from + 1;
        BitSet tail = selected.get(from + count, Math.max(from + count, selected.length()));
        int end = selected.length();
        selected.clear(from, Math.max(from, end));
        for (int i = tail.nextSetBit(0); i >= 0; i = tail.nextSetBit(i + 1))
            selected.set(from + i);
        changed(from, Math.max(from, end));
        fireValueChanged();
    }

    public void setValueIsAdjusting(boolean valueIsAdjusting)
    {
        this.valueIsAdjusting = valueIsAdjusting;
        if (!valueIsAdjusting)
            fireValueChanged();
    }

    public boolean getValueIsAdjusting()
    {
        return valueIsAdjusting;
    }

    public void setSelectionMode(int selectionMode)
    {
        this.selectionMode = selectionMode;
    }

    public int getSelectionMode()
    {
        return selectionMode;
    }

    public void addListSelectionListener(ListSelectionListener l)
    {
        listeners.add(ListSelectionListener.class, l);
    }

    public void removeListSelectionListener(ListSelectionListener l)
    {
        listeners.remove(ListSelectionListener.class, l);
    }
}
