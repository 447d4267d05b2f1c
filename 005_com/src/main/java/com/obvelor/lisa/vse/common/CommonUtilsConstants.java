package com.obvelor.lisa.vse.common;

/**
 * Constants shared by the VSE's common helpers.
 * <p>
 * A body counts as binary when it holds control characters other than tab, newline and carriage
 * return; such text bodies are re-typed as binary.
 */
public interface CommonUtilsConstants
{
    /**
     * The end of a generated function call such as
     * <code>{{=caseSensitiveReplace(name, "matched", "original");}}</code> once XML entities are
     * decoded: the closing quote of the last argument, the parenthesis and the semicolon.
     */
    final public static String functionEndStr_XMLDecoded = "\");";
}
