package com.obvelor.lisa.remote.instrument;

import com.obvelor.javassist.CtBehavior;
import com.obvelor.javassist.CtClass;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.utils.BytecodeUtils;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.MethodInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the methods a loaded method calls.
 */
public class MethodWalker {

    /**
     * @param mi the method; a null or "*" signature stands for all methods of that name
     * @return the {@link MethodInfo}s of the methods its bodies invoke
     */
    public static Set walk(MethodInfo mi) {
        Set ret = new HashSet();
        Class c = Agent.getInstance().findClass(mi.getClassName());
        if (c == null) return ret;
        CtClass cc = ClassUtils.toCurrentCtClass(c);
        if (cc == null) return ret;
        String signature = mi.getSignature();
        CtBehavior[] ms = cc.getDeclaredBehaviors();
        for (int i = 0; i < ms.length; i++) {
            if (!ms[i].getName().equals(mi.getMethod())) continue;
            if (signature != null && !"*".equals(signature) && !ms[i].getSignature().equals(signature)) continue;
            ret.addAll(BytecodeUtils.getInvokees(ms[i]));
        }
        return ret;
    }
}
