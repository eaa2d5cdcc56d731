/*
 * 单据修改页面共用的脚本：保存（单头与单身一并送出）、生效与撤销、作废、删除单身、签核（显示切换、消息与服务端回答的读取见 page.js）。
 * 单头为保存按钮所在的表单，单身为表格中带 data-rec 的输入框（data-rec 为行的位置，单身序号取自所在行的 data-row）。
 */
var Application = Application || {};

/**
 * 收集单身：[[序号栏位, 栏位...], [序号, 值...]...]，序号栏位依单头的命名方式为 It_ 或 it_；
 * 一行没有某栏位的输入框时取该行的资料（data-row）
 */
function getBodyLines(head) {
    var itField = $(head).find('[name=tb_no_]').length > 0 ? 'it_' : 'It_';
    var fields = [], lines = {}, recs = [], its = {}, rows = {};
    $('[data-rec]').not($(head).find('[data-rec]')).each(function () {
        if (!this.name)
            return;
        var rec = $(this).attr('data-rec');
        if (!lines[rec]) {
            lines[rec] = {};
            recs.push(rec);
            var row = rows[rec] = $(this).closest('tr[data-row]').data('row') || {};
            its[rec] = row[itField] !== undefined ? row[itField] : parseInt(rec, 10);
        }
        if (fields.indexOf(this.name) < 0)
            fields.push(this.name);
        lines[rec][this.name] = this.type === 'checkbox' ? this.checked : this.value;
    });
    var body = [[itField].concat(fields)];
    recs.forEach(function (rec) {
        var line = [its[rec]];
        fields.forEach(function (field) {
            var value = lines[rec][field] !== undefined ? lines[rec][field] : rows[rec][field];
            line.push(value === undefined ? '' : value);
        });
        body.push(line);
    });
    return body;
}

