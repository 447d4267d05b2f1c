/*
 * Steps through a list of recorded responses one call at a time, keeping the position in test
 * state under COUNT_KEY and setting DONE_KEY once the last entry is reached. The list is read from
 * the hidden list entry in state, or on the first call from the filtered value, and XML text is
 * first turned into objects. The picked response has its body parsed against state unless it is
 * binary, is handed to the subclass to fill state properties, and gets a delayed response set or
 * removed depending on its think time. The list and current response are then written back to
 * state so the next call continues from there.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MessagingVSERespWorflowControlFilter extends FilterBaseImpl {

    protected static Log log = LogFactory.getLog(MessagingVSERespWorflowControlFilter.class);

    public static final String COUNT_KEY = "lisa.vse.messaging.respcount";
    public static final String DONE_KEY  = "lisa.vse.messaging.respcount.done";

    public static final String TEMP_VSE_RESPONSE_LIST_KEY = "lisa.hidden.vse.response.list";
    public static final String ORIGINAL_VSE_RESPONSE_KEY_KEY = "lisa.hidden.vse.response.original.key";

    public String getTypeName() {
        return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter.str.0", new String[] {});
    }

    public ParameterList getParameters() {
        return new ParameterList();
    }

    public Collection getFilterNodeConnections(ParameterList prms) {
        return null;
    }

    public boolean subPreFilter(TestExec texec) throws TestRunException {
        // A stored count of -1 means no position yet; it becomes 0 below, so the first call picks
        // index 0.
        int count = texec.getStateInt(COUNT_KEY, -1);
        // The stored list wins over the filtered value, so later calls keep using the same list.
        Object data = texec.getStateObject(TEMP_VSE_RESPONSE_LIST_KEY);
        if (data == null) {
            data = getValueToFilter(texec);
        }
        TransientResponse tr = null;
        try {
            if (data != null) {
                if (data instanceof String) {
                    data = Streamer.fromXML((String)data);
                }
                if (data instanceof List) {
                    List<TransientResponse> trt = (List)data;
                    int len = trt.size();
                    if (count == -1) {
                        count = 0;
                    }
                    // If count is already past the end, tr stays null and nothing is populated,
                    // but count still advances.
                    if (count < len) {
                        tr = trt.get(count);
                    }
                    count++;
                    // With 3 responses and count 2, index 2 is picked, count becomes 3, and 3 >= 3
                    // sets DONE_KEY to "true".
                    if (count >= len) {
                        // last one, skip the next time
                        texec.setStateValue(DONE_KEY, "true");
                    } else {
                        texec.setStateValue(DONE_KEY, "false");
                    }
                } else {
                    log.debug("Did not get a list of response objects to process.");
                }
                // This is written whenever data is present, even when it was not a list.
                texec.setStateValue(COUNT_KEY, count+"");

            if (tr != null) {
                if (!tr.isBinary()) {
                    tr.setBody(texec.parseInState(tr.getBodyAsString()));
                }
                populateStateProperties4Response(texec, tr);

                String thinkTime = tr.getThinkTimeSpec();
                // Only a non-empty think time calls setDelayedResponse; otherwise
                // removeDelayedResponse is called for this response.
                if (!StrUtil.isEmpty(thinkTime)) {
                    JMSNode.setDelayedResponse(texec, tr);
                } else {
                    JMSNode.removeDelayedResponse(texec);
                }

                // tr is only set inside the List branch, so this cast holds.
                if (((List)data).size() > 0) {
                    // Keep the response list and expose the current response
                    // under both the filtered key and the original key entry.
                    texec.setStateObject(TEMP_VSE_RESPONSE_LIST_KEY, data);
                    texec.setStateObject(getValueToFilterPropKey(), tr);
                    // The original key entry records which state key now holds the current
                    // response.
                    texec.setStateObject(ORIGINAL_VSE_RESPONSE_KEY_KEY, getValueToFilterPropKey());
                }
            }
            }
            // Always returns false on success.
            return false;
        } catch (Exception ex) {
            // Any failure, such as an XML parse error, is wrapped in a TestRunException carrying
            // its message.
            throw new TestRunException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter.str.1", new String[]{ex.getMessage()}), ex);
        }
    }

    /**
     * This takes the given TransientResponse object and plugs
     * its properties into the given TestExec state. This method
     * is to be implemented by specialized filters.
     *
     * @param texec The current TestExec.
     * @param tr The TransientResponse object.
     */
    protected abstract void populateStateProperties4Response(TestExec texec, TransientResponse tr);

    public boolean subPostFilter(TestExec texec) throws TestRunException{
        return false;
    }

    public boolean supportsDynamicResponseToFilter() {
        return true;
    }
}
