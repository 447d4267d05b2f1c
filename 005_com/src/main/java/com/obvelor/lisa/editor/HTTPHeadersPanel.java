package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Edits a list of HTTP headers (name and value) under a title. Change listeners are told the
 * number of headers (the source of the event) whenever the list changes.
 */
public class HTTPHeadersPanel extends ParametersJTablePanel {

    private static final long serialVersionUID = 1L;

    private final EventListenerList changeListeners = new EventListenerList();

    public HTTPHeadersPanel(String title) {
        super(new ParameterList(), false);
        add(ClientUtils.getTitlePanel(title), BorderLayout.NORTH);
        setPopupCommandsEnabled(true);
        addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                fireStateChanged();
            }
        });
    }

    public void setHeaders(ParameterList headers) {
        setParameters(headers);
        fireStateChanged();
    }

    public void display(AbstractCustomHTTPHeaderInfo info) {
        setHeaders(info.getHeaders());
    }

    public void save(AbstractCustomHTTPHeaderInfo info) {
        stopEditing();
        info.setHeaders(getTableModel().getParameters());
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeListener[] ls = changeListeners.getListeners(ChangeListener.class);
        if (ls.length == 0) {
            return;
        }
        ChangeEvent e = new ChangeEvent(Integer.valueOf(getTableModel().getParameters().size()));
        for (ChangeListener l : ls) {
            l.stateChanged(e);
        }
    }
}
