/* 出货扫描（家具）：输入单号或序列号，扫描枪输入后以回车送出 */

/** 光标停在单号栏位 */
function page_init() {
    $('#TBNo_').focus().select();
}

/** 扫描：已输入序列号时送出，否则光标停在序列号栏位等待扫描枪输入 */
function scanBarcode() {
    var input = $('#SerialNumber_');
    if (input.val())
        input.closest('form').find('[name=submit]').first().click();
    else
        input.focus();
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
