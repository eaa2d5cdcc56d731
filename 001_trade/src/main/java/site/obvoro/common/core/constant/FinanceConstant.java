package site.obvoro.common.core.constant;

/** Constants of the finance bills. */
public class FinanceConstant {

    /** Whether a bill was checked against the other side's statement, stored as its ordinal. */
    public enum BillStatusEnum {
        /**
         * 未对账 has ordinal 0 and 已对账 ordinal 1; inserting a value before them shifts both.
         */
        未对账, 已对账;
    }

}
