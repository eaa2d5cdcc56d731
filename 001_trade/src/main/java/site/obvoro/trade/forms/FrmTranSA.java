/*
 * Lets a supplier-side user register shipment requests against a downstream customer's purchase
 * orders, and list, edit, import, export and print those requests. Nearly every action first
 * resolves the downstream company through getCusCorpNo. It then calls SvrTranSA or TAppTranDA
 * remotely with a RemoteToken for that company, and shows the result either as a phone chunk or as
 * a desktop grid. Per-user MemoryBuffer slots carry state between requests: "FrmTranSA" passes a
 * one-time "msg" from appendHead to execute, and "FrmTranSA.modify" holds the tbNo that saveData,
 * deleteBody, copyDAToSA and copyItem read back. Editing actions download the whole document,
 * change it locally and send the full head plus body back through SvrTranSA.modify.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.write.WriteException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.SADefaultCusCorpNo;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelFile;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registered as a web form under the TPur module and open to the users permission. Prototype scope
 * makes the container build a new instance each time the bean is fetched, so request-bound
 * accessors such as getRequest are not shared between callers.
 */
@Webform(module = "TPur", name = "出货申请", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Description("(该功能暂对部分客户开放)")
@Component
@Scope("prototype")
@LastModified(name = "陈明", date = "2023-11-27")
public class FrmTranSA extends CustomForm {
    /**
     * Builds the list page. It fills a search form, calls SvrTranSA.search on the downstream's
     * side with the supplier's corp number added, then draws one entry per document. Each entry
     * links to modify. The toolbar gets links to switch the downstream, view progress and export
     * every detail line.
     */
    @Override
    public IPage execute() throws Exception {
        // The footer's "增加" button posts to appendHead, which creates a new document head and then
        // opens modify.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("出货申请");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmTranSA.appendHead");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 指示区
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择下游的采购订单登记出货申请。");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName("切换下游").setSite("FrmTranSA.changeCus");

        // showInUP is false only when the report option equals upHide. In that case the
        // total-amount column is kept at zero width further down, so users without price rights do
        // not see amounts.
        boolean showInUP;
        ReportOptions report = new ReportOptions(this);
        showInUP = report.getShowInUP() != TUserUPControl.upHide;

        // This per-user "FrmTranSA" slot is the same one appendHead writes its failure "msg" into,
        // so that message can be shown and cleared at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            String cusCorpNo = getCusCorpNo();
            String cusName = OurInfoList.getShortName(cusCorpNo);

            // Default filters: from the first day of the current month through today, with Status_
            // at "-2". These apply until the form reads submitted or buffered values.
            DataRow dataRow = new DataRow();
            dataRow.setValue("cusName", cusName);
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2"); // 全单据状态

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmTranSA").strict(false);

            var style = search.defaultStyle();
            // On phones the purchase-order filter starts hidden. On desktops it is user-selectable
            // and a separate "_pc" template id is used, so each client keeps its own saved layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // The downstream name is read-only and only informative. It is also written into the
            // buffer so the buffered copy matches the downstream resolved for this request.
            search.addBlock(style.getString("下游简称", "cusName").readonly(true)).display(0);
            search.buffer().setValue("cusName", cusName);
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString("采购订单", "PurNo_")).display(display);

            // The saved layout is loaded before readAll, so request values and the "submit" flag
            // are applied on top of the configured form.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // SupCorpNo_ is set before copyValues, so a same-named value coming from the search
            // row would replace it.
            DataRow headIn = new DataRow();
            headIn.setValue("SupCorpNo_", getCorpNo());
            headIn.copyValues(search.dataRow());

            // The RemoteToken targets cusCorpNo, so the search runs against the downstream
            // company's data. On failure the page returns with only the message and no list or
            // toolbar links.
            ServiceSign svr = TradeServices.SvrTranSA.search.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var cs = new SsrChunkStyleCommon();

                var b0 = new VuiBlock310101(chunk);
                b0.slot0(chunkStyle.getIt());
                // The link supplier reads TBNo_ from dataOut's current record when the chunk
                // renders, so each entry points at its own document in modify.
                b0.slot1(cs.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmTranSA.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var b1 = new VuiBlock3201(chunk);
                b1.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                b1.slot1(chunkStyle.getString2("下游简称", "CorpName_"));
                b1.slot2(chunkStyle.getNumber("总金额", "TOriAmount_"));

                var b2 = new VuiBlock2201(chunk);
                b2.slot0(chunkStyle.getString2("印数", "PrintTimes_"));
                b2.slot1(chunkStyle.getString2("管理编号", "ManageNo_"));
                b2.ratio(1, 2);

                var b3 = new VuiBlock1101(chunk);
                b3.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                var col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
                // The desktop counterpart of the phone link: each row's TBNo_ becomes the tbNo
                // parameter of FrmTranSA.modify.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranSA.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new DateField(grid, "单据日期", "TBDate_");
                new StringField(grid, "下游简称", "CorpName_", 6);
                var col4 = new DoubleField(grid, "总金额", "TOriAmount_", 3);
                // A width of zero hides the total-amount column without removing it from the grid.
                if (!showInUP)
                    col4.setWidth(0);

                new StringField(grid, "管理编号", "ManageNo_", 4);
                new StringField(grid, "印数", "PrintTimes_", 3);
                new StringField(grid, "备注", "Remark_", 6);
            }

            // Added to the same section as "切换下游", so both links sit in one toolbar group.
            section1.addUrl().setSite("FrmTranSA.searchProcess").setName("进度查询");

            var section2 = new UISheetUrl(toolbar);
            var url = section2.addUrl();
            url.setName("导出所有出货申请明细").setSite("FrmTranSA.exportList").setTarget("_blank");
            // 此处调用远程服务导出数据
            url.putParam("service", "SvrTranSA.exportList");
            // svr.dataIn() is the exact input sent to the search, including SupCorpNo_ and every
            // filter. Storing it lets exportList repeat the same query without a form.
            url.putParam("exportKey", getExportKey(svr.dataIn()));

            // One-time message: appendHead leaves it after a failed create. It is shown once and
            // then blanked so it does not come back on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Restores the search input stored under exportKey and calls SvrTranSA.exportList for the same
     * downstream. It writes the rows through the "FrmTranSA.exportList" Excel template and
     * redirects the browser to the stored file. Any service failure is thrown as WorkingException.
     */
    public IPage exportList() throws WorkingException, WriteException, IOException, AccreditException, DataQueryException {
        String exportKey = getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = new ServiceSign("SvrTranSA.exportList").callRemote(new RemoteToken(this, getCusCorpNo()), dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
        ExportExcelFile export = new ExportExcelFile(this, "FrmTranSA.exportList");
        export.getTemplate().setDataSet(dataOut);
        String object = export.write();
        // The download address is built with an expiry five minutes after now, so the redirect
        // link works only briefly.
        String ossUrl = ExportExcelFile.buildUrl(object, new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());
        return new RedirectPage(this, ossUrl);
    }

    /**
     * Saves a service input as JSON in the user's ExportKey buffer and returns the key to put into
     * links. The key is the current time in milliseconds written as a string, so each call
     * normally gets a new slot and earlier links keep their own data.
     */
    private String getExportKey(DataSet dataIn) {
        String tmp = "" + System.currentTimeMillis();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), tmp)) {
            buff.setValue("data", dataIn.json());
        }
        return tmp;
    }

    /**
     * Builds the progress page for downstream purchase-order lines. It checks the link card for
     * part-upload, reads the filters, calls SvrTranSA.searchProcess, adds a combined description
     * field to every row, and renders a chunk or a grid. An export link that replays the same
     * input is added at the end.
     */
    public IPage searchProcess() throws WorkingException, ServiceExecuteException, DataQueryException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        {
            var header = jspPage.getHeader();
            header.addLeftMenu("FrmTranSA", "出货申请");
            header.setPageTitle("进度查询");
        }

        var toolbar = jspPage.getToolBar(this);

        // 指示区
        var section = new UISheetHelp(toolbar);
        section.addLine("查询下游采购单进度");

        // This buffer is not opened in a try-with-resources. The finally block at the end closes
        // it on every path, including the early returns.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranSA.searchProcess");

        try {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            String cusCorpNo = getCusCorpNo();
            String cusName = OurInfoList.getShortName(cusCorpNo);

            // 检查是否开启部分件先传服务
            ServiceSign linkCard = AdminServices.ApiLinkCard.getLinkCard.callRemote(new CenterToken(this),
                    DataRow.of("SupCorpNo_", getCorpNo(), "CusCorpNo_", cusCorpNo));
            if (linkCard.isFail(jspPage::setMessage))
                return jspPage;
            // partUpload stays false when the link card returns no rows. Only a row with
            // PartUpload_ set turns the description into a link to the part accessory page.
            boolean partUpload = false;
            if (linkCard.dataOut().size() > 0) {
                partUpload = linkCard.dataOut().getBoolean("PartUpload_");
            }

            var dataRow = new DataRow();
            dataRow.setValue("cusName", cusName);
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            // The progress search starts at Finish_ "0", which the option map below labels as
            // unfinished.
            dataRow.setValue("Finish_", "0");

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("FrmTranSA.searchProcess");
            search.templateId(FrmTranSA.class.getSimpleName() + "searchProcess_search");

            var style = search.defaultStyle();
            search.addBlock(style.getString("下游简称", "cusName").readonly(true)).display(0);
            search.buffer().setValue("cusName", cusName);

            var startDate = search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            startDate.display(0);

            var endDate = search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            endDate.display(0);

            search.addBlock(style.getString("商品搜索", "SearchText_").autofocus(true));
            search.addBlock(style.getString("品名查询", "Desc_"));
            search.addBlock(style.getString("规格查询", "Spec_"));

            search.addBlock(style.getString("采购单号", "TBNo_"));

            // Option codes: empty means all states, "0" unfinished, "1" finished, "2" closed. The
            // grid and chunk below list their labels in the same 0, 1, 2 order.
            search.addBlock(style.getString("是否完成", "Finish_")
                    .toMap("", "全部状态")
                    .toMap("0", "未完成")
                    .toMap("1", "已完成")
                    .toMap("2", "已结案"));

            search.addBlock(style.getSubmitButton());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Here SupCorpNo_ is set after copying the search row, so the supplier's own corp
            // number always wins over any submitted value.
            var dataIn = new DataRow();
            dataIn.copyValues(search.dataRow());
            dataIn.setValue("SupCorpNo_", getCorpNo());

            ServiceSign svr = TradeServices.SvrTranSA.searchProcess.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            var dataOut = svr.dataOut();
            // Combines description and specification for display. For example, Desc_ "Bolt" with
            // Spec_ "M6" becomes "Bolt,M6", and an empty Spec_ leaves just "Bolt".
            dataOut.forEach(item -> {
                String descSpec = item.getString("Desc_");
                if (!"".equals(item.getString("Spec_"))) {
                    descSpec += "," + item.getString("Spec_");
                }
                item.setValue("descSpec", descSpec);
            });

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                var b0 = new VuiBlock310101(chunk);
                b0.slot0(chunkStyle.getIt());
                var b1 = chunkStyle.getString2("", "descSpec");
                // When part upload is on, the description opens FrmSearchCusDA.partAccessory, and
                // lastUrl tells that page to return here.
                if (partUpload) {
                    b1.url(() -> {
                        var url = new UrlRecord();
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", dataOut.getString("PartCode_"));
                        url.putParam("descSpec", dataOut.getString("descSpec"));
                        url.putParam("lastUrl", "FrmTranSA.searchProcess");
                        return url.getUrl();
                    });
                }
                b0.slot1(b1);

                var b1_1 = new VuiBlock3201(chunk);
                b1_1.slot0(chunkStyle.getString2("采序", "It_"));
                b1_1.slot1(chunkStyle.getString2("单位", "Unit_"));
                b1_1.slot2(chunkStyle.getNumber("订单数量", "Num_"));

                var b2 = new VuiBlock3201(chunk);
                b2.slot0(chunkStyle.getNumber("欠货数量", "NotFNum"));
                b2.slot1(chunkStyle.getNumber("已出数量", "SAOutNum"));
                b2.slot2(chunkStyle.getNumber("未出数量", "SANotFNum"));

                var b3 = new VuiBlock2201(chunk);
                // The labels follow the 0, 1, 2 order of Finish_, so a value of 2 shows as 已结案.
                List<String> list = new ArrayList<>();
                list.add("未完成");
                list.add("已完成");
                list.add("已结案");
                b3.slot0(chunkStyle.getNumber("结案状态", "Finish_").toList(list));
                b3.slot1(chunkStyle.getString2("采购单号", "TBNo_"));
                b3.ratio(1, 2);
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                new StringField(grid, "采购单号", "TBNo_", 6);
                new StringField(grid, "采序", "It_", 3);
                new StringField(grid, "料品编号", "PartCode_", 6);
                var col3 = new StringField(grid, "品名规格", "descSpec", 12);
                if (partUpload) {
                    col3.createUrl((record, url) -> {
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", record.getString("PartCode_"));
                        url.putParam("descSpec", dataOut.getString("descSpec"));
                        url.putParam("lastUrl", "FrmTranSA.searchProcess");
                    });
                }
                new StringField(grid, "单位", "Unit_", 3);
                new DoubleField(grid, "订单数量", "Num_");
                new DoubleField(grid, "欠货数量", "NotFNum");
                new DoubleField(grid, "已出数量", "SAOutNum");
                new DoubleField(grid, "未出数量", "SANotFNum");

                // The radio column shows the same three states in the same order as the phone
                // list.
                var col9 = new RadioField(grid, "结案状态", "Finish_", 5);
                col9.add("未完成", "已完成", "已结案");

                // The second line of each row holds the remark under a blank first cell. With N
                // fields on the master line the remark spans N-1 cells, so the blank cell plus the
                // remark fill the same width as the row above.
                var line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");

                // The remark line is drawn only when the row's Remark_ is not empty, which avoids
                // blank second lines.
                grid.setBeforeOutput(line ->
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")))
                );
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            var section3 = new UISheetUrl(toolbar);
            // The export link carries the searchProcess service id and a key to the exact input
            // just sent, so exportProcess can repeat this query.
            section3.addUrl().setName("导出到Excel").setSite("FrmTranSA.exportProcess")
                    .putParam("service", svr.sign().id())
                    .putParam("exportKey", getExportKey(svr.dataIn()));
        } finally {
            buff.close();
        }
        return jspPage;
    }

    // 该方法只为excel导出时用
    public IPage exportProcess() throws WorkingException, WriteException, IOException, AccreditException, DataQueryException {
        String exportKey = getRequest().getParameter("exportKey");
        String cusCorpNo = getCusCorpNo();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("SupCorpNo_", getCorpNo());
        // The stored JSON is the input searchProcess sent, which already includes SupCorpNo_ and
        // the filters. setJson therefore rebuilds the full request.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = TradeServices.SvrTranSA.searchProcess.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
        ExportExcelFile export = new ExportExcelFile(this, "FrmTranSA.exportProcess");
        export.getTemplate().setDataSet(dataOut);
        String object = export.write();
        String ossUrl = ExportExcelFile.buildUrl(object, new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());
        return new RedirectPage(this, ossUrl);
    }

    // 增加单头资料
    public IPage appendHead() throws DataQueryException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA")) {
            // 增加单头资料，如果成功显示单身窗口，否则返回主窗口并告知错误原因
            String cusCorpNo = getCusCorpNo();
            ServiceSign svr = TradeServices.SvrTranSA.append.callRemote(new RemoteToken(this, cusCorpNo),
                    DataRow.of("SupCorpNo_", getCorpNo()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranSA");
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, String.format("FrmTranSA.modify?tbNo=%s", tbNo));
            }
        }
    }

    // 修改出货申请单
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", "出货申请");

        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");

        // A failure to resolve the downstream ends the request here with the message only.
        String cusCorpNo;
        try {
            cusCorpNo = getCusCorpNo();
        } catch (DataQueryException e) {
            return jspPage.setMessage(e.getMessage());
        }

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify");
        try {
            // tbNo comes through the "FrmTranSA.modify" buffer, which saveData, deleteBody,
            // copyDAToSA and copyItem read later. Without it nothing can be loaded, so the page
            // stops with a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的出货申请单单号！");
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            initHeadFields(search, showInUP);

            // "保存" is a plain button that posts the grid through saveTran to saveData. The other
            // three submit the form with status data "1", "-1" or "0", and "作废" asks for
            // confirmation in cancelAlter first.
            var bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranSA.saveData',this)");
            var bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            var bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            var bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            // This first download only makes sure the document exists before any status change is
            // applied. The page itself is drawn from the second download below.
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
            if (svr1.isFail(jspPage::setMessage))
                return jspPage;

            DataSet dataOut = svr1.dataOut();
            {
                // 按钮保存
                var submit = search.readAll();
                if (submit != null) {
                    // The clicked button's data is the new status, so "生效" sends 1, "作废" -1 and
                    // "撤销" 0. The result message names the button that was clicked.
                    int updateStatus = Integer.parseInt(submit.getData());
                    ServiceSign svr3 = TradeServices.SvrTranSA.update_status.callRemote(
                            new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo, "Status_", updateStatus));
                    if (svr3.isFail())
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr3.message()));
                    else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // Downloading again after a possible status change makes the page show what the
            // service stored, not the local copy patched above.
            ServiceSign svr4 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
            if (svr4.isFail(jspPage::setMessage))
                return jspPage;
            dataOut = svr4.dataOut();
            search.setRecord(dataOut.head());

            // The status read here drives the title, the buttons, the grid's editability, the
            // print link and the import button.
            int status = dataOut.head().getInt("Status_");

            // page_main receives the status so the script can lock or unlock the page. initTran
            // gets the user's auto-save interval from TranAutoSave.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);

                html.println("trPosition();");
                // 自动保存
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Status 0 keeps save, confirm and void and drops revoke. Status 1 keeps only revoke.
            // Status -1 keeps no status button.
            if (status == 0) {
                header.setPageTitle("修改出货申请单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看出货申请单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            {
                // 单身
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("deleteBody");
                acform.setAction("FrmTranSA.deleteBody");
                var grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");

                // The very large page size keeps every detail line on one page, so the editing
                // scripts and totals cover the whole document.
                grid.getPages().setPageSize(10000); // 设置每页最大记录数
                initBodyFields(grid, status, showInUP);
            }
            var footer = jspPage.getFooter();
            var toolbar = jspPage.getToolBar(this);

            // 指示区
            var section = new UISheetHelp(toolbar);
            section.addLine("维护出货申请单的内容，选择下游采购订单导入");

            var section1 = new UISheetUrl(toolbar);
            // Printing is offered only for confirmed documents. The link carries the download
            // service id, a key to its stored input and the report class for sendPrint.
            if (status == 1) {
                var url = section1.addUrl();
                url.setName("打印出货申请").setSite("FrmTranSA.sendPrint");
                url.putParam("service", svr4.sign().id()).putParam("key", getExportKey(svr4.dataIn())).putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status)).putParam("printClassName", "TRptTranSA");
            }
            {
                // 合计数量与金额
                if (dataOut.size() > 0) {
                    var section2 = new UISheetLine(toolbar);
                    section2.setCaption("数据合计");

                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "OriAmount_");
                    sum.run();

                    new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                    if (showInUP)
                        new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
                }
            }

            // Importing purchase-order lines is offered only while the document is still a draft.
            if (status == 0)
                footer.addButton("导入采购单", "FrmTranSA.impFromDA");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // A draft is recorded in the shopping list with its line count. Any other status
            // removes it from the list, so only editable documents stay there.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.SA, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.SA, tbNo);
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    // 保存单据
    public Object saveData() throws IOException, DataQueryException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val); // 前端编辑后的全部数据

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            // 根据 val 修改单据，以 It_ 定位单身
            String tbNo = buff.getString("tbNo"); // 单号
            // Without the buffered number from modify there is no document to update, so the
            // request ends with an error message.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            String cusCorpNo = getCusCorpNo();
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Head fields posted by the page replace the downloaded head values of the same name
            // before the body is merged.
            dataOut.head().copyValues(dataSet.head());
            {
                // 将前端更改的内容更新到 dataOut 中
                FieldDefs defs = new FieldDefs();
                for (String code : Arrays.asList("Num_", "Remark_"))
                    defs.add(code);
                dataSet.first();
                while (dataSet.fetch()) {
                    // 确定修改目标
                    if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                        rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                    dataOut.copyRecord(dataSet.current(), defs);
                    // 重新计算
                    dataOut.setValue("OriAmount_", dataOut.getBoolean("IsFree_") ? 0 :
                            dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"));
                }
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            ServiceSign svr = TradeServices.SvrTranSA.modify.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else
                rm.setMessage(svr.message());
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes the body lines whose It_ values are posted as "it" parameters. It removes them from
     * the downloaded document, recomputes the head total and sends the whole document to
     * SvrTranSA.modify. The JSON result always has result true, so only the message tells success
     * from failure.
     */
    public IPage deleteBody() throws IOException, DataQueryException {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            String cusCorpNo = getCusCorpNo();
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsSA = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            // When no "it" values are posted, nothing is removed and the unchanged document is
            // still saved.
            if (its != null) {
                for (String it : its) {
                    if (dsSA.locate("It_", it))
                        dsSA.delete(); // 从本地数据集中删除，再整单提交修改
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsSA.head());
            dataIn.appendDataSet(dsSA);

            // The head total is summed from the remaining lines. For example, lines with
            // OriAmount_ 10 and 6 give TOriAmount_ 16.
            double toriAmount = 0;
            dsSA.first();
            while (dsSA.fetch()) {
                toriAmount += dsSA.getDouble("OriAmount_");
            }
            dataIn.head().setValue("TOriAmount_", toriAmount);

            ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 修改单身
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", "出货申请单");
        header.addLeftMenu("FrmTranSA.modify", "修改出货申请单");
        header.setPageTitle("修改出货申请单单身");

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modifyBody")) {
                String tbNo = jspPage.getValue(buff, "tbNo"); // 单号
                String it = jspPage.getValue(buff, "it"); // 单身序号
                // 设置权限
                boolean showInUP;
                ReportOptions report = new ReportOptions(this);
                showInUP = report.getShowInUP() != TUserUPControl.upHide;
                // 工作区
                UIFormVertical search = new UIFormVertical(jspPage.getContent());
                search.setId("search");
                search.setAction("FrmTranSA.modifyBody");
                String cusCorpNo = getCusCorpNo();
                ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                        new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataOut = svr1.dataOut();
                // 结尾的按钮
                UIFooter footer = jspPage.getFooter();
                // The save button is added only while the document head is a draft.
                if (dataOut.head().getInt("Status_") == 0)
                    footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
                if (!dataOut.locate("It_", it)) {
                    jspPage.setMessage(String.format("没能找到it=%s的单身数据", it));
                    return jspPage;
                } else {
                    // The head status is copied onto the line so the form record carries it to
                    // page_main and the script can lock the form.
                    dataOut.setValue("Status_", dataOut.head().getString("Status_"));
                }
                DataRow record = dataOut.current();
                search.setRecord(record);
                jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");
                jspPage.addScriptCode(html -> html.print("page_main(%s);", record.getInt("Status_")));

                // 料品编号
                new StringField(search, "商品编号", "PartCode_").setReadonly(true);

                // 品名规格
                var col2 = new StringField(search, "品名规格", "Desc_", 12);
                // Shows description and specification joined by a full-width comma, or the
                // description alone when Spec_ is empty.
                col2.setShortName("").setReadonly(true).createText((rs, html) -> {
                    String desc = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec))
                        desc = desc + "，" + spec;
                    html.println(desc);
                });

                // 单位
                new StringField(search, "单位", "Unit_").setReadonly(true);

                // 数量
                new DoubleField(search, "数量", "Num_").setReadonly(dataOut.head().getInt("Status_") != 0)
                        .setOninput("Num_oninput()");

                // 标准价、折数、单价、金额
                if (showInUP) {
                    new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
                    new DoubleField(search, "折数", "Discount_").setReadonly(true);
                    new DoubleField(search, "单价", "OriUP_").setReadonly(true);
                    new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
                }
                // 赠品数
                new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);

                // 是否赠品
                new BooleanField(search, "赠品", "IsFree_").setReadonly(true);

                // 备注
                new StringField(search, "备注", "Remark_");

                new StringField(search, "采购单号", "PurNo_").setReadonly(true);

                new StringField(search, "单序", "PurIt_").setReadonly(true);

                // readAll returns non-null only on submit. The form values then replace the
                // located line before the whole document is sent.
                if (search.readAll() != null) {
                    dataOut.copyRecord(search.current());
                    var dataIn2 = new DataSet();
                    dataIn2.head().copyValues(dataOut.head());
                    dataIn2.appendDataSet(dataOut);
                    ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(
                            new RemoteToken(this, cusCorpNo), dataIn2);
                    if (svr2.isFail())
                        jspPage.setMessage(svr2.message());
                    else {
                        jspPage.setMessage("保存成功!");
                        // After a successful save the line is located again in a fresh download,
                        // so the form shows the stored values. If the line is not found, the
                        // submitted values stay on screen.
                        ServiceSign svr3 = TradeServices.SvrTranSA.download.callRemote(
                                new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
                        if (svr3.isFail()) {
                            jspPage.setMessage(svr3.message());
                            return jspPage;
                        }
                        DataSet dataOut3 = svr3.dataOut();
                        if (dataOut3.locate("It_", it)) {
                            search.setRecord(dataOut3.current());
                        }
                    }
                }
            }
            UIToolbar toolbar = jspPage.getToolBar(this);

            // 指示区
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("维护出货申请单单身");
        } catch (DataQueryException e) {
            return jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    // 导入下游采购单界面
    public IPage impFromDA() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", "出货申请单");
        header.addLeftMenu("FrmTranSA.modify", "修改出货申请单");
        header.setPageTitle("从采购订单导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.SA.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 指示区
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从采购订单导入");

        // 设置权限
        boolean showInUP;
        ReportOptions report = new ReportOptions(this);
        showInUP = report.getShowInUP() != TUserUPControl.upHide;
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.impFromDA")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("FrmTranSA.impFromDA");

                String cusCorpNo = getCusCorpNo();
                String cusName = OurInfoList.getShortName(cusCorpNo);
                var fdSupName = new StringField(search, "下游简称", "CusName").setReadonly(true);
                // The downstream name is set both on the form and in the buffer, so a buffered
                // older name does not replace it.
                search.current().setValue(fdSupName.getField(), cusName);
                buff.setValue(fdSupName.getField(), cusName);

                var fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

                var fdDateTo = new DateField(search, "单号截止", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

                var fdTBNo_DA = new StringField(search, "采购单号", "TBNo_");
                search.current().setValue(fdTBNo_DA.getField(), "DA*");

                var fdSearchText = new StringField(search, "商品搜索", "SearchText_");
                fdSearchText.setAutofocus(true);

                new StringField(search, "管理编号", "ManageNo_");
                var fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
                search.current().setValue(fdMaxRecord.getField(), 500);

                new ButtonField(search.getButtons(), "查询", "submit", "search");

                search.readAll();
                var head = new DataRow();
                head.copyValues(search.current());
                // SupCode_ comes from MySupCorpInfo for this downstream and the supplier's own
                // company, and IsReturn_ is always true for this search. The same two values are
                // sent again when copyDAToSA looks up single lines.
                head.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo()));
                head.setValue("IsReturn_", true);

                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callRemote(
                        new RemoteToken(this, cusCorpNo), head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 多选框
                var select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                select.setField("selectField");
                // Each checkbox value joins purchase number, line number and part code with
                // backquotes, for example "A1`3`P7". copyDAToSA splits the values on that
                // character.
                select.createText((record, html) -> {
                    html.print(
                            "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"),
                            record.getInt("It_"),
                            record.getString("PartCode_")
                    );
                });
                // 采购单号、采购单序
                var col1 = new StringField(grid, "采购单号", "TBNo_", 6);
                var col2 = new StringField(grid, "单序", "It_", 3);
                col2.setAlign("center");
                // 料品编号
                var col12 = new StringField(grid, "料品编号", "PartCode_", 6);
                // 品名规格
                var col3 = new StringField(grid, "品名规格", "PartCode_", 12);
                col3.setShortName("").createText((record, html) -> {
                    if (!"".equals(record.getString("Spec_")))
                        html.print(record.getString("Desc_") + "," + record.getString("Spec_"));
                    else
                        html.print(record.getString("Desc_"));
                });
                // 管理编号
                var col13 = new StringField(grid, "管理编号", "ManageNo_", 6);
                // 欠货数量
                var col6 = new DoubleField(grid, "采购数量", "NotFNum");
                // 赠品数量
                var col7 = new DoubleField(grid, "赠品数量", "SpareNum_");
                // 单价、金额
                var col10 = new DoubleField(grid, "单价", "OriUP_");
                var col11 = new DoubleField(grid, "金额", "OriAmount_");
                // Without price rights the unit price and amount columns are kept at zero width.
                if (!showInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }
                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 12);
                // Unlike the other grids here, the remark cell spans the full master-line field
                // count rather than one less.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // On phones each row is rebuilt as five lines that pair related fields. On
                // desktops the remark line is shown only when Remark_ is not empty.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col12, col13).setTable(true);
                } else
                    grid.setBeforeOutput(line6 -> line6.setVisible(!"".equals(line6.dataSet().getString("Remark_"))));
                jspPage.add("grid", grid);
            }
        } catch (DataQueryException e) {
            return jspPage.setMessage(e.getMessage());
        }
        return jspPage;

    }

    /**
     * Adds checked purchase-order lines to the document named in the "FrmTranSA.modify" buffer.
     * For each "tbNo`it`partCode" value it fetches the source line and copies it into the
     * document, updating a line with the same part and source when one exists. The whole document
     * is then sent to SvrTranSA.modify. Results are written as JSON with "msg", and on success
     * also "num" and a rebuilt "menu".
     */
    public void copyDAToSA() throws IOException, DataQueryException, DataValidateException {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            String tbNo = buff.getString("tbNo"); // 单号
            String cusCorpNo = getCusCorpNo();
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("msg", svr1.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            DataSet dsSA = svr1.dataOut();
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // Each value must hold three backquote-separated parts. A value with fewer parts
            // throws ArrayIndexOutOfBoundsException when it is split.
            for (String item : products) {
                String tbNoDA = item.split("`")[0];
                String tbNoDA_it = item.split("`")[1];
                String partCode = item.split("`")[2];
                DataRow head = new DataRow();
                head.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo()));
                head.setValue("TBNo_", tbNoDA);
                head.setValue("It_", tbNoDA_it);
                head.setValue("PartCode_", partCode);
                head.setValue("IsReturn_", true);
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callRemote(
                        new RemoteToken(this, cusCorpNo), head);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                var dataSource = svr.dataOut();
                // 来源字段与目标字段
                String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "GoodUP_",
                        "Discount_", "OriUP_", "SpareNum_", "NotFNum", "Remark_"};
                String[] targetFields = new String[]{"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "GoodUP_",
                        "Discount_", "OriUP_", "SpareNum_", "Num_", "Remark_"};
                // A line with the same part, purchase number and purchase line number is
                // overwritten in place, so importing the same source twice does not add a second
                // line.
                if (!dsSA.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                    dsSA.append();
                }
                // A source line that is no longer found aborts the whole request before modify is
                // called, so none of the lines prepared in this loop are saved.
                if (dataSource.eof()) {
                    map.put("msg", String.format("找不到单据 %s 的数据", tbNoDA));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 复制内容
                dsSA.copyRecord(dataSource.current(), sourceFields, targetFields);
                // 序号
                dsSA.setValue("It_", dsSA.recNo());
                dsSA.setValue("TBNo_", tbNo);
                // A source line with any gift quantity is marked free. Its amount is then 0;
                // otherwise it is Num_ times OriUP_.
                dsSA.setValue("IsFree_", dsSA.getDouble("SpareNum_") > 0);
                // 计算金额
                dsSA.setValue("OriAmount_", dsSA.getBoolean("IsFree_") ? 0 :
                        dsSA.getDouble("Num_") * dsSA.getDouble("OriUP_"));
                // Num1_ is the quantity divided by Rate1_, for example 12 / 6 = 2. A zero rate
                // stores 0 instead of dividing by zero, which would give an infinite or NaN value.
                if (dsSA.getDouble("Rate1_") != 0)
                    dsSA.setValue("Num1_", dsSA.getDouble("Num_") / dsSA.getDouble("Rate1_"));
                else
                    dsSA.setValue("Num1_", 0);
                dsSA.setValue("Final_", false);
                dsSA.setValue("IsReturn_", false);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsSA.head());
            while (dsSA.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dsSA.current());
            }
            ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
            if (svr2.isFail()) {
                map.put("msg", svr2.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // The shopping record gets the new line count, and the rebuilt menu bar is returned so
            // the page can refresh its counters.
            Application.getBean(this, ShoppingImpl.class).write(TBType.SA, tbNo, dsSA.size());
            map.put("msg", "添加成功！");
            map.put("num", dsSA.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
        }
        getResponse().getWriter().print(new Gson().toJson(map));
    }

    // 复制单身为赠品
    public IPage copyItem() throws IOException, DataQueryException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            String tbNo = buff.getString("tbNo"); // 单号
            String it = getRequest().getParameter("it");
            String cusCorpNo = getCusCorpNo();
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranSA.modify");
            }
            DataSet dsSA = svr1.dataOut();
            if (!dsSA.locate("It_", it)) {
                buff.setValue("msg", "没有找到对应的");
                return new RedirectPage(this, "FrmTranSA.modify");
            }
            String partCode = dsSA.getString("PartCode_");
            // 检查相同商品编号是否已存在赠品
            if (dsSA.locate("PartCode_;IsFree_", partCode, true)) {
                buff.setValue("msg", String.format("商品编号 %s 已存在赠品，复制失败", partCode));
                return new RedirectPage(this, "FrmTranSA.modify");
            }
            // 复制内容
            String[] sourceFields = {"CorpNo_", "TBNo_", "PartCode_", "Desc_", "Spec_", "Unit_", "GoodUP_",
                    "Discount_", "Num_", "SpareNum_", "OriUP_", "OriAmount_", "Remark_", "Final_",
                    "IsReturn_", "Rate1_", "Num1_", "PurNo_"};
            var item = new DataRow();
            item.copyValues(dsSA.current(), sourceFields);
            // The new line first gets It_ one past the current count, for example 4 in a
            // three-line document. The renumbering below then replaces it.
            item.setValue("It_", dsSA.size() + 1);
            item.setValue("SpareNum_", item.getDouble("Num_"));
            item.setValue("OriAmount_", 0);
            item.setValue("IsFree_", true);
            // 复制的是赠品，所以要追加在临时表的末尾，再重新排序号
            dsSA.append().copyRecord(item);
            // After sorting, It_ is reassigned 1 to n by position, so numbering stays continuous
            // whatever the insertion point.
            dsSA.setSort("PartCode_", "It");
            dsSA.first();
            while (dsSA.fetch()) {
                dsSA.setValue("It_", dsSA.recNo());
            }
            ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(new RemoteToken(this, cusCorpNo), dsSA);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else
                buff.setValue("msg", "复制成功！");
        }
        return new RedirectPage(this, "FrmTranSA.modify");
    }

    /**
     * Returns the downstream to work with. It uses the value saved in the SADefaultCusCorpNo
     * option, and if that is empty it asks SvrTranSA.getDefaultCusCorpNo locally, throwing
     * DataQueryException when that call fails.
     */
    public String getCusCorpNo() throws DataQueryException {
        // 取上一次选择的下游，若没有再取默认的下游
        String cusCorpNo = Application.getBean(SADefaultCusCorpNo.class).getValue(this);
        if ("".equals(cusCorpNo)) {
            ServiceSign svr = TradeServices.SvrTranSA.getDefaultCusCorpNo.callLocal(this);
            if (svr.isFail())
                throw new DataQueryException(svr.message());
            cusCorpNo = svr.dataOut().head().getString("CusCorpNo_");
        }
        return cusCorpNo;
    }

    // 选择下游
    public IPage changeCus() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", "出货申请");
        header.setPageTitle("选择下游");
        // 取得已连接客户清单
        DataSet dataSet = this.getCusInfo();
        dataSet.first();
        var ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");

        while (dataSet.fetch()) {
            String cusCorpNo = dataSet.getString("CusCode_");
            var block = new Block301(ui);
            block.getLeftIcon().setSrc(ImageConfig.BLOCK301_LEFT());
            String readme = "";
            // One query runs per downstream, filtered on corpNo_. Without a match the default icon
            // and the "(未设置)" text stay in place.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", cusCorpNo);
            mongo.open();
            if (!mongo.eof()) {
                String iconImage = mongo.getString("iconImage_");
                if (!"".equals(iconImage))
                    block.getLeftIcon().setSrc(iconImage);
                readme = mongo.getString("readme_");
            }
            block.setTitle("%s", dataSet.getString("ShortName_"));
            block.add("主营商品", "".equals(readme) ? "(未设置)" : readme);

            var url = block.getOperator();
            url.setSite("FrmTranSA.selectCus");
            url.putParam("cusCorpNo", cusCorpNo);
        }
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("若有多个下游可在此进行切换");
        return jspPage;
    }

    // 保存选择的下游
    public IPage selectCus() throws DataValidateException {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
        if (svr.isFail())
            throw new DataValidateException(svr.message());
        return new RedirectPage(this, "FrmTranSA");
    }

    // 导出出货申请单
    public void printPDF() throws IOException, DocumentException, DataQueryException {
        String tbNo = getRequest().getParameter("tbNo");
        String type = getRequest().getParameter("type");

        String cusCorpNo = getCusCorpNo();
        ServiceSign svr = TradeServices.SvrTranSA.getDetailData.callRemote(
                new RemoteToken(this, cusCorpNo),
                DataRow.of(
                        "TBNo_", tbNo,
                        "SupCorpNo_", getCorpNo(),
                        "SupUserCode", getUserCode()
                )
        );

        if (svr.isOk()) {
            // 设置最后导出单据
            AdminServices.TAppReport.SaveLastReport.callRemote(new CenterToken(this),
                    DataRow.of("Data_Table", "transah", "Data_TBNo", tbNo));

            var export = new TranSAReport(getResponse());
            // "A4" selects 210 by 297. Any other or missing type falls back to 216 by 139.
            if ("A4".equals(type))
                export.init(210, 297);
            else
                export.init(216, 139);

            // A purchase line number of 0 prints blank. Lines with a gift quantity get "赠品：" in
            // front of their remark.
            svr.dataOut().forEach(item -> {
                // 采购单序为0时不显示
                item.setValue("PurIt_", item.getInt("PurIt_") > 0 ? item.getString("PurIt_") : "");
                if (item.getDouble("SpareNum_") > 0)
                    item.setValue("Remark_", "赠品：" + item.getString("Remark_"));
            });
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 取关联客户信息
    private DataSet getCusInfo() throws DataValidateException {
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return svr.dataOut();
    }

    // 初始化单头栏位
    private void initHeadFields(UIFormHorizontal search, boolean showInUP) {
        // 下游简称
        new StringField(search, "下游简称", "CorpName_").setReadonly(true);
        // 单据单号
        new StringField(search, "单据单号", "TBNo_").setReadonly(true);
        // 单据日期
        new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        // 总金额
        if (showInUP)
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
        // 管理编号
        new StringField(search, "管理编号", "ManageNo_");
        // 备注
        new StringField(search, "备注", "Remark_");
        // 更新人员
        new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
        // 建档人员
        new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
    }

    // 初始化单身栏位
    private void initBodyFields(DataGrid grid, int status, boolean showInUP) {
        var it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        // 料品编号
        var col13 = new StringField(grid, "料品编号", "PartCode_", 6);
        // 品名规格
        var col1 = new StringField(grid, "品名规格", "PartCode_", 12);
        col1.setShortName("").createText((record, html2) -> {
            if (!"".equals(record.getString("Spec_")))
                html2.print(record.getString("Desc_") + "," + record.getString("Spec_"));
            else
                html2.print(record.getString("Desc_"));
        });
        // 数量
        var col2 = new DoubleField(grid, "数量", "Num_", 3);
        col2.setReadonly(status != 0);
        // onGridEdit runs in the page script when a quantity cell changes, which is where the page
        // can refresh amounts before saveData is called.
        col2.getEditor().setOnUpdate("onGridEdit()");

        // 标准价、折数、单价、金额
        var col3 = new DoubleField(grid, "标准价", "GoodUP_", 3);
        col3.setReadonly(true);
        var col4 = new DoubleField(grid, "折数", "Discount_", 3);
        col4.setReadonly(true);
        var col5 = new DoubleField(grid, "单价", "OriUP_", 3);
        col5.setReadonly(true);
        var col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
        col6.setReadonly(true);
        if (!showInUP) {
            col3.setWidth(0);
            col4.setWidth(0);
            col5.setWidth(0);
            col6.setWidth(0);
        }
        // 是否为赠品
        var col7 = new BooleanField(grid, "赠品", "IsFree_", 2);
        col7.setReadonly(true);
        // 查看单身
        var opera = new OperaField(grid);
        opera.setName("查看");
        opera.setWidth(3);
        opera.setField("opera");
        opera.setShortName("");
        // Each row opens modifyBody for its own document and line number.
        opera.createUrl((record, url) -> {
            url.setSite("FrmTranSA.modifyBody");
            url.putParam("tbNo", record.getString("TBNo_"));
            url.putParam("it", record.getString("It_"));
        });

        // 删除
        OperaField fdDelete = null;
        OperaField fdCopy = null;
        // Delete calls the deleteAlter script, which targets deleteBody with the row's It_. Copy
        // goes to copyItem, which adds a gift line. Both links exist only while the document is a
        // draft.
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                url.setSite(String.format("javascript:deleteAlter('FrmTranSA.deleteBody',%s)", record.getInt("It_")));
            });
            // 复制
            fdCopy = new OperaField(grid);
            fdCopy.setWidth(3);
            fdCopy.setField("fdDelete");
            fdCopy.setValue("复制");
            fdCopy.setShortName("");
            fdCopy.createUrl((record, url) -> {
                url.setSite("FrmTranSA.copyItem").putParam("it", record.getString("It_"));
            });
        }

        // 加一行备注
        var line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        // 备注
        var col12 = new StringField(line1, "备注", "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark cell spans one less than the master field count, because the first cell of
        // this line is the blank placeholder.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
        // 对于移动设备，重新排
        if (getClient().isPhone()) {
            // The draft layout adds the delete and copy links to the phone's first line. fdDelete
            // and fdCopy are only non-null in that branch.
            if (status == 0)
                grid.addLine().addItem(it, col1, opera, fdDelete, fdCopy);
            else
                grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col13).setTable(true);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }
    }


    /**
     * 发送打印指令
     *
     * @return 跳转到打印页面
     */
    public IPage sendPrint() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranSA.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.SA.name());
            buff.setValue("tableName", "transah");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The report class name itself becomes a parameter key, and its value is the requested
            // type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Routes calls by function id through the default dispatch of the parent form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
