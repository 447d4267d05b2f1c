/*
 * Implements the VSE helper contract by handing generic core calls to VSE-specific classes: most
 * methods delegate straight to static VSE, editor, tracking, deployment or local-service entry
 * points, or test the type of a node or component. A few methods hold their own logic:
 * attribute-based XStream conversion of ArgumentType, moving a project's service image XML files
 * to .vsi files, choosing an EclipseLink platform from a JDBC URL, and finding a date in the
 * matched request. The only shared state is a static, lazily built, read-only map of data
 * protocols that all instances reuse. No call order is required, since each method works only from
 * its arguments and static lookups.
 */
package com.obvelor.lisa.vse.internal.helpers;

import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.l2w.LocalBundleServiceWrapper.LocalBuilderSessionWrapper;
import com.ca.l2w.LocalBundleServiceWrapper.SimpleProtocolInfo;
import com.ca.l2w.LocalBundleServiceWrapperImpl;
import com.ca.l2w.gui.ServiceImageEditorMainPanel;
import com.ca.l2w.gui.StubTrackingPanel;
import com.ca.lisa.gui.StageHandler;
import com.obvelor.ca.gui.LocalVseStageHandler;
import com.obvelor.ca.gui.VseAdmin;
import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.IVSLiveInvocationNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.dashboard.TrackingPanel;
import com.obvelor.lisa.vse.dashboard.TrackingSourceImpl;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.LegacySIManager;
import com.obvelor.lisa.vse.stateful.VSTrackingStep;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.lisa.vse.stateful.jpamodel.LisaDB2Platform;
import com.obvelor.lisa.vse.stateful.jpamodel.LisaDerbyPlatform;
import com.obvelor.lisa.vse.stateful.jpamodel.LisaMySQLPlatform;
import com.obvelor.lisa.vse.stateful.jpamodel.LisaSQLServerPlatform;
import com.obvelor.lisa.vse.stateful.jpamodel.SqlTimer;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageNameContext;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor;
import com.obvelor.lisa.vse.ui.actions.DeployToVSEAction;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Component;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.eclipse.persistence.platform.database.OraclePlatform;
import org.eclipse.persistence.platform.database.SybasePlatform;

public class VSEHelperImpl implements VSEHelper {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Sample Vendor Ltd.  All rights reserved";

    /**
     * Cache for getDataProtocolMap. It is volatile so that a map published by one thread is seen
     * fully built by others; null means not yet built.
     */
    private static volatile Map<String, SimpleProtocolInfo> dataProtocolMap;

    /**
     * Method: This API method is a wrapper for {@link VSE#isInVSEServer(com.obvelor.lisa.test.TestExec)}.
     *
     * @return boolean value
     */
    public boolean isInVSEServer(TestExec testExec) {
        return VSE.isInVSEServer(testExec);
    }

    /**
     * Method: This API method is a wrapper for {@link VSE#isInfoEnabled()}.
     *
     * @return boolean value
     */
    public boolean isInfoEnabled() {
        return VSE.isInfoEnabled();
    }

    /**
     * Method: Returns the {@link ArgumentType} class.
     *
     * @return the argument type class
     */
    public Class<?> getArgumentTypeClass() {
        return ArgumentType.class;
    }

    /**
     * Method: Writes the non-default attributes of an {@link ArgumentType}.
     */
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        // Each attribute is written only when it differs from a new ArgumentType's default (EQUALS
        // operator, null session name, false magic string, null date pattern), so unmarshal can
        // rebuild the value by starting from those defaults.
        ArgumentType type = (ArgumentType) value;
        if (type.getOperator() != ArgumentType.Operator.EQUALS) {
            writer.addAttribute("op", type.getOperator().name());
        }
        if (type.getNameInSession() != null) {
            writer.addAttribute("nameInSession", type.getNameInSession());
        }
        if (type.isMagicString()) {
            writer.addAttribute("magicString", "true");
        }

