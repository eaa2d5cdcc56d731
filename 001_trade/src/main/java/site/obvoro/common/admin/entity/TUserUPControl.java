package site.obvoro.common.admin.entity;

/**
 * How a user sees a price: hidden, read only, or read and write. The user's price settings store
 * the ordinal (0, 1, 2).
 */
public enum TUserUPControl {
    /**
     * Stored as ordinals 0, 1, 2. Never reorder these or insert among them.
     */
    upHide, upReadOnly, upReadWrite
}
