/* 订单进度查询页面 */

/** 复制勾选的订单明细（单号`单序）为新的销售订单：各行的管理编号须相同 */
function copySaleOrder() {
    var checked = $('input[name=checkboxName]:checked');
    if (checked.length === 0) {
        alert('您未选中订单明细，请选中后再复制！');
        return;
    }
    var tbNos = checked.map(function () {
        return this.value;
    }).get();
    var manageNos = checked.map(function () {
        return $(this).closest('tr').children('td[data-field=ManageNo_]').text().trim();
    }).get();
    $('#tbNos').val(tbNos.join(','));
    $('#manageNos').val(manageNos.join(','));
    $('#checkName').val(tbNos.join(','));
    $('#copyForm')[0].submit();
}
