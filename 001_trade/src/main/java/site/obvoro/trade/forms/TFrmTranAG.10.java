package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.page.ExportFile;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableStockCWReport;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.stock.lotNo.LotNo_AG;
import site.obvoro.trade.report.TranAGReport;
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAG.class);
    @Autowired
    public CurrencyRate currencyRate;

    // 最下方的连结
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, boolean isAllowBCToAG
    ) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");

        UISheetUrl section3 = new UISheetUrl(toolbar);
        // Import, pricing and layout actions are offered only while the return is still a draft
        // (status 0); later states offer only the loss document.
        if (status == 0) {
            if (!isAllowBCToAG) {
                // 客户退货单导入
                section3.addUrl().setName("从客户退货单导入").setSite("TFrmTranAG.searchCusBG");
                // 历史退货单导入
                section3.addUrl().setName("从历史退货单导入").setSite("TFrmTranAG.searchCusAG?cusCode=" + dataOut.head().getString("CusCode_"));
            }
            // 销售单导入
            section3.addUrl().setName("从销售单导入").setSite("TFrmTranAG.searchBCToAG?cusCode=" + dataOut.head().getString("CusCode_"));
            // 客诉单导入
            if (EnableProductSubmitCheck.isOn()) {
                section3.addUrl().setName("从客诉单导入").setSite("TFrmTranAG.importKS").putParam("cusCode", dataOut.head().getString("CusCode_"));
            }
            // 临时优惠
            section3.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranAG.tempPreferential');");
            // 更新商品单价
            section3.addUrl().setName("更新商品单价").setSite("TFrmTranAG.updateOriUP");
            // 表格自定义
            if (!getClient().isPhone()) {
                section3.addUrl().setName("表格自定义").setSite("TFrmTranAG.setCustomGrid");
            }
            section3.addUrl().setName("退货复检").setSite("TWebTranAGConfig.saveInspection");
        } else {
            // 生成报损单
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            if (ps.isAppend()) {
                section3.addUrl().setName("生成报损单").setSite("TFrmTranAG.appendToBR");
            }
        }

        // Status -1 hides lot-number and attachment actions.
        if (status != -1) {
            // 批号管理
            section3.addUrl().setName("批号管理").setSite("TFrmTranAG.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section3.addUrl().setName("查看批号明细").setSite("TFrmTranAG.searchLotNoDetail");
        }
        //判断用户权限
        PassportRecord ps;
        ps = new PassportRecord(this, "acc.data.input");
        // Voucher links appear only for status 1 with accounting execute right; with no voucher
        // yet, a source-records link for that single date is shown instead.
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AG.name(), tbNo, tbDate, tbDate);
                section3.addUrl(url3);
            } else {
                UrlRecord url3 = section3.addUrl();
                url3.setName("查看会计凭证");
                url3.setSite("TFrmAccBook.modify");
                // Vouchers are opened by their number with the suffix -1.
                url3.putParam("tbNo", String.format("%s-1", accNo));
                url3.setTarget("TFrmAccBook.modify");
            }
        }

        // 查看签核记录
        if (status == 2) {
            section3.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        // 复制为进货退回单
        section3.addUrl().setName("复制为进货退回单").setSite(String.format("TFrmTranAG.copyAGToBG?copyTB=AG&copyTBNo=%s", tbNo));

        if (status != -1) {
            // 夹带附档
            section3.addUrl().setName("夹带附档").setSite("TFrmTranAG.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).setTarget("_blank");
        }
    }

    public IPage selectLotNo() {
        // Throws NumberFormatException when status is missing or not a number.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        // The number is kept in the user buffer so the lot-number pages can return to this return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectLotNo")) {
            // 留存当前单号
            buff.setValue("tbNo", tbNo);
        }
        return Application.getBean(this, LotNo_AG.class).selectLotNo(this, tbNo, status);
    }

    public IPage appendToBR() {
        // The department chooser reads its title, back page and target from this buffer; pushToBR
        // then receives the chosen deptCode.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "生成报损单");
            buff.setValue("proirPage", "TFrmTranAG.appendToBR");
            buff.setValue("selectTarget", "TFrmTranAG.pushToBR");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    public IPage pushToBR() {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // 判断缓存是否正确传递
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The return number comes from the modify page's buffer; an empty value means this
            // page was reached without opening a return first.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售退货单单号！");
                return jspPage;
            }
            String deptCode = jspPage.getValue(buff, "deptCode");
            if ("".equals(deptCode)) {
                // Errors after this point are written to the modify page's buffer and shown after
                // the redirect.
                buff.setValue("msg", "调用错误，部门代码不允许为空！");
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            ServiceSign svr = StockServices.TAppTranBR.importFromAG.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataSet dataOut = svr.dataOut();
            // The import service may succeed yet return no lines; an empty loss document is not
            // created.
            if (dataOut.eof()) {
                buff.setValue("msg", "销售退货单为空，不允许抛转成报损单");
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            TWHControl control = TWHControl.getWHControl(this);
            // Without warehouse control a fixed warehouse name is used; otherwise the company's
            // default warehouse fills both the lines and the header.
            String def = control == TWHControl.whcNone ? "仓库" : Application.getBean(DefaultCWCode.class).getValue(this);
            DataSet dataIn = new DataSet();
            while (dataOut.fetch()) {
                // Lines from the import are merged by PartCode_ alone, so several source lines of
                // one product become a single loss line whose quantities are summed.
                if (dataIn.locate("PartCode_", dataOut.getString("PartCode_"))) {
                    dataIn.edit();
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dataOut.getString("PartCode_"));
                    dataIn.setValue("Desc_", dataOut.getString("Desc_"));
                    dataIn.setValue("Spec_", dataOut.getString("Spec_"));
                    dataIn.setValue("Unit_", dataOut.getString("Unit_"));
                    dataIn.setValue("CostUP_", dataOut.getDouble("CostUP_"));
                    dataIn.setValue("OriUP_", dataOut.getDouble("OriUP_"));
                    dataIn.setValue("CWCode_", def);
                }
                // It_ is rewritten on every merge with the current record number, so line numbers
                // stay 1..n in append order even when rows are merged.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + dataOut.getDouble("Num_"));
                dataIn.setValue("SpareNum_", dataIn.getDouble("SpareNum_") + dataOut.getDouble("SpareNum_"));
                // The amount is recomputed from the running total after each merge; OriUP_ comes
                // from the first source line of that product, so later lines with a different
                // price do not change it.
                dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                // CurStock_ and Remark_ take the value of the last merged source line, not a sum.
                dataIn.setValue("CurStock_", dataOut.getDouble("CurStock_"));
                dataIn.setValue("Remark_", dataOut.getString("Remark_"));
                dataIn.setValue("Final_", false);
            }

            //取得表头资料
            DataRow head = dataIn.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("DeptCode_", deptCode);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("TOriAmount_", 0);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);// 未签核
            head.setValue("Final_", false);
            head.setValue("PayType_", 1); // 现金
            head.setValue("CashAmount_", 0);
            head.setValue("WHCode_", def); // 仓库

            // 保存到资料库
            svr = StockServices.TAppTranBR.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            // The new loss number is handed to the loss form's own buffer so it opens that
            // document with the success message.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                buff2.setValue("msg", "销售退货单成功生成库存报损单");
                buff2.setValue("tbNo", svr.dataOut().head().getString("TBNo_"));
                return new RedirectPage(this, "TFrmTranBR.modify");
            }
        }
    }

    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (var obj = new TranAGRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify")) {

                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_AG = buff.getString("tbNo");
                // 取得销售机会的单身
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP)).getDataOutElseThrow();
                // 取得销售退货单
                DataSet dsAG = obj.open(tbNo_AG);

                // 只有币别关联币别（进货） 才可能使用
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsAG.head().getString("Currency_"); // 本单币别
                String cusCode = dsAG.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                String[] its = getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                // With no its parameter, or an empty one, every line of the sales opportunity is
                // imported; otherwise only lines whose It_ is listed.
                if (its != null && its.length > 0) {
                    var list = List.of(its);
                    items = items.stream()
                            .filter(item -> list.contains(item.getString("It_")))
                            .collect(Collectors.toList());
                }
                // All products are prepared before any price lookup, so the later of() calls can
                // use the prepared set.
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                items.forEach(item -> {
                    price.prepare(item.getString("PartCode_"));
                });
                // 将销售机会内容转入销售退货单单身
                StringBuilder msg = new StringBuilder();
                // Failures per line are collected, not thrown, so every failing product is
                // reported in one message; nothing is saved when any line failed.
                items.forEach(item -> {
                    try {
                        String product = item.getString("PartCode_");
                        ProductPrice productPrice = price.of(product);
                        copySPtoAG(item, dsAG, product, currency, cusCode, defCurrency, isOrderMenu, cwctrl, productPrice);
                    } catch (WorkingException | PartNotFindException | CusNotFindException |
                             DataValidateException e1) {
                        msg.append(e1.getMessage());
                    }
                });
                // On any collected error the method returns before modify(), so lines added to
                // dsAG in memory are not saved.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 更新销售退货单
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 执行与工程订购行为的关联
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo_AG, dsAG.size());

                // 处理成功
                map.put("msg", "添加成功!");
                map.put("num", dsAG.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    private void copySPtoAG(DataRow record, DataSet dsAG, String product, String currency, String cusCode, String defCurrency,
                            boolean isOrderMenu, boolean cwctrl, ProductPrice productPrice)
            throws WorkingException, PartNotFindException, CusNotFindException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_", dsAG.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }

        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        // A returned line is reused only when product, spare flag and source opportunity number
        // all match; the same product from another opportunity, or as spare versus non-spare, gets
        // its own line.
        if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
            // A spare line carries its whole quantity as SpareNum_, so after adding, SpareNum_
            // follows the new total; a non-spare line keeps 0.
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
        } else {
            dsAG.append();
            dsAG.copyRecord(record, "Brand_,Class1_,Class2_,Class3_,Desc_,Spec_,Unit_".split(","));
            if (cwctrl) {
                dsAG.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsAG.setValue("CWCode_", dsAG.head().getString("WHCode_"));
            }
            dsAG.setValue("It_", dsAG.recNo());
            dsAG.setValue("SPNo_", record.getString("TBNo_"));
            dsAG.setValue("PartCode_", record.getString("PartCode_"));

            // 设置价格资料
            dsAG.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsAG.setValue("Discount_", record.getDouble("Discount_"));
            dsAG.setValue("OriUP_", record.getDouble("OriUP_"));
            // 此处为开启了同币别直接转换的，理论上在销售机会中不可能存在非本位币的价格
            // 只可能是退货时返回原出货时币别的价格，但也不保证
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice.orGetCCPrice(currency, num).get();
                // A zero quote means no price exists for that customer and currency; the line is
                // refused rather than added at zero.
                if (oriUP == 0) {
                    throw new WorkingException(String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>",
                            record.getString("PartCode_"), cusCode, currency));
                }
                dsAG.setValue("GoodUP_", oriUP);
                dsAG.setValue("OriUP_", oriUP);
                // A quote-based price is used as is, so the discount is reset to 1 to keep GoodUP_
                // and OriUP_ equal.
                dsAG.setValue("Discount_", 1);
            }

            dsAG.setValue("OutDate_", dsAG.head().getString("OutDate_"));
            dsAG.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsAG.setValue("Num_", num);
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
            dsAG.setValue("Remark_", record.getString("Remark_"));

            dsAG.setValue("CurStock_", ds.getDouble("Stock_"));
            dsAG.setValue("UPControl_", ds.getString("UPControl_"));
            dsAG.setValue("Final_", false);
        }
        // 添加单位换算率
        if (!"".equals(record.getString("Unit1_"))) {
            dsAG.setValue("Unit1_", record.getString("Unit1_"));
            dsAG.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsAG.setValue("Unit1_", record.getString("Unit_"));
            dsAG.setValue("Rate1_", 1);
        }
        // Secondary quantity = base quantity / rate; for example 24 pieces at rate 12 gives 2.
        dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

        // 转换合计金额（含多币别）
        if (dsAG.getBoolean("IsFree_")) {
            dsAG.setValue("OriAmount_", 0);
        } else if (isOrderMenu) {
            dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                    dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
        } else {
            dsAG.setValue("OriAmount_", dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_"));
        }
        // The row is posted only after quantity, unit and amount are all set, so a row is never
        // left half-filled.
        dsAG.post();
    }

    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        // 退货单
        UrlRecord url2 = section.addUrl();
        url2.setName("退货单");
        url2.setSite("TFrmTranAG.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", status);
        url2.putParam("class", "TExportTranAG");
        url2.putParam("printClassName", "TRptTranAG");
        url2.putParam("type", "TranAG");

        // 是否启用库存仓库报表
        boolean enableStockCWReport = EnableStockCWReport.isOn(this);
        // The inbound notice print is offered only when the stock warehouse report option is on.
        if (enableStockCWReport) {
            // 进仓通知单
            UrlRecord url3 = section.addUrl();
            url3.setName("进仓通知单");
            url3.setSite("TFrmTranAG.sendPrint");
            url3.putParam("service", export.getService());
            url3.putParam("key", export.getKey());
            url3.putParam("tbNo", tbNo);
            url3.putParam("status", status);
            url3.putParam("class", "TExportTranAG");
            url3.putParam("printClassName", "TRptStockCWIn");
            url3.putParam("type", "CWIn");
        }
    }

    // 打印pdf表单
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        // On failure the service message is rendered as a PDF instead of the report.
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport export = new TranAGReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
}
