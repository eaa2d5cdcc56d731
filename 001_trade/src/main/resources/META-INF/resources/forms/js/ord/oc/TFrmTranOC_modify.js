/* 网单修改页面与导入收货地址页面：保存、作废与删除单身见 modifyDocument-7.js */

/** 撤销总部发货的网单：确认后以按钮的值（撤销）送出所在表单 */
function revocation(sender, manageNo) {
    if (!confirm('确定要撤销管理编号为 ' + manageNo + ' 的网单吗？'))
        return;
    var form = sender.form;
    $('<input type="hidden">').attr('name', sender.name).val(sender.value).appendTo(form);
    HTMLFormElement.prototype.submit.call(form);
}

/** 从其它网单导入收货地址 */
function loadingAddress() {
    location.href = 'TFrmTranOC.importAddress';
}

/** 导入收货地址页面：光标停在搜索条件 */
function initSelectAddress() {
    $('#SearchText_').trigger('focus');
}

/** 将所选网单 originTBNo 的收货信息复制到当前网单，成功后回到网单修改页面 */
function selectAddress(originTBNo) {
    $.ajax({ url: 'TFrmTranOC.copyAddress', type: 'post', data: { originTBNo: originTBNo }, dataType: 'json' })
        .done(function (rm) {
            if (rm.result) {
                sessionStorage.setItem('pageMessage', rm.message);
                location.href = 'TFrmTranOC.modify';
            } else
                showMessage(rm.message);
        });
}