        if (type.getDatePattern() != null) {
            writer.addAttribute("datePattern", type.getDatePattern());
        }
    }

    /**
     * Method: Reads an {@link ArgumentType} from its attributes.
     *
     * @return the argument type
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ArgumentType argumentType = new ArgumentType();
        String op = reader.getAttribute("op");
        if (op != null) {
            // The attribute must be an exact Operator constant name, as written by marshal; any
            // other text makes valueOf throw IllegalArgumentException.
            argumentType.setOperator(ArgumentType.Operator.valueOf(op));
        }
        String nameInSession = reader.getAttribute("nameInSession");
        if (nameInSession != null)
            argumentType.setNameInSession(nameInSession);
        String magicStringValue = reader.getAttribute("magicString");
        // parseBoolean ignores case, so "TRUE" also sets the flag, while any other text leaves it
        // false.
        if (magicStringValue != null && Boolean.parseBoolean(magicStringValue))
            argumentType.setMagicString(true);
        String datePattern = reader.getAttribute("datePattern");
        if (datePattern != null) {
            argumentType.setDatePattern(datePattern);
        }
        return argumentType;
    }

    /**
     * Wraps : node instanceof VSTrackingStep || node instanceof IVSLiveInvocationNode
     */
    public boolean isVSTrackingStepOrBaseLiveInvocationStep(TestNode node) {
        return node instanceof VSTrackingStep || node instanceof IVSLiveInvocationNode;
    }

    /**
     * Wraps : node instanceof BaseListenStep
     */
    public boolean isVSListenStep(TestNode node) {
        return node instanceof BaseListenStep;
    }

    /**
     * Converts the service image XML files of a project into .vsi files and deletes the XML files.
     */
    public boolean migrateXMLsToVSIs(Project project, List<String> issues) {
        String[] xmls = ProjectManager.findFiles(project, ".xml");
        boolean allGood = true;
        // Only files that both yield a service image name and parse as a service image are
        // migrated; other XML files in the project are left as they are.
        for (String xml : xmls) {
            String imageName = ServiceImageNameContext.getServiceImageName(xml);
            if (imageName != null) {
                ServiceImage image = ServiceImageContext.readServiceImage(xml);
                if (image != null) {
                    File file = new File(xml);
                    File targetDir = new File(project.getProjectDir(), ProjectManager.getInstance().getVSImageDir());
                    String name = file.getName();
                    int dotIndex = name.lastIndexOf('.');
                    // Only the last extension is replaced, so "orders.xml" becomes "orders.vsi",
                    // "a.v2.xml" becomes "a.v2.vsi", and a name without a dot such as "orders"
                    // becomes "orders.vsi".
                    name = (dotIndex < 0 ? name : name.substring(0, dotIndex)) + ".vsi";

                    File target = new File(targetDir, name);

                    // we have problem if both target and original exists,
                    // for this case skip migration
                    if (target.isFile()) {
                        continue;
                    }
                    // The .vsi file is written before the XML is deleted, so a failed delete
                    // leaves both files rather than losing the image.
                    ServiceImageContext.writeXML(target.getAbsolutePath(), image);

                    if (!file.delete()) {
                        // A failed delete is only reported through issues, which must therefore be
                        // non-null; the loop goes on with the next file.
                        issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.16", new String[]{xml}));
                    }
                }
            }
        }
        return allGood;
    }

    /**
     * Wraps : ServiceImageNameContext#getServiceImageName
     */
    public String getServiceImageName(String vsi) {
        return ServiceImageNameContext.getServiceImageName(vsi);
    }

    /**
     * Wraps : LegacySIManager#exportServiceImage
     */
    public void exportServiceImage(String serviceImageName, String fileName, boolean verbose) {
        LegacySIManager.exportServiceImage(serviceImageName, fileName, verbose);
    }

    /**
     * Wraps : TrackingPanel.showTrackingPanel
     */
    public void viewTrackedItrData(TestCaseInfo tci) {
        // The tab text comes from the test case name, so "Login" gives "Login in the ITR"; a new
        // panel is opened only when showTrackingPanel returns null for that text.
        String tabText = "" + tci.name + " in the ITR";
        TrackingPanel panel = TrackingPanel.showTrackingPanel(tabText);
        if (panel == null) {
            TrackingPanel.openTrackingPanel(tci.name, "ITR", tabText, new TrackingSourceImpl(new File(tci.getProjectRoot()), tci.name));
        }
    }

    /**
     * Wraps : ServiceImageEditor#getAllStateVariables()
     */
    public ParameterList getAllStateVariables(Component component) {
        // Returns null when the component is not a ServiceImageEditor, so callers must handle
        // null.
        ParameterList parameterList = null;
        if (component instanceof ServiceImageEditor) {
            parameterList = ((ServiceImageEditor) component).getAllStateVariables();
        }
        return parameterList;
    }

    /**
     * Wraps: ServiceImageEditor#openProperties
     */
    public void viewProperties(Component component) {
        // Does nothing for any other component type.
        if (component instanceof ServiceImageEditor) {
            ((ServiceImageEditor) component).openProperties();
        }
    }

    /**
     * Adds the VSE request and response state objects under their mangled keys.
     */
    public void addVsePropsForScripting(TestExec ts, Map<String, Object> map) {
        // Response is handled before request. A key whose state object is null or missing is
        // skipped, so the map gets no entry for it.
        String[] props = new String[]{"lisa.vse.response", "lisa.vse.request"};
        for (String key : props) {
            Object stateObject = ts.getStateObject(key);
            if (stateObject != null) {
                StringBuilder mangledKey = new StringBuilder();
                // mangleKey writes into the builder it is given, which is why a fresh builder is
                // made for each key before the result is used as the map key.
                ScriptExecHandler.mangleKey(mangledKey, key);
                map.put(mangledKey.toString(), stateObject);
            }
        }

    }

    /**
     * Wraps: component instanceof ServiceImageEditor
     */
    public boolean isServiceImageEditor(Component component) {
        return component instanceof ServiceImageEditor;
    }

    /**
     * Wraps: ServiceImageEditor#TITLE
     *
     * @return String
     */
    public String getServiceImageEditorTitle() {
        return ServiceImageEditor.TITLE;
    }

    /**
     * Returns the first date argument of the matched request, or the current date if there is none.
     */
    public Date findFirstDateInRequest(TestExec testExec) {
        Date requestDate;
        Transaction matched = (Transaction) testExec.getStateObject("lisa.vse.matched.transaction");
        // With no matched transaction there is no request to read from, so the current time is
        // returned.
        if (matched == null) {
            return new Date();
        }
        Request request = matched.getRequest();
        // Only the first date parameter is used: if its "request_" state value is missing, the
        // current date is returned without checking later arguments. For arguments "id" and
        // "when", where "when" is a date parameter, the value is read from state "request_when".
        for (Parameter arg : request.getArguments()) {
            if (VSEDateUtil.isDateParameter(arg)) {
                Object requestValue = testExec.getStateValue("request_" + arg.getKey());
                if (requestValue == null)
                    return new Date();
                // The parameter itself is passed along with the text, so the parse can depend on
                // that parameter's settings.
                requestDate = VSEDateUtil.parseDate(requestValue.toString(), arg);
                return requestDate;
            }
        }
        return new Date();
    }

    /**
     * Chooses the EclipseLink platform class name for a JDBC URL.
     */
    public String getEclipselinkPlatform(String url) {
        String result = "Auto";
        url = url.toUpperCase();
        if (url.contains("DERBY")) {
            result = LisaDerbyPlatform.class.getName();
        } else if (url.contains("ORACLE")) {
            result = OraclePlatform.class.getName();
        } else if (url.contains("DB2")) {
            result = LisaDB2Platform.class.getName();
        } else if (url.contains("SQLSERVER")) {
            result = LisaSQLServerPlatform.class.getName();
        } else if (url.contains("SYBASE")) {
            result = SybasePlatform.class.getName();
        } else if (url.contains("MYSQL")) {
            result = LisaMySQLPlatform.class.getName();
        }
        return result;
    }

    /**
     * Wraps : SqlTimer#sqlStats
     */
    public Map<String, Long> getSQLStats() {
        return SqlTimer.sqlStats();
    }

    /**
     * Fixed logger name used for VSE logging.
     */
    public String getVSELoggerName() {
        return "VSE";
    }

    public StageHandler getVseStageHandler() {
        // Returns the shared LocalVseStageHandler instance, not a new handler.
        return LocalVseStageHandler.getInstance();
    }

    public Coordinator stageVsmLocally(ModelArchive mar) throws LisaException, RemoteException {
        return VseAdmin.stageVsmLocally(mar);
    }

    public LocalBundleServiceWrapper getLocalBundleServiceWrapper(Project project) throws LisaException {
        // Bundle and recording wrappers are obtained separately per project, and
        // shutdownLocalServicesForProject closes the instances of the given project.
        return LocalBundleServiceWrapperImpl.getBundleInstance(project);
    }

    public LocalBundleServiceWrapper getLocalRecordingServiceWrapper(Project project) throws LisaException {
        return LocalBundleServiceWrapperImpl.getRecordingInstance(project);
    }

    public void shutdownLocalServicesForProject(Project project) throws LisaException {
        LocalBundleServiceWrapperImpl.shutdownInstancesForProject(project);
    }

    public void deployLocally(File marFile) {
        DeployToVSEAction.deployLocally(marFile);
    }

    @Override
    public Map<String, SimpleProtocolInfo> getDataProtocolMap() {
        // Reads the volatile field once into a local so the null check and the return use the same
        // reference. Threads that call this at the same time the first time may each build a map;
        // the last write stays cached, and every map built is equal and read-only.
        Map<String, SimpleProtocolInfo> protocolMap = dataProtocolMap;
        if (protocolMap == null) {
            dataProtocolMap = protocolMap = getProtocolMap(ProtocolInfo.Type.DATA);
        }
        return protocolMap;
    }

    private static Map<String, SimpleProtocolInfo> getProtocolMap(ProtocolInfo.Type transport) {
        // The boolean passed to getProtocolInfos is fixed, so every call builds the map from the
        // same kind of lookup for the given type.
        ProtocolInfo[] protocolInfos = ProtocolInfo.getProtocolInfos(false, transport);
        // LinkedHashMap keeps the order from getProtocolInfos. If two entries share an id, the
        // later one replaces the value but keeps the first one's position.
        Map<String, SimpleProtocolInfo> map = new LinkedHashMap<String, SimpleProtocolInfo>();
        for (ProtocolInfo protocolInfo : protocolInfos) {
            String id = protocolInfo.getId();
            // Protocols with a null or empty id are left out, since the id is the map key.
            if (!StrUtil.isEmpty(id)) {
                map.put(id, new SimpleProtocolInfo(id,
                        protocolInfo.getName(),
                        protocolInfo.getDescription(),
                        protocolInfo.isSet("REQ"),
                        protocolInfo.isSet("RESP")));
            }
        }
        // Returned read-only, because the result is cached and shared through dataProtocolMap.
        return Collections.unmodifiableMap(map);
    }

    public JComponent getVseTrackingPanel(Coordinator coordinator) {
        // Builds a new tracking panel for the coordinator on each call and returns only its Swing
        // component.
        return new StubTrackingPanel(coordinator).getComponent();
    }

    public JComponent getServiceImagePanel(File mar, LocalBuilderSessionWrapper builder) {
        // Builds a new editor panel on each call from the archive file and builder session, and
        // returns its Swing component.
        return new ServiceImageEditorMainPanel(mar, builder, false).getComponent();
    }
}
