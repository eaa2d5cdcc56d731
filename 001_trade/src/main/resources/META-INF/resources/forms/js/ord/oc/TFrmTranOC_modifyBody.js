/* 网单单身修改页面 */
var Application = Application || {};

/** 单据状态：非草稿时表单只读 */
function page_main(status) {
    Application.status = status;
    if (status != 0)
        $('form input[type=text]').prop('readonly', true);
}

/** 金额：数量乘单价，赠品为 0 */
function amountOC() {
    var num = parseFloat($('#Num_').val()) || 0;
    var price = parseFloat($('#OriUP_').val()) || 0;
    $('#OriAmount_').val($('#IsFree_').prop('checked') ? 0 : Math.round(num * price * 100) / 100);
}

function Num_oninput() {
    amountOC();
}

function OriUP_oninput() {
    amountOC();
}

function IsFree_onclick() {
    amountOC();
}
