/* 运费明细：客付、自付与修改物流公司 */

/** 将勾选的运费明细改为客付（type 为 0）或自付（1） */
function modifyType(type) {
    if (!checkedValues('checkBoxName').length) {
        alert('您未选中任何一个单据，请您先选择单据再执行！');
        return;
    }
    var form = $('#form2');
    form.find('[name=newType]').val(type);
    form.attr('method', 'post').attr('action', 'FrmLogisticsFeeDetail.updateType');
    form[0].submit();
}

/** 修改勾选的运费明细（值为“单号=类型”）的物流公司 */
function modifyLogistics() {
    var tbNos = checkedValues('checkBoxName').map(function (item) {
        return item.split('=')[0];
    });
    if (!tbNos.length) {
        alert('您未选中任何一个单据，请您先选择单据再执行！');
        return;
    }
    location.href = 'FrmLogisticsFeeDetail.logistics?' + $.param({ strTBNos: tbNos.join(',') });
}
