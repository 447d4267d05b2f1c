package com.obvelor.lisa.remote.instrument;

import com.obvelor.javassist.bytecode.BadBytecode;
import com.obvelor.javassist.bytecode.ClassFile;
import com.obvelor.javassist.bytecode.CodeAttribute;
import com.obvelor.javassist.bytecode.CodeIterator;
import com.obvelor.javassist.bytecode.ConstPool;
import com.obvelor.javassist.bytecode.MethodInfo;
import com.obvelor.javassist.bytecode.Opcode;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a class file into a {@link JavaClass}: its methods and the methods each one invokes.
 */
public class ClassFileParser {

    private final JavaClass m_class;

    public ClassFileParser(InputStream in) throws IOException {
        ClassFile cf = new ClassFile(new DataInputStream(in));
        ConstPool cp = cf.getConstPool();
        m_class = new JavaClass(cf.getName());
        for (Iterator i = cf.getMethods().iterator(); i.hasNext();) {
            MethodInfo mi = (MethodInfo) i.next();
            Method m = new Method(cf.getName(), mi.getName(), mi.getDescriptor(), mi.getAccessFlags());
            m_class.getMethods().add(m);
            CodeAttribute code = mi.getCodeAttribute();
            if (code == null) {
                continue;
            }
            try {
                for (CodeIterator ci = code.iterator(); ci.hasNext();) {
                    int pos = ci.next();
                    int op = ci.byteAt(pos);
                    if (op == Opcode.INVOKEVIRTUAL || op == Opcode.INVOKESPECIAL || op == Opcode.INVOKESTATIC) {
                        int index = ci.u16bitAt(pos + 1);
                        if (cp.getTag(index) == ConstPool.CONST_InterfaceMethodref) {
                            m.getInvokees().add(new Method(cp.getInterfaceMethodrefClassName(index), cp.getInterfaceMethodrefName(index), cp.getInterfaceMethodrefType(index), 0));
                        } else {
                            m.getInvokees().add(new Method(cp.getMethodrefClassName(index), cp.getMethodrefName(index), cp.getMethodrefType(index), 0));
                        }
                    } else if (op == Opcode.INVOKEINTERFACE) {
                        int index = ci.u16bitAt(pos + 1);
                        m.getInvokees().add(new Method(cp.getInterfaceMethodrefClassName(index), cp.getInterfaceMethodrefName(index), cp.getInterfaceMethodrefType(index), 0));
                    }
                }
            } catch (BadBytecode e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public JavaClass getJClass() {
        return m_class;
    }
}
