/* 销售单（超市）修改页面：保存、作废与删除单身见 modifyDocument-7.js */

/** 扫描：打开扫描页面（token 为手机扫码时的会话） */
function scanProduct(token) {
    location.href = 'FrmMarketBC.scanHome';
}
