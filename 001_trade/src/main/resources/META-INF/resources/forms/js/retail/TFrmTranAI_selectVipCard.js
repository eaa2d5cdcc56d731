/* 零售退货单会员信息：积分抵现不超过可用金额 */
var Application = Application || {};

/** 可用金额 */
function page_main(doAmount) {
    Application.doAmount = doAmount;
    $('#WorthCash_').on('input', function () {
        if ((parseFloat(this.value) || 0) > Application.doAmount) {
            this.value = Application.doAmount;
            showMessage('积分抵现不能超过可用金额 ' + Application.doAmount);
        }
    });
}

/** 单据状态：非草稿时不可修改 */
function init(status) {
    if (String(status) !== '0')
        $('#cardFrom input').prop('readonly', true);
}
