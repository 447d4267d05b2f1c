/*
 * Turns constraint text into ComponentInfo objects that hold lists of Assignment statements, using
 * one shared lexical parser. Inline constraints such as "place: x = parent.x + 5; w += 10" go
 * through parseConstraint(Component, String). Resource files hold a series of name: { ... }
 * blocks, which parseResourceFile turns into a map keyed by name. Each statement has an optional
 * context prefix, a left-hand attribute, an assignment operator and a right-hand expression built
 * recursively from number, string, variable, function-call and parenthesised terms. Each entry
 * point replaces the static parser's source, so one parse must end before another begins.
 */
package com.obvelor.util.swing.layouts;

import com.obvelor.util.lex.BounderToken;
import com.obvelor.util.lex.IdToken;
import com.obvelor.util.lex.LexicalParser;
import com.obvelor.util.lex.NumberToken;
import com.obvelor.util.lex.OperatorToken;
import com.obvelor.util.lex.ParserFactory;
import com.obvelor.util.lex.StringToken;
import com.obvelor.util.lex.Token;
import com.obvelor.util.lex.TokenException;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

final class ConstraintsParser
{
    private static final String LANGUAGE_SPEC = "whitespace; comments standard; bounders; identifiers; numbers; strings; operators;";
    /**
     * A single parser instance holds the current source and any pushed-back tokens for every
     * parse.
     */
    private static final LexicalParser PARSER = ParserFactory.createParser(LANGUAGE_SPEC);

    /**
     * Both lists are padded with spaces and tested with indexOf(" " + id + " "), so only whole
     * words match; "r" becomes " r ", which is absent. name and os can be assigned but cannot be
     * read in expressions.
     */
    private static final String RIGHT_HAND_SIDES = " x y w h rx by ";
    private static final String LEFT_HAND_SIDES = " x y w h rx by name os ";

    /**
     * Keyed by single-character operator text; compound assignments such as "*=" are also looked
     * up here by their first character.
     */
    private static final Map<String, Operator> OPERATORS = new HashMap<String, Operator>();

    static
    {
        OPERATORS.put("+", Operator.ADDITION);
        OPERATORS.put("-", Operator.SUBTRACTION);
        OPERATORS.put("*", Operator.MULTIPLICATION);
        OPERATORS.put("/", Operator.DIVISION);
        OPERATORS.put("|", Operator.OR);
    }

    static final Map<String, ComponentInfo> parseResourceFile(String resourceName, InputStream in)
    {
        Map<String, ComponentInfo> result = new HashMap<String, ComponentInfo>();

        try
        {
            // InputStreamReader with no charset decodes the stream with the platform default
            // charset.
            PARSER.setSource(new InputStreamReader(in));

            // Each top-level token must begin one name: { ... } definition; the loop ends when the
            // source runs out.
            for (Token token = PARSER.getNextToken(); token != null; token = PARSER.getNextToken())
            {
                parseLayoutDefinition(token, result);
            }
        }
        catch (TokenException te)
        {
            throw new RuntimeException("Error parsing resource layout in " + resourceName, te);
        }
        finally
        {
            // The stream is closed whether or not parsing succeeds, and any error from close is
            // ignored.
            if (in != null)
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                }
        }

