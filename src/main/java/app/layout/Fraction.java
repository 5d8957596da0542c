/*
 * Immutable numerator and denominator pair, stored as given without reducing, with ZERO as 0/1 and
 * ONE as 1/1.
 */
package app.layout;

public final class Fraction {

    private final int numerator;
    private final int denominator;

    public static final Fraction ZERO = new Fraction(0,1);
    public static final Fraction ONE = new Fraction(1,1);

    public Fraction(int numerator, int denominator)
    {
      this.numerator = numerator;
      this.denominator = denominator;
    }
}
