/*
 * Serves the sales kanban. It reads one Redis hash for the caller's account and copies each field
 * into the head of the returned dataset, keeping the JSON text unchanged.
 */
package site.obvoro.trade.kanban.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.BufferType;

/**
 * 销售看板：看板设定（s_kanban_config）以本服务名登记显示的帐套，其数据由 QueueOrdPanel 每15分钟汇总写入
 * Redis（每块数据一个栏位），本服务读出
 */
@Component
@Scope("prototype")
@Description("销售看板")
public class SvrOrdPanel implements IService {

    /**
     * 读出本帐套看板的各块数据：单头为各栏位名与其数据（json），尚未汇总时为空
     */
    @Description("销售看板数据")
    public DataSet search(IHandle handle, DataRow headIn) {
        // The key includes this class's simple name and the account code. Renaming the class, or
        // building the key differently from the writer, makes the reader find nothing.
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        DataSet dataOut = new DataSet();
        // try-with-resources returns the connection even if the read throws.
        try (Jedis redis = JedisFactory.getJedis()) {
            // A missing key gives an empty map, so the result still has state 1 but no head
            // fields.
            Map<String, String> items = redis.hgetAll(key);
            items.forEach((field, json) -> dataOut.head().setValue(field, json));
        }
        return dataOut.setState(1);
    }
}
