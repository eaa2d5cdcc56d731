/* 零售退货单修改页面：保存、生效、作废与删除单身见 modifyDocument-7.js */

/** 从零售单导入：所勾选的零售单明细（单号`商品编号`单序）加入退货单 */
function postPartCode() {
    var products = $('input[name=chkPartCode]:checked').map(function () {
        return this.value;
    }).get();
    if (products.length === 0) {
        showMessage('请选择需要退货的商品');
        return;
    }
    $.ajax({ url: 'TFrmTranAI.copyBEToAI', type: 'post', traditional: true, data: { products: products }, dataType: 'text' })
        .always(function (reply) {
            var text = typeof reply === 'string' ? reply : reply.responseText;
            var map;
            try {
                map = JSON.parse(text);
            } catch (e) {
                map = { msg: $('<div>').html(text).text().trim() };
            }
            $('#message').remove();
            showMessage($('<div>').html(map.msg).text());
        });
}
