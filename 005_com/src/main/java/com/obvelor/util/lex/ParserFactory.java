package com.obvelor.util.lex;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to simplify the construction of lexical parsers.
 * The static method {@link #createParser(String)} accepts a {@code String}
 * which instructs the factory on the {@link Tokenizer tokenizers} to
 * include in the final lexical parser.
 *
 * <p>Each statement starts with the keyword naming a tokenizer
 * ({@code bounders}, {@code comments}, {@code identifiers},
 * {@code keywords}, {@code numbers}, {@code operators}, {@code strings} or
 * {@code whitespace}), followed by its arguments, and is ended by a
 * semicolon.  Comments in the specification may be written as
 * {@code /* ... *&#47;}, or to the end of the line after {@code //} or
 * {@code #}.</p>
 *
 * <p>If the first argument is the keyword {@code report} or
 * {@code swallow}, it overrides whether the tokenizer's tokens are
 * returned by the parser; the remaining arguments are passed to the
 * tokenizer.</p>
 *
 * <p><b>strings:</b> an optional string literal listing the bounding
 * characters (single and double quotes if omitted), and an optional
 * string literal of length one holding the escape character (backslash
 * if omitted).</p>
 *
 * <p><b>whitespace:</b> an optional {@code true} or {@code false}
 * specifying whether line end characters are returned separately from
 * other white space.</p>
 *
 * <p><b>Using your own tokenizers:</b></p>
 *
 * <p>The class given to {@link #registerTokenizer(String, Class)
 * registerTokenizer} must implement a public static method named
 * {@code getInstance} that accepts the {@link LexicalParser} and a
 * {@code List<Token>} of arguments and returns a {@link Tokenizer}
 * instance.</p>
 */
public final class ParserFactory {

    private static final OperatorToken STATEMENT_END = new OperatorToken(";");

    private static final IdToken
        REPORT_TOKEN = new IdToken("report"),
        SWALLOW_TOKEN = new IdToken("swallow");


    /**
     * Name of the static factory method every registered tokenizer class
     * must implement.
     */
    private static final String FACTORY_METHOD_NAME = "getInstance";


    /**
     * Maps the tokenizer keyword to the tokenizer's factory method.
     */
    private static final Map<Token,Method>
        TOKENIZER_FACTORIES = new HashMap<Token,Method>();

    static {
        registerTokenizer("bounders", BounderTokenizer.class);
        registerTokenizer("comments", CommentTokenizer.class);
        registerTokenizer("identifiers", IdTokenizer.class);
        registerTokenizer("keywords", KeywordTokenizer.class);
        registerTokenizer("numbers", NumberTokenizer.class);
        registerTokenizer("operators", OperatorTokenizer.class);
        registerTokenizer("strings", StringTokenizer.class);
        registerTokenizer("whitespace", WhitespaceTokenizer.class);
    }

    /**
     * Registers a tokenizer class under the given identifier.
     *
     * @param id This is the identifier token text.
     * @param tokenizer This is the <code>Tokenizer</code> class that
     *        implements a static <code>getInstance</code> method to 
     *        create an instance of the tokenizer.
     */
    public static void registerTokenizer(String id, Class<?> tokenizer) {
        KeywordToken token = new KeywordToken(id.toLowerCase());
        Method method = null;

        try {
            method =
                tokenizer.getMethod(
                    FACTORY_METHOD_NAME,
                    new Class<?>[] {LexicalParser.class, List.class});

            if (!Tokenizer.class.isAssignableFrom(method.getReturnType())) {
                throw new IllegalArgumentException(
                    "Method " + method + " does not return a tokenizer.");
            }
        } catch (Throwable t) {
            throw new RuntimeException(
                "Could not register tokeinzer class.", t);
        }

        TOKENIZER_FACTORIES.put(token, method);
    }




    /**
     * Builds a lexical parser from the given specification.
     *
     * @param source This is the specification of the tokenizers to use.
     * @return This returns the configured <code>LexicalParser</code>.
     */
    public static LexicalParser createParser(String source) {
        LexicalParser specParser = createSpecParser(),
            parser = new LexicalParser();
        List<Token> arguments = new ArrayList<Token>();
        Token token = null, token2 = null;


        specParser.setSource(new StringReader(source));

        token = specParser.getNextToken();

        while (token != null) {

            if (!TOKENIZER_FACTORIES.containsKey(token)) {
                String message = "Unsupported tokenizer type found";
                specParser.throwTokenException(message, token, null);
            }

            token2 = token;

            for (token = specParser.getNextToken();
                (token != null) && (!STATEMENT_END.equals(token));
                token = specParser.getNextToken()) {

                arguments.add(token);
            }

            addTokenizer(token2, specParser, parser, arguments);

            arguments.clear();
        
            // Skip past the statement end.
            if (token != null) {
                token = specParser.getNextToken();
            }
        }

        return parser;
    }


    /**
     * Creates the parser used to read the specification itself.
     */
    private static LexicalParser createSpecParser() {
        LexicalParser parser = new LexicalParser();
        CommentTokenizer commentTokenizer = null;

        new WhitespaceTokenizer(parser);

        commentTokenizer = new CommentTokenizer(parser);

        commentTokenizer.addMarkers("/*", "*/");
        commentTokenizer.addMarkers("//", "");
        commentTokenizer.addMarkers("#", "");

        new KeywordTokenizer(
            parser, getKeywords());

        new IdTokenizer(parser);

        new StringTokenizer(parser);

        new NumberTokenizer(parser);

        new BounderTokenizer(parser);
        
        new OperatorTokenizer(parser);

        return parser;
    }


    /**
     * Returns the texts of all registered tokenizer keywords.
     */
    private static final String[] getKeywords() {
        List<String> keywords = new ArrayList<String>(
            TOKENIZER_FACTORIES.size());

        for (Token token : TOKENIZER_FACTORIES.keySet()) {
            keywords.add(token.getText());
        }

        String[] result = new String[keywords.size()];

        keywords.toArray(result);

        return result;
    }


    /**
     * Creates the tokenizer for the given type and registers it with the
     * parser.
     */
    private static void addTokenizer(
        Token tokenizerType, LexicalParser specParser, LexicalParser parser, 
        List<Token> arguments) {

        Method factoryMethod = TOKENIZER_FACTORIES.get(tokenizerType);
        Boolean reportToken = determineReportSetting(arguments);
        Tokenizer tokenizer = null;

        try {
            tokenizer = (Tokenizer)factoryMethod.invoke(
                null, parser, arguments);

            if (reportToken != null) {
                tokenizer.setReportTokens(reportToken);
            }
        } catch (TokenException te) {
            throw te;
        } catch (Throwable t) {
            specParser.throwTokenException(
                "Could not create an instance of a tokenizer.", 
                tokenizerType, t);
        }
    }


    /**
     * Removes a leading report or swallow keyword from the arguments.
     *
     * @return This returns the requested report setting, or
     *         <code>null</code> if none was given.
     */
    private static Boolean determineReportSetting(List<Token> arguments) {
        Token token = null;
        Boolean result = null;

        if (arguments.size() > 0) {
            token = arguments.get(0);

            if (REPORT_TOKEN.equals(token)) {
                result = Boolean.TRUE;
            } else if (SWALLOW_TOKEN.equals(token)) {
                result = Boolean.FALSE;
            }

            if (result != null) {
                arguments.remove(0);
            }
        }

        return result;
    }


    private ParserFactory() { }
}
