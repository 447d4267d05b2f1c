package com.obvelor.util.swing.layouts;

/**
 * The binary operators of the constraint expressions. OR ("|") is not arithmetic: of the
 * alternatives it separates, the first whose components are visible is used (see ExpressionTerm).
 */
enum Operator
{
    ADDITION("+"),
    SUBTRACTION("-"),
    MULTIPLICATION("*"),
    DIVISION("/"),
    OR("|");

    private final String symbol;

    Operator(String symbol)
    {
        this.symbol = symbol;
    }

    /** whether the operator binds before addition and subtraction */
    boolean isMultiplicative()
    {
        return this == MULTIPLICATION || this == DIVISION;
    }

    double apply(double left, double right)
    {
        switch (this)
        {
        case ADDITION:
            return left + right;
        case SUBTRACTION:
            return left - right;
        case MULTIPLICATION:
            return left * right;
        case DIVISION:
            return left / right;
        default:
            throw new IllegalStateException("Not an arithmetic operator: " + symbol);
        }
    }

    @Override
    public String toString()
    {
        return symbol;
    }
}
