/* 进货单结账页面 */

/** 现金付款：找零金额为付款超出本单金额的部分 */
function payAmount(input) {
    var give = (parseFloat(input.value) || 0) - (parseFloat($('#TOriAmount_').val()) || 0);
    $('#GiveAmount_').val(give > 0 ? String(parseFloat(give.toFixed(2))) : 0);
}
