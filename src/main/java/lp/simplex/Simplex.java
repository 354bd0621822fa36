/*
 * Solves a linear program, held as coefficient, right-hand-side, objective and row-kind arrays, by
 * moving a simplex tableau forward one pivot at a time. allocate sizes those arrays and the
 * setters fill them. The first solve call copies them into a Tableau with one slack column per
 * row, and each later call applies the pivot that the previous call picked and then picks the next
 * one. choosePivot walks through phases in order: phase 0 moves equality-row slacks out of the
 * basis, phase 1 repairs rows with negative right-hand sides, and later phases run the
 * reduced-cost step with its ratio test. The status stays 0 while steps remain and becomes nonzero
 * when the run ends.
 */
package lp.simplex;

import math.numeric.Scalar;

/**
 * Builds a tableau from the stored problem and runs one simplex step per solve call. Values given
 * to setRhs become row right-hand sides; values written into getObjective become objective
 * coefficients.
 */
public class Simplex {
    private int columnCount = 0;
    private int rowCount = 0;
    /**
     * Mode 0 negates the objective into the reduced costs and negates greater-or-equal rows while
     * the tableau is built; the field starts at 0.
     */
    private int mode = 0;
    private Scalar[] objective;
    private Scalar[][] matrix;
    private Scalar[] rhs;
    // Row kinds: 0 = less or equal, 1 = greater or equal, 2 = equality
    private int[] rowKinds;
    /**
     * Counts completed solve calls; 0 means the next solve rebuilds the tableau from the stored
     * problem, which allocate brings back through reset.
     */
    private int built = 0;
    /**
     * 0 while stepping, 1 when no pivot could be chosen, 2 when no eligible reduced cost is
     * negative, 3 and 4 for the column cases that choosePivot reports as 2 and 3.
     */
    private int status = 0;
    private Tableau tableau;
    /**
     * Selects the pivot rule in choosePivot: 0 for equality-row slacks, 1 for negative right-hand
     * sides, 2 and above for reduced costs; it only moves forward until reset.
     */
    private int phase = 0;

    /**
     * Computes second minus first times third, one Gauss-Jordan entry update; first 2, second 7,
     * third 3 gives 7 - 6 = 1.
     */
    private Scalar eliminate(Scalar first, Scalar second, Scalar third) {
        return second.subtract(first.multiply(third));
    }

    /**
     * Level 0 also drops the dimensions and coefficients, then falls through to level 1, which
     * only forces the next solve to rebuild and start again at phase 0.
     */
    private void reset(int level) {
        switch (level) {
            case 0:
                columnCount = 0;
                rowCount = 0;
                matrix = null;
                // falls through
            case 1:
                built = 0;
                phase = 0;
                break;
        }
    }

    /**
     * Subtracts multiplier times the already normalized pivot row, where multiplier is this row's
     * entry in the entering column, so that entry becomes zero; pivot row [1, 2 | 3] and row [3, 1
     * | 5] give [0, -5 | -4]. The multiplier is read before the loop because the loop overwrites
     * that entry.
     */
    private void updateRow(Scalar[] row, Scalar rhsValue) {
        PivotPosition pivot = tableau.getPivot();
        if (pivot == null) {
            return;
        }

        Scalar[] rhsValues = tableau.getRhsValues();
        Scalar[][] matrix = tableau.getMatrix();
        Scalar multiplier = row[pivot.column];

        for (int column = 0; column < tableau.getColumnCount(); ++column) {
            row[column] = eliminate(matrix[pivot.row][column], row[column], multiplier);
        }

        // Uses set because rhsValue is the tableau's own element; assigning to the parameter would
        // leave the tableau unchanged.
        rhsValue.set(eliminate(rhsValues[pivot.row], rhsValue, multiplier));
    }

