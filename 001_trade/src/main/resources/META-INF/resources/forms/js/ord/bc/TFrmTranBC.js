/* 销售单列表页面：内部备注、合并打印 */

/** 内部备注框的确认：以单号与备注送至 TFrmTranBC.updataPayRemark */
function initTFrmTranBCForm() {
    $('#save').on('click', function () {
        var box = $('div#payRemark');
        var payRemark = box.find('textarea[name=payRemark]').val();
        $.ajax({ url: 'TFrmTranBC.updataPayRemark', type: 'post', data: { tbNo: box.find('#tbNo').val(), payRemark: payRemark },
            dataType: 'text' }).always(function (reply) {
            var rm = readReply(reply);
            if (rm.result)
                showMessage(rm.message, true);
            else
                $('#payRemarkMsg').text(rm.message);
        });
    });
}

/** 重新载入后回到原来的位置 */
function initScrollBarHistory(id) {
    trPosition();
}

/** 内部备注：显示备注框，带入该单现有的内部备注 */
function updatePayRemark(sender, tbNo) {
    var box = $('div#payRemark');
    box.find('#tbNo').val(tbNo);
    box.find('textarea[name=payRemark]').val($(sender).attr('data-value'));
    box.show();
}

/** 保存表格中该单的企业内部备注 */
function updateRemark(sender, tbNo) {
    var payRemark = $(sender).closest('tr').find('[name=PayRemark_]').val();
    $.ajax({ url: 'TFrmTranBC.updataPayRemark', type: 'post', data: { tbNo: tbNo, payRemark: payRemark }, dataType: 'text' })
        .always(function (reply) {
            showMessage(readReply(reply).message);
        });
}

/** 合并打印勾选的销售单 */
function mergePrint() {
    var tbNos = $('input[name=items]:checked').map(function () {
        return this.value.split('`')[0];
    }).get();
    if (tbNos.length === 0) {
        alert('请先勾选要合并打印的销售单！');
        return;
    }
    location.href = 'TFrmTranBC.sendBatchPrint?tbNos=' + encodeURIComponent(tbNos.join(','));
}

