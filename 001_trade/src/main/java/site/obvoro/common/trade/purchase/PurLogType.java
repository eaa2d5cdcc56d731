/*
 * Stored by ordinal in PurLog.Type_, so reordering or inserting constants changes how existing
 * rows read.
 */
package site.obvoro.common.trade.purchase;

/**
 * 采购明细变动的类别，以序号存于 PurLog.Type_
 */
public enum PurLogType {
    采购单, 请购审核, 拆分采购单, 采购单结案, 取消采购单结案, 变更供应商, 委外采购订单, 委外采购审核, 委外采购订单结案,
    取消委外采购订单结案, 变更委外采购供应商
}
