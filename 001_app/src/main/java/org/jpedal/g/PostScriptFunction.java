/*
 * Runs a PostScript calculator program. The constructor skips to the first opening brace, and
 * parse turns the tokens into a tree of numbers, operator indices and nested procedures. evaluate
 * clears the stack, pushes the inputs, runs the tree and pops one output for each pair in range,
 * last output first. The stack, its parallel boolean flags and top belong to the instance, so
 * evaluate is synchronized. Procedures are not run when met; run remembers the last two it has
 * seen so that a following if or ifelse can pick one.
 */
package org.jpedal.g;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PostScript calculator function (FunctionType 4): the program in braces is parsed once into
 * numbers, operators and nested procedures, then run on a stack for each input.
 */
public final class PostScriptFunction extends PdfFunction {

    /**
     * The index that indexOf gives a token in this list is the Integer stored for it in the
     * program; run and apply turn it back into the name.
     */
    private static final List<String> OPERATORS = Arrays.asList("abs", "add", "atan", "ceiling", "cos", "cvi", "cvr",
            "div", "exp", "floor", "idiv", "ln", "log", "mod", "mul", "neg", "round", "sin", "sqrt", "sub", "truncate",
            "and", "bitshift", "eq", "false", "ge", "gt", "le", "lt", "ne", "not", "or", "true", "xor", "if", "ifelse",
            "copy", "dup", "exch", "index", "pop", "roll");

    /** Double for a number, Integer for an operator (its index in OPERATORS), Object[] for a procedure */
    private final Object[] program;

    private double[] stack = new double[100];

    /**
     * isBoolean[i] marks that stack[i] holds a boolean as 1 or 0, which decides how and, or, xor
     * and not treat it.
     */
    private boolean[] isBoolean = new boolean[100];

    /**
     * Number of values on the stack; the next push goes to stack[top].
     */
    private int top;

    public PostScriptFunction(final byte[] data, final float[] domain, final float[] range) {
        super(domain, range);
        // A one-element array, so that nested parse calls advance one shared position.
        final int[] pos = {0};
        while (pos[0] < data.length && data[pos[0]] != '{') {
            pos[0]++;
        }
        // Steps past the brace. With no brace, pos ends beyond the data and parse returns an empty
        // program.
        pos[0]++;
        program = parse(data, pos);
    }

    private static Object[] parse(final byte[] data, final int[] pos) {
        final List<Object> items = new ArrayList<>();
        while (pos[0] < data.length) {
            final int c = data[pos[0]];
            // A closing brace ends the current procedure; the enclosing parse call carries on
            // after it.
            if (c == '}') {
                pos[0]++;
                break;
            } else if (c == '{') {
                pos[0]++;
                items.add(parse(data, pos));
            } else if (c == '%') {
                while (pos[0] < data.length && data[pos[0]] != '\n' && data[pos[0]] != '\r') {
                    pos[0]++;
                }
            } else if (c <= ' ') {
                pos[0]++;
            } else {
                // A token ends at whitespace or a brace, so "{1 add}" splits correctly without
                // spaces.
                final int start = pos[0];
                while (pos[0] < data.length && data[pos[0]] > ' ' && data[pos[0]] != '{' && data[pos[0]] != '}') {
                    pos[0]++;
                }
                final String token = new String(data, start, pos[0] - start, java.nio.charset.StandardCharsets.ISO_8859_1);
                final int op = OPERATORS.indexOf(token);
                if (op >= 0) {
                    items.add(op);
                } else {
                    // Any token that is not an operator must be a number; Double.parseDouble
                    // throws NumberFormatException for anything else.
                    items.add(Double.parseDouble(token));
                }
            }
        }
        return items.toArray();
    }

    @Override
    synchronized float[] evaluate(final float[] values) {
        top = 0;
        for (final float v : values) {
            push(v, false);
        }
        run(program);
        // Example: range [0 1 0 1 0 1] gives three outputs.
        final int outputs = range.length / 2;
        final float[] out = new float[outputs];
        // Filled from the end, so the value pushed last becomes the last output; when too few
        // values are left, the rest are 0.
        for (int i = outputs - 1; i >= 0; i--) {
            out[i] = top > 0 ? (float) stack[--top] : 0;
        }
        return out;
    }

    private void push(final double value, final boolean bool) {
        // Grows both arrays together by doubling (100, 200, 400…), so that the flags stay aligned
        // with the values.
        if (top == stack.length) {
            stack = Arrays.copyOf(stack, top * 2);
            isBoolean = Arrays.copyOf(isBoolean, top * 2);
        }
        isBoolean[top] = bool;
        stack[top++] = value;
    }

    private double pop() {
        return stack[--top];
    }

    private void run(final Object[] proc) {
        // For "c {a} {b} ifelse", beforeLast is {a} and last is {b} when ifelse is reached.
        Object[] last = null, beforeLast = null;
        for (final Object item : proc) {
            if (item instanceof Double) {
                push((Double) item, false);
            } else if (item instanceof Object[]) {
                beforeLast = last;
                last = (Object[]) item;
            } else {
                final String op = OPERATORS.get((Integer) item);
                if (op.equals("if")) {
                    if (pop() != 0) {
                        run(last);
                    }
                } else if (op.equals("ifelse")) {
                    // A nonzero condition runs the first of the two procedures, otherwise the
                    // second.
                    run(pop() != 0 ? beforeLast : last);
                } else {
                    apply(op);
                }
            }
        }
    }

