package com.obvelor.util.versioneddata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Record formats read from text, and the items made from them. The text holds definitions
 * <code>Name type</code>, each item ended by an optional <code>;</code>:
 *
 * <pre>
 * charset IBM037;                        the character set of the text fields (ISO-8859-1 if none)
 * ResponseMessageHeader{LLLL int;}
 * Segment {
 *     LL short; ZZ fixed(2);
 *     Data variable(LL - 4);            length held in field LL, less 4
 *     Extra int since 7.1.0 before 8.0; only in these versions
 * }
 * </pre>
 *
 * Types: <code>byte short int long boolean float double</code> (big-endian),
 * <code>fixed(n)</code> raw bytes, <code>picx(n)</code> fixed length text, <code>string</code> text
 * after a 2 byte length, <code>zstring</code> text ended by a zero byte, <code>packed(n)</code>
 * packed decimal, <code>bit(Field, n)</code> bit n of a number field, <code>variable(Field [+|- n])</code>,
 * <code>optional type</code> a flag byte and the item when set, <code>array(CountField) type</code>,
 * <code>switch(Field) { 1, 2: type; 9: type; }</code>, <code>{ items }</code> a structure, and the
 * name of another definition or a type of a {@link FieldParser}. An item with <code>since</code>
 * and <code>before</code> versions is left out of items made for other versions, and made without
 * a version only when it has no <code>before</code>. <code>//</code> and <code>/* *&#47;</code>
 * start comments.
 */
public class DataItems {

    private interface Type {
        DataItem create(String name, Version version);
    }

    private static final class Item {
        String name;
        Type type;
        Version since;
        Version before;

        boolean isIn(Version version) {
            if (version == null) {
                return before == null;
            }
            return (since == null || version.compareTo(since) >= 0) && (before == null || version.compareTo(before) < 0);
        }
    }

    private final Map<String, Type> types = new HashMap<>();
    private final FieldParser[] parsers;
    private Charset charset = StandardCharsets.ISO_8859_1;
    private StreamTokenizer tokens;

