/* 经销商查询：拨打负责人手机 */

function callPhoneNumber(mobile) {
    if (mobile)
        location.href = 'tel:' + mobile;
}