/** 保存：单头取按钮所在表单的栏位，单身取表格的输入框，以 data 送至 url，并显示其回答；表单的检查（如必填栏位）未过时不保存，如同送出表单 */
function saveTran(url, sender) {
    putPhoneLines();
    var form = sender && sender.form ? sender.form : document.getElementById('search');
    if (form && !(form.reportValidity ? form.reportValidity() : form.checkValidity()))
        return;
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

/**
 * 手机版单身：各行的单身取其 data-num_ 中的整行资料（含 onGridEdit_phone 改过的栏位），记为隐藏的输入框，
 * 放在表格之前，行中有名称的输入框（如赠品勾选框）仍以其值为准
 */
function putPhoneLines() {
    $('#phoneLines').remove();
    var box = $('<div id="phoneLines" hidden></div>');
    $('[data-num_]').each(function () {
        var line = $(this).data('num_');
        if (!line || typeof line !== 'object')
            return;
        Object.keys(line).forEach(function (field) {
            if (field !== 'It_')
                $('<input type="hidden"/>').attr({ name: field, 'data-rec': line.It_ }).val(String(line[field])).appendTo(box);
        });
    });
    if (box.children().length)
        box.prependTo('main');
}

/** 手机版保存（saveTran 亦送出手机版的整行单身） */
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

/** 删除单身：确认后将序号 it 送至 url，显示其回答，成功时重新载入页面并执行 callback */
function deleteAlter(url, it, message, callback) {
    if (!confirm(message || '确定要删除此行吗？'))
        return;
    $.ajax({ url: url, type: 'post', data: { it: it }, dataType: 'text' }).always(function (reply) {
        var rm = readReply(typeof reply === 'string' ? reply : reply.responseText);
        showMessage(rm.message, rm.result);
        if (rm.result && typeof callback === 'function')
            callback(rm);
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

/**
 * 单身或单头有修改。改动表格一行的数量、件数、单价、包装单价或赠品时，该行随之连动（page.js 的 lineFollow，如同单身修改页面；
 * 单价与折数保持所填，保存时按用户的优惠权限检查折数）。栏位名依该行的命名方式（有 it_ 时如 ori_up_）；没有输入框的栏位改其
 * 文字与该行的资料，并以隐藏的输入框随该行送出
 */
function onGridEdit() {
    Application.changed = true;
    var input = window.event ? window.event.target : null;
    var tr = $(input).closest('tr[data-row]');
    var row = tr.data('row');
    if (!input || !row)
        return;
    var name = function (field) {
        return row.it_ === undefined ? field : field.replace(/([a-z\d])([A-Z])/g, '$1_$2').toLowerCase();
    };
    var field = ['Num_', 'Num1_', 'OriUP_', 'BoxOriUP_', 'IsFree_'].filter(function (item) {
        return name(item) === input.name;
    })[0];
    if (!field)
        return;
    lineFollow(field, function (field) {
        var box = tr.find('input[name="' + name(field) + '"]');
        if (field === 'IsFree_')
            return box.length ? box.prop('checked') : String(row[name(field)]) === 'true';
        return parseFloat(box.length ? box.val() : row[name(field)]) || 0;
    }, function (field, number, point) {
        var text = String(parseFloat(number.toFixed(point)));
        var box = tr.find('input[name="' + name(field) + '"]');
        if (box.length) {
            box.val(text);
        } else if (row[name(field)] !== undefined) {
            row[name(field)] = text;
            tr.children('td[data-field="' + name(field) + '"]').text(text).append($('<input type="hidden">')
                .attr({ name: name(field), 'data-rec': $(input).attr('data-rec') }).val(text));
        }
    }, 2);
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


/** 零售单据的快捷键：Ctrl+S 保存 */
function ModifyShortcuts() {
    $(document).on('keydown', function (e) {
        if (e.ctrlKey && (e.key === 's' || e.key === 'S')) {
            e.preventDefault();
            $('button[name=status][value=save]').first().click();
        }
    });
}

/** 删除单身：将序号 it 送至 url，成功后重新载入页面 */
function deleteBody(url, it) {
    deleteAlter(url, it);
}

/** 快录：每行输入「商品编号 数量」，一并加入单据（送至页面的 selectProduct，如同选购商品）；code、tb 为单据的对象与单别 */
function showRapidInput(code, tb) {
    var form = $('#rapidInput');
    if (form.length === 0) {
        form = $('<form id="rapidInput" method="post">').attr('action', pageFormId() + '.selectProduct');
        form.append('<input type="hidden" name="opera" value="append">');
        form.append('<textarea rows="6" cols="30" placeholder="每行一个商品：商品编号 数量"></textarea>');
        form.append($('<button type="button">加入单据</button>').on('click', function () {
            submitRapidInput(form);
        }));
        $('main').first().prepend(form);
    }
    form.show().find('textarea').focus();
}

function submitRapidInput(form) {
    form.find('input[name=partCode], input[name^=num_]').remove();
    form.find('textarea').val().split('\n').forEach(function (line) {
        var item = line.trim().split(/[\s,，]+/);
        if (item[0] === '')
            return;
        form.append($('<input type="hidden" name="partCode">').val(item[0]));
        form.append($('<input type="hidden">').attr('name', 'num_' + item[0]).val(item[1] || 1));
    });
    if (form.find('input[name=partCode]').length === 0) {
        showMessage('请输入商品编号及数量！');
        return;
    }
    Application.changed = false;
    HTMLFormElement.prototype.submit.call(form[0]);
}

/** 复制此单（单别 tb、单号 tbNo）到内存，以便粘贴到其它单据 */
function saveTicket(tb, tbNo) {
    $.ajax({ url: pageFormId() + '.saveTicket', type: 'post', data: { tb: tb, tbNo: tbNo }, dataType: 'text' }).always(function (reply) {
        var rm = readReply(reply);
        showMessage(rm.message, rm.result);
    });
}

/* 多种单据的修改页面共用：统计赠品、手机版单身 */

/** 统计赠品数量及金额：显示 url 回答的消息 */
function collectSpare(url) {
    $.ajax({ url: url, type: 'post', dataType: 'text' }).always(function (reply) {
        showMessage(readReply(reply).message);
    });
}

/**
 * 手机版单身的输入框（role 为栏位）：改过的值记入该行 data-num_ 的整行资料（saveTran_phone 以之送出单身），
 * 该行的输入框依 role 命名并记上行序号（saveTran 以之送出单身），并重算单价与金额
 */
function onGridEdit_phone(input) {
    Application.changed = true;
    var row = $(input).closest('.row, tr');
    var holder = row.find('[data-num_]');
    while (holder.length === 0 && row.prev().length) {
        row = row.prev();
        holder = row.find('[data-num_]');
    }
    var line = holder.data('num_');
    if (!line || typeof line !== 'object')
        return;
    var field = $(input).attr('role');
    line[field] = input.type === 'checkbox' ? input.checked : input.value;
    if (field === 'Num_' && parseFloat(line.Rate1_))
        line.Num1_ = (parseFloat(input.value) || 0) / parseFloat(line.Rate1_);
    var lines = row.nextUntil(':has([data-num_])').addBack();
    var inputs = lines.find('input[role]');
    inputs.each(function () {
        $(this).attr({ name: $(this).attr('role'), 'data-rec': line.It_ });
    });
    var value = function (role) {
        return parseFloat(inputs.filter('[role=' + role + ']').val()) || 0;
    };
    if (field === 'Discount_') {
        line.OriUP_ = Math.round(parseFloat(line.GoodUP_) * value('Discount_') * 10000) / 10000;
        inputs.filter('[role=OriUP_]').val(line.OriUP_);
    }
    var amount = String(line.IsFree_) === 'true' ? 0 : Math.round(value('Num_') * value('OriUP_') * 100) / 100;
    lines.find('span[role=OriAmount_]').text(amount);
}
