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

// w2
/** 复制文字到剪贴板（clipboard.js，页面载入 js/clipboard.min.js） */
function copyText(text) {
    if (ClipboardJS.copy(text))
        showMessage('复制成功：' + text);
    else
        showMessage('复制失败，请手动复制：' + text);
}
