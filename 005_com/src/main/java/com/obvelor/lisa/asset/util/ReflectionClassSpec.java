/*
 * Names a class to load by reflection, with an optional jar name and location used only to phrase
 * error messages. loadClass resolves the class through the class loader from Dependencies and
 * turns both kinds of load failure into LisaException.
 */
package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;

public class ReflectionClassSpec extends AbstractSpecImpl {
    private final String className;
    private final String jarName;
    private final String jarLocation;

    public ReflectionClassSpec(@NonNls String className, String jarName, String jarLocation) {
        // The class name doubles as the spec name, with no description and the basic category.
        super(className, null, Spec.CATEGORY_BASIC);
        this.className = className;
        this.jarName = jarName;
        this.jarLocation = jarLocation;
    }
    public ReflectionClassSpec(String name, String description, String category, @NonNls String className, String jarName, String jarLocation) {
        super(name, description, category);
        this.className = className;
        this.jarName = jarName;
        this.jarLocation = jarLocation;
    }

    public String getClassName() {
        return className;
    }

    public String getJarName() {
        return jarName;
    }

    public String getJarLocation() {
        return jarLocation;
    }

    public Class<?> loadClass() throws LisaException {
        try {
            // Passing true runs the class's static initializers as part of loading.
            return Class.forName(className, true, Dependencies.getClassLoader());
        } catch(NoClassDefFoundError e) {
            final String message;
            if (jarName != null) {
                message = "Error loading class " + className + " from jar file " + jarName + ": " + e.getMessage();
            } else {
                message = "Error loading class " + className + ": " + e.getMessage();
            }
            throw new LisaException(message, e);
        } catch (ClassNotFoundException e) {
            final String message;
            // A not-found class picks one of three resource messages: jar with location, jar
            // alone, or just the class name; a location without a jar is not reported.
            if (jarName != null) {
                if (jarLocation != null) {
                    message = ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.0", new String[]{jarName, jarLocation});
                } else {
                    message = ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.1", new String[]{jarName});
                }
            } else {
                message = ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.2", new String[]{className});
            }
            throw new LisaException(message, e);
        }
    }

    public String toString() {
        return className;
    }

}
