/*
 * Manages per-part commission scales across two tables. part_level_scale_detail holds one row per
 * company, effective date and part, with three scale values and a Final_ flag.
 * part_level_scale_total holds one row per part with the scales currently in force and their
 * NewDate_. append and importBatchExcel create detail rows dated today. modify, save and
 * importExcel change their scales. Setting Final_ true through update or confirm copies a detail
 * row into the total table through updateTotal. Setting it false through update or cancel removes
 * the matching total row through cancelTotal. The search methods read the detail table, the total
 * table, and parts that can still be added today.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

@Description("提成比例设置")
@Component
@Scope("prototype")
public class SvrSetPartScale extends CustomService {

    //商品提成级别明细
    public boolean search() {
        // Every filter below is optional except the company. A filter is applied only when its
        // header field has a value.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("pd.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("DateFrom_")) {
            // Only DateFrom_ is tested. When it is present, DateTo_ is read as the upper bound of
            // the range on EffectDate_.
            f.byBetween("pd.EffectDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pd.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("Final_")) {
            f.byField("pd.Final_", headIn.getBoolean("Final_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select pd.*,pi.Desc_,pi.Spec_,pi.Classify_");
        f.add("from %s pd", "part_level_scale_detail");
        // Because of the inner join, a detail row appears only if PartInfo has a row with the same
        // company and a Code_ equal to its PartCode_.
        f.add("inner join %s pi on pd.CorpNo_=pi.CorpNo_ and pd.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pd.EffectDate_,pd.PartCode_");

        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());

        return true;
    }

    @DataValidates({
            @DataValidate(value = "PartCode_", message = "%s 不允许为空！"),
            @DataValidate(value = "EffectDate_", message = "%s 不允许为空！")
    })
    public DataSet download(IHandle handle, DataSet dataIn) {
        // Returns the query dataset itself rather than a boolean. State 0 plus a message means no
        // detail row matched the part and date. State 1 means at least one row came back.
        DataRow headIn = dataIn.head();

        String partCode = headIn.getString("PartCode_");
        String effectDate = headIn.getString("EffectDate_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "part_level_scale_detail");
        ds.add("where CorpNo_='%s' and EffectDate_='%s'", this.getCorpNo(), effectDate);
        ds.add("and PartCode_='%s'", partCode);
        ds.open();

        if (ds.eof()) {
            ds.setState(0);
            ds.setMessage("没有找到对应的记录");
        } else {
            ds.setState(1);
        }
        return ds;
    }

    //查询商品资料
    public boolean searchPart() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        // Together these three filters limit candidates to parts with Used_ below 2 and UPControl_
        // above -1. They also exclude Classify_ 2, which importBatchExcel likewise rejects.
        f.byParam("pi.UPControl_>-1");
        f.byParam("pi.Classify_<>2");//过滤子项商品

        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }

        if (headIn.hasValue("SearchText_")) {
            // If SearchText_ converts to a non-empty list, the codes are matched exactly through
            // byRange. Otherwise the raw text is matched loosely against code, description, spec
            // and PYCode_.
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_"}, headIn.getString("SearchText_"));
            }
        }

        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // 排除今日已有提成明细的商品
        f.byParam(String.format("not exists(select * from %s where CorpNo_='%s' and EffectDate_='%s' and PartCode_=pi.Code_)",
                "part_level_scale_detail", this.getCorpNo(), new Datetime().getDate()));

        // The not-exists filter uses the same date string that append writes as EffectDate_. So
        // any part listed here can be appended without colliding with a row already dated today.
        f.add("select pi.* from %s pi", "PartInfo");

        f.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");

        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());

        return true;
    }

    //查询提成总表
    public boolean searchNewScale() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        // Reads the total table, where the date filter applies to NewDate_ instead of EffectDate_.
        f.byField("pt.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("DateFrom_")) {
            f.byBetween("pt.NewDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pt.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select pt.*,pi.Desc_,pi.Spec_,pi.Classify_");
        f.add("from %s pt", "part_level_scale_total");
        f.add("inner join %s pi on pt.CorpNo_=pi.CorpNo_ and pt.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pt.NewDate_,pt.PartCode_");

        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());

        return true;
    }

    //将商品追加到审核列表
    public boolean append() {
        DataSet dataIn = this.dataIn();

        // Every appended part is dated today. A part that already has a detail row for today is
        // skipped, so sending the same part twice creates only one row.
        String effectDate = new Datetime().getDate();
        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");

            // One query object is reused for every input row, and clear resets its SQL before each
            // part's lookup.
            ds.clear();
            ds.add("select * from %s", "part_level_scale_detail");
            ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("EffectDate_", effectDate);
                ds.setValue("PartCode_", partCode);
                // New rows start with all three scales at zero and Final_ false. They reach the
                // total table only after the scales are set and the row is confirmed.
                ds.setValue("LevelScale1_", 0); //试用提成比例
                ds.setValue("LevelScale2_", 0); //议价提成比例
                ds.setValue("LevelScale3_", 0); //做主计划提成比例
                ds.setValue("Final_", false);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
        }
        return true;
    }

    //修改比例
    public boolean modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String partCode = headIn.getString("PartCode_");
        // Only the detail row changes here. Final_ is not checked, and the total table keeps
        // whatever was copied when the row was confirmed.
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));

        String effectDate = headIn.getString("EffectDate_");
        DataValidateException.stopRun("生效日期不允许为空！", Utils.isEmpty(effectDate));

        //修改明细比例
        BatchScript bs = new BatchScript(this);
        bs.add("update %s", "part_level_scale_detail");
        bs.add("set LevelScale1_=%s,LevelScale2_=%s,LevelScale3_=%s,", headIn.getDouble("LevelScale1_"), headIn.getDouble("LevelScale2_"), headIn.getDouble("LevelScale3_"));
        bs.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
        bs.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
        bs.exec();

        return true;
    }

    //审批
    public boolean update() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));

        String effectDate = headIn.getString("EffectDate_");
        DataValidateException.stopRun("生效日期不允许为空！", Utils.isEmpty(effectDate));

        //修改明细比例
        BatchScript bs = new BatchScript(this);
        bs.add("update %s", "part_level_scale_detail");
        // Final_ is written first, then the total table is adjusted in the branch below according
        // to the same header value.
        bs.add("set Final_=%s,UpdateUser_='%s',UpdateDate_='%s'", headIn.getBoolean("Final_"), this.getUserCode(), new Datetime());
        bs.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
        bs.exec();
        //修改提成总表，确定时加，不确定时减
        if (headIn.getBoolean("Final_")) {
            // The confirm branch passes EffectDate_ as a Datetime, which updateTotal compares with
            // NewDate_. The cancel branch passes the raw string, which cancelTotal matches against
            // NewDate_ directly.
            updateTotal(partCode, headIn.getFastDate("EffectDate_"), new MysqlQuery(this));
        } else {
            cancelTotal(partCode, effectDate, new MysqlQuery(this));
        }

        return true;
    }

    //批量撤销
    public boolean cancel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // An empty input set is rejected before any statement is built or any total row is
        // touched.
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        BatchScript bs = new BatchScript(this);

        // Each row's Final_ reset is only queued in the batch, while cancelTotal deletes that
        // row's total immediately. So all total deletions happen before the batched detail updates
        // run at the end.
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");

            //修改明细比例
            bs.add("update %s", "part_level_scale_detail");
            bs.add("set Final_=false,UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            bs.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
            // addSemicolon ends each queued UPDATE so the rows can be sent together in one exec
            // call.
            bs.addSemicolon();

            //从提成总表删除
            cancelTotal(partCode, effectDate, ds);
        }

        bs.exec();

        return true;
    }

    /**
     * Removes the total row only when its NewDate_ equals the given effect date. Suppose the total
     * holds day 10 for a part and the detail being cancelled is dated day 5: nothing matches, and
     * the day-10 scales stay in force.
     */
    private void cancelTotal(String partCode, String effectDate, MysqlQuery ds) {
        ds.clear();
        ds.add("select * from %s", "part_level_scale_total");
        ds.add("where CorpNo_='%s' and NewDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
        ds.open();
        if (!ds.eof()) {
            ds.delete();
        }
    }

    //批量确认
    public boolean confirm() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        BatchScript bs = new BatchScript(this);

        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            // Read as a Datetime because updateTotal compares it with NewDate_. The same value is
            // also formatted into the queued UPDATE.
            Datetime effectDate = dataIn.getFastDate("EffectDate_");

            //修改明细比例
            bs.add("update %s", "part_level_scale_detail");
            bs.add("set Final_=true,UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            bs.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
            bs.addSemicolon();

            //更新提成总表
            updateTotal(partCode, effectDate, ds);
        }

        bs.exec();

        return true;
    }

    //批量删除
    public boolean delete() throws DataValidateException {
        // Rows that are missing or already confirmed are skipped without error. Only unconfirmed
        // detail rows are deleted.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");

            ds.clear();
            ds.add("select * from %s", "part_level_scale_detail");
            ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
            ds.open();
            if (!ds.eof()) {
                if (!ds.getBoolean("Final_")) {
                    ds.delete();
                }
            }
        }

        return true;
    }

    //保存（修改比例）
    public boolean save() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());

        // Batched version of modify. Each input row updates its own detail row, and Final_ is not
        // checked.
        BatchScript bs = new BatchScript(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");

            bs.add("update %s", "part_level_scale_detail");
            bs.add("set LevelScale1_=%s,LevelScale2_=%s,LevelScale3_=%s,", dataIn.getDouble("LevelScale1_"), dataIn.getDouble("LevelScale2_"), dataIn.getDouble("LevelScale3_"));
            bs.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            bs.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
            bs.addSemicolon();
        }

        bs.exec();
        return true;
    }

    /**
     * First reads the detail row for this part and date, and keeps the current row as the source
     * of the three scales. It then opens the part's single total row, keyed by company and part
     * with no date. If none exists, it inserts one dated effectDate. If the stored NewDate_ is
     * earlier, it overwrites the row. If the stored date is the same or later, it leaves the row
     * alone. Example: with a total dated day 10, confirming day 15 replaces it, while confirming
     * day 5 changes nothing.
     */
    private void updateTotal(String partCode, Datetime effectDate, MysqlQuery ds) {
        // 从明细表取得值
        ds.clear();
        ds.add("select * from %s", "part_level_scale_detail");
        ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
        ds.openReadonly();
        DataRow record = ds.current();

        ds.clear();
        ds.add("select * from %s", "part_level_scale_total");
        ds.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), partCode);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("NewDate_", effectDate);
            ds.setValue("PartCode_", partCode);
            ds.copyRecord(record, new String[]{"LevelScale1_", "LevelScale2_", "LevelScale3_"});
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        } else if (ds.getFastDate("NewDate_").compareTo(effectDate) < 0) {
            // 总表里面的数据生效日期比明细数据生效日期小，说明此商品早就有了提成记录，更新总表即可
            ds.edit();
            // Moving NewDate_ forward along with the scales keeps the total row matching the
            // newest confirmed detail row. cancelTotal relies on that date to find it.
            ds.setValue("NewDate_", effectDate);
            ds.copyRecord(record, new String[]{"LevelScale1_", "LevelScale2_", "LevelScale3_"});
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    //导入商品附加提成比例
    public boolean importExcel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());

        BatchScript bs = new BatchScript(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");

            bs.add("update %s", "part_level_scale_detail");
            bs.add("set LevelScale1_=%s,LevelScale2_=%s,LevelScale3_=%s,", dataIn.getDouble("LevelScale1_"), dataIn.getDouble("LevelScale2_"), dataIn.getDouble("LevelScale3_"));
            bs.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            // The Final_=0 condition leaves confirmed rows unchanged. An input row with no
            // matching detail row updates nothing, because this method never inserts.
            bs.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s' and Final_=0", this.getCorpNo(), effectDate, partCode);
            bs.addSemicolon();
        }

        bs.exec();
        return true;
    }

    public boolean importBatchExcel() throws PartNotFindException, WorkingException {
        DataSet dataIn = this.dataIn();
        // Like append, batch import always targets today's detail rows, whatever date the input
        // carries.
        String effectDate = new Datetime().getDate();
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");

            // An unknown part or a Classify_ 2 part aborts the loop with an exception. Earlier
            // input rows have already been posted inside this loop.
            PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                    .orElseThrow(() -> new PartNotFindException(partCode));
            if (item.getClassify_() == 2) {
                throw new WorkingException(String.format("料号 %s 为子项商品，不允许导入!", partCode));
            }
            //查找原始记录
            MysqlQuery ds = new MysqlQuery(this);
            // A new query object is created for each input row, so no cursor state carries over
            // between parts.
            ds.add("select * from %s", "part_level_scale_detail");
            ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate, partCode);
            ds.open();
            //不存在时就新增
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("EffectDate_", effectDate);
                ds.setValue("PartCode_", partCode);
                ds.setValue("LevelScale1_", dataIn.getDouble("LevelScale1_")); //试用提成比例
                ds.setValue("LevelScale2_", dataIn.getDouble("LevelScale2_")); //议价提成比例
                ds.setValue("LevelScale3_", dataIn.getDouble("LevelScale3_")); //做主计划提成比例
                ds.setValue("Final_", false);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            } else {
                //存在且未确认时就更新
                if (!ds.getBoolean("Final_")) {
                    ds.edit();
                    ds.setValue("LevelScale1_", dataIn.getDouble("LevelScale1_")); //试用提成比例
                    ds.setValue("LevelScale2_", dataIn.getDouble("LevelScale2_")); //议价提成比例
                    ds.setValue("LevelScale3_", dataIn.getDouble("LevelScale3_")); //做主计划提成比例
                    ds.post();
                }
            }
        }
        return true;
    }
}
