/* 网单列表与历史网单页面 */

/** 以勾选的网单（checkBoxName）送出表单至 action */
function submitCheckedOC(action) {
    var form = $('input[name=checkBoxName]').closest('form')[0] || document.getElementById('form2');
    form.action = action;
    HTMLFormElement.prototype.submit.call(form);
}

/** 核准派发勾选的网单 */
function batchUpdateStatus() {
    submitCheckedOC('TFrmTranOC.batchUpdateStatus');
}

/** 核准勾选的网单并转为零售单 */
function beachChangeBE() {
    if (confirm('确定要将勾选的网单核准并转为零售单吗？'))
        submitCheckedOC('TFrmTranOC.batchChangeBEStep1');
}

function batchLockOC() {
    submitCheckedOC('TFrmTranOC.batchLockOC');
}

function batchUnLockOC() {
    submitCheckedOC('TFrmTranOC.batchUnLockOC');
}

/** 保存该行的商家备注：取该行的备注栏位，没有栏位时请用户输入（默认为现有的备注） */
function updateRemark(sender, tbNo) {
    var row = $(sender).closest('tr');
    var input = row.find('input[name=Remark_]');
    var remark = input.length ? input.val() : prompt('商家备注', row.find('td').eq(1).text().trim());
    if (remark === null)
        return;
    $.ajax({ url: 'TFrmTranOC.updateRemark', type: 'post', data: { tbNo: tbNo, remark: remark }, dataType: 'text' })
        .always(function (reply) {
            var text = typeof reply === 'string' ? reply : reply.responseText;
            try {
                showMessage(JSON.parse(text).message);
            } catch (e) {
                showMessage($('<div>').html(text).text().trim());
            }
        });
}

/** 历史网单：查看该网单 */
function showTbNo(tbNo) {
    window.open('TFrmTranOC.modify?tbNo=' + encodeURIComponent(tbNo));
}
