package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.ServiceState;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;
import cn.cerc.mis.message.MessageRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.trade.TBChangeLog;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    /**
     * This field supplies the default currency that imported rows are checked against when the
     * currency-rate menu is not enabled.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @WebMethod("查询销售订单(派工、采购、排产进度)单头")
    public DataSet search_od(IHandle handle, DataSet dataIn) throws ServiceException {
        return new TAppTranOD_serachPlanHead(handle).execute(dataIn);
    }

    @WebMethod("增加：销售订单、生产订单")
    public DataSet append(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return Application.getBean(handle, TAppTranOD_append.class).execute(handle, dataIn);
    }

    @WebMethod("修改：销售订单、生产订单")
    public DataSet modify(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return Application.getBean(handle, TAppTranOD_modify.class).execute(handle, dataIn);
    }

    /**
     * Rows with an empty ManageNo_ are skipped without being reported. Failed rows are collected
     * into an HTML grid and sent to the current user as one message only when at least one row
     * failed. The method returns true even when some rows failed.
     */
    public boolean importExcel222019(IHandle handle, DataSet dataIn) throws ServiceException {
        StringBuffer str = new StringBuffer();
        str.append("数据导入完成，其中以下OD导入失败，请检查：").append("<br/>");
        HtmlGrid grid = new HtmlGrid(null);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol("序").setWidth(50).setAlign("center");
        row.addCol("管理编号").setWidth(200).setAlign("center");
        row.addCol("失败原因").setWidth(600).setAlign("center");
        int i = 0;
        while (dataIn.fetch()) {
            if (Utils.isEmpty(dataIn.getString("ManageNo_")))
                continue;
            DataSet data = importOne(handle, dataIn.current());
            if (data.state() != ServiceState.OK) {
                i++;
                row = grid.addRow();
                row.addCol("" + i).setStyle("text-align:center;");
                row.addCol().append(dataIn.getString("ManageNo_"));
                row.addCol().append(data.message());
            }
        }
        if (i > 0) {
            grid.getHtml(str);
            var message = new MessageRecord(handle.getUserCode(), "批次导入销售订单执行结果");
            message.setCorpNo(handle.getCorpNo());
            message.setContent(str.toString());
            message.setUiClass("MVSubscribe");
            message.send(handle);
        }
        return true;
    }

    private DataSet importOne(IHandle handle, DataRow dataIn) {
        // Each spreadsheet row runs in its own transaction: any exception rolls that row back and
        // comes back as a failed DataSet carrying the exception message, so one bad row never
        // stops the batch.
        try (Transaction tx = new Transaction(handle)) {
            String manageNo = dataIn.getString("ManageNo_");
            if (Utils.isEmpty(manageNo))
                throw new DataValidateException("管理编号不能为空！");
            if (manageNo.length() > 30) {
                throw new DataValidateException("管理编号过长,长度不允许超过30！");
            }
            if (!dataIn.hasValue("OutDate_"))
                throw new DataValidateException("订单交期不能为空！");
            Datetime outDate = dataIn.getDatetime("OutDate_");
            String partCode = dataIn.getString("PartCode_");
            if (Utils.isEmpty(partCode))
                throw new DataValidateException("商品编号不能为空！");

            String cusCode = dataIn.getString("CusCode_");
            if (Utils.isEmpty(cusCode))
                throw new DataValidateException("客户代码不能为空！");

            var salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            var cusInfo = EntityOne.open(handle, CusInfoEntity.class, cusCode)
                    .getElseThrow(() -> new WorkingException(String.format("客户 %s 不存在，请先建立", cusCode)));
            if (cusInfo.getDisable_())
                throw new DataValidateException(String.format("客户 %s 已停用", cusCode));

            String tbNo;
            //判断是否已存在
            MysqlQuery ordH = new MysqlQuery(this);
            // An order head is reused only when management number, delivery date and customer all
            // match, Status_ is above -1 and it is not finished; any other row creates a new head,
            // so two rows that differ only in delivery date produce two orders.
            ordH.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and OutDate_='%s' and CusCode_='%s' and Status_ > -1 and Final_=0",
                    "OrdH", getCorpNo(), Utils.safeString(manageNo), outDate, Utils.safeString(cusCode));
            ordH.open();
            if (!ordH.eof()) {
                tbNo = ordH.getString("TBNo_");
            } else {
                // If the warehouse code is not an enabled warehouse of this corporation, the
                // corporation's default warehouse is used instead of failing the row.
                String whCode = dataIn.getString("WHCode_").trim();
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select WHCode_ from %s where CorpNo_='%s' and WHCode_='%s' and Disable_=0", "stockcwlist", getCorpNo(), Utils.safeString(whCode));
                ds.openReadonly();
                if (ds.eof()) {
                    whCode = DefaultCWCode.getString(this);
                }
                String tbDate = dataIn.getString("TBDate_");
                tbDate = Utils.isEmpty(tbDate) ? new FastDate().toString() : tbDate;
                String cusName = cusInfo.getShortName_();
                String salesCode = cusInfo.getSalesCode_();
                String freightWay = cusInfo.getFreightWay_();
                ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, DataRow.of("TB_", TBType.OD.name(), "TBName_", "销售订单"));
                if (svr3.isFail())
                    throw new WorkingException(svr3.message());
                String deptCode = svr3.dataOut().head().getString("DeptCode_");
                DataRow head = new DataRow();
                head.setValue("ID_", Utils.newGuid());
                head.setValue("TB_", TBType.OD.name());
                head.setValue("ManageNo_", manageNo);
                head.setValue("OutDate_", outDate);
                head.setValue("WHCode_", whCode);
                head.setValue("CusCode_", cusCode);
                head.setValue("CusName_", cusName);
                head.setValue("RecCode_", cusCode);
                head.setValue("RecName_", cusName);
                head.setValue("FreightWay_", freightWay);
                // The salesperson comes from the customer record only when that user option is on;
                // otherwise the importing user becomes the salesperson, and the cost corporation
                // follows whichever salesperson was chosen.
                if (salesValueByCusInfo) {
                    head.setValue("SalesCode_", salesCode);
                } else {
                    head.setValue("SalesCode_", getUserCode());
                }
                head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
                head.setValue("PayType_", 1);
                head.setValue("Tax_", 0);
                head.setValue("Status_", 0);
                head.setValue("TBDate_", tbDate);
                head.setValue("DeptCode_", deptCode);

                String currency = dataIn.getString("Currency_");
                // With the currency-rate menu enabled, the row's currency must equal the
                // customer's currency; otherwise it must equal the default currency. The exchange
                // rate falls back to 1 when no currency record exists.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    if (!currency.equals(cusInfo.getCurrency_())) {
                        throw new DataValidateException(String.format("导入的币别与客户 %s 的币别不一致", cusCode));
                    }
                    head.setValue("Currency_", currency);
                } else {
                    if (!currency.equals(currencyRate.getDefaultCurrency(this)))
                        throw new DataValidateException("导入的币别与默认币别不一致");
                    head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1D));
                head.setValue("Final_", false);
                head.setValue("MakeToMK_", false);
                var dataSet = new DataSet();
                dataSet.head().copyValues(head);
                var dataH = Application.getBean(handle, TAppTranOD_append.class).execute(handle, dataSet);
                if (dataH.state() != ServiceState.OK)
                    throw new WorkingException(dataH.message());
                tbNo = dataH.head().getString("TBNo_");
            }

            // The order is reloaded with its current detail lines so the new line is appended
            // after them; It_ is taken from the row position, and the whole set is saved through
            // modify.
            DataSet ord = download(handle, DataRow.of("TBNo_", tbNo));

            //查找商品资料数据
            DataSet product = new DataSet();
            product.head().setValue("OldBarcode_", partCode).setValue("CusCode_", cusCode);
            // The product is first looked up by old barcode; only when that finds nothing is the
            // part code tried as the product code. The state check after the lookup covers
            // whichever lookup ran last.
            product = SelectProduct(this, product);
            if (product.eof()) {
                product.clear();
                product.head().setValue("Code_", partCode).setValue("CusCode_", cusCode);
                product = SelectProduct(this, product);
            }
            if (product.state() != ServiceState.OK)
                throw new WorkingException(product.message());

            boolean spareStatus = "Y".equals(dataIn.getString("IsFree_"));
            double num = dataIn.getDouble("Num_");
            double oriUP = dataIn.getDouble("OriUP_");
            if (num <= 0)
                throw new DataValidateException("excel中存在数量小于或等于0的商品，不允许导入！");
            if (oriUP <= 0)
                throw new DataValidateException("excel中存在单价小于或等于0得商品，不允许导入！");
            ord.append();
            ord.copyRecord(product.current(),
                    "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_", "UPControl_");
            // The spreadsheet price is multiplied by the customer's discount before it is stored,
            // so the discount rate computed below is the discounted price divided by the product's
            // GoodUP_. For example, price 100 with customer discount 0.9 and GoodUP_ 120 gives
            // OriUP_ 90 and Discount_ 0.75.
            ord.setValue("OriUP_", oriUP * cusInfo.getDiscount_());
            // 计算折扣率
            if (ord.getDouble("OriUP_") != 0 && ord.getDouble("GoodUP_") != 0)
                ord.setValue("Discount_", Utils.formatFloat("0.##", ord.getDouble("OriUP_")
                        / ord.getDouble("GoodUP_")));
            else
                ord.setValue("Discount_", 1);
            ord.setValue("Num_", num);
            ord.setValue("MakeNum_", 0);
            ord.setValue("InNum_", 0);
            ord.setValue("CorpNo_", ord.head().getString("CorpNo_"));
            ord.setValue("It_", ord.recNo());
            ord.setValue("TBNo_", tbNo);
            ord.setValue("PartCode_", product.getString("Code_"));
            if (EnableTranDetailCW.isOn(this))
                ord.setValue("CWCode_", product.getString("CWCode_"));
            else
                ord.setValue("CWCode_", ord.head().getString("WHCode_"));
            ord.setValue("Final_", false);
            // IsFree_ is computed here, before SpareNum_ is set below, so it reads the value the
            // new row holds at this point, not the spare quantity this import assigns.
            ord.setValue("IsFree_", ord.getDouble("SpareNum_") > 0);
            // Each imported line's delivery date is always reset to three days after the order's
            // TBDate_, so the OutDate_ from the spreadsheet only takes part in matching or
            // creating the order head.
            ord.setValue("OutDate_", ord.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            ord.setValue("CurStock_", product.getDouble("Stock_"));
            ord.setValue("Remark_", ord.getString("Remark_"));
            // A zero conversion rate is forced to 1 so Num1_ below never divides by zero. For
            // example, Num_ 12 with Rate1_ 0 gives Num1_ 12.
            if (ord.getDouble("Rate1_") == 0) {
                ord.setValue("Rate1_", 1);
            }
            ord.setValue("Num1_", ord.getDouble("Num_") / ord.getDouble("Rate1_"));
            // A free item keeps its full quantity as SpareNum_ and gets an amount of 0; otherwise
            // the amount is OriUP_ times Num_, for example 90 × 12 = 1080.
            ord.setValue("SpareNum_", spareStatus ? ord.getDouble("Num_") : 0);
            if (spareStatus) {// 赠品，金额为0
                ord.setValue("OriAmount_", 0);
            } else {
                ord.setValue("OriAmount_", ord.getDouble("OriUP_") * ord.getDouble("Num_"));
            }
            ord.head().setValue("proof_num_", dataIn.getString("proof_num_"));
            var dataOut = Application.getBean(handle, TAppTranOD_modify.class).execute(handle, ord);
            if (dataOut.state() != ServiceState.OK)
                throw new WorkingException(dataOut.message());
            tx.commit();
        } catch (Exception e) {
            return new DataSet().setMessage(e.getMessage());
        }
        return new DataSet().setState(ServiceState.OK);
    }

    /**
     * All orders are processed in one transaction. Any failure rolls back every status change in
     * the batch, and a head status of "0" selects updateStatus0 while any other value selects
     * updateStatus1.
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataValidateException.stopRun("没有可生效的销售订单！", dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            String status = dataIn.head().getString("status");
            // The cursor is reset before fetching because the eof check above may already have
            // moved it.
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                var ds = new DataSet();
                ds.head().setValue("TBNo_", tbNo);
                if ("0".equals(status)) {
                    var service = Application.getBean(this, TAppTranOD_updateStatus0.class);
                    service.execute(this, ds);
                } else {
                    var service = Application.getBean(this, TAppTranOD_updateStatus1.class);
                    service.execute(this, ds);
                }
            }
            tx.commit();
            return new DataSet().setState(ServiceState.OK);
        }
    }

    /**
     * Selected rows are grouped by order number, keeping first-seen order, and all orders must
     * belong to the same customer. At least two different orders are required, and the first order
     * supplies the head fields of the new MK order.
     */
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws Exception {
        // 记录所有的MergeMKDetail
        List<MergeMKDetail> detailList = new ArrayList<>();
        // 用于滤重
        Map<String, MergeMKDetail> items = new HashMap<>();
        String cusCode = null;
        for (DataRow rs : dataIn) {
            MergeMKDetail obj = items.get(rs.getString("TBNo_"));
            if (obj == null) {
                obj = new MergeMKDetail();
                obj.init(this, rs.getString("TBNo_"));// 提取用于合并的MKDetail基本信息
                items.put(rs.getString("TBNo_"), obj);
                // 先判断所选择的TBNo_是否所属于同一个客户，不同客户报错
                if (Utils.isEmpty(cusCode)) {
                    cusCode = obj.getTranH().getString("CusCode_");
                } else {
                    if (!cusCode.equals(obj.getTranH().getString("CusCode_")))
                        throw new DataValidateException("请选择同一客户进行合并");
                }
                detailList.add(obj);
            }
            obj.addIt(rs.getInt("It_"));// 合并商品明细的序号
        }
        if (items.size() == 1)
            throw new DataValidateException("选择的单据是同一张单据，无法合并！");

        try (Transaction tx = new Transaction(this)) {
            DataSet dataOut = new DataSet();
            if (detailList.isEmpty()) {
                throw new DataValidateException("调用错误, 单号列表不应为空");
            }
            MergeMKDetail firstMK = detailList.get(0);// 获取第一张合并的工单明细
            DataSet appendIn = new DataSet();
            DataRow head = appendIn.head();
            head.setValue("CusCode_", firstMK.getTranH().getValue("CusCode_"));
            head.setValue("CusName_", firstMK.getTranH().getValue("CusName_"));
            head.setValue("RecCode_", firstMK.getTranH().getValue("RecCode_"));
            head.setValue("RecName_", firstMK.getTranH().getValue("RecName_"));
            head.setValue("DeptCode_", firstMK.getTranH().getValue("DeptCode_"));
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", getSession().getUserName());
            head.setValue("ID_", Utils.newGuid());// 生成一个新的凭证号
            head.setValue("TB_", TBType.MK.name());// 单据类型MK
            head.setValue("WHCode_", firstMK.getTranH().getValue("WHCode_"));// 出库仓
            head.setValue("PayType_", 1);// 收款方式
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);// 工单状态为未生效
            head.setValue("TBDate_", new FastDate());
            head.setValue("Currency_", "CNY");// 默认币别
            head.setValue("Final_", false);// 未结束
            head.setValue("MakeToMK_", false);// 未生成订单
            head.setValue("CostCorpNo_", firstMK.getTranH().getValue("CostCorpNo_"));
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            DataSet finishDataIn = new DataSet();
            for (var item : detailList) {
                for (var rs : item.getItems()) {
                    // 累加商品合计生产数量
                    if (appendIn.locate("PartCode_", rs.getString("PartCode_"))) {
                        // Only MakeNum_ is accumulated; descriptive and price fields stay as
                        // copied from the first line seen for that part.
                        appendIn.setValue("MakeNum_", appendIn.getDouble("MakeNum_") + rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                    } else {
                        appendIn.append();
                        // 将rs对应的行数值拷贝到appendIn对应的行去
                        appendIn.copyRecord(rs, "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_", "CusPurNo_", "CusPurIt_", "CurStock_", "UPControl_", "GoodUP_",
                                "Discount_", "OriUP_", "OriAmount_", "BoxOriUP_", "BoxOriAmount_", "Remark_", "CWCode_");
                        appendIn.setValue("MakeNum_", rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                        appendIn.setValue("InNum_", 0);
                    }

                    finishDataIn.append();
                    finishDataIn.setValue("TBNo_", rs.getString("TBNo_"));
                    finishDataIn.setValue("It_", rs.getInt("It_"));
                    finishDataIn.setValue("PartCode_", rs.getString("PartCode_"));
                    // Every source line is passed to update_finish with Value 2, closing the
                    // original lines that were merged into the new order.
                    finishDataIn.setValue("Value", 2);
                    // The key is the order number plus the line number, so each merged source line
                    // gets exactly one change log entry pointing at the new order.
                    map.put(rs.getString("TBNo_") + "-" + rs.getInt("It_"), rs.getString("TBNo_"));
                }
            }
            // The new order is created and then made effective before the source lines are closed,
            // all inside the same transaction, so a failure in any step undoes the merge.
            var append = append(handle, appendIn);
            var service = Application.getBean(this, TAppTranOD_updateStatus1.class);
            var dataSet = new DataSet();
            dataSet.head().setValue("TBNo_", append.head().getValue("TBNo_"));
            service.execute(this, dataSet);
            ManufactureServices.TAppODToTB.update_finish.callLocal(this, finishDataIn);

            map.forEach((k, v) -> {
                var obj = new TBChangeLog();
                obj.setTb(TBType.MK.name());
                obj.setTbNo(append.head().getString("TBNo_"));
                obj.setIt(0);
                obj.setLog(String.format("合并生产订单后结案 %s 订单明细", k));
                obj.setField("TBNo_");
                obj.setFieldName("生产单号");
                obj.setOldValue(k);
                obj.setNewValue(append.head().getString("TBNo_"));
                obj.save(this);
            });

            dataOut.append();
            dataOut.setValue("TBNo_", append.head().getString("TBNo_"));
            tx.commit();
            return dataOut.setState(ServiceState.OK);
        }
    }

}
