package com.obvelor.lisa.remote.templates;

/** Source templates for creating extensions of the .NET agent (C#), with the hooks of the Java ones */
public class ExtensionTemplates2 {

    private static final String CR = "\n";
    private static final String INDENT = "\t";

    private static String hook(String doc, String type, String name, String firstParam, String more) {
        String params = firstParam + "object src, " + more + "string clazz, string method, string signature, object[] args, object ret";
        String call = params.replaceAll("\\w+\\[?\\]? (\\w+)", "$1");
        return INDENT + "/** " + doc + " */" + CR
             + INDENT + "public override " + type + " " + name + "(" + params + ") {" + CR
             + INDENT + INDENT + "// customize code here" + CR
             + INDENT + INDENT + "return base." + name + "(" + call + ");" + CR
             + INDENT + "}" + CR + CR;
    }

    private static String open(String base) {
        return "using com.obvelor.lisa.remote.ext;" + CR + CR
             + "/** Change the class name below - this will also become your extension name */" + CR
             + "public class ChangeMe : " + base + " {" + CR + CR;
    }

    /** Returns the default Pathfinder extension of the .NET agent */
    public static String getPFAGENT() {
        String exclude = "Return true to exclude this call from Pathfinder capture";
        return open("AbstractInterceptor")
             + hook(exclude, "bool", "block", "bool wayIn, ", "string spec, ")
             + hook(exclude, "bool", "preProcess", "TransactionFrame frame, ", "string spec, ")
             + hook(exclude, "bool", "postProcess", "TransactionFrame frame, ", "string spec, ")
             + "}";
    }

    /** Returns the default VSE extension of the .NET agent */
    public static String getVSEAGENT() {
        String exclude = "Return true to exclude this call from VSE capture";
        String hijack = "Returns the result to override with, Rules.NO_HIJACK to use the live system, or Rules.PROCEED to keep going with VSE";
        return open("AbstractVSEInterceptor")
             + hook(exclude, "bool", "onPreRecord", "VSEFrame frame, ", "")
             + hook(exclude, "bool", "onPostRecord", "VSEFrame frame, ", "")
             + hook(hijack, "object", "onPreHijack", "VSEFrame frame, ", "")
             + hook(hijack, "object", "onPostHijack", "VSEFrame frame, ", "")
             + "}";
    }
}
