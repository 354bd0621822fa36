/*
 * Holds the working simplex tableau: a dense matrix with a column for each variable and each
 * slack, a right-hand-side column, a reduced-cost row whose own right-hand side is the objective
 * cell, the basic column of each row, and the pending pivot. The getters return the live arrays
 * and Scalars, so callers update the tableau in place.
 */
package lp.simplex;

import math.numeric.Scalar;

public class Tableau {
    private int variableCount = 0;
    private int slackCount = 0;
    private int columnCount = 0;
    private int rowCount = 0;
    private Scalar[] reducedCosts;
    private Scalar objectiveCell;
    /**
     * indices[row] is the column currently basic in that row; setIndex changes it during a pivot.
     */
    private int[] indices;
    private Scalar[][] matrix;
    private Scalar[] rhs;
    /**
     * Null when no pivot is pending.
     */
    private PivotPosition pivot = null;

    public Tableau(int variableCount, int slackCount, int rowCount) {
        this.variableCount = variableCount;
        this.rowCount = rowCount;
        this.slackCount = slackCount;
        // Variables come first and slacks after them, so slack i is at variableCount + i; the
        // starting basis below needs slackCount to be at least rowCount.
        columnCount = slackCount + this.variableCount;

        indices = new int[rowCount];

        // Initially the slack variable of each row is basic
        for (int i = 0; i < rowCount; i++) {
            indices[i] = variableCount + i;
        }

        reducedCosts = new Scalar[columnCount];

        for (int i = 0; i < columnCount; i++) {
            reducedCosts[i] = new Scalar();
        }

        objectiveCell = new Scalar();

        matrix = new Scalar[rowCount][columnCount];

        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                matrix[i][j] = new Scalar();
            }
        }

        rhs = new Scalar[rowCount];

        for (int i = 0; i < rowCount; i++) {
            rhs[i] = new Scalar();
        }
    }

    /**
     * Returns -1 for a row outside the tableau.
     */
    public int getIndex(int row) {
        if (row >= 0 && row < rowCount) {
            return indices[row];
        }

        return -1;
    }

    public void setIndex(int row, int column) {
        if (row >= 0 && row < rowCount) {
            indices[row] = column;
        }
    }

    public void setPivot(PivotPosition pivot) {
        this.pivot = pivot;
    }

    public Scalar[] getReducedCosts() {
        return reducedCosts;
    }

    public Scalar getObjectiveCell() {
        return objectiveCell;
    }

    /**
     * Returns the tableau's own right-hand-side Scalar for the row where column is basic; a
     * nonbasic column gets a new Scalar instead.
     */
    public Scalar getBasicValue(int column) {
        for (int row = 0; row < indices.length; ++row) {
            if (indices[row] == column) {
                return rhs[row];
            }
        }

        return new Scalar();
    }

    public Scalar[][] getMatrix() {
        return matrix;
    }

    public Scalar[] getRhsValues() {
        return rhs;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public PivotPosition getPivot() {
        return pivot;
    }
}
