package site.obvoro.task.vine.queue;

/** A product of a purchase order whose purchased quantity is to be checked against its material needs. */
public class CheckPartMRPData {
    private String partCode;
    private String tbNo;

    /**
     * Leaves both fields null.
     */
    public CheckPartMRPData() {
    }

    public CheckPartMRPData(String partCode, String tbNo) {
        this.partCode = partCode;
        this.tbNo = tbNo;
    }

    public String getPartCode() {
        return partCode;
    }

    public String getTbNo() {
        return tbNo;
    }

    @Override
    public String toString() {
        // Prints the bill number first, then the product code.
        return String.format("%s %s", tbNo, partCode);
    }

}
