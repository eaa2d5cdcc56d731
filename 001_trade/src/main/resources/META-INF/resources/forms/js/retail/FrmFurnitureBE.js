/* 出货扫描（家具）：输入单号或序列号，扫描枪输入后以回车送出（扫描提示音见 page.js） */

/** 光标停在单号栏位 */
function page_init() {
    $('#TBNo_').focus().select();
}

/** 扫描：已输入序列号时送出，否则光标停在序列号栏位等待扫描枪输入 */
function scanBarcode() {
    var input = $('#SerialNumber_');
    if (input.val())
        input.closest('form').find('[name=submit]').first().click();
    else
        input.focus();
}
