/* 零售单修改页面（收银台亦载入）：功能条码、导入促销包、手机版单身修改 */

/** 打印功能条码（赠品切换、会员切换、单据结帐） */
function printBarcode() {
    window.open(pageFormId() + '.printBarcode');
}

/** 显示导入促销包的表单 */
function importTranSP() {
    $('#append').show();
    $('#SPNo_').focus();
}

/** 手机版单身：输入框依其 role 命名并记上该行序号（数量栏的 data-num_），以便保存时送出，并重算金额 */
function onGridEdit_phone(input) {
    Application.changed = true;
    var row = $(input).closest('tr');
    var line = row.find('[data-num_]');
    while (line.length === 0 && row.prev().length) {
        row = row.prev();
        line = row.find('[data-num_]');
    }
    var data = JSON.parse(line.attr('data-num_'));
    var inputs = row.nextUntil(':has([data-num_])').addBack().find('input[role]');
    inputs.each(function () {
        $(this).attr({ name: $(this).attr('role'), 'data-rec': data.It_ });
    });
    var value = function (role) {
        return parseFloat(inputs.filter('[role=' + role + ']').val()) || 0;
    };
    if ($(input).attr('role') === 'Discount_')
        inputs.filter('[role=OriUP_]').val(Math.round(parseFloat(data.GoodUP_) * value('Discount_') * 10000) / 10000);
    var amount = data.IsFree_ === 'true' ? 0 : Math.round(value('Num_') * value('OriUP_') * 100) / 100;
    row.nextUntil(':has([data-num_])').addBack().find('span[role=OriAmount_]').text(amount);
}
