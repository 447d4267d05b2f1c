package com.ca.sv.opaque;

import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.InteractionLibrary;
import com.ca.calabs.bilby.RecordingAnalyser;
import com.ca.calabs.bilby.cluster.ClusterDescription;
import com.ca.calabs.bilby.cluster.ClusterList;
import com.ca.calabs.bilby.cluster.ClusterMethod;
import com.ca.calabs.bilby.factory.BilbyParams;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.TransactionStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpaqueTransactionsHelper {

    /**
     * The paging arguments are ignored; all raw transactions of the store are returned.
     */
    public static List<Transaction> getODPTransactionList(File tStoreFile, int startIndex, int maxCount, VSRecordingDetails recordingDetails) {
        
        return getODPTransactionList(tStoreFile);
    }

    public static List<Transaction> getODPTransactionList(File tStoreFile) {
        // The store is closed by the try-with-resources statement, even when reading the
        // transactions fails.
        try (TransactionStore store = TransactionStore.Factory.getExistingStore(tStoreFile)) {
            return store.getAllRawTransactions();
        }
    }

    /**
     * Clusters the transactions of the recording, saves the clusters and returns one transaction per cluster.
     */
    public static List<Transaction> getODPClusterList(File tStoreFile, int numOfClusters, VSRecordingDetails recordingDetails) throws IOException {
        
        // The arguments 0 and 500 have no effect, because that overload returns every raw
        // transaction in the store.
        List<Transaction> rawTxns = getODPTransactionList(tStoreFile, 0, 500, recordingDetails);

        InteractionLibrary interactionLibrary = BilbyConverter.lisaTxnListToInteractionLib(rawTxns);
        BilbyParams bParams = getOdpParams(recordingDetails, numOfClusters);
        ClusterMethod cmeth = bParams.getClusterMethod();
        ClusterList groups = RecordingAnalyser.doClustering(interactionLibrary, cmeth);
        // The clusters are written next to the transaction store file as <recording
        // name>_Clusters.json. getSavedClusters reads this path back later.
        saveClusterGroupsForRecording(groups, new File(tStoreFile.getParent()), recordingDetails);

        OdpProtocolConfig odpc = (OdpProtocolConfig) recordingDetails.getTransportProtocol();
        // This marks the clusters as saved, so later calls can read the JSON file instead of
        // clustering again.
        odpc.setClustersSaved(true);

        return convertClustersToLisaTransactions(groups.getClusters());
    }

    public static InteractionLibrary getInteractionLibrary(File tStoreFile){
        List<Transaction> rawTxns = getODPTransactionList(tStoreFile);
        return BilbyConverter.lisaTxnListToInteractionLib(rawTxns);
    }

    /**
     * Gets a single transaction from each cluster so that it can be displayed to the user
     */
    private static List<Transaction> convertClustersToLisaTransactions(List<ClusterDescription> groups) {

        List<Transaction> txns = new ArrayList<>();
        for (ClusterDescription group : groups) {
            // The first interaction of each cluster stands for the whole cluster, and its
            // operation is replaced by the cluster's description. This assumes that every cluster
            // has at least one interaction.
            Interaction firstInteraction = group.getInteractions().get(0);
            Transaction firstTxn = BilbyConverter.bilbyTxnToLisa(firstInteraction);
            firstTxn.getRequest().setOperation(group.getDesc());
            txns.add(firstTxn);
        }
        return txns;
    }

    /**
     * Saves clusters to file so that they do not need to be generated more than once
     */
    private static void saveClusterGroupsForRecording(ClusterList groups, File tStoreDir, VSRecordingDetails recordingDetails) throws IOException{

        String clusterTxnsFile = tStoreDir.getAbsolutePath() + "/" + recordingDetails.getName() + "_Clusters.json";
        File clusterFileObj = new File(clusterTxnsFile);
        // Any previous cluster file for this recording is deleted before the new one is written,
        // so the file holds only the latest clustering.
        if(clusterFileObj.exists()){ clusterFileObj.delete(); }
        RecordingAnalyser.writeClusterListToJson(groups, clusterTxnsFile);
    }
    
    /**
     * Provides the transactions of the saved cluster that contains the given transaction id
     */
    public static List<Transaction> getODPClusterTransactionList(File tStoreDir, String clusterId, VSRecordingDetails recordingDetails) throws IOException{

        List<ClusterDescription> allClusters = getSavedClusters(tStoreDir, recordingDetails);
        List<Transaction> txns = new ArrayList<>();

        for (ClusterDescription group : allClusters) {
            List<Interaction> cluster = group.getInteractions();
            for(int i = 0; i < cluster.size(); i++){
                Interaction itn = cluster.get(i);
                // clusterId is compared against each interaction id in decimal form, such as "42"
                // for id 42. Whichever member of a cluster it matches, the whole cluster is
                // returned.
                if(Long.toString(itn.getId()).equals(clusterId)){
                    for(Interaction txnInCluster : cluster){
                        txns.add(BilbyConverter.bilbyTxnToLisa(txnInCluster));
                    }
                    return txns; //return transaction list for the given clusterId, no need to look at other clusters
                } 
            }
        }
        
        return txns; //if clusterId does not exist then an empty list is returned
    }

    /**
     * reads the clusters for the currently selected recording file
     */
    private static List<ClusterDescription> getSavedClusters(File tStoreDir, VSRecordingDetails recordingDetails) throws IOException{
        // This path must match the one used in saveClusterGroupsForRecording, or the saved
        // clusters will not be found.
        String clusterTxnsFile = tStoreDir.getAbsolutePath() + "/" + recordingDetails.getName() + "_Clusters.json";
        ClusterList cList = RecordingAnalyser.readClusterListFromJson(clusterTxnsFile);
        return cList.getClusters();
    }

    public static Transaction getODPTransaction(File tStoreFile, String transId, VSRecordingDetails recordingDetails) {
        List<Transaction> rawList = getODPTransactionList(tStoreFile, 0, 500, recordingDetails);

        for (Transaction txn : rawList) {
            // The ids are compared as decimal strings. The first match is returned, and null is
            // returned when no transaction matches.
            if (Long.toString(txn.getId()).equals(transId)) {
                return txn;
            }
        }
        return null;
    }

    private static BilbyParams getOdpParams(VSRecordingDetails recDetails, int numOfClusters) {

        OdpProtocolConfig odpConfig = (OdpProtocolConfig) recDetails.getTransportProtocol();

        // sets only the cluster params required for ODP
        BilbyParams params = new BilbyParams();
        params.setIsFixed(odpConfig.getOdpConfig().getUseFixedWidth());
        params.setClusterDistanceMethod(odpConfig.getOdpConfig().getClusterDistanceMethod());
        // The cluster count comes from the caller, not from the ODP configuration.
        params.setNumberOfClusters(numOfClusters);
        params.setMatchOnSpecificTransactions(odpConfig.getOdpConfig().getMatchOnSpecificTransactions()); //set the fields to match on
        params.setClusterDistanceMethod(odpConfig.getOdpConfig().getClusterDistanceMethod());

        return params;
    }
}
