/* 进货单打印商品及外箱条码页面：打印（printF）见 page.js */
