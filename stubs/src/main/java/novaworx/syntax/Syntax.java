/*
 * Stand-in for novaworx.syntax.Syntax (the Novaworx syntax-highlighting text pane, not served by any
 * registry). A language's highlighting rules: ordered regular expressions, each naming a token kind.
 * Where rules overlap, the one that starts first wins; at equal starts, the one listed first.
 */
package novaworx.syntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Syntax {
    /** Token kinds a rule can mark. */
    public static final int COMMENT = 1;
    public static final int KEYWORD = 2;
    public static final int LITERAL = 3;
    public static final int TAG = 4;
    public static final int ATTRIBUTE = 5;

    /** A marked stretch of text. */
    public static final class Token {
        public final int start;
        public final int end;
        public final int kind;

        Token(int start, int end, int kind) {
            this.start = start;
            this.end = end;
            this.kind = kind;
        }
    }

    private final String name;
    private final List<Pattern> patterns = new ArrayList<Pattern>();
    private final List<Integer> kinds = new ArrayList<Integer>();

    public Syntax(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Syntax rule(String regex, int flags, int kind) {
        patterns.add(Pattern.compile(regex, flags));
        kinds.add(kind);
        return this;
    }

    /** Splits the text into non-overlapping tokens, in order. */
    public List<Token> scan(CharSequence text) {
        if (patterns.isEmpty()) {
            return Collections.emptyList();
        }
        List<Token> out = new ArrayList<Token>();
        Matcher[] m = new Matcher[patterns.size()];
        int[] next = new int[m.length];
        for (int i = 0; i < m.length; i++) {
            m[i] = patterns.get(i).matcher(text);
            next[i] = m[i].find() ? m[i].start() : -1;
        }
        int pos = 0;
        while (true) {
            int best = -1;
            for (int i = 0; i < m.length; i++) {
                while (next[i] >= 0 && next[i] < pos) {
                    next[i] = m[i].find(pos) ? m[i].start() : -1;
                }
                if (next[i] >= 0 && (best < 0 || next[i] < next[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            int s = m[best].start();
            int e = m[best].end();
            if (e > s) {
                out.add(new Token(s, e, kinds.get(best)));
                pos = e;
            } else {
                pos = s + 1;
            }
            if (pos > text.length()) {
                break;
            }
        }
        return out;
    }
}
