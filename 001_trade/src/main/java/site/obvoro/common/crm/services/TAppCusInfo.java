/*
 * Customer-master service over the cusinfo table, always scoped to the current account set through
 * CorpNo_. The methods declared here read the dataIn() head and write the dataOut() head,
 * returning true or stopping through DataValidateException or WorkingException. The ApiCusInfo
 * overrides take a handle and a context row and return a new DataSet marked ok, or state 0 with a
 * message. Several of them follow the VineCorp_ link from a customer to another account set and
 * maintain the shared-brand table t_cus_share_brand. The methods that clear or sync rows do all
 * their edits inside one Transaction before committing. newCode supplies the code when
 * CusMKDefault has to create a customer.
 */
package site.obvoro.common.crm.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.trade.api.ApiCusInfo;

/**
 * 客户资料服务
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService implements ApiCusInfo {

    /**
     * 取得简称为 CusName_ 的预设客户（如生产订单所用的“生产客户”），不存在时建立；传回 CusCode_、CusName_
     */
    public boolean CusMKDefault() throws WorkingException {
        String cusName = dataIn().head().getString("CusName_");
        // Only the exact empty string is rejected here.
        if ("".equals(cusName))
            throw new WorkingException("客户简称不允许为空！");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", cusName).build();
        query.open();
        // When no customer has this short name, one is created with a code from newCode, the
        // current user as salesperson and creator, price level 0, discount 1, and not disabled.
        if (query.eof()) {
            String code = newCode();
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("Code_", code);
            query.setValue("ShortName_", cusName);
            query.setValue("Name_", cusName);
            query.setValue("SalesCode_", getUserCode());
            query.setValue("OutUPLevel_", 0);
            query.setValue("Discount_", 1);
            query.setValue("Disable_", false);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.post();
        }
        // Both branches read the current row of the query, whether it was found or just posted.
        DataRow headOut = dataOut().head();
        headOut.setValue("CusCode_", query.getString("Code_"));
        headOut.setValue("CusName_", query.getString("ShortName_"));
        return true;
    }


    /**
     * 客户 Code_ 的资料，放于 head
     */
    public boolean DownloadSingle() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        // stopRun throws with the message when the condition is true.
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(code));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", SqlWhere.tableOf(CusInfoEntity.class));
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        DataValidateException.stopRun(String.format("没有找到客户代码 %s", code), query.eof());
        // Every column of the matching customer row is copied into the output head.
        dataOut().head().copyValues(query.current());
        return true;
    }

    /**
     * 客户 CusCode_ 的应收余额 ARAmount_：最近月份 ARAPamount（TB_=AR）的期末余额，欠款以负数表示（调用方取反为欠款）
     */
    public boolean GetCusARAmount() throws DataValidateException {
        String cusCode = dataIn().head().getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select EndAmount_ from %s", "ARAPamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", "AR").eq("ObjCode_", cusCode).build();
        // Sorting YM_ descending and keeping one row leaves only the latest month's balance.
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        dataOut().head().setValue("CusCode_", cusCode);
        // With no row the amount is 0; otherwise the sign is flipped, so an EndAmount_ of 150
        // gives ARAmount_ -150.
        dataOut().head().setValue("ARAmount_", query.eof() ? 0 : -query.getDouble("EndAmount_"));
        return true;
    }

    /**
     * 客户 CusCode_ 的可用信用额度 CusCredits（cuscreditline 的额度 CreditLimit_ 减已用 UsedAmount_）
     */
    public boolean getCusCreditLimit() throws DataValidateException {
        String cusCode = dataIn().head().getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select CreditLimit_,UsedAmount_ from %s", CreditLineBook.TABLE);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        query.openReadonly();
        // A customer with no credit line row gets 0 for both amounts, and so 0 for CusCredits.
        double limit = query.eof() ? 0 : query.getDouble("CreditLimit_");
        double used = query.eof() ? 0 : query.getDouble("UsedAmount_");
        dataOut().head().setValue("CreditLimit_", limit);
        dataOut().head().setValue("UsedAmount_", used);
        // The available amount is the limit minus the used amount, rounded by Utils.roundTo with
        // scale -2.
        dataOut().head().setValue("CusCredits", Utils.roundTo(limit - used, -2));
        return true;
    }

    /**
     * 新客户代码：C 加流水号，取本帐套 C 开头代码的最大流水号加一
     */
    private String newCode() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.openReadonly();
        // Every code in the account set is scanned, and only a "C" followed by digits counts; for
        // C00012, C7 and CX1 the maximum is 12.
        int max = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            if (code.startsWith("C") && code.substring(1).matches("\\d+"))
                max = Math.max(max, Integer.parseInt(code.substring(1)));
        }
        // %05d pads to five digits, so a maximum of 12 gives "C00013"; larger numbers print with
        // more digits.
        return String.format("C%05d", max + 1);
    }

    /**
     * 清除当前帐套的关联品牌资料：删除各上游帐套向本帐套开放的品牌（t_cus_share_brand），单头 DeleteNum_ 为删除笔数
     */
    @Override
    public DataSet clearVineCorp(IHandle handle, DataRow context) {
        // Deleting the rows and committing happen in one transaction.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "t_cus_share_brand");
            ds.addWhere().eq("CusCorpNo_", handle.getCorpNo()).build();
            ds.open();
            // The count is taken before deleting, because each delete shrinks the dataset.
            int count = ds.size();
            // delete removes the current row, so looping until eof removes every row that was
            // opened.
            while (!ds.eof())
                ds.delete();
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("DeleteNum_", count);
            return dataOut.setOk();
        }
    }

    /**
     * 清除指定客户（关联帐套 CorpNo_）的品牌资料：删除本帐套向其开放的品牌，并清除客户资料中的关联帐套，
     * 单头 DeleteNum_ 为删除的品牌笔数
     */
    @Override
    public DataSet clearVineCorpByCorpNo(IHandle handle, DataRow context) {
        String cusCorpNo = context.getString("CorpNo_");
        // An empty CorpNo_ returns state 0 without touching any data.
        if ("".equals(cusCorpNo))
            return new DataSet().setState(0).setMessage("客户帐套不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "t_cus_share_brand");
            // in with a one-element list selects the same rows as equality on that account set.
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("CusCorpNo_", List.of(cusCorpNo)).build();
            ds.open();
            int count = ds.size();
            while (!ds.eof())
                ds.delete();
            MysqlQuery cus = new MysqlQuery(handle);
            cus.add("select * from %s", "cusinfo");
            cus.addWhere().eq("CorpNo_", handle.getCorpNo()).in("VineCorp_", List.of(cusCorpNo)).build();
            cus.open();
            // Every customer linked to that account set has VineCorp_ blanked inside the same
            // transaction as the brand deletion.
            while (cus.fetch()) {
                cus.edit();
                cus.setValue("VineCorp_", "");
                cus.post();
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("DeleteNum_", count);
            return dataOut.setOk();
        }
    }

    /**
     * 本帐套中关联帐套为 CusCorpNo_ 的客户代码：单头 CusCode_
     */
    @Override
    public DataSet getCusCode(IHandle handle, DataRow context) {
        String cusCorpNo = context.getString("CusCorpNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        // Only the first matching customer is read.
        ds.setMaximum(1);
        ds.add("select Code_,ShortName_ from %s", "cusinfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("VineCorp_", List.of(cusCorpNo)).build();
        ds.openReadonly();
        // No linked customer gives state 0 with a message naming the account set.
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("帐套 %s 不是本公司的客户！", cusCorpNo));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("CusCode_", ds.getString("Code_"));
        dataOut.head().setValue("CusName_", ds.getString("ShortName_"));
        return dataOut.setOk();
    }

    /**
     * 品牌方帐套 CorpNo_ 中本帐套的客户资料
     */
    @Override
    public DataSet getCusInfoByCusCorpNo(IHandle handle, DataRow context) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "cusinfo");
        // The filter reads the other account set's cusinfo, picking rows whose VineCorp_ is the
        // current account set.
        ds.addWhere().in("CorpNo_", List.of(context.getString("CorpNo_"))).eq("VineCorp_", handle.getCorpNo()).build();
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 本帐套中关联帐套为 CusCorpNo_ 的客户及其业务员 SalesCode_
     */
    @Override
    public DataSet getCusSalesCode(IHandle handle, DataRow context) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,ShortName_,SalesCode_ from %s", "cusinfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("VineCorp_", List.of(context.getString("CusCorpNo_")))
                .build();
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 依代理商手机号 Mobile_ 取得其所属客户，BrandNum_ 为本帐套向该客户关联帐套开放的品牌数（0 为品牌尚未上传）
     */
    @Override
    public DataSet getMobile(IHandle handle, DataRow context) {
        String mobile = context.getString("Mobile_");
        if ("".equals(mobile))
            return new DataSet().setState(0).setMessage("手机号不允许为空！");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select c.Code_,c.ShortName_,c.VineCorp_,c.Mobile_,");
        // The correlated subquery counts the shared-brand rows for each customer's own account set
        // and linked account set.
        ds.add("(select count(*) from %s sb where sb.CorpNo_=c.CorpNo_ and sb.CusCorpNo_=c.VineCorp_) as BrandNum_",
                "t_cus_share_brand");
        ds.add("from %s c", "cusinfo");
        ds.addWhere().eq("c.CorpNo_", handle.getCorpNo()).in("c.Mobile_", List.of(mobile)).build();
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 品牌方帐套 CorpNo_ 给本帐套的价格等级 OutUPLevel_、折扣 Discount_ 与其客户代码 Code_
     */
    @Override
    public DataSet getOutUpLevelByCorpNo(IHandle handle, DataRow context) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,ShortName_,OutUPLevel_,Discount_,Currency_ from %s", "cusinfo");
        ds.addWhere().in("CorpNo_", List.of(context.getString("CorpNo_"))).eq("VineCorp_", handle.getCorpNo()).build();
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 本帐套客户 CusCode_ 的价格等级 OutUPLevel_、折扣 Discount_ 与币别 Currency_
     */
    @Override
    public DataSet getOutUpLevelByCusCode(IHandle handle, DataRow context) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,ShortName_,OutUPLevel_,Discount_,Currency_ from %s", "cusinfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", List.of(context.getString("CusCode_"))).build();
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 同步本帐套开放给客户的品牌（t_cus_share_brand）中的客户代码 CusCode_：取客户资料中关联帐套为 CusCorpNo_ 者；
     * 给出 CusCorpNo_ 时只同步该帐套，单头 UpdateNum_ 为更新笔数
     */
    @Override
    public DataSet updateByCusCode(IHandle handle, DataRow context) {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select sb.*,c.Code_ as NewCusCode from %s sb", "t_cus_share_brand");
            // The join gives each shared-brand row NewCusCode, the code of the customer whose
            // VineCorp_ equals the brand's CusCorpNo_.
            ds.add("inner join %s c on c.CorpNo_=sb.CorpNo_ and c.VineCorp_=sb.CusCorpNo_", "cusinfo");
            SqlWhere where = ds.addWhere().eq("sb.CorpNo_", handle.getCorpNo());
            // Without CusCorpNo_, every shared-brand row of the current account set is considered.
            if (context.hasValue("CusCorpNo_"))
                where.in("sb.CusCorpNo_", List.of(context.getString("CusCorpNo_")));
            where.build();
            ds.open();
            int count = 0;
            while (ds.fetch()) {
                // Rows that already hold the right code are skipped, so UpdateNum_ counts only
                // real changes.
                if (ds.getString("NewCusCode").equals(ds.getString("CusCode_")))
                    continue;
                ds.edit();
                ds.setValue("CusCode_", ds.getString("NewCusCode"));
                ds.post();
                count++;
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("UpdateNum_", count);
            return dataOut.setOk();
        }
    }

    /**
     * 查询客户资料：Code_ 为客户代码，或以 SearchText_ 查代码、名称、简称；Disable_ 未给出时不含停用客户
     */
    @Override
    public DataSet getCusInfo(IHandle handle, DataRow context) {
        BuildQuery bq = new BuildQuery(handle);
        bq.add("select * from %s", "cusinfo");
        bq.byField("CorpNo_", handle.getCorpNo());
        if (context.hasValue("Code_"))
            bq.byField("Code_", context.getString("Code_"));
        if (context.hasValue("SearchText_"))
            bq.byLink(new String[] { "Code_", "Name_", "ShortName_" }, context.getString("SearchText_"));
        if (context.hasValue("Disable_"))
            bq.byField("Disable_", context.getBoolean("Disable_"));
        else
            bq.byParam("Disable_=0");
        bq.setOrderText("order by Code_");
        return bq.openReadonly().setOk().disableStorage();
    }
}
