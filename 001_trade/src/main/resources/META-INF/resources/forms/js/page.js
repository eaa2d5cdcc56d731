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

/** 在页面的消息区显示文字；reload 为真时先存起来，重新取得（GET）本页后再显示，不再送出表单 */
function showMessage(text, reload) {
    if (reload) {
        sessionStorage.setItem('pageMessage', text);
        location.replace(location.pathname + location.search);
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
    var rows = changedRows();
    if (!rows.length) {
        showMessage('未做任何改动！');
        return;
    }
    $.ajax({ url: url, type: 'post', data: { data: JSON.stringify(rows) }, dataType: 'text' })
        .always(function (reply) {
            var rm = readReply(reply);
            showMessage(rm.message, rm.result);
        });
}

/** 展开或收起第 recNo 行的“更多”栏位 */
function displaySwitch(recNo) {
    var link = $('a').filter(function () {
        var call = /displaySwitch\('?(\d+)'?\)/.exec(this.getAttribute('href') || '');
        return call !== null && call[1] === String(recNo);
    });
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

function showLogisticsDialog(fields) {
    selectDialog(fields, 'SelectLogistics', '选择物流公司');
}

/** 年月栏位：以浏览器的月份选择（其旁另加的月份输入框）填写编号为 field 的输入框，格式 yyyyMM */
function showYMDialog(field) {
    var input = $(document.getElementById(field.split(',')[0]));
    if (!input.length)
        return;
    var month = input.siblings('input[type=month]');
    if (!month.length)
        month = $('<input type="month"/>').insertAfter(input).on('change', function () {
            input.val(this.value.replace('-', '')).trigger('change');
        });
    month.val(input.val().replace(/^(\d{4})(\d{2})$/, '$1-$2')).trigger('focus');
    if (month[0].showPicker)
        month[0].showPicker();
}

function showCusDialog(fields) {
    selectDialog(fields, 'SelectCusInfo?salesMode=', '选择客户');
}

function showUserDialog(fields) {
    selectDialog(fields, 'SelectUserInfo', '选择人员');
}

function showsalesmanDialog(fields) {
    selectDialog(fields, 'SelectUserInfo', '选择业务人员');
}

function showAccountEditDialog(fields) {
    selectDialog(fields, 'SelectAccount', '选择会计科目');
}

function showPartStockDialog(fields) {
    selectDialog(fields, 'SelectStockCW', '选择仓别');
}

function showBrandDialog(fields) {
    selectDialog(fields, 'SelectBrand', '选择品牌');
}

/** 商品类别：大类，或以 -> 相连的大类、中类、小类 */
function showProductClassDialog(fields) {
    selectDialog(fields, 'SelectPartClass', '选择商品类别');
}

/** 商品大类：所选类别的大类 */
function showPartClassDialog(fields) {
    selectDialog(fields, 'SelectPartClass', '选择商品大类', function (code) {
        return code.split('->')[0];
    });
}

/** 地区搜索：以 / 相连的省、市、县 */
function showAreaDialog(fields) {
    selectDialog(fields, 'SelectArea', '选择地区', function (code) {
        return code.split('->').join('/');
    });
}

/** 收货区域：以 -> 相连的省、市、县 */
function baseAreaDialogDialog(fields) {
    selectDialog(fields, 'SelectArea', '选择区域');
}

function showCusTypeDialog(fields) {
    selectDialog(fields, 'SelectCusType', '选择客户类别');
}

function showCusAreaDialog(fields) {
    selectDialog(fields, 'SelectCusArea', '选择客户区域');
}

/** 成本费用分类的会计科目 */
function showAccountWindowDialog(fields) {
    selectDialog(fields, 'SelectAccount', '选择会计科目');
}

/** 代收企业：客户；给出 salesMode（0 批发，1 零售）时只列出该销售模式的客户 */
function showFastCorpDialog(fields, salesMode) {
    selectDialog(fields, 'SelectCusInfo?salesMode=' + (salesMode || ''), '选择代收企业');
}

/** 单身的仓别：列出各仓别及单身商品 partCode 在各仓的库存 */
function showPartCodePartStockDialog(fields, partCode) {
    selectDialog(fields, 'SelectPartStock?partCode=' + encodeURIComponent(partCode || ''), '选择仓别');
}

/** 备注：在输入框中编辑编号为 field 的栏位的文字 */
function showRemarkDialog(field) {
    var input = $(document.getElementById(field.split(',')[0]));
    var text = window.prompt('备注', input.val());
    if (text !== null)
        input.val(text).trigger('change');
}

/** 借调对象：商品 partCode 在 ym 月有预售的人员（申请对象为 applyCode，team 为 'true' 时按小组） */
function showSaleCurrentNumDialog(fields, partCode, ym, applyCode, team) {
    selectDialog(fields, 'SelectSaleCurrentNum?' + $.param({ partCode: partCode, ym: ym, applyCode: applyCode, team: team }),
        '选择借调对象');
}

/** 临时优惠的优惠原因 */
function showTempPrefererntialDialog(fields) {
    selectDialog(fields, 'SelectDiscReason', '选择优惠原因');
}

/** 刷卡账户：所选银行帐户的名称 */
function showsaBankNameDialog(fields) {
    selectDialog(fields, 'SelectBankInfo', '选择刷卡账户', function (code, name) {
        return name;
    });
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
 * 选择对话框：在浮动框中打开选择页面 form，点选一行的“选择”（没有转向页面时为文字）时，将其后一栏的代码与再后一栏的
 * 名称填入 fields（“代码栏位,名称栏位”）所指的输入框；给出 value 时代码栏位填入 value(代码, 名称)
 */
function selectDialog(fields, form, title, value) {
    var ids = fields.split(',');
    var box = showIFrameDialog(title, form, function () {
        $(this.contentDocument).on('click', 'table td', function (e) {
            if ($(this).text().trim() !== '选择')
                return;
            e.preventDefault();
            var next = $(this).nextAll('td');
            var code = next.eq(0).text().trim();
            var name = next.length > 1 ? next.eq(1).text().trim() : code;
            $('#' + ids[0]).val(value ? value(code, name) : code).trigger('change');
            if (ids.length > 1)
                $('#' + ids[1]).val(name).trigger('change');
            box.hide();
        });
    });
}

/** 复制文字到剪贴板（clipboard.js，页面载入 js/clipboard.min.js） */
function copyText(text) {
    if (ClipboardJS.copy(text))
        showMessage('复制成功：' + text);
    else
        showMessage('复制失败，请手动复制：' + text);
}

/* 多种单据页面共用：栏位选取、导入勾选的明细、单身数量与金额连动、选择对话框、扫描与提示音、条码打印 */
var Application = Application || {};

/** 光标停在 ids（以逗号分隔的栏位编号）的第一个栏位，点入这些栏位时选中其文字 */
function setFocusSelect(ids) {
    var list = ids.split(',');
    list.forEach(function (id) {
        $(document.getElementById(id)).on('click', function () {
            this.select();
        });
    });
    $(document.getElementById(list[0])).trigger('focus').trigger('select');
}

/** 页面的表单编号，如 /forms/TFrmTranBC.modify 的 TFrmTranBC */
function pageFormId() {
    var path = location.pathname.substring(location.pathname.lastIndexOf('/') + 1);
    return path.split('.')[0];
}

/** 勾选框 name 中已勾选的值，连同来源单别 fromTB 与目标单别 toTB，交给 shop_addTBNo */
function getParams(fromTB, toTB, name) {
    var products = $('input[name="' + name + '"]:checked').map(function () {
        return this.value;
    }).get();
    return { fromTB: fromTB, toTB: toTB, products: products };
}

/** 来源与目标单别对应的导入功能，未列出者为 copy<来源>To<目标>（如 copyDAToAB） */
var shopAppendFuncs = { 'AB>OD': 'ABDetailAppendBody', 'OD>OD': 'ODDetailAppendBody', 'AB>AB': 'ABDetailAppendBody',
    'AB>BG': 'ABDetailAppendBody', 'AG>BC': 'AGAppendBody', 'BG>AG': 'copyCusBGToAG', 'AG>AG': 'copyCusAGToAG' };

/** 加入单据明细：整张来源单 tbNo 或勾选的明细 products，送至本页面的导入功能，显示其回答 */
function shop_addTBNo(params) {
    if (params.products && params.products.length === 0) {
        showMessage('请先勾选要加入的明细！');
        return;
    }
    var func = shopAppendFuncs[params.fromTB + '>' + params.toTB] || ('copy' + params.fromTB + 'To' + params.toTB);
    postShopping(pageFormId() + '.' + func, { tbNo: params.tbNo, products: params.products });
}

/** ajax 的回答（文字或失败的请求）中的 {"result":..,"message":..}；不是 JSON 时取其文字 */
function readReply(reply) {
    var text = typeof reply === 'string' ? reply : reply.responseText;
    try {
        var rm = JSON.parse(text);
        if (rm && rm.message !== undefined)
            return rm;
    } catch (e) {
    }
    return { result: false, message: $('<div>').html(text).text().trim() };
}

/** 以 data 送至 url（数组逐项送出），在消息区显示其回答的 msg（可含链接与脚本） */
function postShopping(url, data) {
    $.ajax({ url: url, type: 'post', data: data, traditional: true, dataType: 'text' }).always(function (reply) {
        var text = typeof reply === 'string' ? reply : reply.responseText;
        var msg;
        try {
            msg = JSON.parse(text).msg;
        } catch (e) {
            msg = $('<div>').text(text).html();
        }
        showMessage('');
        $('#message').html(msg);
    });
}

function showMsg(text) {
    showMessage(text);
}

/** 显示或隐藏编号为 id 的元素 */
function displaySwitchID(id) {
    var item = document.getElementById(id);
    if (item)
        item.style.display = item.style.display === 'none' ? '' : 'none';
}

/** 打印报表：已打印过的单据先确认 */
function alertPrint(times, tbNo, url) {
    if (times > 0 && !confirm('单据 ' + tbNo + ' 已打印 ' + times + ' 次，确定要再次打印吗？'))
        return;
    window.open(url);
}

/** 物料分析与用料齐套查询：展开或收起该行的下层材料，即 url 查得的表格各行（行标识 it 为上级行标识加行号），插在该行之后 */
function showBillDetailed(it, url) {
    var link = $('a').filter(function () {
        return ($(this).attr('href') || '').indexOf("showBillDetailed('" + it + "'") >= 0;
    }).first();
    var children = $('tr[data-pid="' + it + '"], tr[data-pid^="' + it + '-"]');
    if (children.length > 0) {
        children.remove();
        link.text('+');
        return;
    }
    $.get(url + (url.indexOf('?') >= 0 ? '&' : '?') + 'pid=' + encodeURIComponent(it), function (html) {
        var rows = $('<div>').append($.parseHTML(html)).find('table.dbgrid tr').slice(1);
        rows.attr('data-pid', it);
        link.closest('tr').after(rows);
        link.text('-');
    }, 'text');
}

/* 单身修改页面（modifyBody）：Application.Rate1_、GoodUP_、oriUPPoint 由页面给出，金额按原币小数位（Point1_，默认 2 位） */
function bodyValue(id) {
    return parseFloat($(document.getElementById(id)).val()) || 0;
}

function setBodyValue(id, value, point) {
    $(document.getElementById(id)).val(String(parseFloat(value.toFixed(point))));
}

function bodyRate() {
    return Application.Rate1_ || bodyValue('Rate1_') || 1;
}

function bodyGoodUP() {
    return Application.GoodUP_ || bodyValue('GoodUP_');
}

function bodyUPPoint() {
    return Application.oriUPPoint === undefined ? 4 : Application.oriUPPoint;
}

/**
 * 单身一行改动栏位 field 后随之连动的件数（数量 ÷ 包装量）或数量、赠品数量、金额（数量 × 单价）与包装金额（件数 × 包装单价）：
 * get(栏位) 取其数值（赠品为真假），set(栏位, 值, 小数位) 写回，金额取 point 位小数；单身修改页面与表格（onGridEdit）共用
 */
function lineFollow(field, get, set, point) {
    if (field === 'Num_')
        set('Num1_', get('Num_') / (get('Rate1_') || 1), 4);
    if (field === 'Num1_')
        set('Num_', get('Num1_') * (get('Rate1_') || 1), 4);
    var free = get('IsFree_');
    set('SpareNum_', free ? get('Num_') : 0, 4);
    set('OriAmount_', free ? 0 : get('Num_') * get('OriUP_'), point);
    set('BoxOriAmount_', free ? 0 : get('Num1_') * get('BoxOriUP_'), point);
}

/** 单身修改页面改动 field 后的连动（未给 field 时为赠品数量与金额、包装金额） */
function bodyAmount(field) {
    lineFollow(field, function (id) {
        return id === 'IsFree_' ? $('#IsFree_').is(':checked') : id === 'Rate1_' ? bodyRate() : bodyValue(id);
    }, setBodyValue, document.getElementById('Point1_') ? bodyValue('Point1_') : 2);
}

function Num_oninput() {
    bodyAmount('Num_');
}

function Num1_oninput() {
    bodyAmount('Num1_');
}

function Discount_oninput() {
    setBodyValue('OriUP_', bodyGoodUP() * bodyValue('Discount_'), bodyUPPoint());
    setBodyValue('BoxOriUP_', bodyValue('OriUP_') * bodyRate(), bodyUPPoint());
    bodyAmount();
}

function OriUP_oninput() {
    if (bodyGoodUP() !== 0)
        setBodyValue('Discount_', bodyValue('OriUP_') / bodyGoodUP(), 2);
    setBodyValue('BoxOriUP_', bodyValue('OriUP_') * bodyRate(), bodyUPPoint());
    bodyAmount();
}

function BoxOriUP_oninput() {
    setBodyValue('OriUP_', bodyValue('BoxOriUP_') / bodyRate(), bodyUPPoint());
    if (bodyGoodUP() !== 0)
        setBodyValue('Discount_', bodyValue('OriUP_') / bodyGoodUP(), 2);
    bodyAmount();
}

function IsFree_onclick() {
    bodyAmount();
}

/** 销售订单结账（指定帐套）：现金收款须输入，确认后送出结账表单；其页面（TFrmTranOD.accounts）不另载脚本档 */
function accountAlter(formId) {
    var cash = $('#CashAmount_').val();
    if (cash === '' || isNaN(cash)) {
        alert('现金收款金额必须输入，若为0，则全部记入应收账款！');
        return;
    }
    if (confirm('确定要结账吗？'))
        submitForm(formId, 'modify');
}

/** 打印商品及外箱条码：勾选的商品（编号`条码数量`统一售价）连同查询的服务与导出键送出打印表单 */
function printF(service, exportKey, device) {
    var type = $('input[name=barcode]:checked').val() || 'idCode';
    var codes = $('input[name=checkCode]:checked').map(function () {
        var num = $(document.getElementById((type === 'idCode' ? 'num' : 'boxCodeNum') + this.value)).val();
        return this.value + '`' + num + '`' + ($(document.getElementById('listUP' + this.value)).val() || '');
    }).get();
    if (codes.length === 0) {
        alert('请先勾选要打印的商品！');
        return;
    }
    var form = $('#printBarcode');
    form.find('[name=type]').val(type);
    form.find('[name=code]').val(codes.join(','));
    form.find('[name=service]').val(service);
    form.find('[name=exportKey]').val(exportKey);
    form[0].submit();
}

/** 收发类别：没有可列出收发类别的页面，输入其代码（服务端检查是否存在） */
function showReceiveDispatchDialog(fields) {
    var code = prompt('请输入收发类别代码');
    if (code === null)
        return;
    var ids = fields.split(',');
    $(document.getElementById(ids[0])).val(code.trim());
    $(document.getElementById(ids[1])).val(code.trim());
}

/** 扫描页面：光标停在表单（如 'content #form1'、'form'）的第一个可输入栏位，扫描枪输入后的回车送出表单 */
function asyncSacn(selector) {
    var form = selector.indexOf('#') >= 0 ? $('#' + selector.split('#').pop()) : $(selector).first();
    var field = form.find('input[type=text]:not([readonly])').first();
    field.trigger('focus').trigger('select').on('keydown', function (e) {
        if (e.key !== 'Enter' && e.keyCode !== 13)
            return;
        e.preventDefault();
        var button = form.find('button[type=submit], input[type=submit]').first();
        if (button.length > 0)
            button.trigger('click');
        else
            HTMLFormElement.prototype.submit.call(form[0]);
    });
}

/** 扫描页面的扫描（入库，1）或退回（-1）单选框：选定 num 所指的一个，所选的值以 num 随表单送出 */
function initScanNum(num) {
    var radios = $('input[type=radio]');
    var value = num === '-1' ? '-1' : '1';
    var hidden = $('<input type="hidden" name="num"/>').val(value).appendTo(radios.first().closest('form'));
    radios.each(function () {
        this.checked = this.value === value;
    }).on('click', function () {
        radios.not(this).prop('checked', false);
        hidden.val(this.value);
    });
}

function playSuccessVoice() {
    beep(880);
}

function playWarnVoice() {
    beep(220);
}

function beep(frequency) {
    var Context = window.AudioContext || window.webkitAudioContext;
    if (!Context)
        return;
    var context = new Context();
    if (!context.createOscillator)
        return;
    var oscillator = context.createOscillator();
    oscillator.frequency.value = frequency;
    oscillator.connect(context.destination);
    oscillator.start();
    oscillator.stop(context.currentTime + 0.2);
}

/** 表格的一行：以栏位名读写该行的输入框 */
function GridRow(tr) {
    this.tr = $(tr);
}

GridRow.prototype.getCell = function (field) {
    return this.tr.find('[name="' + field + '"]').closest('td');
};

/** 栏位的值：输入框的值，没有输入框时为该栏（data-field）的文字；该行没有此栏位时为 undefined */
GridRow.prototype.get = function (field) {
    var input = this.tr.find('[name="' + field + '"]');
    if (input.length > 0)
        return input.is(':checkbox') ? input.prop('checked') : input.val();
    var cell = this.tr.children('td[data-field="' + field + '"]');
    return cell.length > 0 ? cell.first().text().trim() : undefined;
};

GridRow.prototype.set = function (field, value) {
    this.tr.find('[name="' + field + '"]').val(value);
};
