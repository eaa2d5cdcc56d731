/*
 * Maintains the list of items that are exempt from rebate deductions between an effective date and
 * an end date. search lists exempt entries joined to item descriptions, with optional date-range
 * and text filters. searchPart lists enabled items not yet on the list, so new entries can be
 * chosen, and append adds the chosen codes with a default range from today to the end of the
 * current year. delete and save take input rows carrying UID_ and go through the private open
 * helper, which loads only those rows of the caller's corporation.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 不参与扣点的商品（表 t_part_rebate）：商品在生效日期至失效日期之间不计扣点
 */
@Component
@Scope("prototype")
public class SvrPartRebate extends CustomService {

    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select r.UID_,r.PartCode_,r.EffectDate_,r.EndDate_,p.Desc_,p.Spec_ from %s r", "t_part_rebate");
        // The left join keeps exempt entries whose item is missing from PartInfo; those entries
        // come back without description or specification.
        ds.add("left join %s p on r.CorpNo_=p.CorpNo_ and r.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("r.CorpNo_", getCorpNo());
        // Each date filter applies only when its From_ field has a value, and the matching To_
        // field is then read without a check, so the pair must be sent together.
        if (headIn.hasValue("EffectDateFrom_"))
            where.between("r.EffectDate_", headIn.getFastDate("EffectDateFrom_"), headIn.getFastDate("EffectDateTo_"));
        if (headIn.hasValue("EndDateFrom_"))
            where.between("r.EndDate_", headIn.getFastDate("EndDateFrom_"), headIn.getFastDate("EndDateTo_"));
        // The text matches code, description or specification; an entry with no PartInfo row can
        // still match by its code.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("r.PartCode_", text, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by r.PartCode_");
        // MaxRecord_ caps the number of rows returned; without it no cap is set here.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 尚未加入的商品 */
    public boolean searchPart() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select p.Code_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_,p.Unit_ from %s p", "PartInfo");
        // The brand and class conditions name only a field, and their values come from headIn,
        // which is passed to addWhere.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("p.CorpNo_", getCorpNo()).eq("p.Used_", 1).eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("p.Code_", text, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.add(String.format("not exists(select * from %s r where r.CorpNo_=p.CorpNo_ and r.PartCode_=p.Code_)", "t_part_rebate"));
        where.build();
        ds.add("order by p.Code_");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 加入商品，默认自今日起至年底不参与扣点 */
    public boolean append() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_part_rebate");
        // With a maximum of 0 the query loads no existing rows and serves only as the target for
        // the appends below.
        ds.setMaximum(0);
        ds.open();
        FastDate today = new FastDate();
        // The end date is today's year with -12-31 appended, so an entry added on any day runs to
        // the last day of that same year.
        FastDate endDate = new FastDate(today.format("yyyy") + "-12-31");
        // Rewinding before fetch makes the loop visit every input row from the first one.
        dataIn.first();
        while (dataIn.fetch()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("PartCode_", dataIn.getString("PartCode_"));
            ds.setValue("EffectDate_", today);
            ds.setValue("EndDate_", endDate);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    /**
     * Deletes the entries whose UID_ values appear in the input rows; unknown UIDs and UIDs of
     * other corporations are not loaded, so they are ignored.
     */
    public boolean delete() throws DataValidateException {
        DataValidateException.stopRun("传入数据为空！", dataIn().eof());
        MysqlQuery ds = open();
        while (ds.fetch())
            ds.delete();
        return true;
    }

    /** 修改生效、失效日期 */
    public boolean save() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        MysqlQuery ds = open();
        dataIn.first();
        while (dataIn.fetch()) {
            // An input row whose UID_ was not loaded by open, because it is unknown or belongs to
            // another corporation, is skipped without error.
            if (!ds.locate("UID_", dataIn.getString("UID_")))
                continue;
            ds.edit();
            ds.setValue("EffectDate_", dataIn.getFastDate("EffectDate_"));
            ds.setValue("EndDate_", dataIn.getFastDate("EndDate_"));
            ds.post();
        }
        return true;
    }

    /**
     * Rewinds dataIn and collects UID_ from every input row. It then opens the matching
     * t_part_rebate rows of the caller's corporation for editing.
     */
    private MysqlQuery open() {
        List<String> uids = new ArrayList<>();
        dataIn().first();
        while (dataIn().fetch())
            uids.add(dataIn().getString("UID_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_part_rebate");
        ds.addWhere().eq("CorpNo_", getCorpNo()).in("UID_", uids).build();
        ds.open();
        return ds;
    }
}
