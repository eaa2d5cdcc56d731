/*
 * Web form for reviewing supplier quotes on inquiry documents. execute lists documents through the
 * review search service, and each row links to modify and detail. modify is a read-only summary of
 * one document with the lowest, highest and average prices. detail shows one supplier's quoted
 * lines. From detail, modifyBody voids a single part and updateFinal confirms the quote. Pages
 * pass tbNo, supCode and partCode as URL parameters, and each page reads them with getValue
 * against a per-user MemoryBuffer named after that page. A "msg" value left in a buffer is shown
 * once on that page and then cleared.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The form is registered in the TPur module menu and gated by the given permission. Prototype
 * scope makes Spring build a new instance each time the form is looked up, so page state is never
 * shared between requests.
 */
@Webform(module = "TPur", name = "询价单审核", group = MenuGroupEnum.选购菜单)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class FrmReviewSupXJ extends CustomForm {

    /**
     * Builds the list page: a search form, one call to the review search service, and a grid of
     * matching documents with links to modify and detail.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("询价单审核");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("点击内容对询价供应商进行的报价进行审核");

        // The buffer is keyed by user code and form name. Try-with-resources closes it on every
        // exit, including the early return when the search fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmReviewSupXJ")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmReviewSupXJ").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.addBlock(
                    style.getCodeName("供应商简称", "SupCode_", new String[]{DialogConfig.showSupDialog()})
                            .placeholder("请点击获取供应商"));
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The default range runs from the first day of the current month to today. These
            // values are set before loadConfig and readAll run on the same row.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);

            // 点击查询按钮时执行
            search.readAll(getRequest(), "submit");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Status_ is set after copyValues, so a Status_ value coming from the search row
            // cannot replace 1 in the service input.
            headIn.setValue("Status_", 1);
            ServiceSign svr = TradeServices.SvrReviewSupXJ.search.callLocal(this, headIn);
            // When the search fails, the page shows only the service message and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "单据编号", "TBNo_", 6);
            col1.setShortName("");
            // The document number cell links to modify and carries the row's TBNo_ as tbNo.
            col1.createUrl((record, url) -> {
                url.setSite("FrmReviewSupXJ.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField col2 = new DateField(grid, "单据日期", "TBDate_");

            StringField col3 = new StringField(grid, "询价供应商", "SupName_", 10);

            BooleanField col7 = new BooleanField(grid, "供应商确认", "SupFinal_", 4);
            col7.setBooleanText("已确认", "未确认");

            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 4);

            StringField col6 = new StringField(grid, "备注", "Remark_", 6);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The operation link goes to detail with both TBNo_ and SupCode_ from the row, because
            // detail loads one supplier's lines within the document.
            opera.createUrl((record, url) -> {
                url.setSite("FrmReviewSupXJ.detail");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("supCode", record.getString("SupCode_"));
            });

            // On phones the same fields are regrouped into four stacked lines. Otherwise the grid
            // keeps its default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera});
                grid.addLine().addItem(new AbstractField[]{col2, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6});
            }
            // A message left in the buffer by an earlier request is shown once. It is then blanked
            // so reloading the page does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one inquiry document read-only: head fields, body lines with price statistics, the
     * suppliers asked, and the quantity total.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmReviewSupXJ", "询价单审核");
        header.setPageTitle("查看询价单");
        jspPage.addScriptFile("js/modifyDocument-7.js");

        // 准备一个缓存，用来接收前端界面返回的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmReviewSupXJ.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means no document number came in, so the page stops with an error
            // before any service call.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的询价单单号！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // Head fields are declared before the download runs, and setRecord below fills them
            // from the returned head.
            initHeadFields(search);

            // This page loads through the SvrTranXJ download service with only TBNo_, unlike
            // detail, which uses the review service with a supplier code.
            LocalService svrDownload = new LocalService(this, TradeServices.SvrTranXJ.download.id());
            DataRow headIn = svrDownload.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }

            DataSet dataOut = svrDownload.dataOut();
            search.setRecord(dataOut.head());
            // The head Status_ is passed to initBodyFields, where it decides whether the remark
            // column can be edited.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
            });

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps a normal document on a single grid page.
            grid.getPages().setPageSize(10000);
            initBodyFields(grid, status);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("维护询价单的内容，生效前请先选择供应商");

            // SupCode_ can hold several codes separated by commas. For "S01,S02", each code is
            // looked up in the batch cache for its short name, and each name is appended followed
            // by "、".
            String supCode = dataOut.head().getString("SupCode_");
            if (!"".equals(supCode)) {
                // 显示已选择的供应商
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String[] arr = supCode.split(",");
                StringBuilder supName = new StringBuilder();
                helpSheet.addLine("询价供应商：");
                for (String item : arr) {
                    supName.append(sl.getOrDefault(SupInfoEntity::getShortName_, item)).append("、");
                }
                helpSheet.addLine(supName.toString());
            }

            // The sum sheet is added only when there are rows. SumRecord totals Num_ over all
            // rows; for rows of 2, 5 and 1 it shows 8 under id totalNum.
            if (dataOut.size() > 0) {
                UISheetLine sumSheet = new UISheetLine(toolbar);
                sumSheet.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                new StrongItem(sumSheet).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 询价单页面，可以审核
    public IPage detail() {
        // Shows one supplier's quote for a document and offers the confirm button that posts to
        // updateFinal.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmReviewSupXJ", "询价单审核");
        header.setPageTitle("查看询价详情");
        jspPage.addScriptFile("js/modifyDocument-7.js");

        // 准备一个缓存，用来接收前端界面返回的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmReviewSupXJ.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String supCode = jspPage.getValue(buff, "supCode");
            // Only tbNo is checked here. An empty supCode is still sent to the service.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的询价单单号！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setReadonly(true);
            new StringField(search, "询价供应商", "SupName_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
            new StringField(search, "备注", "Remark_").setReadonly(true);
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            LocalService svrDownload = new LocalService(this, TradeServices.SvrReviewSupXJ.download.id());
            DataRow headIn = svrDownload.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            // SupCode_ is passed with TBNo_ so the review download returns that supplier's quoted
            // lines.
            headIn.setValue("SupCode_", supCode);
            if (!svrDownload.exec()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }

            DataSet dataOut = svrDownload.dataOut();
            search.setRecord(dataOut.head());
            jspPage.addScriptCode(html -> html.println("trPosition();"));

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form1");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");

            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            col2.setReadonly(true);

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
            col3.setReadonly(true);

            DoubleField col4 = new DoubleField(grid, "单价", "OriUP_", 4);
            col4.setReadonly(true);

            BooleanField col5 = new BooleanField(grid, "供应商确认", "SupFinal_", 4);
            col5.setBooleanText("已确认", "未确认");

            StringField col6 = new StringField(grid, "状态", "Status_", 4);
            // Status_ is rendered as text: -1 shows 作废, 0 shows 未确认, and 1 shows 确认. Any other
            // value prints as its number, so 2 prints "2".
            col6.createText((record, html) -> {
                int status = record.getInt("Status_");
                switch (status) {
                    case -1:
                        html.println("作废");
                        break;
                    case 0:
                        html.println("未确认");
                        break;
                    case 1:
                        html.println("确认");
                        break;
                    default:
                        html.println(status + "");
                        break;
                }
            });

            OperaField opera = new OperaField(grid);
            opera.setName("查看");
            opera.setShortName("");
            // The link uses the supCode read for this page, not a row value, together with the
            // row's TBNo_ and PartCode_. modifyBody needs all three to load one line.
            opera.createUrl((record, url) -> {
                url.setSite("FrmReviewSupXJ.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("supCode", supCode);
                url.putParam("partCode", record.getString("PartCode_"));
            });

            // Each record gets a second grid line: a blank cell, then the remark spanning the
            // master line's field count minus one. With 8 master fields, the remark spans 7
            // columns.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(true);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("对上游的报价进行确认");

            // 操作按钮
            UIFooter footer = jspPage.getFooter();

            // The confirm button appears only while the head's CusFinal is false. It submits form1
            // to updateFinal.
            boolean fnl = dataOut.head().getBoolean("CusFinal");
            if (!fnl) {
                footer.addButton("确认", "javascript:submitForm('form1', '0', 'FrmReviewSupXJ.updateFinal')");
            }

            if (dataOut.size() > 0) {
                UISheetLine sumSheet = new UISheetLine(toolbar);
                sumSheet.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                new StrongItem(sumSheet).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 查看询价单对应的某个商品，可以作废
    public IPage modifyBody() {
        // Shows one quoted part read-only and lets it be voided while its status is 0.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmReviewSupXJ", "询价单审核");
        header.addLeftMenu("FrmReviewSupXJ.detail", "查看询价详情");
        header.setPageTitle("作废询价商品");

        // 准备一个缓存，用来接收前端界面返回的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmReviewSupXJ.modifyBody")) {
            // These three values are used without an emptiness check and go straight into the
            // single-line download and the cancel call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String supCode = jspPage.getValue(buff, "supCode");
            String partCode = jspPage.getValue(buff, "partCode");

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("search");
            // The form posts back to this same page, so one method both shows the part and handles
            // the void submit.
            search.setAction("FrmReviewSupXJ.modifyBody");

            ServiceSign svrSingle = TradeServices.SvrReviewSupXJ.downloadSingle.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCode_", supCode, "PartCode_", partCode));

            if (svrSingle.isFail()) {
                jspPage.setMessage(svrSingle.message());
                return jspPage;
            }

            DataRow headOut = svrSingle.dataOut().head();
            search.setRecord(headOut);
            new StringField(search, "商品编号", "PartCode_").setReadonly(true);
            // The description cell joins Desc_ and Spec_ with a comma when Spec_ is not empty.
            // Desc_ "Bolt" with Spec_ "M8" shows "Bolt,M8"; with an empty Spec_ it shows only
            // "Bolt".
            new StringField(search, "品名规格", "desc").setReadonly(true).createText((record, html) -> {
                if (!"".equals(record.getString("Spec_"))) {
                    html.println(record.getString("Desc_") + "," + record.getString("Spec_"));
                } else {
                    html.println(record.getString("Desc_"));
                }
            });
            new StringField(search, "单位", "Unit_").setReadonly(true);
            new DoubleField(search, "数量", "Num_").setReadonly(true);
            new DoubleField(search, "单价", "OriUP_").setReadonly(true);
            BooleanField col5 = new BooleanField(search, "供应商确认", "SupFinal_");
            col5.setBooleanText("已确认", "未确认").setReadonly(true);

            // 当有提交按钮被按下时执行此操作
            if (search.readAll() != null) {
                ServiceSign svrCancel = TradeServices.SvrReviewSupXJ.cancelPart.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "SupCode_", supCode, "PartCode_", partCode));

                if (svrCancel.isFail()) {
                    jspPage.setMessage(svrCancel.message());
                } else {
                    jspPage.setMessage("该商品已作废");
                    // After a successful cancel, the record already loaded is updated in place.
                    // Setting Status_ to -1 keeps the void button below from being rendered again
                    // without another download.
                    headOut.setValue("Status_", -1);
                    search.current().setValue("SupFinal_", true);
                }
            }

            UIFooter footer = jspPage.getFooter();
            // The void button is shown only for status 0. It submits the search form with 'modify'
            // through the page's submitForm script.
            if (headOut.getInt("Status_") == 0) {
                footer.addButton("作废", String.format("javascript:submitForm('%s','modify')", search.getId()));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("可在此对报价商品进行作废");
        }
        return jspPage;
    }

    // 点击确定按钮，生成采购报价单，返回审核页面
    public IPage updateFinal() {
        // Confirms the supplier's quote and stores the outcome as a message, then redirects to
        // detail instead of rendering its own content.
        JspPageDialog jspPage = new JspPageDialog(this);
        // 准备一个缓存，用来接收前端界面返回的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmReviewSupXJ.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String supCode = jspPage.getValue(buff, "supCode");

            ServiceSign svr = TradeServices.SvrReviewSupXJ.updateFinal.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCode_", supCode));

            // On failure, the service message is stored for detail to display. The redirect below
            // still happens.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // The returned TBNo_ is the number of the generated purchase quote document. It
                // appears both as the link target for TFrmPartSupply.modify and as the link text,
                // and MsgInfo is appended when it is not empty.
                String sdNo = svr.dataOut().head().getString("TBNo_");
                String msgInfo = svr.dataOut().head().getString("MsgInfo");
                String msg = String.format("供应商报价已确认，并已生成该供应商的采购报价单：<a href=\"TFrmPartSupply.modify?tbNo=%s\">%s</a>！", sdNo, sdNo);
                if (!"".equals(msgInfo)) {
                    msg += msgInfo;
                }
                buff.setValue("msg", msg);
            }
            return new RedirectPage(this, "FrmReviewSupXJ.detail");
        }
    }

    /**
     * Declares the head fields for modify. Only the date stays editable, with a date dialog, the
     * yyyy-MM-dd pattern and a required flag; the rest are read-only.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, "单据单号", "TBNo_").setReadonly(true);
        new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
        new StringField(search, "备注", "Remark_").setReadonly(true);
        new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
        new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
    }

    /**
     * Declares the body columns for modify, including the lowest, highest and average unit prices.
     * It adds a remark line under each record and a four-line phone layout.
     */
    private void initBodyFields(DataGrid grid, int status) {
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");

        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");

        StringField col2 = new StringField(grid, "单位", "Unit_", 3);
        col2.setReadonly(true);

        DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
        col3.setReadonly(true);

        DoubleField col4 = new DoubleField(grid, "最低价", "MinUP_", 3);
        col4.setReadonly(true);

        DoubleField col5 = new DoubleField(grid, "最高价", "MaxUP_", 3);
        col5.setReadonly(true);

        DoubleField col6 = new DoubleField(grid, "平均价", "AvgUP_", 3);
        col6.setReadonly(true);

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, "备注", "Remark_", 2);
        // The remark can be edited only when the document status is 0. Any other status makes it
        // read-only.
        col12.setReadonly(status != 0);
        // The remark spans all master columns except the first blank cell, the same rule used in
        // detail.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{it, col1});
            grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
        }
    }

    /**
     * Hands the function id to callDefault in the parent form, which picks the page method to run.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
