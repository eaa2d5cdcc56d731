/* 销售单打印快递单页面：取得电子面单，交给打印组件或浏览器打印 */

/** 取得 num 张新的电子面单（菜鸟为云打印组件的打印任务，其余为面单模板），打印后重新载入以列出新单号 */
function printNum(tbNo, caiNiao) {
    var num = prompt('请输入要打印的快递单数量', '1');
    if (num === null)
        return;
    $.ajax({ url: caiNiao ? 'TFrmTranBC.getTranBCs_caiNiao' : 'TFrmTranBC.getTranBCs', data: { tbNo: tbNo, num: num },
        dataType: 'text' }).always(function (reply) {
        var rm = logisticsReply(reply);
        if (!rm.result) {
            showMessage(rm.message);
            return;
        }
        if (caiNiao) {
            sendToPrintClient(rm.prints, function () {
                showMessage(rm.msg, true);
            });
        } else {
            printTemplates(rm.data.printTemplate.map(function (item) {
                return item.template;
            }));
            showMessage(rm.msg, true);
        }
    });
}

/** 重新打印快递单 fastMail 的面单模板 */
function getTempate(tbNo, fastMail) {
    $.ajax({ url: 'TFrmTranBC.getTemplate', data: { tbNo: tbNo, fastMail: fastMail }, dataType: 'text' }).always(function (reply) {
        var rm = logisticsReply(reply);
        if (rm.result)
            printTemplates([rm.data.printTemplate]);
        else
            showMessage(rm.message);
    });
}

/** 重新打印菜鸟快递单 fastMail：把打印任务交给菜鸟云打印组件 */
function getTempate_caiNiao(tbNo, fastMail) {
    $.ajax({ url: 'TFrmTranBC.getTemplate_caiNiao', data: { tbNo: tbNo, fastMail: fastMail }, dataType: 'text' })
        .always(function (reply) {
            var rm = logisticsReply(reply);
            if (rm.result)
                sendToPrintClient(rm.prints, function () {
                    showMessage('已送出打印：' + fastMail);
                });
            else
                showMessage(rm.message);
        });
}

function logisticsReply(reply) {
    try {
        return JSON.parse(typeof reply === 'string' ? reply : reply.responseText);
    } catch (e) {
        return { result: false, message: '取得电子面单失败' };
    }
}

/** 面单模板在新窗口中以浏览器打印 */
function printTemplates(templates) {
    var win = window.open('', '_blank');
    if (!win)
        return;
    templates.forEach(function (template) {
        win.document.write('<div style="page-break-after: always">' + template + '</div>');
    });
    win.document.close();
    win.print();
}

/** 打印任务（content 为打印命令）经本机的菜鸟云打印组件（ws://127.0.0.1:13528）打印；done 在送出或无法连接后执行 */
function sendToPrintClient(prints, done) {
    var socket;
    try {
        socket = new WebSocket('ws://127.0.0.1:13528');
    } catch (e) {
        done();
        return;
    }
    socket.onopen = function () {
        prints.forEach(function (item) {
            socket.send(item.content);
        });
        socket.close();
        done();
    };
    socket.onerror = function () {
        alert('未连接到菜鸟云打印组件，快递单未打印');
        done();
    };
}
