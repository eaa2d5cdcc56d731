/* 采购订单（委外）修改页面与从生产订单导入 */

/** 委外数量修改：写入所在行的选择框（值为 单号`单序`委外数量），加入单据明细时随之送出 */
function onGridEdit1() {
    $('input[name=chkPartCode]').each(function () {
        var input = $(this).closest('tr').find('input[name=PurNum_]');
        if (input.length === 0)
            return;
        var item = this.value.split('`');
        item[2] = input.val();
        this.value = item.join('`');
    });
}
