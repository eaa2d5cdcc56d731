/* 批号分箱数据维护页面：保存改过的各行、自动保存 */
var Application = Application || {};

/** 改过的各行（含勾选框的 UID_ 与该行的输入栏位） */
function changedRows() {
    var rows = [];
    $('table.dbgrid tr').each(function () {
        var inputs = $(this).find('input[data-rec]');
        var changed = inputs.filter(function () {
            return this.value !== this.defaultValue;
        });
        if (changed.length === 0)
            return;
        var row = { UID_: $(this).find('input[name=checkBoxName]').val() };
        inputs.each(function () {
            row[this.name] = this.value;
        });
        rows.push(row);
    });
    return rows;
}

/** 保存改过的各行至 url */
function updateData(url, silent) {
    var rows = changedRows();
    if (rows.length === 0) {
        if (!silent)
            showMessage('未做任何改动！');
        return;
    }
    $.ajax({ url: url, type: 'post', data: { data: JSON.stringify(rows) }, dataType: 'text' }).always(function (reply) {
        var rm = replyMessage(reply);
        if (rm.result)
            $('table.dbgrid input[data-rec]').each(function () {
                this.defaultValue = this.value;
            });
        showMessage(rm.message);
    });
}

/** 每分钟自动保存改过的各行 */
function initAutoSave(url) {
    setInterval(function () {
        updateData(url, true);
    }, 60000);
}
