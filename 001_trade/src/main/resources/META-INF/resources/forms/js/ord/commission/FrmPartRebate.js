/* 商品返点：表格的保存见 page.js 的 updateData */

/** 生效、失效日期栏位：以浏览器的日期选择填写 */
function selectDate(input) {
    input.type = 'date';
    if (input.showPicker)
        input.showPicker();
}
