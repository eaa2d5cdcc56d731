package site.obvoro.common.finance.accounting.transfer;

/** How a bill is transferred to accounting: the transfer class that turns it into a voucher. */
public class TransferAccData {
    private final String sourceClass;
    private final String tbNo;

    /**
     * sourceClass names the transfer, e.g. "TransferAccCost". Neither value changes once built.
     */
    public TransferAccData(String sourceClass, String tbNo) {
        this.sourceClass = sourceClass;
        this.tbNo = tbNo;
    }

    public String getSourceClass() {
        return sourceClass;
    }

    public String getTbNo() {
        return tbNo;
    }

}
