/*
 * Evaluates integer arithmetic given as text and hands conditions to Parser. drawExp formats and
 * trims the text with CUtil and splits it into tokens. shunting turns the infix tokens into
 * postfix order, using precedence and associativity from OP, and calculate works out the postfix
 * result on a stack of strings with int arithmetic. drawCon formats and splits the text the same
 * way, marks comparison groups with braces through toBigBracket, and returns what Parser.conclude
 * decides.
 */
package nj.comm.sql;

import java.util.Stack;

import org.apache.log4j.Logger;

public class Expression {

    private static Logger log = Logger.getLogger(Expression.class.getName());

    /**
     * Each row holds the operator symbol, its precedence rank and its associativity. Ranks are
     * compared as strings with compareTo, which orders them correctly only while they stay single
     * digits.
     */
    public static String[][] OP = {

            { "+", "1", "LR", "2" },
            { "-", "1", "LR", "2" },
            { "*", "2", "LR", "2" },
            { "/", "2", "LR", "2" },
            { "%", "2", "LR", "2" },
    };

    /**
     * Values go straight to the output, and operators wait on the stack. "(" is discarded when its
     * ")" arrives, and a token starting with a letter is treated as a function and is written out
     * after its closing parenthesis. Since parentheses and commas never reach the output, an array
     * of src.length is big enough. For example, ( 2 + 3 ) * 4 gives 2 3 + 4 *.
     */
    public static String[] shunting(String[] src) {

        String[] obj = new String[src.length];
        int index = 0;
        Stack<String> stack = new Stack<String>();

        for (int i = 0; i < src.length; i++) {

            String s = src[i];
            if (isValue(s)) {
                obj[index++] = s;
            } else if (isFunction(s)) {
                stack.push(s);
            } else if (",".equals(s)) {
                // A comma writes out the pending operators of the current argument, back to the
                // function's "(".
                while (!"(".equals(stack.peek())) {
                    obj[index++] = stack.pop();
                }
            } else if (isOperate(s)) {
                int p = getOperate(s);
                while (!stack.empty() && isOperate(stack.peek())) {
                    int p1 = getOperate(stack.peek());
                    // For left-associative operators, the stack top is popped on equal precedence
                    // too, so 8 - 3 - 2 becomes 8 3 - 2 -, which is 3.
                    if ("LR".equals(OP[p][2]) && OP[p][1].compareTo(OP[p1][1]) <= 0) {
                        obj[index++] = stack.pop();
                    } else if ("RL".equals(OP[p][2]) && OP[p][1].compareTo(OP[p1][1]) < 0) {
                        obj[index++] = stack.pop();
                    } else {
                        break;
                    }
                }
                stack.push(s);
            } else if ("(".equals(s)) {
                stack.push(s);

            } else if (")".equals(s)) {
                while (!"(".equals(stack.peek())) {
                    obj[index++] = stack.pop();
                }
                stack.pop();
                if (!stack.empty() && isFunction(stack.peek())) {
                    obj[index++] = stack.pop();
                }
            }
        }
        while (!stack.isEmpty()) {
            obj[index++] = stack.pop();
        }

        String[] ret = new String[index];
        for (int i = 0; i < index; i++) {
            ret[i] = obj[i];
        }

        return ret;
    }

    public static boolean isValue(String s) {

        // Tokens must be non-empty. A minus followed by a digit counts as a value, which is why -3
        // from strongSplit is checked here before isOperate.
        if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
            return true;
        } else if (s.length() >= 2 && s.charAt(0) == '-' && s.charAt(1) >= '0' && s.charAt(1) <= '9') {
            return true;
        }
        return false;
    }

    public static boolean isFunction(String s) {

        if (s.charAt(0) >= 'a' && s.charAt(0) <= 'z' || s.charAt(0) >= 'A' && s.charAt(0) <= 'Z') {
            return true;
        }
        return false;
    }

    public static boolean isOperate(String s) {

        // The length check stops multi-character substrings such as "+-", and the empty string,
        // from counting as operators.
        if ("+-*/%".contains(s) && s.length() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 if s is not in OP; shunting calls this only after isOperate, so it always finds a
     * row.
     */
    public static int getOperate(String s) {

        int index = -1;
        for (int i = 0; i < OP.length; i++) {
            if (OP[i][0].equals(s)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static String calculate(String expression) {

        // For example, "(1+2)*3" is formatted to "( 1 + 2 )  * 3", split into tokens, put in
        // postfix order as 1 2 + 3 *, and evaluated to "9".
        String[] obj = shunting(CUtil.strongSplit(expression));
        Stack<String> stack = new Stack<String>();

        for (int i = 0; i < obj.length; i++) {
            String s = obj[i];

            if (isValue(s)) {
                stack.push(s);
            } else if (isOperate(s)) {
                String s1 = null;
                String s2 = null;

                switch (s) {
                case "+":
                    // The right operand is popped first so that -, / and % keep their operand
                    // order. Integer.parseInt and int arithmetic give 7 / 2 = 3 and -7 % 3 = -1.
                    s2 = stack.pop();
                    s1 = stack.pop();
                    stack.push((Integer.parseInt(s1) + Integer.parseInt(s2)) + "");
                    break;
                case "-":
                    s2 = stack.pop();
                    s1 = stack.pop();
                    stack.push((Integer.parseInt(s1) - Integer.parseInt(s2)) + "");
                    break;
                case "*":
                    s2 = stack.pop();
                    s1 = stack.pop();
                    stack.push((Integer.parseInt(s1) * Integer.parseInt(s2)) + "");
                    break;
                case "/":
                    s2 = stack.pop();
                    s1 = stack.pop();
                    stack.push((Integer.parseInt(s1) / Integer.parseInt(s2)) + "");
                    break;
                case "%":
                    s2 = stack.pop();
                    s1 = stack.pop();
                    stack.push((Integer.parseInt(s1) % Integer.parseInt(s2)) + "");
                    break;
                }
            }
        }
        return stack.peek();
    }

    public static String drawExp(String exp) {
        String exp2 = CUtil.strongTrim(CUtil.strongFormat(exp));
        String ret = calculate(exp2);
        log.debug("[" + exp2 + "] = " + ret);
        return ret;
    }

    /**
     * No postfix step here: the token list with braces goes straight to Parser.conclude, and its
     * result is returned.
     */
    public static boolean drawCon(String exp) throws Exception {
        String exp2 = CUtil.strongTrim(CUtil.strongFormat(exp));
        String[] ff = CUtil.toBigBracket(CUtil.strongSplit(exp2));
        boolean ret = Parser.conclude(ff);
        log.debug("【論理式結果: " + ret + "】");
        return ret;
    }
}
