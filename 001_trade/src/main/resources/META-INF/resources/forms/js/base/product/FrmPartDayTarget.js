/* 特别关注商品的关注等级；批号分箱数据的自动保存（表格的保存见 page.js 的 updateData） */

/** 变更勾选商品的关注等级 */
function updateLevel() {
    if (!checkedValues('checkBoxName').length) {
        alert('请选择要修改等级的商品！');
        return;
    }
    var level = prompt('关注等级（0 普通，1 重要，2 极重要）：', '0');
    if (level === null)
        return;
    var form = $('#form2');
    form.find('input[name=level]').remove();
    $('<input type="hidden" name="level">').val(level).appendTo(form);
    form.attr('method', 'post').attr('action', 'FrmSpecialPart.updatePartLevel');
    form[0].submit();
}

/** 每分钟保存一次表格的修改至 url */
function initAutoSave(url) {
    setInterval(function () {
        if (changedRows().length)
            updateData(url);
    }, 60000);
}
