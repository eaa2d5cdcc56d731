/* 优惠券自行选赠：将勾选的赠品（值为“商品编号`数量”）加入订单 */

/** 送出勾选的赠品，成功后回到订单修改页面 */
function confirmFreePartOD() {
    var form = $('#form2');
    var parts = checkedValues('checkBoxName');
    if (!parts.length) {
        alert('请先选择需要的赠品');
        return;
    }
    var data = {
        tbNo: form.find('[name=tbNo]').val(),
        cusCode: form.find('[name=cusCode]').val(),
        code: form.find('[name=code]').val(),
        checkBoxName: parts
    };
    $.ajax({ url: 'FrmCoupon.confirmFreePart', type: 'post', data: data, dataType: 'json' }).then(function (rm) {
        if (rm.result)
            (window.parent || window).location.href = 'TFrmTranOD.modify?tbNo=' + encodeURIComponent(data.tbNo);
        else
            showMessage(rm.message);
    });
}
