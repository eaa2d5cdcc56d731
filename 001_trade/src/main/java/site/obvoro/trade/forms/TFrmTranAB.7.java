package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    /**
     * Lists the supplier's upstream sales orders that can be imported into a goods receipt. Each
     * row links to getBCDetail with its order number.
     */
    public IPage searchBCToAB() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("导入上游销售单");

        // The buffer key is the same one getBCDetail uses, so "msg" and the other buffered values
        // are shared between the two pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("$('form.search ul li input[type=checkbox] + label').css('max-width','16em');");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) and a fresh DataRow mean the form starts from the defaults set below,
            // not from a stored record.
            search.action("TFrmTranAB.searchBCToAB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAB_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("单据编号", "TBNo_").autofocus(true)));
            var rowIn = search.dataRow();
            // These defaults are set before readAll, so values submitted on the page take their
            // place.
            rowIn.setValue("TBNo_", "BC*");

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The default range is the current month, from its first day to its last.
            rowIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            rowIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(formStyle.getString("运单号码", "FastMail_"));
            // When this is ticked, orders already received are also listed. Importing them again
            // would book the stock in twice.
            search.addBlock(formStyle.getBoolean("含已收货单(谨慎使用否则重复入库) ", "IsReturn_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            String supCode = this.getSupCode();
            // The service is never called without a supplier code, because it filters by SupCode_.
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            headIn.setValue("SupCode_", supCode);
            var svr = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "销售单号", "TBNo_", 6);
            col1.setShortName("");
            var col2 = new DateField(grid, "销售日期", "TBDate_");
            var col3 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
            var col4 = new StringField(grid, "物流公司", "Logistics_", 4);
            var col5 = new StringField(grid, "快递单号", "FastMail_", 6);
            var col6 = new StringField(grid, "备注", "Remark_", 12);
            var opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("选择");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAB.getBCDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            //如果是移动端则执行此代码
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("查询上游的销售单");

            // A message left by getBCDetail before it redirected here is shown once and then
            // cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the lines of one upstream sales order and handles the three footer actions: add the
     * selected lines, import the whole order, or push the selected lines to stock.
     */
    public IPage getBCDetail() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.addLeftMenu("TFrmTranAB.searchBCToAB", "上游销售单");
        header.setPageTitle("上游销售明细");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("添加", "javascript:submitForm('form2','appendBC')");
        footer.addButton("整单导入", "javascript:submitForm('form2','importBC')");
        footer.addButton("加入库存", "javascript:submitForm('form2','pushToCW')");
        footer.setCheckAllTargetId("supPart");

        // It uses the searchBCToAB buffer key, so messages written here show up after the redirect
        // back to that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // With no order number there is nothing to show, so the user is sent back to the
            // search page.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "上游销售单号不允许为空！");
                return new RedirectPage(this, "TFrmTranAB.searchBCToAB");
            }

            jspPage.addScriptCode(html -> html.print("trCheck();"));

            String supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }

            DataRow headIn = DataRow.of("TBNo_", tbNo, "SupCode_", supCode);
            //判断是否含已收货单
            var isReturn = "1".equals(jspPage.getValue(buff, "IsReturn_"));
            // UnChecked_ is set only when the search box was ticked ("1"). Any other value leaves
            // it out.
            if (isReturn) {
                headIn.setValue("UnChecked_", true);
            }
            var svr = TradeServices.TAppTranBC.Search_BC_Details.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("上游销售单明细");

            //合计数量和金额
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            var select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) ->
                    html.print("<input type=\"checkbox\" id=\"supPart\" name=\"supPart\" value=\"%s`%s`%s`%s\"/>",
                            record.getString("SupPart_"), record.getString("PartCode_"), record.getString("TBNo_"), record.getInt("It_")));
            var it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            var col1 = new StringField(grid, "品名规格", "descSpec", 12);
            col1.setShortName("").createText((record, html) -> {
                // If Spec_ is not empty, it is shown after Desc_ with a comma, for example
                // "Bolt,M6".
                if (!"".equals(record.getString("Spec_"))) {
                    html.println(record.getString("Desc_") + "," + record.getString("Spec_"));
                } else {
                    html.println(record.getString("Desc_"));
                }
            });
            //此处需要点开链接至供应商货号维护界面
            var col2 = new StringField(grid, "对照关系", "", 5);
            col2.setAlign("center");
            col2.createText((record, html) -> {
                String supPart1 = record.getString("SupPart_");
                String partCode1 = record.getString("PartCode_");
                String name;
                // A line counts as matched only when both the supplier part and the own part code
                // are filled in.
                if (!"".equals(supPart1) && !"".equals(partCode1)) {
                    name = "已对照";
                } else {
                    name = "<font color=\"red\">未对照</font>";
                }

                // The link opens TFrmCollateSup for this supplier and supplier part, where the
                // mapping is kept.
                UrlRecord url = new UrlRecord();
                url.setName(name);
                url.setSite("TFrmCollateSup");
                url.putParam("supCode", supCode);
                url.putParam("supPart", supPart1);
                html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
            });
            var col3 = new DoubleField(grid, "数量", "Num_", 3);
            var col4 = new DoubleField(grid, "赠数", "SpareNum_", 3);
            var col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            var col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            var col7 = new StringField(grid, "备注", "Remark_", 8);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // With no "opera" parameter the page just renders. A value it does not know also falls
            // through to rendering.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                if ("importBC".equals(submit)) {
                    // The whole-order import ignores the checkboxes. It rewinds to the first row
                    // and takes every line of the order.
                    dataOut.first();
                    List<String> items = new ArrayList<>();
                    while (dataOut.fetch()) {
                        String partCode = dataOut.getString("PartCode_");
                        String supPart = dataOut.getString("SupPart_");
                        String supBCNo = dataOut.getString("TBNo_");
                        String supBCIt = dataOut.getString("It_");
                        // This must follow the same field order as the checkbox value built above.
                        items.add(supPart + "`" + partCode + "`" + supBCNo + "`" + supBCIt);
                    }
                    return appendBC(jspPage, items.toArray(new String[0]));
                } else {
                    String[] partCodes = getRequest().getParameterValues("supPart");
                    // Adding and pushing need at least one ticked line. Otherwise the message goes
                    // to the buffer and this page reloads, with the order number read from the
                    // buffer again.
                    if (partCodes == null || partCodes.length == 0) {
                        buff.setValue("msg", "请选择要处理的上游商品！");
                        return new RedirectPage(this, "TFrmTranAB.getBCDetail");
                    } else if ("appendBC".equals(submit)) {
                        return appendBC(jspPage, partCodes);
                    } else if ("pushToCW".equals(submit)) {
                        return pushToCW(partCodes);
                    }
                }
            }

            // A message stored before the redirect back to this page is shown once and then
            // cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
