/* 期初成本、存货成本：重取单价、回算历史成本、成本计算 */

/** 以勾选的商品送出表单 formId 至 action */
function batchUpdateStatusAll(formId, opera, action) {
    if (!$('#' + formId).find('input[type=checkbox]:checked').length) {
        alert('请选择记录，再执行此操作！');
        return;
    }
    submitForm(formId, opera, action);
}

/** 回算历史成本单价 */
function calHistoryInup(url) {
    if (confirm('回算期间请不要生效单据，确定要回算历史成本单价吗？'))
        location.href = url;
}

/** 成本计算：显示选择商品的对话框 */
function selectPart() {
    $('#selectPart').show();
}

/** 计算年月 ym 所选商品（不选为所有商品）的成本 */
function partSubmit(ym) {
    location.href = 'FrmStockCostTotal.costCalculate?' + $.param({ ym: ym, partCode: $('#newPartCode').val() });
}
