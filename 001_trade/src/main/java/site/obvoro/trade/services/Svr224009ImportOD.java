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
 * Imports customer order rows as sales orders (OD). Part master data is written first, then one
 * order per distinct order date and customer purchase number, all in one transaction.
 */
@Component
public class Svr224009ImportOD implements IService {

    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet importOD(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        String cusCode = dataIn.head().getString("CusCode_");
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Falls back to the customer code when no short name is found. The same value becomes the
        // part brand and, cut at the first "-", the customer and receiver names.
        String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        var entity = cusList.get(cusCode).get();
        // An empty salesperson on the customer record falls back to the current user.
        String salesCode = Utils.isEmpty(entity.getSalesCode_()) ? handle.getUserCode() : entity.getSalesCode_();
        Map<String, DataSet> items = new LinkedHashMap<>();
        Map<String, DataRow> mapPart = new HashMap<>();
        while (dataIn.fetch()) {
            // The part code is upper-cased and trimmed, so "ab1 " and "AB1" count as the same part
            // both in the part map and in the order lines.
            var partCode = dataIn.getString("PartCode_").toUpperCase().trim();
            // 填充商品资料
            if (!mapPart.containsKey(partCode)) {
                var row = new DataRow();
                row.setValue("Desc_", dataIn.getString("Desc_")).setValue("Spec_", dataIn.getString("Spec_"));
                row.setValue("OutUP_", dataIn.getDouble("OriUP_")).setValue("Unit_", dataIn.getString("Unit_"));
                row.setValue("Remark_", "");
                mapPart.put(partCode, row);
            }
            // Grouping key is order date plus the customer purchase number, joined with a
            // backtick. Rows sharing both go into one order, and the LinkedHashMap keeps orders in
            // first-seen input order.
            var dataSet = items.get(dataIn.getFastDate("TBDate_").getDate() + "`" + dataIn.getString("CusPurNo_"));
            if (dataSet == null) {
                dataSet = new DataSet();
                // Header fields come from the first row of each group. Later rows in the same
                // group with a different ManageNo_ or OutDate_ do not change the header.
                dataSet.head().setValue("ManageNo_", dataIn.getString("ManageNo_"));
                dataSet.head().setValue("CusCode_", cusCode);
                dataSet.head().setValue("TBDate_", dataIn.getFastDate("TBDate_"));
                dataSet.head().setValue("OutDate_", dataIn.getFastDate("OutDate_"));
                dataSet.head().setValue("CusOrdNo_", dataIn.getString("CusPurNo_"));
                items.put(dataIn.getFastDate("TBDate_").getDate() + "`" + dataIn.getString("CusPurNo_"), dataSet);
            }
            dataSet.append();
            dataSet.copyRecord(dataIn.current(), new String[]{"CusPurNo_", "CusPurIt_", "Desc_", "Spec_", "Unit_", "Remark_"});
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Num_", dataIn.getDouble("Num_")).setValue("OriUP_", dataIn.getDouble("OriUP_"));
            dataSet.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
            // 是否存在赠品
            if (dataIn.getDouble("SpareNum_") != 0) {
                // 如果数量等于赠品数量，则将此行整个记录为赠品
                if (dataIn.getDouble("SpareNum_") == dataIn.getDouble("Num_")) {
                    // The whole line is a gift, so its amount is zeroed while the unit price is
                    // kept.
                    dataSet.setValue("SpareNum_", dataIn.getDouble("Num_"));
                    dataSet.setValue("OriAmount_", 0);
                // 如果数量不等于赠品数量，则在修改数量的情况下，再新增一笔赠品记录
                } else {
                    // Splits a line into a paid line and a gift line. For example, Num_=10 and
                    // SpareNum_=2 give a paid line of 8 that keeps the imported OriAmount_, plus a
                    // gift line of 2 with amount 0.
                    dataSet.setValue("Num_", dataIn.getDouble("Num_") - dataIn.getDouble("SpareNum_"));
                    dataSet.append();
                    // The gift line copies no CusPurNo_ or CusPurIt_, so the duplicate-purchase
                    // check below skips it and it is never filtered as a repeat.
                    dataSet.copyRecord(dataIn.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Remark_"});
                    dataSet.setValue("PartCode_", partCode);
                    dataSet.setValue("Num_", dataIn.getDouble("SpareNum_"));
                    dataSet.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                    dataSet.setValue("OriUP_", dataIn.getDouble("OriUP_")).setValue("OriAmount_", 0);
                }
            }
        }
        StringBuilder message = new StringBuilder();
        try (Transaction tx = new Transaction(handle)) {
            // 将表格中全部商品进行商品资料录入或更新
            for (var code : mapPart.keySet()) {
                var row = mapPart.get(code);
                // Two lookups run for each part: one by exact part code, and one by brand (the
                // customer short name) plus description and spec. An exact code match takes
                // priority and only refreshes the outward price.
                EntityOne<PartinfoEntity> entityOne = EntityOne.open(handle, PartinfoEntity.class, new String[] {code});
                EntityOne<PartinfoEntity> entityBarnd = EntityOne.open(handle, PartinfoEntity.class,
                        (SqlWhere where) -> where.eq("Brand_", cusName).eq("Desc_", row.getString("Desc_"))
                                .eq("Spec_", row.getString("Spec_")));
                // 若料号相同时，直接更新其资料中的对外牌价
                if (entityOne.isPresent()) {
                    entityOne.update((item) -> item.setOutUP_(mapPart.get(code).getDouble("OutUP_")));
                    continue;
                }
                // 若料号不相同，品名规格却相同
                if (entityBarnd.isPresent()) {
                    // 如果料号相同，直接更新其对外牌价
                    if (code.equals(entityBarnd.get().getCode_())) {
                        entityOne.update((item) -> item.setOutUP_(mapPart.get(code).getDouble("OutUP_")));
                    // 如果料号不同
                    } else {
                        // 将此料号备注进规格栏
                        row.setValue("Spec_", row.getString("Spec_") + "；" + code);

                        message.append(String.format("已存在相同品牌品名规格的料号[%s]，现将此料号[%s]放入规格添加至系统，请在商品资料中修改品名规格；", entityBarnd.get().getCode_(), code));
                        // 创建新商品资料
                        createPart(handle, cusName, code, row);
                    }
                } else {
                    // 创建新商品资料
                    createPart(handle, cusName, code, row);
                }
            }

            MysqlQuery cdsTmp = new MysqlQuery(handle);
            // 根据日期、采购单号，分别对数据生成要单
            for (var key : items.keySet()) {
                var ds = items.get(key);
                var dataSet = new DataSet();
                // 部门代码
                String deptCode = AdminServices.TAppTBOptions.DeptDefault.callLocal(handle,
                        DataRow.of("TB_", TBType.OD.name(), "TBName_", "销售订单"))
                    .getHeadOutElseThrow().getString("DeptCode_");
                dataSet.head().setValue("TBDate_", ds.head().getFastDate("TBDate_"));
                dataSet.head().setValue("OutDate_", ds.head().getFastDate("OutDate_"));
                dataSet.head().setValue("ManageNo_", ds.head().getString("ManageNo_"));
                dataSet.head().setValue("CusOrdNo_", ds.head().getString("CusOrdNo_"));
                dataSet.head().setValue("DeptCode_", deptCode);
                dataSet.head().setValue("ID_", Utils.newGuid()).setValue("TB_", TBType.OD.name());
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
                // 生成单头
                String tbNo = TradeServices.TAppTranOD.append.callLocal(handle, dataSet)
                        .getHeadOutElseThrow().getString("TBNo_");
                
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select * from %s", "OrdB");
                dsB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                dsB.open();
                double tAmount = 0;
                // 逐次录入要单明细数据
                while (ds.fetch()) {
                    var cusPurNo = ds.getString("CusPurNo_");
                    // A purchase line already on an order of type OD with Status_ > -1 is skipped
                    // and reported. The check runs only when a purchase number is present.
                    var cusPurIt = ds.getInt("CusPurIt_");
    
                    // 判断采购单是否已存在有效的销售要单
                    if (!Utils.isEmpty(cusPurNo)) {
                        // 转义采购单号中的特殊字符后再拼入查询
                        var safePurNo = cusPurNo.replace("\\", "\\\\").replace("'", "''");
                        cdsTmp.clear();
                        cdsTmp.setMaximum(1);
                        cdsTmp.add("select h.TBNo_ from %s b", "OrdB");
                        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
                        cdsTmp.add("where b.CorpNo_='%s' and b.CusPurNo_='%s' and b.CusPurIt_=%s", handle.getCorpNo(),
                                safePurNo, cusPurIt);
                        cdsTmp.add("and h.TB_='OD' and h.Status_>-1");
                        cdsTmp.openReadonly();
                        if (!cdsTmp.eof()) {
                            // 已存在有效的销售要单，不再重复导入
                            message.append(String.format("采购单%s，序%s已存在有效的销售订单%s，不再重复导入；", cusPurNo, cusPurIt, cdsTmp.getString("TBNo_")));
                            continue;
                        }
                    }
    
                    dsB.append();
                    dsB.setValue("CorpNo_", handle.getCorpNo()).setValue("UpdateKey_", Utils.newGuid());
                    // The line number It_ is the record position in dsB. Skipped rows do not leave
                    // gaps because nothing is appended for them.
                    dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo()).setValue("PartCode_", ds.getString("PartCode_"));
                    dsB.setValue("Desc_", ds.getString("Desc_")).setValue("Spec_", ds.getString("Spec_"));
                    dsB.setValue("Unit_", ds.getString("Unit_")).setValue("CWCode_", "成品仓");
                    dsB.setValue("Num_", ds.getDouble("Num_")).setValue("UPControl_", 0);
                    dsB.setValue("SpareNum_", ds.getDouble("SpareNum_")).setValue("OriAmount_", ds.getDouble("OriAmount_"));
                    dsB.setValue("GoodUP_", ds.getDouble("OriUP_")).setValue("OriUP_", ds.getDouble("OriUP_"));
                    dsB.setValue("Discount_", 1).setValue("CusPurNo_", cusPurNo).setValue("CusPurIt_", cusPurIt);
                    dsB.setValue("Remark_", ds.getString("Remark_")).setValue("SpareOut_", 0).setValue("RetNum_", 0);
                    dsB.setValue("OutNum_", 0).setValue("MakeNum_", 0).setValue("InNum_", 0).setValue("Final_", false);
                    dsB.setValue("Unit1_", ds.getString("Unit_")).setValue("Rate1_", 1);
                    // Rate1_ is always 1 here, so Num1_ equals Num_.
                    dsB.setValue("Num1_", dsB.getDouble("Num_") / dsB.getDouble("Rate1_")).setValue("MKFinish_", 0);
                    // Line delivery date is today plus 3 days, regardless of the imported
                    // OutDate_, which only sets the header.
                    dsB.setValue("OutDate_", new FastDate().inc(Datetime.DateType.Day, 3)).setValue("Finish_", 0);
                    dsB.setValue("CurStock_", GetStockDetail.getStockNum(handle, ds.getString("PartCode_"), dsB.getString("CWCode_")));
                    dsB.post();
                    // The total sums the line amounts after gift handling, so gift lines add 0.
                    tAmount += dsB.getDouble("OriAmount_");
                }
                // 将新产生的要单单头进行更新
                MysqlQuery dsH = new MysqlQuery(handle);
                dsH.add("select * from %s", "OrdH");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                dsH.open();
                // 若明细全部产生被过滤导致为零，则直接删除该单头
                dsB.first();
                if (dsB.eof()) {
                    dsH.delete();
                // 否则更新单头单据总金额
                } else {
                    dsH.edit();
                    dsH.setValue("Amount_", tAmount);
                    dsH.setValue("TOriAmount_", tAmount);
                    dsH.post();
                }
            }
            // Parts and orders commit together. An exception before this point leaves none of the
            // part updates or orders saved.
            tx.commit();
        }
        var dataSet = new DataSet();
        // Duplicate and renamed-part notices are returned as one message. The state is 1 even when
        // some lines were skipped.
        if (!Utils.isEmpty(message.toString())) {
            dataSet.setMessage(message.toString());
        }
        return dataSet.setState(1);
    }

    /**
     * Registers a new finished-goods part with the customer short name as brand and only the
     * outward price set. The other prices are 0. Throws if the stock service rejects it.
     */
    private void createPart(IHandle handle, String cusName, String code, DataRow row) throws ServiceExecuteException {
        var headIn = new DataRow();
        headIn.copyValues(row, new String[] {"Desc_", "Spec_", "Unit_"});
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
