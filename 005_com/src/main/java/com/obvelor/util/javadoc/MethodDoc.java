/*
 * Wraps a QDox JavaMethod model of a method or constructor and exposes its name, parameter types
 * and names, return type, doc tags and formatted signature strings. The reflection constructors
 * look the model up in the shared builder from ClassDoc by class name, member name and parameter
 * types. When every parameter name is a placeholder of the form p0, p1, and so on, names read from
 * byte codes are written back into that shared model. The no-argument signature is built once and
 * cached in display.
 */
package com.obvelor.util.javadoc;

import com.obvelor.util.StrUtil;
import com.thoughtworks.qdox.JavaDocBuilder;
import com.thoughtworks.qdox.model.DocletTag;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaMethod;
import com.thoughtworks.qdox.model.JavaParameter;
import com.thoughtworks.qdox.model.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Description of a method in a class or interface
 */
public class MethodDoc
{


	/**
	 * Model that every accessor reads; the reflection constructors leave it null when no lookup
	 * matches.
	 */
	private JavaMethod minfo;

	private String display;

 

	public MethodDoc (JavaMethod minfo)
	{
		this.minfo = minfo;
	}

	public MethodDoc (Method m)
	{
		Class dec = m.getDeclaringClass ();
		// The class from translateGeneratedProxy is searched first, and the declaring class only
		// when that search finds nothing.
		Class cls = JavaDocUtils.translateGeneratedProxy (dec, m);
		minfo = loadFromClass (cls, m);
		if (minfo == null)
		{
			minfo = loadFromClass (dec, m);
		}
		
		checkForOldMethodInfoNeed (m);
	}

	private static JavaMethod loadFromClass (Class cls, Method m)
	{
		JavaClass jclass = ClassDoc.getBuilder ().getClassByName (cls.getName ());
	
		Type[] params = JavaDocUtils.convertClassesToTypes (m.getParameterTypes ());
		JavaMethod minfo = jclass.getMethodBySignature (m.getName (), params);
		// When the first lookup misses, the class's own loader is added to the builder's class
		// library and the lookup is retried, so types visible only to that loader can resolve.
		if (minfo == null)
		{
			// retry after registering the class's own loader with the builder
			JavaDocBuilder builder = ClassDoc.getBuilder ();
			builder.getClassLibrary ().addClassLoader (cls.getClassLoader ());
			jclass = builder.getClassByName (cls.getName ());
			minfo = jclass.getMethodBySignature (m.getName (), params);	
		}
		
		return minfo;
	}

	private void checkForOldMethodInfoNeed (Member m)
	{
		// Returns early when the model is missing or has no parameters, and otherwise only
		// proceeds when each name equals "p" plus its index, e.g. p0 and p1 for two parameters.
		if (minfo == null)
			return;

		int i = getNumParams ();
		if (i == 0)
			return;
		
		for (int c = 0; c < i; c++) 
		{
			String pname = StrUtil.safeString (getParamName (c));
			if (pname.equals ("p" + c) == false)
				return;
		}
		
		JavaParameter[] params = minfo.getParameters ();
		
		MethodInfoFromByteCodes mi = null;
		
		if (m instanceof Method)
		{			
			mi = new MethodInfoFromByteCodes ((Method)m);			
		}
		else if (m instanceof Constructor)
		{
			mi = new MethodInfoFromByteCodes ((Constructor)m);
		}

		String[] pnames = new String[0];
		
		if (mi != null)
		{
			pnames = mi.getMethodParamNames ();
		}
		
		if (pnames != null)
		{
			for (int c = 0; c < i && c < pnames.length; c++)
			{
				// Types are kept and only names are replaced, for the first min(parameter count,
				// byte-code name count) entries.
				params[c] = new JavaParameter (params[c].getType (), pnames[c]);
			}
			
			// This mutates the model held by the shared builder, so later lookups of the same
			// method see the new names.
			minfo.setParameters (params);
		}		
	}


	public MethodDoc (Constructor ctor)
	{
		Class cls = ctor.getDeclaringClass ();
		JavaClass jclass = ClassDoc.getBuilder ().getClassByName (cls.getName ());
		Type[] params = JavaDocUtils.convertClassesToTypes (ctor.getParameterTypes ());
		
		// Constructor.getName returns the qualified class name, e.g. "a.b.Foo" gives lastDot 3 and
		// name "Foo", which is the name the source model uses for the constructor.
		int lastDot = ctor.getName ().lastIndexOf ('.');
	
 
		String name = ctor.getName ().substring (lastDot + 1);
		
	
		minfo = jclass.getMethodBySignature (name, params);	
		
		checkForOldMethodInfoNeed (ctor);
	}


	public String getName ()
	{
		return minfo.getName ();
	}


