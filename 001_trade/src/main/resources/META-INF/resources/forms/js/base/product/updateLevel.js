/* 特别关注客户的关注等级 */

/** 变更勾选客户的关注等级 */
function updateLevel() {
    if (!checkedValues('checkBoxName').length) {
        alert('请选择要修改等级的客户！');
        return;
    }
    var level = prompt('关注等级（0 普通，1 重要，2 极重要）：', '0');
    if (level === null)
        return;
    var form = $('#form2');
    form.find('input[name=level]').remove();
    $('<input type="hidden" name="level">').val(level).appendTo(form);
    form.attr('method', 'post').attr('action', 'FrmSpecialCus.updateCusLevel');
    form[0].submit();
}
