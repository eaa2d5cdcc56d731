/* 销售预测：预测管理（保存、增加与导入新品）、审核、汇总锁定、借调与调拨（表格的保存见 page.js 的 updateData） */

/** 载入后按每月预售量算出各行的总数量 */
function page_main() {
    gridCountNum();
}

/** 每行的总数量为 1 至 12 月预售量之和，写入该行资料及“总数量”栏 */
function gridCountNum() {
    var column = $('table.dbgrid th').filter(function () {
        return $(this).text() === '总数量';
    }).index();
    $('tr[data-row]').each(function () {
        var inputs = $(this).find('input[name^=CurrentMonth]');
        if (!inputs.length)
            return;
        var total = 0;
        inputs.each(function () {
            total += parseFloat(this.value) || 0;
        });
        $(this).data('row').CurrentTotalNum_ = total;
        if (column >= 0)
            $(this).children('td').eq(column).text(total);
    });
}

/** 保存预测管理的修改 */
function saveTran(url) {
    gridCountNum();
    updateData(url);
}

/** 以勾选的记录送出表格所在的表单至 action */
function submitChecked(action) {
    if (!checkedValues('checkBoxName').length) {
        alert('您未勾选任何内容，无法执行此操作！');
        return;
    }
    var form = $('#form2');
    form.attr('method', 'post').attr('action', action);
    form[0].submit();
}

/** 新增销售商品：加入勾选的商品 */
function append() {
    submitChecked('FrmSaleForecast.append');
}

/** 导入当年上市的新品 */
function batchAppendNewPart() {
    if (confirm('确定要导入今年上市的所有新品吗？'))
        location.href = 'FrmSaleForecast.batchAppendNewPart';
}

/** 审核或反审核（finish 为审核月份）勾选的预测 */
function updateFinish(finish) {
    $('#form2').find('[name=finish]').val(finish);
    submitChecked('FrmSaleReview.updateFinish');
}

/** 将当月未审核的预测全部审核锁定 */
function lockForecast() {
    if (confirm('确定要将当月所有未审核的销售预测审核锁定吗？'))
        location.href = 'FrmSaleSummary.lockSaleForecast';
}

/** 重新分配可用量 */
function costTypeAvaiDetail(url) {
    if (confirm('确定要重新分配各成本中心的可用量吗？'))
        location.href = url;
}

/** 审核勾选的预售量借调 */
function updateAdjustFinal() {
    submitChecked('FrmSaleAdjust.updateFinal');
}

/** 将勾选的销售单明细加入调拨记录 */
function appendToTransfer() {
    submitChecked('FrmSaleTransfer.append');
}

/** 审核勾选的调拨记录 */
function updateFinal() {
    submitChecked('FrmSaleTransfer.updateFinal');
}
