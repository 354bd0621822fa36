package math.numeric;

/**
 * A mutable real number. Arithmetic returns new Scalars; set changes this one. Values within
 * EPSILON of each other count as equal, so rounding left by a computation reads as zero.
 */
public class Scalar {
    private static final double EPSILON = 1e-9;

    private double value = 0;

    public Scalar() {
    }

    private Scalar(double value) {
        this.value = value;
    }

    public void set(double value) {
        this.value = value;
    }

    public void set(Scalar other) {
        this.value = other.value;
    }

    public Scalar subtract(Scalar other) {
        return new Scalar(value - other.value);
    }

    public Scalar multiply(Scalar other) {
        return new Scalar(value * other.value);
    }

    public Scalar divide(Scalar other) {
        return new Scalar(value / other.value);
    }

    public Scalar negate() {
        return new Scalar(-value);
    }

    public int signum() {
        return Math.abs(value) < EPSILON ? 0 : (value < 0 ? -1 : 1);
    }

    public double doubleValue() {
        return value;
    }

    public boolean isEqualTo(long other) {
        return Math.abs(value - other) < EPSILON;
    }
}
