/* 料品请购单：修改页面与请购转采购 */

/** 请购转采购：显示供应商选择，确认后送出所选请购单身 */
function appendDA() {
    $('#createDA').show();
}

function submitDA(formId) {
    var supCode = $('#supCode').val();
    if (!supCode) {
        alert('请选择供应商！');
        return;
    }
    var form = $('#' + formId);
    form.find('input[name=supCode]').remove();
    $('<input type="hidden" name="supCode">').val(supCode).appendTo(form);
    form[0].submit();
}
