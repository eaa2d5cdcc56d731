/* 网单列表：解密脱敏的收货信息 */

/** 以网单 tbNo 取解密后的收货人、电话与地址，显示于编号为 id 的元素，并移除解密图标 img */
function decrypt(img, tbNo, id) {
    $.ajax({ url: 'TFrmTranOC.decrypt', type: 'post', data: { order_sn: tbNo }, dataType: 'json' })
        .done(function (rm) {
            if (rm.result) {
                $(document.getElementById(id)).text(rm.receiver);
                $(img).remove();
            } else
                showMessage(rm.message);
        });
}
