/* 零售退货单结账：应收累计为本单金额加历史欠款 */

/** 结账表单 */
function page_main(formId) {
    var form = $('#' + formId);
    var total = (parseFloat(form.find('#TOriAmount_').val()) || 0) + (parseFloat(form.find('#HistAmount_').val()) || 0);
    if (!form.find('#TotalAmount').val())
        form.find('#TotalAmount').val(Math.round(total * 100) / 100);
}
