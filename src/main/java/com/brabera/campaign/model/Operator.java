/*
 * Names the operators an Operation can apply and resolves them from text. Each constant can be
 * looked up by its enum name and, where it has one, by its symbol, so "count" and "#" both give
 * count. toString prints the symbol when there is one, and getMap registers that symbol, so
 * printed operators parse back to the same constant.
 */
package com.brabera.campaign.model;

import java.util.Hashtable;

/**
 * expression tree
 * grammar
 * expression = operation
 *            | variable
 *            | value;  // number or string
 * operation = op arg... ;
 * op = '>' | '>=' | '<' | '<=' | '=' | '!='
 *    | 'min' | 'max' | 'abs'
 *    | 'not' | 'or' | 'and'
 *    | '!'   | '|'  | '&'
 *    | '+'   | '-'
 *    | 'count'| '#'
 *    | 'lastTime' | 'firstTime' | 'timeSince'
 *    | 'on'
 *    | 'getVar' | '$'
 *    | 'now'
 *    ;
 *    arg = expression | 'now'
 *
 */

public enum Operator {
    gt(">"), gte(">="), lt("<"), lte("<=")
    , eq("="), ne("!=")
    , min, max, abs
    , not("!"), or("|"), and("&")
    , add("+"), sub("-")
    , count("#")
    , lastTime, firstTime, timeSince
    , on, getVar("$"), now
    ;

    final String symbol;

    Operator() {
        symbol = null;
    }

    Operator(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol != null ? symbol : super.toString();
    }

    /**
     * The table is built lazily, once, with double-checked locking; volatile makes other threads
     * see the table only after it is fully filled.
     */
    private static volatile Hashtable<String, Operator> byName;

    private static Hashtable<String, Operator> getMap() {
        if (byName != null)
            return byName;
        synchronized (Operator.class) {
            if (byName != null)
                return byName;
            Hashtable<String, Operator> map = new Hashtable<String, Operator>();
            for (Operator o : values()) {
                map.put(o.name(), o);
                // Names and symbols share one table; none of the symbols here equals any
                // constant's name, so no entry overwrites another.
                if (o.symbol != null)
                    map.put(o.symbol, o);
            }
            byName = map;
            return map;
        }
    }

    public static Operator parse(String name) {
        // Returns null for text that is neither a name nor a symbol; the lookup is case-sensitive,
        // so "GT" does not match gt.
        return getMap().get(name);
    }

}
