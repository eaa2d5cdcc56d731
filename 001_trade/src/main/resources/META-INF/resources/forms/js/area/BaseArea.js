/* 省、市、县、镇的逐级选单：选定上级时以 BaseArea?key=上级（省`市`县）取其下级区域 */

function page_main() {
    var fields = ['Area1_', 'Area2_', 'Area3_', 'Area4_'];
    fields.slice(0, 3).forEach(function (field, i) {
        $('#' + field).on('change', function () {
            var key = fields.slice(0, i + 1).map(function (item) {
                return $('#' + item).val();
            }).join('`');
            fields.slice(i + 1).forEach(function (item) {
                $('select#' + item).empty().append($('<option>').val('').text(''));
            });
            $.getJSON('BaseArea', { key: key }, function (items) {
                var next = $('select#' + fields[i + 1]);
                items.forEach(function (item) {
                    next.append($('<option>').val(item).text(item));
                });
            });
        });
    });
}

/** 页面给出的取区域地址与已选的省市县镇（JSON：url、area1 至 area4）：选单中选定这些区域 */
function areaInit(json) {
    var params = JSON.parse(json);
    for (var i = 1; i <= 4; i++) {
        var value = params['area' + i];
        var select = $('select#Area' + i + '_');
        if (!value || select.length === 0)
            continue;
        if (select.find('option').filter(function () { return this.value === value; }).length === 0)
            select.append($('<option>').val(value).text(value));
        select.val(value);
    }
}
