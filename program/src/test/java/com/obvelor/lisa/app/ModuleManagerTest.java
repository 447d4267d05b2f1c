package com.obvelor.lisa.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.annotations.vse.processors.persistence.TCPDelimInfo;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.NewlineBasedDelimiter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The plug-ins that the build's annotation processors recorded are found again at run time. */
class ModuleManagerTest {

    @Test
    void modulesAreFoundAndOrderedByTheirDependencies() {
        List<String> keys = new ArrayList<>();
        for (ModuleInfo info : ModuleManager.getManager().getModuleInfos()) {
            keys.add(info.getKey());
        }
        int core = keys.indexOf("com.obvelor.lisa.core.ModuleCore");
        int xml = keys.indexOf("com.obvelor.lisa.xml.ModuleXML");
        assertTrue(core >= 0 && xml >= 0, keys.toString());
        assertTrue(core < xml, "ModuleXML depends on ModuleCore: " + keys);
        assertEquals(keys.size(), ModuleManager.getManager().getModules().length);
    }

    @Test
    void annotatedProtocolDelimiterIsFound() {
        TCPDelimInfo info = ExtensionMetaData.getExtensionMetaData()
                .getInfoForExtensionClass(TCPDelimInfo.class, NewlineBasedDelimiter.class);
        assertNotNull(info);
        assertTrue(info.getForRequests() && info.getForResponses() && info.getPayloadsAreText());
    }
}
