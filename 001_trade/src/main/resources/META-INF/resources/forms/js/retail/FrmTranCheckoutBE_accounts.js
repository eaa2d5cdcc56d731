/* 收银台收款页面：支付类型 */

/** 收款表单 */
function page_main(formId) {
    Application.accountsForm = formId;
}

/** 选定支付类型（现钞支付、扫码支付），扫码支付时收款即为本单应收 */
function updatePayType(cashType) {
    $('#CashType_').val(cashType);
    if ($('#CashType_ option:selected').text() === '扫码支付')
        $('#PayAmount_').val($('#TOriAmount_').val()).trigger('input');
    $('#PayAmount_').select();
}
