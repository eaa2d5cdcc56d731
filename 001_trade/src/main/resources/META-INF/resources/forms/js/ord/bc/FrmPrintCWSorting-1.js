/* 仓别分拣单：打印、撤销与销售单打印 */

/** 以勾选的分拣单（值为“单号`打印帐号`...”）送出表单 form 至 action */
function submitItems(action) {
    var items = checkedValues('items');
    if (!items.length) {
        alert('请先勾选分拣单！');
        return;
    }
    var form = $('#form');
    form.find('[name=tbNos]').val(items.map(function (item) {
        return item.split('`').slice(0, 2).join('`');
    }).join(','));
    form.attr('method', 'post').attr('action', action);
    form[0].submit();
}

function batchPrint() {
    submitItems('FrmPrintCWSorting.sendPrint');
}

function updateFinal() {
    submitItems('FrmPrintCWSorting.updateFinal');
}

/** 打印销售单 tbNo */
function printBC(tbNo) {
    var form = $('#form');
    form.find('[name=tbNo]').val(tbNo);
    form.attr('method', 'post').attr('action', 'FrmPrintCWSorting.sendPrintBC');
    form[0].submit();
}
