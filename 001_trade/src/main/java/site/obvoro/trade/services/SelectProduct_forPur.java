/*
 * Builds one purchase-line row for a part from PartInfo. It copies the descriptive fields and
 * derives the purchase unit and rate. It then resolves the price through the supplier's price
 * chain, computes Discount_ against the part's own purchase price, and adds warehouse stock when a
 * warehouse is given. An empty or unknown part code raises a validation error; the result carries
 * state 1.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 采购选取商品：按商品编号 PartCode_ 取商品资料与供应商（SupCode_）进价，GoodUP_ 为商品进价，
 * OriUP_ 为供应商报价（无报价时取基本进价），附指定仓别（CWCode_）的库存
 */
public class SelectProduct_forPur extends Handle {

    public SelectProduct_forPur(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        String partCode = headIn.getString("PartCode_");
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));

        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,UPControl_,InUP_,CWCode_,Class1_,Class2_,Class3_,Brand_");
        query.add("from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        DataValidateException.stopRun(String.format("商品编号 %s 不存在！", partCode), query.eof());

        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.copyRecord(query.current(), "Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Class1_", "Class2_",
                "Class3_", "Brand_");
        dataOut.setValue("PartCode_", partCode);
        // Unit and rate are decided separately: a non-empty BoxUnit_ wins over Unit_, and Rate1_
        // is BoxNum_ when positive, else 1. For example, 箱 with BoxNum_ 12 gives Unit1_ 箱 and
        // Rate1_ 12.
        dataOut.setValue("Unit1_", Utils.isEmpty(query.getString("BoxUnit_")) ? query.getString("Unit_")
                : query.getString("BoxUnit_"));
        dataOut.setValue("Rate1_", query.getDouble("BoxNum_") > 0 ? query.getDouble("BoxNum_") : 1);
        dataOut.setValue("DefaultCW_", query.getString("CWCode_"));

        double goodUP = query.getDouble("InUP_");
        double oriUP = goodUP;
        if (!Utils.isEmpty(supCode)) {
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Without a supplier, OriUP_ stays equal to GoodUP_. With one, the price falls through
            // orGetCDPrice and orGetBasePrice, and finally back to InUP_.
            oriUP = price.of(partCode).orGetCDPrice(0.0).orGetBasePrice().orElse(goodUP);
        }
        dataOut.setValue("GoodUP_", goodUP);
        dataOut.setValue("OriUP_", oriUP);
        // A purchase price of 10 and a supplier price of 8 gives 0.8; a zero purchase price gives
        // 1 instead of dividing by zero.
        dataOut.setValue("Discount_", goodUP != 0 ? Utils.roundTo(oriUP / goodUP, -2) : 1);

        String cwCode = headIn.getString("CWCode_");
        // Without a warehouse, CWCode_ and Stock_ are left out; DefaultCW_ still carries the
        // part's own default warehouse.
        if (!Utils.isEmpty(cwCode)) {
            dataOut.setValue("CWCode_", cwCode);
            dataOut.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, cwCode));
        }
        return dataOut.setState(1);
    }
}
