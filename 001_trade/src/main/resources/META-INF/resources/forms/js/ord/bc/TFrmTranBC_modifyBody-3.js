/* 销售单单身修改页面：数量、件数、折数、单价与赠品的金额连动见 page.js */
var Application = Application || {};

function page_main(status) {
    Application.status = status;
}
