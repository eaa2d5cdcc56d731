/*
 * Runs a handheld sales document: a list of today's documents, creation through a
 * customer-selection page, a header and status editor, barcode-driven edits of body lines, and a
 * checkout page. Per-user MemoryBuffer entries carry state between requests. appendStep1 fills the
 * FrmMarketBC.appendHead and SelectCusInfo buffers and redirects to SelectCusInfo, naming
 * appendHead as the next step; appendHead creates the document and redirects to modify with its
 * number. The scan, save, delete and checkout endpoints read that number under tbNo in the
 * FrmMarketBC.modify buffer and stop with an error when it is empty. Each edit downloads the whole
 * document through TAppTranBC.download, changes its DataSet and sends the whole set back through
 * TAppTranBC.modify, while one-shot messages travel between requests under the key msg.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UIP;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope gives a new form object for each lookup; the class has no fields, so
 * everything that must outlive a request lives in the MemoryBuffer entries or the trade services.
 */
@Webform(module = "TOrd", name = "销售单(超市专用)", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmMarketBC extends CustomForm {

    /**
     * Desktop clients only get a notice that the form is meant for handheld devices; execute_phone
     * builds the working list.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.setMessage("销售单（超市专用）专门为手持设备定制，不支持在电脑上使用");
        return jspPage;
    }

    /**
     * Builds the phone list page: a status filter defaulting to drafts, a search limited to
     * today's date, a grid of matching documents linking to modify, and any pending message left
     * in the FrmMarketBC buffer.
     */
    @Override
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmMarketBC.appendStep1");

        // 销售单列表显示
        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("专用于手持设备扫码作业");

            // The FrmMarketBC buffer is shared with appendHead, which writes a failure message
            // under msg here before redirecting back to this page; it is read and cleared at the
            // end of this block.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC")) {
                jspPage.addScriptCode(html -> {
                    html.println("clearNearHidden();");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff).action("FrmMarketBC").dataRow(new DataRow()).strict(false);
                var style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                // Status options map the empty value to all documents, 0 to draft, 1 to effective
                // and -1 to void.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString("单据状态", "Status_").toMap("", "所有单据").toMap("0", "草稿状态")
                                .toMap("1", "生效状态").toMap("-1", "作废状态")));
                // The draft default is set before loadConfig and readAll, so a stored or submitted
                // status can still replace it.
                search.dataRow().setValue("Status_", "0");
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // The service input starts from the search row and then gets today's date as both
                // TBDate_From and TBDate_To, so only documents dated today are searched, whatever
                // dates the form held.
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("TBDate_From", new FastDate());
                headIn.setValue("TBDate_To", new FastDate());

                ServiceSign svr = TradeServices.TAppTranBC.search.callLocal(this, headIn);
                // A failed search stops with its message and no grid is built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // Sorting on TBNo_ descending puts the highest document number at the top of the
                // list.
                dataOut.setSort(new String[]{"TBNo_ DESC"});
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBNoField col1 = new TBNoField(grid, "", "TBNo_", "Status_");
                // Each document number links to modify with the tbNo parameter set to that row's
                // TBNo_.
                col1.createUrl((dataRow, url) -> {
                    url.setSite("FrmMarketBC.modify");
                    url.putParam("tbNo", dataRow.getString("TBNo_"));
                });
                CusField col2 = new CusField(grid, "客户", "CusCode_", "CusName");
                DoubleField col3 = new DoubleField(grid, "金额", "TOriAmount_", 4);
                StringField col4 = new StringField(grid, "备注", "Remark_", 2);

                // The line layout is only arranged for phone clients; other clients keep the
                // grid's default arrangement of the columns.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }
                String msg = jspPage.getValue(buff, "msg");
                // The message is cleared right after it is shown, so a failure reported by
                // appendHead appears once and not on every later visit.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * First step of creating a document: stores the user's default outgoing warehouse and the
     * shopping flag for appendHead, then hands control to the SelectCusInfo page with its settings
     * written to the SelectCusInfo buffer.
     */
    public IPage appendStep1() {
        // 将仓库信息记入缓存文件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // The same warehouse code goes under both localWH and localWHStock; appendHead in this
            // class reads localWH only.
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // Boolean.valueOf gives false when the shopping parameter is missing or anything other
            // than true, ignoring case.
            buff.setValue("shopping", Boolean.valueOf(getRequest().getParameter("shopping")));
        }

        // 触发选择客户的界面，以便添加销售单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            // These settings are written before the redirect below, with appendHead named as
            // selectTarget and this list page as proirPage.
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "FrmMarketBC.appendHead");
            buff.setValue("proirPage", "FrmMarketBC");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Creates a draft document header from the picked customer and the warehouse stored by
     * appendStep1, then redirects to modify with the new number; a failed append goes back to the
     * list with its message stored for display.
     */
    public IPage appendHead() throws CusNotFindException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC")) {
            // The customer code is read under key code from the appendHead buffer, the same buffer
            // appendStep1 filled with the warehouse.
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank stored warehouse, e.g. an empty user default, falls back to the company
            // default from DefaultCWCode.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("CusCode_", cusCode);
            // The customer code is also used as the receiving party RecCode_.
            headIn.setValue("RecCode_", cusCode);

            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // With the SalesValueByCusInfo option set to on, the salesperson comes from the
            // customer record; any other value uses the current user's code.
            boolean isSalesValueByCusInfo = "on"
                    .equals(Application.getBean(SalesValueByCusInfo.class).getValue(this));
            headIn.setValue("SalesCode_", isSalesValueByCusInfo
                    ? cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_()
                    : getUserCode());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("CashAmount_", 0);
            // This lookup runs whatever the option says, so a customer missing from the batch
            // cache throws CusNotFindException before anything is appended.
            String freightWay = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getFreightWay_();
            headIn.setValue("FreightWay_", freightWay);

            // The append call creates the header; its output head carries the assigned TBNo_ used
            // for the redirect to modify.
            ServiceSign svr = TradeServices.TAppTranBC.append.callLocal(this, headIn);
            if (svr.isFail()) {
                // The message goes into the FrmMarketBC buffer, where execute_phone shows it once
                // after this redirect.
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmMarketBC");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            UrlRecord url = new UrlRecord();
            url.setSite("FrmMarketBC.modify");
            url.putParam("tbNo", tbNo);
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * Shows one document for editing or viewing: applies a submitted status button, reloads the
     * document, trims the buttons and the body grid to the status, and refreshes the buffer values
     * used by the scan endpoints.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改销售单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number stops the page with only the error; no form or grid is built.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return jspPage;
            }

            // The header form is given the FrmMarketBC.modify buffer, the same buffer the scan,
            // save, delete and checkout requests read tbNo from.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 组合表头资料
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            // A failed first download stops the page before any status button is handled.
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // 表头信息
            new CodeNameField(search, "客户", "CusCode_").setNameField("CusName_").setReadonly(true);
            new DoubleField(search, "金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_").setAutofocus(true);
            // Each button carries its target status as data: save, 1, -1 and 0. Save and void are
            // plain buttons with script handlers, so only effective and revoke submit the form
            // directly; saving goes through saveData.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran_phone('FrmMarketBC.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button or null when none was pressed; its data is parsed
            // as the new status, e.g. 生效 carries 1 and update_status is called with Status_ 1.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.update_status.id());
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    // Success or failure is only reported in the message; the page still renders,
                    // and the reload below picks up whatever status the server now holds.
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新获取表头资料，以便更新状态
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            // This second download replaces dataOut, so the header, buttons and body shown reflect
            // the status after any update above.
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // Status drives the scripts, the buttons, the delete column and the footer below; e.g.
            // status 1 leaves only the revoke button and no delete links.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/mkbc/FrmMarketBC_modify.js");
            jspPage.addScriptCode(html -> {
                // The status and the auto-save interval in seconds from TranAutoSave are handed to
                // the page scripts.
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 根据单据状态判断新增删除按钮是否显示
            if (status == 0) {
                // Drafts keep save, effective and void and lose revoke; any other status loses
                // those three, and void documents (-1) lose revoke as well, leaving no status
                // buttons.
                header.setPageTitle("修改销售单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看销售单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
            // 显示销售单身
            {
                // The body grid sits in a form posting to deleteBody, and each draft row gets a
                // delete link that calls the deleteAlter script with the row's It_ line number.
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("deleteBody");
                acform.setAction("FrmMarketBC.deleteBody");
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                StringField it = new StringField(grid, "", "It_");
                DescSpecField col1 = new DescSpecField(grid, "", "PartCode_");
                DoubleField col2 = new DoubleField(grid, "数量", "Num_");
                DoubleField col3 = new DoubleField(grid, "标准价", "GoodUP_");
                DoubleField col4 = new DoubleField(grid, "折数", "Discount_");
                DoubleField col5 = new DoubleField(grid, "单价", "OriUP_");
                BooleanField col6 = new BooleanField(grid, "赠品", "IsFree_");
                DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_");
                // fdDelete stays null unless the document is a draft, and it is only added to the
                // first grid line in that same case.
                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue("删除");
                    fdDelete.setShortName("");
                    fdDelete.createUrl((dataRow, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmMarketBC.deleteBody',%s)", dataRow.getInt("It_")));
                    });
                }
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                // Each body row is split across three table lines: quantity with standard price,
                // discount with unit price, free flag with amount.
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                UIFooter footer = jspPage.getFooter();
                // 根据状态判断新增结账按钮是否显示
                if (status == 0) {
                    // Scan and checkout are offered on drafts only; the scan script receives the
                    // sid property as its token.
                    String token = (String) this.getProperty("sid");
                    footer.addButton("扫描", String.format("javascript:scanProduct('%s')", token));
                    footer.addButton("结账", "FrmMarketBC.bill");
                }
                // A new document can be started from any status.
                footer.addButton("新单", "FrmMarketBC.appendStep1");
                // 显示数据合计
                {
                    UIToolbar toolbar = jspPage.getToolBar(this);
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption("数据合计");
                    // SumRecord totals Num_ over every body row, e.g. rows of 3, 2.5 and 1 show
                    // 6.5 as the total quantity.
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_");
                    sum.run();
                    new StrongItem(section).setName("总数量").setValue(sum.getDouble("Num_"));
                }

                // 更新扫描商品所需的缓存
                updateBuffer(buff, dataOut);
            }
            // bill stores its outcome under msg in this buffer before redirecting here; it is
            // shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Keeps two things in step with the document modify is showing: the MTBC shopping entry, and
     * the customer, warehouse and card number stored in the modify buffer.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        // 更新购物车缓存
        {
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // A draft is written to the shopping store with its body row count, e.g. 4 lines
            // writes 4; any other status deletes the entry, so effective and void documents drop
            // out.
            if (status == 0) {
                shop.write(TBType.MTBC, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.MTBC, tbNo);
            }
        }
        buff.setValue("cusCode", head.getString("CusCode_"));
        // The warehouse code is stored under cwCode, a key name that differs from the header field
        // WHCode_.
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    /**
     * Saves only the remark: the JSON posted as data is read into a DataSet, and just Remark_ from
     * its head is copied onto a freshly downloaded document, which is then sent back whole through
     * modify.
     */
    public IPage saveData() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            // The number is read straight from the buffer here, without the getValue helper the
            // other endpoints use.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("单号不能为空");
                // Answers are written directly to the response as the ResultMessage text and null
                // is returned in place of a page, on every branch.
                getResponse().getWriter().print(result);
                return null;
            }
            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                getResponse().getWriter().print(result);
                return null;
            }
            var dataOut = svr1.dataOut();
            DataRow record = dataSet.head();
            String remark = record.getString("Remark_");
            dataOut.head().setValue("Remark_", remark);
            // Because the downloaded body goes back unchanged, the only edit this call carries is
            // the remark.
            var svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                result.setMessage(svr2.message());
            } else {
                result.setResult(true);
                result.setMessage("保存成功");
            }
            getResponse().getWriter().print(result);
        }
        return null;
    }

    /**
     * Deletes the body lines whose It_ values are posted under the parameter it, then saves them
     * through TFrmTranBCRecord.modify and answers with a ResultMessage.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // open loads the body of the buffered document; each posted It_ is located and
            // deleted, and numbers with no matching line are skipped. With no it parameters at
            // all, modify still runs on the unchanged body.
            DataSet dataSet = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataSet.locate("It_", it)) {
                        dataSet.delete();
                    }
                }
            }

            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功");
            }
            // The result is set to true whether modify failed or not; only the message differs,
            // carrying getMessage on failure.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Static help card for the scan screen with three usage steps; no document data is read.
     */
    public IPage scanHome() {
        UICustomPage jspPage = new UICustomPage(this);

        // 引入css样式文件
        jspPage.addCssFile("css/TWebScanBarcode.css");

        // 显示操作说明
        UIDiv card = new UIDiv(jspPage.getContent());
        card.setCssClass("card");

        new UIP(card).setText("操作说明");

        UILi cardList = new UILi(card);

        new UILi(cardList).setText("1、按住设备扫描开关，将红外线指向条码");
        new UILi(cardList).setText("2、如果需要添加赠品，请先勾选赠品开关");
        new UILi(cardList).setText("3、如果需要手动输入，请点击右上角键盘");

        return jspPage;
    }

    /*
     * 手机端当前扫描商品显示
     */
    public IPage scanView() {
        // Shows the body line matching a scanned barcode and the requested free flag. An empty
        // barcode only sets a message and the lookup still runs, while a missing number or failed
        // download ends the page early.
        UICustomPage jspPage = new UICustomPage(this);

        // 引入css文件
        jspPage.addCssFile("css/TWebScanBarcode.css");

        // 商品条码
        String barcode = getRequest().getParameter("barcode");
        if (barcode == null || "".equals(barcode))
            jspPage.setMessage("商品条码不允许为空");

        // These start unassigned and are all set to empty strings below, so the card can render
        // blank when no matching line is found.
        String descSpec;
        String num;
        String oriUp;
        String oriAmount;
        String isFree;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错请重新打开销售单(超市专用)进行扫描");
                return jspPage;
            }

            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            var dataOut = svr1.dataOut();

            var result = new ScanResult();
            // When the barcode lookup fails, partCode is null and its message lands in a
            // ScanResult that is not shown; the locate below then finds nothing and the not-found
            // message is displayed.
            String partCode = getPartCodeByBar(result, barcode);

            // 获取赠品状态
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            descSpec = "";
            num = "";
            oriUp = "";
            oriAmount = "";
            isFree = "";

            // Lines are matched on both PartCode_ and IsFree_, so one product can hold a paid line
            // and a free line; an isSpare parameter of true selects the free one.
            if (dataOut.locate("PartCode_;IsFree_", partCode, isSpare)) {
                DataRow record = dataOut.current();
                descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    // Spec is appended after a full-width comma only when present, e.g. Desc_ Milk
                    // and Spec_ 250ml give Milk，250ml.
                    descSpec += "，" + spec;
                }
                num = record.getString("Num_");
                oriUp = record.getString("OriUP_");
                oriAmount = record.getString("OriAmount_");
                isFree = record.getBoolean("IsFree_") ? "是" : "否";
            } else {
                jspPage.setMessage("单据中找不到当前商品");
            }
        }

        // 显示商品信息
        UIDiv card = new UIDiv(jspPage.getContent());
        card.setCssClass("card");

        new UIP(card).setText("商品信息");

        UILi cardList = new UILi(card);

        new UILi(cardList).setText(String.format("品名规格：%s", descSpec));
        new UILi(cardList).setText(String.format("数量：%s", num));
        new UILi(cardList).setText(String.format("单价：%s", oriUp));
        new UILi(cardList).setText(String.format("金额：%s", oriAmount));
        new UILi(cardList).setText(String.format("赠品：%s", isFree));

        return jspPage;
    }

    /*
     * 手机端销售单扫描新增商品
     */
    public IPage scanAppend() throws IOException, CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // Adds one scan to the document and answers in JSON: downloads the document, resolves the
        // barcode, lets appendBody merge or append and save the line, then downloads again to
        // report the saved quantity and name. A missing or empty barcode skips all of this.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();

        String barcode = getRequest().getParameter("barcode");
        if (barcode != null && !"".equals(barcode)) {
            // The barcode is echoed back in every answer from here on.
            result.add("barcode", barcode);
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
                // A plain JspPage is created only to read tbNo through its getValue helper;
                // nothing is rendered from it.
                JspPage owner = new JspPage(this);
                String tbNo = owner.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    result.setMessage("缓存出错请重新打开销售单(超市专用)进行扫描");
                    result.setResult(false);
                    return jsonPage.setData(result);
                }

                var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    result.setMessage(svr1.message());
                    result.setResult(false);
                    return jsonPage.setData(result);
                }
                var dataOut1 = svr1.dataOut();

                String partCode = getPartCodeByBar(result, barcode);
                // getPartCodeByBar has already put its failure message and a false result into
                // result, so it is returned unchanged.
                if (partCode == null) {
                    return jsonPage.setData(result);
                }

                // 获取赠品状态
                boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));

                // appendBody saves the document itself and writes its success or failure into
                // result; a failed save is answered as it is.
                appendBody(dataOut1, partCode, isSpare, result);
                if (Boolean.FALSE.equals(result.get("result"))) {
                    return jsonPage.setData(result);
                }

                var svr2 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    result.setMessage(svr2.message());
                    result.setResult(false);
                    return jsonPage.setData(result);
                }
                var dataOut2 = svr2.dataOut();

                // The saved line is read back from a fresh download for its quantity and name.
                if (dataOut2.locate("PartCode_;IsFree_", partCode, isSpare)) {
                    // Num_ is reported with at most two decimals and no trailing zeros, e.g. 12.0
                    // becomes 12 and 2.50 becomes 2.5.
                    DataRow record = dataOut2.current();
                    // 返回当前商品的数量和品名规格等信息
                    result.add("Num_", Utils.formatFloat("0.##", record.getDouble("Num_")));

                    String descSpec = record.getString("Desc_");
                    String spec = record.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec += "，" + spec;
                    }
                    result.add("descSpec", descSpec);
                    result.setMessage("商品添加成功");
                    result.setResult(true);
                } else {
                    // Not finding the line after a reported save is still answered as a failure.
                    result.setMessage("商品添加失败");
                    result.setResult(false);
                }
                return jsonPage.setData(result);
            }
        }

        // Reached only when the barcode parameter is missing or empty.
        result.setMessage("条码不允许为空");
        result.setResult(false);
        return jsonPage.setData(result);
    }

    /*
     * 手机端销售单扫描修改数量
     */
    public IPage scanModify() {
        // Sets a scanned line's quantity to the posted num, replacing it rather than adding,
        // recomputes its derived fields and saves the whole document. A missing num counts as 0.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            JspPage owner = new JspPage(this);
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("缓存出错请重新打开销售单(超市专用)进行扫描");
                result.setResult(false);
                return jsonPage.setData(result);
            }

            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            var dataOut1 = svr1.dataOut();

            String barcode = getRequest().getParameter("barcode");
            result.add("barcode", barcode);
            // A failed barcode lookup leaves partCode null; the locate below then fails and its
            // message replaces the lookup error.
            String partCode = getPartCodeByBar(result, barcode);
            double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));

            // Matching uses part code and free flag together, so the isSpare parameter must match
            // the line's IsFree_ or the change fails.
            if (!dataOut1.locate("PartCode_;IsFree_", partCode, isSpare)) {
                result.setMessage("商品修改失败");
                result.setResult(false);
                return jsonPage.setData(result);
            }
            // For box-sold lines num is taken as boxes and converted, e.g. 2 with Rate1_ 12
            // becomes 24 units. rate1 is read before the zero guard below, so a Rate1_ of 0 turns
            // any box count into 0.
            double rate1 = dataOut1.getDouble("Rate1_");
            if (dataOut1.getBoolean("BoxSales_")) {
                num *= rate1;
            }

            // Num_ is overwritten here, whereas appendBody adds to it; SpareNum_ on the next line
            // then follows the new Num_ only when isSpare is set.
            dataOut1.setValue("Num_", num);
            // 更新赠品数量
            dataOut1.setValue("SpareNum_", isSpare ? dataOut1.getDouble("Num_") : 0);
            // A zero rate is set to 1 before the division for Num1_; e.g. Num_ 24 with Rate1_ 12
            // gives Num1_ 2, and with Rate1_ 0 it gives Num1_ 24 instead of dividing by zero.
            if (dataOut1.getDouble("Rate1_") == 0) {
                dataOut1.setValue("Rate1_", 1);
            }

            // 按换算率计算辅助单位数量
            dataOut1.setValue("Num1_", dataOut1.getDouble("Num_") / dataOut1.getDouble("Rate1_"));
            // 赠品不计金额
            if (dataOut1.getBoolean("IsFree_")) {
                dataOut1.setValue("OriAmount_", 0);
            } else {
                // Non-free lines get OriUP_ times Num_, e.g. 3.5 × 24 = 84.
                dataOut1.setValue("OriAmount_", dataOut1.getDouble("OriUP_") * dataOut1.getDouble("Num_"));
            }

            String descSpec = dataOut1.getString("Desc_");
            String spec = dataOut1.getString("Spec_");
            if (!"".equals(spec)) {
                descSpec += "，" + spec;
            }
            result.add("descSpec", descSpec);

            var svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut1);
            if (svr2.isOk()) {
                result.setMessage("商品修改成功");
                // The reported quantity is the converted one, e.g. 24 rather than the 2 boxes
                // posted.
                result.add("Num_", num);
                result.setResult(true);
            } else {
                result.setMessage(svr2.message());
                result.setResult(false);
            }
        }

        return jsonPage.setData(result);
    }

    /**
     * Removes the scanned line matching the barcode and free flag, then saves the whole document
     * through modify; a failed lookup or no match answers with the deletion failure and saves
     * nothing.
     */
    public IPage scanDelete() {
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            JspPage owner = new JspPage(this);
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("缓存出错请重新打开销售单(超市专用)进行扫描");
                result.setResult(false);
                return jsonPage.setData(result);
            }

            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            var dataOut1 = svr1.dataOut();

            String barcode = getRequest().getParameter("barcode");
            String partCode = getPartCodeByBar(result, barcode);

            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            if (!dataOut1.locate("PartCode_;IsFree_", partCode, isSpare)) {
                result.setMessage("商品删除失败");
                result.setResult(false);
                return jsonPage.setData(result);
            }
            // delete removes the row located just above, which is why locate has to succeed first.
            dataOut1.delete();
            var svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut1);
            if (svr2.isOk()) {
                result.setMessage("商品删除成功");
                result.setResult(true);
            } else {
                result.setMessage(svr2.message());
                result.setResult(false);
            }
        }

        return jsonPage.setData(result);
    }

    // 销售单结账
    public IPage bill() {
        // Checkout page. Without an opera parameter it shows amounts: history debt from the
        // customer's AR balance and the running receivable. With one it copies the posted payment
        // fields onto the downloaded header and saves, only while the document is a draft, and
        // finish also makes it effective. Save outcomes are stored under msg and shown by modify
        // after the redirect.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarketBC.modify", "修改销售单");
        header.setPageTitle("销售单结账");
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmMarketBC.bill");
        UIFooter footer = jspPage.getFooter();
        // The two footer buttons pass modify or finish to the submitForm script; the value finish
        // is checked under opera below.
        footer.addButton("保存", "javascript:submitForm('search','modify')");
        footer.addButton("保存&生效", "javascript:submitForm('search','finish')");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("现金收款金额必须输入，若为0，则全部记入应收账款");
        //付款方式
        AbstractField col1 = new StringField(form, "付款方式", "Code_");
        col1.setReadonly(true);
        //本单金额
        AbstractField col2 = new DoubleField(form, "本单金额", "TOriAmount_");
        col2.setReadonly(true);
        //历史欠款
        AbstractField col3 = new DoubleField(form, "历史欠款", "HistAmount_");
        col3.setReadonly(true);
        //应收累计
        AbstractField col4 = new DoubleField(form, "应收累计", "Receivable_");
        col4.setReadonly(true);
        //现金收款
        AbstractField col5 = new DoubleField(form, "现金收款", "CashAmount_");
        // The number type and pattern only guide browser input; the server reads the value through
        // getDouble.
        col5.setHtmType("number");
        col5.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字");
        col5.setOnclick("this.select()");
        col5.setAutofocus(true);
        //刷卡账户
        AbstractField col7 = new StringField(form, "刷卡账户", "BankName_");
        // The bank account is filled through the showsaBankNameDialog dialog rather than typed.
        col7.setReadonly(true).setDialog("showsaBankNameDialog", "false");
        AbstractField col8 = new DoubleField(form, "刷卡金额", "BankAmount_");
        col8.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        col8.setHtmType("number");
        //代收企业
        CodeNameField col9 = new CodeNameField(form, "代收企业", "FastCorpNo_");
        // Collecting company code and name are filled through showFastCorpDialog; the name arrives
        // as its own request parameter, read below.
        col9.setReadonly(true).setDialog("showFastCorpDialog", "0");
        col9.setNameField("FastName_");
        //代收金额
        AbstractField col10 = new DoubleField(form, "代收金额", "FastAmount_");
        col10.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字");
        col10.setOnclick("this.select()");
        col10.setHtmType("number");
        // readAll loads the posted values into the fields before anything else, so the getString
        // and getDouble calls below see the submitted form.
        form.readAll();
        jspPage.addScriptFile("js/ord/bc/FrmMarketBC_bill.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main('%s');", form.getId());
        });
        // 计算可收款金额过程
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The number is checked after the form is built, so a missing number still shows the
            // form with the error.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号");
                return jspPage;
            }
            var svr1 = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            var dataBC = svr1.dataOut();
            DataRow headBC = dataBC.head();
            String submit = getRequest().getParameter("opera");
            // An empty or missing opera means the first view: amounts are calculated and nothing
            // is saved.
            if (submit == null || "".equals(submit)) {
                var svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", headBC.getString("CusCode_")));
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                var dataGCARA = svr2.dataOut();
                //历史欠款
                double arAmount = -dataGCARA.head().getDouble("ARAmount_");
                //应收累计
                double cashAmount = 0.00;
                // The customer's AR amount is negated to give history debt, and the document total
                // is added to it; e.g. ARAmount_ -150 and TOriAmount_ 80 give debt 150 and
                // receivable 230, rounded before display.
                cashAmount += arAmount + headBC.getDouble("TOriAmount_");
                headBC.setValue(col3.getField(), arAmount);
                headBC.setValue(col4.getField(), Utils.roundTo(cashAmount, -2));
                // The pay method shows the text 月结, which on submit is read back into col1.
                headBC.setValue(col1.getField(), "月结");
                form.setRecord(headBC);
            } else {
                // A pay method that does not parse as an integer, such as the 月结 text, falls back
                // to 1; only an explicit 0 skips the bank and collection fields.
                int payType = Utils.strToIntDef(col1.getString(), 1);
                headBC.setValue("PayType_", payType);
                headBC.setValue("CashAmount_", col5.getDouble());
                headBC.setValue("HistAmount_", col3.getDouble());
                if (payType != 0) {
                    headBC.setValue("BankAmount_", col8.getDouble());
                    // 更新代收金额和代收企业
                    headBC.setValue("FastAmount_", col10.getDouble());
                    headBC.setValue("BankName_", col7.getString());
                    // A positive collection amount needs a company name, read from the request
                    // under the name field's key; a zero or negative amount clears both name and
                    // code.
                    if (headBC.getDouble("FastAmount_") > 0) {
                        String fastName = getRequest().getParameter(col9.getNameField());
                        if (fastName == null || "".equals(fastName)) {
                            jspPage.setMessage("代收企业不能为空，请选择代收企业！");
                            return jspPage;
                        }
                        headBC.setValue("FastName_", fastName);
                        headBC.setValue("FastCorpNo_", col9.getString());
                    } else {
                        headBC.setValue("FastName_", "");
                        headBC.setValue("FastCorpNo_", "");
                    }
                }
                // Only drafts are saved; with any other status the page reports the document as
                // already effective and changes nothing.
                if ("0".equals(headBC.getString("Status_"))) {
                    var svr3 = TradeServices.TAppTranBC.modify.callLocal(this, dataBC);
                    if (svr3.isFail()) {
                        jspPage.setMessage(svr3.message());
                        return jspPage;
                    }
                    if ("finish".equals(submit)) {
                        // Making the document effective is a separate call after the save, so the
                        // save can succeed while this fails; the stored message tells the two
                        // cases apart.
                        var svr4 = TradeServices.TAppTranBC.updateStatus1.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
                        if (svr4.isFail()) {
                            buff.setValue("msg", String.format("您已结账成功，但单据生效失败，失败原因：%s", svr4.message()));
                        } else {
                            buff.setValue("msg", "您已结账成功，且单据已生效！");
                        }
                    } else {
                        buff.setValue("msg", "您已结账成功，请注意核对！");
                    }
                    // The redirect goes to modify, which reads and clears msg from this same
                    // buffer.
                    return new RedirectPage(this, "FrmMarketBC.modify");
                } else {
                    jspPage.setMessage(String.format("当前销售单【%s】已经生效，不允许做任何修改！", tbNo));
                    return jspPage;
                }
            }
        } catch (Exception e) {
            // Any exception raised inside the try block becomes the page message.
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Merges a scanned quantity into the document body or appends a new priced line, recomputes
     * amount and secondary quantity, and saves the whole DataSet through modify, writing success
     * or failure into result. Product data comes from TAppTranOD.SelectProduct for the document's
     * customer and warehouse.
     */
    private void appendBody(DataSet dataSet, String partCode, boolean isSpare, ScanResult result) throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        DataRow record = dataSet.head();
        String cusCode = record.getString("CusCode_");
        String tbNo = record.getString("TBNo_");
        var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", dataSet.head().getString("WHCode_")));
        if (svr.isFail()) {
            result.setMessage(svr.message());
            result.setResult(false);
            return;
        }
        var dataOut = svr.dataOut();
        // A missing num counts as one unit; for box-sold products it is multiplied by the
        // product's Rate1_, e.g. 1 with rate 6 adds 6 units.
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 1);
        double rate1 = dataOut.getDouble("Rate1_");
        if (dataOut.getBoolean("BoxSales_")) {
            num *= rate1;
        }
        // An existing line with the same part and free flag is increased, e.g. Num_ 5 plus 6 gives
        // 11; its price and discount stay as they were.
        if (dataSet.locate("PartCode_;IsFree_", partCode, isSpare)) {
            dataSet.setValue("Num_", dataSet.getDouble("Num_") + num);
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);
        } else {
            // A new line copies prices, names, units and rate from the product row before the
            // line's own fields are set.
            dataSet.append();
            //获取商品信息并增加记录到临时的销售单身中
            dataSet.copyRecord(dataOut.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_",
                    "Unit1_", "Rate1_", "UPControl_", "InNum_"});
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            price.prepare(partCode);
            // The chain ends with the product's own OriUP_ copied above, which serves as the
            // fallback when no customer pricing is found.
            double oriUP = price.of(partCode)
                    .orGetCCPrice(0d)               // 查看客户合约中是否存在
                    .orGetLastPrice()               // 查找当前最新价格
                    .orGetBasePrice()               // 查找基础价
                    .orElse(dataSet.getDouble("OriUP_")); // 使用商品定义中的价格
            dataSet.setValue("OriUP_", oriUP);
            //计算折扣
            if ((dataSet.getDouble("OriUP_") != 0) && (dataSet.getDouble("GoodUP_") != 0)) {
                // Discount is unit price over standard price with at most two decimals, e.g. 8.5
                // over 10 gives 0.85; a zero on either side sets 1.
                dataSet.setValue("Discount_", Utils.formatFloat("0.##", dataSet.getDouble("OriUP_") / dataSet.getDouble("GoodUP_")));
            } else {
                dataSet.setValue("Discount_", 1);
            }
            dataSet.setValue("Num_", num);
            // 是否加入赠品
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);
            dataSet.setValue("MakeNum_", 0);
            //已入库数置零
            dataSet.setValue("InNum_", 0);
            // It_ takes the row's position from recNo right after append; deleteBody and the
            // delete links use this number.
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("PartCode_", partCode);
            // 默认仓库代码
            dataSet.setValue("CWCode_", record.getString("WHCode_"));
            //最终集合标识
            dataSet.setValue("Final_", false);
            // 赠品数量大于0则为赠品
            dataSet.setValue("IsFree_", dataSet.getDouble("SpareNum_") > 0);
            //库存
            dataSet.setValue("CurStock_", dataOut.getDouble("Stock_"));
            // 要货日期
            dataSet.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
        }
        // 赠品不计金额
        if (dataSet.getBoolean("IsFree_")) {
            // The amount and secondary-quantity rules from here on run for both merged and new
            // lines.
            dataSet.setValue("OriAmount_", 0);
        } else {
            // 修改原币金额
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
        }
        // Same zero-rate guard as scanModify: a rate of 0 becomes 1, so Num1_ equals Num_.
        if (dataSet.getDouble("Rate1_") == 0) {
            dataSet.setValue("Rate1_", 1);
        }
        dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
        // The whole body is sent, so any other change held in dataSet is saved along with the
        // scanned line.
        var svr1 = TradeServices.TAppTranBC.modify.callLocal(this, dataSet);
        if (svr1.isOk()) {
            result.setMessage("商品保存成功");
            result.setResult(true);
        } else {
            result.setMessage(svr1.message());
            result.setResult(false);
        }
    }

    /**
     * Resolves a barcode to a product code. Returns null and marks result as failed when the
     * lookup fails; scanAppend then stops, the other callers search the body for a null code and
     * find no line.
     */
    private String getPartCodeByBar(ScanResult result, String barcode) {
        // 根据条码查询商品代码
        var svr = TradeServices.SvrMarketBE.getPartInfo.callLocal(this, DataRow.of("Barcode_", barcode));
        // On failure the lookup message and a false result go into the caller's result.
        if (svr.isFail()) {
            result.setMessage(svr.message());
            result.setResult(false);
            return null;
        }
        var dataOut = svr.dataOut();
        // Only Code_ from the service answer's current row is returned.
        return dataOut.getString("Code_");
    }

    /**
     * Forwards the function id to the inherited callDefault and returns its answer.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
