/*
 * Compares a named attribute with the value held by SearchRefinement, using one of four operator
 * codes that index _operatorStrings in toString.
 */
package com.calnera.search;

public class AttributeRefinement extends SearchRefinement {

    private String  _name       = null;
    public static final int OPERATOR_EQUAL   = 0;
    public static final int OPERATOR_NOT_EQUAL   = 1;
    public static final int OPERATOR_GREATER_THAN = 2;
    public static final int OPERATOR_LESS_THAN    = 3;

    /**
     * Indexed by operator code, so its order must match the OPERATOR_ constants.
     */
    private static final String _operatorStrings[] = { "==", "!=", ">", "<" };

    private int _operator  = 0;

    /**
     * Leaves the operator at OPERATOR_EQUAL.
     */
    public AttributeRefinement (String name, String value) {
        super(value);
        _name      = name;
    }

    public AttributeRefinement(String name, String value, int operator) throws IllegalArgumentException {
        super(value);
        _name      = name;
        // The range check keeps the _operatorStrings lookup in toString in bounds; for example, 4
        // is refused here.
        if( operator<0 || operator>3 ) throw new IllegalArgumentException("Illegal value for operator");
        _operator = operator;
    }

    public String getName() {
        return _name;
    }

    public int getOperator() {
        return _operator;
    }

    public String toString() {
        return  "AttributeRefinement <<" + "\"" + _name + "\" " + _operatorStrings[_operator]
                +" \""+ getValue()+"\">>"; 
    }
}
