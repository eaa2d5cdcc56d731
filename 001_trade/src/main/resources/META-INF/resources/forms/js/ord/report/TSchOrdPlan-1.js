/* 订单进度查询：结案、变更交期、变更单价与复制订单 */

/** 结案（status 为 2）或反结案（0）：将勾选的明细填入结案表单，显示结案备注框 */
function updateFinish(status) {
    var items = checkedValues('checkboxName');
    if (!items.length) {
        alert('请先勾选需要处理的订单明细！');
        return;
    }
    var form = $('form[action="TSchOrdPlan.update_finish"]');
    form.find('[name=tbNo]').val(items.join(','));
    form.find('[name=newStatus]').val(status);
    form.find('[name=checkboxName]').val(items.length);
    form.find('#cancel').off('click').on('click', function () {
        $('#finishRemark').hide();
    });
    $('#finishRemark').show();
}

/** 变更交期：以勾选的明细打开交期变更页面 */
function updateOutDate() {
    var form = $('#detail');
    form.attr('method', 'post').attr('action', 'TSchOrdPlan.updateOutDate');
    form[0].submit();
}

/** 变更单价：以输入的单价与备注及勾选的明细送出 */
function submitOriUP() {
    var form = $('#detail');
    form.find('[name=ordOriUP]').val($('#OrdOriUP_').val());
    form.find('[name=changeOriUPRemark]').val($('#ChangeOriUPRemark').val());
    form.attr('method', 'post').attr('action', 'TSchOrdPlan.changeOriUP');
    form[0].submit();
}

/** 复制勾选的订单明细（单号`单序）为新的销售订单：各行的管理编号须相同 */
function copySaleOrder() {
    var checked = $('input[name=checkboxName]:checked');
    if (checked.length === 0) {
        alert('您未选中订单明细，请选中后再复制！');
        return;
    }
    var tbNos = checked.map(function () {
        return this.value;
    }).get();
    var manageNos = checked.map(function () {
        return $(this).closest('tr').children('td[data-field=ManageNo_]').text().trim();
    }).get();
    $('#tbNos').val(tbNos.join(','));
    $('#manageNos').val(manageNos.join(','));
    $('#checkName').val(tbNos.join(','));
    $('#copyForm')[0].submit();
}