    /**
     * Records the entering column as the leaving row's basic variable, scales that row so the
     * pivot becomes 1, then clears the entering column from the reduced-cost row and every other
     * row; with no stored pivot it does nothing.
     */
    private void pivot() {
        PivotPosition pivot = tableau.getPivot();
        if (pivot == null) {
            return;
        }

        Scalar[] reducedCosts = tableau.getReducedCosts();
        Scalar[][] matrix = tableau.getMatrix();
        Scalar[] rhsValues = tableau.getRhsValues();
        // The loop below replaces this entry, so it is saved first and every entry, itself
        // included, is divided by the same value.
        Scalar pivotValue = matrix[pivot.row][pivot.column];

        tableau.setIndex(pivot.row, pivot.column);
        rhsValues[pivot.row] = rhsValues[pivot.row].divide(pivotValue);

        for (int column = 0; column < tableau.getColumnCount(); ++column) {
            matrix[pivot.row][column] = matrix[pivot.row][column].divide(pivotValue);
        }

        // Must come after the normalization, since updateRow subtracts multiples of the pivot row
        // as it stands now; the objective cell acts as the reduced-cost row's right-hand side.
        updateRow(reducedCosts, tableau.getObjectiveCell());

        for (int row = 0; row < tableau.getRowCount(); ++row) {
            if (row != pivot.row) {
                updateRow(matrix[row], rhsValues[row]);
            }
        }
    }

    // Returns 1 when a pivot was chosen, 0 when none was found,
    // 2 when the entering column has no positive entry and 3 when it is all zero.
    public int choosePivot(PivotPosition pivot) {
        int column = -1;
        int row;

        // A phase that finds nothing to do advances phase and calls itself, so one call passes
        // through at most phases 0 and 1 before the default branch, which never recurses.
        switch (this.phase) {
            case 1: {
                Scalar[] rhsValues = tableau.getRhsValues();
                double minimum = 0;

                row = -1;

                for (int currentRow = 0; currentRow < tableau.getRowCount(); ++currentRow) {
                    // Picks the row with the most negative right-hand side; values [2, -3, -5]
                    // make row 2 leave.
                    if (rhsValues[currentRow].signum() < 0 && (row < 0 || minimum > rhsValues[currentRow].doubleValue())) {
                        minimum = rhsValues[currentRow].doubleValue();
                        row = currentRow;
                    }
                }

                if (row < 0) {
                    ++this.phase;
                    return choosePivot(pivot);
                }

                Scalar[][] matrix = tableau.getMatrix();
                double minimumCell = 0;

                for (int currentColumn = 0; currentColumn < tableau.getColumnCount(); ++currentColumn) {
                    // Enters the column with the most negative entry in that row, so dividing by
                    // it makes the right-hand side positive: -x + s = -3 pivoted on -1 gives x - s
                    // = 3.
                    if (matrix[row][currentColumn].signum() < 0 && (column < 0 || minimumCell > matrix[row][currentColumn].doubleValue())) {
                        minimumCell = matrix[row][currentColumn].doubleValue();
                        column = currentColumn;
                    }
                }

                if (column < 0) {
                    // No negative entry means no pivot can make this row nonnegative; solve
                    // records status 1.
                    return 0;
                }
            }
            break;

            case 0: {
                row = -1;

                int rowWithArtificial = -1;

                // The slack for row i is column columnCount + i, so index - columnCount gives back
                // that row's kind; when several equality slacks are basic, the last such row is
                // taken.
                for (int currentRow = 0; currentRow < rowCount; ++currentRow) {
                    int index = tableau.getIndex(currentRow);

                    if (index >= columnCount && rowKinds[index - columnCount] == 2) {
                        rowWithArtificial = row = currentRow;
                    }
                }

                if (row < 0) {
                    ++this.phase;
                    return choosePivot(pivot);
                }

                Scalar[][] matrix = tableau.getMatrix();
                double nonZeroThreshold = 0;
                int artificialColumn = -1;

                for (int currentColumn = 0; currentColumn < tableau.getColumnCount(); ++currentColumn) {
                    // Skips the row's own basic column and every equality-row slack column, then
                    // takes the nonzero entry with the largest value, which may be negative when
                    // no entry is positive.
                    if (currentColumn != tableau.getIndex(rowWithArtificial) && (currentColumn < columnCount || rowKinds[currentColumn - columnCount] != 2)) {
                        if (!matrix[row][currentColumn].isEqualTo(0L)) {
                            if (artificialColumn < 0 || nonZeroThreshold < matrix[row][currentColumn].doubleValue()) {
                                nonZeroThreshold = matrix[row][currentColumn].doubleValue();
                                artificialColumn = currentColumn;
                            }

                            if (artificialColumn < 0) {
                                return 0;
                            }

                            column = artificialColumn;
                        }
                    }
                }

                if (column < 0) {
                    ++this.phase;
                    return choosePivot(pivot);
                }
            }
            break;

            default: {
                Scalar[] reducedCosts = tableau.getReducedCosts();
                double minimumReducedCost = 0;

                column = -1;

                for (int currentColumn = 0; currentColumn < tableau.getColumnCount(); ++currentColumn) {
                    // Equality-row slack columns never enter, so those rows stay tight.
                    if (currentColumn >= columnCount && rowKinds[currentColumn - columnCount] == 2) {
                        continue;
                    }

                    double reducedCost = reducedCosts[currentColumn].doubleValue();

                    // The strict comparison, starting from 0, keeps only negative costs and keeps
                    // the lowest column on ties; costs [-3, -5, 0] choose column 1.
                    if (reducedCost < minimumReducedCost) {
                        column = currentColumn;
                        minimumReducedCost = reducedCost;
                    }
                }

                if (column < 0) {
                    return 0;
                }

                Scalar[][] matrix = tableau.getMatrix();
                Scalar[] rhsValues = tableau.getRhsValues();

                boolean allZero = true;
                boolean allNegative = true;

                row = -1;

                double minimumRatio = 0;

                // Ratio test over rows with a positive entry; right-hand sides [4, 9] and entries
                // [1, 3] give ratios 4 and 3, so row 1 leaves, and equal ratios keep the earlier
                // row.
                for (int currentRow = 0; currentRow < tableau.getRowCount(); ++currentRow) {
                    if (matrix[currentRow][column].isEqualTo(0L)) {
                        continue;
                    }

                    if (matrix[currentRow][column].signum() < 0) {
                        allZero = false;
                        continue;
                    }

                    double ratio = rhsValues[currentRow].divide(matrix[currentRow][column]).doubleValue();

                    if (row < 0 || ratio < minimumRatio) {
                        row = currentRow;
                        minimumRatio = ratio;
                    }

                    allZero = false;
                    allNegative = false;
                }

                if (allZero) {
                    return 3;
                }

                if (allNegative) {
                    return 2;
                }

                if (row < 0) {
                    return 0;
                }
            }
            break;
        }

        // A null argument still reports whether a pivot exists, without recording it.
        if (pivot != null) {
            pivot.row = row;
            pivot.column = column;
        }

        return 1;
    }

