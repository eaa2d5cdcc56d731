package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;

/**
 * 上游派给本公司代发的网单（表 TradeMall，网单在上游帐套的 TranOCH/TranOCB）；
 * 状态 Status_：0 待接单、1 已接单、2 已发货、3 已失效、4 已确认收货
 */
@Component
@Scope("prototype")
public class SvrTradeMall extends CustomService {

    /** 派给本公司的网单：状态（-2 为所有状态）、日期范围与查询条件 */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.*,tm.SupCorpNo_,tm.Status_ as TMallStatus_,tm.MarAmount_,tm.Margin_,tm.Logistics_ as TMLogistics_,");
        ds.add("tm.FastMail_ as TMFastMail_,tm.Remark_ as TMRemark_,tm.Selfdelivery_,tm.ImageNum_,tm.DeadLine_,tm.IsPay_ from %s tm", "TradeMall");
        ds.add("inner join %s h on h.CorpNo_=tm.SupCorpNo_ and h.TBNo_=tm.TBNo_", "TranOCH");
        SqlWhere where = ds.addWhere();
        where.eq("tm.CorpNo_", getCorpNo());
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") > -2)
            where.eq("tm.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("tm.TBNo_", text, SqlWhere.LinkOptionEnum.All).or().like("h.ManageNo_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("h.Contact_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBDate_,tm.TBNo_");
        ds.openReadonly();
        while (ds.fetch())
            fill(ds.current());
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 一张网单（TBNo_、SupCorpNo_）：单头于 head，单身为上游网单的各笔 */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.*,tm.SupCorpNo_,tm.Status_ as TMallStatus_,tm.MarAmount_,tm.Margin_,tm.Logistics_ as TMLogistics_,");
        ds.add("tm.FastMail_ as TMFastMail_,tm.Remark_ as TMRemark_,tm.Selfdelivery_,tm.ImageNum_,tm.ImageUrl_,tm.DeadLine_,tm.IsPay_");
        ds.add("from %s tm inner join %s h on h.CorpNo_=tm.SupCorpNo_ and h.TBNo_=tm.TBNo_", "TradeMall", "TranOCH");
        ds.addWhere().eq("tm.CorpNo_", getCorpNo()).eq("tm.SupCorpNo_", headIn.getString("SupCorpNo_"))
                .eq("tm.TBNo_", headIn.getString("TBNo_")).build();
        ds.openReadonly();
        DataValidateException.stopRun(String.format("网单 %s 不存在！", headIn.getString("TBNo_")), ds.eof());
        fill(ds.current());
        dataOut().head().copyValues(ds.current());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select b.*,p.ReadmeUrl_ from %s b", "TranOCB");
        body.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        body.addWhere().eq("b.CorpNo_", headIn.getString("SupCorpNo_")).eq("b.TBNo_", headIn.getString("TBNo_")).build();
        body.add("order by b.It_");
        body.openReadonly();
        dataOut().appendDataSet(body);
        return true;
    }

    /** 接单：待接单改为已接单 */
    public boolean accept() throws DataValidateException {
        MysqlQuery ds = open(0, "只有待接单的网单才能接单！");
        ds.setValue("Status_", 1);
        ds.setValue("Remark_", dataIn().head().getString("Remark_"));
        save(ds);
        return true;
    }

    /** 拒单：待接单改为已失效 */
    public boolean refuse() throws DataValidateException {
        MysqlQuery ds = open(0, "只有待接单的网单才能拒单！");
        ds.setValue("Status_", 3);
        save(ds);
        return true;
    }

    /** 撤单：已接单改为已失效 */
    public boolean revoked() throws DataValidateException {
        MysqlQuery ds = open(1, "只有已接单的网单才能撤单！");
        ds.setValue("Status_", 3);
        save(ds);
        return true;
    }

    /** 发货：已接单（或已发货时修改物流）记下自行送货 Selfdelivery_、物流公司与快递单号，改为已发货 */
    public boolean delivery() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = open(-1, null);
        int status = ds.getInt("Status_");
        DataValidateException.stopRun("只有已接单的网单才能发货！", status != 1 && status != 2);
        ds.setValue("Status_", 2);
        if (headIn.exists("Selfdelivery_"))
            ds.setValue("Selfdelivery_", headIn.getBoolean("Selfdelivery_"));
        ds.setValue("Logistics_", headIn.getString("Logistics_"));
        ds.setValue("FastMail_", headIn.getString("FastMail_"));
        save(ds);
        return true;
    }

    /** 确认收货：已发货改为已确认收货，并将上游网单记为已收货 */
    public boolean confirm() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = open(2, "只有已发货的网单才能确认收货！");
        ds.setValue("Status_", 4);
        save(ds);
        MysqlQuery och = new MysqlQuery(this);
        och.add("select * from %s", "TranOCH");
        och.addWhere().eq("CorpNo_", headIn.getString("SupCorpNo_")).eq("TBNo_", headIn.getString("TBNo_")).build();
        och.open();
        if (!och.eof()) {
            och.edit();
            och.setValue("Receiving_", 2);
            och.post();
        }
        return true;
    }

    /** 保存自行送货的图片附件：ImageNum_ 张，ImageUrl_ 为图片清单（DataSet 的 json） */
    public boolean upload() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = open(-1, null);
        ds.setValue("ImageNum_", headIn.getInt("ImageNum_"));
        ds.setValue("ImageUrl_", headIn.getString("ImageUrl_"));
        save(ds);
        return true;
    }

    /** 删除一张图片附件（It_） */
    public boolean delete() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = open(-1, null);
        DataSet images = new DataSet().setJson(ds.getString("ImageUrl_"));
        DataValidateException.stopRun("该图片不存在！", !images.locate("It_", headIn.getInt("It_")));
        images.delete();
        int it = 0;
        images.first();
        while (images.fetch())
            images.setValue("It_", ++it);
        ds.setValue("ImageNum_", images.size());
        ds.setValue("ImageUrl_", images.json());
        save(ds);
        return true;
    }

    /** 开启网单的派单记录并进入编辑；status 不小于 0 时须为该状态 */
    private MysqlQuery open(int status, String message) throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.hasValue("TBNo_") ? headIn.getString("TBNo_") : headIn.getString("No_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TradeMall");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SupCorpNo_", headIn.getString("SupCorpNo_")).eq("TBNo_", tbNo).build();
        ds.open();
        DataValidateException.stopRun(String.format("网单 %s 不存在！", tbNo), ds.eof());
        if (status >= 0)
            DataValidateException.stopRun(message, ds.getInt("Status_") != status);
        ds.edit();
        return ds;
    }

    private void save(MysqlQuery ds) {
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    private void fill(DataRow row) {
        row.setValue("Status_", row.getInt("TMallStatus_"));
        row.setValue("Logistics_", row.getString("TMLogistics_"));
        row.setValue("FastMail_", row.getString("TMFastMail_"));
        row.setValue("Remark_", row.getString("TMRemark_"));
        row.setValue("SupName_", OurInfoList.getShortName(row.getString("SupCorpNo_")));
    }
}
