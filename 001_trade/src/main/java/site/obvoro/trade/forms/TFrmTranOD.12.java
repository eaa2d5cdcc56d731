package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    //将在线订货单明细导入销售订单
    public IPage appendOE() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            String tbNo_OD = jspPage.getValue(buff1, "tbNo");
            // Both order numbers come from user form buffers; an empty one sends the user back to
            // the import page with a message.
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", "销售订单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            String tbNo_OE = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo_OE)) {
                buff2.setValue("msg", "在线订货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // 获取在线订单明细
            ServiceSign svr1 = TradeServices.TAppTranOD.importFromOE.callLocal(this,
                    DataRow.of("TBNo_", tbNo_OE));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            DataSet dataSet = svr1.dataOut();

            // 获取销售订单明细
            ServiceSign svr2 = TradeServices.TAppTranOD.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo_OD));
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            DataSet dataOut = svr2.dataOut();

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");
            String cusCode = dataOut.head().getString("CusCode_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            // All part codes are handed to the price helper before the merge loop, so the per-part
            // lookups inside the loop can be served from what was prepared.
            dataSet.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // The forEach above moved the cursor; fetch() below must start from the first imported
            // row.
            dataSet.first();

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            // Each imported line is merged into an existing order line with the same PartCode_ and
            // SpareNum_; otherwise it is appended. Two imported lines of one part with different
            // gift counts stay on separate order lines.
            while (dataSet.fetch()) {
                // 已有相同商品与赠品数的行则叠加数量，否则新增一行
                String partCode = dataSet.getString("PartCode_");
                double spareNum = dataSet.getDouble("SpareNum_");
                // 商品+赠品均相同

                if (dataOut.locate("PartCode_;SpareNum_", partCode, spareNum)) {
                    // 更新已有记录的数量
                    dataOut.edit();
                    // The merged quantity is the old order quantity plus the imported one, so
                    // amounts below are recomputed from this total, e.g. 10 + 5 = 15 at OriUP_ 3
                    // gives OriAmount_ 45.
                    dataOut.setValue("Num_", dataOut.getDouble("Num_") + dataSet.getDouble("Num_"));
                    // A zero box rate would make Num1_ divide by zero, so it falls back to 1. For
                    // example Num_ 24 with Rate1_ 12 gives Num1_ 2; with Rate1_ 0 it becomes 1 and
                    // Num1_ is 24.
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    // Num1_ is derived from the merged Num_, so it must follow the Num_ update
                    // above.
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    // On a merge the remark and customer purchase reference are replaced by the
                    // imported row's, so after several merges they point at the last imported
                    // line.
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    // Lines with a non-zero SpareNum_ are treated as gift lines and carry no
                    // amount.
                    if (spareNum == 0) {
                        // 非赠品商品行
                        if (isOrderMenu) {
                            // The unit price comes from the imported row but the quantity from the
                            // merged order row; the currency-rate menu also rounds the amount to
                            // the order currency.
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                            if (salesSlip) {
                                // The box amount uses the imported Num1_, not the merged one,
                                // times the order line's box price.
                                dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dataOut.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_"));
                            if (salesSlip) {
                                dataOut.setValue("BoxOriAmount_", dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dataOut.setValue("OriAmount_", 0);
                        dataOut.setValue("BoxOriAmount_", 0);
                    }
                } else {
                    dataOut.append();
                    dataOut.setValue("CorpNo_", getCorpNo());
                    dataOut.setValue("TBNo_", tbNo_OD);
                    // The line number is taken from the record position right after append, so it
                    // follows the current row count.
                    dataOut.setValue("It_", dataOut.recNo());
                    // The option decides whether each line keeps its own warehouse from the
                    // imported row or takes the order head's WHCode_.
                    if (cwCtrl) {
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    } else {
                        dataOut.setValue("CWCode_", dataOut.head().getString("WHCode_"));
                    }
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                    dataOut.setValue("SpareNum_", spareNum);
                    dataOut.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));
                    dataOut.setValue("Discount_", dataSet.getDouble("Discount_"));
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                    dataOut.setValue("OriAmount_", dataSet.getDouble("OriAmount_"));
                    // 非默认币别时按客户对应币别的报价取单价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // A missing quote yields 0, which is treated as no price below.
                        double oriUP = price.of(partCode).orGetCCPrice(currency, 0.0).get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", partCode, cusCode, currency));
                            // Skipping here leaves the appended row unposted while the loop goes
                            // on; the collected message then aborts the whole import before any
                            // save, so one unpriced part blocks every line.
                            continue;
                        }
                        dataOut.setValue("GoodUP_", oriUP);
                        dataOut.setValue("OriUP_", oriUP);
                        dataOut.setValue("Discount_", 1);
                        dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, oriUP * dataOut.getDouble("Num_")));
                    }
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                    dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                    dataOut.setValue("Unit1_", dataSet.getString("BoxUnit_"));
                    dataOut.setValue("Rate1_", dataSet.getDouble("BoxNum_"));
                    // Same zero guard as in the merge branch, applied after taking the box count
                    // from the imported row.
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    dataOut.setValue("UPControl_", dataSet.getInt("UPControl_"));
                    // A new line's delivery date copies the head's current OutDate_, which is read
                    // before the head's date is overwritten further down.
                    dataOut.setValue("OutDate_", dataOut.head().getFastDate("OutDate_"));
                    dataOut.setValue("OutNum_", 0);
                    dataOut.setValue("SpareOut_", 0);
                    dataOut.setValue("RetNum_", 0);
                    dataOut.setValue("CostUP_", 0);
                    dataOut.setValue("Finish_", 0);
                    dataOut.setValue("MakeNum_", 0);
                    dataOut.setValue("InNum_", 0);
                    dataOut.setValue("MKFinish_", 0);
                    dataOut.setValue("Final_", false);
                    dataOut.setValue("Status_", 0);
                    // Each new line gets a fresh GUID as its update key.
                    dataOut.setValue("UpdateKey_", Utils.newGuid());
                }

                // Both branches leave dataOut in edit or append state; posting here commits the
                // row before the next fetch.
                dataOut.post();
            }
            // Any price-lookup failure gathered in the loop stops the import here, before the head
            // is changed or the modify service runs.
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            DataRow headIn = dataOut.head();
            headIn.setValue("CusOrdNo_", tbNo_OE);
            // The order's delivery date and remark are taken from the imported order's head, after
            // all lines are built.
            headIn.setValue("OutDate_", dataSet.head().getString("ReceiveDate_"));
            headIn.setValue("Remark_", dataSet.head().getString("Remark_"));

            // The total is summed over all order lines, old and merged, so TOriAmount_ reflects
            // the full order.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();
            headIn.setValue("TOriAmount_", sum.getValue("OriAmount_"));

            // Head and lines are saved together by the modify service; a failure returns to the
            // import page with the service message.
            ServiceSign svr3 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr3.isFail()) {
                buff2.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // Success is reported on the modify page's buffer, while every failure message goes to
            // the import page's buffer.
            buff1.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    //从历史销售订单拉取挑货
    public IPage selectHistoryOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("从历史销售订单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("从历史销售订单导入");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectHistoryOD")) {
            jspPage.addScriptCode(buf -> buf.print("clearNearHidden();trPosition();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the search row accept fields beyond the declared blocks.
            search.action("TFrmTranOD.selectHistoryOD").buffer(buff).dataRow(new DataRow()).strict(false);

            //默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            // The template id differs between phone and PC so each keeps its own saved layout.
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search");
            //手机端保持隐藏
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search_pc");
            }
            //格式对象
            SsrFormStyleDefault formStyle = search.defaultStyle();

            //单据编号
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("单据编号", "TBNo_").autofocus(true), "MaxRecord_"));
            //最大记录条数
            search.dataRow().setValue("MaxRecord_", 500);


            //客户代码
            search.addBlock(formStyle.getCodeName("客户代码", "CusCode_", DialogConfig.showCusDialog()));
            //日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true));
            // The date range defaults to the first day of the current month through today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
            //打单人员
            search.addBlock(formStyle.getCodeName("打单人员", "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            //客户单号
            search.addBlock(formStyle.getString("客户单号", "CusOrdNo_"))
                    .display(display);
            // Saved config and request values are applied after the defaults, so they override
            // them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 从后台服务获取并显示数据
            ServiceSign svr = TradeServices.TAppTranOD.Search_CusOD.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            DateField col1 = new DateField(grid, "订单日期 ", "TBDate_");

            TBLinkField col2 = new TBLinkField(grid, "订单单号 ", "TBNo_");
            col2.setAlign("center").setShortName("");

            CusField col3 = new CusField(grid, "客户简称 ", "CusCode_", "CusName_");
            col3.createUrl((r, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", r.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".selectHistoryOD");
            });
            UserField col4 = new UserField(grid, "业务人员 ", "SalesCode_", "SalesName");

            DoubleField col5 = new DoubleField(grid, "金额 ", "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, "税金 ", "Tax_");

            OperaField opera = new OperaField(grid);

            opera.setShortName("");
            opera.createText((r, html) -> {
                String open = "";
                String detail = String.format("<a href=\"TFrmTranOD.selectODDetail?tbNo=%s\">明细</a>", r.getString("TBNo_"));
                // The expand link is only offered off phones; phones use the ExpendField added
                // below.
                if (!getClient().isPhone()) {
                    // The record number identifies which row's expander to toggle.
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">展开</a>", r.dataSet().recNo());
                }
                html.print(detail + open);
            });

            StringField col7 = new StringField(grid.getExpender(), "客户代码 ", "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), "客户订单号 ", "CusOrdNo_");
            StringField col9 = new StringField(grid.getExpender(), "币别 ", "Currency_");
            DoubleField col10 = new DoubleField(grid.getExpender(), "汇率 ", "ExRate_");
            StringField col11 = new StringField(grid.getExpender(), "更新人员 ", "UpdateUser_");
            col11.createText((r, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", r.getString("UpdateUser_"), r.getString("UpdateName"), r.getString("UpdateDate_")));
            });
            StringField col12 = new StringField(grid.getExpender(), "建档人员 ", "AppUser_");
            col12.createText((r, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", r.getString("AppUser_"), r.getString("AppName"), r.getString("AppDate_")));
            });
            StringField col13 = new StringField(grid.getExpender(), "备注 ", "Remark_");

            // 手机端设置
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);

                grid.addLine().addItem(it, col2, opera, expend);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);

                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11, col12).setTable(true).setExpender(expend);
                grid.addLine().addItem(col13).setExpender(expend);
            }
        }
        return jspPage;
    }
}
