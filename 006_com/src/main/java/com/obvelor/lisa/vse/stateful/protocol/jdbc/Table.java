/*
 * Banded table that sizes its columns and scroll viewport to its content once built and again
 * after each model change.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A BandedTable that resizes its columns and viewport whenever its model changes.
 */

final class Table extends  BandedTable
{

    Table(TableModel model)
    {
        super(model);
        setAutoResizeMode(AUTO_RESIZE_OFF);
        ready = true;
        SwingMisc.autoResize(this);
    }

    public void tableChanged(TableModelEvent e)
    {
        super.tableChanged(e);
        // ready is still false while the super constructor installs the model, so changes fired
        // then skip autoResize.
        if(ready)
            autoResize();
    }

    void autoResize()
    {
        SwingMisc.autoResize(this, true);
        setPreferredScrollableViewportSize(getPreferredSize());
    }

    private boolean ready;
}
