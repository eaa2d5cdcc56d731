/*
 * Builds the purchase-status pie card as three labelled numbers for the caller's company: purchase
 * orders due for delivery today, draft purchase orders awaiting approval, and the quantity of
 * goods received into stock today. process calls one helper per row. Each helper opens a read-only
 * aggregate query that returns a single row, and process stores the helper's number under value_.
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
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportPie;
import site.obvoro.common.core.TBType;
import site.obvoro.stock.report.SvrCardStockClassAnalysis;

@CardGroup("TPur")
@Component
@Description("采购订单状态")
@Permission("purchase.report.total")
@LastModified(name = "开发者乙", date = "2024-02-28", main = "开发者丙")
@ServiceCache(expire = 300L)
public class SvrCardPurCenterData extends CustomEntityService<EmptyEntity, EmptyEntity,
        EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity> implements IVuiReportPie {

    public static final String title = "采购订单状态";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        DataSet ds = new DataSet();
        ds.append().setValue("key", "今日交货采购单").setValue("value_", getPackToday(handle));
        ds.append().setValue("key", "待审核采购单").setValue("value_", getWaitCheckTranDA(handle));
        ds.append().setValue("key", "今日入库商品").setValue("value_", getInStockPartNum(handle));
        return ds.setOk();
    }

    @Description("今日交货采购单")
    private int getPackToday(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as pack_today_ from %s", "PurH");

        // Counts status-1 DA headers whose ReceiveDate_ falls between the start and end of today.
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TB_", TBType.DA.name()).eq("Status_", 1)
                .between("ReceiveDate_", now.toDayStart(), now.toDayEnd())
                .build();

        query.openReadonly();
        return query.getInt("pack_today_");
    }

    @Description("待审核采购单(草稿)")
    private int getWaitCheckTranDA(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // count(distinct) is needed because the join to PurB yields one row per body line, so a
        // plain count would count an order once for each unapproved line.
        query.add("select count(distinct h.TBNo_) as wait_check_tranDA_num_ from %s h",
                "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "PurB");

        // A header qualifies when it falls in the six-month window (start of the month five back
        // to end of this month), has Final_ and Status_ 0, and has at least one body line with
        // Approval_ 0.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("h.Final_", 0).eq("h.Status_", 0).eq("b.Approval_", 0)
                .build();

        query.openReadonly();
        return query.getInt("wait_check_tranDA_num_");
    }

    @Description("今日入库商品数")
    private int getInStockPartNum(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        // Sums body quantities Num_ over today's status-1 AB documents, so the result is a
        // quantity of goods, not a document count.
        query.add("select sum(b.Num_) as instock_part_num_ from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranA2B");

        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.toDayStart(), now.toDayEnd())
                .eq("h.TB_", TBType.AB.name()).eq("h.Status_", 1)
                .build();

        query.openReadonly();
        // Utils.ceil turns the summed quantity into an int, rounding up, e.g. 12.5 becomes 13.
        return Utils.ceil(query.getDouble("instock_part_num_"));
    }

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "状态")
        String key_;

        @Column(length = 20, name = "数量")
        double value_;

    }

}
