/* 条码扫描页面：入库或退回的选择（送出为 num）、光标与提示音 */

/** 扫描表单：光标停在条码栏位，扫描枪输入后以回车送出 */
function asyncSacn(selector) {
    $('#' + selector.split('#').pop()).find('input[type=text]').first().focus();
}

/** 入库（num 为 1）或退回（-1）：选定对应的单选框，送出时以 num 带上所选的值 */
function page_main(num) {
    var radios = $('#form1 input[type=radio]');
    radios.each(function () {
        this.checked = this.value === (num === '-1' ? '-1' : '1');
    }).on('click', function () {
        radios.not(this).prop('checked', false);
    });
    $('#form1').on('submit', function () {
        $(this).find('input[name=num]').remove();
        $('<input type="hidden" name="num">').val(radios.filter(':checked').val() || '1').appendTo(this);
    });
}

function playSuccessVoice() {
    scanBeep(880);
}

function playWarnVoice() {
    scanBeep(220);
}

function scanBeep(frequency) {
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
