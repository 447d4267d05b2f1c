/*
 * Holds a tree of WSDL services, their ports and each port's operations, all kept by name in
 * insertion order, and converts it to and from JSON with an "enabled" and a "disabled" section.
 * fromJson reads the enabled section first, marking the service and port listed there as the
 * enabled ones and their operations as enabled, then merges the disabled section into the same
 * tree. toJson writes the disabled section with every service, leaving out only the enabled
 * operations of the enabled port, and writes the enabled section with just the enabled service,
 * port and operations. Services and ports that would end up with no operations are not written.
 */
package com.ca.sv.bundle.config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WsdlConfig {
    public static final String OPERATIONS = "operations";
    public static final String SERVICES = "services";
    public static final String PORTS = "ports";
    public static final String DISABLED = "disabled";
    public static final String ENABLED = "enabled";
    public static final String BINDING_ADDRESS = "bindingAddress";
    public static final String IS_PORT_SUPPORTED = "isSupported";

    public static final String TYPE = "wsdl";
    public static final String NAME = "name";

    /**
     * Services by name in insertion order, which is also the order toJson writes them; addService
     * is the only place that puts into this map.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * Name of the one service whose enabled port goes to the "enabled" section; it is only a name
     * and may refer to no entry in services, and while it is null the enabled section comes out
     * empty.
     */
    private String enabledService;

    public WsdlConfig() {
    }

    public WsdlConfig(String json) {
        fromJson(json);
    }

    /**
     * Returns the existing service when the name is already known, so repeated calls, as fromJson
     * makes for each section, merge into one Service instead of replacing it.
     */
    public Service addService(String serviceName) {
        if (!services.containsKey(serviceName)) {
            services.put(serviceName, new Service(serviceName));
        }
        return services.get(serviceName);
    }

    public Collection<Service> getServices() {
        return services.values();
    }

    public Service getService(String name) {
        return services.get(name);
    }

    public void setEnabledService(String serviceName) {
        this.enabledService = serviceName;
    }

    public String getEnabledService() {
        return enabledService;
    }

    /**
     * Keeps the first item stored under a key and only ORs in the new flag, so an entry once
     * enabled stays enabled: adding "op" with true and then false leaves it enabled, while false
     * then true turns it on. The item argument is ignored when the key exists.
     */
    private static <K, V> EnableableItem<V> putIfAbsent(Map<K, EnableableItem<V>> map, K key, V item, boolean enable) {
        EnableableItem<V> enableableItem;
        if (map.containsKey(key)) {
            enableableItem = map.get(key);
        } else {
            enableableItem = new EnableableItem<>(item, enable);
            map.put(key, enableableItem);
        }

        enableableItem.setEnabled(enableableItem.isEnabled() | enable);
        return enableableItem;
    }

    /**
     * The disabled section is written before the enabled one; each holds a "services" array, which
     * may be empty.
     */
    public String toJson() {
        JSONObject json = new JSONObject();

        JSONObject disabledJson = new JSONObject();
        disabledJson.put(SERVICES, servicesToJson(false));
        json.put(DISABLED, disabledJson);

        JSONObject enabledJson = new JSONObject();
        enabledJson.put(SERVICES, servicesToJson(true));
        json.put(ENABLED, enabledJson);

        return json.toString();
    }

    /**
     * Builds one section's services array; a null side would list every service with all of its
     * operations.
     */
    private JSONArray servicesToJson(Boolean side) {
        JSONArray json = new JSONArray();

        services.values().stream().filter(service -> {
            // side == null     - we've got both sides including all the services
            // side == false    - we've got disabled side, so all the services are included
            // side == true     - we've got enabled side, so only currently enabled service is included
            return side == null || !side || service.getName().equals(enabledService);
        }).forEach(service -> {
            // Only the enabled service passes the section flag down; every other service gets
            // null, which at port level means all operations are written.
            JSONObject serviceJson = service.toJson(service.getName().equals(getEnabledService()) ? side : null);
            if (serviceJson != null) {
                json.put(serviceJson);
            }
        });
        return json;
    }

    /**
     * Reads into the existing tree, so calling this on a filled config adds to it; because the
     * enabled pass runs first, its enabled flags survive the disabled pass and the enabled service
     * and port come only from it.
     */
    public void fromJson(String json) {
        if (json == null) {
            throw new IllegalArgumentException("JSON agrument object is null");
        }

        JSONObject wsdlJson = new JSONObject(json);
        JSONObject enabledJson = wsdlJson.getJSONObject(ENABLED);
        if (enabledJson == null) {
            throw new IllegalArgumentException("JSON Applied object is null");
        }

        servicesFromJson(enabledJson, true);

        JSONObject disabledJson = wsdlJson.getJSONObject(DISABLED);
        servicesFromJson(disabledJson, false);
    }

    /**
     * A null section is skipped; a missing services array is an error only for the enabled
     * section.
     */
    private void servicesFromJson(JSONObject json, boolean isEnabled) {
        if (json == null) {
            return;
        }

        JSONArray servicesJson = json.optJSONArray(SERVICES);
        if (servicesJson == null) {
            // Let it continue if it is disabled
            if (isEnabled) {
                throw new IllegalArgumentException("Missing the tag '" + SERVICES + "' for upadte with JSON Applied");
            }
            return;
        }

        // Each service listed in the enabled section becomes the enabled one in turn, so when
        // several are listed the last wins.
        for (int i = 0; i < servicesJson.length(); ++i) {
            JSONObject serviceJson = servicesJson.getJSONObject(i);
            String serviceName = serviceJson.getString(NAME);

            Service service = addService(serviceName);
            service.fromJson(serviceJson, isEnabled);

            if (isEnabled) {
                // There's only one enabled service
                setEnabledService(service.getName());
            }
        }
    }

    /**
     * One service: its ports by name in insertion order plus the name of its single enabled port,
     * which, like enabledService, is just a name.
     */
    public static class Service {
        private final String name;
        private String enabledPort;
        private final Map<String, Port> ports = new LinkedHashMap<>();

        public Service(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Port addPort(String portName) {
            if (!ports.containsKey(portName)) {
                ports.put(portName, new Port(portName, this));
            }
            return ports.get(portName);
        }

        public Collection<Port> getPorts() {
            return ports.values();
        }

        public Port getPort(String name) {
            return ports.get(name);
        }

        public String getEnabledPort() {
            return enabledPort;
        }

        public void setEnabledPort(String enabledPort) {
            this.enabledPort = enabledPort;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns null when no port produced operations, so the caller drops this service; the
         * section flag reaches only the enabled port, the others receive null and list all
         * operations.
         */
        JSONObject toJson(Boolean side) {
            JSONArray json = new JSONArray();

            ports.values().stream().filter(port -> {
                // Check the comments in WsdlConfig::servicesToJson
                return side == null || !side || port.getName().equals(enabledPort);
            }).forEach(port -> {
                JSONObject portJson = port.toJson(port.getName().equals(getEnabledPort()) ? side : null);
                if (portJson != null) {
                    json.put(portJson);
                }
            });

            if (json.length() == 0) {
                return null;
            }

            JSONObject serviceJson = new JSONObject();
            serviceJson.put(NAME, getName());
            serviceJson.put(PORTS, json);
            return serviceJson;
        }

        /**
         * Mirrors servicesFromJson one level down: a missing ports array fails only for the
         * enabled section, and each port listed there becomes the enabled port, the last one
         * winning.
         */
        private void fromJson(JSONObject json, boolean isEnabled) {
            JSONArray portsJson = json.optJSONArray(PORTS);
            if (portsJson == null) {
                // Let it continue if it is disabled
                if (isEnabled) {
                    throw new IllegalArgumentException("Missing the tag '" + PORTS + "' for Service Name (" + getName() + ")");
                }
                return;
            }

            for (int i = 0; i < portsJson.length(); ++i) {
                JSONObject portJson = portsJson.getJSONObject(i);
                String portName = portJson.getString(NAME);

                Port port = addPort(portName);
                port.fromJson(portJson, isEnabled);

                if (isEnabled) {
                    // There's only one enabled port
                    setEnabledPort(port.getName());
                }
            }
        }
    }

    /**
     * One port: operation entries that carry their own enabled flag, plus the binding address and
     * support flag copied into every JSON object written for it.
     */
    public static class Port {
        private final String name;

        /**
         * Owning service, used here only to name it in the missing-operations error.
         */
        private final Service service;
        private final Map<String, EnableableItem<String>> operations = new LinkedHashMap<>();
        private String bindingAddress;
        private boolean supported;

        public Port(String name, Service service) {
            this.name = name;
            this.service = service;
        }

        public String getName() {
            return name;
        }

        public String getBindingAddress() {
            return bindingAddress;
        }

        public void setBindingAddress(String bindingAddress) {
            this.bindingAddress = bindingAddress;
        }

        public boolean isSupported() {
            return supported;
        }

        public void setSupported(boolean supported) {
            this.supported = supported;
        }

        public EnableableItem<String> addOperation(String operationName, boolean isEnabled) {
            return putIfAbsent(operations, operationName, operationName, isEnabled);
        }

        public Collection<EnableableItem<String>> getOperations() {
            return operations.values();
        }

        public EnableableItem<String> getOperation(String name) {
            return operations.get(name);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * With side true only enabled operations are kept, with false only the others, with null
         * all; with none kept the port returns null and Service.toJson drops it. A port written in
         * both sections repeats its address and support flag in each.
         */
        JSONObject toJson(Boolean side) {
            JSONArray json = new JSONArray();

            operations.values().stream().filter(operation -> {
                // Check the comments in WsdlConfig::servicesToJson
                return side == null || side == operation.isEnabled();
            }).forEach(operation -> {
                json.put(operation.getItem());
            });

            if (json.length() == 0) {
                return null;
            }

            JSONObject portJson = new JSONObject();
            portJson.put(NAME, getName());
            portJson.put(BINDING_ADDRESS, bindingAddress);
            portJson.put(IS_PORT_SUPPORTED, supported);
            portJson.put(OPERATIONS, json);
            return portJson;
        }

        private void fromJson(JSONObject json, boolean isEnabled) {
            // The opt reads fall back to the current values, so a section without these keys keeps
            // what an earlier section set, while a section that has them overwrites.
            bindingAddress = json.optString(BINDING_ADDRESS, bindingAddress);
            supported = json.optBoolean(IS_PORT_SUPPORTED, supported);

            JSONArray operationsJson = json.optJSONArray(OPERATIONS);
            if (operationsJson == null) {
                // Let it continue if it is disabled
                if (isEnabled) {
                    throw new IllegalArgumentException("Missing the tag '" + OPERATIONS + "' Port Name (" + getName() + ") and Service Name ("
                            + service.getName() + ")");
                }
                return;
            }

            // Operations are plain strings; each is added with this section's flag and merged
            // through putIfAbsent.
            for (int i = 0; i < operationsJson.length(); ++i) {
                String operationName = operationsJson.getString(i);
                addOperation(operationName, isEnabled);
            }
        }
    }

}
