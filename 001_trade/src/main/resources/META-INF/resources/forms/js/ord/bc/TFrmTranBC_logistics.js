/* 销售单修改物流信息页面：选择收货地址、签核 */

/** 以选中的收货地址、收货人员与电话填入表单 */
function selectLogistics(address, contact, mobile) {
    $('#Address_').val(address);
    $('#Contact_').val(contact);
    $('#Tel_').val(mobile);
}

/** 签核：同意或拒签，显示签核备注框 */
function agree(flowIt, tbNo) {
    showCheck('1', flowIt, tbNo);
}

function disAgree(flowIt, tbNo) {
    showCheck('0', flowIt, tbNo);
}

function showCheck(isAgree, flowIt, tbNo) {
    $('#isAgree').val(isAgree);
    $('#flowIt').val(flowIt);
    $('#flowTBNo').val(tbNo);
    $('#checkRemarkHtml').show();
}

/** 签核备注框的确认：拒签须有备注，以物流表单送出 */
function submitCheck() {
    var remark = $('#checkRemark').val() || '';
    if ($('#isAgree').val() === '0' && remark === '') {
        $('#checkMsg').text('请输入拒签备注！');
        return;
    }
    $('#flowRemark').val(remark);
    submitForm('logisticsForm', 'modify');
}
