/*
 * Converts between Java type names and JVM descriptors. Two static maps pair primitive descriptor
 * letters with primitive names, one in each direction. The javaToVM overloads take Class objects,
 * Javassist CtClass objects or type-name strings and build a "(args)return" descriptor, one type
 * at a time, through singleJavaToVM, which prefixes "[" and recurses for each array level.
 * vmToJava splits a descriptor into its argument part and return part and hands each to
 * singleVMToJava. singleVMToJava walks the descriptor left to right and returns a comma-separated
 * list of Java names.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignatureUtils {
    /**
     * Maps a descriptor letter to its primitive name, such as "I" to "int"; s_sigMap2 is the
     * reverse.
     */
    private static final Map s_sigMap1 = new HashMap();

    private static final Map s_sigMap2 = new HashMap();
    
    static {
        s_sigMap1.put("Z", boolean.class.getName());
        s_sigMap1.put("B", byte.class.getName());
        s_sigMap1.put("C", char.class.getName());
        s_sigMap1.put("S", short.class.getName());
        s_sigMap1.put("J", long.class.getName());
        s_sigMap1.put("F", float.class.getName());
        s_sigMap1.put("D", double.class.getName());
        s_sigMap1.put("I", int.class.getName());
        s_sigMap1.put("V", void.class.getName());
        
        // Builds the reverse map from the first one, so the two always hold the same pairs.
        Iterator i = s_sigMap1.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            s_sigMap2.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Whether the name is that of a primitive type or void, e.g. "int" (not "java.lang.Integer").
     */
    public static boolean isPrimitiveName(String name) {
        return s_sigMap2.containsKey(name);
    }
    
    /**
     * ret must not be null; pass void.class to get "V". An empty args array gives "()" followed by
     * the return descriptor.
     */
    public static String javaToVM(Class[] args, Class ret) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < args.length; i++)
            sb.append(singleJavaToVM(args[i]));
        sb.append(")");
        sb.append(singleJavaToVM(ret));
        
        return sb.toString();
    }
    
    public static String javaToVM(CtClass[] args, CtClass ret) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < args.length; i++)
            sb.append(singleJavaToVM(args[i]));
        sb.append(")");
        sb.append(singleJavaToVM(ret));
        
        return sb.toString();
    }
    
    /**
     * Example: args {"int", "java.lang.String[]"} with ret "void" gives "(I[Ljava/lang/String;)V";
     * empty names are skipped.
     */
    public static String javaToVM(String[] args, String ret) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < args.length; i++)
            if (args[i] != null && args[i].trim().length() > 0)
                sb.append(singleJavaToVM(args[i].trim()));
        sb.append(")");
        // A null or blank return type is treated as void, so {"int"} with a null ret gives "(I)V".
        sb.append(singleJavaToVM(ret == null || ret.trim().length() == 0 ? "void" : ret.trim()));
        
        return sb.toString();
    }
    
    /**
     * A null signature gives {"", "void"}; text not shaped like "(...)..." gives {"?", "?"}. For
     * example, "()V" gives {"", "void"}.
     */
    public static String[] vmToJava(String sig) {
        if (sig == null) return new String[] { "", "void" };
        
        // The first group is greedy, so it runs to the last ")" in the string.
        Pattern p = Pattern.compile("\\((.*)\\)(.*)");
        Matcher m = p.matcher(sig);
        if (m.matches()) {
            String args = m.group(1);
            String ret = m.group(2);
            return new String[] { singleVMToJava(args), singleVMToJava(ret) };
        } else
            return new String[] { "?", "?" };
    }
    
    private static String singleJavaToVM(Class arg) {
        if (arg.isArray())
            return "[" + singleJavaToVM(arg.getComponentType());
        else if (s_sigMap2.containsKey(arg.getName()))
            return (String) s_sigMap2.get(arg.getName());
        else
            return "L" + arg.getName().replaceAll("\\.", "/") + ";";
    }
    
    /**
     * Each trailing "[]" adds one "[". For example, "int[][]" gives "[[I", and "java.lang.String"
     * gives "Ljava/lang/String;".
     */
    private static String singleJavaToVM(String arg) {
        if (arg.endsWith("[]"))
            return "[" + singleJavaToVM(arg.substring(0, arg.length() - 2).trim());
        else if (s_sigMap2.containsKey(arg))
            return (String) s_sigMap2.get(arg);
        else
            return "L" + arg.replace('.', '/') + ";";
    }
    
    private static String singleJavaToVM(CtClass arg) {
        if (arg.isArray()) { 
            try {
                return "[" + singleJavaToVM(arg.getComponentType());
            } catch (NotFoundException e) {
                // If the component type cannot be resolved, the descriptor is built from the array's name.
                return singleJavaToVM(arg.getName());
            }
        } else if (s_sigMap2.containsKey(arg.getName()))
            return (String) s_sigMap2.get(arg.getName());
        else
            return "L" + arg.getName().replaceAll("\\.", "/") + ";";
    }
    
    /**
     * Each step consumes one type and appends its name plus ", ", which is cut off at the end. For
     * example, "I[Ljava/lang/String;J" gives "int, java.lang.String[], long". A leading character
     * that is neither a primitive letter, "[" nor "L" makes the method return the remaining text
     * unchanged, dropping what was built so far.
     */
    public static String singleVMToJava(String args) {
        StringBuffer signature = new StringBuffer();
        int next;
        do {
            if (args.length() == 0) return "";
            if (args.startsWith("[")) { // array type
                next = 0;
                int depth = 0;
                // Counts the "[" characters to find the array depth; each one becomes a "[]"
                // suffix after the component name.
                while (args.charAt(depth) == '[')
                    depth++;
                
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < depth; i++)
                    sb.append("[]");
                
                if (s_sigMap1.containsKey(String.valueOf(args.charAt(depth)))) {
                    next = depth + 1;
                    signature.append(s_sigMap1.get(String.valueOf(args.charAt(depth)))).append(sb.toString()).append(", ");
                } else if (args.charAt(depth) == 'L') {  // Object or interface
                    // The component name ends at the first ";" of the remaining text, and next
                    // points just past it.
                    next = args.indexOf(";") + 1;
                    signature.append(args.substring(depth + 1, next - 1).replaceAll("/", ".")).append(sb.toString()).append(", ");                    
                } 
                
                // Stops when the array type used up the rest of the text.
                if (next > args.length() - 1) break;
                args = args.substring(next);
            } else if (s_sigMap1.containsKey(String.valueOf(args.charAt(0)))) {
                    signature.append(s_sigMap1.get(String.valueOf(args.charAt(0)))).append(", ");
                    if (args.length() > 1)
                        args = args.substring(1);
                    else
                        break;
            } else if (args.charAt(0) == 'L') {  // Object or interface
                // Reference types run from "L" to the first ";", and slashes become dots.
                next = args.indexOf(";");
                signature.append(args.substring(1, next).replaceAll("/", ".")).append(", ");
                if (args.length() > next + 1)
                    args = args.substring(next + 1);
                else
                    break;
            } else
                return args;
        } while (true);
        
        // Drops the trailing ", " left by the last type.
        String sig = signature.toString();
        return sig.substring(0, sig.length() - 2);
    }
    
    public static void main(String[] args) {
        // Prints "java.lang.String[] long".
        String s = "([Ljava/lang/String;)J";
        String[] sig = vmToJava(s);
        System.out.println(sig[0] + " " + sig[1]);
    }
}
