/*
 * Adds a TCP listen step, registered through @Step, that keeps the base listening behavior and
 * changes only its naming. The type name, generated name and runtime resource name all come from
 * ModuleVSE resource strings. The generated name and the resource name take the listen port as
 * their argument.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStep;

/**
 * The controller and editor named here are the Opaque subclasses in this package, built on the TCP
 * base classes.
 */
@Step(nameKey = "OpaqueListenStep.name", descriptionKey = "OpaqueListenStep.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.ca.sv.opaque.OpaqueListenStepController", editor = "com.ca.sv.opaque.OpaqueListenStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class OpaqueListenStep extends TCPListenStep {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Corp.  All rights reserved";
    /**
     * Resolved once when the class loads, so getTypeName returns the same string for every
     * instance.
     */
    private static final String TYPE_NAME = ModuleVSE.resources.get("OpaqueListenStep.name");

    @Override
    protected void setRuntimeResourceName(TestExec testExec) {
        // The listen port is the only argument substituted into the resource name.
        setVSResourceName(ModuleVSE.resources.get("OpaqueListenStep.vs.resource.name", new String[]{getListenPort()}), testExec);
    }

    @Override
    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    @Override
    public String generateName() {

        // The base name is kept only when no listen port is set. Otherwise it is replaced by the
        // port-based resource string.
        String generatedName = super.generateName();

        if (this.getListenPort() != null) {
            generatedName = ModuleVSE.resources.get("OpaqueListenStep.generated.name", new String[]{getListenPort()});
        }

        return generatedName;

    }

}
