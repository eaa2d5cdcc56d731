package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 导入销售单查询面板的插件扩展点
    public interface TFrmTranAG_searchBCToAGImpl extends PluginsImpl {
        void searchBCToAG_attachSearch(VuiForm p0);
    }

    // 修改销售退货单，复制客户退货单内容
    public void copyCusAGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        // 该方法只用来处理编辑的TFrmTranAG，不能用于新建
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                Map<String, Object> map = new HashMap<>();
                String tbNoAG = buff.getString("tbNo");
                // The return note number comes from the buffer filled by the modify page, so this
                // method works only on an existing note opened there.
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", "缓存出错，找不到您的销售退货单号,无法复制客户退货单！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsAG = obj.open(tbNoAG);

                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                String currency = headAG.getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                String tbNoCusAG = getRequest().getParameter("tbNo");
                if (tbNoCusAG == null || tbNoCusAG.trim().isEmpty()) {
                    map.put("msg", "找不到客户退货单号，请确认单号是否存在！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The service loads the customer return note for this customer; the header
                // warehouse is passed as the default storage code.
                ServiceSign svr = TradeServices.TAppTranAG.CopyFromCusAG.callLocal(this,
                        DataRow.of("TBNo_", tbNoCusAG, "CusCode_", cusCode, "CWCode_", headAG.getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsCusAG = svr.dataOut();
                // Both arrays are matched by position, so the first source field Code_ lands in
                // PartCode_; keep the two lists the same length and order.
                String[] sourceFiles = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};
                String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};
                // The customer must exist, because get() on an empty result fails; without a
                // common customer code, the customer's own code is used for price lookups.
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    commonCusCode = cusCode;
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                // All part codes are registered before the loop so the price object can look them
                // up in one batch rather than one per row.
                dsCusAG.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                StringBuilder strBuff = new StringBuilder();
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsCusAG.fetch()) {
                    String desc = dsCusAG.getString("Desc_");
                    String spec = dsCusAG.getString("Spec_");
                    if (!(spec.trim().isEmpty())) {
                        desc = desc + "," + spec;
                    }
                    // locate moves the cursor of dsAG; any part code already on the return note is
                    // reported once per line and not added again.
                    if (dsAG.locate("PartCode_", dsCusAG.getString("PartCode_"))) {
                        strBuff.append(String.format("%s 已存在列表中，无需重复添加！<br>", desc));
                        continue;
                    }
                    dsAG.append();
                    dsAG.copyRecord(dsCusAG.current(), sourceFiles, targetFiles);

                    // 若外币模块开启，且货币类型不是默认货币，则取外币报价单价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // The price is looked up first for the customer and then for its common
                        // customer, in that order; a result of 0 means neither has a quote in this
                        // currency.
                        double oriUP = price.of(dsCusAG.getString("PartCode_"))
                                .orGetCCPrice(currency, dsAG.getDouble("Num_"))
                                .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"))
                                .get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", desc, dsCusAG.getString("PartCode_"), cusCode, currency));
                            // The row was already appended and copied before this check, so
                            // skipping here leaves a partly filled line in dsAG; the non-empty msg
                            // later stops the save, so it is never written.
                            continue;
                        }

                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        double boxOriUP = price.of(dsAG.getString("PartCode_"))
                                .orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_"));
                        dsAG.setValue("BoxOriUP_", boxOriUP);
                    } else {
                        // 取大单位原币单价
                        double boxOriUP = price.of(dsAG.getString("PartCode_"))
                                .orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_"));
                        dsAG.setValue("BoxOriUP_", boxOriUP);
                    }

                    // 设置排列次序
                    dsAG.setValue("It_", dsAG.recNo());

                    // 大单位换算率为0时设置为1
                    if (dsAG.getDouble("Rate1_") == 0) {
                        dsAG.setValue("Rate1_", 1);
                    }
                    // Rate1_ was forced to 1 above when it was 0, so this division never divides
                    // by zero; e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2.
                    dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

                    // 赠品栏计算
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    if (dsAG.getBoolean("IsFree_")) {
                        dsAG.setValue("OriAmount_", 0);
                        dsAG.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            // With the currency module on, amounts are rounded by the currency's
                            // format rules; otherwise the raw product is stored.
                            dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                            if (salesSlip) {
                                // The box amount uses the customer return row's Num1_, not the
                                // Num1_ just recomputed on dsAG, so both can differ when the
                                // source Num1_ disagrees with Num_ / Rate1_.
                                dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                            if (salesSlip) {
                                // Same as the foreign-currency branch: the box quantity comes from
                                // the customer return row, multiplied by the big-unit unit price
                                // set above.
                                dsAG.setValue("BoxOriAmount_", dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                            }
                        }
                    }
                    dsAG.setValue("Final_", false);
                    if (cwctrl) {
                        // With per-line storage codes on, each line keeps the customer return
                        // line's code; otherwise all lines use the header warehouse.
                        dsAG.setValue("CWCode_", dsCusAG.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                }
                // Missing quotes are reported before duplicates, and either one ends the request
                // without calling modify, so nothing is saved unless every line was added.
                if (!("".equals(msg.toString()))) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (strBuff.length() > 0) {
                    map.put("msg", strBuff.toString());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The modified data set is written only here; the cart count below is updated only
                // after a successful save.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNoAG, dsAG.size());
                map.put("msg", "添加成功！");
                map.put("num", dsAG.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));

                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    // 导入销售单界面
    public IPage searchBCToAG() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("导入销售单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("添加", "javascript:postPartCode()");

        List<TFrmTranAG_searchBCToAGImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAG_searchBCToAGImpl.class);


        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchBCToAG")) {
            jspPage.addScriptFile("js/ord/ag/TFrmTranAG_searchBCToAG.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            // 查询面板
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAG.searchBCToAG").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAG_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_"), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);

            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer must exist; its price level decides whether the price columns are
            // shown.
            CusInfoEntity.OutUPLevelEnum OutUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(OutUPLevel);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString("客户简称", "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            search.buffer().setValue("CusName", cusName);

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString("销售单号", "TBNo_").autofocus(true));
            search.dataRow().setValue("TBNo_", "BC*");

            pluginsList.forEach(item -> item.searchBCToAG_attachSearch(search));

            // 数据回填
            DataRow rs = buff.getRecord();
            // Dates are filled only when the buffer has none yet, so the user's last chosen range
            // is kept between visits.
            if (!rs.hasValue("TBDate_From")) {
                rs.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }
            if (!rs.hasValue("TBDate_To")) {
                rs.setValue("TBDate_To", new FastDate());
            }
            search.loadConfig(this);
            // Request values override the defaults set above only when the form was submitted.
            search.readAll(getRequest(), "submit");
            // 转至服务
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            // 查询销售单数据并构建grid形成列表界面
            ServiceSign svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            jspPage.setMessage(dataOut.head().getString("message"));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            fdSelect.createText((rs1, html) -> {
                // The checkbox value joins sale note number, part code and line number with
                // backticks for the page script to split.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"%s`%s`%s\" value=\"%s`%s`%s\"/>", rs1.getString("TBNo_"), rs1.getString("PartCode_"), rs1.getString("It_"), rs1.getString("TBNo_"), rs1.getString("PartCode_"), rs1.getString("It_"));
            });

            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_");
            DateField col2 = new DateField(grid, "销售日期", "TBDate_");
            new StringField(grid, "商品编号", "PartCode_", 6);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            new StringField(grid, "单位", "Unit_");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            // 添加可退数量
            DoubleField col10 = new DoubleField(grid, "可退数量", "RetreatNum", 4);
            DoubleField col5 = new DoubleField(grid, "赠品", "SpareNum_", 3);
            DoubleField col6 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col7 = new DoubleField(grid, "折数", "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, "销售价", "OriUP_", 3);
            DoubleField col9 = new DoubleField(grid, "金额", "OriAmount_", 3);

            //增加管理编号
            if ("194005".equals(this.getCorpNo())) {
                new StringField(grid, "管理编号", "ManageNo_", 6);
            }
            // 增加提成比例
            if ("214001".equals(this.getCorpNo())) {
                new DoubleField(grid, "提成比例", "SalesScale_", 3);
            }
            // Users whose price control is hidden still get the price columns, but with width 0.
            if (upControl == TUserUPControl.upHide) {
                col6.setWidth(0);
                col7.setWidth(0);
                col8.setWidth(0);
                col9.setWidth(0);
            }
            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setField("opera");
            opera.setValue("备注");
            opera.setName("备注");
            opera.setShortName("");
            opera.createUrl((rs2, link) -> {
                link.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs2.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank").createText((rs3, html) -> {
            });
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(true);
            // The remark cell spans every master column so it lines up under the whole row.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    // On desktop, the remark line is shown only for rows that have a remark.
                    line.setVisible(!("".equals(line.dataSet().getString("Remark_"))));
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("请勾选需要进行退货的商品");
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer is shown once and then cleared so it does not show up
            // again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

}
