package com.obvelor.util.copybook;

import com.obvelor.util.copybook.beans.definition.CopybookDef;
import com.obvelor.util.copybook.beans.definition.ItemDef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Parses COBOL copybook source into a CopybookDef. Each item gets the attributes of the XML copybook
 * definitions: level, name, picture, usage, numeric, signed, occurs, occurs-min, depending-on,
 * redefines, position (1-based) and storage-length (of one occurrence). The first top-level item is
 * the root. Level 66 and 88 entries, VALUE clauses and statements other than data entries are skipped.
 */
class CopybookParser
{
    private static final String END = ".";
    private static final List<String> CLAUSES = Arrays.asList("REDEFINES", "PIC", "PICTURE", "USAGE", "OCCURS", "SIGN",
            "VALUE", "VALUES", "SYNC", "SYNCHRONIZED", "JUST", "JUSTIFIED", "BLANK", "GLOBAL", "EXTERNAL");

    private final int columnStart;
    private final int columnEnd;

    /**
     * @param columnStart 0-based index of the first column read from each line (the indicator column)
     * @param columnEnd index after the last column read from each line
     */
    CopybookParser(int columnStart, int columnEnd)
    {
        this.columnStart = columnStart;
        this.columnEnd = columnEnd;
    }

    CopybookDef parse(String source, String filename)
    {
        CopybookDef copybookDef = new CopybookDef();
        copybookDef.setFilename(filename);

        ItemDef root = null;
        Deque<ItemDef> stack = new ArrayDeque<ItemDef>();
        List<String> statement = new ArrayList<String>();
        for (String token : tokenize(source))
        {
            if (!END.equals(token))
            {
                statement.add(token);
                continue;
            }
            ItemDef item = parseEntry(statement);
            statement.clear();
            if (item == null)
            {
                continue;
            }
            int level = Integer.parseInt(item.getAttribute("level"));
            while (!stack.isEmpty() && (level == 1 || level == 77 || Integer.parseInt(stack.peek().getAttribute("level")) >= level))
            {
                stack.pop();
            }
            if (stack.isEmpty())
            {
                if (root != null)
                {
                    // only the first record of the copybook is its definition
                    break;
                }
                root = item;
            }
            else
            {
                ItemDef parent = stack.peek();
                if (!item.hasAttribute("usage") && parent.hasAttribute("usage"))
                {
                    item.setAttribute("usage", parent.getAttribute("usage"));
                }
                parent.addChild(item);
            }
            item.setCopybookOwner(root);
            stack.push(item);
        }

        if (root != null)
        {
            layout(root, 1);
            copybookDef.setRootNode(root);
        }
        return copybookDef;
    }

    /**
     * Splits the code part of the source lines into words and literals; END marks the end of each
     * statement.
     */
    private List<String> tokenize(String source)
    {
        StringBuilder code = new StringBuilder();
        for (String line : source.split("\r\n|\r|\n"))
        {
            String text = line.substring(Math.min(columnStart, line.length()), Math.min(Math.max(columnEnd, columnStart), line.length()));
            String trimmed = text.trim();
            if (trimmed.startsWith("*") || trimmed.startsWith("/"))
            {
                continue;
            }
            if (text.startsWith("-"))
            {
                // continuation: a continued literal goes on after its opening quote, a word without a break
                trimmed = trimmed.substring(1).trim();
                if (trimmed.startsWith("'") || trimmed.startsWith("\""))
                {
                    code.append(trimmed.substring(1));
                }
                else
                {
                    code.setLength(code.toString().replaceAll("\\s+$", "").length());
                    code.append(trimmed);
                }
                continue;
            }
            code.append(' ').append(text);
        }

        List<String> tokens = new ArrayList<String>();
        int i = 0;
        int len = code.length();
        while (i < len)
        {
            char c = code.charAt(i);
            if (Character.isWhitespace(c) || c == ',' || c == ';')
            {
                i++;
                continue;
            }
            int start = i;
            if (c == '.' && (i + 1 == len || Character.isWhitespace(code.charAt(i + 1))))
            {
                tokens.add(END);
                i++;
                continue;
            }
            while (i < len && !Character.isWhitespace(code.charAt(i)))
            {
                char q = code.charAt(i++);
                if (q == '\'' || q == '"')
                {
                    // a literal runs to its closing quote, spaces included
                    while (i < len && code.charAt(i) != q)
                    {
                        i++;
                    }
                    i++;
                }
            }
            String token = code.substring(start, Math.min(i, len));
            boolean end = token.endsWith(".");
            token = token.replaceAll("[.,;]+$", "");
            if (!token.isEmpty())
            {
                tokens.add(token);
            }
            if (end)
            {
                tokens.add(END);
            }
        }
        return tokens;
    }

