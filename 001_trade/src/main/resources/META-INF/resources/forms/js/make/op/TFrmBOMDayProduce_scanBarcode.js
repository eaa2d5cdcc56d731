/* 条码扫描页面（入库或退回）：扫描栏位与提示音见 page.js */

/** 入库（1）或退回（-1）：选定单选框，所选的数量符号以 num 随表单送出 */
function page_main(num) {
    var form = $('#form1');
    var value = num === '-1' ? '-1' : '1';
    var hidden = $('<input type="hidden" name="num"/>').val(value).appendTo(form);
    form.find('input[type=radio]').each(function () {
        this.checked = this.value === value;
    }).on('click', function () {
        form.find('input[type=radio]').not(this).prop('checked', false);
        hidden.val(this.value);
    });
}
