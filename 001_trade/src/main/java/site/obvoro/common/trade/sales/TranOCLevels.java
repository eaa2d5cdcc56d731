/*
 * Stages of an order log entry, stored by ordinal in tranoclogs.Level_, so the declaration order
 * decides the stored numbers.
 */
package site.obvoro.common.trade.sales;

/**
 * 网单日志的处理环节
 */
public enum TranOCLevels {
    sup_dispatch, sup_delivery, sup_retreat, sup_repeal, sup_returns, all_receipt
}