        return result;
    }

    private static void parseLayoutDefinition(Token token, Map<String, ComponentInfo> map)
    {
        String name = null;

        if (token instanceof IdToken)
        {
            name = token.getText();
        }
        else
            PARSER.throwTokenException("Expecting an identifier here", token);

        // A definition must read identifier, colon, then an open brace before its statements.
        PARSER.matchToken(OperatorToken.COLON, true, "Expecting a colon here");
        PARSER.matchToken(BounderToken.OPEN_BRACE, true, "Expecting a brace expression here");

        // The body ends at the close brace and has no component, so name assignments are rejected;
        // a later definition with the same name replaces the earlier one.
        map.put(name, parseConstraint(null, BounderToken.CLOSE_BRACE));
    }

    static final ComponentInfo parseConstraint(Component c, String constraint)
    {
        // A null constraint is parsed as empty text and yields a ComponentInfo with no
        // assignments.
        PARSER.setSource(new StringReader((constraint == null ? "" : constraint)));

        try
        {
            return parseConstraint(c, (Token)null);
        }
        catch (TokenException te)
        {
            throw new RuntimeException("Error parsing component constraint: " + constraint, te);
        }
    }

    private static final ComponentInfo parseConstraint(Component c, Token ender)
    {
        ComponentInfo result = new ComponentInfo();
        // lc carries over between statements: a prefix applies to its own statement and every
        // later one until another prefix appears, so in "size: w = 50; h = 20" both statements are
        // SIZE.
        LayoutContext lc = LayoutContext.BOTH;
        Token token;

        for (token = PARSER.getNextToken(); token != null; token = PARSER.getNextToken())
        {
            // For inline text the ender is null, and token.equals(null) is false, so the loop
            // stops only at the end of the source.
            if (token.equals(ender))
                break;

            if (!(token instanceof IdToken))
                PARSER.throwTokenException("Expecting an identifier here", token);

            lc = parseContext(token, lc);
            parseAssignment(lc, c, result, ender);
        }

        // The source ran out inside a resource-file block before its close brace.
        if (token == null && ender != null)
            PARSER.throwTokenException("Unexpected end of source, expecting a close brace, }", null);

        return result;
    }

    private static LayoutContext parseContext(Token token, LayoutContext deflt)
    {
        // One token of lookahead after the identifier tells a context prefix such as "place:"
        // apart from an attribute.
        Token next = PARSER.getRequiredToken();

        if (OperatorToken.COLON.equals(next))
        {
            try
            {
                // The identifier is upper-cased and matched against LayoutContext constants, so
                // "place" selects PLACE; any other word before a colon is an error.
                deflt = LayoutContext.valueOf(token.getText().toUpperCase());
            }
            catch (IllegalArgumentException iae)
            {
                PARSER.throwTokenException("The layout context specified is not valid", token);
            }
        }
        else
        {
            // This is not a prefix, so both tokens are handed back and parseLeft reads the
            // identifier again as the left-hand side.
            PARSER.returnToken(next);
            PARSER.returnToken(token);
        }

        return deflt;
    }

    private static void parseAssignment(LayoutContext lc, Component c, ComponentInfo ci, Token ender)
    {
        String left = parseLeft();
        Token op = parseAssignmentOperator();

        // name and os accept only a plain =, never a compound operator.
        if (("name".equals(left) || "os".equals(left)) && !OperatorToken.EQUALS.equals(op))
            PARSER.throwTokenException("This assignment operator is not allowed here", op);

        // Definitions from a resource file have no component to rename.
        if ("name".equals(left) && c == null)
            PARSER.throwTokenException("Assignment to \"name\" is not allowed in layout constraints coming from a resource file.", null);

        if ("name".equals(left))
            handleNameSet(c);
        else if ("os".equals(left))
            handleOccupySpaceSet(ci);
        else
        {
            Operator initialOp = null;

            // A compound operator's first character selects the operator, and parseExpression then
            // puts this.<left> in front, so "w -= 4" becomes this.w - 4.
            if (!OperatorToken.EQUALS.equals(op))
                initialOp = OPERATORS.get(op.getText().substring(0, 1));

            // The right-hand side ends at a semicolon, which is consumed, or at the block's ender,
            // which is left for parseConstraint.
            Assignment assignment = new Assignment(lc, left, parseExpression(null, left, initialOp, OperatorToken.SEMI_COLON, ender));

            ci.addAssignment(assignment);
        }
    }

    private static String parseLeft()
    {
        Token token = PARSER.getRequiredToken();

        if (!(token instanceof IdToken))
            PARSER.throwTokenException("Expecting an identifier here", token);

        String left = token.getText();

        if (LEFT_HAND_SIDES.indexOf(" " + left + " ") < 0)
            PARSER.throwTokenException("The left hand side must be one of x, y, w, h, rx, by, name, or os", token);

        return left;
    }

    private static Token parseAssignmentOperator()
    {
        Token token = PARSER.getRequiredToken();

        if (OperatorToken.EQUALS.equals(token) || OperatorToken.PLUS_EQUALS.equals(token) || OperatorToken.MINUS_EQUALS.equals(token) || OperatorToken.MULTIPLY_EQUALS.equals(token) || OperatorToken.DIVIDE_EQUALS.equals(token))
            return token;

        PARSER.throwTokenException("Excpecting an assignment operator here", token);

        return null;
    }

    private static void handleNameSet(Component c)
    {
        Token nameToken = PARSER.getRequiredToken();

        if (nameToken instanceof StringToken)
        {
            // The component is renamed at parse time; a following semicolon is optional and is
            // consumed when present.
            c.setName(nameToken.getText());

            if (OperatorToken.SEMI_COLON.equals(PARSER.peekNextToken()))
                PARSER.getNextToken();
        }
        else
            PARSER.throwTokenException("Expecting a string literal here", nameToken);
    }

    private static void handleOccupySpaceSet(ComponentInfo info)
    {
        Token os = PARSER.getRequiredToken();
        String rightHandSide = os.getText();

        // Only the identifiers true or false are accepted, in any case, so TRUE and False both
        // work.
        if (!(os instanceof IdToken) || !("true".equalsIgnoreCase(rightHandSide) || "false".equalsIgnoreCase(rightHandSide)))
            PARSER.throwTokenException("Expecting true or false here", os);

        info.setOccupySpace("true".equalsIgnoreCase(rightHandSide));

        if (OperatorToken.SEMI_COLON.equals(PARSER.peekNextToken()))
            PARSER.getNextToken();
    }

    /**
     * Joins terms left to right with binary operators into an ExpressionTerm until the peeked
     * token is subEnder, which is consumed, or ender, which is left for the caller.
     */
    private static Term parseExpression(Term parent, String half, Operator firstOp, Token subEnder, Token ender)
    {
        ExpressionTerm result = new ExpressionTerm(parent);

        Term term = parseTerm(result);

        // With no compound operator, a lone term is returned without a wrapper. With one,
        // this.<half> becomes the first term and the parsed term is joined to it with firstOp.
        if (firstOp == null)
        {
            // See if it's just a term... if so, that's all we need to parse
            if (!hasMoreExpressionTokens(subEnder, ender))
            {
                // The wrapper is dropped, so the term is reparented to the caller's parent.
                term.setParent(parent);
                return term;
            }
        }
        else
            result.addTerm(null, new VariableTerm(result, "this", half));

        result.addTerm(firstOp, term);

        while (hasMoreExpressionTokens(subEnder, ender))
        {
            Operator binary = parseOperator();

            term = parseTerm(result);
            result.addTerm(binary, term);
        }

        return result;
    }

    private static boolean hasMoreExpressionTokens(Token subEnder, Token ender)
    {
        Token toke = PARSER.peekNextToken();
        // The expression continues only while a token remains that is neither terminator.
        boolean result = (toke != null && !toke.equals(subEnder) && !toke.equals(ender));

        if (!result)
        {
            // Inside parentheses the ender is null, so only running out of source triggers this,
            // as in "(a.w + 5".
            if (BounderToken.RIGHT_PAREN.equals(subEnder) && (toke == null || toke.equals(ender)))
                PARSER.throwTokenException("Unbalanced parenthetical expression found", toke);

            // A function argument list that reaches the end of the source before its close paren
            // is incomplete.
            if (OperatorToken.COMMA.equals(subEnder) && toke == null)
                PARSER.throwTokenException("Incomplete function argument list found", null);

            // Only subEnder is consumed here; ender stays for the enclosing parser, which lets a
            // function call see its own close paren.
            if (subEnder.equals(toke))
                PARSER.getNextToken();
        }

        return result;
    }

    private static Operator parseOperator()
    {
        Token token = PARSER.getRequiredToken();
        Operator result;

        // Only the five single-character operators are valid between terms, so "+=" inside an
        // expression is rejected.
        if (token instanceof OperatorToken && (result = OPERATORS.get(token.getText())) != null)
            return result;

        PARSER.throwTokenException("Expecting an operator (+, -, *, /, |) here", token);

        return null;
    }

    private static Term parseTerm(Term parent)
    {
        Token token = PARSER.getRequiredToken();
        String tokenText;

        if (token instanceof NumberToken)
        {
            return new NumberTerm(parent, ((NumberToken)token).getNumber().doubleValue());
        }
        else if (token instanceof StringToken)
        {
            return new StringTerm(parent, token.getText());
        }
        else if (BounderToken.LEFT_PAREN.equals(token))
        {
            return parseExpression(parent, null, null, BounderToken.RIGHT_PAREN, null);
        }
        else if (token instanceof IdToken)
        {
            // One token of lookahead decides the kind of an identifier: a dot means name.attr, a
            // left paren means a function call, and anything else must be a bare attribute.
            Token next = PARSER.peekNextToken();

            if (OperatorToken.DOT.equals(next))
            {
                return parseVariable(token, parent);
            }
            else if (BounderToken.LEFT_PAREN.equals(next))
            {
                return parseFunctionCall(token, parent);
            }
            else if (RIGHT_HAND_SIDES.indexOf(" " + (tokenText = token.getText()) + " ") >= 0)
                return new VariableTerm(parent, "this", tokenText);
            else
                PARSER.throwTokenException("Unsupported term type found", token);
        }
        else
            PARSER.throwTokenException("Unsupported term type found", token);

        return null;
    }

    private static Term parseVariable(Token nameToken, Term parent)
    {
        // Consumes the dot that parseTerm peeked.
        PARSER.getNextToken();

        Token half = PARSER.getRequiredToken();
        String name = nameToken.getText();
        String attr = half.getText();

        // The component name is not checked here, so any identifier such as parent or a sibling's
        // name is accepted; only the attribute is restricted.
        if (!(half instanceof IdToken) || RIGHT_HAND_SIDES.indexOf(" " + attr + " ") < 0)
            PARSER.throwTokenException("The attribute specified is not x, y w, h, rx, or by", half);

        return new VariableTerm(parent, name, attr);
    }

    private static Term parseFunctionCall(Token nameToken, Term parent)
    {
        // Consumes the left paren that parseTerm peeked.
        PARSER.getNextToken();

        String name = nameToken.getText();
        FunctionTerm result = FunctionTerm.createFunction(parent, name);

        if (result == null)
            PARSER.throwTokenException("Undefined function specified", nameToken);

        // Each argument ends at a comma, which is consumed, or at the close paren, which is left
        // so that this loop stops; the following getNextToken consumes it.
        while (!BounderToken.RIGHT_PAREN.equals(PARSER.peekNextToken()))
            result.addArgument(parseExpression(result, null, null, OperatorToken.COMMA, BounderToken.RIGHT_PAREN));

        PARSER.getNextToken();

        return result;
    }

    private ConstraintsParser()
    {
    }

}