	public int getNumParams ()
	{
		return minfo.getParameters ().length;
	}

	public String getParamType (int i)
	{
		JavaParameter p = minfo.getParameters ()[i];
		return prettyUp (p.getType ().toString ());		
	}

	/**
	 * Strips one java.lang. or java.util. prefix, e.g. "java.lang.String" becomes "String".
	 */
	private String prettyUp (String className)
	{
		if (className.startsWith ("java.lang."))
		{
			return className.substring ("java.lang.".length ());
		}
		else if (className.startsWith ("java.util."))
		{
			return  className.substring ("java.util.".length ());
		}
		return className;
		
	}

	public String getParamType (String name)
	{
		JavaParameter p = minfo.getParameterByName (name);
		// Unlike the index form, this type name is not shortened by prettyUp.
		return p.getType ().toString ();	
	}
	public String getParamName (int i)
	{
		JavaParameter p = minfo.getParameters ()[i];
		return p.getName ();
	}
	
	public String getFullSignature ()
	{
		if (display != null)
			return display;
		display = getFullSignature (null); 
		return display;
	}

	/**
	 * Argument values are appended in brackets only when their count matches the parameter count,
	 * e.g. "int add( int a[1], int b[2] )"; a null argument appears as <<null>>.
	 */
	public String getFullSignature (Object[] args)
	{
		StringBuffer sb = new StringBuffer (128);

		Type ret = minfo.getReturns ();

		if (ret == null)
		{
			sb.append ("void ");
		}
		else
		{
			sb.append (ret.toString ()).append (" ");
		}

		sb.append (minfo.getName ());
		sb.append ("( ");
		JavaParameter[] params = minfo.getParameters ();
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				if (i > 0) sb.append (", ");
				JavaParameter param = params[i];
				sb.append (param.getType ().toString ());
				sb.append (" ");
				sb.append (param.getName ());

				if (args != null && args.length == params.length)
				{
					String arg;
					if (args[i] == null)
					{
						arg = "<<null>>";
					}
					else
					{
						arg = StrUtil.safeString (args[i]);
					}
					sb.append ('[').append (arg).append (']');
				}
			}

			sb.append (" )");
		}
		else
		{
			sb.append (")");
		}


		String display = sb.toString ();
		return display;
	}

	public String getShortJavaDoc ()
	{
		return minfo.getComment ();
	}

	public String getParamDoc (int i)
	{
		String paramName = getParamName (i);
		if (paramName == null)
			return null;
		return getParamDoc (paramName);
	}

	public String getParamDoc (String paramName)
	{
		DocletTag[] tags = minfo.getTagsByName ("param");

		for (int i = 0; i < tags.length; i++)
		{
			DocletTag tag = tags[i];
			String value = StrUtil.safeString (tag.getValue ());
			// The tag value is split at its first space; values without a space are skipped, the
			// name matches case-insensitively, and the returned text keeps its leading space, e.g.
			// "count the total" gives " the total".
			int index = value.indexOf (' ');
			if (index != -1)
			{
				String key = value.substring (0, index);
				if (key.equalsIgnoreCase (paramName))
				{
					if (index < value.length ()) return value.substring (index);
				}
			}
		}

		return null;

	}

	public String getReturnType ()
	{
		Type t = minfo.getReturns ();
		if (t == null)
		{
			return "void";
		}
		else
		{
			return t.toString ();
		}
	}

	public String getReturnDoc ()
	{
		DocletTag tag = minfo.getTagByName ("return");
		if (tag == null)
			return null;
		return tag.getValue ();
	}


	public String getFullJavaDocHTML ()
	{

		return ClassDoc.genFullJavaDocHTML (minfo, getFullSignature ());
	}

	public String makeCallString (String[] values)
	{
		JavaParameter[] params = minfo.getParameters ();
		// Returns an empty string unless values has exactly one entry per parameter.
		if (params == null || values == null || values.length != params.length)
			return "";

		int numparams = params.length;
		
		StringBuffer sb = new StringBuffer ();
		// The return type is not shortened while parameter types are, e.g. values {"5"} for String
		// valueOf(int) yield "java.lang.String valueOf( int 5 )".
		sb.append (getReturnType ());
		sb.append (" ");
		sb.append (minfo.getName ());
		sb.append ("(");


		for (int i = 0; i < numparams; i++)
		{
			String type = getParamType (i);
			String value = values[i];
			if (value == null)
			{
				value = "(null)";
			}


			if (i > 0)
			{
				sb.append (", ");
			}
			else
			{
				sb.append (" ");
			}
			sb.append (type).append (" ").append (value);
		}

		if (numparams > 0)
		{
			sb.append (" ");
		}
		sb.append (")");

		return sb.toString ();
	}

}
