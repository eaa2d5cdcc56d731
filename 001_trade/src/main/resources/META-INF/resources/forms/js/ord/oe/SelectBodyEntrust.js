/* 在线订货单修改页面：单身的归属企业（云仓帐套的单身才有其栏位） */

/** 改填单身的企业代码（codeField）时，以其所在行的单身序号（data-row 的 It_）送至 TFrmTranOE.saveEntrust，成功后重新载入以显示归属企业 */
function initBodyEntrust(nameField, codeField, groupField, corpField) {
    $('input[name="' + codeField + '"][data-rec]').on('change', function () {
        var row = $(this).closest('tr[data-row]').data('row');
        var it = row ? row.It_ : $(this).attr('data-rec');
        $.ajax({ url: 'TFrmTranOE.saveEntrust', type: 'post', data: { it: it, code: this.value },
            dataType: 'text' }).always(function (reply) {
            var rm = readReply(typeof reply === 'string' ? reply : reply.responseText);
            showMessage(rm.message, rm.result);
        });
    });
}
