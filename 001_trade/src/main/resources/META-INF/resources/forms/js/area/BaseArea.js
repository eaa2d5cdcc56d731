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
