package site.obvoro.common.finance.cost;

/**
 * A bill whose stock moves change the moving-average cost: status 1 when it became effective,
 * 0 when it was cancelled.
 */
public class CostPriceData {
    private final String tbNo;
    /**
     * Only 1 counts as effective; the queues treat every other value as a cancellation.
     */
    private final int status;

    public CostPriceData(String tbNo, int status) {
        this.tbNo = tbNo;
        this.status = status;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Prints the bill number and the status separated by one space.
        return String.format("%s %s", tbNo, status);
    }

}
