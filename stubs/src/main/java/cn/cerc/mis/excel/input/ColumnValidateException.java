package cn.cerc.mis.excel.input;

/** Stand-in for the framework's ColumnValidateException (outside code): a bad cell of an imported sheet, row and column from zero. */
public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(String message, int row, int col) {
        super(message);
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
