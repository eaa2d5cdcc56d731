package site.obvoro.common.finance.cost;

/** A month (yyyyMM) whose stock cost is to be totalled, for one part or, when partCode is empty, for all. */
public class StockCostTotalData {
    private final String ym;
    /**
     * An empty partCode stands for all parts.
     */
    private final String partCode;

    public StockCostTotalData(String ym, String partCode) {
        this.ym = ym;
        this.partCode = partCode;
    }

    public String getYm() {
        return ym;
    }

    public String getPartCode() {
        return partCode;
    }

    @Override
    public String toString() {
        // Prints the month and the part code separated by one space; with no part it ends in that
        // space.
        return String.format("%s %s", ym, partCode);
    }

}
