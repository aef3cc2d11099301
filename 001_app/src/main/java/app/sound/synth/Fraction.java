/*
 * Holds a fraction in lowest terms: reduce divides numerator and denominator by their greatest
 * common divisor from Euclid's algorithm, and equality and hashing compare both parts, so equal
 * reduced values match.
 */
package app.sound.synth;

final class Fraction {
    final long numerator;
    final long denominator;

    private Fraction(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public final int hashCode() {
        int n = 31 + (int)(this.denominator ^ this.denominator >>> 32);
        return n * 31 + (int)(this.numerator ^ this.numerator >>> 32);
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
        Fraction fraction = (Fraction)o;
        return this.denominator == fraction.denominator && this.numerator == fraction.numerator;
    }

    /**
     * Example: reduce(6, 4) finds gcd 2 and gives 3/2, and reduce(0, 5) gives 0/1. With both
     * inputs zero the gcd is 0 and the division throws ArithmeticException.
     */
    static Fraction reduce(long n, long d) {
        long g = Fraction.gcd(n, d);
        return new Fraction(n / g, d / g);
    }

    private static long gcd(long a, long b) {
        // Example: gcd(6, 4) steps (6, 4) → (4, 2) → (2, 0) and returns 2.
        while (b != 0L) {
            long temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }
}
