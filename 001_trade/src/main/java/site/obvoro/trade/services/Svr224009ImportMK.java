/*
 * Imports production orders of type MK for one customer from the rows of an input data set. Rows
 * are grouped by ManageNo_, and part data is gathered once per upper-cased, trimmed part code.
 * Inside one transaction, each part either updates the OutUP_ of an existing part record or is
 * created through the part-stock service. Then one order per ManageNo_ group is appended through
 * the order service, and its body rows are written to OrdB. Rows whose customer PO number and line
 * already belong to a live MK order are skipped. Notes on skipped rows and renamed parts return as
 * the message of a state-1 data set.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.trade.TradeServices;

/**
 * 生产订单
 */
@Component
public class Svr224009ImportMK implements IService {

    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet importMK(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        // 查询客户取得接单人员
        String cusCode = dataIn.head().getString("CusCode_");
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // The customer's short name, or the code when none is found, is used as the part Brand_.
        // Its text before the first "-" becomes the order's customer and receiver name.
        String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        CusInfoEntity entity = cusList.get(cusCode).get();
        // Orders go to the customer's sales code, or to the current user when the customer has
        // none.
        String salesCode = Utils.isEmpty(entity.getSalesCode_()) ? handle.getUserCode() : entity.getSalesCode_();
        // LinkedHashMap keeps groups in first-seen ManageNo_ order, so orders are created in input
        // order.
        Map<String, DataSet> items = new LinkedHashMap<>();
        Map<String, DataRow> mapPart = new HashMap<>();
        // 根据附加单号分类处理
        while (dataIn.fetch()) {
            // 整理零件资料
            String partCode = dataIn.getString("PartCode_").toUpperCase().trim();
            if (!mapPart.containsKey(partCode)) {
                DataRow row = new DataRow();
                row.setValue("Desc_", dataIn.getString("Desc_"))
                        .setValue("Spec_", dataIn.getString("Spec_"));
                row.setValue("OutUP_", dataIn.getDouble("OriUP_"))
                        .setValue("Unit_", dataIn.getString("Unit_"));
                row.setValue("Remark_", "");
                mapPart.put(partCode, row);
            }
            // 整理生产订单
            DataSet dataSet = items.get(dataIn.getString("ManageNo_"));
            if (dataSet == null) {
                dataSet = new DataSet();
                dataSet.head().setValue("ManageNo_", dataIn.getString("ManageNo_"));
                dataSet.head().setValue("CusCode_", cusCode);
                items.put(dataIn.getString("ManageNo_"), dataSet);
            }
            dataSet.append();
            // Besides the copied fields, each group row gets the normalised part code and both
            // quantities.
            dataSet.copyRecord(dataIn.current(), "CusPurNo_", "CusPurIt_", "Desc_", "Spec_", "Unit_");
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Num_", dataIn.getDouble("Num_"));
            dataSet.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
        }
        // 检查零件资料
        StringBuilder messages = new StringBuilder();
        // All part writes and order creation run in one transaction. commit is called only after
        // every part and every group has been handled.
        try (Transaction tx = new Transaction(handle)) {
            for (String code : mapPart.keySet()) {
                DataRow row = mapPart.get(code);
                // 旧零件资料检查,存在旧资料，反写产品单价
                EntityOne<PartinfoEntity> entityOne = EntityOne.open(handle, PartinfoEntity.class, code);
                // A second lookup finds any part with the same brand, description and spec,
                // whatever its code.
                EntityOne<PartinfoEntity> entityBarnd = EntityOne.open(handle, PartinfoEntity.class, (SqlWhere d) -> {
                    d.eq("Brand_", cusName)
                            .eq("Desc_", row.getString("Desc_"))
                            .eq("Spec_", row.getString("Spec_"));
                });
                // An existing part with this exact code only has its OutUP_ overwritten with the
                // imported price.
                if (entityOne.isPresent()) {
                    entityOne.update(item -> item.setOutUP_(mapPart.get(code).getDouble("OutUP_")));
                } else if (entityBarnd.isPresent()) {
                    if (code.equals(entityBarnd.get().getCode_())) {
                        entityOne.update(item -> item.setOutUP_(mapPart.get(code).getDouble("OutUP_")));
                    } else {
                        // When another code already has this brand, description and spec, the new
                        // part's spec gets the code appended before it is created. For example,
                        // "10mm" with code "P1" becomes "10mm；P1", and a note is added to the
                        // messages.
                        row.setValue("Spec_", row.getString("Spec_") + "；" + code);
                        messages.append(String.format(
                                "已存在相同品牌品名规格的料号[%s]，现将此料号[%s]放入规格添加至系统，请在商品资料中修改品名规格；",
                                entityBarnd.get().getCode_(), code));
                        createPart(handle, cusName, code, row);
                    }
                } else {
                    createPart(handle, cusName, code, row);
                }
            }
            // 按附加单号逐单生成生产订单
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            for (String key : items.keySet()) {
                DataSet dataSet = new DataSet();
                String deptCode = AdminServices.TAppTBOptions.DeptDefault
                        .callLocal(handle, DataRow.of("TB_", TBType.MK.name(), "TBName_", "生产订单"))
                        .getHeadOutElseThrow().getString("DeptCode_");
                // The order date is today, and delivery is set three days later, both on the head
                // and on each row.
                dataSet.head().setValue("TBDate_", new FastDate());
                dataSet.head().setValue("OutDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                dataSet.head().setValue("ManageNo_", key);
                dataSet.head().setValue("DeptCode_", deptCode);
                dataSet.head().setValue("ID_", Utils.newGuid()).setValue("TB_", TBType.MK.name());
                dataSet.head().setValue("WHCode_", "成品仓");
                dataSet.head().setValue("CusCode_", cusCode).setValue("RecCode_", cusCode);
                dataSet.head().setValue("CusName_", cusName.split("-")[0]);
                dataSet.head().setValue("RecName_", cusName.split("-")[0]);
                dataSet.head().setValue("SalesCode_", salesCode);
                dataSet.head().setValue("PayType_", 1).setValue("Tax_", 0).setValue("Status_", 0);
                dataSet.head().setValue("Currency_", "CNY");
                dataSet.head().setValue("ExRate_", 1);
                dataSet.head().setValue("Final_", false);
                dataSet.head().setValue("MakeToMK_", false);
                // The order head is created only when the first non-duplicate row of the group is
                // reached. A group whose rows are all duplicates therefore creates no order.
                String tbNo = null;
                MysqlQuery dsB = new MysqlQuery(handle);
                DataSet ds = items.get(key);
                while (ds.fetch()) {
                    // 重复导入检查:根据客户订单号、客户订单序号来判定
                    String cusPurNo = ds.getString("CusPurNo_");
                    int cusPurIt = ds.getInt("CusPurIt_");
                    // Rows without a customer PO number skip the duplicate check.
                    if (!Utils.isEmpty(cusPurNo)) {
                        cdsTmp.clear();
                        cdsTmp.setMaximum(1);
                        cdsTmp.add("select h.TBNo_ from %s b", "OrdB");
                        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
                        cdsTmp.add("where b.CorpNo_='%s' and b.CusPurNo_='%s' and b.CusPurIt_=%s", handle.getCorpNo(),
                                Utils.safeString(cusPurNo), cusPurIt);
                        // Only MK orders with Status_ above -1 count as already imported.
                        cdsTmp.add("and h.TB_='MK' and h.Status_>-1");
                        cdsTmp.openReadonly();
                        if (!cdsTmp.eof()) {
                            messages.append(String.format("采购单%s，序%s已存在有效的生产订单%s，不再重复导入；", cusPurNo, cusPurIt,
                                    cdsTmp.getString("TBNo_")));
                            continue;
                        }
                    }
                    if (tbNo == null) {
                        // 上传服务端
                        tbNo = TradeServices.TAppTranOD.append.callLocal(handle, dataSet).getHeadOutElseThrow()
                                .getString("TBNo_");
                        dsB.add("select * from %s", "OrdB");
                        dsB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                        dsB.open();
                    }
                    dsB.append();
                    dsB.setValue("CorpNo_", handle.getCorpNo()).setValue("UpdateKey_", Utils.newGuid());
                    // It_ comes from dsB.recNo() after the append, which numbers the rows by their
                    // position in dsB.
                    dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo()).setValue("PartCode_",
                            ds.getString("PartCode_"));
                    dsB.setValue("Desc_", ds.getString("Desc_")).setValue("Spec_", ds.getString("Spec_"));
                    dsB.setValue("Unit_", ds.getString("Unit_")).setValue("CWCode_", "成品仓");
                    // The requested quantity goes into MakeNum_. Num_, prices and amounts start at
                    // zero.
                    dsB.setValue("MakeNum_", ds.getDouble("Num_")).setValue("UPControl_", 0);
                    dsB.setValue("SpareNum_", ds.getDouble("SpareNum_")).setValue("OriAmount_", 0);
                    dsB.setValue("GoodUP_", 0).setValue("OriUP_", 0).setValue("Num_", 0);
                    dsB.setValue("Discount_", 1).setValue("CusPurNo_", cusPurNo).setValue("CusPurIt_", cusPurIt);
                    dsB.setValue("SpareOut_", 0).setValue("RetNum_", 0);
                    dsB.setValue("OutNum_", 0).setValue("InNum_", 0).setValue("Final_", false);
                    dsB.setValue("Unit1_", ds.getString("Unit_")).setValue("Rate1_", 1);
                    dsB.setValue("Num1_", 0).setValue("MKFinish_", 0);
                    dsB.setValue("OutDate_", new FastDate().inc(Datetime.DateType.Day, 3)).setValue("Finish_", 0);
                    // CurStock_ records the part's current stock in 成品仓 at the time of import.
                    dsB.setValue("CurStock_", GetStockDetail
                            .getStockNum(handle, ds.getString("PartCode_"), dsB.getString("CWCode_")));
                    dsB.post();
                }
            }
            tx.commit();
        }
        DataSet dataSet = new DataSet();
        // The message is set only when something was noted. State 1 is returned even when rows
        // were skipped.
        if (!Utils.isEmpty(messages.toString()))
            dataSet.setMessage(messages.toString());
        return dataSet.setState(1);
    }

    // 调用服務生成資料
    private void createPart(IHandle handle, String cusName, String code, DataRow row) throws ServiceExecuteException {
        DataRow headIn = new DataRow();
        headIn.copyValues(row, "Desc_", "Spec_", "Unit_");
        headIn.setValue("FrmPartPrinciple", true);
        headIn.setValue("Code_", code);
        headIn.setValue("Classify_", 0);
        headIn.setValue("InUP_", 0);
        headIn.setValue("OutUP_", row.getDouble("OutUP_"));
        headIn.setValue("OutUP2_", 0);
        headIn.setValue("ListUP_", 0);
        headIn.setValue("VipUP_", 0);
        headIn.setValue("Brand_", cusName);
        headIn.setValue("Class1_", "成品类");
        headIn.setValue("Class2_", "");
        headIn.setValue("Class3_", "");
        headIn.setValue("CWCode_", "成品仓");
        headIn.setValue("BoxNum_", 1);
        headIn.setValue("FrmPartPrinciple", true);
        headIn.setValue("Remark_", row.getString("Remark_"));
        StockServices.TAppPartStock.Append.callLocal(handle, headIn).isOkElseThrow();
    }

}
