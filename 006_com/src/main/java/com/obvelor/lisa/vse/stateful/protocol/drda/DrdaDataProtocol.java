/*
 * Supplies DRDA playback hooks. When no recording session is active, updateRequest parses the
 * request into a DRDA transaction and names its operation. Ad hoc SQL takes the SQL operation
 * name, and anything else takes the stored procedure name, with the transaction's own operation as
 * fallback. It then stores the request commands grouped by correlation id in test state, with a
 * starting index of "0" and a group count. updateResponse serializes response commands that
 * something else has gathered under a state key and uses the result as the response body.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaCommand;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaTransaction;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrdaDataProtocol extends DataProtocol {

    private static final Log log = LogFactory.getLog(DrdaDataProtocol.class);

    @Override
    public void updateRequest(TestExec testExec, Request request) {
        try {
            if (getRecordingSession() == null) {
                DrdaTransaction transaction = DrdaHelper.buildTransaction(request);

                List<DrdaCommand> reqCommands = transaction.getCommands();

                String operationName = DrdaHelper.isAdHocSql(reqCommands) ? DrdaHelper.getSqlOperationName(reqCommands) : DrdaHelper.getStoredProcedureName(reqCommands);
                String requestTransOperation = transaction.getOperation();

                // A null name from the helper falls back to the transaction's operation.
                request.setOperation(((operationName != null) ? operationName : requestTransOperation));

                Map<Integer, List<DrdaCommand>> reqCommandsByCorrelationId = DrdaHelper.organizeCommandsByCorrelationId(transaction.getCommands());

                // The index and count are stored as strings; the count is the number of distinct
                // correlation ids, so three ids give "3".
                testExec.setStateObject("lisa.vse.drda.reqs.index", "0");
                testExec.setStateObject("lisa.vse.drda.reqs.count", String.valueOf(reqCommandsByCorrelationId.keySet().size()));
                testExec.setStateObject("lisa.vse.drda.reqs", reqCommandsByCorrelationId);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void updateResponse(TestExec testExec, TransientResponse response) {
        try {
            // The state object is cast unchecked; a value of another type fails here and is
            // rethrown wrapped.
            List<DrdaCommand> aggregatedResponseCommands = (List<DrdaCommand>) testExec.getStateObject("lisa.vse.drda.response.commands");

            // With nothing aggregated, the response body is left as it was.
            if (aggregatedResponseCommands == null) {
                return;
            }

            DrdaTransaction convertedObject = new DrdaTransaction(aggregatedResponseCommands);
            String operation = convertedObject.getOperation();
            // Serialization takes the test execution so that the command objects can draw on its
            // state.
            byte[] convertedBytes = convertedObject.toBytes(testExec);

            // The hex dump is built only when debug logging is on.
            if (log.isDebugEnabled()) {
                String hexString = DrdaHelper.hexBytes2String(convertedBytes);
                int length = convertedBytes.length;

                log.debug("convertedBytes.length: " + length + ", hexString for playback response operation '" + operation + "' " + hexString);
            }

            response.setBody(convertedBytes);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
