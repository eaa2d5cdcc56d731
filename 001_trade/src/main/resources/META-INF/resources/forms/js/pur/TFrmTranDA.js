/* 委外采购订单列表页面 */

/** 显示或隐藏编号为 id 的行（内部备注） */
function displaySwitchID(id) {
    var item = document.getElementById(id);
    if (item)
        item.style.display = item.style.display === 'none' ? '' : 'none';
}
