/*
 * Holds one captured frame: class, method, signature, the source object, argument and local
 * variables, line number and file, all serializable. The constructor converts the VM-form class
 * name and signature through SignatureUtils and then sorts the raw variable entries with setVars.
 * getNamedSignature pairs the converted parameter types with the arguments by position, and
 * toString builds on it. XML output is handed to StackFrameViewMarshaller.
 */
package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.transactions.serializers.StackFrameViewMarshaller;
import com.obvelor.lisa.remote.utils.SignatureUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable view of a stack frame together with the local and argument
 * values that contributed to the transaction.
 */
public class StackFrameView implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private String m_class;
    private String m_method;
    private String[] m_signature;
    private Object m_source;
    private List m_statics = new ArrayList();
    /**
     * setVars clears and refills both lists on each call, so they always reflect the latest
     * variable set.
     */
    private List m_args = new ArrayList();
    private List m_locals = new ArrayList();
    private int m_lineNo;
    /**
     * Defaults to empty, so getFullFileName derives a file from the class name only after
     * setFile(null), which StackView.addFrame does when no file is given.
     */
    private String m_file = "";

    public StackFrameView() {
    }

    /**
     * setVars runs after the signature is set; it may also assign the source object when an
     * argument named "this" is present.
     */
    public StackFrameView(String clazz, String method, String signature, Object[] vars, int lineNo) {
        setClassName(clazz);
        setMethod(method);
        setSignature(signature);
        setVars(vars);
        setLineNo(lineNo);
    }
    
    public String getClassName() {
        return m_class;
    }
    
    public void setClassName(String className) {
        m_class = SignatureUtils.singleVMToJava(className);
    }
    
    public String getMethod() {
        return m_method;
    }
    
    public void setMethod(String method) {
        m_method = method;
    }
    
    public String[] getSignature() {
        return m_signature;
    }
    
    public void setSignature(String signature) {
        m_signature = SignatureUtils.vmToJava(signature);
    }
    
    public void setSignature(String[] sigs) {
        m_signature = sigs;
    }
    
    public Object getSource() {
        return m_source;
    }
    
    public void setSource(Object source) {
        m_source = source;
    }

    public List<StackFrameVariable> getArgs() {
        return m_args;
    }

    public List<StackFrameVariable> getLocals() {
        return m_locals;
    }

    public List getStatics() {
        return m_statics;
    }

    /**
     * Instantiate the arguments for the frame
     * @param args list of arguments and locals
     */
    public void setVars(Object[] args) {
        m_args.clear();
        m_locals.clear();

        // Each non-null entry is an Object[] read as name, value, argument marker and an optional
        // primitive marker. The array itself must not be null, since its length is read.
        for (int i = 0; i < args.length; i++) {
            Object[] keyVal = (Object[]) args[i];
            if (keyVal != null) {
                // A primitive marker counts only when a fourth element exists and is non-null;
                // three-element entries are never primitive.
                boolean isPrimitive = keyVal.length > 3 && keyVal[3] != null; 
                if (keyVal[2] != null) {
                    // "this" is picked out only among arguments; a local entry named "this" stays
                    // in the locals list.
                    if ("this".equals(keyVal[0])) {
                        m_source = keyVal[1];
                    } else {
                        StackFrameVariable var = new StackFrameVariable((String) keyVal[0], keyVal[1], true);                        
                        var.setPrimitive(isPrimitive);
                        m_args.add(var);
                    }
                } else {
                    StackFrameVariable var = new StackFrameVariable((String) keyVal[0], keyVal[1], false);
                    var.setPrimitive(isPrimitive);
                    m_locals.add(var);
                }
            }
        }
    }
        
    public int getLineNo() {
        return m_lineNo;
    }

    public void setLineNo(int lineNo) {
        m_lineNo = lineNo;
    }

    public String getFile() {
        return m_file;
    }

    public void setFile(String file) {
        m_file = file;
    }

    /**
     * Example: class "a.b.Outer$Inner" with a null file gives package "a.b.", class "Outer$Inner",
     * file "Outer", and the result "a/b/Outer". The class name must already be set.
     */
    public String getFullFileName() {
        String pkg = "";
        String clz = m_class;
        int pkgIdx = m_class.lastIndexOf(".");
        if (pkgIdx != -1) {
            pkg = m_class.substring(0, pkgIdx + 1);
            clz = m_class.substring(pkgIdx + 1);
        }

        String file = m_file;
        // Only a null file is derived from the class name; an empty file yields just the package
        // path, and a class without "$" appends the class name.
        if (file == null) {
            int didx = clz.indexOf("$");
            file = didx != -1 ? clz.substring(0, didx) : clz;
        }

        return pkg.replaceAll("\\.", "/") + file;
    }

    public String toXML(int depth) {
        StringBuffer sb = new StringBuffer();
        StackFrameViewMarshaller.toXML(sb, this, depth);
        return sb.toString();
    }
    
    public String getNamedSignature(boolean shortForm) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        // The first converted signature element is a ", "-separated list of parameter types; an
        // empty string splits into one empty token, which is reset to no parameters.
        String[] sigArgs = m_signature[0].split(", ");
        if (sigArgs.length == 1 && "".equals(sigArgs[0])) {
            sigArgs = new String[0];
        }
        for (int i = 0; i < sigArgs.length; i++) {
            // Arguments are matched to types by position; a missing argument shows as "?".
            // Example: types "java.lang.String, int" with one argument "s" gives "(String s, int
            // ?)" in short form.
            StackFrameVariable v = m_args.size() > i ? (StackFrameVariable) m_args.get(i) : new StackFrameVariable("?", "?", true);
            String sigArg = sigArgs[i];
            if (shortForm) {
                int idx = sigArg.lastIndexOf('.');
                if (idx != -1) {
                    sigArg = sigArg.substring(idx + 1);
                }
            }
            sb.append(sigArg).append(" ").append(v.getName()).append(i < sigArgs.length - 1 ? ", " : "");
        }
        return sb.append(")").toString();
    }

    /**
     * Example output: "a.b.C.run(int n) [line: 12]", using full type names.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(m_class).append(".").append(m_method);
        sb.append(getNamedSignature(false));
        sb.append(" [line: ").append(m_lineNo).append("]");
        return sb.toString();
    }
            
    /**
     * A non-static inner class, so each variable keeps a reference to its enclosing StackFrameView
     * and serializing it also serializes that frame.
     */
    public class StackFrameVariable implements Serializable {
    
        private static final long serialVersionUID = 1L;

        private String m_name;
        private Object m_value;
        private boolean m_arg;
        private boolean m_local;
        private boolean m_static;
        private boolean m_primitive;

        public StackFrameVariable(String name, Object value, boolean arg) {
            m_name = name;
            m_value = value;
            m_arg = arg;
        }

        public String getName() {
            return m_name;
        }

        public Object getValue() {
            return m_value;
        }

        public boolean isArg() {
            return m_arg;
        }

        public boolean isStatic() {
            return m_static;
        }
    
        public void setStatic(boolean aStatic) {
            m_static = aStatic;
        }

        public boolean isPrimitive() {
            return m_primitive;
        }
    
        public void setPrimitive(boolean primitive) {
            m_primitive = primitive;
        }

        public String toString() {
            return m_name;
        }
    }
}
