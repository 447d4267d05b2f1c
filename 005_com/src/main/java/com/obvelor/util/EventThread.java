package com.obvelor.util;

// Daemon thread that takes events from its sink and passes them to their listeners until endIt is set.
class EventThread extends Thread
{
    ThreadedEventSink tes;
    ThreadedEvent currentEvent;
    FIFOQueue privateStack = new FIFOQueue();
    boolean endIt;

    public EventThread(ThreadedEventSink tes, String nm)
    {
        setName(nm);
        this.tes = tes;
        setDaemon(true);
    } // EventThread

    public void run()
    { // run
        execEvents();
    } // run

    void execEvents()
    { // execEvents
        // endIt is not volatile, so another thread setting it may go unseen by this loop.
        while (!endIt)
        {
            try
            {
                // Expected to fill in currentEvent for this thread; any Throwable is swallowed so
                // the thread keeps running.
                tes.getEvent(this);
                if (currentEvent != null)
                    if (currentEvent.tel != null)
                        currentEvent.tel.eventReceipt(currentEvent.event);
            }
            catch (Throwable t)
            {
            }
        }
    } // execEvents
} // EventThread
