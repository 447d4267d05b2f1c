/*
 * Collects transactions reported by the transport protocol into a lock-guarded queue and shows
 * them in a scrolling list on the Swing event thread. Listener calls may arrive on any thread;
 * each one queues its marker and schedules a Worker only if none is pending. The Worker drains the
 * whole queue at once, appends it to the list, drops the oldest rows beyond the configured
 * maximum, and follows the newest row only if the view was already at the bottom.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.swing.ListListModel;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

////////////////////////////////////////////////////////////
// Class used on the recording feedback page
////////////////////////////////////////////////////////////

final class RecordingFeedbackPanel extends JPanel implements TransportProtocol.TransactionListener {
    private TransportProtocol protocol;
    private TransactionList list;
    private JScrollPane scroller;
    /**
     * Markers that have arrived but are not yet shown; guarded by workerLock.
     */
    private LinkedList<Marker> queue;
    /**
     * Non-null while a Worker is scheduled but has not yet taken the queue; guarded by workerLock.
     */
    private Worker worker;
    
    ////////////////////////////////////////////////////////////
    // Lock used to protect the worker and related queue
    ////////////////////////////////////////////////////////////
    
    private Lock workerLock;

    RecordingFeedbackPanel(TransportProtocol protocol) {
        super(new BorderLayout());
		this.protocol = protocol;
        list = new TransactionList(protocol, null, false);
        queue = new LinkedList<Marker>();
        worker = null;
        workerLock = new ReentrantLock();

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        String text = ModuleLegacy.resources.get("vse.recorder.recording.max.showing",
                                           Rules.getMaxVisibleRecordingTransactions());
        add(scroller = new JScrollPane(list), BorderLayout.CENTER);
        add(new JLabel(text), BorderLayout.SOUTH);
    }
     
    /**
     * Markers are only received between startListening and stopListening.
     */
    void startListening() { protocol.addTransactionListener(this); }
    void stopListening() { protocol.removeTransactionListener(this); }
    void clear() { list.getTransactionList().clear(); }

	@Override
	public void transactionAdded(Marker m) {
	    workerLock.lock();
	    
		try {
	        queue.add(m);
			
	        // Only one Worker is scheduled at a time, so a burst of markers becomes one list
	        // update.
	        if (worker == null) {
	            SwingUtilities.invokeLater(worker = new Worker());
	        }
		}
		finally {
		    workerLock.unlock();
		}
    }

	/**
	 * Moves the queued transactions into the visible list on the event thread,
	 * trimming it to the maximum size and scrolling to the end if the view was
	 * already at the bottom.
	 */
	private final class Worker implements Runnable {
        @Override
        public void run() {
            ListListModel<Marker> model = list.getTransactionList();
            LinkedList<Marker> l = new LinkedList<Marker>();
            boolean autoscroll = true;

            // Measured before adding rows: the view counts as at the bottom when value plus extent
            // reaches the maximum, e.g. value 80, extent 20, maximum 100. An empty list always
            // autoscrolls.
            if (model.size() > 0) {
            	BoundedRangeModel m = scroller.getVerticalScrollBar().getModel();
            	autoscroll = m.getValue() + m.getExtent() >= m.getMaximum();
            }
            
            workerLock.lock();
            
            try
            {
                l.addAll(queue);
                queue.clear();
                // Resetting worker under the lock means a marker queued after this point schedules
                // a new Worker instead of being left in the queue.
                worker = null;
            }
            finally
            {
                workerLock.unlock();
            }

            // Runs outside the lock so listener threads are not held up by list updates.
            list.getTransactionList().addAll(l);

            // Removes the oldest rows first, e.g. a maximum of 500 and 503 rows removes three.
            while (list.getTransactionList().size() > Rules.getMaxVisibleRecordingTransactions()) {
            	list.getTransactionList().remove(0);
            }

            if (autoscroll) {
                int index = model.size()-1;
                if (index >= 0) {
                    Rectangle rect = list.getCellBounds(index, index);
                    list.scrollRectToVisible(rect);
                }
            }
        }
    }
}
