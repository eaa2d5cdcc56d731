/* 预售量批次转移：各行的总数量随每月预售量而变 */

function page_main() {
    gridCountNum();
}

/** 每行的总数量为 1 至 12 月预售量之和，写入“总数量”栏 */
function gridCountNum() {
    var column = $('table.dbgrid th').filter(function () {
        return $(this).text() === '总数量';
    }).index();
    $('tr[data-row]').each(function () {
        var total = 0;
        $(this).find('input[name^=CurrentMonth]').each(function () {
            total += parseFloat(this.value) || 0;
        });
        if (column >= 0)
            $(this).children('td').eq(column).text(total);
    });
}
