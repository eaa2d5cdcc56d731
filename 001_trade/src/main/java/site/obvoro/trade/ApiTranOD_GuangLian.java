/*
 * Imports a customer order as a sales order and answers two lookups for the same caller, every
 * query limited to the handle's CorpNo_. append first rejects a customer order number that OrdH
 * already holds. It then fills the header with receiver, default warehouse, department, currency,
 * exchange rate and fixed defaults. Next it completes each detail row from PartInfo and current
 * stock, and hands the whole set to TAppTranOD_append, returning only the new TBNo_. getLogistics
 * returns TBNo_ and FastMail_ for a customer order number, and checkCusCode reports in the head
 * field result whether a customer code exists.
 */
package site.obvoro.trade;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.trade.services.TAppTranOD_append;

@Component("tranod")
@Description("此服务为示例客户定制，暂未使用")
public class ApiTranOD_GuangLian implements IService {

    /**
     * Used only when the FrmCurrencyRate order menu is off, to supply the system default currency
     * as the order currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    public DataSet append(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        // 1、客户订单号用于查询原先是否有重复导入，不允许重复导入
        String manageNo = headIn.getString("ManageNo_");
        DataValidateException.stopRun("客户订单号不允许为空！", Utils.isEmpty(manageNo));
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", handle.getCorpNo());
        bq.byField("ManageNo_", manageNo);
        bq.add("select TBNo_,Status_ from %s", "OrdH");
        MysqlQuery query = bq.open();
        // Any matching row with Status_ 0 or above stops the import. Rows with Status_ -1 are
        // skipped, so a number whose earlier orders all have -1 can be imported again.
        while (query.fetch()) {
            if (query.getInt("Status_") > -1) {
                DataValidateException.stopRun(String.format("客户订单号 %s 已导入，系统单号：%s，不允许重复导入！", manageNo, query.getString("TBNo_")), true);
            }
        }

        // 2、开始转备订单头
        // 开始导入主表
        headIn.setValue("RecCode_", headIn.getString("CusCode_"));
        // 默认货仓
        String whCode = Application.getBean(DefaultCWCode.class).getValue(handle);
        // The same whCode becomes every detail's CWCode_ when per-detail warehouses are off, so it
        // is read once here.
        headIn.setValue("WHCode_", whCode);
        // 取单据设置的默认部门
        String deptCode = AdminServices.TAppTBOptions.DeptDefault.callLocal(handle,
                DataRow.of("TB_", TBType.OD.name(), "TBName_", "销售订单")).getHeadOutElseThrow().getString("DeptCode_");
        // getHeadOutElseThrow throws when the option call fails, so an order is never built
        // without a department.
        headIn.setValue("DeptCode_", deptCode);

        // 确定订单币种
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            // 如果需要使用币种，按用户设置之客户为准
            CusInfoEntity cache = EntityQuery.findOne(handle, CusInfoEntity.class, headIn.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(headIn.getString("CusCode_")));
            // A customer code that is not found throws CusNotFindException before any detail row
            // is touched.
            headIn.setValue("Currency_", cache.getCurrency_());
        } else {
            // 如果不使用币种，按系统设置之本位币为准
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
        }
        // Takes NewRate_ from the currency's CurrencyHeadEntity, or 1.0 when that currency has no
        // record.
        headIn.setValue("ExRate_", EntityQuery
                .findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(e -> e.getNewRate_())
                .orElse(1.0));
        // These header defaults overwrite whatever the caller sent for the same fields.
        headIn.setValue("Final_", false);
        headIn.setValue("PayType_", 1);
        headIn.setValue("Tax_", 0);
        headIn.setValue("Status_", 0);
        headIn.setValue("MakeToMK_", false);

        // 3、转备订单身
        boolean cwCtrl = EnableTranDetailCW.isOn(handle);
        // fetch walks the detail rows, and each setValue below edits the row fetch has just made
        // current.
        while (dataIn.fetch()) {
            // 3.1、检查输入的商品是否存在
            String partCode = dataIn.getString("PartCode_");
            DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
            BuildQuery bqPart = new BuildQuery(handle);
            bqPart.byField("CorpNo_", handle.getCorpNo());
            bqPart.byField("Code_", partCode);
            bqPart.add("select Code_,Desc_,Spec_,BoxNum_,BoxUnit_,Unit_,CWCode_,UPControl_,Used_ from %s", "PartInfo");
            MysqlQuery cdsTmp = bqPart.open();
            DataValidateException.stopRun(String.format("商品编号 %s 在系统中不存在！", partCode), cdsTmp.eof());
            // Used_ of 2 marks a disabled part, which stops the import just as an unknown code
            // does.
            DataValidateException.stopRun(String.format("商品编号 %s 在系统中已停用！", partCode), cdsTmp.getInt("Used_") == 2);
            // Desc_ and Spec_ supplied by the caller are kept, while the other fields set below
            // are always overwritten from PartInfo or fixed values.
            if (!dataIn.current().hasValue("Desc_")) {
                dataIn.setValue("Desc_", cdsTmp.getString("Desc_"));
            }
            if (!dataIn.current().hasValue("Spec_")) {
                dataIn.setValue("Spec_", cdsTmp.getString("Spec_"));
            }
            dataIn.setValue("Unit_", cdsTmp.getString("Unit_"));
            dataIn.setValue("Unit1_", cdsTmp.getString("BoxUnit_"));
            // A BoxNum_ of 0 falls back to 1, so the division below cannot divide by zero. For
            // example, Num_ 24 with BoxNum_ 12 gives Num1_ 2, and with BoxNum_ 0 gives Num1_ 24.
            dataIn.setValue("Rate1_", cdsTmp.getDouble("BoxNum_") == 0 ? 1 : cdsTmp.getDouble("BoxNum_"));
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            dataIn.setValue("GoodUP_", dataIn.getDouble("OriUP_"));
            dataIn.setValue("Discount_", 1);
            // For example, Num_ 10 at OriUP_ 3.5 gives 35. A nonzero SpareNum_ then sets the
            // amount to 0.
            dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
            if (dataIn.getDouble("SpareNum_") != 0) {
                dataIn.setValue("OriAmount_", 0);
            }
            // cwCtrl is read once before the loop, so all rows use the same rule: the part's own
            // CWCode_ or the default warehouse.
            if (cwCtrl) {
                dataIn.setValue("CWCode_", cdsTmp.getString("CWCode_"));
            } else {
                dataIn.setValue("CWCode_", whCode);
            }
            dataIn.setValue("MakeNum_", 0);
            dataIn.setValue("InNum_", 0);
            // Stock is read for the warehouse chosen just above, so this step must stay after the
            // CWCode_ assignment.
            dataIn.setValue("CurStock_", GetStockDetail.getStockNum(handle, partCode,
                    dataIn.getString("CWCode_")));
            dataIn.setValue("UPControl_", cdsTmp.getInt("UPControl_"));
        }
        // The enriched dataIn, header and details together, is what creates the order, and only
        // TBNo_ is taken from its result.
        DataSet data = Application.getBean(handle, TAppTranOD_append.class)
                .execute(handle, dataIn);

        // 返回单号
        String tbNo = data.head().getString("TBNo_");
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("TBNo_", tbNo);
        return dataSet.setMessage("销售订单创建成功").setState(1);
    }

    @Description("获取订单物流单号")
    public DataSet getLogistics(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String manageNo = headIn.getString("ManageNo_");
        DataValidateException.stopRun("客户订单号不允许为空！", Utils.isEmpty(manageNo));
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", handle.getCorpNo());
        bq.byField("ManageNo_", manageNo);
        bq.add("select TBNo_,FastMail_ from %s", "OrdH");
        MysqlQuery query = bq.open();
        // The query itself is returned, so every OrdH row with this number comes back with TBNo_
        // and FastMail_.
        DataValidateException.stopRun("客户订单号不存在", query.eof());
        // 生成返回值
        return query.setState(1).disableStorage();
    }

    @Description("检查客户代码是否存在")
    public DataSet checkCusCode(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", handle.getCorpNo());
        bq.byField("Code_", cusCode);
        bq.add("select Code_,ShortName_ from %s", "cusinfo");
        MysqlQuery query = bq.open();
        DataSet dataSet = new DataSet();
        // A missing code is not an error here: state stays 1, and the answer is carried in the
        // head field result.
        if (query.eof()) {
            dataSet.head().setValue("result", false);
            dataSet.setMessage("客户代码不存在");
        } else {
            dataSet.head().setValue("result", true);
            dataSet.setMessage("客户代码存在");
        }
        return dataSet.setState(1).disableStorage();
    }
}
