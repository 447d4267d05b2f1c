/*
 * Carries the failure of one messaging operation as a LisaException, adding the operation's name
 * and a single flag for whether it was a receive. A send is reported as the opposite of that flag.
 */
package com.obvelor.lisa.messaging;

import com.obvelor.lisa.test.LisaException;

/**
 * Message specific sub-class of {@link LisaException}
 *
 */
public class LisaMessagingOperationException extends LisaException {

    private final String operationName;
    /**
     * True for a receive operation and false for a send.
     */
    private boolean receive;

    public LisaMessagingOperationException(final String area, final String msg,
										   final Throwable caught, final String operationName,
										   final boolean receive) {
        super(area, msg, caught);
        this.operationName = operationName;
        this.receive = receive;
    }

	public LisaMessagingOperationException(final String msg,
                                           final Throwable caught, final String operationName,
                                           final boolean receive) {
        super(msg, caught);
        initCause(caught);
        this.operationName = operationName;
        this.receive = receive;
    }

	@SuppressWarnings("unused")
    public String getOperationName() {
        return operationName;
    }

    /**
     * There is no third state, so isSend and isReceive always return opposite values for the same
     * exception.
     */
    public boolean isSend() {
        return !receive;
    }

    public boolean isReceive() {
        return receive;
    }

}
