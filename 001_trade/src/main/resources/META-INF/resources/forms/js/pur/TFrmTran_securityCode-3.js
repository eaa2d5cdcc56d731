/* 单身防伪码扫描：打开扫描页面，扫描或退回的选择（扫描栏位与提示音见 page.js） */

/** 打开单身的防伪码扫描页面 */
function scanSecurityCode(url, tbNo, it, status, num, partCode, cwCode) {
    location.href = url + '?' + $.param({ tbNo: tbNo, it: it, status: status, num: num, partCode: partCode, cwCode: cwCode });
}

/** 扫描或退回：依 num（1 扫描，-1 退回）选定单选框 */
function page_init(num) {
    var value = num === '-1' ? '-1' : '1';
    $('input[type=radio]').each(function () {
        this.checked = this.value === value;
    });
}

function exportExcel(url) {
    location.href = url;
}
