package site.obvoro.common.mall.entity;

/**
 * 网店状态，以序号存于 Status_
 */
public enum ShopStatus {
    /**
     * Stored by ordinal: in use is 0, stopped is 1; new states go at the end.
     */
    使用中, 已停用
}
