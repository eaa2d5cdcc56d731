/* 零售单修改页面（收银台亦载入）：功能条码、导入促销包（手机版单身修改见 modifyDocument-7.js） */

/** 打印功能条码（赠品切换、会员切换、单据结帐） */
function printBarcode() {
    window.open(pageFormId() + '.printBarcode');
}

/** 显示导入促销包的表单 */
function importTranSP() {
    $('#append').show();
    $('#SPNo_').focus();
}
