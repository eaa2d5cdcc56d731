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
/** 从来源单据加入明细：来源与目的单别对应的页面功能 */
var shopAppendUrls = {
    'DA>SA': 'FrmTranSA.copyDAToSA',
    'SA>AB': 'FrmImpSupSA.copySAToAB',
    'DA>AB': 'TFrmTranAB.copyDAToAB',
    'RN>AB': 'TFrmTranAB.copyRNToAB',
    'AB>AB': 'TFrmTranAB.ABDetailAppendBody',
    'AB>BG': 'TFrmTranBG.ABDetailAppendBody',
    'AB>OD': 'TFrmTranOD.ABDetailAppendBody',
    'OD>OD': 'TFrmTranOD.ODDetailAppendBody',
    'AG>BC': 'TFrmTranBC.AGAppendBody',
    'BG>AG': 'TFrmTranAG.copyCusBGToAG',
    'AG>AG': 'TFrmTranAG.copyCusAGToAG'
};

/** 勾选的来源明细：{fromTB, toTB, products}，products 为名为 name 的勾选框中已勾选者的值 */
function getParams(fromTB, toTB, name) {
    var products = [];
    $('input[name="' + name + '"]:checked').each(function () {
        products.push(this.value);
    });
    return { fromTB: fromTB, toTB: toTB, products: products };
}

/** 将来源单据（整张 tbNo 或勾选的 products）加入目的单据，成功时回到目的单据的修改页面并显示其消息 */
function shop_addTBNo(params) {
    var url = shopAppendUrls[params.fromTB + '>' + params.toTB];
    var data = {};
    if (params.tbNo !== undefined)
        data.tbNo = params.tbNo;
    if (params.products !== undefined)
        data.products = params.products;
    $.ajax({ url: url, type: 'post', data: data, traditional: true, dataType: 'text' }).always(function (reply) {
        var text = typeof reply === 'string' ? reply : reply.responseText;
        var rm;
        try {
            rm = JSON.parse(text);
        } catch (e) {
            rm = { msg: $('<div>').html(text).text().trim() };
        }
        var message = rm.msg !== undefined ? rm.msg : rm.message;
        if (rm.num !== undefined || rm.result === true) {
            sessionStorage.setItem('pageMessage', message);
            location.href = (params.toTB === 'SA' ? 'FrmTranSA' : 'TFrmTran' + params.toTB) + '.modify';
        } else
            showMessage(message);
    });
}
