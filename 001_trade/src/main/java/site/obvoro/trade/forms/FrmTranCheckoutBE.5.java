package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    /**
     * Lists historical retail orders for the current user, filtered by the search form, with a
     * detail link on each row.
     */
    public IPage selectHistoryBE() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("从历史零售单");

        // 初始化工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击搜索框对历史零售单进行查询");

        // 组查询栏
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The search defaults to at most 500 records, dated from the first day of the current
            // month through today. The date range is required.
            dataIn.setValue("MaxRecord_", 500).setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmTranCheckoutBE.selectHistoryBE").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the user and customer filters start hidden. On PC they can be shown on
            // demand, and PC uses a separate template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();


            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("出库单号", "TBNo_").autofocus(true), "MaxRecord_"));

            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));

            search.addBlock(formStyle.getCodeName("打单人员", "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            search.addBlock(formStyle.getCodeName("客户名称", "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 組织参数
            String cusOrdNo = jspPage.getValue(buff, "cusOrdNo");
            // The customer order number from the buffer is merged with the search fields before
            // the search service is called.
            DataRow headIn = DataRow.of("CusOrdNo_", cusOrdNo);
            headIn.copyValues(search.dataRow());
            ServiceSign svr = TradeServices.TAppTranBE.Search_CusBE.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 生成表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称 ", "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, "出库日期 ", "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, "出库单号 ", "TBNo_");
            col3.setAlign("center");
            UserField col4 = new UserField(grid, "业务人员 ", "SalesCode_", "SalesName");
            DoubleField col5 = new DoubleField(grid, "原币金额 ", "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, "税金 ", "Tax_");
            // 展开按钮
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Row values are HTML-escaped before they go into markup. On PC an expand link is
            // added, keyed by the row's record number.
            opera.createText((rs, html) -> {
                String open = "";
                String detail = String.format("<a href=\"FrmTranCheckoutBE.selectBEDetail?tbNo=%s\">明细</a>", escapeHtml(rs.getString("TBNo_")));
                if (!getClient().isPhone()) {
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">展开</a>", rs.dataSet().recNo());
                }
                html.print(detail + open);
            });

            // 展开行
            StringField col7 = new StringField(grid.getExpender(), "客户代码 ", "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), "币别 ", "Currency_");
            DoubleField col9 = new DoubleField(grid.getExpender(), "汇率 ", "ExRate_");
            StringField col10 = new StringField(grid.getExpender(), "更新人员 ", "UpdateUser_");
            col10.createText((ds, html) -> html
                    .print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("UpdateUser_")),
                            escapeHtml(ds.getString("UpdateName")), escapeHtml(ds.getString("UpdateDate_")))));
            StringField col11 = new StringField(grid.getExpender(), "建档人员 ", "AppUser_");
            col11.createText((ds, html) -> html
                    .print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("AppUser_")),
                            escapeHtml(ds.getString("AppName")), escapeHtml(ds.getString("AppDate_")))));
            StringField col12 = new StringField(grid.getExpender(), "备注 ", "Remark_");

            // The line and expander layout is built only for phones.
            if (getClient().isPhone()) {
                // 组头的布局与展开布局
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, expend);
                // 组展开行
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col7).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12).setTable(true).setExpender(expend);

            }
        }
        return jspPage;
    }

    /**
     * Copies the lines of a historical retail order (request parameter tbNo) into the current
     * order, whose number comes from the user buffer. The reply is JSON. It holds only "msg" on
     * any failure, and also "num" and "menu" on success.
     */
    public void BEDetailAppendBody() throws IOException {
        try (
                TFrmTranBERecord obj = new TFrmTranBERecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())
        ) {
            Map<String, Object> map = new HashMap<>();
            StringBuilder msg = new StringBuilder();
            String tbNo_CusBE = getRequest().getParameter("tbNo");

            // The current order is opened first because its head supplies the customer and
            // warehouse sent to the copy service.
            DataSet dsBE = obj.open(buff.getString("tbNo"));
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 調用服務获取数据
            DataRow headIn = DataRow.of("TBNo_", tbNo_CusBE, "CusCode_", dsBE.head().getString("CusCode_"), "CWCode_", dsBE.head().getString("WHCode_"));
            ServiceSign svr = TradeServices.TAppTranBE.CopyFromCusBE.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            DataSet dsCusBE = svr.dataOut();
            while (dsCusBE.fetch()) {
                // A part that is already on the current order is never added twice. Instead its
                // name and spec are collected into the message. Because the method returns before
                // modify() when any duplicate is found, none of the rows appended in this call are
                // saved.
                if (dsBE.locate("PartCode_", dsCusBE.getString("Code_"))) {
                    String descSpec = dsCusBE.getString("Desc_");
                    // Spec_ is appended after a comma only when it is not empty, so the message
                    // never shows a trailing comma.
                    if (!"".equals(dsCusBE.getString("Spec_"))) {
                        descSpec = descSpec + "," + dsCusBE.getString("Spec_");
                    }
                    msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", escapeHtml(descSpec)));
                    continue;
                }
                dsBE.append();
                dsBE.copyRecord(dsCusBE.current());
                dsBE.setValue("CorpNo_", dsBE.head().getString("CorpNo_"));
                dsBE.setValue("PartCode_", dsCusBE.getString("Code_"));
                dsBE.setValue("CusPart_", dsCusBE.getString("Code_"));
                dsBE.setValue("CostUP_", 0);
                // The line number is taken from the position of the new row in the current order.
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", buff.getString("tbNo"));
                // With per-line warehouse control on, each copied line keeps its own warehouse.
                // Otherwise every line uses the head warehouse.
                if (cwctrl) {
                    dsBE.setValue("CWCode_", dsCusBE.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
                }
                dsBE.setValue("Final_", false);
                dsBE.setValue("IsFree_", false);
                dsBE.setValue("Status_", 0);
                // The unit price is the list price times the discount. For example, 10 × 0.9 gives
                // 9, and a quantity of 3 then gives an amount of 27. Lines with a nonzero
                // SpareNum_ carry an amount of 0.
                dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * dsCusBE.getDouble("Discount_"));
                if (dsCusBE.getDouble("SpareNum_") == 0) {
                    dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsCusBE.getDouble("Num_"));
                } else {
                    dsBE.setValue("OriAmount_", 0);
                }
            }
            // Any duplicate aborts the whole copy, so a partial order is never saved.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.CashBE, tbNo_CusBE, dsBE.size());
            map.put("msg", "添加成功！");
            map.put("num", dsBE.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    //直接临时优惠
    public IPage tempPreferentialAppendBody() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));
        jspPage.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("临时优惠");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存(F1)", "javascript:submitForm('form1','modify')");
        footer.addButton("保存&结账(F2)", "javascript:submitForm('form1','accounts')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The order number comes from the user buffer, and the page refuses to run when it is
            // empty.
            DataValidateException.stopRun("缓存出错，零售单号不允许为空！", "".equals(tbNo));

            // 调用服务获取数据
            DataRow headIn = new DataRow().setValue("TBNo_", tbNo);
            ServiceSign svr = TradeServices.TAppTranBE.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 先生成表单，一起得到用户输入的参数
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("form1");
            //当前金额
            DoubleField fdToriAmount = new DoubleField(form, "当前金额", "TOriAmount_");
            fdToriAmount.setReadonly(true);
            double toriAmount = dataOut.head().getDouble("TOriAmount_");
            form.current().setValue(fdToriAmount.getField(), toriAmount);
            //优惠扣减
            DoubleField fdAmount = new DoubleField(form, "优惠扣减", "Amount_");
            fdAmount.setAutofocus(true);
            jspPage.addScriptCode(html -> html.println("$('#%s').select();", fdAmount.getField()));
            //优惠原因
            OptionField fdSubject = new OptionField(form, "优惠原因", "Subject_");
            List<String> items = getReasonList();
            for (String item : items) {
                fdSubject.put(item, item);
            }
            // The first discount reason is preselected so that the option field always has a value
            // when any reasons exist.
            if (!items.isEmpty()) {
                form.current().setValue(fdSubject.getField(), items.get(0));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.tempPreferentialAppendBody");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName("临时优惠维护");
            url.setSite("TFrmDiscReason");

            // 保存
            String submit = form.readAll();
            // readAll() returns null when the form was not submitted, so the first visit only
            // renders the form.
            if (submit == null) {
                return jspPage;
            }
            // 优惠原因
            String subject = fdSubject.getString();
            // 优惠扣减金额
            double amount = fdAmount.getDouble();
            // Zero is rejected because it would add a line with no effect. Negative values are not
            // checked here.
            if (amount == 0) {
                jspPage.setMessage("请输入正确的扣减金额！");
                return jspPage;
            }

            // 保存用户输入的内容
            try {
                // Service errors from save are shown on the same page instead of redirecting.
                save(tbNo, dataOut, subject, amount);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            // 成功后跳转页面
            if ("modify".equals(submit)) {
                return new RedirectPage(this, FrmTranCheckoutBE.class.getSimpleName());
            } else {
                return new RedirectPage(this, FrmTranCheckoutBE.class.getSimpleName() + ".accounts");
            }
        }
    }

    /**
     * Appends a single discount line to the order and saves the whole order through the modify
     * service. The line holds the negated amount as unit price and line amount, with quantity 1.
     * The head total is then recomputed from every line. For example, lines totalling 100 and an
     * amount of 15 give a line of -15 and a TOriAmount_ of 85. A negative amount therefore raises
     * the total. A failed save is raised as DataValidateException so the caller can show the
     * message.
     */
    private void save(String tbNo, DataSet dataSet, String subject, double amount) throws DataValidateException {
        // 临时优惠固定参数赋值
        dataSet.append();
        dataSet.setValue("Desc_", "减：优惠金额");
        dataSet.setValue("Spec_", "");
        dataSet.setValue("GoodUP_", -amount);
        dataSet.setValue("OriUP_", -amount);
        dataSet.setValue("Discount_", 1);
        dataSet.setValue("Unit_", "元");
        dataSet.setValue("SpareNum_", 0);
        dataSet.setValue("Num_", 1);
        dataSet.setValue("UPControl_", -3);
        dataSet.setValue("Remark_", subject);
        dataSet.setValue("InNum_", 0);
        dataSet.setValue("CorpNo_", getCorpNo());
        // The line number follows the row's position after append, so it stays in step with the
        // order's row count.
        dataSet.setValue("It_", dataSet.recNo());
        dataSet.setValue("TBNo_", tbNo);
        // The same fixed code goes into PartCode_ and CusPart_, which marks this row as the
        // discount line rather than a stocked item.
        dataSet.setValue("PartCode_", "{03}");
        dataSet.setValue("CWCode_", dataSet.head().getString("WHCode_"));
        dataSet.setValue("Final_", false);
        dataSet.setValue("IsFree_", false);
        dataSet.setValue("CurStock_", 0);
        dataSet.setValue("OriAmount_", -amount);
        dataSet.setValue("Rate1_", 1);
        dataSet.setValue("Num1_", 1);

        dataSet.setValue("CusPart_", "{03}");
        dataSet.setValue("CostUP_", 0);
        if (!"".equals(dataSet.getString("CardNo_"))) {
            if (dataSet.getInt("DisAcountType_") == 1) {
                if (dataSet.getInt("AllowDiscount_") == 1) {
                    dataSet.setValue("Discount_", dataSet.getDouble("Discount_"));
                }
            }
        }
        // The total is summed again from all rows, including the one just appended, rather than
        // adjusted from the old head value.
        double TOriAmount = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow dataRow = dataSet.current();
            TOriAmount += dataRow.getDouble("OriAmount_");
        }
        dataSet.head().setValue("TOriAmount_", TOriAmount);


        // 调用服务保存修改数据
        ServiceSign svr = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        // The cart record is written only after the service save succeeds, using the new row
        // count.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.CashBE, tbNo, dataSet.size());
    }

    /**
     * Escapes the five characters that are significant in HTML text and attributes. A null value
     * becomes an empty string, so callers can pass missing fields directly.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    // 获取所有临时优惠的原因
    public List<String> getReasonList() {
        // 调用服务获取数据
        ServiceSign svr = PdmServices.TAppCoupon.download.callLocal(this);
        DataSet dataOut = svr.dataOut();

        // 获取所有原因
        List<String> items = new ArrayList<String>();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Subject_"));
        }
        return items;
    }
}
