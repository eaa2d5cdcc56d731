/* 采购订单（委外）单身修改页面：数量、件数、单价、折数、包装单价与赠品联动金额 */
var Application = Application || {};

/** 单据状态：非草稿时栏位不可修改 */
function page_main(status) {
    Application.Status_ = status;
    if (String(status) !== '0')
        $('form input').not('[type=hidden]').prop('readonly', true).filter('[type=checkbox]').prop('disabled', true);
}

function fieldValue(field) {
    return parseFloat($('#' + field).val()) || 0;
}

function roundTo(value, point) {
    var scale = Math.pow(10, point);
    return Math.round(value * scale) / scale;
}

/** 金额：赠品为 0，否则为数量乘单价；赠品数量随之 */
function computeAmount() {
    var free = $('#IsFree_').prop('checked');
    $('#OriAmount_').val(free ? 0 : roundTo(fieldValue('Num_') * fieldValue('OriUP_'), 2));
    $('#SpareNum_').val(free ? fieldValue('Num_') : 0);
}

/** 数量：件数为数量除以包装量 */
function Num_oninput() {
    if (Application.Rate1_)
        $('#Num1_').val(roundTo(fieldValue('Num_') / Application.Rate1_, 4));
    computeAmount();
}

/** 件数：数量为件数乘包装量 */
function Num1_oninput() {
    $('#Num_').val(roundTo(fieldValue('Num1_') * (Application.Rate1_ || 1), 4));
    computeAmount();
}

/** 单价：折数为单价除以标准价 */
function OriUP_oninput() {
    if (Application.GoodUP_)
        $('#Discount_').val(roundTo(fieldValue('OriUP_') / Application.GoodUP_, 2));
    computeAmount();
}

/** 折数：单价为标准价乘折数 */
function Discount_oninput() {
    if (Application.GoodUP_)
        $('#OriUP_').val(roundTo(Application.GoodUP_ * fieldValue('Discount_'), Application.oriUPPoint || 4));
    computeAmount();
}

/** 赠品：金额为 0，赠品数量为数量 */
function IsFree_onclick() {
    computeAmount();
}

/** 包装单价：包装金额为件数乘包装单价 */
function BoxOriUP_oninput() {
    $('#BoxOriAmount_').val(roundTo(fieldValue('Num1_') * fieldValue('BoxOriUP_'), 2));
}
