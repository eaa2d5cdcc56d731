/* 条码扫描页面（快速零售、网店零售单）：选择商品、加入单据明细（扫描栏位与提示音见 page.js） */
var Application = Application || {};

/** 手机版页面不显示右侧工具栏 */
function hidePhoneToolBar() {
    $('aside.toolbar').hide();
}

/** 同一条码有多个商品时选定其一，以商品编号加入单据 */
function selectPart(partCode, show) {
    var url = pageFormName() + '?partCode=' + encodeURIComponent(partCode);
    if (show)
        url += '&show=' + show;
    location.href = url;
}

/** 网店零售单扫描：选定商品加入单据 */
function selectMallBE(partCode) {
    location.href = 'FrmMallBE.scan?partCode=' + encodeURIComponent(partCode);
}

function pageFormName() {
    return location.pathname.substring(location.pathname.lastIndexOf('/') + 1);
}

/** 商品列表：点选行时勾选 */
function initTable() {
    trCheck();
}

/** 全选或全不选 */
function selectItems(name) {
    var boxes = $('input[name=' + name + ']');
    boxes.prop('checked', boxes.filter(':checked').length < boxes.length);
}

/** 所勾选的商品（数量取数量栏）加入单别 tb 的当前单据（如同选购商品） */
function addShopping(tb) {
    var codes = $('input[name=chkPartCode]:checked').map(function () {
        return this.value;
    }).get();
    if (codes.length === 0) {
        showWarning('请先勾选要加入的商品！');
        return;
    }
    var form = $('<form method="post">').attr('action', 'TFrmTran' + tb + '.selectProduct');
    form.append('<input type="hidden" name="opera" value="append">');
    codes.forEach(function (code) {
        form.append($('<input type="hidden" name="partCode">').val(code));
        form.append($('<input type="hidden">').attr('name', 'num_' + code).val($('#num').val() || 1));
    });
    form.appendTo('body');
    HTMLFormElement.prototype.submit.call(form[0]);
}

/** 警告：提示音与消息 */
function showWarning(message) {
    playWarnVoice();
    if (message)
        showMessage(message);
}
