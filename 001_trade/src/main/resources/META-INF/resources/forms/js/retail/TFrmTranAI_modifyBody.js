/* 零售退货单单身修改页面：数量、件数、单价、折数与赠品的金额连动见 page.js */
var Application = Application || {};

/** 单据状态：非草稿时栏位不可修改 */
function page_main(status) {
    Application.Status_ = status;
    if (String(status) !== '0')
        $('form input').not('[type=hidden]').prop('readonly', true).filter('[type=checkbox]').prop('disabled', true);
}
