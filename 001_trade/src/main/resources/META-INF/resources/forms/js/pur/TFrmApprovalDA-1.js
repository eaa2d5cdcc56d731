/* 采购、委外需求审核：变更供应商（供应商的选择见 page.js 的 showSupDialog） */

/** 显示变更供应商的对话框，确认时以勾选的明细送出 */
function updateSup() {
    $('#updateSup').show();
}
