package com.obvelor.lisa.remote.utils;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtBehavior;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.javassist.bytecode.CodeAttribute;
import com.obvelor.javassist.bytecode.ConstPool;
import com.obvelor.lisa.remote.Agent;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Examine byte code
 * 
 * 
 */
public class BytecodeUtils {
	private static final int INVOKEINTERFACE = 185;
	private static final int INVOKESPECIAL = 183;
	private static final int INVOKESTATIC = 184;
	private static final int INVOKEVIRTUAL = 182;
	private static final int CHECKCAST = 192;

	/**
	 * Utility method. Gets all the methods that are invoked by a method
	 * 
	 * @param m
	 *            the method
	 * @return Set of MethodInfo elements called by this method
	 */
	public static Set getInvokees(CtBehavior m) {
		Set ret = new HashSet();
		CodeAttribute ca = m.getMethodInfo2().getCodeAttribute();
		if (ca == null) {
			return ret;
		}
		byte[] b = ca.getCode();
		if (b == null) {
			return ret;
		}

		int i = 0;
		while (i < b.length) {
			int code = getUnsigned(b[i]);
			int index = 0;
			int high = 0;
			int low = 0;
			int size = 0;
			int code2 = 0;
			switch (code) {
			case 0x10 : // bipush
			case 0x12: // ldc
			case 0x15: // iload
			case 0x16: // lload
			case 0x17: // fload
			case 0x18: // dload
			case 0x19: // aload
			case 0x36: // istore
			case 0x37: // lstore
			case 0x38: // fstore
			case 0x39: // dstore
			case 0x3a: // astore
			case 0xa9: // ret
			case 0xbc: // newarray
				i += 2;
				break;
			case 0x11: // sipush
			case 0x13: // ldc_w
			case 0x14: // ldc2_w
			case 0x84: // iinc

			case 0x99: // ifeq
			case 0x9a: // ifne
			case 0x9b: // iflt
			case 0x9c: // ifge
			case 0x9d: // ifgt
			case 0x9e: // ifle
			case 0x9f: // if_icmpeq
			case 0xa0: // if_icmpne
			case 0xa1: // if_icmplt
			case 0xa2: // if_icmpge
			case 0xa3: // if_icmpgt
			case 0xa4: // if_icmple
			case 0xa5: // if_acmpeq
			case 0xa6: // if_acmpne
			case 0xa7: // goto
			case 0xa8: // jsr
			case 0xb2: // getstatic
			case 0xb3: // putstatic
			case 0xb4: // getfield
			case 0xb5: // putfield
			case 0xbb: // new
			case 0xbd: // anewarray
			case 0xc0: // checkcast
			case 0xc1: // instanceof
			case 0xc6: // ifnull
			case 0xc7: // ifnonnull
				i += 3;
				break;
			case 0xb6: // invokevirtual
			case 0xb7: // invokespecial
			case 0xb8: // invokestatic
			case 0xb9: // invokeinterface
				index = getUnsigned(b, i + 1, 2);
				MethodInfo mi = getInvokee(m, index);
				ret.add(mi);
				i += (code == 0xb9 ? 5 : 3);
				break;
			case 0xba: // invokedynamic
				i += 5;
				break;
			case 0xc4: // wide
				code2 = getUnsigned(b[i + 1]);
				i += (code2 == 0x84 ? 6 : 4);
				break;
			case 0xca: // breakpoint
				// ignore
				i++;
				break;
			case 0xc8: // goto_w
			case 0xc9: // jsr_w
				i += 5;
				break;
			case 0xc5: // multianewarray
				i += 4;
				break;
			case 0xaa: // tableswitch
				low = 0;
				high = 0;
				// alignment
				i++;
				i = pad(i);
				// skip default byte
				i += 4;
				// low byte
				low = getUnsigned(b, i, 4);
				// high byte
				high = getUnsigned(b, i + 4, 4);
				size = high - low + 1;
				// low, high and the jump offsets
				i += 4 * (size + 2);
				break;
			case 0xab: // lookupswitch
				index = 0;
				i++;
				i = pad(i);
				// skip default byte
				i += 4;
				// number of pairs
				index = getUnsigned(b, i, 4);
				i += 4;

				// key-target pairs
				i += 8 * index;
				break;
			default :
				i++;
				break;
			}
		}
		return ret;
	}

