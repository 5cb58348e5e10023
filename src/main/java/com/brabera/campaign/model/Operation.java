/*
 * Turns bracketed prefix text such as "(> (# SESSION_START) 3)" into a tree and back again. parse
 * collapses whitespace, and then parseOperation strips the outer brackets and cuts the inside at
 * top-level spaces. It takes the first token as the Operator and makes each other token a nested
 * Operation, a Long or a String. toString prints the same bracketed form.
 */
package com.brabera.campaign.model;

import java.io.Serializable;
import java.util.Vector;

public class Operation implements Serializable {
	private static final long serialVersionUID = 1L;
    
    public Operator op;
    public Object[] v;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(32);
        sb.append('(').append(op);
        for (Object arg : v) {
            sb.append(' ').append(arg);
        }
        sb.append(')');
        return sb.toString();
    }

    public static Operation parse(String expr) {
        // Runs of whitespace, newlines included, become one space, so split only ever has to treat
        // a single space as the separator.
        return parseOperation(expr.replaceAll("\\s+", " ").trim());
    }

    static Operation parseOperation(String expr) {
        if (!expr.startsWith("(")) {
            throw new OperandException("Missing (");
        }
        if (!expr.endsWith(")")) {
            throw new OperandException("Missing )");
        }
        Vector<String> operands = split(expr.substring(1,expr.length() - 1).trim());
        if (operands.size() < 1) {
            throw new OperandException("Missing operation");
        }
        Operation operation = new Operation();
        operation.op = Operator.parse(operands.get(0));
        operation.v = new Object[operands.size()-1];
        for (int i = 1; i < operands.size(); i++) {
            operation.v[i-1] = parse1(operands.get(i));
        }
        return operation;
    }


    static Object parse1(String arg) {//  ('(' operation ')') | number | operand;
        // A token that starts with a digit or '-' becomes a Long, so "-5" gives -5L; any other
        // token, such as "HAS_PIN", stays a String.
        char first = arg.charAt(0);
        if (first == '(') {
            return parseOperation(arg);
        } else if (Character.isDigit(first) || first == '-') {
            return Long.parseLong(arg);
        }
        return arg;// var or operand
    }

    // splits on spaces that are not inside brackets
    static Vector<String> split(String expr) {
        // level is the bracket depth, so a space inside nested brackets stays in its token; for
        // example "> (# BEAM) 3" yields ">", "(# BEAM)" and "3".
        int level = 0, start = 0, end = 0;
        Vector<String> vector = new Vector<>();
        for (char ch : expr.toCharArray()) {
            switch (ch) {
                case ' ':
                    if (start < end && level == 0) {
                        vector.add(expr.substring(start, end));
                        start = end+1;
                    }
                    break;
                case '(':
                    level++;
                    break;
                case ')':
                    level--;
                    break;
                default:
                    break;
            }
            end++;
        }
        if (start < end) {
            // Balance is checked only at the end, and level holds the surplus, so "(a" leaves
            // level 1 and reports one missing ')'.
            if (level != 0) {
                throw new OperandException("Missing " + Math.abs(level)
                        + " '" + (level > 0 ? ")" : "(") + "' brackets\n'"+ expr +"'");
            }
            vector.add(expr.substring(start, end));
        }
        return vector;
    }
}
