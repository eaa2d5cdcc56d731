/*
 * A web form for querying freight-fee lines of sales orders and for changing their payer type or
 * carrier, plus a receivable summary per customer and a payable summary per carrier, each with
 * drill-down detail pages. Each page method builds a UICustomPage, reads search conditions, calls
 * a TradeServices.SvrLogisticsFeeDetail service, shows the returned DataSet in a grid and sums
 * columns into a toolbar totals sheet. The list and its two update actions share the per-user
 * buffer FrmLogisticsFeeDetail, which carries a one-shot "msg" across redirects. The detail pages
 * reuse the date range saved in the searchAP or searchAR buffer.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.trade.entity.LogisticsFeeEntity;

/**
 * Prototype scope makes Spring build a new instance of this form for each lookup instead of
 * sharing one singleton across requests.
 */
@Webform(module = "TOrd", name = "运费明细查询", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmLogisticsFeeDetail extends CustomForm {

    /**
     * The default entry builds the fee-line list. It reads the search conditions, fetches the
     * lines with the search service and shows them with a checkbox column for batch actions. It
     * then sums fee and volume and shows any one-shot message left by logistics or updateType. It
     * fails with an exception if the search service fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("运费明细查询");

        // logistics and updateType write their result message to this same buffer key and then
        // redirect here, so this buffer is how that message reaches the page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail")) {
            // Loads the carrier-change dialog script. The footer buttons below call the javascript
            // functions modifyType and modifyLogistics on this page, and the inline code calls
            // clearNearHidden and trCheck when the page loads.
            page.addScriptFile("js/base/logistics/LogisticsModifyDialog.js");
            page.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            VuiForm search = new VuiForm(page.getContent());
            // These first-visit presets match order numbers with BC* and use today for both ends
            // of the date range, so the first search runs without typing anything.
            DataRow dataIn = new DataRow();
            // 首次预设值，方便直接执行查询
            dataIn.setValue("TBNo_", "BC*").setValue("dateFrom", new FastDate()).setValue("dateTo", new FastDate());
            // The form posts back to this default entry. It is bound to the user's buffer and to
            // the preset row, which later provides the conditions through dataRow().
            search.action("FrmLogisticsFeeDetail").buffer(buff).dataRow(dataIn).strict(false);

            // display decides how the customer, carrier and payer-type blocks appear. They are
            // hidden by default on phones and can be chosen on other clients. The template id
            // changes in the same branch, e.g. FrmLogisticsFeeDetail_execute_search_pc on a
            // desktop, so each device type has its own template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 非手机端改为可选择显示
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The order-number field is wrapped with the custom search button. It and the date
            // range get no display(...) call, so only the three later blocks follow the
            // phone/desktop setting.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("销售单号", "TBNo_")));
            search.addBlock(formStyle.getDateRange("单号日期", "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取客户")).display(display);
            search.addBlock(formStyle.getString("物流公司", "Logistics_").dialog(new String[]{"showLogisticsDialog"})).display(display);
            // Payer-type filter. The empty string means all types, and 0, 1 and 2 are the codes
            // stored in Type_, the same codes updateType receives as newType.
            search.addBlock(formStyle.getString("付费类型", "Type_")
                    .toMap("", "所有类型")
                    .toMap("0", "客付")
                    .toMap("1", "自付")
                    .toMap("2", "其他")).display(display);

            // loadConfig runs before readAll, which takes the request and the submit parameter
            // name. After both, search.dataRow() holds the conditions passed to the service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // getDataOutElseThrow raises an exception instead of returning a failed result. So a
            // service failure here does not become a page message, unlike searchAP and searchAR.
            DataSet dataOut = TradeServices.SvrLogisticsFeeDetail.search
                    .callLocal(this, search.dataRow())
                    .getDataOutElseThrow();

            // form2 wraps the grid so the row checkboxes and the hidden newType field are posted
            // together. updateType reads exactly these two parameter names, and newType starts as
            // 0.
            UIForm acform = new UIForm(page.getContent());
            // 用于批量修改客付或自付
            acform.setId("form2");
            acform.addHidden("newType", "0");
            DataGrid grid = page.createGrid(acform, dataOut);
            // Each checkbox value packs the order number and its current payer type as TBNo=Type,
            // e.g. BC001=0. updateType splits it back to skip rows already of the target type. All
            // checkboxes share the id and name checkBoxName, which the footer's check-all also
            // targets.
            AbstractField select = new StringField(grid, "选择", "checkbox", 2);
            select.setAlign("center");
            select.setShortName("");
            select.createText((record, html) -> {
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s=%s'/>", record.getString("TBNo_"), record.getString("Type_"));
            });
            // Columns are created in display order. On a phone, the block below regroups them into
            // card lines, so col11 (district) comes after col5 and col6 despite its number.
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "单据日期", "TBDate_", 4);
            TBLinkField col2 = new TBLinkField(grid, "销售单号", "TBNo_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, "物流公司", "Logistics_", 4);
            CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            StringField col5 = new StringField(grid, "省份", "Area1_", 5);
            StringField col6 = new StringField(grid, "城市", "Area2_", 5);
            StringField col11 = new StringField(grid, "县/区", "Area3_", 5);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "体积", "Volume_", 4);
            DoubleField col9 = new DoubleField(grid, "运费", "OriAmount_", 4);

            // Type_ is shown through the labels of LogisticsFeeEntity.TypeEnum rather than as the
            // raw 0/1/2 code.
            RadioField col10 = new RadioField(grid, "类型", "Type_", 4);
            col10.add(LogisticsFeeEntity.TypeEnum.values());
            col10.setAlign("center");

            // The no-data placeholder and the card layout are added only on phones. On other
            // clients no lines are added and the grid keeps the columns as declared above.
            if (getClient().isPhone()) {
                // 如果没有数据则显示无数据
                if (dataOut.eof()) {
                    new UINoData(page.getContent());
                }

                grid.addLine().addItem(it, col2, select);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);

            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("物流运费明细查询列表");

            // Totals are summed in Java over the returned rows. first() is called before the fetch
            // loop so the walk starts at the first row. For example, rows with OriAmount_ 12.5 and
            // 7.5 and Volume_ 1 and 2 give total fee 20 and total volume 3.
            double totalOriAmount = 0, totalVolume = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalOriAmount += dataOut.getDouble("OriAmount_");
                totalVolume += dataOut.getDouble("Volume_");
            }
            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption("数据合计");
            new StrongItem(totalSheet).setName("总运费").setValue(totalOriAmount);
            new StrongItem(totalSheet).setName("总体积").setValue(totalVolume);

            // These link to the two summary views. The site strings use the Form.method form, the
            // same form this file uses for its own actions and redirects.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName("物流应收");
            url1.setSite("FrmLogisticsFeeDetail.searchAR");

            UrlRecord url2 = section1.addUrl();
            url2.setName("物流应付");
            url2.setSite("FrmLogisticsFeeDetail.searchAP");

            UIFooter footer = page.getFooter();
            // Check-all toggles every checkbox named checkBoxName. Both payer buttons pass the
            // target code to modifyType, and updateType names 0 as customer-paid and any other
            // code as self-paid. The carrier button is left out on phones.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("客付", "javascript:modifyType('0')");
            footer.addButton("自付", "javascript:modifyType('1')");
            if (!getClient().isPhone()) { // 手机端不显示修改物流公司按钮
                footer.addButton("修改物流公司", "javascript:modifyLogistics()");
            }

            // The message is shown once and then cleared in the buffer, so reloading the list does
            // not show the result of the last update again.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Changes the carrier for a batch of orders. Without the opera parameter it only shows a form
     * with one carrier field. With opera it applies the change to each order listed in the buffer
     * entry strTBNos, a comma-separated list. Every other outcome redirects back to the list with
     * a message in the shared msg entry.
     */
    @Description("修改物流公司")
    public IPage logistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmLogisticsFeeDetail", "运费明细");
        header.setPageTitle("修改物流信息");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请正确的填写运费明细的物流信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail")) {
            // An empty strTBNos leaves nothing to update, so the user is sent back to the list
            // with an explanation instead of getting an empty form.
            String str = jspPage.getValue(buff, "strTBNos");
            if ("".equals(str)) {
                buff.setValue("msg", "缓存出错，找不到要修改的运费明细单");
                return new RedirectPage(this, "FrmLogisticsFeeDetail");
            }

            // form3 posts to this same method. The save button submits it through submitForm with
            // the form id, the field name and the action, and that post carries the opera
            // parameter that triggers the update branch.
            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("FrmLogisticsFeeDetail.logistics");

            new StringField(form, "物流公司", "logistics")
                    .setPlaceholder("物流公司不允许为空")
                    .setDialog("showLogisticsDialog")
                    .setAutofocus(true);

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','logistics','FrmLogisticsFeeDetail.logistics')", form.getId()));

            // Only whether opera is present matters; its value is never read.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                String logistics = getRequest().getParameter("logistics");
                // A blank carrier is rejected before any service call, so in that case no order is
                // touched.
                if (logistics == null || "".equals(logistics)) {
                    buff.setValue("msg", "物流公司不允许为空！");
                    return new RedirectPage(this, "FrmLogisticsFeeDetail");
                }

                // Makes one service call per order, with Status_ fixed to 1. The loop stops at the
                // first failure and redirects with that failure's message, but orders handled
                // before it stay changed. For example, with strTBNos "BC1,BC2,BC3" and a failure
                // on BC2, BC1 keeps the new carrier and BC3 is not sent.
                String[] tbNos = str.split(",");
                for (String tbNo : tbNos) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", tbNo);
                    headIn.setValue("Logistics_", logistics);
                    headIn.setValue("Status_", 1);

                    ServiceSign svr = TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee
                            .callLocal(this, headIn);

                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "FrmLogisticsFeeDetail");
                    }
                }

                // This success message is only reached after every order in the list has been
                // updated without a failed result.
                buff.setValue("msg", "修改物流公司成功！");
                return new RedirectPage(this, "FrmLogisticsFeeDetail");
            }
            return jspPage;
        }
    }

    /**
     * Batch change of the payer type for the rows checked in form2. It reads the checkBoxName
     * values (TBNo=Type) and newType, drops rows that already have that type, and quotes the
     * remaining order numbers into one comma-separated string. That string goes to the updateType
     * service in a single call, and every path ends in a redirect to the list with a message in
     * the shared buffer.
     */
    @Description("批量修改客付或自付")
    public IPage updateType() {
        String[] tbNos = getRequest().getParameterValues("checkBoxName");
        String newType = getRequest().getParameter("newType");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail")) {
            // getParameterValues returns null when no checkbox was posted, so both null and an
            // empty array count as nothing selected.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "您未选中任何一个单据，请您先选择单据再执行！");
                return new RedirectPage(this, "FrmLogisticsFeeDetail");
            }

            // The filter compares the text after the last = with newType, and map keeps the text
            // before the first = and quotes it. With newType 1 and the values BC001=0, BC002=1 and
            // BC003=2, the result is 'BC001','BC003'.
            String tbNoStr = Arrays.stream(tbNos)
                    .filter(s -> !s.substring(s.lastIndexOf("=") + 1).equals(newType))
                    .map(s -> quoteLiteral(s.split("=")[0]))
                    .collect(Collectors.joining(","));
            // If every checked row already has newType, the joined string is empty and no service
            // call is made. The message shows customer-paid for code 0 and self-paid for any other
            // code.
            if (Utils.isEmpty(tbNoStr)) {
                buff.setValue("msg", String.format("您所选中的单据均已是 %s 类型", "0".equals(newType) ? "客付" : "自付"));
                return new RedirectPage(this, "FrmLogisticsFeeDetail");
            }

            // All selected orders are sent in one request, so the service gets the whole quoted
            // list at once rather than one call per order as in logistics.
            ServiceSign svr = TradeServices.SvrLogisticsFeeDetail.updateType
                    .callLocal(this, DataRow.of("tbNoStr", tbNoStr, "newType", newType));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmLogisticsFeeDetail");
            }

            buff.setValue("msg", String.format("执行 %s 操作成功！", "0".equals(newType) ? "客付" : "自付"));
            return new RedirectPage(this, "FrmLogisticsFeeDetail");
        }
    }

    /**
     * Payable summary: one row per carrier with total volume and total fee for the date range,
     * each row linking to searchAPDetail. Its conditions are kept in the buffer
     * FrmLogisticsFeeDetail.searchAP, which searchAPDetail reads for its default dates.
     */
    @Description("物流应付查询")
    public IPage searchAP() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", "物流报价单");
        header.addLeftMenu("FrmLogisticsFeeDetail", "运费明细查询");
        header.setPageTitle("物流应付");

        // This buffer key differs from the list's, so these conditions are stored apart from
        // execute's. searchAPDetail opens this same key for reading.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail.searchAP")) {
            VuiForm search = new VuiForm(page.getContent());
            DataRow dataIn = new DataRow();
            // 首次预设值，方便直接执行查询
            dataIn.setValue("dateFrom", new FastDate()).setValue("dateTo", new FastDate());
            search.action("FrmLogisticsFeeDetail.searchAP").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchAP_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("物流公司", "Logistics_")
                    .dialog(new String[]{"showLogisticsDialog"})));
            search.addBlock(formStyle.getDateRange("日期范围", "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrLogisticsFeeDetail.searchAP
                    .callLocal(this, search.dataRow());
            // Unlike execute, a failed service result is shown as a page message, and the page is
            // returned without a grid or totals.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "物流公司", "Logistics_", 4);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "总体积", "SumVolume_", 3);
            DoubleField col3 = new DoubleField(grid, "总运费", "SumOriAmount_", 3);
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("");
            // The detail link carries only the carrier name. The detail page takes the dates from
            // this form's buffer.
            opera1.setValue("明细").createUrl((record, url) -> {
                url.setSite("FrmLogisticsFeeDetail.searchAPDetail");
                url.putParam("logistics", record.getString("Logistics_"));
            });
            if (getClient().isPhone()) {
                // 如果没有数据则显示无数据
                if (dataOut.eof()) {
                    new UINoData(page.getContent());
                }

                grid.addLine().addItem(it, col1, opera1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);

            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("查询某一时间内应付给物流公司的运费");

            // Sums the per-carrier aggregate columns, so the figures are grand totals across all
            // carriers listed.
            double totalVolume = 0, totalOriAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalVolume += dataOut.getDouble("SumVolume_");
                totalOriAmount += dataOut.getDouble("SumOriAmount_");
            }
            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption("数据合计");
            new StrongItem(totalSheet).setName("体积合计").setValue(totalVolume);
            new StrongItem(totalSheet).setName("运费合计").setValue(totalOriAmount);
        }

        return page;
    }

    /**
     * Fee lines of one carrier, opened from searchAP with the logistics parameter. It uses the
     * horizontal search form, prefilled with that carrier and with the dates saved by searchAP,
     * and fetches lines with the same search service as execute.
     */
    @Description("物流应收明细查询")
    public IPage searchAPDetail() throws ServiceExecuteException {
        String logistics = getRequest().getParameter("logistics");

        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", "物流报价单");
        header.addLeftMenu("FrmLogisticsFeeDetail", "运费明细查询");
        header.addLeftMenu("FrmLogisticsFeeDetail.searchAP", "物流应付");
        header.setPageTitle("物流应付明细");

        // Opens two buffers: its own, and searchAP's, which is only read here for dateFrom and
        // dateTo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail.searchAPDetail");
             MemoryBuffer buffAp = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmLogisticsFeeDetail.searchAP")
        ) {
            UIFormHorizontal search = page.createSearch();
            search.setAction("FrmLogisticsFeeDetail.searchAPDetail");

            DateField fdDateFrom = new DateField(search, "起始时间", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Falls back to today when searchAP has stored no date, for example when this page is
            // opened directly. The same rule applies to dateTo below.
            search.current().setValue(fdDateFrom.getField(),
                    buffAp.hasValue("dateFrom") ? buffAp.getFastDate("dateFrom") : new FastDate());

            DateField fdDateTo = new DateField(search, "截止时间", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(),
                    buffAp.hasValue("dateTo") ? buffAp.getFastDate("dateTo") : new FastDate());

            new StringField(search, "物流公司", "Logistics_").setDialog("showLogisticsDialog");
            // The carrier comes from the link parameter and is set into the form row before
            // readAll.
            search.current().setValue("Logistics_", logistics);

            CodeNameField fdCusCode = new CodeNameField(search, "搜索客户", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());

            new OptionField(search, "付费类型", "Type_")
                    .put("", "所有类型")
                    .put("0", "客付")
                    .put("1", "自付")
                    .put("2", "其他");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // getDataOutElseThrow raises on a failed result, which is why this method declares
            // ServiceExecuteException instead of setting a page message.
            DataSet dataOut = TradeServices.SvrLogisticsFeeDetail.search
                    .callLocal(this, search.current())
                    .getDataOutElseThrow();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "单据日期", "TBDate_", 4);
            AbstractField col2 = new TBLinkField(grid, "销售单号", "TBNo_").setShortName("");
            StringField col3 = new StringField(grid, "物流公司", "Logistics_", 4);
            CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            StringField col5 = new StringField(grid, "省份", "Area1_", 5);
            StringField col6 = new StringField(grid, "城市", "Area2_", 5);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "体积", "Volume_", 4);
            DoubleField col9 = new DoubleField(grid, "运费", "OriAmount_", 4);
            RadioField col10 = new RadioField(grid, "类型", "Type_", 4);
            col10.add(LogisticsFeeEntity.TypeEnum.values());
            col10.setAlign("center");
            // Phone card layout without a checkbox column, since this page offers no batch
            // actions. It also adds no no-data placeholder.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);

            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("查询某一时间内应付给物流公司的运费明细");

            // Sums fee and volume over every returned line of this carrier for the totals sheet.
            double totalVolume = 0, totalOriAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalOriAmount += dataOut.getDouble("OriAmount_");
                totalVolume += dataOut.getDouble("Volume_");
            }
            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption("数据合计");
            new StrongItem(totalSheet).setName("总运费").setValue(totalOriAmount);
            new StrongItem(totalSheet).setName("总体积").setValue(totalVolume);

            return page;
        }
    }

    /**
     * Receivable summary per customer: total volume and fee, plus customer-paid (Type0) and
     * self-paid (Type1) amounts, with two drill-down links. Conditions persist in the
     * FrmLogisticsFeeDetail.searchAR buffer, whose dates searchARDetail and searchARPartDetail
     * both reuse.
     */
    @Description("物流应收查询")
    public IPage searchAR() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", "物流报价单");
        header.addLeftMenu("FrmLogisticsFeeDetail", "运费明细查询");
        header.setPageTitle("物流应收");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail.searchAR")) {
            VuiForm search = new VuiForm(page.getContent());
            DataRow dataIn = new DataRow();
            // 首次预设值，方便直接执行查询
            dataIn.setValue("dateFrom", new FastDate()).setValue("dateTo", new FastDate());
            search.action("FrmLogisticsFeeDetail.searchAR").buffer(buff).dataRow(dataIn).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_searchAR_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName("搜索客户", "CusCode_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取客户")));

            search.addBlock(formStyle.getDateRange("日期范围", "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrLogisticsFeeDetail.searchAR
                    .callLocal(this, search.dataRow());
            // A failed service result returns the page with only the message, with no grid and no
            // totals.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "总体积", "SumVolume_", 6);
            DoubleField col3 = new DoubleField(grid, "总运费", "SumOriAmount_", 6);
            DoubleField col4 = new DoubleField(grid, "客付金额", "Type0OriAmount_", 6);
            DoubleField col5 = new DoubleField(grid, "自付金额", "Type1OriAmount_", 6);
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("");
            // Both links pass only CusCode_. The first opens the order-level fee lines and the
            // second opens the item-level lines, and each detail page reads the dates from this
            // form's buffer.
            opera1.setValue("明细").createUrl((record, url) -> {
                url.setSite("FrmLogisticsFeeDetail.searchARDetail");
                url.putParam("CusCode_", record.getString("CusCode_"));
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("");
            opera2.setValue("商品明细").createUrl((record, url) -> {
                url.setSite("FrmLogisticsFeeDetail.searchARPartDetail");
                url.putParam("CusCode_", record.getString("CusCode_"));
            });
            if (getClient().isPhone()) {
                // 如果没有数据则显示无数据
                if (dataOut.eof()) {
                    new UINoData(page.getContent());
                }

                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);

            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("查询某一时间内应收取客户的运费");

            // Adds up the four per-customer aggregate columns, so each figure in the totals sheet
            // covers all customers in the result.
            double totalVolume = 0, totalOriAmount = 0, totalType0Amount = 0, totalType1Amount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalVolume += dataOut.getDouble("SumVolume_");
                totalOriAmount += dataOut.getDouble("SumOriAmount_");
                totalType0Amount += dataOut.getDouble("Type0OriAmount_");
                totalType1Amount += dataOut.getDouble("Type1OriAmount_");
            }

            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption("数据合计");
            new StrongItem(totalSheet).setName("体积合计").setValue(totalVolume);
            new StrongItem(totalSheet).setName("运费合计").setValue(totalOriAmount);
            new StrongItem(totalSheet).setName("客付合计").setValue(totalType0Amount);
            new StrongItem(totalSheet).setName("自付合计").setValue(totalType1Amount);
        }

        return page;
    }

    /**
     * Fee lines of one customer, opened from searchAR with CusCode_. The dates default to those
     * saved by searchAR, and lines come from the same search service as execute, with failures
     * shown as a page message.
     */
    @Description("应付明细查询")
    public IPage searchARDetail() {
        String cusCode = getRequest().getParameter("CusCode_");

        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", "物流报价单");
        header.addLeftMenu("FrmLogisticsFeeDetail", "运费明细查询");
        header.addLeftMenu("FrmLogisticsFeeDetail.searchAR", "物流应收");
        header.setPageTitle("物流应收明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail.searchARDetail");
             MemoryBuffer buffAr = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmLogisticsFeeDetail.searchAR")
        ) {

            UIFormHorizontal search = page.createSearch();
            search.setAction("FrmLogisticsFeeDetail.searchARDetail");
            DateField fdDateFrom = new DateField(search, "起始时间", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(),
                    buffAr.hasValue("dateFrom") ? buffAr.getFastDate("dateFrom") : new FastDate());
            DateField fdDateTo = new DateField(search, "截止时间", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(),
                    buffAr.hasValue("dateTo") ? buffAr.getFastDate("dateTo") : new FastDate());
            CodeNameField fdCusCode = new CodeNameField(search, "搜索客户", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            // The customer code comes from the link parameter and is preset before readAll, like
            // the carrier in searchAPDetail.
            search.current().setValue("CusCode_", cusCode);
            new StringField(search, "物流公司", "Logistics_").setDialog("showLogisticsDialog");
            new OptionField(search, "付费类型", "Type_")
                    .put("", "所有类型")
                    .put("0", "客付")
                    .put("1", "自付")
                    .put("2", "其他");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            ServiceSign svr = TradeServices.SvrLogisticsFeeDetail.search
                    .callLocal(this, search.current());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // When the result has a current row, its CusName fills CusCode__name, the name part of
            // the customer code-name field, so the field shows a name next to the code. With no
            // rows the name stays unset.
            if (dataOut.current() != null) {
                search.current().setValue("CusCode__name", dataOut.getValue("CusName"));
            }

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "单据日期", "TBDate_", 4);
            AbstractField col2 = new TBLinkField(grid, "销售单号", "TBNo_").setShortName("");
            StringField col3 = new StringField(grid, "物流公司", "Logistics_", 4);
            CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            StringField col5 = new StringField(grid, "省份", "Area1_", 5);
            StringField col6 = new StringField(grid, "城市", "Area2_", 5);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "体积", "Volume_", 4);
            DoubleField col9 = new DoubleField(grid, "运费", "OriAmount_", 4);
            RadioField col10 = new RadioField(grid, "类型", "Type_", 4);
            col10.add(LogisticsFeeEntity.TypeEnum.values());
            col10.setAlign("center");
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);

            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("查询某一时间内应收取客户的运费明细");

            // Rows with Type_ 0 go into the customer-paid total, and every other Type_, including
            // 2, goes into the second total. For example, fees of 10 (type 0), 5 (type 1) and 3
            // (type 2) give a total of 18, split as 10 and 8.
            double totalOriAmount = 0, totalVolume = 0, totalType0Amount = 0, totalType1Amount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalOriAmount += dataOut.getDouble("OriAmount_");
                totalVolume += dataOut.getDouble("Volume_");
                if ("0".equals(dataOut.getString("Type_")))
                    totalType0Amount += dataOut.getDouble("OriAmount_");
                else
                    totalType1Amount += dataOut.getDouble("OriAmount_");
            }
            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption("数据合计");
            new StrongItem(totalSheet).setName("总运费").setValue(totalOriAmount);
            new StrongItem(totalSheet).setName("总体积").setValue(totalVolume);
            new StrongItem(totalSheet).setName("客付合计").setValue(totalType0Amount);
            new StrongItem(totalSheet).setName("自付合计").setValue(totalType1Amount);

            return page;
        }
    }

    /**
     * Item-level freight lines of one customer, from the searchPartDetail service. CusCode_ is
     * required, and the customer field is read-only, so the page stays on the customer chosen in
     * searchAR. The dates default to those that searchAR saved.
     */
    @Description("应收商品明细查询")
    public IPage searchARPartDetail() throws CusNotFindException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", "物流报价单");
        header.addLeftMenu("FrmLogisticsFeeDetail", "运费明细查询");
        header.addLeftMenu("FrmLogisticsFeeDetail.searchAR", "物流应收");
        header.setPageTitle("物流应收商品明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmLogisticsFeeDetail.searchARPartDetail");
             MemoryBuffer buffAr = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmLogisticsFeeDetail.searchAR")
        ) {
            String cusCode = getRequest().getParameter("CusCode_");
            // Without a customer code the page returns with only a message, before any search form
            // or service call.
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("客户代码不允许为空");
                return jspPage;
            }
            // Unlike the other detail pages, the search form here is bound to this page's own
            // buffer and given the id search. That id is registered with setSearchWaitingId.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setAction("FrmLogisticsFeeDetail.searchARPartDetail");
            DateField fdDateFrom = new DateField(search, "起始时间", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(),
                    buffAr.hasValue("dateFrom") ? buffAr.getFastDate("dateFrom") : new FastDate());
            DateField fdDateTo = new DateField(search, "截止时间", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(),
                    buffAr.hasValue("dateTo") ? buffAr.getFastDate("dateTo") : new FastDate());
            new CodeNameField(search, "付款客户", "CusCode_")
                    .setNameField("CusName_")
                    .setReadonly(true);
            search.current().setValue("CusCode_", cusCode);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = TradeServices.SvrLogisticsFeeDetail.searchPartDetail
                    .callLocal(this, search.current());
            if (svr.isFail()) {
                // The failure text here comes from svr.message(), while the other pages read
                // svr.dataOut().message().
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The customer name is read from the head of the result, not from a row, and is only
            // set when the result has a current row.
            if (dataOut.current() != null) {
                search.current().setValue("CusName_", dataOut.head().getValue("CusName_"));
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "单据日期", "TBDate_", 6);
            TBLinkField col2 = new TBLinkField(grid, "销售单号", "TBNo_", "It_");
            col2.setShortName("");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col6 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col7 = new DoubleField(grid, "体积", "Volume_", 4);
            DoubleField col8 = new DoubleField(grid, "运费", "Freight_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // The totals sheet is added only when rows exist, so an empty result shows no totals
            // at all.
            if (dataOut.size() > 0) {
                double totalOriAmount = 0, totalVolume = 0,
                        totalType0Amount = 0, totalType1Amount = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriAmount += dataOut.getDouble("Freight_");
                    // Volume_ is multiplied by Num_ before summing, while Freight_ is added as it
                    // is. For example, Volume_ 0.2 with Num_ 5 adds 1.0 to the volume, and
                    // Freight_ 8 adds 8 to the fee. Type_ 0 again goes to customer-paid and all
                    // other codes go to the second total.
                    totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
                    if ("0".equals(dataOut.getString("Type_")))
                        totalType0Amount += dataOut.getDouble("Freight_");
                    else
                        totalType1Amount += dataOut.getDouble("Freight_");
                }

                UISheetLine totalSheet = new UISheetLine(toolbar);
                totalSheet.setCaption("数据合计");
                new StrongItem(totalSheet).setName("总运费").setValue(totalOriAmount);
                new StrongItem(totalSheet).setName("总体积").setValue(totalVolume);
                new StrongItem(totalSheet).setName("客付合计").setValue(totalType0Amount);
                new StrongItem(totalSheet).setName("自付合计").setValue(totalType1Amount);
            }

            // 显示缓存中的提示信息后清空
            String msg = jspPage.getValue(buff, "msg");
            // The message is read from this page's own buffer key, shown once, and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Wraps a value in single quotes after doubling each backslash and each single quote. For
     * example, O'B becomes 'O''B'. updateType uses it to build the quoted order list it sends to
     * the service.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Passes the function id to the base class's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
