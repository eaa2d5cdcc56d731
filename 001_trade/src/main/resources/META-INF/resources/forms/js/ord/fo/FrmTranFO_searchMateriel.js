/* 销售预测单物料分析：建议采购复制到请购数量时读取各行（保存请购数量与逐层展开材料见 page.js） */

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
