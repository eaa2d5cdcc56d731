package site.obvoro.common.finance.accounting.entity;

/** A month (yyyyMM) whose stock cost totals are to be turned into a voucher. */
public class QueueCostAccEntity {
    private final String ym;

    /**
     * ym is kept as given, e.g. "202403", and toString returns it unchanged.
     */
    public QueueCostAccEntity(String ym) {
        this.ym = ym;
    }

    public String getYm() {
        return ym;
    }

    @Override
    public String toString() {
        return ym;
    }

}
