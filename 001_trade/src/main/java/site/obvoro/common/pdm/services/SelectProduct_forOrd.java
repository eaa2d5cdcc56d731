/*
 * Builds order-entry data for parts. Given Code_, it reads one PartInfo row and fills unit, box
 * rate, prices and stock into a one-row DataSet. Without Code_, search lists parts through the
 * stock service and calls execute again for each one. Prices come from ListUP_ for retail
 * documents or calls with no customer, and otherwise from the GetCusProductPrice chain. Stock is
 * the corporation-wide total, or the given warehouse's stock when CWCode_ is set.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * 订单选取商品：按商品编号 Code_ 取商品资料、客户价格（CusCode_；零售单据 TB_ 为零售价）与库存（指定 CWCode_ 时为该仓库存）；
 * 无商品编号时列出符合查询条件的商品，各附同样的资料
 */
public class SelectProduct_forOrd {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException, ServiceException {
        DataRow headIn = dataIn.head();
        String partCode = headIn.getString("Code_");
        String cusCode = headIn.getString("CusCode_");
        if (Utils.isEmpty(partCode))
            return search(handle, headIn);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,UPControl_,AllowDiscount_,CWCode_,Remark_,");
        query.add("Class1_,Class2_,Class3_,Brand_,ListUP_ from %s", "PartInfo");
        // Only rows with Used_ below 2 are selected.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).lt("Used_", 2).build();
        query.openReadonly();

        DataSet dataOut = new DataSet();
        // A missing or excluded part yields an empty DataSet with state 1 rather than an error.
        if (query.eof())
            return dataOut.setState(1);
        dataOut.append();
        dataOut.copyRecord(query.current(), "Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "AllowDiscount_",
                "Remark_", "Class1_", "Class2_", "Class3_", "Brand_");
        dataOut.setValue("PartCode_", partCode);
        // Unit1_ is the box unit when one is set, else the base unit. Rate1_ is BoxNum_ when it is
        // positive, else 1: BoxNum_ 24 gives 24, and BoxNum_ 0 gives 1.
        dataOut.setValue("Unit1_", Utils.isEmpty(query.getString("BoxUnit_")) ? query.getString("Unit_")
                : query.getString("BoxUnit_"));
        dataOut.setValue("Rate1_", query.getDouble("BoxNum_") > 0 ? query.getDouble("BoxNum_") : 1);
        dataOut.setValue("SPNo_", "");
        dataOut.setValue("InNum_", 0);

        // 零售单据（TB_ 为 BE、AI）的标准价为商品零售价，与其会员取价（GetVipProductPrice）的标准价一致
        String tb = headIn.getString("TB_");
        if (Utils.isEmpty(cusCode) || TBType.BE.name().equals(tb) || TBType.AI.name().equals(tb)) {
            dataOut.setValue("GoodUP_", query.getDouble("ListUP_"));
            dataOut.setValue("OriUP_", query.getDouble("ListUP_"));
            dataOut.setValue("Discount_", 1);
        } else {
            // of throws when the customer is unknown or disabled or the part is missing. The chain
            // runs customer contract, then common-customer contract, then last deal, then
            // discounted standard price, each with quantity 1.
            GetCusProductPrice price = new GetCusProductPrice(handle, cusCode);
            ProductPrice productPrice = price.of(partCode);
            double goodUP = productPrice.getGoodPrice();
            double oriUP = productPrice.orGetCCPrice(1).orGetCommonCCPrice(1).orGetLastPrice().orGetBasePrice().get();
            dataOut.setValue("GoodUP_", goodUP);
            dataOut.setValue("OriUP_", oriUP);
            // Ratio of the chosen price to the level price, rounded to two decimals: 85 over 100
            // gives 0.85. It is 1 when the level price is 0.
            dataOut.setValue("Discount_", goodUP != 0 ? Utils.roundTo(oriUP / goodUP, -2) : 1);
        }

        String cwCode = headIn.getString("CWCode_");
        // With no warehouse given, the part's default CWCode_ is returned alongside the
        // corporation-wide stock total.
        if (Utils.isEmpty(cwCode)) {
            dataOut.setValue("CWCode_", query.getString("CWCode_"));
            dataOut.setValue("Stock_", GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
        } else {
            dataOut.setValue("CWCode_", cwCode);
            dataOut.setValue("Stock_", GetStockDetail.getStockNum(handle, partCode, cwCode));
        }
        return dataOut.setState(1);
    }

    /**
     * 按 TAppPartStock.SelectProduct 的查询条件（SearchText_、Brand_、Class1_~Class3_、OldBarcode_、MaxRecord_）取商品，
     * 售价范围 PriceFm~PriceTo 比对其标准价 GoodUP_
     */
    private DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, ServiceException {
        DataSet parts = StockServices.TAppPartStock.SelectProduct.callLocal(handle, headIn).getDataOutElseThrow();
        DataSet dataOut = new DataSet();
        while (parts.fetch()) {
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(headIn);
            // Each part is re-priced with all of the caller's head values plus its own Code_, so
            // CusCode_, TB_ and CWCode_ apply to every row.
            dataIn.head().setValue("Code_", parts.getString("Code_"));
            DataSet part = execute(handle, dataIn);
            double goodUP = part.getDouble("GoodUP_");
            // Each bound applies only when present. With PriceFm 100 and PriceTo 150, GoodUP_ 120
            // is kept and 90 is dropped.
            if ((!headIn.hasValue("PriceFm") || goodUP >= headIn.getDouble("PriceFm"))
                    && (!headIn.hasValue("PriceTo") || goodUP <= headIn.getDouble("PriceTo")))
                dataOut.appendDataSet(part);
        }
        return dataOut.setState(1);
    }
}
