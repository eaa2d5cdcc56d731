package cn.cerc.ui.grid;

/** Stand-in for the framework's MutiPage (outside code): which rows of a grid's data set one page shows. */
public class MutiPage {
    private int pageSize = 100;
    private int current = 1;
    private int recordCount;

    public int getPageSize() {
        return pageSize;
    }

    public MutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize > 0 ? pageSize : 100;
        return this;
    }

    public int getCurrent() {
        return current;
    }

    public MutiPage setCurrent(int current) {
        this.current = current < 1 ? 1 : current;
        return this;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public MutiPage setRecordCount(int recordCount) {
        this.recordCount = recordCount;
        if (current > getCount())
            current = Math.max(1, getCount());
        return this;
    }

    public int getCount() {
        return (recordCount + pageSize - 1) / pageSize;
    }

    /** First row (1-based) of the current page. */
    public int getBegin() {
        return (current - 1) * pageSize + 1;
    }

    /** Last row (1-based) of the current page. */
    public int getEnd() {
        return Math.min(recordCount, current * pageSize);
    }
}
