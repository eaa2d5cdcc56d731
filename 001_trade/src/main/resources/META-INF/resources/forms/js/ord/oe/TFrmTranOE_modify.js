/* 在线订货单修改页面（电脑与手机）：保存、作废与删除单身见 modifyDocument-7.js */

/** 生成单据等较久的操作：显示提示后打开 url */
function navigateTo(url, message) {
    showMessage(message);
    location.href = url;
}

/** 手机：数量加减（step）或输入后，重算该商品的金额 */
function count(sender, oriUP, discount, step) {
    var block = $(sender).closest('.block402');
    var input = block.find('input[name=num]');
    var num = parseFloat(input.val()) || 0;
    if (step)
        num = Math.max(0, num + step);
    input.val(num);
    var amount = Math.round(num * oriUP * 100) / 100;
    block.find('#remark').html('单价：' + oriUP + '&nbsp;折数：' + discount + '&nbsp;金额：' + amount);
}

/** 手机：保存各商品的数量（输入框的编号为单身序号） */
function saveOE() {
    var body = [['It_', 'Num_']];
    $('input[name=num]').each(function () {
        body.push([parseInt(this.id, 10), parseFloat(this.value) || 0]);
    });
    $.ajax({ url: 'TFrmTranOE.saveData', type: 'post', data: { data: JSON.stringify({ head: {}, body: body }) },
        dataType: 'text' }).always(function (reply) {
        var text = typeof reply === 'string' ? reply : reply.responseText;
        try {
            var rm = JSON.parse(text);
            showMessage(rm.message, rm.result);
        } catch (e) {
            showMessage($('<div>').html(text).text().trim());
        }
    });
}
