/* 我的待签单据：核准、拒签（列表与 ERP 单据详情）及最近的签核记录 */

/** 以签核意见送出签核表单：isAgree 为 1 核准、0 拒签，拒签须有意见 */
function checkFlow(isAgree, sign) {
    var form = $('#form2');
    if (!form.find('input[type=checkbox][name=checkBoxName]:checked, input[type=hidden][name=checkBoxName]').length) {
        alert('请先选择需要签核的单据');
        return;
    }
    var remark = $('#checkRemark').val() || '';
    if (isAgree === '0' && remark === '') {
        alert('请输入拒签备注！');
        return;
    }
    form.find('[name=isAgree]').val(isAgree);
    form.find('[name=remark]').val(remark);
    if (sign)
        form.find('[name=Signature_]').val(sign);
    form.attr('method', 'post').attr('action', 'FrmMyWorkFlow.check');
    form[0].submit();
}

/** 核准勾选的单据；启用签名时带上已存的签名 sign */
function agree(sign, isSign) {
    checkFlow('1', isSign ? sign : '');
}

function disAgree() {
    checkFlow('0');
}

/** ERP 单据详情的核准与拒签 */
function agreeDetail() {
    checkFlow('1');
}

function disAgreeDetail() {
    checkFlow('0');
}

/** 在第 recNo 行的图示旁显示 url 所取得的最近一次签核结果 */
function showLastFlowRecord(recNo, url) {
    var link = $('a[href^="javascript:showLastFlowRecord(\'' + recNo + '\'"]');
    $.ajax({ url: url, dataType: 'text' }).always(function (reply) {
        var text = typeof reply === 'string' ? reply : reply.responseText;
        try {
            text = JSON.parse(text);
        } catch (e) {
            text = $('<div>').html(text).text().trim();
        }
        link.next('.lastFlowRecord').remove();
        $('<span class="lastFlowRecord">').text(typeof text === 'string' ? text : '').insertAfter(link);
    });
}
