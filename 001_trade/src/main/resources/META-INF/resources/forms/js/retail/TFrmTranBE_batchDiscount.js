/* 零售单批次打折：折后金额为商品金额乘统一折扣 */

/** 单据状态：非草稿时不可修改 */
function page_main(status) {
    if (String(status) !== '0')
        $('#discount').prop('readonly', true);
    $('#discount').on('input', compute);
}

/** 折后金额 */
function compute() {
    var discount = parseFloat($('#discount').val());
    var amount = parseFloat($('#totalAmount').val()) || 0;
    $('#afterToriAmout').val(isNaN(discount) ? amount : Math.round(amount * discount * 100) / 100);
}
