/* 每个页面共用的脚本（页面模板载入）：查询与录入表单的栏位 */

/** 代码与名称栏位：清空名称时一并清空其旁的代码（隐藏栏位） */
function clearNearHidden() {
    $('input[type=hidden] + input[type=text]').on('change', function () {
        if (this.value === '')
            $(this).prev('input[type=hidden]').val('');
    });
}

/** 勾选表格：点选一行（不在输入框或链接上）时切换该行的勾选框 */
function trCheck() {
    $('table.dbgrid').on('click', 'tr', function (e) {
        if ($(e.target).is('input,a,button,select,textarea,label'))
            return;
        var box = $(this).find('input[type=checkbox]').first();
        if (box.length)
            box.prop('checked', !box.prop('checked'));
    });
}

/** 重新载入后回到原来的位置 */
function trPosition() {
    var key = 'scroll:' + location.pathname;
    var top = sessionStorage.getItem(key);
    if (top)
        window.scrollTo(0, parseInt(top, 10));
    $(window).on('beforeunload', function () {
        sessionStorage.setItem(key, String(window.pageYOffset || 0));
    });
}

// 载入前存下的消息
$(function () {
    var text = sessionStorage.getItem('pageMessage');
    if (text !== null) {
        sessionStorage.removeItem('pageMessage');
        if (text)
            showMessage(text);
    }
});

/** 在页面的消息区显示文字；reload 为真时先存起来，页面重新载入后再显示 */
function showMessage(text, reload) {
    if (reload) {
        sessionStorage.setItem('pageMessage', text);
        location.reload();
        return;
    }
    var box = document.getElementById('message');
    if (!box) {
        box = document.createElement('div');
        box.id = 'message';
        box.className = 'message';
        var main = document.getElementsByTagName('main')[0] || document.body;
        main.insertBefore(box, main.firstChild);
    }
    box.innerText = text;
}

// w1
/** 勾选的来源明细：{fromTB, toTB, products}，products 为名为 name 的勾选框中已勾选者的值 */
function getParams(fromTB, toTB, name) {
    var products = [];
    $('input[name="' + name + '"]:checked').each(function () {
        products.push(this.value);
    });
    return { fromTB: fromTB, toTB: toTB, products: products };
}

/** 来源与目的单别对应的本页面功能，未列出者为 copy<来源>To<目的>（如 FrmTranSA.copyDAToSA） */
var shopAppendFuncs = { 'AB>AB': 'ABDetailAppendBody', 'AB>BG': 'ABDetailAppendBody', 'AB>OD': 'ABDetailAppendBody',
    'OD>OD': 'ODDetailAppendBody', 'AG>BC': 'AGAppendBody', 'BG>AG': 'copyCusBGToAG', 'AG>AG': 'copyCusAGToAG' };

/** 加入单据明细：整张来源单 tbNo 或勾选的明细 products 送至本页面的导入功能，在消息区显示其回答的 msg */
function shop_addTBNo(params) {
    if (params.products && params.products.length === 0) {
        showMessage('请先勾选要加入的明细！');
        return;
    }
    var formId = location.pathname.substring(location.pathname.lastIndexOf('/') + 1).split('.')[0];
    var func = shopAppendFuncs[params.fromTB + '>' + params.toTB] || ('copy' + params.fromTB + 'To' + params.toTB);
    $.ajax({ url: formId + '.' + func, type: 'post', data: { tbNo: params.tbNo, products: params.products },
        traditional: true, dataType: 'text' }).always(function (reply) {
        var text = typeof reply === 'string' ? reply : reply.responseText;
        try {
            showMessage(JSON.parse(text).msg);
        } catch (e) {
            showMessage($('<div>').html(text).text().trim());
        }
    });
}
