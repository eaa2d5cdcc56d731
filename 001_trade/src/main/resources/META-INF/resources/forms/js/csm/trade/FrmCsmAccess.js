/* 云仓接入申请 */

/** 送出申请表单 */
function submitData(formId) {
    submitForm(formId);
}

/** 申请已送出（审核中、通过、停用）时，表单只可查看 */
function initStatusImg(status) {
    if (status !== 0 && status !== 3)
        $('#search').find('input[type=text],textarea').prop('readonly', true);
}
