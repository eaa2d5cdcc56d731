/* 采购暂收单修改页面 */

/** 合格与不合格数量：输入其一时，另一栏为暂收数量减去此数 */
function autoCalculateNum(input) {
    var row = $(input).closest('tr');
    var total = parseFloat(row.find('[name=num_]').val() || 0);
    var other = row.find('input[data-rec]').not(input).filter(function () {
        return /pass|fail/i.test(this.name);
    }).first();
    if (other.length)
        other.val(Math.max(0, total - parseFloat(input.value || 0)));
}
