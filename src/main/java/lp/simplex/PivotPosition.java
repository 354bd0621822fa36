package lp.simplex;

/**
 * row holds the entering column and column the leaving row, as choosePivot fills them.
 */
public class PivotPosition {
    public int row = 0;
    public int column = 0;
}
