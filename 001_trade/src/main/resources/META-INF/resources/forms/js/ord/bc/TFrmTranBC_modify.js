/* 销售单修改页面 */

/** 单身备注：显示该行的备注栏位并移入光标 */
function selectRemark(id) {
    $('#' + id).closest('tr').show();
    $('#' + id).find('input,textarea').focus();
}

