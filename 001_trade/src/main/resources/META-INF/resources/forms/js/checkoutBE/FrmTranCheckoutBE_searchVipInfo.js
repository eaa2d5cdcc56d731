/* 收银台选择会员：光标停在查询栏位 */
$(function () {
    $('main input[type=text]:not([readonly])').first().focus().select();
});
