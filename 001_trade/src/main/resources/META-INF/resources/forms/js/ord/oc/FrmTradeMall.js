/* 商城网单（接单、发货）页面 */

/** 接单不安装：显示填写不安装备注的表单 */
function acceptOC() {
    $('#notSendRemark').show();
    $('#remark').trigger('focus');
}

/** 在新窗口打开商品的外部链接 */
function openOutLink(url) {
    window.open(url);
}

/** 手机：商品标题过长时，以提示显示其完整品名规格 */
function block301_showDescSpec() {
    $('.block301 .title').each(function () {
        this.title = $(this).text().trim();
    });
}
