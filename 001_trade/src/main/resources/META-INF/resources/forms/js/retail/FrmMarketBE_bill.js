/* 零售单（超市）结账页面 */

/** 收款：找零为现金、刷卡与代收之和减去本单金额 */
function page_main(formId) {
    var form = $('#' + formId);
    var value = function (field) {
        return parseFloat(form.find('#' + field).val()) || 0;
    };
    form.find('#CashAmount_, #PayAmount_, #BankAmount_, #FastAmount_').not('[readonly]').on('input', function () {
        var give = value('PayAmount_') + value('BankAmount_') + value('FastAmount_') - value('TOriAmount_');
        form.find('#GiveAmount_').val(give > 0 ? Math.round(give * 100) / 100 : 0);
    });
}
