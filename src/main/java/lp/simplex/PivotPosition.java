package lp.simplex;

/**
 * row is the leaving row and column the entering column, as choosePivot fills them.
 */
public class PivotPosition {
    public int row = 0;
    public int column = 0;
}
