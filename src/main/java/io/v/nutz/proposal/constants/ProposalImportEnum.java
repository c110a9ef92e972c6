/*
 * 提案导入表（第一个工作表）中各字段所在的单元格：A 列为标签，B 列为值，每行一个字段。
 */
package io.v.nutz.proposal.constants;

/**
 * Rows and columns are zero-based, so col 1 is column B and NAME, at row 4, is cell B5.
 */
public enum ProposalImportEnum {

    LOGINNAME(0, 1),
    USERNAME(1, 1),
    TYPE(2, 1),
    MANNER(3, 1),
    NAME(4, 1),
    BRIEF(5, 1),
    MEASURES(6, 1);

    private final int row;

    private final int col;

    ProposalImportEnum(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
