/* 在线采购单单身修改页面 */
var Application = Application || {};

/** 单据状态：非草稿时表单只读 */
function page_main(status) {
    Application.status = status;
    if (status != 0)
        $('form input[type=text]').prop('readonly', true);
}

/** 数量变动时重算金额（赠品金额为 0） */
function Num_oninput() {
    var num = parseFloat($('#Num_').val()) || 0;
    var price = parseFloat($('#OriUP_').val()) || 0;
    $('#OriAmount_').val($('#IsFree_').prop('checked') ? 0 : Math.round(num * price * 100) / 100);
}
