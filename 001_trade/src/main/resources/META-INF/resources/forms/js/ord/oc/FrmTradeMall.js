/* 商城网单：接单不安装、外部链接 */

/** 接单但不安装：以输入的备注接单 */
function acceptOC() {
    var remark = prompt('请输入不安装的备注：', '不安装');
    if (remark !== null)
        location.href = 'FrmTradeMall.accept?' + $.param({ remark: remark });
}

/** 在新窗口打开商品的外部说明 */
function openOutLink(url) {
    window.open(url, '_blank');
}
