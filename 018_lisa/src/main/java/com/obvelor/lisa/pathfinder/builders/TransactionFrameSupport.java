package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.agent.steps.ExecTFStep;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.remote.client.AgentHelper;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Support for grabbing things out of TransactionFrames
 *
 */
public final class TransactionFrameSupport
{
    @NonNls
    public static final String TF_AGENT_PROPERTY = "tf_agent_property";

    @NonNls
    private static final String AGENT_NAME       = "agent_name";
    @NonNls
    private static final String TRANSACTION_FRAME = "transaction_frame";
    @NonNls
    static final String EXPECTED_RESPONSE         = "expected_result";

    @NonNls
    private static final String AGENT_NAME_PROPERTY             = "{{" + AGENT_NAME + "}}";
    @NonNls
    private static final String TRANSACTION_FRAME_PROPERTY      = "{{" + TRANSACTION_FRAME + "}}";
    @NonNls
    static final String EXPECTED_RESPONSE_PROPERTY             = "{{" + EXPECTED_RESPONSE + "}}";

    /** Maps frame categories to resource keys of their human readable type names. */
    private static final Map<Integer, String> TYPE_MAP = new HashMap<Integer, String>();
    
    static {
        // Keys are raw frame category numbers; a category with no entry gets an empty step type
        // from getStepType and getStepTypeId.
        TYPE_MAP.put(70, "pathfinder.server.console.TransactionFrameSupport.type.amx");
        TYPE_MAP.put(100, "pathfinder.server.console.TransactionFrameSupport.type.cics");
        TYPE_MAP.put(90, "pathfinder.server.console.TransactionFrameSupport.type.client");
        TYPE_MAP.put(0, "pathfinder.server.console.TransactionFrameSupport.type.lisa");
        TYPE_MAP.put(40, "pathfinder.server.console.TransactionFrameSupport.type.ejb");
        TYPE_MAP.put(50, "pathfinder.server.console.TransactionFrameSupport.type.jdbc");
        TYPE_MAP.put(60, "pathfinder.server.console.TransactionFrameSupport.type.jms");
        TYPE_MAP.put(55, "pathfinder.server.console.TransactionFrameSupport.type.jca");
        TYPE_MAP.put(15, "pathfinder.server.console.TransactionFrameSupport.type.logging");
        TYPE_MAP.put(61, "pathfinder.server.console.TransactionFrameSupport.type.mq");
        TYPE_MAP.put(24, "pathfinder.server.console.TransactionFrameSupport.type.rest");
        TYPE_MAP.put(30, "pathfinder.server.console.TransactionFrameSupport.type.rmi");
        TYPE_MAP.put(31, "pathfinder.server.console.TransactionFrameSupport.type.rmi.http");
        TYPE_MAP.put(32, "pathfinder.server.console.TransactionFrameSupport.type.rmi.https");
        TYPE_MAP.put(130, "pathfinder.server.console.TransactionFrameSupport.type.sap");
        TYPE_MAP.put(10, "pathfinder.server.console.TransactionFrameSupport.type.throwable");
        TYPE_MAP.put(64, "pathfinder.server.console.TransactionFrameSupport.type.tibco");
        TYPE_MAP.put(20, "pathfinder.server.console.TransactionFrameSupport.type.http");
        TYPE_MAP.put(21, "pathfinder.server.console.TransactionFrameSupport.type.https");
        TYPE_MAP.put(62, "pathfinder.server.console.TransactionFrameSupport.type.wm");
        TYPE_MAP.put(120, "pathfinder.server.console.TransactionFrameSupport.type.wps");
        TYPE_MAP.put(22, "pathfinder.server.console.TransactionFrameSupport.type.ws");
        // This put replaces the value stored for 22 on the line above, so category 22 maps to the
        // ws.http key, not the plain ws key.
        TYPE_MAP.put(22, "pathfinder.server.console.TransactionFrameSupport.type.ws.http");
        TYPE_MAP.put(23, "pathfinder.server.console.TransactionFrameSupport.type.ws.https");
        
        TYPE_MAP.put(1000, "pathfinder.server.console.TransactionFrameSupport.type.dn.default");
        TYPE_MAP.put(1010, "pathfinder.server.console.TransactionFrameSupport.type.dn.remoting");
        TYPE_MAP.put(1020, "pathfinder.server.console.TransactionFrameSupport.type.dn.sql");
        TYPE_MAP.put(140, "pathfinder.server.console.TransactionFrameSupport.type.synthetic");
    }
    
    /**
     * Determines if a specified frame has an associated test step based on the builder type. 
     */
    public static boolean hasLISATestStep(TransactionFrame frame, BuilderType builderType)
    {
        // Switches on the generalized category rather than the raw one, so the case values here
        // need not match the TYPE_MAP keys one to one.
        switch (TransactionFrameUtils.getGeneralizedCategory(frame))
        {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 60:
            case 61:
            case 62:
                return true;
            case 40:
                // Category 40 gets a step only in the expanded baseline, and only when the frame
                // reports it can be invoked from a client.
                return builderType == BuilderType.EXPANDED_BASELINE && frame.isClientInvokable();
            default:
                return false;
        }
    }
    
