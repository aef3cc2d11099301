package app.jpeg2000.block;

/**
 * Reference to a code block with a type and an index
 */
final class CodeBlockRef {

    /**
     * There is no constructor. Callers assign block, type and index directly.
     */
    public CodeBlock block;
    public byte type;
    public int index;
}
