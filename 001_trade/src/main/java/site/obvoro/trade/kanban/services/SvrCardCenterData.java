/*
 * Builds a four-bar order-status card from OD sales orders of the current month and the five
 * months before it. process returns stored sample data when any exists. Otherwise updateCenterData
 * takes the per-progress counts from getOrdStatus, adds the backlog count from getOrdOwnNum and
 * the percentages, and process reshapes that single summary row into label/value pairs. Both
 * queries filter on the same company, document type, Status_ 1 and date window.
 */
package site.obvoro.trade.kanban.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.TBType;
import site.obvoro.stock.report.SvrCardStockClassAnalysis;

@CardGroup("TOrd")
@LastModified(name = "张三", date = "2024-03-14")
@Component
@Description(SvrCardCenterData.title)
@Permission(value = "sell.report.total")
public class SvrCardCenterData
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "销售订单状态（单）";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类型")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        // 获取默认示例数据
        final Optional<DataSet> optional = new SysMenuList().getSampleData(handle, "CardCenterData");
        // Stored sample data registered under CardCenterData wins outright: when it is present it
        // is returned as-is and no database query runs.
        if (optional.isPresent()) {
            final DataSet dataSet = optional.get();
            return dataSet.setOk();
        }
        // 以下为业务代码
        DataSet updateCenterData = updateCenterData(handle);
        DataSet ds = new DataSet();
        // The summary query aggregates without GROUP BY, so it yields one row, and this loop
        // appends four bars in the order undone, partly shipped, backlog, fully shipped.
        while (updateCenterData.fetch()) {
            ds.append().setValue("key_", "未完成").setValue("value_", updateCenterData.getString("undone_"));
            ds.append().setValue("key_", "部分出货").setValue("value_", updateCenterData.getString("some_done_"));
            ds.append().setValue("key_", "欠货数量").setValue("value_", updateCenterData.getString("own_num_"));
            ds.append().setValue("key_", "全部出货").setValue("value_", updateCenterData.getString("all_done_"));
        }
        return ds.setOk();
    }

    @Description("订单状态(未完成订单、部分出货订单、欠货数量订单、全部出货订单)")
    private DataSet updateCenterData(IHandle handle) {
        DataSet ds = getOrdStatus(handle);
        double total = ds.getDouble("total_");
        double undone = ds.getDouble("undone_");
        double someDone = ds.getDouble("some_done_");
        double allDone = ds.getDouble("all_done_");
        double ordOwnNum = getOrdOwnNum(handle);
        ds.setValue("own_num_", ordOwnNum);
        // Guards the division: with no orders in the window every rate is 0. Example: 20 orders of
        // which 5 are undone give 5 / 20 * 100 = 25 before Utils.ceil; the backlog rate also
        // divides by total orders.
        if (total > 0) {
            ds.setValue("undone_rate_", Utils.ceil(undone / total * 100))
                    .setValue("some_done_rate_", Utils.ceil(someDone / total * 100))
                    .setValue("all_done_rate_", Utils.ceil(allDone / total * 100))
                    .setValue("own_rate_", Utils.ceil(ordOwnNum / total * 100));
        } else {
            ds.setValue("undone_rate_", 0)
                    .setValue("some_done_rate_", 0)
                    .setValue("all_done_rate_", 0)
                    .setValue("own_rate_", 0);
        }
        return ds;
    }

    @Description("欠货数量订单")
    private int getOrdOwnNum(IHandle handle) {
        Datetime nowTime = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // The inner query emits one row per order with isOwn set to 1 or 0, and this outer level
        // counts only the 1s. With no matching lines it still returns one row, with num_ 0.
        ds.add("select count(if (isOwn=1,1,null)) as num_ from (");
        // A line is flagged 1 when its open quantity Num_ - OutNum_ is at least the part's stock.
        // Open 10 against stock 4 gives 6, which is flagged; open 3 against stock 8 gives -5,
        // which is not. max counts an order once if any of its lines is flagged.
        ds.add("select h.TBNo_,max(case when (b.Num_-b.OutNum_)-ps.Stock_< 0 then 0 else 1 end) as isOwn from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        // The WHERE is built here, after the joins and before the GROUP BY that closes the derived
        // table, so these statements must stay in this order. Only unfinished lines with open
        // quantity above zero are considered.
        ds.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", nowTime.inc(Datetime.DateType.Month, -5).toMonthBof(), nowTime.toMonthEof())
                .eq("h.TB_", TBType.OD.name())
                .eq("h.Status_", 1)
                .eq("b.Finish_", 0)
                .gt("b.Num_-b.OutNum_", 0)
                .build();
        ds.add("group by h.TBNo_ ) tmp");
        ds.openReadonly();
        return ds.getInt("num_");
    }

    @Description("未完成订单、部分出货订单、全部出货订单")
    private DataSet getOrdStatus(IHandle handle) {
        Datetime nowTime = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as total_, ");
        // Process_ values 0, 1 and 2 are counted separately; orders with any other Process_ value
        // appear only in total_.
        ds.add("sum(case when Process_=0 then 1 else 0 end) as undone_,");
        ds.add("sum(case when Process_=1 then 1 else 0 end) as some_done_,");
        ds.add("sum(case when Process_=2 then 1 else 0 end) as all_done_");
        ds.add("from %s", "OrdH");
        ds.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", nowTime.inc(Datetime.DateType.Month, -5).toMonthBof(), nowTime.toMonthEof())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        ds.openReadonly();
        return ds;
    }
}
