/* 打印分拣单与打印销售单页面 */

/** 勾选的分拣单（单号`打印帐号`客户`联系人）中的单号`打印帐号 */
function checkedSortings() {
    return $('input[name=items]:checked').map(function () {
        return this.value.split('`').slice(0, 2).join('`');
    }).get();
}

/** 打印勾选的分拣单（一份 PDF） */
function batchPrint() {
    var items = checkedSortings();
    if (items.length === 0) {
        alert('请先勾选需要打印的分拣单！');
        return;
    }
    window.open('FrmPrintCWSorting.exportPdf?tbNos=' + encodeURIComponent(items.join(',')));
}

/** 撤销勾选的分拣单 */
function updateFinal() {
    if (checkedSortings().length === 0) {
        alert('请先勾选需要撤销的分拣单！');
        return;
    }
    if (confirm('确定要撤销勾选的分拣单吗？'))
        submitForm('form', 'update', 'FrmPrintCWSorting.updateFinal');
}

/** 打印销售单 tbNo：以表单的 tbNo 送至 sendPrintBC */
function printBC(tbNo) {
    var form = $('#form');
    form.find('[name=tbNo]').val(tbNo);
    form.attr('method', 'post').attr('action', 'FrmPrintCWSorting.sendPrintBC');
    form[0].submit();
}
