/*
 * Keeps one freight-fee record per shipping document and reports on those records.
 * updateLogisticsFee reads the document header and lines through OpenTranDetail. It gets a unit
 * price per volume from queryLogisticsOriUP, multiplies that price by the total line volume, and
 * inserts or refreshes the fee record in one transaction. Status 0 deletes the record instead. The
 * other services read or retag fee records, and most of them add customer short names from a
 * BatchCache. Every service returns its data set with state 1.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.trade.entity.LogisticsFeeEntity;

@Component
@Description("运费明细服务")
public class SvrLogisticsFeeDetail implements IService {

    /**
     * Creates, refreshes or removes the fee record keyed by TBNo_, as chosen by Status_. When
     * headIn carries Logistics_, the document header's carrier is changed before pricing. Throws
     * when TBNo_ is empty, or, for status 1, when the document header cannot be found.
     */
    @Description("计算运费")
    public DataSet updateLogisticsFee(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        // Checked before the transaction opens, so an empty number never reaches the database.
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

        // The deletion or the header edit and fee write happen inside this scope and are committed
        // together. An exception thrown before commit leaves the scope without tx.commit() being
        // called.
        try (Transaction tx = new Transaction(handle)) {
            // Opened before branching so that both the delete branch and the pricing branch can
            // test whether a record already exists.
            EntityOne<LogisticsFeeEntity> entityF = EntityOne.open(handle, LogisticsFeeEntity.class, tbNo);
            // Status 0 removes the fee record and commits the transaction here.
            // If status is 0 and no record exists, or the status is neither 0 nor 1, the
            // method only commits and returns the empty result.
            if (0 == status && entityF.isPresent()) {
                entityF.delete();
                tx.commit();
                return entityF.dataSet().setState(1).disableStorage();
            }
            if (1 == status) {
                MysqlQuery cdsTranH = new MysqlQuery(handle);
                MysqlQuery cdsTranB = new MysqlQuery(handle);
                OpenTranDetail(cdsTranH, cdsTranB, tbNo, handle);
                // The header edit is posted before pricing, so queryLogisticsOriUP reads the new
                // carrier from cdsTranH.
                if (headIn.hasValue("Logistics_")) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Logistics_", headIn.getString("Logistics_"));
                    cdsTranH.post();
                }
                // Is 0 when no final quote matches, so the record is still saved, with an amount
                // of 0.
                double logisticsOriUP = queryLogisticsOriUP(handle, cdsTranH);

                // For example, lines with volume 0.5 and quantity 4 and with volume 0.2 and
                // quantity 10 give 4.0. At a price of 30 that makes oriAmount 120.
                double totalVolume = 0d;
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    totalVolume += cdsTranB.getDouble("Volume_") * cdsTranB.getDouble("Num_");
                }
                double oriAmount = totalVolume * logisticsOriUP;

                // totalVolume is reassigned in the loop, so it cannot be captured by the lambdas
                // below. This copy can.
                double volume = totalVolume;
                // An existing record gets a new carrier, price, volume, amount and areas, but
                // keeps its original corporation, date, number and customer.
                if (entityF.isPresent()) {
                    entityF.update(item -> {
                        item.setLogistics_(cdsTranH.getString("Logistics_"));
                        item.setOriUP_(logisticsOriUP);
                        item.setVolume_(volume);
                        item.setOriAmount_(oriAmount);
                        item.setArea1_(cdsTranH.getString("Area1_"));
                        item.setArea2_(cdsTranH.getString("Area2_"));
                        item.setArea3_(cdsTranH.getString("Area3_"));
                    });
                } else {
                    // A new record is stamped with the handle's corporation, today's date and the
                    // header's customer code.
                    entityF.orElseInsert(item -> {
                        item.setCorpNo_(handle.getCorpNo());
                        item.setTBDate_(new FastDate());
                        item.setTBNo_(tbNo);
                        item.setLogistics_(cdsTranH.getString("Logistics_"));
                        item.setCusCode_(cdsTranH.getString("CusCode_"));
                        item.setArea1_(cdsTranH.getString("Area1_"));
                        item.setArea2_(cdsTranH.getString("Area2_"));
                        item.setArea3_(cdsTranH.getString("Area3_"));
                        item.setOriUP_(logisticsOriUP);
                        item.setVolume_(volume);
                        item.setOriAmount_(oriAmount);
                    });
                }
            }
            // Reached after a status 1 update, and in the cases where nothing changes.
            tx.commit();
            return entityF.dataSet().setState(1).disableStorage();
        }
    }

    /**
     * Finds the quoted unit price for the header's carrier, Area1_ and Area2_, and for Area3_ as
     * well when the header has one. Only the header and quote line tables of the caller's
     * corporation are searched.
     */
    private double queryLogisticsOriUP(IHandle handle, MysqlQuery cdsTranH) {
        MysqlQuery queryLF = new MysqlQuery(handle);
        queryLF.add("select b.OriUP_ from %s h", "t_logistics_quote_h");
        queryLF.add("inner join %s b on", "t_logistics_quote_b");
        queryLF.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        SqlWhere where = queryLF.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.Logistics_", cdsTranH.getString("Logistics_"));
        where.eq("b.Area1_", cdsTranH.getString("Area1_"));
        where.eq("b.Area2_", cdsTranH.getString("Area2_"));
        if (!Utils.isEmpty(cdsTranH.getString("Area3_"))) {
            where.eq("b.Area3_", cdsTranH.getString("Area3_"));
        } else {
            where.AND().eq("Area3_", null).or().eq("Area3_", "");
        }
        where.eq("h.Final_", 1);
        where.build();
        // Only one row is read. It comes from the latest quote date, and within that date from
        // the most recently updated quote. Only quotes with Final_ = 1 count.
        queryLF.add("order by h.TBDate_ desc,h.UpdateDate_ desc");
        queryLF.setMaximum(1);
        queryLF.open();
        // No matching final quote gives a price of 0 rather than an exception.
        if (queryLF.eof())
            return 0d;
        return queryLF.getDouble("OriUP_");
    }

    /**
     * Fills cdsTranH with the header and cdsTranB with its lines. Both queries are cleared first.
     * Because of the inner join with PartInfo, a line whose part code has no PartInfo row is
     * dropped and adds no volume.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, IHandle handle) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s", "TranB1H");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // A missing header throws before the line query is built, so cdsTranB stays cleared and
        // unopened.
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        cdsTranB.clear();
        // Volume_ and Weight_ come from PartInfo and are per-part values. In updateLogisticsFee
        // they are multiplied by Num_ for each line and then summed.
        cdsTranB.add("select b.*,p.Volume_,p.Weight_ from %s b", "TranB1B");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.open();
    }

    /**
     * Lists fee records. TBNo_ and Logistics_ are matched with like, and CusCode_ and Type_ are
     * matched exactly. The dateFrom to dateTo range is always applied. Each row then gets a
     * CusName column.
     */
    @Description("查询运费明细")
    public DataSet search(IHandle handle, DataRow headIn) {
        EntityMany<LogisticsFeeEntity> queryL = EntityMany.open(handle, LogisticsFeeEntity.class, sqlWhere -> {
            if (headIn.hasValue("TBNo_"))
                sqlWhere.like("TBNo_", headIn.getString("TBNo_"));

            if (headIn.hasValue("Logistics_"))
                sqlWhere.like("Logistics_", headIn.getString("Logistics_"));

            if (headIn.hasValue("CusCode_"))
                sqlWhere.eq("CusCode_", headIn.getString("CusCode_"));

            if (headIn.hasValue("Type_"))
                sqlWhere.eq("Type_", headIn.getInt("Type_"));

            sqlWhere.between("TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        });
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Storage is turned off before the loop writes CusName into rows of the entity's own data
        // set.
        queryL.dataSet().disableStorage();
        SqlQuery query = queryL.dataSet();
        String cusName = null;
        query.first();
        while (query.fetch()) {
            // The cache is built once before the loop and reused for every row's customer code.
            cusName = cusCache.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_"));
            query.setValue("CusName", cusName);
        }
        return query.setState(1);
    }

    /**
     * Lists every document line behind one customer's fee records in the date range, with a
     * computed Freight_ per line. The three fields named below must be present.
     */
    @Description("查询应收商品明细")
    @DataValidates({
            @DataValidate(value = "CusCode_", name = "客户", message = "%s不能为空"),
            @DataValidate(value = "dateFrom", name = "起始时间", message = "%s不能为空"),
            @DataValidate(value = "dateTo", name = "截止时间", message = "%s不能为空")
    })
    public DataSet searchPartDetail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // The unit price comes from the fee record and the volume from PartInfo. Freight_ below is
        // their product times the line's quantity, as in updateLogisticsFee. For example, a price
        // of 100, a volume of 0.2 and a quantity of 3 give 60.
        query.add("select l.OriUP_,p.Volume_,l.TBDate_,l.TBNo_,l.CusCode_,l.Type_,b.It_,b.PartCode_,b.Unit_,b.Desc_,b.Spec_,b.Num_ from %s l", "t_logistics_fee");
        query.add("inner join %s b on l.CorpNo_=b.CorpNo_ and l.TBNo_=b.TBNo_", "TranB1B");
        // 商品
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        query.addWhere()
                .eq("l.CorpNo_", handle.getCorpNo())
                .between("l.TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"))
                .eq("l.CusCode_", headIn.getString("CusCode_"))
                .build();
        query.add("order by l.TBDate_,l.TBNo_,b.It_");
        // Opened read-only. Freight_ is then filled in row by row as a computed column.
        query.openReadonly();

        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Looked up once and stored in the head, because every row belongs to the single requested
        // customer.
        String cusName = cusCache.getOrDefault(CusInfoEntity::getShortName_, headIn.getString("CusCode_"));

        // Volume_ is read from PartInfo at query time. The Freight_ values therefore add up to the
        // stored OriAmount_ only while the part volumes are unchanged since the fee was
        // calculated.
        while (query.fetch()) {
            query.setValue("Freight_", query.getDouble("OriUP_") * query.getDouble("Volume_") * query.getDouble("Num_"));
        }
        query.head().setValue("CusName_", cusName);

        return query.setState(1);
    }

    /**
     * Sets Type_ to newType on every fee record whose TBNo_ is matched by the in() condition built
     * from tbNoStr. Throws a WorkingException when no record matches, so nothing is updated in
     * that case.
     */
    @Description("更新类型")
    public DataSet updateType(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNoStr = headIn.getString("tbNoStr");
        LogisticsFeeEntity.TypeEnum newType = headIn.getEnum("newType", LogisticsFeeEntity.TypeEnum.class);

        EntityMany<LogisticsFeeEntity> entity = EntityMany.open(handle, LogisticsFeeEntity.class, sqlWhere -> sqlWhere.in("TBNo_", tbNoStr)).isEmptyThrow(() -> new WorkingException("数据不存在 操作执行失败"));
        entity.updateAll(item -> item.setType_(newType));

        return entity.dataSet().setState(1).disableStorage();
    }

    /**
     * Returns the single fee record for TBNo_ with the customer's short name added as CusName.
     * Throws when no record exists for that number.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<LogisticsFeeEntity> entity = EntityOne.open(handle, LogisticsFeeEntity.class, tbNo).isEmptyThrow(() -> new WorkingException(String.format("单号 %s 的数据不存在！", tbNo)));
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);

        DataSet dataOut = entity.dataSet().disableStorage();
        String cusCode = dataOut.getString("CusCode_");
        String cusName = cusCache.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        dataOut.setValue("CusName", cusName);

        return dataOut.setState(1);
    }

    /**
     * Payables summary: one row per carrier, with total amount and total volume for the caller's
     * corporation in the date range. Logistics_ optionally narrows the carriers with a like match.
     */
    @Description("应付查询")
    public DataSet searchAP(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Logistics_,sum(OriAmount_) as SumOriAmount_,sum(Volume_) as SumVolume_");
        query.add("from %s", "t_logistics_fee");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        if (headIn.hasValue("Logistics_"))
            where.like("Logistics_", headIn.getString("Logistics_"));
        where.build();

        query.add("group by Logistics_");
        query.add("order by Logistics_");
        query.openReadonly();
        return query.setState(1).disableStorage();
    }

    /**
     * Receivables summary: one row per customer, with total amount and volume, and the amount
     * split by Type_ 0 and 1. For example, records of 100 with type 0 and 50 with type 1 give 150,
     * 100 and 50. A record of any other type counts only in SumOriAmount_.
     */
    @Description("应收查询")
    public DataSet searchAR(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CusCode_,sum(OriAmount_) as SumOriAmount_,sum(Volume_) as SumVolume_,");
        query.add("sum(case when Type_=0 then OriAmount_ else 0 end) as Type0OriAmount_,");
        query.add("sum(case when Type_=1 then OriAmount_ else 0 end) as Type1OriAmount_");
        query.add("from %s", "t_logistics_fee");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        if (headIn.hasValue("CusCode_"))
            where.eq("CusCode_", headIn.getString("CusCode_"));
        where.build();

        query.add("group by CusCode_");
        query.add("order by CusCode_");
        query.openReadonly();

        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        String cusName = null;
        query.first();
        // Each customer code appears once after grouping, so each name is looked up once per row.
        while (query.fetch()) {
            cusName = cusCache.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_"));
            query.setValue("CusName", cusName);
        }

        return query.setState(1).disableStorage();
    }

    /**
     * Runs ServiceSign.buildSourceCode on this class when it is started directly. It is not part
     * of any service call.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrLogisticsFeeDetail.class);
    }
}
