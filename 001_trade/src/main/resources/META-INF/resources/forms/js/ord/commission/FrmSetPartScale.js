/* 提成比例设置：表格的保存见 page.js 的 updateData */

/**
 * 提成比例批次维护：导出本次查询（服务 service、导出键 exportKey）的提成比例，修改后再选文件导入
 */
function batchUpdateScale(service, exportKey) {
    var box = $('#batchUpdateScale');
    if (!box.length) {
        box = $('<div id="batchUpdateScale" class="dialog">'
            + '<p><a id="exportScale">导出提成比例</a>，修改后再导入：</p>'
            + '<form method="post" enctype="multipart/form-data" action="FrmSetPartScale.importExcel">'
            + '<input type="hidden" name="importBatchScaleFile" value="true"/>'
            + '<input type="file" name="file1"/> <button>导入</button> '
            + '<button type="button">取消</button></form></div>').appendTo('main');
        box.find('button[type=button]').on('click', function () {
            box.hide();
        });
    }
    box.find('#exportScale').attr('href', 'FrmSetPartScale.exportScale?' + $.param({ service: service, exportKey: exportKey }));
    box.show();
}
