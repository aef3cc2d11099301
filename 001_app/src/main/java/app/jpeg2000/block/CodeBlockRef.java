package app.jpeg2000.block;

/**
 * Reference to a code block with the pass count and the length of its new segment
 */
final class CodeBlockRef {

    /**
     * There is no constructor. Callers assign block, passCount and length directly.
     */
    public CodeBlock block;
    public byte passCount;
    public int length;
}
