/* 单身防伪码扫描：打开扫描页面，扫描页面的输入与提示音 */

/** 打开单身的防伪码扫描页面 */
function scanSecurityCode(url, tbNo, it, status, num, partCode, cwCode) {
    location.href = url + '?' + $.param({ tbNo: tbNo, it: it, status: status, num: num, partCode: partCode, cwCode: cwCode });
}

/** 扫描页面：光标停在防伪码栏位，扫描枪输入后以回车送出表单 */
function asyncSacn(selector) {
    var form = $('#' + selector.split('#').pop());
    form.find('input[type=text]:not([readonly])').first().focus();
}

/** 扫描或退回：依 num（1 扫描，-1 退回）选定单选框 */
function page_init(num) {
    var value = num === '-1' ? '-1' : '1';
    $('input[type=radio]').each(function () {
        this.checked = this.value === value;
    });
}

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
    var oscillator = context.createOscillator();
    oscillator.frequency.value = frequency;
    oscillator.connect(context.destination);
    oscillator.start();
    oscillator.stop(context.currentTime + 0.2);
}

function exportExcel(url) {
    location.href = url;
}
