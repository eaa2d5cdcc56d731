package site.obvoro.common.finance.entity;

/** Kinds of accounting vouchers; a voucher stores the ordinal. */
public enum TAccType {
    /**
     * Stored by ordinal, so this kind is 0; new kinds must be added after it.
     */
    记账凭证
}
