/*
 * Builds the print command string for the Cainiao cloud print component. The command holds one
 * print task with one document, identified by the waybill number. Its contents are the standard
 * waybill area, followed by the custom area only when one is given. taskId is used as both the
 * task ID and the request ID.
 */
package site.obvoro.logistics.cainiao.link.print;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.cerc.db.core.Utils;

/**
 * 菜鸟云打印组件的打印指令
 */
public class CainiaoLogisticsPrint {

    /**
     * 组成打印指令：以打印机 printer 打印物流单 fastMail，内容为标准面单 standard 与自定义区域 custom
     */
    public static String buildText(String taskId, String printer, String fastMail, String standard, String custom) {
        // The order matters: the standard area always comes first and the custom area second.
        JsonArray contents = new JsonArray();
        contents.add(parse(standard));
        if (!Utils.isEmpty(custom))
            contents.add(parse(custom));
        JsonObject document = new JsonObject();
        document.addProperty("documentID", fastMail);
        document.add("contents", contents);
        JsonArray documents = new JsonArray();
        documents.add(document);
        JsonObject task = new JsonObject();
        task.addProperty("taskID", taskId);
        task.addProperty("preview", false);
        task.addProperty("printer", printer);
        task.add("documents", documents);
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", "print");
        cmd.addProperty("requestID", taskId);
        cmd.addProperty("version", "1.0");
        cmd.add("task", task);
        return cmd.toString();
    }

    /**
     * Text that the parser rejects is not an error. It is wrapped as an object with the raw text
     * under data, so the command is still built.
     */
    private static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            JsonObject item = new JsonObject();
            item.addProperty("data", text);
            return item;
        }
    }
}
