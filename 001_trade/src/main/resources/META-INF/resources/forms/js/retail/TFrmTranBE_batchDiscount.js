/* 单据批次打折页面：折后金额随统一折扣计算 */
var Application = Application || {};

function page_main(status) {
    Application.status = status;
}

/** 折后金额 = 商品金额 × 统一折扣 */
function compute() {
    function update() {
        var discount = parseFloat($('#discount').val());
        var amount = (parseFloat($('#totalAmount').val()) || 0) * discount;
        $('#afterToriAmout').val(isNaN(discount) ? '' : String(parseFloat(amount.toFixed(2))));
    }
    $('#discount').on('input', update);
    update();
}
