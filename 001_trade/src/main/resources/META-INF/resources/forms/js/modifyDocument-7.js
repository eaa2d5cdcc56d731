/*
 * 单据修改页面共用的脚本：保存（单头与单身一并送出）、生效与撤销、作废、删除单身、签核、显示切换与消息。
 * 单头为保存按钮所在的表单，单身为表格中带 data-rec 的输入框（data-rec 为单身序号）。
 */
var Application = Application || {};

function showMsg(text) {
    showMessage(text);
}

/** 服务端的回答 {"result":..,"message":..}；不是 JSON 时取其文字 */
function readReply(reply) {
    try {
        var rm = typeof reply === 'string' ? JSON.parse(reply) : reply;
        if (rm && rm.message !== undefined)
            return rm;
    } catch (e) {
    }
    return { result: false, message: $('<div>').html(reply).text().trim() };
}

/** 页面的表单编号，如 /forms/TFrmTranBC.modify 的 TFrmTranBC */
function pageFormId() {
    var path = location.pathname.substring(location.pathname.lastIndexOf('/') + 1);
    return path.split('.')[0];
}

/** 收集单身：[[序号栏位, 栏位...], [序号, 值...]...]，序号栏位依单头的命名方式为 It_ 或 it_ */
function getBodyLines(head) {
    var itField = $(head).find('[name=tb_no_]').length > 0 ? 'it_' : 'It_';
    var fields = [], lines = {}, recs = [];
    $('[data-rec]').not($(head).find('[data-rec]')).each(function () {
        if (!this.name)
            return;
        var rec = $(this).attr('data-rec');
        if (!lines[rec]) {
            lines[rec] = {};
            recs.push(rec);
        }
        if (fields.indexOf(this.name) < 0)
            fields.push(this.name);
        lines[rec][this.name] = this.type === 'checkbox' ? this.checked : this.value;
    });
    var body = [[itField].concat(fields)];
    recs.forEach(function (rec) {
        var line = [parseInt(rec, 10)];
        fields.forEach(function (field) {
            line.push(lines[rec][field] === undefined ? '' : lines[rec][field]);
        });
        body.push(line);
    });
    return body;
}

/** 保存：单头取按钮所在表单的栏位，单身取表格的输入框，以 data 送至 url，并显示其回答 */
function saveTran(url, sender) {
    var form = sender && sender.form ? sender.form : document.getElementById('search');
    var head = {};
    $(form).find('input[name], select[name], textarea[name]').each(function () {
        if (this.type === 'button' || this.type === 'submit')
            return;
        head[this.name] = this.type === 'checkbox' ? this.checked : this.value;
    });
    var data = { head: head, body: getBodyLines(form) };
    if (sender)
        sender.disabled = true;
    $.ajax({ url: url, type: 'post', data: { data: JSON.stringify(data) }, dataType: 'text' }).always(function (reply) {
        if (sender)
            sender.disabled = false;
        var rm = readReply(typeof reply === 'string' ? reply : reply.responseText);
        if (rm.result)
            Application.changed = false;
        // 保存成功后重新载入，单身以保存后的序号与金额显示
        showMessage(rm.message, rm.result);
    });
}

function saveTran_phone(url, sender) {
    saveTran(url, sender);
}

/** 生效、撤销等按钮随表单送出（status 为按钮的值）；送出前提示处理中 */
function updateStatus() {
    Application.changed = false;
    showMessage('正在处理，请稍候...');
}

/** 作废：确认后以按钮的值送出所在表单 */
function cancelAlter(sender) {
    if (!confirm('确定要作废此单据吗？'))
        return;
    var form = sender.form;
    $('<input type="hidden">').attr('name', sender.name).val(sender.value).appendTo(form);
    Application.changed = false;
    form.submit();
}

/** 删除单身：确认后将序号 it 送至 url，成功时执行 callback，否则重新载入页面 */
function deleteAlter(url, it, message, callback) {
    if (!confirm(message || '确定要删除此行吗？'))
        return;
    $.ajax({ url: url, type: 'post', data: { it: it }, dataType: 'text' }).always(function (reply) {
        var rm = readReply(typeof reply === 'string' ? reply : reply.responseText);
        if (rm.result && typeof callback === 'function')
            callback(rm);
        else
            showMessage(rm.message, rm.result);
    });
}

