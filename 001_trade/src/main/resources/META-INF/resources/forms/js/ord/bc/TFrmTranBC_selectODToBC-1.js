/* 销售单从销售订单（或销售退货单）导入：勾选订单明细，以改过的待出数量加入销售单 */
var Application = Application || {};

function page_main() {
    Application.changed = false;
}

/** 待出数量有修改 */
function onGridEdit() {
    Application.changed = true;
}

function onGridEdit_phone(input) {
    Application.changed = true;
}

/**
 * 加入勾选的订单明细（单号`单序`待出数量`发货类别`地址代码，待出数量取该行的输入）：有 ordNo 时由该订单生成销售单
 * （TFrmTranBC.appendBodyByOD），否则加入当前销售单（TFrmTranBC.ODAppendBody）
 */
function addTBNo(ordNo) {
    var products = $('input[name=chkPartCode]:checked').map(function () {
        var items = this.value.split('`');
        var num = $(this).closest('tr, .row').find('input[name=WaitNum], input[role=WaitNum]').val();
        if (num !== undefined)
            items[2] = num;
        return items.join('`');
    }).get();
    if (products.length === 0) {
        showMessage('请选择销售订单记录，再执行加入操作');
        return;
    }
    postShopping(ordNo === undefined ? 'TFrmTranBC.ODAppendBody' : 'TFrmTranBC.appendBodyByOD', { products: products });
}

/** 打开页面（加入成功的回答以此回到销售单） */
function callForm(url) {
    location.href = url;
}
