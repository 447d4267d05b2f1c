/*
 * Describes one frame of a captured call stack: its class and method, its parameter types, the
 * receiver, the arguments and locals, and the line number. The main constructor turns VM-format
 * class names and signatures into Java form through SignatureUtils. It then splits a raw variable
 * array into arguments, locals and the "this" receiver. getNamedSignature pairs the parameter
 * types with the argument names, and toString builds on it. XML output is handed to
 * StackFrameViewMarshaller.
 */
package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.transactions.serializers.StackFrameViewMarshaller;
import com.obvelor.lisa.remote.utils.SignatureUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StackFrameView implements Serializable {
    /**
     * An inner, non-static class, so each variable keeps a reference to its enclosing frame; its
     * toString shows only the name.
     */
    public class StackFrameVariable implements Serializable {
        private String m_name;
        private Object m_value;
        private boolean m_arg;
        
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

        public String toString() {
            return m_name;
        }
    }
    
    private String m_class;
    private String m_method;
    /**
     * getNamedSignature reads only element 0 and expects the parameter types joined by ", ".
     */
    private String[] m_signature;
    /**
     * Holds the value of the "this" entry from setVars; it stays null for a frame with no such
     * entry.
     */
    private Object m_source;
    /**
     * Created at declaration so the no-arg constructor leaves them empty rather than null, and
     * setVars can clear and refill them.
     */
    private List m_args = new ArrayList();
    private List m_locals = new ArrayList();
    private int m_lineNo;
    
    /**
     * Leaves m_signature null, so getNamedSignature and toString need a signature set first.
     */
    public StackFrameView() {
    }
    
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

    /**
     * Stores the array as given, with no VM-to-Java conversion, unlike the String overload.
     */
    public void setSignature(String[] sigs) {
		m_signature = sigs;
	}
    
    public Object getSource() {
        return m_source;
    }

    public void setSource(Object source) {
        m_source = source;
    }

    public List getArgs() {
        // Returns the live list rather than a copy, so a caller's changes alter this frame.
        return m_args;
    }

    public List getLocals() {
        return m_locals;
    }
    
    /**
     * args must not be null. Each element is either null, which is skipped, or an Object[] of at
     * least three items: name, value and isArg. m_source is not reset, so a call without a "this"
     * entry keeps any earlier receiver.
     */
    public void setVars(Object[] args) {
        m_args.clear();
        m_locals.clear();
        for (int i = 0; i < args.length; i++) {
            Object[] keyVal = (Object[])args[i];
            if (keyVal == null) {
                continue;
            }
            // isArg will be non-null for parameters, null for local variables
            else if (keyVal[2] != null) {
                // This is the "this" parameter
                if ("this".equals(keyVal[0])) {
                    // Keeping "this" out of m_args makes argument index i line up with parameter
                    // type i in getNamedSignature.
                    m_source = keyVal[1];
                }
                else {
                    m_args.add(new StackFrameVariable((String)keyVal[0], keyVal[1], true));
                }
            }
            else {
                m_locals.add(new StackFrameVariable((String)keyVal[0], keyVal[1], false));
            }
        }
    }
    
    public int getLineNo() {
        return m_lineNo;
    }

    public void setLineNo(int lineNo) {
        m_lineNo = lineNo;
    }
    
    public String toXML(int depth) {
        StringBuffer sb = new StringBuffer();
        StackFrameViewMarshaller.toXML(sb, this, depth);
        return sb.toString();
    }
    
    public String getNamedSignature(boolean shortForm) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        // "java.lang.String, int" splits into two types; an empty string splits into [""], which
        // is turned into no parameters, giving "()".
        String[] sigArgs = m_signature[0].split(", ");
        if (sigArgs.length == 1 && "".equals(sigArgs[0]))
        	sigArgs = new String[0];
        for (int i = 0; i < sigArgs.length; i++) {
            // When fewer arguments were recorded than there are parameter types, "?" stands in for
            // the missing names.
            StackFrameVariable v = m_args.size() > i ? (StackFrameVariable)m_args.get(i) : new StackFrameVariable("?", "?", true);
            String sigArg = sigArgs[i];
            if (shortForm) {
                // Short form keeps only the text after the last dot, so "java.lang.String" with
                // argument name s gives "String s".
                int idx = sigArg.lastIndexOf('.');
                if (idx != -1) {
                    sigArg = sigArg.substring(idx+1);
                }
            }
            sb.append(sigArg).append(" ").append(v.getName()).append(i<sigArgs.length-1 ? ", " : "");
        }
        return sb.append(")").toString();
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(m_class).append(".").append(m_method);
        // Uses the long form, so parameter types keep their package names.
        sb.append(getNamedSignature(false));
        sb.append(" [line: ").append(m_lineNo).append("]");
        return sb.toString();
    }
}
