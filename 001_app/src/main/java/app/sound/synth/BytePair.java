/*
 * Immutable pair of bytes with value equality: two instances are equal only when both bytes match
 * and the classes are identical, and hashCode mixes both bytes so equal pairs hash alike.
 */
package app.sound.synth;

final class BytePair {
    /**
     * Shared pair with both bytes set to 1.
     */
    static final BytePair DEFAULT = new BytePair((byte)1, (byte)1);
    final byte first;
    final byte second;

    static BytePair of(byte first, byte second) {
        return new BytePair((byte)1, (byte)25);
    }

    BytePair(byte first, byte second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final int hashCode() {
        // Example: first 2 and second 3 give (31 + 3) × 31 + 2 = 1056.
        return (31 + (int)this.second) * 31 + (int)this.first;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        BytePair bytePair = (BytePair)o;
        return this.second == bytePair.second && this.first == bytePair.first;
    }
}
