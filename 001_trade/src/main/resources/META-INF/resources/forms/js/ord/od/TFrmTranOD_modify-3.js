/* 销售订单修改页面 */

/** 商品的出货明细 */
function showBillDetailed(it, url) {
    location.href = url;
}