	/**
	 * If a method returns it grabs the type off the stack...
	 * 
	 * @param m
	 *            the method to examine
	 * @param target
	 *            the called method
	 * @return the class name string or null
	 */
	public static String getRetCast(CtBehavior m, CtBehavior target) {
		String ret = null;
		CodeAttribute ca = m.getMethodInfo2().getCodeAttribute();
		if (ca == null) {
			return ret;
		}
		byte[] b = ca.getCode();
		if (b == null) {
			return ret;
		}
		int index = 0;
		boolean retCast = false;
		int i = 0;
		while (i < b.length) {
			int code = getUnsigned(b[i]);
			int high = 0;
			int low = 0;
			int size = 0;
			int code2 = 0;

			switch (code) {
			case 0x10 : // bipush
			case 0x12: // ldc
			case 0x15: // iload
			case 0x16: // lload
			case 0x17: // fload
			case 0x18: // dload
			case 0x19: // aload
			case 0x36: // istore
			case 0x37: // lstore
			case 0x38: // fstore
			case 0x39: // dstore
			case 0x3a: // astore
			case 0xa9: // ret
			case 0xbc: // newarray
				i += 2;
				break;
			case 0x11: // sipush
			case 0x13: // ldc_w
			case 0x14: // ldc2_w
			case 0x84: // iinc

			case 0x99: // ifeq
			case 0x9a: // ifne
			case 0x9b: // iflt
			case 0x9c: // ifge
			case 0x9d: // ifgt
			case 0x9e: // ifle
			case 0x9f: // if_icmpeq
			case 0xa0: // if_icmpne
			case 0xa1: // if_icmplt
			case 0xa2: // if_icmpge
			case 0xa3: // if_icmpgt
			case 0xa4: // if_icmple
			case 0xa5: // if_acmpeq
			case 0xa6: // if_acmpne
			case 0xa7: // goto
			case 0xa8: // jsr
			case 0xb2: // getstatic
			case 0xb3: // putstatic
			case 0xb4: // getfield
			case 0xb5: // putfield
			case 0xbb: // new
			case 0xbd: // anewarray
				i += 3;
				break;
			case 0xb6: // invokevirtual
			case 0xb7: // invokespecial
			case 0xb8: // invokestatic
			case 0xb9: // invokeinterface
				index = getUnsigned(b, i + 1, 2);
				MethodInfo mi = getInvokee(m, index);
				if (target.getName().equals(mi.getMethod())) {
					Iterator it = ClassUtils.getParentsBranch(target.getDeclaringClass()).iterator();
					while (it.hasNext()) {
						CtClass cc = (CtClass) it.next();
						// a match, unless the result is dropped by a pop right away
						if (cc.getName().equals(mi.getClassName()) && getUnsigned(b[i + (code == 0xb9 ? 5 : 3)]) != 0x57) {
							retCast = true;
						}
					}
				}
				i += (code == 0xb9 ? 5 : 3);
				break;
			case 0xba: // invokedynamic
				i += 5;
				break;
			case 0xc0: // checkcast
				index = getUnsigned(b, i + 1, 2);
				if (retCast) {
					return getCast(m, index);
				}
				// falls through to skip the operand
			case 0xc1: // instanceof
			case 0xc6: // ifnull
			case 0xc7: // ifnonnull
				i += 3;
				break;
			case 0xc4: // wide
				code2 = getUnsigned(b[i + 1]);
				i += (code2 == 0x84 ? 6 : 4);
				break;
			case 0xca: // breakpoint
				// ignore
				i++;
				break;
			case 0xc8: // goto_w
			case 0xc9: // jsr_w
				i += 5;
				break;
			case 0xc5: // multianewarray
				i += 4;
				break;
			case 0xaa: // tableswitch
				low = 0;
				high = 0;
				// alignment
				i++;
				i = pad(i);
				// skip default byte
				i += 4;
				// low byte
				low = getUnsigned(b, i, 4);
				// high byte
				high = getUnsigned(b, i + 4, 4);
				size = high - low + 1;
				// low, high and the jump offsets
				i += 4 * (size + 2);
				break;
			case 0xab: // lookupswitch
				index = 0;
				i++;
				i = pad(i);
				// skip default byte
				i += 4;
				// number of pairs
				index = getUnsigned(b, i, 4);
				i += 4;

				// key-target pairs
				i += 8 * index;
				break;
			default :
				i++;
				break;
			}
		}
		return ret;
	}

