/*
 * Collects five purchase counters into a key/value list for a grouped report card. process asks
 * SvrPurStatis for each counter, passing an empty DataRow. It then appends one row per counter
 * that returned data, in a fixed order. key_ holds a Chinese label and value_ holds the num field
 * of the returned set's current row, so the result has between zero and five rows.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportGroup;
import site.obvoro.trade.services.SvrPurStatis;

@CardGroup("TPur")
@LastModified(name = "王小明", date = "2023-09-27")
@Component
@Description("进货数据摘要")
@Permission("purchase.report.total")
public class SvrCardPurSummary extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPurSummary.BodyOutEntity> implements IVuiReportGroup {
    public static final String title = "进货数据摘要";

    @SuppressWarnings("serial")
    public static class BodyOutEntity extends CustomEntity {
        /**
         * key_ holds the label and value_ an integer count, matching the columns process writes.
         */
        @Column(length = 10, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        DataSet dataOut = new DataSet();
        // All five queries run before any row is appended, so each one runs even if an earlier one
        // returns nothing.
        SvrPurStatis purSvr = new SvrPurStatis();
        //当月采购笔数
        DataSet purCount = purSvr.getPurCount(handle, DataRow.of());
        //近半年待审请购数
        DataSet waitPurCount = purSvr.getWaitPurCount(handle, DataRow.of());
        //在线采购单数
        DataSet onlinePurCount = purSvr.getOnlinePurCount(handle, DataRow.of());
        //今日进货退回单数
        DataSet returnPurCount = purSvr.getReturnPurCount(handle, DataRow.of());
        //采购供应商总计
        DataSet supPurCount = purSvr.getSupPurCount(handle, DataRow.of());
        // Each counter is read only when its set has a row, so an empty set drops that entry
        // instead of showing zero.
        if (!purCount.eof()) {
            dataOut.append().setValue("key_", "当月采购笔数").setValue("value_", purCount.getInt("num"));
        }
        if (!waitPurCount.eof()) {
            dataOut.append().setValue("key_", "近半年待审请购数").setValue("value_", waitPurCount.getInt("num"));
        }
        if (!onlinePurCount.eof()) {
            dataOut.append().setValue("key_", "今日在线采购单数").setValue("value_", onlinePurCount.getInt("num"));
        }
        if (!returnPurCount.eof()) {
            dataOut.append().setValue("key_", "今日进货退回单数").setValue("value_", returnPurCount.getInt("num"));
        }
        if (!supPurCount.eof()) {
            dataOut.append().setValue("key_", "采购供应商总计").setValue("value_", supPurCount.getInt("num"));
        }
        return dataOut.setOk();
    }
}