    /**
     * Builds one ExecTFStep for a frame. When consolidated, the step reads the frame and its
     * expected response from data set columns via property names; otherwise the frame and its
     * literal response are embedded in the step.
     */
    static TestNode createSteps(AbstractBaselineBuilder builder,
                                TestCase testCase,
                                TransactionFrame frame,
                                boolean consolidated)
    {
        ExecTFStep step = new ExecTFStep();

        String agent = AgentHelper.getAgentName(frame.getAgentGuid());
        String agentNameProperty = builder.getBuildSession().getProperty(TF_AGENT_PROPERTY);
        // Falls back to a fixed property name when the build session does not set
        // TF_AGENT_PROPERTY.
        agentNameProperty = agentNameProperty == null ? "tf-agent-name" : agentNameProperty;

        try(ConfigEditSession ceSession = builder.editConfig())
        {
           // Replaces the literal agent name with a reference to a config property holding it; the
           // edit session is closed by try-with-resources before the step is filled in.
           agent = ceSession.toProperty(agentNameProperty, agent);
        }

        // The property name is the bare column name, while the expected response is the "{{...}}"
        // form so it is resolved at run time.
        String property = consolidated ? TRANSACTION_FRAME : null;
        String response = consolidated ? EXPECTED_RESPONSE_PROPERTY : frame.getResponse();

        step.setAgentName(agent);
        if (!consolidated) { step.setTransactionFrame(frame); }
        step.setTFPropertyName(property);
        // A failed step goes to the "end" node.
        step.setElseNode("end");
        step.setName(step.generateName());

        // The recorded response is always passed as the first value, even when the step compares
        // against the data set property.
        builder.addResponseAssertion(step, frame.getResponse(), response, consolidated);
       
        try {
            testCase.addNode(step);
        } catch (TestDefException ignore) {
            // the step is returned even if it could not be added
        }
        
        return step;
    }
    
    /**
     * @return a step name
     */
    public static String getStepName(TransactionFrame frame)
    {
        // Gives "<name>" with " <type>" appended through resources only when the frame category
        // has a known type.
        String name = deriveStepName(TransactionFrameUtils.getName(frame));
        
        final String suffix = getStepType(frame);
        if (!StrUtil.isEmpty(suffix))
        {
            name = ModulePathfinder.resources.get(
                    "pathfinder.server.console.TransactionFrameSupport.step.name.type", name, suffix);
        }
        
        return name;
    }

    /**
     * Keeps the part after the last '/', then shortens anything over 30 characters to its first 14
     * and last 14 characters around the resource's separator; for example, a 40 character name
     * keeps characters 0-13 and 26-39.
     */
    private static String deriveStepName(String name)
    {
        // for service names, find the last slash
        final int lastSlash = name.lastIndexOf('/');

        if (lastSlash >= 0) {
            name = name.substring(lastSlash + 1);
        }

        // if it is still too long, cut it
        final int len = name.length();
        if (len > 30) {
            final String beginning = name.substring(0, 14);
            final String end = name.substring(len - 14);
            name = ModulePathfinder.resources.get("pathfinder.server.console.TransactionFrameSupport.shorter.name", beginning, end);
        }

        return ModulePathfinder.resources.get(
                "pathfinder.server.console.TransactionFrameSupport.step.name", name);
    }

    /**
     * @return a step type for use in building steps
     */
    static String getStepType(TransactionFrame frame)
    {
        // Uses the raw category; the order of checks matters because web service categories are
        // tested before the TYPE_MAP lookup, so they always resolve to the plain ws type.
        final int category = frame.getCategory();

        if (HttpSupport.isWebServiceType(category))
        {
            return ModulePathfinder.resources.get("pathfinder.server.console.TransactionFrameSupport.type.ws");
        }
        else if (category == 24)
        {
            return ModulePathfinder.resources.get("pathfinder.server.console.TransactionFrameSupport.type.rest");
        }
        else if (category == 40)
        {
            return ModulePathfinder.resources.get("pathfinder.server.console.TransactionFrameSupport.type.ejb");
        }
        else if (category == 20 || category == 21)
        {
            return ModulePathfinder.resources.get("pathfinder.server.console.TransactionFrameSupport.type.http");
        }
        else if (TYPE_MAP.containsKey(category))
        {
            return ModulePathfinder.resources.get(TYPE_MAP.get(category));
        }
        
        return "";
    }
    
    /**
     * @return a step type id for use in building steps
     */
    static String getStepTypeId(TransactionFrame frame)
    {
        // Must stay in step with getStepType; this returns the resource key instead of the
        // resolved text.
        final int category = frame.getCategory();
        
        if (HttpSupport.isWebServiceType(category))
        {
            return "pathfinder.server.console.TransactionFrameSupport.type.ws";
        }
        else if (category == 24)
        {
            return "pathfinder.server.console.TransactionFrameSupport.type.rest";
        }
        else if (category == 40)
        {
            return "pathfinder.server.console.TransactionFrameSupport.type.ejb";
        }
        else if (category == 20 || category == 21)
        {
            return "pathfinder.server.console.TransactionFrameSupport.type.http";
        }
        else if (TYPE_MAP.containsKey(category))
        {
            return TYPE_MAP.get(category);
        }
        
        return "";
    }

