package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.WMInfo;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WMConsolidatedBaselineBuilder extends AbstractConsolidatedBaselineBuilder<BaselineBuildSession>
{
    /**
     * A frame counts only when the base checks pass and WMSupport matches it against the selected
     * frame.
     */
    @Override
    protected boolean isRelevant(TransactionFrame frame)
    {
        return super.isRelevant(frame) && WMSupport.isRelevant(session.getSelectedFrame(), frame);
    }
    
    @Override
    protected TestNode createSteps(TestCase testCase, TransactionFrame frame)
    {
        final TestNode step = WMSupport.createSteps(testCase, frame, true);

        // The recorded response is used both as the value and as the comparison, and consolidated
        // is true.
        addResponseAssertion(step, frame.getResponse(), frame.getResponse(), true);

        WMSupport.ignoreNodes(frame, step, configuration);

        return step;
    }

    @Override
    protected LargeDataTableFile createBackingDataFile() throws IOException
    {
        // Seven fixed columns follow any data set parameter columns, and each row below must add
        // values in exactly this order.
        int dataSize = 7; // host, package, service, username, password, inputPipeline, expected_result
        int base = 0;
        List<String> dataSetList = new ArrayList<String>();

        LargeDataTableFile dataTable = null;

        // Data set columns are added only when JDBC validation is on and parameters exist; they
        // come first, in key set iteration order.
        if(session.isJdbcValidate() && (session.getDataSetParam() != null)){
               dataSize += session.getDataSetParam().size();
               dataTable = new LargeDataTableFile( dataSize );

               Map<String,String> dataSetParam = session.getDataSetParam();
               for (Iterator<String> iter = dataSetParam.keySet().iterator(); iter.hasNext();){
            	   String columnName = iter.next();
            	   dataTable.setColumnName(base++,columnName);
                   dataSetList.add(dataSetParam.get(columnName));

               }
       }
       else{
           dataTable = new LargeDataTableFile(dataSize);
       }


        // Shared buffer sized to the full column count and reused by toArray for every row.
        final String[] data = new String[dataSize];
        
        dataTable.setColumnName(base++, "host");
        dataTable.setColumnName(base++, "package");
        dataTable.setColumnName(base++, "service");
        dataTable.setColumnName(base++, "username");
        dataTable.setColumnName(base++, "password");
        dataTable.setColumnName(base++, "inputPipeline");
        dataTable.setColumnName(base++, TransactionFrameSupport.EXPECTED_RESPONSE);
        
        for (TransactionFrame frame : session.getFrames())
        {
           List<String> dataList = new ArrayList<String>();
           dataList.addAll(dataSetList);
            
            // Connection details are parsed from the frame's state XML.
            final WMInfo info = new WMInfo().fromXML(frame.getState());
            
            // The port is appended as ":port" only when it is positive; otherwise only the host is
            // used.
            String host = info.getHost() + (info.getPort() > 0 ? (":" + info.getPort()) : "");
            dataList.add( host );
            dataList.add(info.getInterface());
            dataList.add(info.getService());
            dataList.add(info.getUsername());
            dataList.add(info.getPassword());
            // Date generalization applies to the request pipeline and the response, not to the
            // connection fields.
            String request = session.isApplyMagicDates() ? VSEDateUtil.generalizeDates(frame.getRequest()) : frame.getRequest();
            dataList.add(request);
            String response = session.isApplyMagicDates() ? VSEDateUtil.generalizeDates(frame.getResponse()) : frame.getResponse();
            dataList.add(response);
            dataTable.addRow(true, dataList.toArray(data));
        }
        
        return dataTable;
    }
}
