/*
 * Services for member cards stored in vipcard. They cover search, reading the default card,
 * reading a card's receivable balance from vipamount, and adjusting a card's points. It also
 * answers discount requests through ApiVipCard. Each method reads its input from the request head
 * and writes results to the output head or rows, scoped to the caller's account set.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.CrmTools;
import site.obvoro.trade.api.ApiVipCard;

/**
 * 会员卡（vipcard）
 */
@Component
@Scope("prototype")
public class TAppVipCard extends CustomService implements ApiVipCard {

    /**
     * 会员卡查询：Code_ 为卡号；或按 CusCode_、Level_、Status_（-2 全部有效，0 未使用，1 已使用）与 SearchText_（卡号、名称、手机）
     * 筛选，MaxRecord_ 限制笔数。带客户简称 CusName_
     */
    public boolean Search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Left join, so a card without a matching customer is still returned, with an empty
        // CusName_.
        ds.add("select v.*,c.ShortName_ as CusName_ from %s v", "vipcard");
        ds.add("left join %s c on c.CorpNo_=v.CorpNo_ and c.Code_=v.CusCode_", "cusinfo");
        // Only the account set is always applied; every other filter is added only when its input
        // is present.
        SqlWhere where = ds.addWhere().eq("v.CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("v.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("CusCode_"))
            where.eq("v.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Level_"))
            where.eq("v.Level_", headIn.getInt("Level_"));
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            // A Status_ of -2 returns every card whose status is not 2; any other value must match
            // exactly.
            if (status == -2)
                where.neq("v.Status_", 2);
            else
                where.eq("v.Status_", status);
        }
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("v.Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("v.Name_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("v.Phone_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by v.Code_");
        // Without MaxRecord_ no limit is set here.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 本帐套的默认会员卡（Default_ 为真且未停用者）：卡号 CardNo_ 与其客户 CusCode_，放于 head
     */
    public boolean getDefaultVipCard() throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_,CusCode_,Name_ from %s", "vipcard");
        // When several cards are marked default, ordering by Code_ with a maximum of one picks the
        // lowest code.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Default_", true).neq("Status_", 2).build();
        ds.add("order by Code_");
        ds.setMaximum(1);
        ds.openReadonly();
        // Fails instead of returning an empty head, so callers can rely on CardNo_ being set.
        DataValidateException.stopRun("尚未设置默认会员卡，请先在会员卡资料中设置！", ds.eof());
        DataRow headOut = dataOut().head();
        headOut.setValue("CardNo_", ds.getString("Code_"));
        headOut.setValue("CusCode_", ds.getString("CusCode_"));
        headOut.setValue("Name_", ds.getString("Name_"));
        return true;
    }

    /**
     * 会员卡 CardNo_ 的应收余额 ARAmount_：取最近月份 vipamount 的期末余额（欠款为负）
     */
    public boolean getARAmount() throws DataValidateException {
        String cardNo = dataIn().head().getString("CardNo_");
        DataValidateException.stopRun("会员卡号不允许为空！", "".equals(cardNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select EndAmount_ from %s", "vipamount");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("CardNo_", cardNo).build();
        // Only the latest YM_ row is read, so its EndAmount_ is the current balance.
        ds.add("order by YM_ desc");
        ds.setMaximum(1);
        ds.openReadonly();
        dataOut().head().setValue("CardNo_", cardNo);
        // A card with no vipamount rows reports 0 rather than an error.
        dataOut().head().setValue("ARAmount_", ds.eof() ? 0 : ds.getDouble("EndAmount_"));
        return true;
    }

    /**
     * 会员卡 Code_ 的积分增减：累计积分 Values_ 加上 Value_（负数为扣减），并登记一笔类别 TB_ 的会员卡记录
     */
    public boolean Append1() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("Code_");
        DataValidateException.stopRun("会员卡号不允许为空！", "".equals(cardNo));
        double value = headIn.getDouble("Value_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "vipcard");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cardNo).build();
        ds.open();
        DataValidateException.stopRun(String.format("会员卡号 %s 不存在！", cardNo), ds.eof());
        ds.edit();
        // Value_ is added as given. For example, Values_ 100 with Value_ -30 becomes 70; a missing
        // card stops the run before any change.
        ds.setValue("Values_", ds.getDouble("Values_") + value);
        ds.post();
        // The record is written after the card row is posted and uses the card's own CusCode_. The
        // final three arguments are passed as value, 0 and 1.
        CrmTools.vipCardAppendRecord(this, cardNo, headIn.getString("TBNo_"), ds.getString("CusCode_"),
                headIn.getString("TB_"), headIn.getString("Remark_"), value, 0, 1);
        // Returns the new running total that was just posted.
        dataOut().head().setValue("Values_", ds.getDouble("Values_"));
        return true;
    }

    /**
     * 供应商帐套 SupCorpNo_（未给出时为本帐套）对客户帐套 CusCorpNo_ 的折扣率 Discount_：取该客户未停用、
     * 按折扣计价（DisAcountType_ 为 1）的会员卡折扣，没有时取客户资料的折扣，都没有时为 1
     */
    @Override
    public DataSet getDiscount(IHandle handle, DataRow dataIn) {
        // Reports problems through the returned state and message instead of throwing.
        String supCorpNo = dataIn.hasValue("SupCorpNo_") ? dataIn.getString("SupCorpNo_") : handle.getCorpNo();
        String cusCorpNo = dataIn.getString("CusCorpNo_");
        if ("".equals(cusCorpNo))
            return new DataSet().setState(0).setMessage("客户帐套不允许为空！");
        double discount = 1;
        MysqlQuery card = new MysqlQuery(handle);
        // When several cards match, the lowest Code_ is used.
        card.setMaximum(1);
        card.add("select Discount_ from %s", "vipcard");
        card.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", cusCorpNo).eq("DisAcountType_", 1).neq("Status_", 2).build();
        card.add("order by Code_");
        card.openReadonly();
        // A card discount of 0 or less is treated as unset and falls back to cusinfo. For example,
        // a card at 0 with a customer at 0.9 gives 0.9, and if both are unset the result is 1.
        if (!card.eof() && card.getDouble("Discount_") > 0) {
            discount = card.getDouble("Discount_");
        } else {
            MysqlQuery cus = new MysqlQuery(handle);
            cus.setMaximum(1);
            cus.add("select Discount_ from %s", "cusinfo");
            cus.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", cusCorpNo).build();
            cus.openReadonly();
            if (!cus.eof() && cus.getDouble("Discount_") > 0)
                discount = cus.getDouble("Discount_");
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("SupCorpNo_", supCorpNo);
        dataOut.head().setValue("CusCorpNo_", cusCorpNo);
        dataOut.head().setValue("Discount_", discount);
        return dataOut.setOk();
    }
}
