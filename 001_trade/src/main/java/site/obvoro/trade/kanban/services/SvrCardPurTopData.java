/*
 * Builds the supplier group card with two figures for the caller's company, each paired with an
 * icon from ImageConfig: how many distinct suppliers appear on purchase orders, and this month's
 * purchase amount. Each figure comes from one read-only aggregate query over PurH, limited to
 * status-1 DA documents.
 */
package site.obvoro.trade.kanban.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportGroup;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.stock.report.SvrCardStockClassAnalysis;

/**
 * 供应商月度交易
 */
@CardGroup("TPur")
@Component
@Description("供应商月度交易")
@Permission("purchase.report.total")
@LastModified(name = "开发者丙", date = "2024-03-09")
@ServiceCache(expire = 300L)
public class SvrCardPurTopData extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity>
        implements IVuiReportGroup {

    public static final String title = "供应商月度交易";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn,
            List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        DataSet ds = new DataSet();
        ds.append().setValue("key_", "供应商数量")
                .setValue("value_", getPurSupNum(handle))
                .setValue("icon_", ImageConfig.CardGroup3());
        ds.append().setValue("key_", "月采购金额")
                .setValue("value_", getMonthPurAmount(handle))
                .setValue("icon_", ImageConfig.CardGroup4());
        return ds.setOk();
    }

    @Description("采购单供应商数量")
    private int getPurSupNum(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        // Counts distinct SupCode_ values, so a supplier with many orders counts once.
        query.add("select count(distinct SupCode_) as pur_sup_num_ from %s",
                "PurH");

        // The window starts at a Datetime built from last year's year number and ends at the end
        // of December 31 of the current year.
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_",
                        new Datetime(now.inc(Datetime.DateType.Year, -1).getYear()),
                        new Datetime(now.getYear() + "-12-31").toDayEnd())
                .eq("TB_", TBType.DA.name()).eq("Status_", 1)
                .build();

        query.openReadonly();
        return query.getInt("pur_sup_num_");
    }

    @Description("月采购金额")
    private int getMonthPurAmount(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        // Sums TOriAmount_ over orders dated from the first to the last day of the current month.
        query.add("select sum(TOriAmount_) as month_pur_amount_ from %s", "PurH");

        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.DA.name()).eq("Status_", 1)
                .build();

        query.openReadonly();
        // Utils.ceil rounds the total up to an int, so 1500.2 becomes 1501.
        return Utils.ceil(query.getDouble("month_pur_amount_"));
    }
}