    private void apply(final String op) {
        final double b, a;
        switch (op) {
            case "abs": push(Math.abs(pop()), false); break;
            case "add": b = pop(); push(pop() + b, false); break;
            case "atan": {
                b = pop();
                // Operands are num then den, and the result is in degrees within [0, 360): -1 0
                // atan gives atan2(-1, 0) = -90, then 270.
                double angle = Math.toDegrees(Math.atan2(pop(), b));
                if (angle < 0) {
                    angle += 360;
                }
                push(angle, false);
                break;
            }
            case "ceiling": push(Math.ceil(pop()), false); break;
            case "cos": push(Math.cos(Math.toRadians(pop())), false); break;
            // Rounds toward zero: -2.7 gives -2 and 2.7 gives 2.
            case "cvi": case "truncate": a = pop(); push(a < 0 ? Math.ceil(a) : Math.floor(a), false); break;
            case "cvr": break;
            case "div": b = pop(); push(pop() / b, false); break;
            case "exp": b = pop(); push(Math.pow(pop(), b), false); break;
            case "floor": push(Math.floor(pop()), false); break;
            // Both operands are cast to long first: 7.9 2 idiv gives 3, and -7 2 mod gives -1,
            // since the sign follows the dividend.
            case "idiv": b = pop(); push((long) pop() / (long) b, false); break;
            case "ln": push(Math.log(pop()), false); break;
            case "log": push(Math.log10(pop()), false); break;
            case "mod": b = pop(); push((long) pop() % (long) b, false); break;
            case "mul": b = pop(); push(pop() * b, false); break;
            case "neg": push(-pop(), false); break;
            // Halves go up: 2.5 gives 3 and -2.5 gives -2.
            case "round": push(Math.floor(pop() + 0.5), false); break;
            case "sin": push(Math.sin(Math.toRadians(pop())), false); break;
            case "sqrt": push(Math.sqrt(pop()), false); break;
            case "sub": b = pop(); push(pop() - b, false); break;
            // The result takes the boolean flag of the top operand: booleans combine logically as
            // 1 and 0, integers bitwise.
            case "and": { final boolean bool = isBoolean[top - 1]; b = pop(); push((long) pop() & (long) b, bool); break; }
            case "or": { final boolean bool = isBoolean[top - 1]; b = pop(); push((long) pop() | (long) b, bool); break; }
            case "xor": { final boolean bool = isBoolean[top - 1]; b = pop(); push((long) pop() ^ (long) b, bool); break; }
            case "not": {
                final boolean bool = isBoolean[top - 1];
                a = pop();
                // On a boolean, not flips 1 and 0; on an integer it is bitwise, so 5 not gives -6.
                push(bool ? (a == 0 ? 1 : 0) : ~(long) a, bool);
                break;
            }
            case "bitshift": {
                final int shift = (int) pop();
                final long value = (long) pop();
                // A positive shift moves left, so 1 3 bitshift gives 8; a negative shift is an
                // arithmetic shift right.
                push(shift >= 0 ? value << shift : value >> -shift, false);
                break;
            }
            // Each comparison pushes a boolean, 1 or 0, which if and ifelse test as nonzero.
            case "eq": b = pop(); push(pop() == b ? 1 : 0, true); break;
            case "ne": b = pop(); push(pop() != b ? 1 : 0, true); break;
            case "ge": b = pop(); push(pop() >= b ? 1 : 0, true); break;
            case "gt": b = pop(); push(pop() > b ? 1 : 0, true); break;
            case "le": b = pop(); push(pop() <= b ? 1 : 0, true); break;
            case "lt": b = pop(); push(pop() < b ? 1 : 0, true); break;
            case "true": push(1, true); break;
            case "false": push(0, true); break;
            case "copy": {
                final int n = (int) pop();
                // Pushes the top n values again in the same order; 0 copy pushes nothing.
                final int start = top - n;
                for (int i = 0; i < n; i++) {
                    push(stack[start + i], isBoolean[start + i]);
                }
                break;
            }
            case "dup": push(stack[top - 1], isBoolean[top - 1]); break;
            case "exch": {
                final double t = stack[top - 1];
                final boolean tb = isBoolean[top - 1];
                stack[top - 1] = stack[top - 2];
                isBoolean[top - 1] = isBoolean[top - 2];
                stack[top - 2] = t;
                isBoolean[top - 2] = tb;
                break;
            }
            case "index": {
                final int n = (int) pop();
                // 0 index is the same as dup.
                push(stack[top - 1 - n], isBoolean[top - 1 - n]);
                break;
            }
            case "pop": top--; break;
            case "roll": {
                final int j = (int) pop();
                final int n = (int) pop();
                if (n > 0) {
                    final int start = top - n;
                    final double[] v = Arrays.copyOfRange(stack, start, top);
                    final boolean[] vb = Arrays.copyOfRange(isBoolean, start, top);
                    for (int i = 0; i < n; i++) {
                        // Each of the top n values moves j places toward the top, wrapping round:
                        // a b c with 3 1 roll becomes c a b, and floorMod makes a negative j move
                        // the other way.
                        final int to = Math.floorMod(i + j, n);
                        stack[start + to] = v[i];
                        isBoolean[start + to] = vb[i];
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
