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
}
