package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StringArgument;

/**
 * The <code>-m/--registry &lt;registry-name&gt;</code> argument of the servers and tools: the
 * registry to work with (a URL <code>tcp://host:port/Name</code> or a name).
 */
public class RegistryArgument extends StringArgument {

    public RegistryArgument() {
        super('m', "registry", "registry-name", ModuleCore.resources.get("autogen.coordinator.RegistryArgument.str.0"));
    }
}
