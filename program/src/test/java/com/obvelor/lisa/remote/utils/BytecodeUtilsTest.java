package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.CtNewMethod;
import org.junit.jupiter.api.Test;

class BytecodeUtilsTest {

    /** Only a cast right after the call is its result's cast; a later unrelated cast is not. */
    @Test
    void retCastTakesOnlyTheCastRightAfterTheCall() throws Exception {
        CtClass cc = new ClassPool(true).makeClass("sample.RetCast");
        CtMethod target = CtNewMethod.make("public Object target() { return null; }", cc);
        cc.addMethod(target);
        CtMethod cast = CtNewMethod.make("public Object cast() { return (String) target(); }", cc);
        cc.addMethod(cast);
        CtMethod unrelated = CtNewMethod.make("public Object unrelated(Object o) { target(); return (String) o; }", cc);
        cc.addMethod(unrelated);

        assertEquals("java.lang.String", BytecodeUtils.getRetCast(cast, target));
        assertNull(BytecodeUtils.getRetCast(unrelated, target));
    }

    /** A result kept in a local and cast later, also after a narrow-like call, is still the one cast. */
    @Test
    void retCastFindsCastOfStoredResult() throws Exception {
        CtClass cc = new ClassPool(true).makeClass("sample.RetCastStored");
        CtMethod target = CtNewMethod.make("public Object target() { return null; }", cc);
        cc.addMethod(target);
        CtMethod stored = CtNewMethod.make("public Object stored() { Object o = target(); return (String) o; }", cc);
        cc.addMethod(stored);
        CtMethod narrowed = CtNewMethod.make("public Object narrowed() { Object o = target(); return (String) java.util.Objects.requireNonNull(o); }", cc);
        cc.addMethod(narrowed);

        assertEquals("java.lang.String", BytecodeUtils.getRetCast(stored, target));
        assertEquals("java.lang.String", BytecodeUtils.getRetCast(narrowed, target));
    }
}
