/* 销售订单修改页面 */

/** 商品的出货明细 */
function showBillDetailed(it, url) {
    location.href = url;
}

/** 由生效的订单生成销售单：已生成过时先确认 */
function createBC(exist, tbNo) {
    if (exist && !confirm('此订单已生成过销售单，确定要再次生成吗？'))
        return;
    location.href = 'TFrmTranBC.appendODToBC?ordNo=' + encodeURIComponent(tbNo);
}

/** 选择材料页面（不载入 modifyDocument-7.js）的单据状态 */
if (typeof page_main !== 'function') {
    var page_main = function (status) {
        Application.status = status;
    };
}

/**
 * 选择材料：勾选的材料（编号`用量`随单发货）按用量乘以页脚的数量，以选择商品页面（TFrmTranOD.selectProduct）的加入功能
 * 加入当前订单；isFree 为赠品，back 为加入后回到的页面
 */
function postPartCode(isFree, back, tb) {
    var times = parseFloat($('footer input[type=text]').first().val()) || 1;
    var data = { opera: 'append', partCode: [] };
    $('input[name=chkPartCode]:checked').each(function () {
        var items = this.value.split('`');
        data.partCode.push(items[0]);
        data['num_' + items[0]] = (parseFloat(items[1]) || 1) * times;
        if (isFree)
            data['spare_' + items[0]] = '1';
    });
    if (data.partCode.length === 0) {
        alert('请先勾选要添加的材料！');
        return;
    }
    $.ajax({ url: formIdOfPage() + '.selectProduct', type: 'post', data: data, traditional: true, dataType: 'text' })
        .always(function (reply) {
            var text = typeof reply === 'string' ? reply : reply.responseText;
            var message = $('<div>').append($.parseHTML(text)).find('#message').text();
            if (back && message === '')
                location.href = back;
            else
                showMessage(message || '添加成功！');
        });
}

function postPartCodeBack(url, tb) {
    postPartCode(false, url, tb);
}
