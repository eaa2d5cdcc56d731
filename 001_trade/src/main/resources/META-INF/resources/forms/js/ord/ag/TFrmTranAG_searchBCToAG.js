/* 销售退货单导入销售单：勾选销售单明细（单号`商品编号`单序）加入当前退货单 */

function postPartCode() {
    var products = $('input[name=chkPartCode]:checked').map(function () {
        return this.value;
    }).get();
    if (products.length === 0) {
        showMessage('请选择需要退货的商品');
        return;
    }
    postShopping('TFrmTranAG.copyBCToAG', { products: products });
}
