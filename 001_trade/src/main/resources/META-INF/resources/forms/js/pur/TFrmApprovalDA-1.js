/* 采购订单（委外采购订单）审核页面：变更供应商 */

/** 变更勾选明细的供应商：显示供应商的选择，所选的供应商代码随表单 form2 送出 */
function updateSup() {
    if ($('input[name=items]:checked').length === 0) {
        alert('请先勾选要变更供应商的明细！');
        return;
    }
    if (!document.getElementById('newSupCode'))
        $('<input type="hidden" id="newSupCode" name="newSupCode"/>').appendTo('#form2');
    $('#updateSup').show();
}
