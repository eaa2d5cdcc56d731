/* 条码扫描页面：入库或退回（num 为 1 或 -1），扫描枪输入后以回车送出 */

/** 依 num 选定入库或退回，光标停在条码栏位 */
function page_main(num) {
    var value = String(num) === '-1' ? '-1' : '1';
    $('input[type=radio]').each(function () {
        this.checked = this.value === value;
    });
    $('#Barcode_').focus().select();
}

/** 提示音：成功为高音，警告为低音 */
function playSuccessVoice() {
    beep(880);
}

function playWarnVoice() {
    beep(220);
}

function beep(frequency) {
    var Context = window.AudioContext || window.webkitAudioContext;
    if (!Context)
        return;
    var context = new Context();
    if (typeof context.createOscillator !== 'function')
        return;
    var oscillator = context.createOscillator();
    oscillator.frequency.value = frequency;
    oscillator.connect(context.destination);
    oscillator.start();
    oscillator.stop(context.currentTime + 0.2);
}
