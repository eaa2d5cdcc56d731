/* 每个页面共用的脚本（页面模板载入）：查询与录入表单的栏位 */

/** 代码与名称栏位：清空名称时一并清空其旁的代码（隐藏栏位） */
function clearNearHidden() {
    $('input[type=hidden] + input[type=text]').on('change', function () {
        if (this.value === '')
            $(this).prev('input[type=hidden]').val('');
    });
}

/** 勾选表格：点选一行（不在输入框或链接上）时切换该行的勾选框 */
function trCheck() {
    $('table.dbgrid').on('click', 'tr', function (e) {
        if ($(e.target).is('input,a,button,select,textarea,label'))
            return;
        var box = $(this).find('input[type=checkbox]').first();
        if (box.length)
            box.prop('checked', !box.prop('checked'));
    });
}

/** 重新载入后回到原来的位置 */
function trPosition() {
    var key = 'scroll:' + location.pathname;
    var top = sessionStorage.getItem(key);
    if (top)
        window.scrollTo(0, parseInt(top, 10));
    $(window).on('beforeunload', function () {
        sessionStorage.setItem(key, String(window.pageYOffset || 0));
    });
}

// 载入前存下的消息
$(function () {
    var text = sessionStorage.getItem('pageMessage');
    if (text !== null) {
        sessionStorage.removeItem('pageMessage');
        if (text)
            showMessage(text);
    }
});

/** 在页面的消息区显示文字；reload 为真时先存起来，页面重新载入后再显示 */
function showMessage(text, reload) {
    if (reload) {
        sessionStorage.setItem('pageMessage', text);
        location.reload();
        return;
    }
    var box = document.getElementById('message');
    if (!box) {
        box = document.createElement('div');
        box.id = 'message';
        box.className = 'message';
        var main = document.getElementsByTagName('main')[0] || document.body;
        main.insertBefore(box, main.firstChild);
    }
    box.innerText = text;
}

// w3
/** 已勾选的复选框（名称为 name）的值 */
function checkedValues(name) {
    return $('input[type=checkbox][name="' + name + '"]:checked').map(function () {
        return this.value;
    }).get();
}

/** 表格中有修改的行：每行为该行的资料（行的 data-row）加上其中输入框的值 */
function changedRows() {
    var rows = [];
    $('tr[data-row]').each(function () {
        var inputs = $(this).find('input[name]').filter(function () {
            return this.type === 'checkbox' ? this.checked !== this.defaultChecked : this.value !== this.defaultValue;
        });
        if (!inputs.length)
            return;
        var row = $.extend({}, $(this).data('row'));
        inputs.each(function () {
            row[this.name] = this.type === 'checkbox' ? this.checked : this.value;
        });
        rows.push(row);
    });
    return rows;
}

/** 保存表格的修改：有修改的行以 data 送至 url，显示其回答，成功时重新载入页面 */
function updateData(url) {
    $.ajax({ url: url, type: 'post', data: { data: JSON.stringify(changedRows()) }, dataType: 'text' })
        .always(function (reply) {
            var text = typeof reply === 'string' ? reply : reply.responseText;
            var rm;
            try {
                rm = JSON.parse(text);
            } catch (e) {
                rm = { result: false, message: $('<div>').html(text).text().trim() };
            }
            showMessage(rm.message, rm.result);
        });
}

/** 展开或收起第 recNo 行的“更多”栏位 */
function displaySwitch(recNo) {
    var link = $('a[href="javascript:displaySwitch(\'' + recNo + '\')"]');
    var more = link.closest('tr').nextAll('tr.expender').first().find('details');
    more.prop('open', !more.prop('open'));
}

/** 日期栏位：以浏览器的日期选择填写编号为 field 的输入框 */
function showDateDialog(field) {
    var input = document.getElementById(field.split(',')[0]);
    if (!input)
        return;
    input.type = 'date';
    input.focus();
    if (input.showPicker)
        input.showPicker();
}

function showSupDialog(fields) {
    selectDialog(fields, 'SelectSupInfo', '选择供应商');
}

function showDepartmentDialog(fields) {
    selectDialog(fields, 'SelectDeptInfo', '选择部门');
}

function showProductDialog(fields) {
    selectDialog(fields, 'SelectPartInfo', '选择商品');
}

/** 在页面中以浮动框显示标题为 title 的页面 url（如签核记录），页面每次载入后执行 onload；返回浮动框 */
function showIFrameDialog(title, url, onload) {
    var box = $('#iframeDialog');
    if (!box.length) {
        box = $('<div id="iframeDialog" class="dialog"><div><b></b> <a href="javascript:void(0)">关闭</a></div>'
            + '<iframe style="width:100%;height:24em;border:0"></iframe></div>').appendTo('body');
        box.find('a').on('click', function () {
            box.hide();
        });
    }
    box.find('b').text(title);
    box.find('iframe').off('load').on('load', onload || $.noop).attr('src', url);
    return box.show();
}

/**
 * 选择对话框：在浮动框中打开选择页面 form，点选一行的“选择”时，将该行的代码与其后一栏的名称
 * 填入 fields（“代码栏位,名称栏位”）所指的输入框
 */
function selectDialog(fields, form, title) {
    var ids = fields.split(',');
    var box = showIFrameDialog(title, form, function () {
        $(this.contentDocument).on('click', 'table a', function (e) {
            if ($(this).text().trim() !== '选择')
                return;
            e.preventDefault();
            var code = decodeURIComponent((this.getAttribute('href').match(/=([^&=]*)$/) || ['', ''])[1]);
            var cells = $(this).closest('tr').children('td');
            var name = code;
            cells.each(function (i) {
                if ($(this).text().trim() === code && i + 1 < cells.length) {
                    name = cells.eq(i + 1).text().trim();
                    return false;
                }
            });
            $('#' + ids[0]).val(code).trigger('change');
            if (ids.length > 1)
                $('#' + ids[1]).val(name).trigger('change');
            box.hide();
        });
    });
}

// w2
/** 复制文字到剪贴板（clipboard.js，页面载入 js/clipboard.min.js） */
function copyText(text) {
    if (ClipboardJS.copy(text))
        showMessage('复制成功：' + text);
    else
        showMessage('复制失败，请手动复制：' + text);
}