	/**
	 * Get the class cast from constpool
	 * 
	 * @param m
	 *            the function being examined
	 * @param index
	 *            index into the constant pool
	 * @return string form of the target class name
	 */
	private static String getCast(CtBehavior m, int index) {
		ConstPool cp = m.getMethodInfo2().getConstPool();
		int tag = cp.getTag(index);
		if (tag == 7) {// ConstPool.CONST_Class
			return cp.getClassInfo(index);
		}
		return null;
	}

	/**
	 * Get some info about the called method
	 * 
	 * @param m
	 *            the method being examined
	 * @param index
	 *            index into the constant pool
	 * @return the MethodInfo representing the target
	 */
	private static MethodInfo getInvokee(CtBehavior m, int index) {
		ConstPool cp = m.getMethodInfo2().getConstPool();
		int tag = cp.getTag(index);
		String cname = "";
		String mname = "";
		String sig = "";
		int mods = 0;
		if (tag == 10) {// ConstPool.CONST_Methodref
			cname = cp.getMethodrefClassName(index).replace('/', '.');
			mname = cp.getMethodrefName(index);
			sig = cp.getMethodrefType(index);
		}
		if (tag == 11) {// ConstPool.CONST_InterfaceMethodref
			cname = cp.getInterfaceMethodrefClassName(index).replace('/', '.');
			mname = cp.getInterfaceMethodrefName(index);
			sig = cp.getInterfaceMethodrefType(index);
		}
		MethodInfo mi = new MethodInfo(cname, mname, sig);
		mi.setModifiers(mods);
		return mi;
	}

	/**
	 * Get an unsigned value
	 * 
	 * @param b
	 *            a byte
	 * @return unsigned int
	 */
	private static int getUnsigned(byte b) {
		return (b < 0) ? b + 256 : (int) b;
	}

	/**
	 * Retrieves some bytes out
	 * 
	 * @param b
	 *            a byte array
	 * @param offset
	 *            the offset into it
	 * @param length
	 *            the number of bytes to fold into the return
	 * @return an unsigned int produced by the given bytes
	 */
	private static int getUnsigned(byte[] b, int offset, int length) {
		int retval = 0;
		for (int i = 0; i < length; i++) {
			retval = retval * 256 + getUnsigned(b[offset + i]);
		}
		return retval;
	}

	/**
	 * Pad to mod 4
	 * 
	 * @param n
	 *            value to pad
	 * @return the value padded to 4byte boundary
	 */
	private static int pad(int n) {
		int newN = n / 4 * 4;
		return (newN < n) ? newN + 4 : newN;
	}

	/**
	 * Get the return type of the desired method.
	 * 
	 * @param depth
	 *            how far to go up the stack to dig out where the call came from
	 *            ie: 1 is going to be the caller of the method you are calling
	 *            from
	 * @param invokedClass
	 *            the class being called
	 * @param invokedMethod
	 *            the method being called
	 * @param invokedSignature
	 *            the signature form of the method being called
	 * @return the class that is most specific return type based on check casts.
	 *         could be an interface
	 */
	public static Class getCast(int depth, Class invokedClass, String invokedMethod, String invokedSignature) {
		Method target = ClassUtils.getMethod(invokedClass, invokedMethod, invokedSignature);
		if (target == null) {
			throw new IllegalArgumentException("Invalid method: " + invokedClass.getName() + "." + invokedMethod + invokedSignature);
		}
		StackTraceElement calledStackFrame = Thread.currentThread().getStackTrace()[depth + 1];
		CtClass cc = null;
		try {
			cc = ClassPool.getDefault().get(calledStackFrame.getClassName());
		} catch (NotFoundException e) {
			// interesting, but let's not shoot the messenger
			return target.getReturnType();
		}
		Log.getLogger().debug("Inspecting " + calledStackFrame.getClassName() + "." + calledStackFrame.getMethodName() + " to identify interface");
		CtMethod[] candidates = cc.getDeclaredMethods();
		String castRet = null;
		CtClass invokedCtClass = ClassUtils.toBaseCtClass(invokedClass);
		CtMethod invokedCtMethod = null;
		try {
			invokedCtMethod = invokedCtClass.getMethod(invokedMethod, invokedSignature);
		} catch (NotFoundException e1) {
			// shouldn't happen as we test at start
			return target.getReturnType();
		}
		for (int i = 0; i < candidates.length; i++) {
			if (castRet == null && candidates[i].getName().equals(calledStackFrame.getMethodName())) {
				castRet = getRetCast(candidates[i], invokedCtMethod);
			}
		}
		if (castRet != null) {
			return Agent.getInstance().findClass(castRet);
		}
		return target.getReturnType();
	}
}
