/*
 * Turns the monthly order totals from SvrTOrdStatis.getOrdTotal into output rows whose column
 * names come from the @Column annotations of BodyOutEntity. process walks each source row and
 * passes its date_ and ord_total_ to appendItem. appendItem wraps them in a BodyOutEntity, appends
 * one row and uses reflection over the entity's declared fields to fill it. It writes a fixed key
 * column plus one column for each other field, named by that field's @Column name.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.lang.reflect.Field;
import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.trade.services.SvrTOrdStatis;

@Component
@Scope("prototype")
@Description("近半年每月销售总单数")
@Permission("sell.report.total")
@LastModified(name = "王芳", date = "2023-09-21")
public class SvrOrdTotal extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrOrdTotal.BodyOutEntity> {

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "日期")
        String key;
        @Column(length = 20, name = "数量")
        int value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // An empty DataRow is passed, so no filter parameters reach getOrdTotal.
        DataSet origin = new SvrTOrdStatis().getOrdTotal(handle, DataRow.of());
        DataSet dataSet = new DataSet();

        origin.first();
        while (origin.fetch()) {
            appendItem(dataSet, origin.getString("date_"), origin.getInt("ord_total_"));
        }
        return dataSet.setOk();
    }

    /**
     * For example, a source row with date_ X and ord_total_ 42 yields one row with key X and 数量
     * 42.
     */
    private void appendItem(DataSet ds, String key, int value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key = key;
        body.value = value;

        // The row is appended before the field loop, so an early return below leaves an appended
        // row that may have no values set.
        ds.append();
        // key is skipped inside the loop and written explicitly together with each other field, so
        // every non-key field fills its named column on the same row.
        for (Field field : body.getClass().getDeclaredFields()) {
            // 不处理key字段
            if ("key".equals(field.getName()))
                continue;
            // 获取属性上的注解字段
            String name = field.getDeclaredAnnotation(Column.class).name();
            // A field whose @Column has an empty name stops the whole method after logging, and
            // the row appended above keeps whatever was set so far.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }
            // 获取属性值
            int value_ = 0;
            try {
                // field.get returns the int boxed as an Integer. If the cast or the access fails,
                // the error is logged and value_ stays 0, so the column gets 0 rather than the
                // real count.
                value_ = (Integer) field.get(body);
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            // 加入到数据集中
            ds.setValue("key", key).setValue(name, value_);
        }
    }
}