    /**
     * Rows outside 0..rowCount-1 are ignored, so before allocate every call does nothing; values
     * reach the tableau only when solve next rebuilds it.
     */
    public void setRhs(int row, double value) {
        if (row >= 0 && row < rowCount) {
            rhs[row].set(value);
        }
    }

    public void setCoefficient(int row, int column, double value) {
        if (row >= 0 && row < rowCount && column >= 0 && column < columnCount) {
            matrix[row][column].set(value);
        }
    }

    /**
     * n counts variable columns and m counts constraint rows; nonpositive sizes leave the previous
     * problem untouched. Entries start as new Scalars and row kinds start at 0.
     */
    public boolean allocate(int n, int m) {
        if (m <= 0 || n <= 0) {
            return false;
        }

        reset(1);

        this.rowCount = m;
        this.columnCount = n;

        objective = new Scalar[this.columnCount];
        matrix = new Scalar[this.rowCount][this.columnCount];
        rhs = new Scalar[this.rowCount];
        rowKinds = new int[this.rowCount];

        for (int row = 0; row < rowCount; ++row) {
            rhs[row] = new Scalar();
            rowKinds[row] = 0;

            for (int column = 0; column < columnCount; ++column) {
                if (row == 0) {
                    // objective has one entry per column, so it is filled only during the first
                    // row.
                    objective[column] = new Scalar();
                }

                matrix[row][column] = new Scalar();
            }
        }

        return matrix != null;
    }

    /**
     * Returns the live array, so setting its elements defines the objective; solve reads it only
     * while building.
     */
    public Scalar[] getObjective() {
        return this.objective;
    }

    /**
     * Null until the first solve builds a tableau.
     */
    public Tableau getTableau() {
        return this.tableau;
    }

    /**
     * Stores the kind unchecked, using the codes listed at rowKinds; out-of-range rows are
     * ignored.
     */
    public void setRowKind(int row, int kind) {
        if (row >= 0 && row < this.rowCount) {
            this.rowKinds[row] = kind;
        }
    }

    public int getStatus() {
        return this.status;
    }