function deleteRowAlter(url, it) {
    deleteAlter(url, it);
}

function deleteBodyAlter(url, it) {
    deleteAlter(url, it);
}

function refreshPage(rm) {
    showMessage(rm && rm.message ? rm.message : '', true);
}

/** 打开页面 */
function callForm(url) {
    location.href = url;
}

/** 显示或隐藏编号为 id 的元素 */
function displaySwitchID(id) {
    var item = document.getElementById(id);
    if (item)
        item.style.display = item.style.display === 'none' ? '' : 'none';
}

function displaySwitch(recNo) {
    displaySwitchID('tr' + recNo + '_1');
}

/** 签核：同意或拒签，显示签核备注框 */
function agree(flowIt, tbNo) {
    showCheck('1', flowIt, tbNo);
}

function disAgree(flowIt, tbNo) {
    showCheck('0', flowIt, tbNo);
}

function showCheck(isAgree, flowIt, tbNo) {
    var form = $('input[name=isAgree]').closest('form');
    form.find('[name=isAgree]').val(isAgree);
    if (flowIt)
        form.find('[name=flowIt]').val(flowIt);
    if (tbNo)
        form.find('[name=flowTBNo]').val(tbNo);
    $('#checkRemarkHtml').show();
}

/** 签核备注框的确认：拒签须有备注，以签核表单送至 url */
function submitCheck(url) {
    var form = $('input[name=flowRemark]').closest('form');
    var remark = $('#checkRemark').val() || '';
    if (form.find('[name=isAgree]').val() === '0' && remark === '') {
        $('#checkMsg').text('请输入拒签备注！');
        return;
    }
    form.find('[name=flowRemark]').val(remark);
    if (url)
        form.attr('action', url);
    form[0].submit();
}

/** 查看单据的签核记录 */
function showFlowRecord(tbNo) {
    location.href = pageFormId() + '.showFlowRecord?tbNo=' + encodeURIComponent(tbNo);
}

/** 单据状态，供单身编辑时判断 */
function page_main(status) {
    Application.status = status;
}

/** 单身或单头有修改 */
function onGridEdit() {
    Application.changed = true;
}

function onThEdit() {
    Application.changed = true;
}

/** 自动保存：每 second 秒，有修改时按下保存按钮 */
function initTran(second) {
    var seconds = parseInt(second, 10);
    if (!(seconds > 0))
        return;
    setInterval(function () {
        if (Application.changed)
            $('button[name=status][value=save]').first().click();
    }, seconds * 1000);
}

/** 单身仓别：选中栏位文字以便改填仓别代码 */
function selectCWCode(input) {
    input.select();
}

/** 打印报表：已打印过的单据先确认 */
function alertPrint(times, tbNo, url) {
    if (times > 0 && !confirm('单据 ' + tbNo + ' 已打印 ' + times + ' 次，确定要再次打印吗？'))
        return;
    window.open(url);
}


/** 零售单据的快捷键：Ctrl+S 保存 */
function ModifyShortcuts() {
    $(document).on('keydown', function (e) {
        if (e.ctrlKey && (e.key === 's' || e.key === 'S')) {
            e.preventDefault();
            $('button[name=status][value=save]').first().click();
        }
    });
}

// w1
/** 表格的一行：以栏位名读写该行的输入框 */
function GridRow(tr) {
    this.tr = $(tr);
}

GridRow.prototype.getCell = function (field) {
    return this.tr.find('[name="' + field + '"]').closest('td');
};

/** 栏位的值；该行没有此栏位时为 undefined */
GridRow.prototype.get = function (field) {
    var input = this.tr.find('[name="' + field + '"]');
    if (input.length === 0)
        return undefined;
    return input.is(':checkbox') ? input.prop('checked') : input.val();
};

GridRow.prototype.set = function (field, value) {
    this.tr.find('[name="' + field + '"]').val(value);
};
