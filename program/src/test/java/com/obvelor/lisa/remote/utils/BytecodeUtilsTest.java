package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.CtNewMethod;
import java.time.Duration;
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

    /** A loop is walked once, and the branch left pending inside it is still analysed. */
    @Test
    void isPureEndsOnALoopAndSeesItsOtherPaths() {
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> BytecodeUtils.isPure(BytecodeUtilsTest.class, "fill", "(I)I", new Object[] {3}, true)));
    }

    static int fill(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            if (i > 0) a[i] = i;
        }
        return 0;
    }

    /** Every case of a dense switch is analysed, not only the code right after the jump table. */
    @Test
    void isPureSeesEveryCaseOfADenseSwitch() {
        assertFalse(BytecodeUtils.isPure(BytecodeUtilsTest.class, "dense", "(I)Ljava/lang/String;",
            new Object[] {new BytecodeUtilsTest(), 1}, false));
    }

    int seen;

    String dense(int k) {
        switch (k) {
            case 0: return "a";
            case 1: seen = k; return "b";
            case 2: return "c";
            default: return "d";
        }
    }

    /** The cases of a sparse switch are found at their real targets, so a pure one is pure. */
    @Test
    void isPureFollowsTheTargetsOfASparseSwitch() {
        assertTrue(BytecodeUtils.isPure(BytecodeUtilsTest.class, "sparse", "(I)Ljava/lang/String;",
            new Object[] {new BytecodeUtilsTest(), 1}, false));
    }

    String sparse(int k) {
        switch (k) {
            case 0: return "a";
            case 100: return "b";
            case 1000: return "c";
            default: return "d";
        }
    }

    /** Each object parameter ends at its own ';', so a second one fills its own slot. */
    @Test
    void isPureTakesTwoObjectParameters() {
        assertTrue(BytecodeUtils.isPure(BytecodeUtilsTest.class, "first",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", new Object[] {"a", "b"}, true));
    }

    static String first(String a, String b) {
        return a;
    }

    /** An array parameter fills one slot, like any other parameter. */
    @Test
    void isPureTakesAnArrayParameter() {
        assertTrue(BytecodeUtils.isPure(BytecodeUtilsTest.class, "length", "([Ljava/lang/String;)I",
            new Object[] {new String[2]}, true));
    }

    static int length(String[] a) {
        return a.length;
    }
}