    /**
     * @return a backing data file appropriate for storing the transaction frames for a builder
     */
    static <T extends BaselineBuildSession> LargeDataTableFile createBackingDataFile(AbstractBaselineBuilder<T> builder) throws IOException {
        // Column order is data set parameters first, then transaction_frame, then expected_result;
        // each row must add values in that same order.
        int dataSize = 2; // transaction_frame, expected_result
        int base = 0;
        List<String> dataSetList = new ArrayList<String>();

        LargeDataTableFile dataTable = null;

        // Extra data set columns are added only when JDBC validation is on and parameters exist;
        // the key set iteration order fixes their column order.
        if(builder.getBuildSession().isJdbcValidate() && (builder.getBuildSession().getDataSetParam() != null)){
               dataSize += builder.getBuildSession().getDataSetParam().size();
               dataTable = new LargeDataTableFile( dataSize );

               Map<String,String> dataSetParam = builder.getBuildSession().getDataSetParam();
               for (Iterator<String> iter = dataSetParam.keySet().iterator(); iter.hasNext();){
                       String columnName = iter.next();
                       dataTable.setColumnName(base++,columnName);
                       dataSetList.add(dataSetParam.get(columnName));
               }
       }
       else{
           dataTable = new LargeDataTableFile(dataSize);
       }

        // Shared array passed to toArray; it is exactly dataSize long, so each row fills it in
        // place.
        final String[] data = new String[dataSize];

        dataTable.setColumnName(base++, TRANSACTION_FRAME);
        dataTable.setColumnName(base++, EXPECTED_RESPONSE);

        for (TransactionFrame frame : builder.session.getFrames())
        {
        	List<String> dataList = new ArrayList<String>();
    		dataList.addAll(dataSetList);
            // Dates are generalized in both the frame XML and the response so that recorded
            // timestamps do not fix the data.
            if (builder.session.isApplyMagicDates()) {
            	dataList.add(VSEDateUtil.generalizeDates(frame.toXML()));
            	dataList.add(VSEDateUtil.generalizeDates(frame.getResponse()));
            } else {
            	dataList.add(frame.toXML());
            	dataList.add(frame.getResponse());
            }
            dataTable.addRow(true, dataList.toArray(data));
        }

        return dataTable;
    }
    
    @NonNls
    static void saveFrameXml(List<TransactionFrame> frames)
    {
        // Frames are written only when the lisa.pf.save.transaction.frames property is true; a
        // missing property counts as false.
        if (!StrUtil.safeBooleanValue(Environment.getProperty("lisa.pf.save.transaction.frames"), false))
        {
            return;
        }
        
        if (frames == null || frames.isEmpty())
        {
            return;
        }

        final TransactionFrame first = frames.get(0);

        // The file is named after the first frame only; characters unsafe in file names, including
        // '.', become '_'.
        String fileName = "PF-" + TransactionFrameUtils.getName(first) + "-" + first.getFrameId();
        fileName = fileName.replaceAll("[/$\\\\|:;\"'*&!`<>\\[\\](){}.?+]", "_");
        fileName = fileName + ".xml";

        File file = new File(Environment.getTempDir(), fileName);
        // An existing file is kept, so the first save for a given name and frame id wins.
        if (file.exists())
        {
            // don't overwrite it
            return;
        }

        try (FileOutputStream out = new FileOutputStream(file))
        {
            writeTransactionXML(out, frames);
        }
        catch (Exception e)
        {
           // Write failures are printed and swallowed so that a build never fails over a debug
           // dump.
           e.printStackTrace();
        }
    }

    public static void writeTransactionXML(OutputStream out, List<TransactionFrame> frames)
    {
        // make sure the frames are parented correctly
        try(PrintWriter pw = new PrintWriter(out))
        {
            // Frames are wrapped as children of an empty top frame so that the whole list
            // serializes as one XML document, which readTransactionXML expects.
            TransactionFrame topFrame = new TransactionFrame();
            List<TransactionFrame> children = TransactionFrameUtils.getChildren(topFrame);
            for (TransactionFrame frame : frames)
            {
                children.add(frame);
            }
            pw.println(topFrame.toXML());
            pw.flush();
        }
    }
    
    public static List<TransactionFrame> readTransactionXML(InputStream in) throws IOException, SAXException
    {
        final String xml = StreamHelp.readFileIntoString(in);
        
        final TransactionFrame topFrame = new TransactionFrame();
        topFrame.fromXML(xml);
        
        final List<TransactionFrame> frames = TransactionFrameUtils.getChildren(topFrame);
        
        final List<TransactionFrame> results = new ArrayList<TransactionFrame>(frames.size());
        for (TransactionFrame frame : frames)
        {
            // Detaches each child from the temporary top frame before returning it.
            frame.setParent(null);
            results.add(frame);
        }
        
        return results;
    }

    private TransactionFrameSupport()
    {
        // static utility class, not instantiable
    }
}
