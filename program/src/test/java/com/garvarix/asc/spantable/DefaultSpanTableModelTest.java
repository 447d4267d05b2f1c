package com.garvarix.asc.spantable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

class DefaultSpanTableModelTest {

    /** A value set on the model is announced to the views that show it. */
    @Test
    void setValueAtTellsTheListeners() {
        DefaultSpanTableModel model = new DefaultSpanTableModel(2, 2);
        List<TableModelEvent> events = new ArrayList<>();
        model.addTableModelListener(events::add);

        model.setValueAt("new", 1, 0);

        assertEquals(1, events.size());
        assertEquals(1, events.get(0).getFirstRow());
        assertEquals(1, events.get(0).getLastRow());
        assertEquals(0, events.get(0).getColumn());
    }
}
