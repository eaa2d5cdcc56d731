/* 采购订单（委外）单身修改页面：数量、件数、折数、单价与赠品的金额连动见 page.js */
var Application = Application || {};

/** 单据状态：非草稿时栏位不可修改 */
function page_main(status) {
    Application.Status_ = status;
    if (String(status) !== '0')
        $('form input').not('[type=hidden]').prop('readonly', true).filter('[type=checkbox]').prop('disabled', true);
}
