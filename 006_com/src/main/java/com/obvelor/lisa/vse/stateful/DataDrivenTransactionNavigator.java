package com.obvelor.lisa.vse.stateful;

import com.ca.sv.dataset.client.DataSetClient;
import com.ca.sv.dataset.client.DataSetClients;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataDrivenTransactionNavigator {

    @NonNls
    public static final String copyrightNotice = "Copyright 2015 Example Vendor Inc.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(DataDrivenTransactionNavigator.class);

    /**
     * One client per service plus data set name, kept until cleanup removes it; the builder sets
     * no size or time limit.
     */
    private static Cache<String, DataSetClient> dataSetClientCache = CacheBuilder.newBuilder()
            .build();

    public static Transaction findMatchingTransaction(String serviceName,
                                                      TestExec testExec,
                                                      TransactionNode node,
                                                      final Request inboundRequest) {

        DataSet dataSetLocator = node.getRequest().getDataSet();
        String dataSetId = getDataSetId(serviceName, dataSetLocator);
        final DataSetClient dsClient = getDataSetClientFromCache(testExec, dataSetLocator, dataSetId);

        // A null client means the cache lookup failed or the data set id could not be built.
        if (dsClient == null) {
            log.error("Error in retrieving DataSetClient. Unable to match data driven signature");
            return null;
        }

        final Map<String, String> inboundRequestRow = convertRequestParamsToMap(node, inboundRequest);

        final Map<String, String> matchingRow = dsClient.findMatchingRow(testExec, inboundRequestRow);

        // No matching row means no transaction, so the caller gets null.
        return matchingRow == null ? null
                : createMatchingTransaction(testExec, node, inboundRequest, matchingRow);
    }

    public static void cleanup(String serviceName) {
        log.debug("Cleaning up for {}", serviceName);
        // Keys are checked by service-name prefix plus the key separator, so only this service's
        // entries are cleaned up.
        Set<String> dataSetClientKeys = dataSetClientCache.asMap().keySet();

        for (String dataSetClientKey : dataSetClientKeys) {
            if (dataSetClientKey.startsWith(serviceName + '\u0000')) {
                DataSetClient dataSetClient = dataSetClientCache.getIfPresent(dataSetClientKey);
                if (dataSetClient != null) {
                    log.debug("Cleaning up {}", dataSetClientKey);
                    dataSetClient.cleanup();
                }
                log.debug("invalidating dataSetClient from cache {}", dataSetClientKey);
                // The entry is invalidated even when the client was already gone from the cache.
                dataSetClientCache.invalidate(dataSetClientKey);
            }
        }
    }

    private static Transaction createMatchingTransaction(TestExec testExec,
                                                         TransactionNode node,
                                                         Request inboundRequest,
                                                         Map<String, String> matchingRow) {

        Transaction matchingTransaction = null;
        // Only the first response of the signature is used as the template for the data-driven
        // reply.
        if (node.getResponses().size() > 0) {
            TransientResponse dataDrivenResponse = node.getResponses().get(0).createTransientCopy();
            // The matching row is written into test state before parsing so the body's properties
            // resolve from that row.
            testExec.setStateValues(matchingRow, log.isDebugEnabled(), false);
            dataDrivenResponse.setBody(testExec.parseInState(dataDrivenResponse.getBodyAsString()));
            matchingTransaction = Transaction.promote(inboundRequest, dataDrivenResponse);
            // The new transaction takes the signature's id so it is reported as a match of that
            // node.
            matchingTransaction.setId(node.getId());

        } else {
            log.warn("No responses found in signature. Could not create matching transaction for {}", matchingRow);
        }
        return matchingTransaction;
    }

    private static DataSetClient getDataSetClientFromCache(final TestExec testExec,
                                                           final DataSet dataSet,
                                                           String dataSetId) {
        DataSetClient dsClient = null;
        if (dataSetId == null) {
            return dsClient;
        }

        try {
            dsClient = dataSetClientCache.get(dataSetId, new Callable<DataSetClient>() {
                @Override
                public DataSetClient call() {
                    return DataSetClients.get(testExec, dataSet);
                }
            });
        } catch (ExecutionException | UncheckedExecutionException | CacheLoader.InvalidCacheLoadException e) {
            // The failure is logged and null is returned, which findMatchingTransaction treats as
            // no client.
            log.error("Error in creating or retrieving dataSetClient for {}", dataSetId);
        }
        return dsClient;
    }

    // Cache keys start with the service name so cleanup can find them by prefix.
    private static String getDataSetId(String serviceName, DataSet dataSet) {
        // When the data set name cannot be read the id stays null.
        String dataSetId = null;
        try {
            dataSetId = serviceName + '\u0000' + dataSet.getName();
        } catch (RemoteException e) {
            log.error("Error getting dataSet name", e);
        }
        return dataSetId;
    }

    private static Map<String, String> convertRequestParamsToMap(TransactionNode signature,
                                                                 Request inboundRequest) {
        final Map<String, String> inboundRequestRow = new HashMap<String, String>();
        final ParameterList dataDrivenSignatureArgsList = signature.getRequest().getArguments();
        final ParameterList inboundArgsList = inboundRequest.getArguments();
        // Signature parameters map the inbound argument key to the data set column name; the row
        // is keyed by column.
        for (int i = 0; i < dataDrivenSignatureArgsList.size(); i++) {
            Parameter requestParam = dataDrivenSignatureArgsList.get(i);
            String inboundRequestParamValue = inboundArgsList.get(requestParam.getKey());
            // A missing argument is left out of the row rather than matched as empty, so matching
            // may be looser.
            if (inboundRequestParamValue == null) {
                log.warn("One of the request parameter was not found in the incoming request " + requestParam.getKey());
                log.warn("Data Driven Signature matching may not be accurate.");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Adding request column " + requestParam.getKey() + ":" + inboundRequestParamValue);
                }
                inboundRequestRow.put(requestParam.getValue(), inboundRequestParamValue);
            }
        }
        return inboundRequestRow;
    }

    private static void logAllState(TestExec testExec) {
        Map<String, Object> allState = testExec.getAllState();
        Set<String> allKeys = allState.keySet();
        for (String key : allKeys) {
            log.info("testExec key:value " + key + ":" + allState.get(key));
        }
    }
}
