/* 网单的发货、收货、撤单、退货与供应商代发（网单列表与网单监控页面） */

/** 填写物流信息确认发货 */
function delivery(tbNo) {
    location.href = 'FrmMonitorOC.delivery?tbNo=' + encodeURIComponent(tbNo);
}

/** 确认收货，生成单据 */
function receipt(tbNo) {
    if (confirm('确定网单 ' + tbNo + ' 已收货吗？'))
        location.href = 'FrmMonitorOC.receipt?tbNo=' + encodeURIComponent(tbNo);
}

/** 撤回派发给下游的网单 */
function repeal(tbNo) {
    if (confirm('确定要撤回网单 ' + tbNo + ' 吗？'))
        location.href = 'FrmMonitorOC.repeal?tbNo=' + encodeURIComponent(tbNo);
}

/** 填写退货原因 */
function returns(tbNo) {
    location.href = 'FrmMonitorOC.returns?tbNo=' + encodeURIComponent(tbNo);
}

/** 备货：显示网单各商品的建议代发供应商（FrmMonitorOC.analyse），确认后将勾选代发的商品按供应商拆为新网单 */
function replaceDeliverGoods(tbNo) {
    $('#replaceDeliverGoods').remove();
    $.get('FrmMonitorOC.analyse', { tbNo: tbNo }, function (html) {
        var grid = $('<div>').append($.parseHTML(html)).find('table.dbgrid').first();
        if (grid.length === 0) {
            showMessage($('<div>').append($.parseHTML(html)).find('#message').text() || '网单没有可代发的商品');
            return;
        }
        var box = $('<div id="replaceDeliverGoods" style="position:fixed;top:10%;left:10%;right:10%;background:#fff;'
            + 'border:1px solid #999;padding:1em;z-index:99;">').append('<h3>备货：' + tbNo + '</h3>').append(grid);
        var ok = $('<button type="button">确认拆分</button>').on('click', function () {
            splitOC(tbNo, grid);
        });
        var cancel = $('<button type="button">取消</button>').on('click', function () {
            box.remove();
        });
        box.append($('<div>').append(ok, cancel)).appendTo(document.body);
    }, 'text');
}

/** 以各行的序号、代发供应商与代发确认送至 FrmMonitorOC.split */
function splitOC(tbNo, grid) {
    var body = [['It_', 'ProxySupCode_', 'Split_']];
    grid.find('input[name=ProxySupName_]').each(function () {
        var row = $(this).closest('tr');
        body.push([parseInt(row.find('td').first().text(), 10), supCodeOf(this),
            row.find('input[name=Split_]').prop('checked')]);
    });
    var data = { head: { TBNo_: tbNo }, body: body };
    $.ajax({ url: 'FrmMonitorOC.split', type: 'post', data: { data: JSON.stringify(data) }, dataType: 'text' })
        .always(function (reply) {
            var text = typeof reply === 'string' ? reply : reply.responseText;
            try {
                var rm = JSON.parse(text);
                showMessage(rm.message, rm.result);
            } catch (e) {
                showMessage($('<div>').html(text).text().trim());
            }
        });
}

/** 建议供应商栏位所选的供应商代码：选过的，或清单中与其简称相同的 */
function supCodeOf(input) {
    if ($(input).attr('data-code'))
        return $(input).attr('data-code');
    var list = JSON.parse($(input).attr('data-sup_list') || '{}');
    return Object.keys(list).filter(function (code) {
        return list[code] === input.value;
    })[0] || '';
}

/** 建议供应商：从该行的供应商清单（data-sup_list，代码与简称）中选择 */
function selectSupList(input) {
    var list = JSON.parse($(input).attr('data-sup_list') || '{}');
    var select = $('<select>');
    Object.keys(list).forEach(function (code) {
        select.append($('<option>').val(code).text(list[code]));
    });
    select.val(supCodeOf(input));
    select.on('change', function () {
        $(input).val(list[this.value]).attr('data-code', this.value).show();
        select.remove();
    });
    $(input).hide().after(select);
}
