/* 销售订单修改页面 */

/** 由生效的订单生成销售单：已生成过时先确认 */
function createBC(exist, tbNo) {
    if (exist && !confirm('此订单已生成过销售单，确定要再次生成吗？'))
        return;
    location.href = 'TFrmTranBC.appendODToBC?ordNo=' + encodeURIComponent(tbNo);
}

/** 选择材料页面（不载入 modifyDocument-7.js）的单据状态 */
if (typeof page_main !== 'function') {
    var page_main = function (status) {
        Application.status = status;
    };
}
