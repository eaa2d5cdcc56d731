/*
 * Looks up a customer in cusinfo and returns the name of the PartInfo price column for its sales
 * price level. It passes the discount and the get-last-price flag back through Variant out
 * parameters. Unlike GetCusProductPrice, a missing customer or an out-of-range level raises an
 * exception instead of falling back to defaults.
 */
package site.obvoro.common.pdm.price;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity.OutUPLevelEnum;

/**
 * 按客户的销售价格等级，取商品资料中对应的单价栏位
 */
public class SalesUnitPriceField {
    private final IHandle handle;

    public SalesUnitPriceField(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 价格等级对应的商品单价栏位名
     */
    public String getFieldByLevel(OutUPLevelEnum level) {
        // The column name is the enum constant's name.
        return level.name();
    }

    /**
     * 取客户适用的单价栏位，并传回客户折扣与是否取最新单价
     */
    public String GetUPFieldByCusCode(String cusCode, Variant discount, Variant getLastUP)
            throws CusNotFindException, DataValidateException {
        DataValidateException.stopRun("客户代码不允许为空！", cusCode == null || "".equals(cusCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OutUPLevel_,Discount_,GetLastUP_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            throw new CusNotFindException(cusCode);
        double value = query.getDouble("Discount_");
        // A zero discount is reported as 1, so callers can always multiply by it.
        discount.setValue(value == 0 ? 1 : value);
        getLastUP.setValue(query.getBoolean("GetLastUP_"));
        int level = query.getInt("OutUPLevel_");
        OutUPLevelEnum[] levels = OutUPLevelEnum.values();
        // OutUPLevel_ is an ordinal into OutUPLevelEnum; a value such as -1 stops with a
        // validation error that names both the customer and the level.
        DataValidateException.stopRun(String.format("客户 %s 的价格等级 %d 不正确！", cusCode, level),
                level < 0 || level >= levels.length);
        return getFieldByLevel(levels[level]);
    }
}
