/*
 * Looks up parts of the current corporation by code or by barcode, and returns them with total
 * stock and a unit price. Each lookup first resolves the price source through getPrice, which also
 * checks that a given customer exists. It then filters the shared PartInfo and PartStock query
 * from open and converts each row with asEntity. Without a customer the PartInfo list price is
 * used; with one, each part's good price comes from the price object.
 */
package site.obvoro.common.stock.entity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;

/**
 * 按商品编号或条码查找扫描录入所需的商品与库存资料；指定客户时价格为客户价格等级的标准价，否则为零售价
 */
@Component
public class PartStockSessionCache {

    /**
     * 按商品编号查找
     */
    public PartStockEntityCache getByPartCode(IHandle handle, String cusCode, String partCode)
            throws CusNotFindException, DataValidateException, WorkingException, PartNotFindException {
        // The customer check runs before the part query, so an unknown customer fails with
        // CusNotFindException even when the part exists.
        GetCusProductPrice price = getPrice(handle, cusCode);
        MysqlQuery query = open(handle);
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.Code_", partCode).build();
        query.openReadonly();
        // An empty result after opening means no part matched this code. query.eof() is passed as
        // the stop condition together with the not-found message.
        DataValidateException.stopRun(String.format("商品编号 %s 不存在！", partCode), query.eof());
        return asEntity(query, price);
    }

    /**
     * 按商品条码、包装条码或旧条码查找，可能有多笔
     */
    public List<PartStockEntityCache> getByBarcode(IHandle handle, String cusCode, String barcode)
            throws CusNotFindException, DataValidateException, WorkingException, PartNotFindException {
        GetCusProductPrice price = getPrice(handle, cusCode);
        List<PartStockEntityCache> items = new ArrayList<>();
        // Searches the three barcode columns in this order with separate queries. A part matching
        // in more than one column is kept only once, from its first match, so the list holds
        // distinct codes in the order they were found.
        for (String field : new String[] { "pi.Barcode_", "pi.BoxCode_", "pi.OldBarcode_" }) {
            MysqlQuery query = open(handle);
            query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq(field, barcode).build();
            query.openReadonly();
            while (query.fetch()) {
                String code = query.getString("Code_");
                if (items.stream().noneMatch(item -> item.Code_.equals(code)))
                    items.add(asEntity(query, price));
            }
        }
        return items;
    }

    private MysqlQuery open(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Barcode_,pi.BoxCode_,pi.BoxNum_,pi.ListUP_,");
        query.add("ps.Stock_ from %s pi", "PartInfo");
        // The left join keeps parts that have no PartStock row, so a part is found even before any
        // stock is recorded.
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        return query;
    }

    /**
     * 指定客户时按客户价格等级取价，并检查客户存在
     */
    private GetCusProductPrice getPrice(IHandle handle, String cusCode) throws CusNotFindException {
        // A null or empty customer code means no customer pricing, and the null return makes
        // asEntity use ListUP_.
        if (Utils.isEmpty(cusCode))
            return null;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            throw new CusNotFindException(cusCode);
        return new GetCusProductPrice(handle, cusCode);
    }

    private PartStockEntityCache asEntity(MysqlQuery query, GetCusProductPrice price)
            throws CusNotFindException, DataValidateException, WorkingException, PartNotFindException {
        PartStockEntityCache item = new PartStockEntityCache();
        item.Code_ = query.getString("Code_");
        item.Desc_ = query.getString("Desc_");
        item.Spec_ = query.getString("Spec_");
        item.Unit_ = query.getString("Unit_");
        item.Barcode_ = query.getString("Barcode_");
        item.BoxCode_ = query.getString("BoxCode_");
        item.BoxNum_ = query.getDouble("BoxNum_");
        // With a customer, the price comes from price.of(code).getGoodPrice(), and the PartInfo
        // ListUP_ column is ignored.
        item.ListUP_ = price == null ? query.getDouble("ListUP_") : price.of(item.Code_).getGoodPrice();
        item.Stock_ = query.getDouble("Stock_");
        return item;
    }
}
