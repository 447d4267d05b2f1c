package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An expression: terms joined by operators. Multiplication and division bind before addition and
 * subtraction. The OR operator ("|") separates alternatives: the first alternative whose terms are
 * all visible is the one used (the last one when none is).
 */
final class ExpressionTerm extends Term
{
    private final List<Operator> operators = new ArrayList<Operator>();
    private final List<Term> terms = new ArrayList<Term>();

    ExpressionTerm(Term parent)
    {
        super(parent);
    }

    /**
     * @param op the operator joining the term to the ones before (null for the first term)
     * @param term the term
     */
    void addTerm(Operator op, Term term)
    {
        operators.add(op);
        terms.add(term);
    }

    /** The alternatives: runs of term indexes between OR operators. */
    private List<int[]> getAlternatives()
    {
        List<int[]> result = new ArrayList<int[]>();
        int start = 0;
        for (int i = 1; i < terms.size(); i++)
        {
            if (operators.get(i) == Operator.OR)
            {
                result.add(new int[] { start, i });
                start = i;
            }
        }
        result.add(new int[] { start, terms.size() });
        return result;
    }

    private boolean isVisible(ContainerInfo containerInfo, int[] alternative)
    {
        for (int i = alternative[0]; i < alternative[1]; i++)
        {
            if (!terms.get(i).isVisible(containerInfo))
            {
                return false;
            }
        }
        return true;
    }

    private int[] chooseAlternative(ContainerInfo containerInfo)
    {
        List<int[]> alternatives = getAlternatives();
        if (alternatives.size() > 1)
        {
            for (int[] alternative : alternatives)
            {
                if (isVisible(containerInfo, alternative))
                {
                    return alternative;
                }
            }
        }
        return alternatives.get(alternatives.size() - 1);
    }

    @Override
    void gatherDependentNames(ContainerInfo containerInfo, Set<String> names)
    {
        int[] alternative = chooseAlternative(containerInfo);
        for (int i = alternative[0]; i < alternative[1]; i++)
        {
            terms.get(i).gatherDependentNames(containerInfo, names);
        }
    }

    @Override
    boolean isVisible(ContainerInfo containerInfo)
    {
        for (int[] alternative : getAlternatives())
        {
            if (isVisible(containerInfo, alternative))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    void renameComponentReference(String oldName, String newName)
    {
        for (Term term : terms)
        {
            term.renameComponentReference(oldName, newName);
        }
    }

    @Override
    double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles)
    {
        int[] alternative = chooseAlternative(containerInfo);
        double sum = 0.0;
        Operator additive = Operator.ADDITION;
        double product = terms.get(alternative[0]).evaluate(containerInfo, rectangles);
        for (int i = alternative[0] + 1; i < alternative[1]; i++)
        {
            Operator op = operators.get(i);
            double value = terms.get(i).evaluate(containerInfo, rectangles);
            if (op.isMultiplicative())
            {
                product = op.apply(product, value);
            }
            else
            {
                sum = additive.apply(sum, product);
                additive = op;
                product = value;
            }
        }
        return additive.apply(sum, product);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append('(');
        for (int i = 0; i < terms.size(); i++)
        {
            if (i > 0)
            {
                builder.append(' ').append(operators.get(i)).append(' ');
            }
            else if (operators.get(i) != null)
            {
                builder.append(operators.get(i)).append(' ');
            }
            builder.append(terms.get(i));
        }
        builder.append(')');
        return builder.toString();
    }
}
