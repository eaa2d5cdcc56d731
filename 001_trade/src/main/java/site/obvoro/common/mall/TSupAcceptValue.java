/*
 * Stored by ordinal, so inserting or reordering constants changes the meaning of saved values.
 */
package site.obvoro.common.mall;

/**
 * 供应商对采购明细的接受状态，以序号存于 SupAccept_：未处理、新增待接受、已接受
 */
public enum TSupAcceptValue {
    savNode, savAppend, savAccept
}
