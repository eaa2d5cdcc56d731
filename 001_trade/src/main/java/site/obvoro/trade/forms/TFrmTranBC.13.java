package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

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
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranBC.class);
    @Autowired
    public CurrencyRate currencyRate;

    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (var obj = new TFrmTranBCRecord(this)) {
            // The BC number comes from the buffer of the modify page, and the SP number from the
            // request.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                var tbNo_SP = getRequest().getParameter("tbNo");
                var tbNo_BC = buff.getString("tbNo");

                var dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP)).getDataOutElseThrow();

                var dsBC = obj.open(tbNo_BC);

                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsBC.head().getString("Currency_");
                String cusCode = dsBC.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                var its = getRequest().getParameterValues("its");
                var items = dsSP.records();
                // Without an its parameter every SP line is copied; with it, only lines whose It_
                // is listed.
                if (its != null && its.length > 0) {
                    var list = List.of(its);
                    items = items.stream()
                            .filter(item -> list.contains(item.getString("It_")))
                            .collect(Collectors.toList());
                }

                var price = new GetCusProductPrice(this, cusCode);
                // All part codes are prepared first so the later price.of calls for each item find
                // their prices already loaded.
                items.forEach(item -> price.prepare(item.getString("PartCode_")));
                StringBuilder msg = new StringBuilder();
                // Errors from one item are collected and the loop continues, so every failing part
                // is reported together.
                items.forEach(item -> {
                    try {
                        copySPtoBC(item, dsBC, item.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(item.getString("PartCode_")));
                    } catch (WorkingException | PartNotFindException | CusNotFindException |
                             DataValidateException ex) {
                        msg.append(ex.getMessage());
                    }
                });
                // If any item failed, nothing is saved, even for items that were copied without
                // error.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The shopping count is written only after the modify succeeds, using the line
                // count of dsBC after merging.
                if (obj.modify()) {
                    Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());
                    map.put("msg", "添加成功!");
                    map.put("num", dsBC.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(new Gson().toJson(map));
                } else {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    private void copySPtoBC(DataRow record, DataSet dsBC, String product, String currency, String cusCode,
                            String defCurrency, boolean isOrderMenu, boolean cwctrl, ProductPrice price)
            throws WorkingException, PartNotFindException, CusNotFindException {
        var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", product,
                "CusCode_", cusCode, "CWCode_", dsBC.head().getString("WHCode_")));

        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        var ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }
        boolean spareStatus = record.getBoolean("IsSpare_");
        var partCode = record.getString("PartCode_");
        var num = record.getDouble("Num_");
        // An existing line is merged only when part code, free flag and source SP number all
        // match; the same part from another SP document, or as a spare versus paid, gets its own
        // line.
        if (dsBC.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
            // SpareNum_ follows the merged total only for spare lines, so a free line always has
            // SpareNum_ equal to Num_ and a paid line keeps zero.
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
        } else {
            dsBC.append();
            dsBC.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            // It_ takes the record position right after append, so new lines are numbered by their
            // place in dsBC.
            dsBC.setValue("It_", dsBC.recNo());
            if (cwctrl) {
                dsBC.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_")); // 帶出呢張單的倉庫號
            }
            dsBC.setValue("SPNo_", record.getString("TBNo_"));
            dsBC.setValue("PartCode_", record.getString("PartCode_"));
            dsBC.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBC.setValue("Discount_", record.getDouble("Discount_"));
            dsBC.setValue("OriUP_", record.getDouble("OriUP_"));
            // In a non-default currency the SP prices are replaced by the customer's quote for
            // that currency; a zero quote rejects this item instead of adding it at the
            // default-currency price.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = price.orGetCCPrice(currency, num).get();
                if (oriUP == 0) {
                    throw new WorkingException(
                            String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>",
                                    record.getString("PartCode_"), cusCode, currency));
                }
                dsBC.setValue("GoodUP_", oriUP);
                dsBC.setValue("OriUP_", oriUP);
                // 记录原始折扣为1
                dsBC.setValue("Discount_", 1);
            }
            dsBC.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBC.setValue("Num_", num);
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
            dsBC.setValue("Remark_", record.getString("Remark_"));
            dsBC.setValue("Amount_", record.getString("Unit1_"));
            dsBC.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBC.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // Unit1_ and Rate1_ are set on both merged and new lines, so the last SP record decides
        // the pack unit; with no pack unit the base unit is used at rate 1.
        if (!"".equals(record.getString("Unit1_"))) {
            dsBC.setValue("Unit1_", record.getString("Unit1_"));
            dsBC.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBC.setValue("Unit1_", record.getString("Unit_"));
            dsBC.setValue("Rate1_", 1);
        }
        // Num1_ is derived from the merged Num_, e.g. Num_ 24 at Rate1_ 12 gives Num1_ 2.
        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
        // 比例改变，金额要变
        if (dsBC.getBoolean("IsFree_")) {
            dsBC.setValue("OriAmount_", 0);
        } else if (isOrderMenu) {
            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
        } else {
            dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
        }
        dsBC.post();
    }

    private String ifNull(String field) {
        return field == null || "".equals(field) ? "0" : field;
    }

    // 导出bom
    public IPage exportBOM() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmBOM.batchExportBom");
    }

    // 根据本次交易符合条件商品更新单价
    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var svrDownload = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svrDownload.isFail()) {
                buff.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            var head = svrDownload.dataOut().head();
            var dataOut = svrDownload.dataOut();
            String cusCode = head.getString("CusCode_");
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // A customer without a common customer code falls back to its own code for common
            // prices.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));
            for (var ds : dataOut) {
                var partCode = ds.getString("PartCode_");
                var productPrice = price.of(partCode);
                var num = ds.getDouble("Num_");
                // Default-currency price order: customer quote, common customer quote, last price,
                // base price, and finally the price the line already has.
                double oriUP = productPrice
                        .orGetCCPrice(num)
                        .orGetCommonCCPrice(num)
                        .orGetLastPrice()
                        .orGetBasePrice()
                        .orElse(ds.getDouble("OriUP_"));
                // Foreign-currency lines take only currency quotes; a zero result keeps the old
                // GoodUP_ and OriUP_, but the zero still feeds the discount and amounts below.
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    oriUP = productPrice
                            .orGetCCPrice(currency, num)
                            .orGetCommonCCPrice(currency, num)
                            .get();
                    if (oriUP != 0) {
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    }
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                } else {
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                }

                // Discount_ is OriUP_ over GoodUP_ to two decimals, e.g. 8 over 10 gives 0.8; a
                // zero on either side gives 1.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                } else {
                    ds.setValue("Discount_", 1);
                }
                double oriAmount;
                // Spare quantity is left out of the amount, e.g. Num_ 10 with SpareNum_ 2 at 5
                // gives 40.
                double spareNum = ds.getDouble("SpareNum_");
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);

                // Box amounts are kept only with multi-unit quote pricing on; any spare quantity
                // zeroes the whole box amount.
                if (salesSlip) {
                    if (ds.getDouble("SpareNum_") != 0) {
                        // 如果赠送，金额为0
                        ds.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        } else {
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                        }
                    }
                }
            }

            // All lines are saved in one call, and the outcome is passed back to the modify page
            // through the buffer.
            var svrModify = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svrModify.isFail()) {
                buff.setValue("msg", svrModify.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    // 批次折扣
    public IPage batchDiscount() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("销售单批次打折");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             var obj = new TFrmTranBCRecord(this)) {
            var search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBC.batchDiscount");
            search.setId("batch");

            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // 取得本次开单的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售售单单号！");
                return jspPage;
            }
            // 查询出当前单据明细
            var dsBC = obj.open(tbNo);
            // Totals include free lines at their OriUP_, since this loop skips none.
            double totalNum = 0;
            double totalAmount = 0;
            while (dsBC.fetch()) {
                totalNum += dsBC.getDouble("Num_");
                totalAmount += dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_");
            }
            var fdNum = new DoubleField(search, "数量合计", "TNum_");
            search.current().setValue(fdNum.getField(), totalNum);
            fdNum.setReadonly(true);
            var fdAmount = new DoubleField(search, "商品金额", "totalAmount");
            search.current().setValue(fdAmount.getField(), totalAmount);
            fdAmount.setReadonly(true);

            var fdDiscount = new DoubleField(search, "统一折扣", "discount");
            fdDiscount.setAutofocus(true);
            fdDiscount.setPlaceholder("请输入正确的折数");

            new DoubleField(search, "折后金额", "afterToriAmout");

            jspPage.addScriptFile("js/retail/TFrmTranBE_batchDiscount.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", dsBC.head().getInt("Status_"));
                html.println("compute();");
                html.println("$('#%s').select();", fdDiscount.getField());
            });
            search.readAll();
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("备注：若商品不允许打折，统一打折将对该商品无效！");
            // 获取提交方法
            String submit = getRequest().getParameter("opera");
            // Without opera the page only shows the form, so the first visit never changes the
            // document.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            double discount = fdDiscount.getDouble();
            // 校验输入是否为0
            if (discount == 0) {
                jspPage.setMessage("统一折数不允许为零！");
                return jspPage;
            }
            // 全部重新计算商品折率Discount_
            dsBC.first();
            while (dsBC.fetch()) {
                // 该商品为赠送时不计算折率， 不参与打折
                if (dsBC.getBoolean("IsFree_")) {
                    continue;
                }
                // Lines with no list price are skipped, since OriUP_ is GoodUP_ times the discount
                // and would become zero.
                if (dsBC.getDouble("GoodUP_") == 0) {
                    continue;
                }
                dsBC.setValue("Discount_", discount);
                dsBC.setValue("OriUP_", dsBC.getDouble("GoodUP_") * discount);
                // Here OriAmount_ is Num_ times OriUP_ with no spare deduction or rounding, unlike
                // updateOriUP.
                dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
            }
            if (obj.modify()) {
                jspPage.setMessage("修改成功！");
            } else {
                jspPage.setMessage(obj.getMessage());
            }
            return jspPage;
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranBC", "销售单");
        page.setOwnerPage("TFrmTranBC");
        page.setAction("TFrmTranBC.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranBC", "销售单");
        page.addMenuPath("TFrmTranBC.modify", "修改销售单");
        page.setOwnerPage("TFrmTranBC.modify");
        page.setAction("TFrmTranBC.setCustomGrid");
        page.call();
        return page;
    }

    public IPage setSelectODToBCCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranBC.modify", "修改销售单");
        page.addMenuPath("TFrmTranBC.selectODToBC", "从销售订单");
        page.setOwnerPage("TFrmTranBC.selectODToBC");
        page.setAction("TFrmTranBC.setSelectODToBCCustomGrid");
        page.call();
        return page;
    }

}
