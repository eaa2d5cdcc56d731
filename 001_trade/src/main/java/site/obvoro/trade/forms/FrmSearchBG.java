/*
 * Shows a supplier the return documents held in the books of one downstream customer. The current
 * customer number comes from FrmTranSA.getCusCorpNo, and each remote call carries a RemoteToken
 * for that customer. execute lists matching returns, and each row links to modify with a tbNo
 * parameter. modify shows one document's head, lines and totals. changeCus lists the linked
 * customers and points each at FrmTranSA.selectCus, while selectCus saves a chosen customer and
 * redirects to FrmTranSA. Both list and detail render a VuiChunk on phones and a DataGrid
 * elsewhere, and they hide price figures when the report options say upHide.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives each request its own form instance, so per-request state such as the page
 * and buffers is not shared between users.
 */
@Webform(module = "TPur", name = "退货查询", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Description("用于供应商普及版，查看客户退货记录")
@Component
@Scope("prototype")
public class FrmSearchBG extends CustomForm {

    /**
     * Builds the return list in these steps: a toolbar, a search form, a remote search in the
     * customer's books, the rendered rows, an optional amount total, and a one-time message. If
     * the remote search fails, the page is returned with only the service message and no results.
     */
    @Override
    public IPage execute() throws Exception {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        // Declared outside the header block because the amount total is added to this toolbar
        // after the data has been loaded.
        UIToolbar toolbar;
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle("退货查询");

            toolbar = jspPage.getToolBar(this);

            { // 标题区，预留操作提示说明
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("查询下游的退货单");
            }

            {
                UISheetUrl section = new UISheetUrl(toolbar);
                // Opens changeCus, where the user picks which downstream customer the searches run
                // against.
                section.addUrl().setName("切换下游").setSite("FrmSearchBG.changeCus");
            }
        }

        // showInUP is true unless the user's price setting equals upHide. It controls the amount
        // slot on phones, the amount column width on desktop and the toolbar total.
        ReportOptions report = new ReportOptions(this);
        // 暴露价格权限
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        // The buffer is keyed by user code and form name, so search values persist per user
        // between requests. Try-with-resources closes it on both the normal return and the early
        // return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchBG")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // The customer comes from FrmTranSA's stored choice, so switching the customer there
            // changes whose books this page searches.
            String cusCorpNo = FormQuery.call(this, "FrmTranSA.getCusCorpNo");
            String cusName = OurInfoList.getShortName(cusCorpNo);
            // Initial row values: today as both ends of the date range, BG* as the document number
            // filter, and the current customer's short name.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "BG*");
            dataRow.setValue("cusName", cusName);
            // 查询内容区
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmSearchBG").strict(false);
            search.templateId(FrmSearchBG.class.getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("退货单号", "TBNo_")));
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The customer name is shown but read-only, because the customer is chosen on the
            // switch page rather than typed here.
            search.addBlock(style.getString("下游简称", "cusName").readonly(true)).display(0);
            search.buffer().setValue("cusName", cusName);
            search.loadConfig(this);
            // Loads the submitted request values into the form row using the submit marker. This
            // must run before headIn copies that row, or the search would use only the initial
            // values.
            search.readAll(getRequest(), "submit");

            // 开始查询数据
            DataRow headIn = new DataRow();
            // The search input holds every form value plus SupCode_, which is this company's
            // supplier code as looked up in the customer's records. Status_ is fixed at 1 for
            // every search.
            headIn.copyValues(search.dataRow());
            headIn.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo()));
            headIn.setValue("Status_", 1);
            // The token targets cusCorpNo, so the search runs against the customer's data rather
            // than the local company's data.
            ServiceSign svr = TradeServices.TAppTranBG.search.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 输出结果到页面上
            DataSet dataOut = svr.dataOut();
            // Phones get stacked blocks per row; other clients get a grid with the same fields.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 预设样式类
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                {
                    // 第一行区域
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        // The link lambda reads TBNo_ from dataOut's current record when the row
                        // renders, so each row's link carries its own document number.
                        block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmSearchBG.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                    }

                    // 第二行区域
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getString2("退货日期", "TBDate_"));
                        // On phones the amount slot is simply not filled when prices are hidden.
                        if (showInUP)
                            block.slot1(chunkStyle.getNumber("金额", "TOriAmount_"));
                        block.slot2(chunkStyle.getString2("管理编号", "ManageNo_"));
                    }
                    // 第三行区域
                    {
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        // Every row shows the current customer's short name, whatever CorpName_
                        // holds in the data.
                        block.slot0(chunkStyle2.getCustomRowString("下游简称", "CorpName_", () -> {
                            return cusName;
                        }));
                    }
                    // 第四行区域
                    {
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                {
                    TBNoField col = new TBNoField(grid, "退货单号", "TBNo_", "Status_");
                    col.createUrl((record, url) -> {
                        url.setSite("FrmSearchBG.modify");
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                }
                new DateField(grid, "退货日期", "TBDate_");
                {
                    StringField col = new StringField(grid, "下游简称", "CorpName_", 6);
                    // As on phones, the cell prints cusName for every record instead of the
                    // CorpName_ value.
                    col.createText((record, html) -> html.print(cusName));
                }
                {
                    DoubleField col = new DoubleField(grid, "金额", "TOriAmount_", 4);
                    // A zero width keeps the amount column in the grid but hides it when prices
                    // are not shown.
                    if (!showInUP)
                        col.setWidth(0);
                }
                new StringField(grid, "管理编号", "ManageNo_", 4);
                new StringField(grid, "备注", "Remark_", 10);
            }
            // 数据合计
            if (showInUP) {
                // first() resets the cursor so the fetch loop visits every row even after
                // rendering has moved it. For example, rows with TOriAmount_ 120.5 and 79.5 give a
                // total of 200.
                double sumTOriAmount = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    sumTOriAmount += dataOut.getDouble("TOriAmount_");
                }
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                new StrongItem(section).setName("总金额").setValue(sumTOriAmount);
            }

            // The buffered message is shown once and then cleared, so it does not reappear on the
            // next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one return document. It reads tbNo through the page buffer and downloads that document
     * from the customer's books. The head goes into a form, the status goes to page script, the
     * lines go into a chunk or grid, and quantity and amount totals are added. An empty tbNo or a
     * failed download ends with only a message on the page.
     */
    public IPage modify() throws NoSuchMethodException, SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, ServletException, IOException, WorkingException,
            ServiceExecuteException {

        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmSearchBG", "退货查询");
            header.setPageTitle("查看退货单");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");
        }

        String cusCorpNo = FormQuery.call(this, "FrmTranSA.getCusCorpNo");
        ReportOptions report = new ReportOptions(this);
        // 暴露价格权限
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;

        // This buffer uses its own key, separate from the list's, so values read for the detail
        // page are held under FrmSearchBG.modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchBG.modify")) {
            // 获取传递单号，若为空校验不通过
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means no document can be requested, so the page stops before calling
            // the service.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到单号！");
                return jspPage;
            }

            // 页面上方明细信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            initHeadFields(search, showInUP);

            // The download sends only TBNo_ to the customer's books. Its head fills the form and
            // its rows become the product lines below.
            ServiceSign svr;
            DataSet dataOut;
            // 找下游单据
            svr = TradeServices.TAppTranBG.download.callRemote(new RemoteToken(this, cusCorpNo),
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            // 当前状态告知前端
            int status = dataOut.head().getInt("Status_");
            // The script receives the numeric status, and the same value decides whether the
            // remark cells are editable.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
            });

            // 中间产品信息区
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 预设样式类
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                {
                    // 第一行区域
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        // descSpec is built from Desc_ and Spec_ joined by a comma, or Desc_ alone
                        // when Spec_ is empty. For example, Bolt and M8 give "Bolt,M8".
                        block.slot1(chunkStyle2.getCustomString("", "descSpec", () -> {
                            if (!"".equals(dataOut.getString("Spec_"))) {
                                return String.format("%s,%s", dataOut.getString("Desc_"), dataOut.getString("Spec_"));
                            } else {
                                return dataOut.getString("Desc_");
                            }
                        }));
                    }

                    // 第二行区域
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber("件数", "Num1_"));
                        block.slot1(chunkStyle.getNumber("数量", "Num_"));
                        if (showInUP)
                            block.slot2(chunkStyle.getNumber("金额", "OriAmount_"));
                    }

                    // 第三行区域
                    if (showInUP) {
                        // The whole price row (standard price, discount, unit price) is left out
                        // when prices are hidden.
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getNumber("标准价", "GoodUP_"));
                        block.slot1(chunkStyle.getNumber("折数", "Discount_").formatStyle("0.##"));
                        block.slot2(chunkStyle.getNumber("单价", "OriUP_"));
                    }

                    // 第四行区域
                    {
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle.getRowBoolean("赠品", "IsFree_"));
                    }
                }
            } else {
                // 产品信息明细
                DataGrid grid = new DataGrid(jspPage.getContent());
                {
                    grid.setDataSet(dataOut);
                    grid.setId("grid");
                    // A page size of 10000 keeps the document's lines on a single grid page in
                    // normal use.
                    grid.getPages().setPageSize(10000);
                    new StringField(grid, "序", "It_", 2).setReadonly(true);
                    {// 品名规格
                        StringField col = new StringField(grid, "品名规格", "descSpec", 12);
                        col.setShortName("");
                        col.createText((record, html) -> {
                            if (!"".equals(record.getString("Spec_"))) {
                                html.print(record.getString("Desc_") + "," + record.getString("Spec_"));
                            } else {
                                html.print(record.getString("Desc_"));
                            }
                        });
                    }
                    new DoubleField(grid, "包装量", "Rate1_", 4);
                    {
                        DoubleField col = new DoubleField(grid, "件数", "Num1_", 3);
                        col.setReadonly(true);
                    }
                    {
                        DoubleField col = new DoubleField(grid, "数量", "Num_", 3);
                        col.setReadonly(true);
                    }
                    DoubleField colGoodUp = new DoubleField(grid, "标准价", "GoodUP_", 4);
                    DoubleField colOriUp = new DoubleField(grid, "单价", "OriUP_", 4);
                    colOriUp.setReadonly(true);
                    DoubleField colDiscount = new DoubleField(grid, "折数", "Discount_", 3);
                    colDiscount.setReadonly(true);
                    colDiscount.setFormat("0.##");
                    DoubleField colOriAmount = new DoubleField(grid, "金额", "OriAmount_", 3);
                    // The four price-related columns stay in the grid with zero width when prices
                    // are hidden.
                    if (!showInUP) {
                        colGoodUp.setWidth(0);
                        colOriUp.setWidth(0);
                        colDiscount.setWidth(0);
                        colOriAmount.setWidth(0);
                    }
                    {
                        BooleanField col = new BooleanField(grid, "赠品", "IsFree_", 3);
                        col.setReadonly(true);
                    }
                    // 备注
                    {
                        // A second line under each record carries the remark. An empty first cell
                        // sits under the index column, and the remark cell spans the master line's
                        // field count plus one; with the ten columns added above, that is 11.
                        AbstractGridLine line = grid.getLine(1);
                        new StringField(line, "", "").createText((record, html) -> {
                        });
                        StringField col = new StringField(line, "备注", "Remark_", 2);
                        // The remark is editable only when the document status is 0.
                        col.setReadonly(status != 0);
                        line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);
                        // The remark line is hidden for any record whose Remark_ is empty.
                        grid.setBeforeOutput(line2 -> {
                            line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                        });
                    }
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查看退货明细");

            // 数据合计
            if (dataOut.size() > 0) {
                // Totals appear only when the document has lines. SumRecord adds up Num_ and
                // OriAmount_ over all rows, and the amount total is shown only when prices are
                // visible.
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                if (showInUP) {
                    new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
                }
            }
            // Same one-time message handling as the list page, using this page's own buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists the customers linked to the current company, one block per row from getCusInfo. For
     * each customer a Mongo query reads the book info to replace the default icon and to supply
     * the main-goods text. Each block links to FrmTranSA.selectCus with that customer's CusCode_
     * as cusCorpNo.
     */
    public IPage changeCus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmTranSA", "出货申请");
            header.setPageTitle("选择下游");
        }

        DataSet dataSet = getCusInfo();
        dataSet.first();
        {
            UIGroupBox ui = new UIGroupBox(jspPage.getContent());
            ui.setCssClass("selectSup");
            while (dataSet.fetch()) {
                String cusCorpNo = dataSet.getString("CusCode_");
                Block301 block = new Block301(ui);
                block.getLeftIcon().setSrc(ImageConfig.BLOCK301_LEFT());
                // An empty readme, whether no book record exists or its readme_ is blank, is shown
                // as the unset marker.
                String readme = "";
                {
                    MongoQuery mongo = new MongoQuery(this);
                    mongo.add("select * from %s", MongoTable.getBookInfo());
                    mongo.add("where corpNo_='%s'", cusCorpNo);
                    mongo.open();
                    // Without a matching book record the block keeps the default icon and the
                    // empty readme.
                    if (!mongo.eof()) {
                        String iconImage = mongo.getString("iconImage_");
                        if (!"".equals(iconImage))
                            block.getLeftIcon().setSrc(iconImage);
                        readme = mongo.getString("readme_");
                    }
                }
                block.setTitle("%s", dataSet.getString("ShortName_"));
                block.add("主营商品", "".equals(readme) ? "(未设置)" : readme);
                UrlRecord url = block.getOperator();
                url.setSite("FrmTranSA.selectCus");
                url.putParam("cusCorpNo", cusCorpNo);
            }
        }

        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("若有多个下游可在此进行切换");
        }
        return jspPage;
    }

    /**
     * Saves the cusCorpNo request parameter through the local saveOptions service and redirects to
     * FrmTranSA. A failed save throws WorkingException with the service message instead of
     * redirecting.
     */
    public IPage selectCus() throws WorkingException {
        HttpServletRequest request = getRequest();
        {
            String cusCorpNo = request.getParameter("cusCorpNo");
            ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
        return new RedirectPage(this, "FrmTranSA");
    }

    /**
     * Defines the read-only and editable head fields for the detail form. The total amount field
     * is added only when showInUP is true. It looks up the current customer itself so the name
     * column can print cusName regardless of the SupCode_ value.
     */
    private void initHeadFields(UIFormHorizontal search, boolean showInUP) throws WorkingException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ServletException, IOException, ServiceExecuteException {
        String cusCorpNo = FormQuery.call(this, "FrmTranSA.getCusCorpNo");
        String cusName = OurInfoList.getShortName(cusCorpNo);
        // 退货单号
        {
            StringField field = new StringField(search, "退货单号", "TBNo_");
            field.setReadonly(true);
        }
        // 下游简称
        {
            StringField field = new StringField(search, "下游简称", "SupCode_");
            field.setReadonly(true);
            field.createText((record, html) -> {
                html.print(cusName);
            });
        }
        {
            DateField field = new DateField(search, "单据日期", "TBDate_");
            field.setPlaceholder("yyyy-MM-dd");
            // Dates must match the yyyy-MM-dd shape, for example 2020-01-31, and a date dialog is
            // attached for picking one.
            field.setPattern("\\d{4}-\\d{2}-\\d{2}");
            field.setDialog(DialogConfig.showDateDialog());
        }
        {
            if (showInUP) {
                DoubleField field = new DoubleField(search, "总金额", "TOriAmount_");
                field.setReadonly(true);
            }
        }
        {
            new StringField(search, "备注", "Remark_");
        }
        {
            new StringField(search, "管理编号", "ManageNo_");
        }
        {
            // The user fields store codes in UpdateUser_ and AppUser_, with names taken from
            // UpdateName and AppName, and both are shown read-only.
            UserField field = new UserField(search, "更新人员", "UpdateUser_", "UpdateName");
            field.setReadonly(true);
        }
        {
            UserField field = new UserField(search, "建档人员", "AppUser_", "AppName");
            field.setReadonly(true);
        }
    }

    /**
     * Gets the company's linked customers from a local service, with rows carrying CusCode_ and
     * ShortName_ for changeCus. A failed call throws WorkingException with the service message.
     */
    private DataSet getCusInfo() throws WorkingException {
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * Dispatch by function id is delegated to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
