// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

/** No Rendezvous daemon can be reached here: creating one always fails. */
public class TibrvRvdTransport extends TibrvTransport {

    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
        super(service + ";" + network + ";" + daemon);
        throw new TibrvException("No Rendezvous daemon can be reached (" + getDescription() + "): the TIBCO Rendezvous library is not present");
    }
}
