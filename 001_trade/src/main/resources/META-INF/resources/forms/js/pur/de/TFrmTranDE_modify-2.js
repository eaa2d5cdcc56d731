/* 在线采购单修改与确认页面（电脑与手机）：保存、作废与删除单身见 modifyDocument-7.js */
var Application = Application || {};

/** 手机：非草稿时数量不可修改 */
function phone_main(status) {
    Application.status = status;
    if (status != 0) {
        $('.block402 input').prop('readonly', true);
        $('.block402 button').prop('disabled', true);
    }
}

/** 手机：数量加减（step）或输入后，重算该商品的金额与合计 */
function count(sender, step) {
    var block = $(sender).closest('.block402');
    var input = block.find('input[name=num]');
    var num = parseFloat(input.val()) || 0;
    if (step)
        num = Math.max(0, num + step);
    input.val(num);
    block.find('#oriAmount').text((num * (parseFloat(block.find('#goodUP').text()) || 0)).toFixed(2));
    var total = 0;
    $('.block402 #oriAmount').each(function () {
        total += parseFloat($(this).text()) || 0;
    });
    $('#totalNum font').text('￥' + total.toFixed(2));
}

/** 手机：以各商品的数量保存采购单（数量为 0 者删除），confirm 为真时一并更新优惠券；成功后执行 done */
function saveDE(confirm, done) {
    var body = [['It_', 'Num_']];
    $('.block402 input[name=num]').each(function () {
        body.push([parseInt(this.id, 10), parseFloat(this.value) || 0]);
    });
    $.ajax({ url: 'TFrmTranDE.saveData', type: 'post', dataType: 'text',
        data: { data: JSON.stringify({ head: {}, body: body }), confirm: confirm === true } }).always(function (reply) {
        var text = typeof reply === 'string' ? reply : reply.responseText;
        var rm;
        try {
            rm = JSON.parse(text);
        } catch (e) {
            rm = { result: false, message: $('<div>').html(text).text().trim() };
        }
        if (rm.result)
            done(rm);
        else
            showMessage(rm.message);
    });
}

/** 手机：编辑数量，再按一次（完成）时保存 */
function edit(id) {
    if (!Application.editing) {
        Application.editing = true;
        $(id).text('完成');
        return;
    }
    saveDE(false, function (rm) {
        showMessage(rm.message, true);
    });
}

/** 手机：保存数量后前往确认下单 */
function confirmDE(confirm) {
    saveDE(confirm, function () {
        location.href = 'TFrmTranDE.confirm';
    });
}

/** 确认页面：收货信息、交期或备注改了而未保存时，离开前提醒 */
function isChange() {
    $('#form1').on('input change', ':input', function () {
        Application.changed = true;
    }).on('submit', function () {
        Application.changed = false;
    });
    $(window).on('beforeunload', function () {
        if (Application.changed)
            return '修改的内容尚未保存';
    });
}
