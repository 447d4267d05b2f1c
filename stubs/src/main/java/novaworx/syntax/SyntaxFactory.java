/*
 * Stand-in for novaworx.syntax.SyntaxFactory (the Novaworx syntax-highlighting text pane, not served by any
 * registry). Hands out the highlighting rules of a language by name: "java", "xml", "html" and "pl-sql";
 * any other name gets a syntax with no rules (plain text).
 */
package novaworx.syntax;

import java.util.regex.Pattern;

public class SyntaxFactory {
    private static final String JAVA_KEYWORDS = "abstract|assert|boolean|break|byte|case|catch|char|class|const|continue"
            + "|default|do|double|else|enum|extends|final|finally|float|for|goto|if|implements|import|instanceof|int"
            + "|interface|long|native|new|package|private|protected|public|return|short|static|strictfp|super|switch"
            + "|synchronized|this|throw|throws|transient|try|void|volatile|while|true|false|null";

    private static final String SQL_KEYWORDS = "select|from|where|and|or|not|insert|into|values|update|set|delete"
            + "|create|replace|drop|alter|table|view|index|procedure|function|package|body|begin|end|declare|is|as"
            + "|if|then|else|elsif|loop|while|for|in|return|returns|exception|when|others|null|cursor|open|close"
            + "|fetch|commit|rollback|order|by|group|having|join|inner|outer|left|right|on|union|all|distinct"
            + "|exists|between|like|type|record|varchar2|varchar|number|integer|date|char|boolean";

    private SyntaxFactory() {
    }

    public static Syntax getSyntax(String name) {
        String n = name == null ? "" : name.trim().toLowerCase();
        if (n.equals("java")) {
            return new Syntax(n)
                    .rule("/\\*.*?\\*/", Pattern.DOTALL, Syntax.COMMENT)
                    .rule("//[^\\n]*", 0, Syntax.COMMENT)
                    .rule("\"(?:\\\\.|[^\"\\\\\\n])*\"", 0, Syntax.LITERAL)
                    .rule("'(?:\\\\.|[^'\\\\\\n])*'", 0, Syntax.LITERAL)
                    .rule("\\b(?:" + JAVA_KEYWORDS + ")\\b", 0, Syntax.KEYWORD);
        }
        if (n.equals("xml") || n.equals("html")) {
            return new Syntax(n)
                    .rule("<!--.*?-->", Pattern.DOTALL, Syntax.COMMENT)
                    .rule("<!\\[CDATA\\[.*?\\]\\]>", Pattern.DOTALL, Syntax.LITERAL)
                    .rule("\"[^\"]*\"|'[^']*'", 0, Syntax.LITERAL)
                    .rule("</?[\\w:.-]+|/?>|<\\?[\\w:.-]*|\\?>|<!\\w+", 0, Syntax.TAG)
                    .rule("[\\w:.-]+(?=\\s*=)", 0, Syntax.ATTRIBUTE);
        }
        if (n.equals("pl-sql") || n.equals("sql") || n.equals("plsql")) {
            return new Syntax(n)
                    .rule("/\\*.*?\\*/", Pattern.DOTALL, Syntax.COMMENT)
                    .rule("--[^\\n]*", 0, Syntax.COMMENT)
                    .rule("'(?:''|[^'])*'", 0, Syntax.LITERAL)
                    .rule("\\b(?:" + SQL_KEYWORDS + ")\\b", Pattern.CASE_INSENSITIVE, Syntax.KEYWORD);
        }
        return new Syntax(n);
    }
}
