/* 销售预测单物料分析：保存请购数量（逐层展开材料见 page.js） */

function isPhone() {
    return /Android|iPhone|iPad|Mobile/i.test(navigator.userAgent);
}

/** 表格的一行：get(栏位) 取该栏的输入值或文字 */
function GridRow(row) {
    this.row = $(row);
}

GridRow.prototype.get = function (field) {
    var input = this.row.find('[name="' + field + '"]');
    if (input.length > 0)
        return input.val();
    return this.row.children('td[data-field="' + field + '"]').first().text().trim();
};

/** 保存改过请购数量的各行（料号、请购数量） */
function updateData(url) {
    var rows = [];
    $('table.dbgrid tr').each(function () {
        var input = $(this).find('input[name=ReqNum_]');
        if (input.length === 0 || ($(this).attr('role') !== 'edit' && input.val() === input.prop('defaultValue')))
            return;
        rows.push({ part_code_: $(this).find('input[name=checkBoxName]').val().split('`')[0], ReqNum_: input.val() });
    });
    if (rows.length === 0) {
        showMsg('没有修改请购数量！');
        return;
    }
    $.ajax({ url: url, type: 'post', data: { data: JSON.stringify(rows) }, dataType: 'text' }).always(function (reply) {
        var rm = replyMessage(reply);
        showMessage(rm.message, rm.result);
    });
}
