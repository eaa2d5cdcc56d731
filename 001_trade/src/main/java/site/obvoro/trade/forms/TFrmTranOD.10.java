package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    public IPage selectDAToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("从采购订单");
        // The selectDAToOD buffer holds this page's search state and customer code; the TFrmTranOD
        // buffer is opened only to pass a message back to the main form when redirecting.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectDAToOD")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD")) {
                // Client script run on load to reset nearby hidden state and row check handling.
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                });

                // The customer code comes from the selectDAToOD buffer; when it is empty the
                // session is treated as expired, the message goes into the TFrmTranOD buffer and
                // the user is sent back there, since every later query and link needs it.
                String cusCode = jspPage.getValue(buff, "cusCode");
                if (Utils.isEmpty(cusCode)) {
                    buffS.setValue("msg", "缓存失效，请重新进入进入此单据页面");
                    return new RedirectPage(this, "TFrmTranOD");
                }

                //单号查询搜索
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectDAToOD")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                search.templateId(getClass().getSimpleName() + "_selectDAToOD_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                        .getString("单据编号", "TBNo_")
                        .autofocus(true)));

                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                // Defaults the date range to the first and last day of the current month; readAll
                // afterwards overwrites them with whatever the request submits.
                search
                        .dataRow()
                        .setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                        .setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // The search values are copied into a fresh row and the customer code is added, so
                // the service always searches only this customer's purchase orders.
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("CusCode", cusCode);

                ServiceSign svr = TradeServices.TAppCusDAToOD.Search.callLocal(this, headIn);
                // On service failure the page is returned with just the message, without the grid
                // or toolbar.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                /* 以下开始输出Html界面 */
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, "客户单号", "TBNo_");
                col1.setShortName("");

                DateField col2 = new DateField(grid, "采购日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                StringField col4 = new StringField(grid, "备注", "Remark_", 12);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                // Each row links to getDADetail carrying its own TBNo_ and the customer code
                // captured above, so the detail page can reload the same customer's order.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranOD.getDADetail");
                    url.putParam("tbNo_DA", record.getString("TBNo_"));
                    url.putParam("cusCode", cusCode);
                });

                // Phone layouts regroup the columns into stacked lines; on other clients the grid
                // keeps its default column layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("查询客户采购订单");
                // A message left in the buffer, e.g. by getDADetail when the order number is
                // empty, is shown once and then cleared so it does not reappear on the next load.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage getDADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectDAToOD", "从采购订单");
        header.setPageTitle("采购订单明细");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("加入", "TFrmTranOD.appendDA");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectDAToOD")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getDADetail")) {
                // Both the order number and customer code are read through the selectDAToOD
                // buffer, so the values put on the "选择" link in selectDAToOD arrive here; an empty
                // order number sends the user back with a message instead of calling Download.
                String tbNo_DA = jspPage.getValue(buff, "tbNo_DA");
                String cusCode = jspPage.getValue(buff, "cusCode");
                if ("".equals(tbNo_DA)) {
                    buff.setValue("msg", "客户采购单号不允许为空！");
                    return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                }

                ServiceSign svr = TradeServices.TAppCusDAToOD.Download.callLocal(this, DataRow.of("TBNo_", tbNo_DA, "CusCode", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("客户采购订单明细");
                section1.addLine("1.点击增加按钮将下游商品添加到本账套，并建立对照关系");

                // Quantity and amount are summed over every returned detail row for the totals
                // bar, e.g. rows of 2 and 3 pieces show 5.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setReadonly(true);
                it.setShortName("");

                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, "对照关系", "", 5);
                col2.setAlign("center");
                col2.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    String name;
                    // A row counts as mapped only when both the customer part and the local part
                    // code are non-empty; either one empty shows "未对照". The link always opens
                    // TFrmCollateCus for this customer and customer part.
                    if (!"".equals(cusPart) && !"".equals(partCode)) {
                        name = "已对照";
                    } else {
                        name = "未对照";
                    }

                    UrlRecord url = new UrlRecord();
                    url.setName(name);

                    url.setSite("TFrmCollateCus");
                    url.putParam("cusCode", cusCode);
                    url.putParam("cusPart", cusPart);
                    html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                });

                DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
                DoubleField col4 = new DoubleField(grid, "赠数", "SpareNum_", 3);
                DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
                DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
                DateField col7 = new DateField(grid, "交期", "ReceiveDate_");
                StringField col8 = new StringField(grid, "备注", "Remark_", 8);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setWidth(5);
                opera.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    // Rows with both CusPart_ and PartCode_ filled are already mapped and get no
                    // "增加" link; only unmapped rows can be added through appendPartInfo.
                    if (!"".equals(cusPart) && !"".equals(partCode)) {
                        return;
                    }
                    UrlRecord url = new UrlRecord();
                    url.setName("增加");
                    url.setSite("TFrmTranOD.appendPartInfo");
                    url.putParam("cusCorpNo", record.getString("cusCorpNo"));
                    url.putParam("cusPart", cusPart);
                    url.putParam("tbNo_DA", tbNo_DA);
                    url.putParam("cusCode", cusCode);
                    html.print("<a href='%s'>%s</a>",
                            url.getUrl(),
                            url.getName()
                    );
                });

                ReportOptions report = new ReportOptions(this);
                // When the user's price visibility is upHide, unit price and amount cells print a
                // literal 0 instead of the value. The totals bar above is built earlier from the
                // raw data, so the amount sum is not hidden by this.
                if (report.getShowInUP() == TUserUPControl.upHide) {
                    col5.createText((record, html) -> html.println("0"));// 插入html脚本
                    col6.createText((record, html) -> html.println("0")); // 插入html脚本
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
                // Shows and clears a one-time message left in the getDADetail buffer.
                String msg = jspPage.getValue(buff1, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff1.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

}
