/* 年度返点统计、客户返点：表格的保存见 page.js 的 updateData */

/** 超出金额：本年目标大于 0 且本年销售超出目标时为超出部分，否则为 0；写入各行资料及“超出金额”栏 */
function compute() {
    var column = $('table.dbgrid th').filter(function () {
        return $(this).text() === '超出金额';
    }).index();
    $('tr[data-row]').each(function () {
        var row = $(this).data('row');
        var target = parseFloat($(this).find('input[name=AmountTarget_]').val()) || 0;
        var amount = parseFloat(row.Amount_) || 0;
        row.OverAmount_ = target > 0 && amount > target ? amount - target : 0;
        if (column >= 0)
            $(this).children('td').eq(column).text(row.OverAmount_);
    });
}
