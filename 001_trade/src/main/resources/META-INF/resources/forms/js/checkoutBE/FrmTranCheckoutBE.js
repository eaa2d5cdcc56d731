/*
 * 收银台（零售单）页面：功能键、单身的修改与点选、打印、清空确认、全屏。
 * 底部按钮的文字以功能键开头（F1 增加）或以其结尾（保存(F1)），按下功能键即按下该按钮。
 */
var Application = Application || {};

/** 按下文字以 key 开头或以 (key) 结尾的底部按钮 */
function clickKeyButton(key) {
    var button = $('footer button').filter(function () {
        var text = $(this).text().trim();
        return text.indexOf(key + ' ') === 0 || text.indexOf('(' + key + ')') >= 0;
    }).first();
    if (button.length === 0 || button.prop('disabled'))
        return false;
    button.click();
    return true;
}

function bindKeyButtons() {
    if (Application.keyButtons)
        return;
    Application.keyButtons = true;
    $(document).on('keydown', function (e) {
        if (/^F\d+$/.test(e.key) && clickKeyButton(e.key))
            e.preventDefault();
    });
}

/** 收银台的功能键 */
function initExecuteKeyDownEvent() {
    bindKeyButtons();
}

/** 子页面：ESC 回到 formId 页面，功能键按下对应按钮 */
function initEscEvent(formId) {
    bindKeyButtons();
    $(document).on('keydown', function (e) {
        if (e.key === 'Escape')
            location.href = formId;
    });
}

/** 收款页面：功能键按下对应按钮，输入收款时算出找零 */
function initAccountEvent() {
    bindKeyButtons();
    $('#PayAmount_').on('input', function () {
        var give = (parseFloat(this.value) || 0) - (parseFloat($('#TOriAmount_').val()) || 0);
        $('#GiveAmount_').val(give > 0 ? Math.round(give * 100) / 100 : 0);
    });
}

/** 页面不设样式，按钮保持原样 */
function setButtonSize() {
}

/** 已生效的单据：单身不可再改 */
function setEffectStatus() {
    Application.status = 1;
    $('#grid').find('input').prop('disabled', true);
}

/** 表格栏位的标题（可修改的栏位标题前有 *） */
var gridCaptions = { Num_: '数量', Discount_: '折数', OriUP_: '单价', GoodUP_: '标准价', OriAmount_: '金额', IsFree_: '赠品' };

function gridColumn(field) {
    var index = -1;
    $('#grid tr').first().children('th').each(function (i) {
        if ($(this).text().replace('*', '').trim() === gridCaptions[field])
            index = i;
    });
    return index;
}

/** 单身的行与其序号（赠品勾选框的 data-rec，否则为第一栏） */
function gridLines(callback) {
    $('#grid tr').slice(1).each(function () {
        var cells = $(this).children('td');
        var box = $(this).find('input[data-rec]').first();
        var rec = box.length ? box.attr('data-rec') : cells.first().text().trim();
        callback($(this), cells, rec);
    });
}

/** 可修改的栏位（以逗号分隔）改为输入框，保存时随单身送出，修改时重算该行的单价与金额 */
function initGridEdit(fields, tbNo) {
    fields.split(',').forEach(function (field) {
        var column = gridColumn(field);
        if (column < 0)
            return;
        gridLines(function (row, cells, rec) {
            var cell = cells.eq(column);
            var input = $('<input type="text">').attr({ name: field, 'data-rec': rec }).val(cell.text().trim());
            cell.empty().append(input);
        });
    });
    $('#grid').on('change', 'input[data-rec]', function () {
        Application.changed = true;
        var row = $(this).closest('tr');
        var cells = row.children('td');
        var value = function (field) {
            var input = row.find('[name=' + field + ']');
            return parseFloat(input.length ? input.val() : cells.eq(gridColumn(field)).text()) || 0;
        };
        if (this.name === 'Discount_' && value('GoodUP_') !== 0)
            row.find('[name=OriUP_]').val(Math.round(value('GoodUP_') * value('Discount_') * 10000) / 10000);
        if (this.name === 'OriUP_' && value('GoodUP_') !== 0)
            row.find('[name=Discount_]').val(Math.round(value('OriUP_') / value('GoodUP_') * 100) / 100);
        var free = row.find('[name=IsFree_]').prop('checked');
        cells.eq(gridColumn('OriAmount_')).text(free ? 0 : Math.round(value('Num_') * value('OriUP_') * 100) / 100);
    });
}

/** 点在所列栏位（以逗号分隔）的格子上时，如同点其中的勾选框或链接 */
function initTdClick(fields, tbNo) {
    var names = fields.split(',');
    $('#grid').on('click', 'td', function (e) {
        if (e.target !== this)
            return;
        var item = $(this).find('input[data-rec], a').filter(function () {
            return names.indexOf(this.name) >= 0 || (names.indexOf('fdDelete') >= 0 && /deleteBody/.test(this.href || ''));
        }).first();
        if (item.length)
            item[0].click();
    });
}

/** 打印：草稿单据由 url 强制打印，其它单据打开其报表 */
function print(url, status) {
    window.open(url);
}

/** 确认后打开 url */
function showHrefConfirm(title, message, url) {
    if (confirm(title + '：' + message))
        location.href = url;
}

/** 全屏：浏览器支持时切换全屏，否则提示按 F11 */
function setFullScreenTips() {
    var element = document.documentElement;
    if (document.fullscreenElement)
        document.exitFullscreen();
    else if (element.requestFullscreen)
        element.requestFullscreen();
    else
        showMessage('请按键盘上的 F11 键切换全屏');
}