    /**
     * @return the item of a data description entry, or null for other statements and levels 66/88
     */
    private ItemDef parseEntry(List<String> tokens)
    {
        int i = 0;
        // statements without a period (EJECT, SKIP1, ...) run into the next entry
        while (i < tokens.size() && !tokens.get(i).matches("\\d{1,2}"))
        {
            i++;
        }
        if (i >= tokens.size())
        {
            return null;
        }
        int level = Integer.parseInt(tokens.get(i++));
        if (level < 1 || (level > 49 && level != 77))
        {
            return null;
        }

        ItemDef item = new ItemDef();
        item.setAttribute("level", String.format("%02d", level));
        String name = "FILLER";
        if (i < tokens.size() && !CLAUSES.contains(tokens.get(i).toUpperCase()) && usage(tokens.get(i)) == null)
        {
            name = tokens.get(i++);
        }
        item.setAttribute("name", name);

        while (i < tokens.size())
        {
            String word = tokens.get(i++).toUpperCase();
            if ("REDEFINES".equals(word) && i < tokens.size())
            {
                item.setAttribute("redefines", tokens.get(i++));
            }
            else if ("PIC".equals(word) || "PICTURE".equals(word))
            {
                i = skip(tokens, i, "IS");
                if (i < tokens.size())
                {
                    item.setAttribute("picture", tokens.get(i++).toUpperCase());
                }
            }
            else if (usage(word) != null)
            {
                item.setAttribute("usage", usage(word));
            }
            else if ("OCCURS".equals(word) && i < tokens.size())
            {
                String occurs = tokens.get(i++);
                if (i + 1 < tokens.size() && "TO".equalsIgnoreCase(tokens.get(i)))
                {
                    item.setAttribute("occurs-min", occurs);
                    occurs = tokens.get(i + 1);
                    i += 2;
                }
                item.setAttribute("occurs", occurs);
                i = skip(tokens, i, "TIMES");
                if (i < tokens.size() && "DEPENDING".equalsIgnoreCase(tokens.get(i)))
                {
                    i = skip(tokens, i + 1, "ON");
                    if (i < tokens.size())
                    {
                        item.setAttribute("depending-on", tokens.get(i++));
                    }
                }
            }
            else if ("SEPARATE".equals(word))
            {
                item.setAttribute("sign-separate", "true");
            }
            else if ("VALUE".equals(word) || "VALUES".equals(word))
            {
                while (i < tokens.size() && !CLAUSES.contains(tokens.get(i).toUpperCase()) && usage(tokens.get(i)) == null)
                {
                    i++;
                }
            }
        }
        return item;
    }

    private static int skip(List<String> tokens, int i, String optionalWord)
    {
        return i < tokens.size() && optionalWord.equalsIgnoreCase(tokens.get(i)) ? i + 1 : i;
    }

    /**
     * @return the usage a word names, as written in copybook definitions, or null
     */
    private static String usage(String word)
    {
        String w = word.toUpperCase().replace("COMPUTATIONAL", "COMP");
        if (w.equals("COMP") || w.equals("COMP-4") || w.equals("BINARY") || w.equals("INDEX") || w.equals("POINTER"))
        {
            return "computational";
        }
        if (w.equals("PACKED-DECIMAL"))
        {
            return "computational-3";
        }
        if (w.matches("COMP-[1235]"))
        {
            return "computational-" + w.substring(5);
        }
        return w.equals("DISPLAY") ? "display" : null;
    }

    /**
     * Sets numeric and signed on an elementary item and works out the storage length of one occurrence.
     */
    private static int elementaryLength(ItemDef item)
    {
        StringBuilder expanded = new StringBuilder();
        String usage = item.getAttribute("usage");
        String pic = StringUtils.defaultString(item.getAttribute("picture"));
        for (int i = 0; i < pic.length(); i++)
        {
            char c = pic.charAt(i);
            int count = 1;
            if (i + 1 < pic.length() && pic.charAt(i + 1) == '(')
            {
                int close = pic.indexOf(')', i);
                count = Integer.parseInt(pic.substring(i + 2, close).trim());
                i = close;
            }
            for (int n = 0; n < count; n++)
            {
                expanded.append(c);
            }
        }
        String e = expanded.toString();
        int digits = e.replaceAll("[^9]", "").length();
        boolean numeric = e.matches("S?[9VP]+") && digits > 0;
        boolean signed = e.startsWith("S");

        int length;
        if ("computational-1".equals(usage) || "computational-2".equals(usage))
        {
            numeric = true;
            signed = true;
            length = "computational-1".equals(usage) ? 4 : 8;
        }
        else if ("computational-3".equals(usage))
        {
            length = digits / 2 + 1;
        }
        else if (usage != null && usage.startsWith("computational"))
        {
            length = e.isEmpty() ? 4 : digits <= 4 ? 2 : digits <= 9 ? 4 : 8;
        }
        else
        {
            length = e.replaceAll("[SVP]", "").length() + (signed && item.hasAttribute("sign-separate") ? 1 : 0);
        }

        if (numeric)
        {
            item.setAttribute("numeric", "true");
        }
        if (signed)
        {
            item.setAttribute("signed", "true");
        }
        return length;
    }

    /**
     * Places an item and its children from the given position.
     *
     * @return the storage length of one occurrence of the item
     */
    private static int layout(ItemDef item, int position)
    {
        item.setAttribute("position", String.valueOf(position));
        if (!item.isGrouping())
        {
            int length = elementaryLength(item);
            item.setAttribute("storage-length", String.valueOf(length));
            return length;
        }
        int offset = position;
        int end = position;
        List<ItemDef> placed = new ArrayList<ItemDef>();
        for (ItemDef child : item.getChildren())
        {
            int start = offset;
            if (child.hasAttribute("redefines"))
            {
                for (ItemDef sibling : placed)
                {
                    if (sibling.getName().equalsIgnoreCase(child.getAttribute("redefines")))
                    {
                        start = Integer.parseInt(sibling.getAttribute("position"));
                    }
                }
            }
            int childEnd = start + layout(child, start) * child.getOccurs();
            if (!child.hasAttribute("redefines"))
            {
                offset = childEnd;
            }
            end = Math.max(end, childEnd);
            placed.add(child);
        }
        item.setAttribute("storage-length", String.valueOf(end - position));
        return end - position;
    }
}
