package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.BarcodeTemplate;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusInfoRecord;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    /**
     * Lists VIP cards for the retail order in the user buffer, with a customer group sidebar and a
     * select link that passes card, customer and discount to setCardNo.
     */
    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_searchVipInfo.js");
        jspPage.addScriptCode(html -> {
            html.println("initEscEvent('%s');", this.getClass().getSimpleName());
        });
        jspPage.addScriptCode(html -> {
            html.println("clearNearHidden();");
        });
        jspPage.addScriptCode(html -> {
            html.println("setButtonSize();");
        });
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("选择会员卡号");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("会员管理(F1)", "TFrmCusInfo1");
        footer.addButton("增加会员(F2)", "FrmTranCheckoutBE.selectCus");
        try (MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE"});
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "FrmTranCheckoutBE.searchVipInfo"})) {
            String tbNo = jspPage.getValue(formBuff, "tbNo");
            // Without an order number in the buffer there is nothing to attach a card to, so the
            // user is sent back to card selection.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
            }

            // 从选择会员卡页面进入时，清空搜索条件
            String refer = this.getRequest().getHeader("referer");
            // Search conditions are cleared only when arriving from the card selection page, so
            // paging or re-searching within this page keeps them.
            if (refer != null && refer.contains("FrmTranCheckoutBE.selectVipCard")) {
                for (String key : searchBuff.getRecord().fields().names()) {
                    searchBuff.setValue(key, "");
                }
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            row.setValue("MaxRecord_", 500);
            search.action("FrmTranCheckoutBE.searchVipInfo").buffer(searchBuff).dataRow(row).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_")
                    .title("F10 请输入查询条件").autofocus(true).maxRecord("MaxRecord_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            {
                String searchText = search.dataRow().getString("SearchText_");
                DataRow dataIn = DataRow.of("MaxRecord_",
                        Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));
                if (!"".equals(searchText)) {
                    dataIn.setValue("SearchText_", searchText);
                }

                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "手机", "Phone_", 6);
                RadioField col4 = new RadioField(grid, "等级", "Level_", 3);
                col4.add("普通卡", "银卡", "金卡", "钻石卡");
                DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, "总积分", "Values_", 4);
                DoubleField col9 = new DoubleField(grid, "已用积分", "UseValues_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                opera.createUrl((record, url) -> {
                    url.setSite("FrmTranCheckoutBE.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));

                    // The discount parameter is only passed when the card has a positive rate, so
                    // a zero rate leaves the order's discount untouched.
                    if (record.getDouble("Discount_") > 0) {
                        url.putParam("discount", record.getString("Discount_"));
                    }
                });

                // Grid lines are only laid out for phone clients; other clients use the grid's
                // default layout.
                if (getClient().isPhone()) {
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "FrmTranCheckoutBE.searchVipInfo");
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("客户分组");
                List<CusInfoRecord> list = this.getCusList();
                for (CusInfoRecord cus : list) {
                    UrlRecord url2 = section2.addUrl();
                    url2.setName(cus.getShortName());
                    url2.setSite("FrmTranCheckoutBE.searchVipInfo");
                    url2.putParam("cusCode", cus.getCode());
                }

                // A message is shown once and then cleared so it does not reappear on the next
                // visit.
                String msg = jspPage.getValue(searchBuff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    searchBuff.setValue("msg", "");
                }

                return jspPage;
            }
        }
    }

    /**
     * Loads at most 10 enabled customers with SalesMode_ 1 for the group sidebar; a failed call
     * aborts the page with the service message.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Voids draft orders in bulk only when the passport grants recycle rights; the result is
     * passed through the buffer message and shown after the redirect.
     */
    public IPage updateStatus0() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE"})) {
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            if (ps.isRecycle()) {
                ServiceSign svr = TradeServices.TAppTranBE.update_status0.callLocal(this);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "批次作废草稿单据成功！");
                }
            } else {
                buff.setValue("msg", "您没有作废单据的权限！");
            }
            return new RedirectPage(this, "FrmTranCheckoutBE");
        }
    }

    /**
     * Barcode entry page posting to scanGoods; warn and success flags left in the buffer each
     * trigger their sound once and are then reset.
     */
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("条码扫描");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("通过条码扫描添加产品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE.scanBarcode"})) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmTranCheckoutBE.scanGoods");
            form.setId("form1");
            StringField col2 = new StringField(form, "条码", "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
            StringField col3 = new StringField(form, "入库", "num1");
            // The two radio fields carry the sign of the quantity: 1 to add stock, -1 to return.
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, "退回", "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
        }

        return jspPage;
    }

    /**
     * Streams a PDF of the three control barcodes straight to the response, so the method returns
     * null rather than a page.
     */
    public String printBarcode() throws IOException, DocumentException {
        String pageWidth = getRequest().getParameter("pageWidth");
        String pageHeight = getRequest().getParameter("pageHeight");
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("BarcodeEAN");
        BarcodeTemplate template = (BarcodeTemplate) export.getTemplate();
        // Missing or non-numeric size parameters keep the template's own width and height.
        template.setPageWidth(Utils.strToIntDef(pageWidth, template.getPageWidth()));
        template.setPageHeight(Utils.strToIntDef(pageHeight, template.getPageHeight()));
        template.add("2222222220013", "赠品切换条码");
        template.add("2222222220020", "会员切换条码");
        template.add("2222222220037", "单据结帐条码");
        // Only the 50x40 and 30x20 label sizes get adjusted font or spacing; any other size prints
        // with template defaults.
        if (template.getPageWidth() == 50 && template.getPageHeight() == 40) {
            template.setFontSize(16);
        } else if (template.getPageWidth() == 30 && template.getPageHeight() == 20) {
            // 30 20
            template.setBarHeight(11);
            template.setMarginTop(3);
            template.setMarginBottom(3);
            template.setMarginLeft(3);
            template.setMarginRight(3);
        }
        export.export();
        return null;
    }


    /**
     * Re-prices every line of the current retail order in the buffer using the card's VIP price,
     * then saves the whole order and reports the outcome through the buffer message shown after
     * the redirect.
     */
    public IPage updateOriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE"})) {
            ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svrDownload.isFail()) {
                buff.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            DataRow head = svrDownload.dataOut().head();

            DataSet dataOut = svrDownload.dataOut();
            String cardNo = head.getString("CardNo_");

            GetVipProductPrice price = new GetVipProductPrice(this);
            double toriAmount = 0;
            for (DataRow dataRow : dataOut) {
                double oriUP = price.get(cardNo, dataRow.getString("PartCode_"),
                        dataRow.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();

                dataRow.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                dataRow.setValue("GoodUP_", goodUP);
                // A zero original or standard price would make the ratio meaningless or divide by
                // zero, so the discount falls back to 1 (no discount).
                if (oriUP == 0 || dataRow.getDouble("GoodUP_") == 0) {
                    dataRow.setValue("Discount_", 1);
                } else {
                    // Discount is the VIP price over the standard price to two decimals, e.g. 8 /
                    // 10 gives 0.8.
                    dataRow.setValue("Discount_", Utils.formatFloat("0.##", oriUP / dataRow.getDouble("GoodUP_")));
                }

                double num = dataRow.getDouble("Num_");
                double spareNum = dataRow.getDouble("SpareNum_");
                // Amount excludes gift quantity: only (Num_ - SpareNum_) is charged, rounded to 2
                // decimals, e.g. num 5, spare 1, price 2.345 gives 4 * 2.345 = 9.38.
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                dataRow.setValue("OriAmount_", oriAmount);
                toriAmount += oriAmount;
            }
            // The head total is rebuilt from the per-line amounts just computed, so it stays
            // consistent with the rows sent to modify.
            dataOut.head().setValue("TOriAmount_", toriAmount);
            ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svrModify.isFail()) {
                buff.setValue("msg", svrModify.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "FrmTranCheckoutBE");
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", "零售管理");
        page.addMenuPath("FrmTranCheckoutBE", "收银台");
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", "零售管理");
        page.addMenuPath("FrmTranCheckoutBE", "收银台");
        // The same menu entry is added twice here, unlike setExecuteCustomGrid.
        page.addMenuPath("FrmTranCheckoutBE", "收银台");
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Appends lines of the order named by the tbNo parameter onto the retail order held in the
     * user buffer, and answers with JSON holding msg and, on success, num.
     */
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try {
            try (TFrmTranBERecord tranBE = new TFrmTranBERecord(this);
                 MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                         new String[]{getUserCode(), "FrmTranCheckoutBE"});) {
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_BE = buff.getString("tbNo");
                String[] its = getRequest().getParameterValues("its");
                ServiceSign sign_SP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP));
                DataSet dsSP = sign_SP.getDataOutElseThrow();
                DataSet dsBE = tranBE.open(tbNo_BE);
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // 有指定 it 明细
                if (its != null && its.length > 0) {
                    for (String it : its) {
                        if (dsSP.locate("It_", it)) {
                            copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                        }
                    }
                } else {
                    // Rewinds before fetching so every source line is copied even if the cursor
                    // was moved by the download.
                    dsSP.first();
                    while (dsSP.fetch()) {
                        copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                }

                // On a failed save the JSON carries the save message and nothing is written to the
                // shopping record.
                if (!tranBE.modify()) {
                    map.put("msg", tranBE.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                map.put("msg", "添加成功!");
                map.put("num", dsBE.size());
                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                // Records the new line count against the cash order so the shopping state matches
                // what was saved.
                impl.write(TBType.CashBE, tbNo_BE, dsBE.size());
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

}
