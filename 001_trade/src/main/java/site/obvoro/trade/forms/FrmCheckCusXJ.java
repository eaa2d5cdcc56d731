/*
 * Lets the current company, acting as a supplier, quote prices on inquiry sheets issued by the
 * customer company it has selected, with each remote call carrying a token for that customer
 * company. execute lists the customer's valid inquiry sheets for a date range, and each sheet
 * number links to modify. modify downloads the sheet for this company's supplier code, applies any
 * confirm or revoke the user submitted, reloads it, and shows editable head and line fields.
 * saveData takes the edited lines as JSON from the page script and sends the merged sheet back.
 * changeCus and selectCus let the user switch customers, and modify and saveData share tbNo and
 * supCode through one per-user memory buffer keyed "FrmCheckCusXJ.modify".
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope gives each lookup of this form its own instance, so request-bound state
 * such as the buffers and request parameters is not shared between users.
 */
@Webform(module = "TPur", name = "协力商报价", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Component
@Scope("prototype")
public class FrmCheckCusXJ extends CustomForm {

    /**
     * Builds the list page: a search form preset to the current month, a remote search on the
     * customer side filtered by this company's supplier code and valid status, and a grid whose
     * sheet numbers open modify.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("协力商报价");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("点击单号对下游询价商品进行报价");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("切换下游").setSite("FrmCheckCusXJ.changeCus");

        // The buffer is keyed by user and form name and is closed by try-with-resources on every
        // return path, including the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusXJ")) {
            FrmTranSA obj = Application.getBean(FrmTranSA.class);
            String cusCorpNo = obj.getCusCorpNo();
            // The supplier code is looked up from the customer company number and the current
            // company number; it filters the search and is passed on to modify in each row link.
            String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());
            String cusName = OurInfoList.getShortName(cusCorpNo);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmCheckCusXJ").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 已经设置了下游商，则显示下游商简称
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("下游简称", "cusName").readonly(true)));
            search.dataRow().setValue("cusName", cusName);
            search.dataRow().setValue("cusName", cusName);
            // 单据日期
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // Default range runs from the first day of the current month to today, for example
            // from the 1st to the 20th when opened on the 20th; these defaults are set before
            // loadConfig and readAll run.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Status_", 1); // 查询有效的单据
            // Copies every value from the search row, the display-only cusName and the two date
            // bounds, into the service request after the fixed filters.
            headIn.copyValues(search.dataRow());

            // The token is built for the customer company, so the search runs against the
            // customer's inquiry sheets rather than this company's data.
            ServiceSign svr = TradeServices.SvrTranXJ.search.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            // On failure the page is returned with only the message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            // Each sheet number links to modify with the sheet number and the supplier code as
            // parameters.
            col1.createUrl((record, url) -> {
                url.setSite("FrmCheckCusXJ.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("supCode", supCode);
            });

            DateField col2 = new DateField(grid, "单据日期", "TBDate_");

            StringField col3 = new StringField(grid, "询价供应商", "SupName", 10);
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The text is looked up by supCode, not by a value from the row, so every row shows
            // the same supplier short name.
            col3.createText((record, html) -> {
                html.print(sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
            });

            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 4);

            StringField col6 = new StringField(grid, "备注", "Remark_", 6);

            // On a phone the columns are regrouped into four lines, with date and management
            // number side by side as a table row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col6);
            }

            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one inquiry sheet for quoting. It downloads the sheet, applies a confirm or revoke if
     * one of those buttons was submitted, then downloads it again so the page reflects the new
     * state. The SupFinal flag of the reloaded head decides which buttons remain and whether price
     * and remark stay editable.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCheckCusXJ", "协力商报价");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");

        ReportOptions report = new ReportOptions(this);
        // Unit prices are shown unless the user's report option is set to hide them; the flag only
        // controls the width of the price column.
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusXJ.modify")) {
            // 单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a sheet number there is nothing to download, so the page stops with a
            // message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的询价单单号！");
                return jspPage;
            }

            FrmTranSA obj = Application.getBean(FrmTranSA.class);
            String cusCorpNo = obj.getCusCorpNo();
            String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());
            // Stored so that saveData, which opens the buffer under the same key, can send the
            // same supplier code.
            buff.setValue("supCode", supCode);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 录入区设置
            initHeadFields(search);

            // Save is a plain button whose script posts the lines to saveData without submitting
            // the form; confirm and revoke are submit buttons whose data, "1" or "0", becomes the
            // new status.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmCheckCusXJ.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "确认", "status", "1");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("SupCode_", supCode);
            // This first download must succeed before any status change is sent; its result is
            // replaced by the reload further down.
            ServiceSign svr = TradeServices.SvrTranXJ.downloadSupXJ.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // readAll returns the button that submitted the form, or null on a plain visit, in
            // which case no status update is sent.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button data is the new status, for example 1 after clicking confirm and 0
                // after clicking revoke.
                int updateStatus = Integer.parseInt(submit.getData());
                DataRow headIn2 = new DataRow();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);
                headIn2.setValue("SupCode_", supCode);
                ServiceSign svr2 = TradeServices.SvrTranXJ.updateSupXJ_status.callRemote(new RemoteToken(this, cusCorpNo),
                        headIn2);
                if (svr2.isFail()) {
                    // The button name (save, confirm or revoke) is inserted into the message, so
                    // the user sees which action failed or succeeded.
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新提取数据
            DataRow headIn3 = new DataRow();
            // Reloading after the status call makes the head, the SupFinal flag and the lines
            // match what the service now holds.
            headIn3.setValue("TBNo_", tbNo);
            headIn3.setValue("SupCode_", supCode);
            ServiceSign svr3 = TradeServices.SvrTranXJ.downloadSupXJ.callRemote(new RemoteToken(this, cusCorpNo),
                    headIn3);
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            boolean supFnl = dataOut.head().getBoolean("SupFinal");
            // The page script receives 1 for a sheet the supplier has confirmed and 0 otherwise.
            int status = supFnl ? 1 : 0;
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // Passes the user's auto-save interval in seconds to the page script.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Only one state's buttons stay: an unconfirmed sheet keeps save and confirm, and a
            // confirmed one keeps only revoke.
            if (!supFnl) {
                // 未被供应商确认，可以修改
                header.setPageTitle("修改询价单");
                // 隐藏撤销按钮
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看询价单");
                // 隐藏确认和保存按钮
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
            }

            // 表格对象
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the lines of a sheet on one page, so the totals and the
            // script work on all rows at once.
            grid.getPages().setPageSize(10000);
            // 检视明细行
            initBodyFields(grid, supFnl, showInUP);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("对下游询价商品进行报价并生效");

            // Totals are shown only when the sheet has lines; for example lines with quantities 2
            // and 3 show 5 under the id totalNum.
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");

                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();

                // 数量合计
                new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
            }

            // 处理提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } catch (DataQueryException e) {
            // The buffer is closed by the try block before the message page is returned.
            return jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Saves the quoted prices posted as JSON in the "data" parameter. It downloads the current
     * sheet again, copies only OriUP_ and Remark_ from each posted line onto the line with the
     * same It_, and sends the whole sheet to modifySupXJ. Early failures print the result message
     * straight to the response and return null, while the final outcome is returned as a JSON
     * page.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusXJ.modify")) {
            // Reads the sheet number and supplier code left in the buffer opened under modify's
            // key.
            String tbNo = buff.getString("tbNo");
            String supCode = buff.getString("supCode");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            FrmTranSA obj = Application.getBean(FrmTranSA.class);
            String cusCorpNo = obj.getCusCorpNo();

            // A fresh download supplies every line and field, so lines and fields the page did not
            // post keep their stored values.
            ServiceSign svr = TradeServices.SvrTranXJ.downloadSupXJ.callRemote(new RemoteToken(this, cusCorpNo),
                    DataRow.of("TBNo_", tbNo, "SupCode_", supCode));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr.dataOut();

            // Only unit price and remark are copied from the posted lines; quantity, unit and the
            // rest always come from the download.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("OriUP_", "Remark_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // locate also positions dataOut on the matching line for the copy below; a posted
                // line number missing from the sheet, for example 7, aborts the save before
                // anything is sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);

            // Head carries the sheet number and supplier code, and the body carries every merged
            // line of the sheet.
            dataIn.appendDataSet(dataOut);

            ServiceSign svr2 = TradeServices.SvrTranXJ.modifySupXJ.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
            // The result flag is set to true only when the service succeeds; otherwise only the
            // service message is returned.
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr2.message());
            }

            return new JsonPage(this).setData(rm);
        } catch (DataQueryException e) {
            return new JsonPage(this).setData(e.getMessage());
        }
    }

    /**
     * Lists each customer linked to this company as a block showing its short name, icon and main
     * goods, with a link that passes the customer company number to selectCus.
     */
    public IPage changeCus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCheckCusXJ", "协力商报价");
        header.setPageTitle("选择下游");

        DataSet dataSet = getCusInfo();
        dataSet.first();
        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");

        while (dataSet.fetch()) {
            String cusCorpNo = dataSet.getString("CusCode_");

            Block301 block = new Block301(ui);
            block.getLeftIcon().setSrc(ImageConfig.BLOCK301_LEFT());
            String readme = "";

            // One query per customer reads its book info record for an icon and a description of
            // main goods.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", cusCorpNo);
            mongo.open();
            if (!mongo.eof()) {
                String iconImage = mongo.getString("iconImage_");
                // The default icon set above stays when the record has no icon.
                if (!"".equals(iconImage)) {
                    block.getLeftIcon().setSrc(iconImage);
                }
                readme = mongo.getString("readme_");
            }

            block.setTitle("%s", dataSet.getString("ShortName_"));
            // Shows a placeholder when the customer has no book info record or an empty
            // description.
            block.add("主营商品", "".equals(readme) ? "(未设置)" : readme);
            UrlRecord url = block.getOperator();
            url.setSite("FrmCheckCusXJ.selectCus");
            url.putParam("cusCorpNo", cusCorpNo);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("若有多个下游可在此进行切换");
        return jspPage;
    }

    /**
     * Stores the chosen customer company number through the local saveOptions service and
     * redirects to the list page; a failed save raises WorkingException with the service message
     * instead.
     */
    public IPage selectCus() throws WorkingException {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");

        ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        return new RedirectPage(this, "FrmCheckCusXJ");
    }

    /**
     * Adds the head fields of the sheet; all but the date are read-only, and the date must match
     * yyyy-MM-dd.
     */
    private void initHeadFields(UIFormHorizontal search) throws DataQueryException {
        StringField field0 = new StringField(search, "单据单号", "TBNo_");
        field0.setReadonly(true);
        DateField field = new DateField(search, "单据日期", "TBDate_");
        field.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

        FrmTranSA obj = Application.getBean(FrmTranSA.class);
        String cusName = OurInfoList.getShortName(obj.getCusCorpNo());
        StringField field2 = new StringField(search, "下游简称", "CorpName_");
        // Prints the selected customer's short name fetched once here, not the value of CorpName_
        // in the record.
        field2.setReadonly(true).createText((record, html) -> {
            html.print(cusName);

        });
        field2 = new StringField(search, "管理编号", "ManageNo_");
        field2.setReadonly(true);
        field2 = new StringField(search, "备注", "Remark_");
        field2.setReadonly(true);
        UserField user = new UserField(search, "更新人员", "UpdateUser_", "UpdateName_");
        user.setReadonly(true);
        user = new UserField(search, "建档人员", "AppUser_", "AppName_");
        user.setReadonly(true);

    }

    /**
     * Adds the line columns; fnl makes unit price and remark read-only for a confirmed sheet, and
     * shoInUP false hides the price by giving it zero width.
     */
    private void initBodyFields(DataGrid grid, boolean fnl, boolean shoInUP) {
        // 业务序号
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");

        // 行1 名称规格/规格编码
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");

        // 行2 单位/数量
        StringField col2 = new StringField(grid, "单位", "Unit_", 3);
        col2.setReadonly(true);
        DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
        col3.setReadonly(true);

        // 行3 报价/确认
        DoubleField col4 = new DoubleField(grid, "单价", "OriUP_", 4);
        col4.setReadonly(fnl);
        if (!shoInUP) {
            col4.setWidth(0);
        }

        BooleanField col5 = new BooleanField(grid, "确认否", "SupFinal_", 4);
        col5.setBooleanText("已确认", "未确认");

        // 行4 备注/空
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        // 行4 备注
        StringField col12 = new StringField(line1, "备注", "Remark_", 2);
        col12.setReadonly(fnl);
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // On a phone the columns are regrouped into three lines, with unit and quantity, and price
        // and confirmation, each side by side.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
    }

    /**
     * Returns the customers linked to this company, read through a local service; changeCus uses
     * their CusCode_ and ShortName_ fields, and a failed call raises WorkingException.
     */
    private DataSet getCusInfo() throws WorkingException {
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        return svr.dataOut();
    }

    /**
     * Passes every function id unchanged to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
