/* 网单通知单：获取快递单号、修改物流公司与打印电子面单。打印指令交给本机的菜鸟打印组件（浏览器端的云打印客户端） */
var caiNiaoPrintClient = 'ws://localhost:13528';

/** 勾选的通知单号，以逗号分隔 */
function checkedNotices() {
    return $('input[name=checkBoxName]:checked').map(function () {
        return this.value;
    }).get().join(',');
}

/** 显示回答的消息（其中的 <br/> 为换行）；reload 为真时重新载入页面后显示 */
function showNoticeReply(text, reload) {
    showMessage(String(text).replace(/<br\s*\/?>/g, '\n').trim(), reload);
}

/** 为勾选的通知单获取快递单号 */
function gets_electronic() {
    var str = checkedNotices();
    if (str === '') {
        showMessage('请先勾选通知单！');
        return;
    }
    $.ajax({ url: 'FrmTranNoticeOC.getWaybill', type: 'post', data: { str: str }, dataType: 'json' }).done(function (rm) {
        showNoticeReply(rm.message, rm.result);
    });
}

/** 打印勾选的通知单的快递单 */
function prints_electronic() {
    var str = checkedNotices();
    if (str === '') {
        showMessage('请先勾选通知单！');
        return;
    }
    print_electronic(str);
}

/** 打印通知单（以逗号分隔）的快递单：取打印指令交给打印组件，再记下已打印的单号 */
function print_electronic(str) {
    $.ajax({ url: 'FrmTranNoticeOC.cloudPrint', type: 'post', data: { str: str }, dataType: 'json' }).done(function (rm) {
        if (!rm.result || !rm.prints || rm.prints.length === 0) {
            showNoticeReply(rm.message);
            return;
        }
        var socket = new WebSocket(caiNiaoPrintClient);
        socket.onerror = function () {
            showMessage('未能连接菜鸟打印组件，请确认本机已安装并启动打印组件');
        };
        socket.onopen = function () {
            rm.prints.forEach(function (item) {
                socket.send(item.content);
            });
            socket.close();
            var printed = rm.prints.map(function (item) {
                return item.taskId;
            }).join(',');
            $.ajax({ url: 'FrmTranNoticeOC.updatePrint', type: 'post', data: { eSuccess: printed }, dataType: 'json' })
                .always(function () {
                    showNoticeReply(rm.message, true);
                });
        };
    });
}

/** 修改勾选的通知单的物流公司 */
function modifyLogistics() {
    var str = checkedNotices();
    if (str === '') {
        showMessage('请先勾选通知单！');
        return;
    }
    location.href = 'FrmTranNoticeOC.logistics?strTBNos=' + encodeURIComponent(str);
}
