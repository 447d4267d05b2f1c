/*
 * Supplies observed-system samples read from a LISA DataSet that is kept as an XML element.
 * initialize finds the DataSet child element and builds a local data set from it, and writeSubXML
 * writes that data set back out. fetchNextData reads the records one by one, keeps those whose
 * timestamp falls inside the requested window, and turns each into a Sample whose offset is
 * measured from the window start. After every fetch the data set is rebuilt from the stored
 * element, so each call starts from a newly built data set.
 */
package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A data provider based on a LISA native DataSet.
 */
public final class DataSetDataProvider extends ObservedSystemDataProvider {

    private static final Log log = LogFactory.getLog(DataSetDataProvider.class);

    /**
     * One formatter, built from a pattern in the module resources, is shared by all instances;
     * SimpleDateFormat is not thread-safe, which is why parsing at 500 synchronizes on it.
     */
    private static final DateFormat DATE_PARSER = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleVSE.resources.get("autogen.vse.observed.DataSetDataProvider.str.0", new String[0])));

    /**
     * The names of the four columns read in fetchNextData; the editor also uses them to seed an
     * empty data sheet.
     */
    @NonNls
    static final String ID_COLUMN = "id";
    
    @NonNls
    static final String TS_COLUMN = "timestamp";

    @NonNls
    static final String RESP_COLUMN = "responseTime";
    
    @NonNls
    static final String STD_DEV_COLUMN = "standardDeviation";
    
    /**
     * Kept so that fetchNextData can rebuild the data set from the same XML after each pass.
     */
    private Element dsElement;
    private DataSet dataSet;
    
    /**
     * Creates a new data provider. 
     */
    public DataSetDataProvider() {
        // A default TestExec means initialize and fetchNextData have execution state to use even
        // if getEditor is never called with a test case.
        setTestExec(TestExec.makeSimpleTestExec());
    }
    
    DataSet getDataSet() {
        return dataSet;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DataProviderEditor getEditor(TestCaseInfo tci) {
        DataSetDataProviderEditor dse = new DataSetDataProviderEditor();
        if (tci != null) {
            dse.setTestCaseInfo(tci);
            // The editor's test case TestExec replaces the default one, so later data set builds
            // and record reads use that test's state.
            setTestExec(tci.getTestExec());
        }
        return dse;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(Element element) throws TestDefException {
        dsElement = XMLUtils.findChildElement(element, "DataSet");
        // With no DataSet child element the data set is null, and writeSubXML then writes nothing.
        dataSet = (dsElement == null) ? null : DataSetImpl.makeLocalDataSet(dsElement, getTestExec());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSubXML(PrintWriter out) {
        if (dataSet != null) {
            try {
                dataSet.writeXML(out);
            } catch (Throwable th) {
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Sample> fetchNextData(Date start, long duration) {
        // Note: We treat id, timestamp, responseTime and standardDeviation as special columns. Any other
        // columns in the dataset are ignored here.
        List<Sample> result = new ArrayList<Sample>();
        
        final long startTime = start.getTime();
        final Date end = new Date(startTime + duration);
        final Map<Serializable, Serializable> state = getTestExec().getAllSerializableState();
        String origDataSetAtEnd = null;
        
        try {
            origDataSetAtEnd = dataSet.getAtend();
            // With the end action set to "stop", a null record ends the loop below. The original
            // setting is put back at 532.
            dataSet.setAtend("stop");
            for (Map<String, ?> record = dataSet.getRecord(state); record != null; record = dataSet.getRecord(state)) {
                String id = (String) record.get(ID_COLUMN);
                Object ts = record.get(TS_COLUMN);
                Object rsp = record.get(RESP_COLUMN);
                Object stdDev = record.get(STD_DEV_COLUMN);
                
                // A record is skipped with a warning if its id is empty, if its timestamp is
                // neither a String nor a Date, or if its response time is neither a String nor a
                // Long. The remaining records are still read.
                if (StrUtil.isEmpty(id) || (ts instanceof String || ts instanceof Date) == false || (rsp instanceof String || rsp instanceof Long) == false) {
                    log.warn("Ignoring bad dataset record: " + record);
                } else {
                    // Handle the timestamp
                    Date date;
                    if (ts instanceof Date) {
                        date = (Date) ts;
                    } else {
                        synchronized(DATE_PARSER) {
                            // A timestamp that cannot be parsed throws, as does a non-numeric
                            // response time or standard deviation. The catch at 528 then ends the
                            // whole pass, but the samples collected so far are still returned.
                            date = DATE_PARSER.parse(ts.toString());
                        }
                    }
                    
                    // Handle the response time 
                    long responseTime;
                    if (rsp instanceof Long) {
                        responseTime = ((Long) rsp).longValue();
                    } else {
                        responseTime = Long.parseLong(rsp.toString());
                    }
                    
                    // Both ends of the window are inclusive. For example, with start 10:00:00 and
                    // duration 60000, a record at 10:01:00 is kept with offset 60000, and a record
                    // at 10:01:01 is dropped.
                    if (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                        // A missing standard deviation column gives a sample with deviation 0.
                        long standardDev = 0;
                        if (stdDev != null) {
                            if (stdDev instanceof Long) {
                                standardDev = ((Long) stdDev).longValue();
                            } else {
                                standardDev = Long.parseLong(stdDev.toString());
                            }
                        }
                        
                        result.add(new Sample(id, (date.getTime() - startTime), responseTime, standardDev));
                    }
                }
            }
        } catch (Throwable th) {
            log.error("An error occurred processing the dataset.", th);
        }
        
        try {
            dataSet.setAtend(origDataSetAtEnd);
            // Rebuilding from dsElement gives the next call a fresh data set to read.
            dataSet = DataSetImpl.makeLocalDataSet(dsElement, getTestExec());
        } catch (Throwable th) {
        }
        
        return result;
    }

    @Override
    public ObservedSystemMappingStrategy getMappingStrategy() {
        return new DataSetDataProviderMappingStrategy();
    }
}
