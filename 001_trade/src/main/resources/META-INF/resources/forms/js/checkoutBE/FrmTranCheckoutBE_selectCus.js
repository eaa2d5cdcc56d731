/* 收银台选择客户：点选客户行即选择该客户 */

/** 点在客户行上（不在链接上）时打开该行的选择链接 */
function initTrEvent() {
    $('table.dbgrid').on('click', 'tr', function (e) {
        if ($(e.target).is('a,input'))
            return;
        var link = $(this).find('a').filter(function () {
            return $(this).text().trim() === '选择';
        }).first();
        if (link.length)
            link[0].click();
    });
}