    /**
     * @throws IllegalArgumentException when the text is not a valid format
     */
    public DataItems(Reader reader, FieldParser[] parsers) {
        this.parsers = parsers;
        tokens = new StreamTokenizer(reader);
        tokens.resetSyntax();
        tokens.wordChars('a', 'z');
        tokens.wordChars('A', 'Z');
        tokens.wordChars('0', '9');
        tokens.wordChars('_', '_');
        tokens.wordChars('.', '.');
        tokens.wordChars('$', '$');
        tokens.whitespaceChars(0, ' ');
        tokens.slashSlashComments(true);
        tokens.slashStarComments(true);
        try {
            while (tokens.nextToken() != StreamTokenizer.TT_EOF) {
                String name = word(false);
                if ("charset".equals(name)) {
                    tokens.wordChars('-', '-');
                    charset = Charset.forName(word(true));
                    tokens.ordinaryChar('-');
                    expect(';');
                } else {
                    types.put(name, item(name).type);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            tokens = null;
        }
    }

    /**
     * Reads the format from a resource beside the class.
     */
    public DataItems(Class<?> type, String resource) {
        this(open(type, resource), new FieldParser[0]);
    }

    private static Reader open(Class<?> type, String resource) {
        try (InputStream in = type.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("Format resource not found: " + resource);
            }
            return new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return a new item of the definition, with the items of all versions but those with an end
     */
    public DataItem createDataItem(String name) {
        return createDataItem(name, null);
    }

    /**
     * @return a new item of the definition, with the items of the version
     */
    public DataItem createDataItem(String name, Version version) {
        Type type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("No definition " + name);
        }
        return type.create(name, version);
    }

    public DataItem readDataItem(String name, Version version, byte[] data) throws IOException {
        DataItem item = createDataItem(name, version);
        item.read(new DataInputStream(new ByteArrayInputStream(data)));
        return item;
    }

    /**
     * Reads an item from the data of another.
     */
    public DataItem readDataItem(String name, Version version, DataItem data) throws IOException {
        return readDataItem(name, version, data.getData());
    }

    /**
     * @return the bytes of the items written one after the other
     */
    public byte[] toByteArray(DataItem... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream data = new DataOutputStream(out);
            for (DataItem item : items) {
                item.write(data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private Item item(String name) throws IOException {
        Item item = new Item();
        item.name = name;
        item.type = type();
        while (true) {
            tokens.nextToken();
            if (isWord("since")) {
                item.since = new Version(word(true));
            } else if (isWord("before")) {
                item.before = new Version(word(true));
            } else {
                if (tokens.ttype != ';') {
                    tokens.pushBack();
                }
                return item;
            }
        }
    }

    private Type type() throws IOException {
        if (tokens.nextToken() == '{') {
            List<Item> items = new ArrayList<>();
            while (tokens.nextToken() != '}') {
                items.add(item(word(false)));
            }
            return (name, version) -> {
                Structure structure = new Structure(name);
                for (Item item : items) {
                    if (item.isIn(version)) {
                        structure.add(item.type.create(item.name, version));
                    }
                }
                return structure;
            };
        }
        String word = word(false);
        Charset cs = charset;
        switch (word) {
        case "byte":
            return (name, version) -> new OrdinalField.Byte(name);
        case "short":
            return (name, version) -> new OrdinalField.Short(name);
        case "int":
            return (name, version) -> new OrdinalField.Integer(name);
        case "long":
            return (name, version) -> new OrdinalField.Long(name);
        case "boolean":
            return (name, version) -> new OrdinalField.Boolean(name);
        case "float":
            return (name, version) -> new OrdinalField.Float(name);
        case "double":
            return (name, version) -> new OrdinalField.Double(name);
        case "string":
            return (name, version) -> new StringField(name, 0, cs);
        case "zstring":
            return (name, version) -> new ZStringField(name, cs);
        case "fixed": {
            int size = size();
            return (name, version) -> new FixedField(name, size);
        }
        case "picx": {
            int size = size();
            return (name, version) -> new PicXField(name, size, cs);
        }
        case "packed": {
            int size = size();
            return (name, version) -> new PackedDecimalField(name, size);
        }
        case "bit": {
            expect('(');
            String field = word(true);
            expect(',');
            int bit = number();
            expect(')');
            return (name, version) -> new BitFlag(name, field, bit);
        }
        case "variable": {
            expect('(');
            String field = word(true);
            int offset = 0;
            tokens.nextToken();
            if (tokens.ttype == '+' || tokens.ttype == '-') {
                offset = tokens.ttype == '-' ? -number() : number();
                tokens.nextToken();
            }
            if (tokens.ttype != ')') {
                throw error("')' expected");
            }
            int length = offset;
            return (name, version) -> new VariableField(name, field, length);
        }
        case "optional": {
            Type item = type();
            return (name, version) -> new OptionalField(name, item.create(name, version));
        }
        case "array": {
            String field = selector();
            Type item = type();
            return (name, version) -> new ArrayedField(name, field, index -> item.create(String.valueOf(index), version));
        }
        case "switch": {
            String field = selector();
            expect('{');
            Map<Integer, Type> cases = new HashMap<>();
            while (tokens.nextToken() != '}') {
                tokens.pushBack();
                List<Integer> values = new ArrayList<>();
                do {
                    values.add(number());
                } while (tokens.nextToken() == ',');
                if (tokens.ttype != ':') {
                    throw error("':' expected");
                }
                Type item = type();
                for (Integer value : values) {
                    cases.put(value, item);
                }
                if (tokens.nextToken() != ';') {
                    tokens.pushBack();
                }
            }
            return (name, version) -> new SwitchCaseItem(name, field, value -> {
                Type item = cases.get(value);
                return item == null ? null : item.create(name, version);
            });
        }
        default:
            return (name, version) -> reference(word, name, version);
        }
    }

    private DataItem reference(String type, String name, Version version) {
        Type defined = types.get(type);
        if (defined != null) {
            return defined.create(name, version);
        }
        for (FieldParser parser : parsers) {
            DataItem item = parser.createField(name, type);
            if (item != null) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown type " + type + " of " + name);
    }

    private String selector() throws IOException {
        expect('(');
        String field = word(true);
        expect(')');
        return field;
    }

    private int size() throws IOException {
        expect('(');
        int size = number();
        expect(')');
        return size;
    }

    private int number() throws IOException {
        String word = word(true);
        try {
            return Integer.decode(word);
        } catch (NumberFormatException e) {
            throw error("number expected");
        }
    }

    private boolean isWord(String word) {
        return tokens.ttype == StreamTokenizer.TT_WORD && word.equals(tokens.sval);
    }

    /**
     * @param next whether to read a token first, or use the current one
     */
    private String word(boolean next) throws IOException {
        if (next) {
            tokens.nextToken();
        }
        if (tokens.ttype != StreamTokenizer.TT_WORD) {
            throw error("name expected");
        }
        return tokens.sval;
    }

    private void expect(char c) throws IOException {
        if (tokens.nextToken() != c) {
            throw error("'" + c + "' expected");
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Format line " + tokens.lineno() + ": " + message + ", found " + tokens);
    }
}
