/* 销售单（超市）结账页面 */

/** 收款：应收累计为本单金额加历史欠款 */
function page_main(formId) {
    var form = $('#' + formId);
    var total = (parseFloat(form.find('#TOriAmount_').val()) || 0) + (parseFloat(form.find('#HistAmount_').val()) || 0);
    if (!form.find('#Receivable_').val())
        form.find('#Receivable_').val(Math.round(total * 100) / 100);
}
