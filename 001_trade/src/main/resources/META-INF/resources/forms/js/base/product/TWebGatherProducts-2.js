/* 单据的选择商品页面：将勾选的商品（chkPartCode）以底部的数量加入购物车中该单别的草稿单 */

/**
 * 将勾选的商品加入单别 tb 的草稿单，isFree 为赠品；done 在全部加入后执行。勾选框的值为商品编号，
 * 选择材料页面（TFrmTranOD.selectMaterial）为“编号`用量`随单发货”，其数量为用量乘以底部的数量
 */
function postPartCode(isFree, isBack, tb, done) {
    var codes = checkedValues('chkPartCode');
    if (!codes.length) {
        alert('请先勾选需要加入的商品！');
        return;
    }
    var num = parseFloat($('#num').val() || $('footer input[type=text]').first().val()) || 1;
    var messages = [];
    var posts = codes.map(function (value) {
        var items = value.split('`');
        return $.ajax({ url: 'TWebShopping.addDetail', type: 'post', dataType: 'json',
            data: { tb: tb, partCode: items[0], num: (parseFloat(items[1]) || 1) * num, spareStatus: isFree } }).then(function (rm) {
                if (!rm.result)
                    messages.push(items[0] + '：' + rm.message);
            }, function () {
                messages.push(items[0] + '：加入失败');
            });
    });
    $.when.apply($, posts).always(function () {
        if (typeof done === 'function' && !messages.length)
            done();
        else
            showMessage(messages.length ? messages.join('；') : '已加入 ' + codes.length + ' 项商品');
    });
}

/** 加入后回到单据页面 url */
function postPartCodeBack(url, tb) {
    postPartCode(false, true, tb, function () {
        location.href = url;
    });
}

/** 数量栏位按回车时加入勾选的商品 */
function addShortcuts() {
    $('footer input[type=text]').on('keydown', function (e) {
        var add = $('footer a, footer button').filter(function () {
            return $(this).text().trim() === '添加';
        });
        if (e.key === 'Enter' && add.length)
            add[0].click();
    });
}
