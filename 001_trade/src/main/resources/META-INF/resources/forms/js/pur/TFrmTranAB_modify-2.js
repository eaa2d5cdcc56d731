/* 进货单修改页面：生成领料单、品质状况（保存、生效、作废与删除单身见 modifyDocument-7.js） */

/** 生成领料单：显示领料部门（及收发类别）的选择 */
function createBA() {
    $('#createBA').show();
}

/** 以选择的领料部门与收发类别生成领料单 */
function submitBA() {
    var deptCode = $('#newDeptCode').val();
    if (!deptCode) {
        alert('请选择领料部门！');
        return;
    }
    location.href = 'TFrmTranAB.createBA?' + $.param({ deptCode: deptCode, RDCode: $('#newRDCode').val() || '' });
}

/** 品质状况：以 values（逗号分隔）的下拉选择改填该栏 */
function selectQualities(values, input) {
    if (input.readOnly || !input.name)
        return;
    var select = $('<select>');
    values.split(',').forEach(function (value) {
        select.append($('<option>').val(value).text(value));
    });
    select.val(input.value).on('change', function () {
        input.value = this.value;
        onGridEdit();
    }).on('blur', function () {
        select.remove();
        $(input).show();
    });
    $(input).hide().after(select);
    select.trigger('focus');
}
