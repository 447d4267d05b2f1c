package com.obvelor.util.patches;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A patch jar of the installation, described by its manifest.
 */
public class Patch {

    public enum Status {
        GOOD, BAD
    }

    private final String name;
    private Status status;
    private String version;
    private String iteration;
    private final Map<String, String> issues = new LinkedHashMap<String, String>();
    private Exception exception;

    public Patch(String path) {
        File file = new File(path);
        name = file.getName();
        try (JarFile jar = new JarFile(file)) {
            Manifest mf = jar.getManifest();
            if (mf != null) {
                Attributes main = mf.getMainAttributes();
                version = main.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                iteration = main.getValue("Patch-Iteration");
            }
            status = Status.GOOD;
        } catch (Exception e) {
            exception = e;
            status = Status.BAD;
        }
    }

    public String getName() { return name; }
    public Status getStatus() { return status; }
    public String getVersion() { return version; }
    public String getIteration() { return iteration; }
    public Map<String, String> getIssues() { return Collections.unmodifiableMap(issues); }
    public Exception getException() { return exception; }
}
