/* 销售预测单物料分析：建议采购复制到请购数量时读取各行（保存请购数量与逐层展开材料见 page.js） */

function isPhone() {
    return /Android|iPhone|iPad|Mobile/i.test(navigator.userAgent);
}

