/* 条码扫描页面（入库或退回）：扫描栏位、入库或退回的选择与提示音见 page.js */

function page_main(num) {
    initScanNum(num);
}
