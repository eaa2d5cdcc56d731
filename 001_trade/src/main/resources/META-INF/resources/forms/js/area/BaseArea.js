/* 省、市、县、镇的逐级选单（栏位 Area1_ 至 Area4_）：选定上级后由 BaseArea 取下级区域 */
var baseAreaUrl = 'BaseArea';

/** 上级区域改变时，重新填入下一级的选项并清空更下级 */
function page_main() {
    [1, 2, 3].forEach(function (level) {
        $('select#Area' + level + '_').on('change', function () {
            loadArea(level + 1);
        });
    });
}

/** 依 Area1_ 至 Area(level-1)_ 的值取第 level 级的区域填入其选单 */
function loadArea(level) {
    var select = $('select#Area' + level + '_');
    for (var i = level; i <= 4; i++)
        $('select#Area' + i + '_').empty().append($('<option>').val('').text('请选择'));
    var parents = [];
    for (var j = 1; j < level; j++)
        parents.push($('#Area' + j + '_').val() || '');
    if (select.length === 0 || parents[parents.length - 1] === '')
        return;
    $.ajax({ url: baseAreaUrl, data: { key: parents.join('`') }, dataType: 'json' }).done(function (items) {
        items.forEach(function (item) {
            select.append($('<option>').val(item).text(item));
        });
    });
}

/** 页面给出的取区域地址与已选的省市县镇：{url, area1, area2, area3, area4} */
function areaInit(json) {
    var params = JSON.parse(json);
    if (params.url)
        baseAreaUrl = params.url;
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
