/*
 * Prices a part for a retail member card. get first reads the part's ListUP_ into goodUP. It
 * applies the card discount only when the card exists, its Status_ is not 2, its type is 打折优惠, and
 * both ListUP_ and the discount are nonzero; otherwise it returns the caller's oriUP. goodUP is
 * overwritten by each get, so getGoodUP reflects only the last call.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.crm.entity.VipCardEntity.DisAcountTypeEnum;

/**
 * 零售会员取价：标准价为商品零售价；打折优惠的会员卡按卡上折扣计价，否则沿用原单价
 */
public class GetVipProductPrice {
    private final IHandle handle;
    private double goodUP;

    public GetVipProductPrice(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 会员卡 cardNo 购买商品 partCode 的单价，无会员卡或非打折优惠时传回 oriUP
     */
    public double get(String cardNo, String partCode, double oriUP) {
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select ListUP_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        // Read before the card check, so getGoodUP is set even when no card number is given.
        this.goodUP = part.eof() ? 0 : part.getDouble("ListUP_");
        if (Utils.isEmpty(cardNo))
            return oriUP;
        MysqlQuery card = new MysqlQuery(handle);
        card.add("select DisAcountType_,Discount_,Status_ from %s", "vipcard");
        card.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cardNo).build();
        card.openReadonly();
        if (card.eof() || card.getInt("Status_") == 2)
            return oriUP;
        // The card type is compared by the ordinal of DisAcountTypeEnum, so the stored integer
        // must follow the enum's order.
        if (card.getInt("DisAcountType_") != DisAcountTypeEnum.打折优惠.ordinal())
            return oriUP;
        double discount = card.getDouble("Discount_");
        if (goodUP == 0 || discount == 0)
            return oriUP;
        // The discount applies to the list price, not to oriUP: ListUP_ 50 with discount 0.85
        // gives 42.5, rounded to four decimals.
        return Utils.roundTo(goodUP * discount, -4);
    }

    /**
     * 最近一次 get 所取商品的标准价（零售价）
     */
    public double getGoodUP() {
        return goodUP;
    }

    /**
     * 客户 cusCode 对商品 partCode 的合约价，无合约时为 0
     */
    public double getCCPrice(String cusCode, String partCode) {
        // The same query as GetCusProductPrice.getContractPrice, but with no currency filter and
        // no unit conversion.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s h", "PartSaleH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSaleB");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).eq("h.Status_", 1)
                .eq("b.PartCode_", partCode).build();
        query.add("order by h.TBDate_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("OriUP_");
    }
}
