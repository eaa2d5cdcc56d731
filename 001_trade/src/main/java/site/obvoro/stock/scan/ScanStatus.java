/*
 * Stored by ordinal, so inserting or reordering constants would change what existing stored values
 * mean.
 */
package site.obvoro.stock.scan;

/**
 * 出货单备货（扫描）状态，以序号存于 ScanStatus_
 */
public enum ScanStatus {
    未备货, 备货中, 已备货
}
