/* 出货扫描（家具）页面（扫描提示音见 page.js） */

/** 光标停在单号栏位 */
function page_init() {
    $('#TBNo_').trigger('focus').trigger('select');
}

/** 扫描：光标移到序列号栏位，由扫描枪输入后以回车送出 */
function scanBarcode() {
    $('#SerialNumber_').val('').trigger('focus');
}
