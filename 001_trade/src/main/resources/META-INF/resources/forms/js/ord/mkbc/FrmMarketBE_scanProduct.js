/* 零售单（超市）扫描页面：扫描枪输入条码后回车或按确认，加入当前零售单（赠品开关勾选时为赠品） */
$(function () {
    $('#productCode').focus().on('keydown', function (e) {
        if (e.key === 'Enter')
            scanAppend();
    });
    $('#confirm').on('click', scanAppend);
});

function scanAppend() {
    var barcode = $('#productCode').val().trim();
    if (barcode === '')
        return;
    $.ajax({ url: 'FrmMarketBE.scanAppend', type: 'post', data: { barcode: barcode, isSpare: $('#isFree').prop('checked') }, dataType: 'text' })
        .always(function (reply) {
            var rm = readScanReply(typeof reply === 'string' ? reply : reply.responseText);
            $('<p>').text(barcode + '：' + rm.message).prependTo('.product-list');
            $('#productCode').val('').focus();
        });
}

function readScanReply(reply) {
    try {
        return JSON.parse(reply);
    } catch (e) {
        return { message: $('<div>').html(reply).text().trim() };
    }
}