    // Performs one step per call: the first call builds the tableau, later calls apply the chosen pivot.
    public int solve() {
        // Callers repeat until the result is nonzero; a nonzero status is returned unchanged, with
        // no pivot, until allocate resets built.
        if (built == 0) {
            status = 0;

            // One slack column per row, at columnCount + row, matching the basis the Tableau
            // starts with.
            int slackCount = rowCount;

            tableau = new Tableau(columnCount, slackCount, rowCount);

            Scalar[] reducedCosts = tableau.getReducedCosts();
            // bigM becomes the largest objective coefficient but never less than 10; mode 1 gives
            // penalty columns a cost of -(bigM + 20), so objective [3, 25] gives -45.
            double bigM = 10;

            for (int column = 0; column < columnCount; ++column) {
                bigM = Math.max(bigM, objective[column].doubleValue());
                // Mode 0 stores the negated objective, so a negative reduced cost marks a column
                // that raises the objective; [3, 5] yields [-3, -5].
                reducedCosts[column].set(mode == 0 ? objective[column].negate() : objective[column]);
            }

            Scalar[][] matrix = tableau.getMatrix();

            for (int row = 0, currentArtificialCounter = 0; row < rowCount; ++row) {
                for (int column = 0; column < columnCount; ++column) {
                    // In mode 0 a greater-or-equal row is negated together with its right-hand
                    // side further below, which turns it into a less-or-equal row with a +1 slack;
                    // a positive right-hand side becomes negative, and phase 1 repairs that.
                    matrix[row][column].set(mode == 0 && rowKinds[row] == 1 ? this.matrix[row][column].negate() : this.matrix[row][column]);
                }

                switch (mode) {
                    case 0:
                        switch (rowKinds[row]) {
                            case 0:
                            case 1:
                            case 2:
                                // Kinds 0 to 2 all get a +1 slack, and the counter advances once
                                // per row.
                                matrix[row][columnCount + currentArtificialCounter].set(1.0);
                                break;

                            default:
                                continue;
                        }
                        break;

                    case 1:
                        switch (rowKinds[row]) {
                            case 0:
                                matrix[row][columnCount + currentArtificialCounter].set(1.0);
                                break;

                            case 1:
                                matrix[row][columnCount + currentArtificialCounter].set(-1.0);
                                ++currentArtificialCounter;

                                matrix[row][columnCount + currentArtificialCounter].set(1.0);
                                reducedCosts[columnCount + currentArtificialCounter].set(-bigM - 20.0);
                                ++currentArtificialCounter;
                                continue;

                            case 2:
                                matrix[row][columnCount + currentArtificialCounter].set(1.0);
                                reducedCosts[columnCount + currentArtificialCounter].set(-bigM - 20.0);
                                break;

                            default:
                                continue;
                        }
                        break;

                    default:
                        continue;
                }

                ++currentArtificialCounter;
            }

            Scalar[] rhsValues = tableau.getRhsValues();

            for (int row = 0; row < rowCount; ++row) {
                rhsValues[row].set(mode == 0 && rowKinds[row] == 1 ? this.rhs[row].negate() : this.rhs[row]);
            }
        } else if (status != 0) {
            return status;
        } else {
            this.status = 0;
            pivot();
        }

        Scalar[] reducedCosts = tableau.getReducedCosts();

        boolean optimal = true;

        // Stops at the first negative reduced cost outside the equality-row slack columns; if
        // there is none, status becomes 2.
        for (int column = 0; column < tableau.getColumnCount() && optimal; ++column) {
            if (reducedCosts[column].signum() < 0 && (column < columnCount || rowKinds[column - columnCount] != 2)) {
                optimal = false;
            }
        }

        if (!optimal) {
            // Cleared first so that a failed choice leaves no stale pivot for pivot() to apply.
            tableau.setPivot(null);
            PivotPosition pivot = new PivotPosition();

            switch (choosePivot(pivot)) {
                case 0:
                    status = 1;
                    break;

                case 1:
                    tableau.setPivot(pivot);
                    break;

                case 2:
                    status = 3;
                    break;

                case 3:
                    status = 4;
                    break;
            }
        } else {
            tableau.setPivot(null);
            status = 2;
        }

        // Makes built nonzero, so the next call pivots instead of rebuilding.
        ++built;
        return status;
    }
}
