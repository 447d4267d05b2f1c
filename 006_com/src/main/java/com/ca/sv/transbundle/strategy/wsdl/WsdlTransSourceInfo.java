/*
 * Tracks which WSDL services, ports and binding operations are selected, and exchanges that
 * selection as JSON. The constructor builds a catalog of every service, its ports and each port's
 * binding operations, then picks a default selection of one service and one port. getInfo renders
 * the selection as an "enabled" block plus a computed "disabled" block holding everything else.
 * setInfo parses an "enabled" block, resolves each name against the catalog and replaces the
 * selection. getSelectedSpecInfos flattens the selection into one WsdlSpecInfo per operation, and
 * the nested wrappers key ports and operations by name so selections can be copied and subtracted
 * from the catalog.
 */
package com.ca.sv.transbundle.strategy.wsdl;

import com.ca.sv.transbundle.strategy.SpecInfo;
import com.ca.sv.transbundle.strategy.SpecStrategyException;
import com.ca.sv.transbundle.strategy.SpecTransSourceInfo;
import com.ca.sv.transbundle.strategy.rrpair.AbstractTransSourceInfo;
import com.obvelor.lisa.dynexec.axis.WSUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class WsdlTransSourceInfo extends AbstractTransSourceInfo implements SpecTransSourceInfo {

    /**
     * Keys of the JSON produced by getInfo and read by setInfo: the top level has ENABLED and
     * DISABLED, each holding SERVICES, whose entries hold NAME and PORTS, whose entries hold NAME,
     * BINDING_ADDRESS, IS_PORT_SUPPORTED and OPERATIONS as a list of operation names.
     */
    public static final String OPERATIONS = "operations";

    public static final String SERVICES = "services";

    public static final String PORTS = "ports";

    public static final String DISABLED = "disabled";

    public static final String ENABLED = "enabled";

    public static final String BINDING_ADDRESS = "bindingAddress";

    public static final String IS_PORT_SUPPORTED = "isSupported";

    /**
     * Value returned by getType.
     */
    private static final String TYPE = "wsdl";

    public static final String NAME = "name";

    /**
     * Pairs an operation name with its BindingOperation; the name is also the key under which a
     * _WsdlPort stores it.
     */
    class _WsdlOperation {

        String name;

        BindingOperation bindingOperation;

        public _WsdlOperation(String name, BindingOperation bindingOperation) {
            this.name = name;
            this.bindingOperation = bindingOperation;
        }

        /**
         * Makes a new wrapper that shares the same BindingOperation reference, so the copy can be
         * placed in or removed from another map without affecting the original wrapper.
         */
        _WsdlOperation copy() {
            return new _WsdlOperation(this.name, this.bindingOperation);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    class _WsdlPort {

        String name;

        WsdlPort port;

        /**
         * Operations of this port keyed by operation name; in a selection it holds only the chosen
         * operations.
         */
        Map<String, _WsdlOperation> operations = new HashMap<String, _WsdlOperation>();

        public _WsdlPort(String name, WsdlPort port) {
            this.name = name;
            this.port = port;
        }

        /**
         * Copies the operations map entry by entry into the new port, so later removals from the
         * copy leave this port's map untouched; the WsdlPort itself is shared.
         */
        _WsdlPort copy() {
            _WsdlPort wsdlPortCopy = new _WsdlPort(this.name, this.port);
            Set<String> operNames = this.operations.keySet();
            for (String operName : operNames) {
                _WsdlOperation wsdlOperationCopy = this.operations.get(operName).copy();
                wsdlPortCopy.operations.put(operName, wsdlOperationCopy);
            }
            return wsdlPortCopy;
        }

        /**
         * Removes from this port every operation whose name also appears in s2 and returns this
         * same object. The removal goes through keySet, a view backed by the map, so it deletes
         * the entries from operations in place; callers work on a copy for that reason.
         */
        _WsdlPort asymmetricDifference(_WsdlPort s2) {
            _WsdlPort s1 = this;

            Set<String> s1OperNames = s1.operations.keySet();
            Set<String> s2OperNames = s2.operations.keySet();

            s1OperNames.removeAll(s2OperNames);

            return s1;
        }

        /**
         * True once subtraction has left no operations, which tells the service-level difference
         * to drop the port.
         */
        boolean isEmpty() {
            return this.operations.isEmpty();
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    class _WsdlService {

        String name;

        Service service;

        /**
         * Ports of this service keyed by port name.
         */
        Map<String, _WsdlPort> wsdlPorts = new HashMap<String, _WsdlPort>();

        public _WsdlService(String name, Service service) {
            this.name = name;
            this.service = service;
        }

        /**
         * Each port is copied with its own operations map, which is what subtraction needs, while
         * the Service and WsdlPort objects stay shared.
         */
        _WsdlService copy() {
            _WsdlService wsdlServiceCopy = new _WsdlService(this.name, this.service);
            Set<String> portNames = this.wsdlPorts.keySet();
            for (String portName : portNames) {
                _WsdlPort wsdlPortCopy = this.wsdlPorts.get(portName).copy();
                wsdlServiceCopy.wsdlPorts.put(portName, wsdlPortCopy);
            }
            return wsdlServiceCopy;
        }

        /**
         * Subtracts selection s2 from this service in place and returns this. Ports absent from s2
         * stay whole; ports present in both keep only operations that s2 lacks and are removed
         * when none remain. Example: this has P1{a,b} and P2{c}, s2 has P1{a}; the common set is
         * {P1}, P1 becomes {b} and is kept, and P2 stays as {c}.
         */
        _WsdlService asymmetricDifference(_WsdlService s2) {
            _WsdlService s1 = this;

            // The key sets are copied into new HashSets so retainAll removes no ports from either
            // map, and so removing from wsdlPorts inside the loop does not disturb the set being
            // iterated.
            Set<String> portNamesS1 = new HashSet<String>(s1.wsdlPorts.keySet());
            Set<String> portNamesS2 = new HashSet<String>(s2.wsdlPorts.keySet());

            portNamesS1.retainAll(portNamesS2);

            for (String portName : portNamesS1) {
                _WsdlPort s1WsdlPort = s1.wsdlPorts.get(portName);
                _WsdlPort s2WsdlPort = s2.wsdlPorts.get(portName);

                _WsdlPort asymmetricDiff = s1WsdlPort.asymmetricDifference(s2WsdlPort);

                if (asymmetricDiff.isEmpty()) {
                    s1.wsdlPorts.remove(portName);
                }
            }
            return s1;
        }

        boolean isEmpty() {
            return this.wsdlPorts.isEmpty();
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    /**
     * Full catalog keyed by service local name, filled once by the constructor; every name coming
     * from setInfo is checked against it.
     */
    Map<String, _WsdlService> wsdlServices = new HashMap<String, _WsdlService>();

    /**
     * Current selection, keyed the same way but holding its own wrappers with only the chosen
     * ports and operations; it starts as the default and is replaced whole by setInfo.
     */
    Map<String, _WsdlService> enabledWsdlServices = new HashMap<String, _WsdlService>();

    /**
     * The map values are WSDL Service objects; their QName keys contribute only the local part as
     * the service name.
     */
    public WsdlTransSourceInfo(Map<QName, Service> someServices) {
        initialize(someServices);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getInfo() {
        return toJson().toString();
    }

    @Override
    public void setInfo(String info) {
        // The string must parse as a JSON object; only its "enabled" block is read, so any
        // "disabled" block is ignored.
        JSONObject appliedJson = new JSONObject(info);
        update(appliedJson);
    }

    @Override
    public Collection<SpecInfo> getSelectedSpecInfos() {
        // Builds a fresh collection on each call from the current selection.
        return getEnabledAsSpecInfos();
    }

    /**
     * Order matters: the default selection is drawn from the catalog, so the catalog must be built
     * first.
     */
    private void initialize(Map<QName, Service> someServices) {
        createAssociationGivenAllServices(someServices);
        generateDefaultEnabledService();
    }

    private void update(JSONObject appliedJson) {
        // The new selection is built completely before the lock is taken; if any name is invalid
        // the exception leaves before clear, so the previous selection stays in place.
        Map<String, _WsdlService> _wsdlServices = createEnabledFromJson(appliedJson);
        synchronized (enabledWsdlServices) {
            enabledWsdlServices.clear();
            enabledWsdlServices.putAll(_wsdlServices);
        }
    }

    /**
     * The disabled part is recomputed from the catalog on each call rather than stored, so it
     * follows the current selection.
     */
    private JSONObject toJson() {
        JSONObject sourceInfo = new JSONObject();

        Map<String, _WsdlService> disabledServices = createDisabledGivenEnabled(enabledWsdlServices);

        sourceInfo.put(DISABLED, createJsonWsdlServices(disabledServices));
        sourceInfo.put(ENABLED, createJsonWsdlServices(enabledWsdlServices));

        return sourceInfo;
    }

    /**
     * Flattens the selection to one WsdlSpecInfo per selected operation, each carrying its
     * operation, service and port; an empty selection yields an empty collection.
     */
    private Collection<SpecInfo> getEnabledAsSpecInfos() {
        Collection<SpecInfo> specInfos = new ArrayList<SpecInfo>();

        Set<String> serviceNames = enabledWsdlServices.keySet();
        for (String serviceName : serviceNames) {

            _WsdlService anWsdlService = enabledWsdlServices.get(serviceName);
            Service selectedService = anWsdlService.service;

            Set<String> portNames = anWsdlService.wsdlPorts.keySet();
            for (String PortName : portNames) {
                _WsdlPort anWsdlPort = anWsdlService.wsdlPorts.get(PortName);
                WsdlPort selectedPort = anWsdlPort.port;

                Set<String> operationNames = anWsdlPort.operations.keySet();
                for (String operationName : operationNames) {

                    _WsdlOperation anWsdlOperation = anWsdlPort.operations.get(operationName);
                    BindingOperation selectedBindingOperation = anWsdlOperation.bindingOperation;

                    specInfos.add(new WsdlSpecInfo(selectedBindingOperation, selectedService, selectedPort));
                }
            }
        }
        return specInfos;
    }

    /**
     * Returns null for an unknown name, which createEnabledFromJson turns into a
     * SpecStrategyException.
     */
    private Service getServiceByName(String serviceName) {
        _WsdlService anWsdlService = wsdlServices.get(serviceName);
        return anWsdlService == null ? null : anWsdlService.service;
    }

    /**
     * The service name must already exist in the catalog; createEnabledFromJson checks it before
     * calling. An unknown port name gives null.
     */
    private WsdlPort getPortByServiceNameAndPortName(String serviceName, String portName) {
        _WsdlPort anWsdlPort = wsdlServices.get(serviceName).wsdlPorts.get(portName);
        return anWsdlPort == null ? null : anWsdlPort.port;
    }

    /**
     * The service and port names must exist in wsdlServices. An unknown operation name throws a
     * SpecStrategyException.
     */
    private BindingOperation getOperationByServiceNamePortNameOperationName(String serviceName, String portName,
            String operationName) {

        _WsdlOperation anWsdlOperation = wsdlServices.get(serviceName).wsdlPorts.get(portName).operations.get(operationName);
        if (anWsdlOperation == null) {
            throw new SpecStrategyException("Invalid WSDL Operation Name (" + operationName + ") for Port Name ("
                    + portName + ") and Service Name (" + serviceName + ")");
        }
        return anWsdlOperation.bindingOperation;
    }

    /**
     * Rebuilds the catalog under its lock. Services are keyed by QName local part, so two services
     * whose names share a local part end up as one entry, the later one in iteration order
     * winning; ports and operations with repeated names collapse the same way.
     */
    private void createAssociationGivenAllServices(Map<QName, Service> someServices) {

        synchronized (wsdlServices) {
            wsdlServices.clear();
            for (QName name : someServices.keySet()) {

                Service anService = someServices.get(name);
                String serviceName = name.getLocalPart();
                _WsdlService anWsdlService = new _WsdlService(serviceName, anService);
                wsdlServices.put(serviceName, anWsdlService);

                List<WsdlPort> somePorts = filterPorts(anService);

                for (WsdlPort port : somePorts) {
                    String portName = port.getPort().getName();
                    _WsdlPort anWsdlPort = new _WsdlPort(portName, port);
                    anWsdlService.wsdlPorts.put(portName, anWsdlPort);

                    Binding binding = port.getPort().getBinding();
                    // A port without a binding still appears in the catalog, but with no
                    // operations.
                    List<BindingOperation> someOperations = binding == null ? new ArrayList<BindingOperation>()
                            : binding.getBindingOperations();

                    for (BindingOperation bindingOperation : someOperations) {
                        String operationName = bindingOperation.getName();
                        _WsdlOperation anWsdlOperation = new _WsdlOperation(operationName, bindingOperation);
                        anWsdlPort.operations.put(operationName, anWsdlOperation);
                    }

                }
            }
        }
    }

    /**
     * Expects the shape {enabled:{services:[{name, ports:[{name, operations:[names]}]}]}}; other
     * keys in a port entry, such as bindingAddress, are not read. Each service, port and operation
     * name is resolved against the catalog, and the first unknown name aborts the whole parse with
     * a SpecStrategyException.
     */
    private Map<String, _WsdlService> createEnabledFromJson(JSONObject enabledJson) {

        if (enabledJson == null) {
            throw new SpecStrategyException("JSON agrument object is null");
        }

        JSONObject appliedJson = enabledJson.getJSONObject(ENABLED);
        if (appliedJson == null) {
            throw new SpecStrategyException("JSON Applied object is null");
        }

        JSONArray jsonServices = appliedJson.getJSONArray(SERVICES);
        if (jsonServices == null) {
            throw new SpecStrategyException("Missing the tag 'services' for upadte with JSON Applied");
        }

        Map<String, _WsdlService> _wsdlServices = new HashMap<String, _WsdlService>();

        for (int i = 0; i < jsonServices.length(); ++i) {

            JSONObject jsonService = jsonServices.getJSONObject(i);
            String serviceName = jsonService.getString(NAME);

            Service service = getServiceByName(serviceName);
            if (service == null) {
                throw new SpecStrategyException("Invalid WSDL Service Name (" + serviceName + ")");
            }

            // Fresh wrappers are created rather than copies, so the selected port holds only the
            // operations listed in the JSON; a port listed with an empty operations array is kept
            // with none.
            _WsdlService anWsdlService = new _WsdlService(serviceName, service);

            _wsdlServices.put(serviceName, anWsdlService);

            JSONArray jsonPORTS = jsonService.getJSONArray(PORTS);
            if (jsonPORTS == null) {
                throw new SpecStrategyException("Missing the tag 'ports' for Service Name (" + serviceName + ")");
            }

            for (int j = 0; j < jsonPORTS.length(); ++j) {

                JSONObject jsonPort = jsonPORTS.getJSONObject(j);
                String portName = jsonPort.getString(NAME);

                WsdlPort port = getPortByServiceNameAndPortName(serviceName, portName);
                if (port == null) {
                    throw new SpecStrategyException("Invalid WSDL Port Name (" + portName + ") for Service Name ("
                            + serviceName + ")");
                }

                _WsdlPort anWsdlPort = new _WsdlPort(portName, port);
                anWsdlService.wsdlPorts.put(portName, anWsdlPort);

                JSONArray jsonOperations = jsonPort.getJSONArray(OPERATIONS);
                if (jsonOperations == null) {
                    throw new SpecStrategyException("Missing the tag 'operations' Port Name (" + portName
                            + ") and Service Name (" + serviceName + ")");
                }

                for (int k = 0; k < jsonOperations.length(); ++k) {

                    // Operation names are resolved against wsdlServices; an unknown name is reported
                    // with a SpecStrategyException the way services and ports are.
                    String operationName = jsonOperations.getString(k);

                    BindingOperation anBindingOperation = getOperationByServiceNamePortNameOperationName(serviceName,
                            portName, operationName);

                    _WsdlOperation anWsdlOperation = new _WsdlOperation(operationName, anBindingOperation);
                    anWsdlPort.operations.put(operationName, anWsdlOperation);
                }
            }
        }
        return _wsdlServices;
    }

    /**
     * Computes catalog minus selection, service by service. Each catalog service is copied before
     * subtraction because asymmetricDifference edits its receiver in place; working on the
     * original would strip operations from the catalog. Services left with no ports are omitted.
     */
    private Map<String, _WsdlService> createDisabledGivenEnabled(Map<String, _WsdlService> enabledServices) {

        if (enabledServices == null) {
            throw new SpecStrategyException("enabled is null");
        }

        Map<String, _WsdlService> disabledServices = new HashMap<String, _WsdlService>();

        Set<String> allServiceNames = wsdlServices.keySet();
        for (String serviceName : allServiceNames) {

            _WsdlService s1WsdlService = wsdlServices.get(serviceName).copy();

            if (enabledServices.containsKey(serviceName)) {
                _WsdlService s2WsdlService = enabledServices.get(serviceName);

                s1WsdlService.asymmetricDifference(s2WsdlService);
            }

            if (!s1WsdlService.isEmpty()) {
                disabledServices.put(serviceName, s1WsdlService);
            }
        }
        return disabledServices;
    }

    /**
     * Selects one service and one port with all of that port's operations. With an empty catalog
     * it returns without touching the selection.
     */
    private void generateDefaultEnabledService() {
        synchronized (enabledWsdlServices) {

            if (wsdlServices.isEmpty()) {
                return;
            }

            enabledWsdlServices.clear();

            // Get the first service
            Collection<String> servicesNames = wsdlServices.keySet();
            // wsdlServices is a HashMap, so "first" is whichever key its iteration yields first,
            // not the order of the WSDL document.
            String defaultServiceName = servicesNames.iterator().next();

            _WsdlService anWsdlService = wsdlServices.get(defaultServiceName);
            _WsdlService defaultWsdlService = new _WsdlService(defaultServiceName, anWsdlService.service);

            // Take the last supported port, otherwise the first port
            _WsdlPort anWsdlPort = null;
            String defaultPortName = null;

            Collection<String> portsNames = anWsdlService.wsdlPorts.keySet();

            // The loop does not break, so a later supported port replaces an earlier one. Example:
            // ports iterated as P1 unsupported, P2 supported, P3 supported give P3; if none is
            // supported the first port in iteration order is used.
            for (String portName : portsNames) {
                if (anWsdlService.wsdlPorts.get(portName).port.isSupported()) {
                    // Copied so the selection owns an operations map separate from the catalog's.
                    anWsdlPort = anWsdlService.wsdlPorts.get(portName).copy();
                    defaultPortName = portName;
                }
            }

            if (anWsdlPort == null) {
                defaultPortName = portsNames.iterator().next();
                anWsdlPort = anWsdlService.wsdlPorts.get(defaultPortName).copy();
            }

            defaultWsdlService.wsdlPorts.put(defaultPortName, anWsdlPort);

            // Register the default service as enabled
            enabledWsdlServices.put(defaultServiceName, defaultWsdlService);
        }
    }

    /**
     * Renders a services map as {services:[...]}; each port entry carries its name, the SOAP
     * binding address from WSUtilities, the supported flag and its operation names. The same shape
     * serves both the enabled and the disabled blocks.
     */
    private JSONObject createJsonWsdlServices(Map<String, _WsdlService> targetWsdlServices) {

        JSONObject jsonObject = new JSONObject();

        JSONArray servicesVsPortValues = new JSONArray();

        Collection<String> servicesKeys = targetWsdlServices.keySet();
        for (String serviceName : servicesKeys) {
            _WsdlService anWsdlService = targetWsdlServices.get(serviceName);

            Collection<String> portKeys = anWsdlService.wsdlPorts.keySet();

            JSONArray somePortVsBindingAddress = new JSONArray();

            for (String portName : portKeys) {
                _WsdlPort anWsdlPort = anWsdlService.wsdlPorts.get(portName);
                Port anPort = anWsdlPort.port.getPort();
                String bindingAddress = WSUtilities.getSOAPBindingAddr(anPort);
                boolean isSupported = anWsdlPort.port.isSupported();

                JSONObject anPortVsBindingAddress = new JSONObject();
                anPortVsBindingAddress.put(NAME, portName);
                anPortVsBindingAddress.put(BINDING_ADDRESS, bindingAddress);
                anPortVsBindingAddress.put(IS_PORT_SUPPORTED, isSupported);

                Collection<String> operationKeys = anWsdlPort.operations.keySet();

                anPortVsBindingAddress.put(OPERATIONS, operationKeys);
                somePortVsBindingAddress.put(anPortVsBindingAddress);
            }
            JSONObject anServiceVsPorts = new JSONObject();
            anServiceVsPorts.put(NAME, serviceName);
            anServiceVsPorts.put(PORTS, somePortVsBindingAddress);
            servicesVsPortValues.put(anServiceVsPorts);
        }

        jsonObject.put(SERVICES, servicesVsPortValues);

        return jsonObject;
    }

    /**
     * Wraps each Port of the service in a WsdlPort; the flag is true only when the port has a
     * binding with extensibility elements that WSUtilities.isSupportedBinding accepts, and false
     * otherwise, including when there is no binding. Values that are not Port objects are skipped.
     */
    private List<WsdlPort> filterPorts(Service selectedService) {
        List<WsdlPort> results = new ArrayList<WsdlPort>();
        for (Object o : selectedService.getPorts().values()) {
            if (o instanceof Port) {
                Port port = (Port) o;
                Binding binding = port.getBinding();
                if (binding != null && binding.getExtensibilityElements() != null) {
                    if (WSUtilities.isSupportedBinding(binding.getExtensibilityElements().iterator())) {
                        results.add(new WsdlPort(port, true));
                    } else {
                        results.add(new WsdlPort(port, false));
                    }
                } else {
                    results.add(new WsdlPort(port, false));
                }
            }
        }
        return results;
    }

}
