/* 采购（委外）审核页面 */

/** 变更供应商：显示供应商选择，确认后以所选明细送出 */
function updateSup() {
    $('#updateSup').show();
}
