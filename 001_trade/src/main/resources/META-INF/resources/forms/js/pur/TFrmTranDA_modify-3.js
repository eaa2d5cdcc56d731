/* 采购订单（委外）修改页面 */

/** 单身加工单价修改 */
function onGridEdit1() {
    onGridEdit();
}
