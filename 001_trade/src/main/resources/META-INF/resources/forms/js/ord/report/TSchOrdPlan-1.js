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

/** 复制订单：勾选的明细及其管理编号（表格的“管理编号”栏）送至复制 */
function copySaleOrder() {
    var boxes = $('#detail input[type=checkbox][name=checkboxName]:checked');
    if (!boxes.length) {
        alert('请先勾选需要复制的订单明细！');
        return;
    }
    var column = $('#detail table.dbgrid th').filter(function () {
        return $(this).text() === '管理编号';
    }).index();
    var tbNos = [], manageNos = [];
    boxes.each(function () {
        tbNos.push(this.value);
        manageNos.push(column < 0 ? '' : $(this).closest('tr').children('td').eq(column).text().trim());
    });
    var form = $('#copyForm');
    form.find('[name=tbNos]').val(tbNos.join(','));
    form.find('[name=manageNos]').val(manageNos.join(','));
    form.find('[name=checkName]').val(tbNos.join(','));
    form[0].submit();
}
