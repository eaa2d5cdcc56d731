/*
 * Handles customer commission settlement records, each one addressed by CorpNo_ plus the UID_ that
 * callers pass as CusUID_. search lists a year's totals and download returns one total with its
 * detail lines; both join the customer's configured CusAmount_ and fill CusName_ from a batch
 * cache of CusInfoEntity short names. modify and updateFinal change a single total row in place.
 * getPartDetail lists a document's lines that have no entry yet in the part commission table.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Description("客户佣金结算")
@Component
@Scope("prototype")
public class SvrCusCommission extends CustomService {

    // 查询
    public boolean search() {
        DataRow headIn = dataIn().head();
        String year = headIn.getString("Year_");
        // An empty Year_ defaults to the current year, so the year filter is always applied.
        if (Utils.isEmpty(year)) {
            year = new Datetime().getYear();
        }
        BuildQuery query = new BuildQuery(this);
        query.byField("t.CorpNo_", getCorpNo());
        query.byField("t.Year_", year);
        if (headIn.hasValue("CusCode_")) {
            query.byField("t.CusCode_", headIn.getString("CusCode_"));
        }

        query.add("select t.*,s.CusAmount_ from %s t", "t_commission_cus_total");
        // Because of the inner join, totals without a matching t_commission_cus_set row for the
        // same customer are left out.
        query.add("inner join %s s on t.CorpNo_=s.CorpNo_ and t.CusCode_=s.CusCode_",
                "t_commission_cus_set");
        query.open();
        dataOut().appendDataSet(query.dataSet());

        BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
        // This loop walks every appended row and writes the cached short name for that row's
        // CusCode_ into CusName_.
        while (dataOut().fetch()) {
            var cusName = cusInfos.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut().getString("CusCode_"));
            dataOut().setValue("CusName_", cusName);
        }
        return true;
    }

    // 下载
    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String cusUid = headIn.getString("CusUID_");
        DataValidateException.stopRun("客户结算记录号不允许为空！", Utils.isEmpty(cusUid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select t.*,s.CusAmount_ from %s t", "t_commission_cus_total");
        ds.add("inner join %s s on t.CorpNo_=s.CorpNo_ and t.CusCode_=s.CusCode_",
                "t_commission_cus_set");
        // The caller-supplied UID goes through Utils.safeString before it is formatted into the
        // SQL text.
        ds.add("where t.CorpNo_='%s' and t.UID_='%s'", getCorpNo(), Utils.safeString(cusUid));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("客户结算记录不存在！");
        }

        // The head receives the total row's fields, including CusAmount_, and the body later
        // receives the detail lines.
        dataOut().head().copyValues(ds.current());

        BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
        var cusName = cusInfos.getOrDefault(CusInfoEntity::getShortName_,
                ds.getString("CusCode_"));
        dataOut().head().setValue("CusName_", cusName);

        // The same query object is reused, so its SQL text is cleared before the detail query is
        // added.
        ds.clear();
        ds.add("select * from %s where CorpNo_='%s' and CusUID_='%s'", "t_commission_cus_detail",
                getCorpNo(), Utils.safeString(cusUid));
        ds.open();
        dataOut().appendDataSet(ds);

        return true;
    }

    // 修改
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();

        String cusUid = headIn.getString("CusUID_");
        DataValidateException.stopRun("客户结算记录号不允许为空！", Utils.isEmpty(cusUid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'", "t_commission_cus_total",
                getCorpNo(), Utils.safeString(cusUid));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("客户结算记录不存在！");
        }

        // DiffAmount_, TAmount_ and Remark_ are overwritten with whatever the input head holds,
        // and the editor and time are stamped on the row.
        ds.edit();
        ds.setValue("DiffAmount_", headIn.getDouble("DiffAmount_"));
        ds.setValue("TAmount_", headIn.getDouble("TAmount_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean updateFinal() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();

        String cusUid = headIn.getString("CusUID_");
        DataValidateException.stopRun("客户结算记录号不允许为空！", Utils.isEmpty(cusUid));

        // Setting Final_ requires the finish right of the sell.base.manage passport; without it
        // the run stops before the record is read.
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        DataValidateException.stopRun("您没有审核权限，无法审核！", !ps.isFinish());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'", "t_commission_cus_total",
                getCorpNo(), Utils.safeString(cusUid));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("客户结算记录不存在！");
        }

        ds.edit();
        ds.setValue("Final_", true);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean getPartDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

        // The first two characters of the document number pick the line table: a BC prefix reads
        // TranB1B and every other prefix reads TranB2B.
        String tb = Utils.copy(tbNo, 1, 2);
        String tableName = (tb.equals(TBType.BC.name()) ? "TranB1B" : "TranB2B");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.* from %s b", tableName);
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), Utils.safeString(tbNo));
        // The not-exists clause drops lines whose TBNo_ and It_ already appear in
        // t_commission_part, so only lines not yet in that table are returned.
        ds.add("and not exists(");
        ds.add("select PartCode_ from %s where CorpNo_='%s' and TBNo_=b.TBNo_ and It_=b.It_)",
                "t_commission_part", getCorpNo());
        ds.open();
        dataOut().appendDataSet(ds);
        return true;
    }
}
