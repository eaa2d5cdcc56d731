/*
 * Worker of a local queue that posts one document number, with the company code, to the mall
 * endpoint fixed at construction. MimrcMall.push adds the items.
 */
package site.obvoro.common.mall.diaoyou;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractObjectQueue;

/**
 * 在本程序中依序将零售单号推送到商城接口
 */
class MallQueue extends AbstractObjectQueue<String> {
    private static final Logger log = LoggerFactory.getLogger(MallQueue.class);
    private final MimrcMall.CMallUrlEnum api;

    MallQueue(MimrcMall.CMallUrlEnum api) {
        this.api = api;
    }

    @Override
    public boolean execute(IHandle handle, String tbNo) {
        // Returns false without posting when no mall URL is configured.
        if (!MimrcMall.isOpen(handle))
            return false;
        String json = DataRow.of("CorpNo_", handle.getCorpNo(), "TBNo_", tbNo).json();
        try {
            String response = new Curl().doPost(MimrcMall.getApi(handle, api), json);
            log.info("推送商城 {} 参数{}，结果{}", api.name(), json, response);
            // True once the POST returns, whatever the body says; an IOException is logged and
            // gives false.
            return true;
        } catch (IOException e) {
            log.error("推送商城 {} 失败：{}", api.name(), e.getMessage());
            return false;
        }
    }
}
