/* 销售订单用料齐套查询（逐层展开材料见 page.js） */
var Application = Application || {};

function page_main() {
    Application.changed = false;
}
