/* 采购进度查询、委外进度查询：结案、拆单、变更数量与单价、生成付款申请单（表格的保存见 page.js 的 updateData） */

/** 结案（status 为 2）或反结案（0）：将勾选的明细填入结案表单，显示结案备注框 */
function updateFinish(status) {
    var items = checkedValues('checkboxName');
    if (!items.length) {
        alert('请先勾选需要处理的明细！');
        return;
    }
    var form = $('form[action$=".update_finish"]');
    form.find('[name=tbNo]').val(items.join(','));
    form.find('[name=newStatus]').val(status);
    form.find('[name=checkboxName]').val(items.length);
    form.find('#cancel').off('click').on('click', function () {
        $('#finishRemark').hide();
    });
    $('#finishRemark').show();
}

/** 拆单、变更数量、变更单价：显示对应的输入框 */
function splitDA() {
    $('#splitDA').show();
}

function changeNum() {
    $('#changeNum').show();
}

function changeOriUP() {
    $('#changeOriUP').show();
}

/** 以勾选的明细及所给栏位（表单栏位: 输入框编号）送出表格所在的表单至 url */
function submitPlan(url, fields) {
    if (!checkedValues('checkboxName').length) {
        alert('请先勾选需要处理的明细！');
        return;
    }
    var form = $('#form2');
    for (var name in fields)
        form.find('[name=' + name + ']').val($('#' + fields[name]).val());
    form.attr('method', 'post').attr('action', url);
    form[0].submit();
}

function submitDA(url) {
    submitPlan(url, { receiveDate: 'ReceiveDate_', splitRemark: 'SplitRemark' });
}

function submitNum(url) {
    submitPlan(url, { purNum: 'PurNum_', splitNumRemark: 'SplitNumRemark' });
}

function submitOriUP(url) {
    submitPlan(url, { purOriUP: 'PurOriUP_', splitOriUPRemark: 'SplitOriUPRemark' });
}

/** 以勾选的采购明细生成付款申请单 */
function createPF() {
    submitPlan('TSchPurPlan.createPF', {});
}
