/* 单身防伪码扫描：打开扫描页面，扫描或退回的选择（扫描栏位与提示音见 page.js） */

/** 打开单身的防伪码扫描页面 */
function scanSecurityCode(url, tbNo, it, status, num, partCode, cwCode) {
    location.href = url + '?' + $.param({ tbNo: tbNo, it: it, status: status, num: num, partCode: partCode, cwCode: cwCode });
}

/** 扫描或退回：依 num（1 扫描，-1 退回）选定单选框 */
function page_init(num) {
    initScanNum(num);
}

function exportExcel(url) {
    location.href = url;
}
