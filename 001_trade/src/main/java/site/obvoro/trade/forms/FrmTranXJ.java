/*
 * Runs the web pages for an inquiry sheet: a filtered list, a supplier picker, creation of a sheet
 * head, an edit page, JSON saving, row deletion and adding products from a shopping selection.
 * Each step calls a TradeServices or StockServices service locally and turns its result into a
 * page, a redirect or a ResultMessage. Per-user MemoryBuffers carry state between requests.
 * "FrmTranXJ" holds a one-shot "msg" that appendHead writes and execute shows. "FrmTranXJ.modify"
 * holds "tbNo", which saveData and appendBody read straight from the buffer, so they depend on an
 * earlier request having left the sheet number there.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Implements ShoppingForm so that product selection can hand chosen items to appendBody. Prototype
 * scope gives each injection its own instance rather than one shared singleton.
 */
@Webform(module = "TPur", name = "询价单", group = MenuGroupEnum.选购菜单)
@Permission("make.stdcost.material")
@Scope("prototype")
@Component
public class FrmTranXJ extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: a search form with defaults, a call to SvrTranXJ.search using the
     * form's data row, and a grid whose sheet numbers link to modify.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        header.setPageTitle("询价单");

        UIFooter footer = pages.getFooter();
        footer.addButton("增加", "FrmTranXJ.selectSup");
        UIToolbar toolbar = pages.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品询价单登记");

        // The buffer key "FrmTranXJ" is the one appendHead writes its error "msg" into before
        // redirecting here, so that message appears on this list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ")) {
            pages.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });
            VuiForm search = new VuiForm(pages.getContent());
            search.buffer(buff).action("FrmTranXJ").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.addBlock(style.getCodeName("供应商简称", "SupCode_", DialogConfig.showSupDialog()).placeholder("请点击获取供应商"));
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // Defaults run from the first day of the current month to today; they are set ahead of
            // readAll, so request values read afterwards can replace them.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search service receives the whole search row, with SearchText_, SupCode_, the
            // date range and Status_, as its input; on failure only the message is shown and no
            // grid is built.
            var svr = TradeServices.SvrTranXJ.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                pages.setMessage(svr.message());
                return pages;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = pages.createGrid(pages.getContent(), dataOut);
            ItField it = new ItField(grid);

            TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            // Each sheet number links to modify with tbNo as a query parameter.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranXJ.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col3 = new StringField(grid, "询价供应商", "SupName", 10);

            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 4);
            StringField col6 = new StringField(grid, "备注", "Remark_", 6);

            // Only phone clients get the columns regrouped into stacked lines; other clients keep
            // the columns as they were declared.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col6);
            }

            // 查看消息
            String msg = pages.getValue(buff, "msg");
            // The message is shown once and then blanked in the buffer, so a reload does not
            // repeat it.
            if (!"".equals(msg)) {
                pages.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return pages;
    }

    /**
     * Lists suppliers from SvrReviewSupXJ.getSupList with a checkbox per row; "下一步" submits the
     * checked codes in form2 to appendHead.
     */
    public IPage selectSup() {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        header.addLeftMenu("FrmTranXJ", "询价单");
        header.setPageTitle("选择互联供应商");
        UIToolbar toolbar = pages.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可批次选择互联供应商登记询价单");

        UIFooter footer = pages.getFooter();
        footer.addButton("下一步", "javascript:submitForm('form2','1','FrmTranXJ.appendHead')");
        // Ties the footer's check-all control to the per-row checkboxes named checkBoxName.
        footer.setCheckAllTargetId("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ.selectSup")) {
            pages.addScriptCode(html -> {
                html.println("trCheck();");
            });
            VuiForm search = new VuiForm(pages.getContent());
            search.buffer(buff).action("FrmTranXJ.selectSup").dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSup_search");
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Failure stops before form2 is built, so the page then has no checkboxes to submit.
            var svr = TradeServices.SvrReviewSupXJ.getSupList.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                pages.setMessage(svr.message());
                return pages;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(pages.getContent());
            // The id must stay "form2", because the footer's submitForm call names this form;
            // otherwise the checked codes would not reach appendHead.
            form.setId("form2");
            DataGrid grid = pages.createGrid(form, dataOut);
            ItField it = new ItField(grid);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createText((record, html) -> {
                // Each checkbox posts its row's Code_, so appendHead receives one checkBoxName
                // value per checked supplier.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
            });
            SupField col1 = new SupField(grid, "供应商名称", "Code_", "Name_");
            StringField col2 = new StringField(grid, "企业编号", "VineCorp_", 4);
            StringField col3 = new StringField(grid, "主责人员", "Contact_", 6);
            StringField col4 = new StringField(grid, "手机", "Mobile_", 6);
            StringField col5 = new StringField(grid, "电话", "Tel1_", 6);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            // 查看消息
            String msg = pages.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pages.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return pages;
    }

    //选择添加的供应商
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ")) {
            String[] supCodes = getRequest().getParameterValues("checkBoxName");
            // The guard also protects the subSequence below: with no codes the builder would be
            // empty and length minus one would be negative.
            if (supCodes == null || supCodes.length == 0) {
                buff.setValue("msg", "请先选择供应商！");
                return new RedirectPage(this, "FrmTranXJ");
            }
            StringBuilder supCode = new StringBuilder();
            // Codes are joined with a trailing comma that subSequence then drops, e.g.
            // ["S01","S02"] gives "S01,S02," and then "S01,S02".
            for (String item : supCodes) {
                supCode.append(item).append(",");
            }
            var svr = TradeServices.SvrTranXJ.append.callLocal(this,
                    DataRow.of("SupCode_", supCode.subSequence(0, supCode.length() - 1)));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranXJ");
            }
            // The new sheet number comes from the head of the append service's output.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranXJ.modify?tbNo=%s", tbNo));
        }
    }

    //主表基本信息
    public IPage modify() {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        header.addLeftMenu("FrmTranXJ", "询价单");
        pages.addScriptFile("js/modifyDocument-7.js");
        pages.addScriptFile("js/pur/FrmTranSA_modify-1.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ.modify")) {

            // pages.getValue reads tbNo through the modify buffer; an empty value leaves only an
            // error message on the page.
            var tbNo = pages.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                pages.setMessage("缓存出错，找不到要修改的询价单单号！");
                return pages;
            }

            UIFormHorizontal search = pages.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            pages.setSearchWaitingId(search.getId());

            //创建表头字段
            initHeadFields(search);

            // Save is a plain button whose saveTran script posts to saveData rather than
            // submitting the form; the other buttons carry a "status" value that readAll reports
            // below.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('" + "FrmTranXJ.saveData" + "',this)");

            var bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            var bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            var bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            //更新下载对应的数据
            LocalService svrDownload = new LocalService(this, TradeServices.SvrTranXJ.download.id());
            DataRow headDownload = svrDownload.dataIn().head();
            headDownload.setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                pages.setMessage(svrDownload.message());
                return pages;
            }
            DataSet dataOut = svrDownload.dataOut();

            // readAll returns the submitted button, if any. Its data is the status value (e.g. "1"
            // for 生效, "-1" for 作废, "0" for 撤销), which is parsed and sent to update_status with
            // tbNo.
            var submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                var svrUpdate = new LocalService(this, TradeServices.SvrTranXJ.update_status.id());
                var headUpdate = svrUpdate.dataIn().head();
                headUpdate.setValue("Status_", updateStatus);
                headUpdate.setValue("TBNo_", tbNo);
                if (!svrUpdate.exec()) {
                    // The button name fills the message, e.g. clicking 生效 gives "单据生效成功！" or
                    // "单据生效失败，原因：…".
                    pages.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svrUpdate.message()));
                } else {
                    pages.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // Reloads after any status change, so the head and buttons reflect the stored state
            // rather than the pre-update download.
            var svrReload = new LocalService(this, TradeServices.SvrTranXJ.download.id());
            var headReload = svrReload.dataIn().head();
            headReload.setValue("TBNo_", tbNo);
            if (!svrReload.exec()) {
                pages.setMessage(svrReload.message());
                return pages;
            }
            dataOut = svrReload.dataOut();
            search.setRecord(dataOut.head());

            // Status decides the buttons. At 0 the sheet is editable and 撤销 is removed; any other
            // value removes save, 生效 and 作废; -1 also removes 撤销, so e.g. status 1 keeps only 撤销.
            int status = dataOut.head().getInt("Status_");
            pages.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // The auto-save interval from the user's TranAutoSave option is passed to initTran
                // on the client.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            if (status == 0) {
                header.setPageTitle("修改询价单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看询价单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);

                //已作废的单据不显示撤销
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }


            //创建表体
            var acform = new UIForm(pages.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranXJ.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);
            initBodyFields(grid, status);

            UIFooter footer = pages.getFooter();

            UIToolbar toolbar = pages.getToolBar(this);
            UISheetHelp sectionSup = new UISheetHelp(toolbar);
            sectionSup.addLine("维护询价单的内容");

            // SupCode_ is the comma list built by appendHead. Each code is looked up in one batch
            // SupInfoEntity query and joined with "、", which leaves a trailing separator, e.g.
            // "S01,S02" gives "A、B、".
            String supCode = dataOut.head().getString("SupCode_");
            if (!"".equals(supCode)) {
                var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String[] arr = supCode.split(",");
                StringBuilder supName = new StringBuilder();
                sectionSup.addLine("询价供应商：");
                for (String item : arr) {
                    supName.append(sl.getOrDefault(SupInfoEntity::getShortName_, item)).append("、");
                }
                sectionSup.addLine(supName.toString());
            }
            //汇总行
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                new StrongItem(section).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
            }
            // Adding products is offered only while the sheet is at status 0.
            if (status == 0) {
                footer.addButton("增加", "FrmTranXJ.selectProduct");
            }

            // 查看消息
            String msg = pages.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pages.setMessage(msg);
                buff.setValue("msg", "");
            }

            //刷新购物车数量
            var shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.XJ, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.XJ, tbNo);
            }
        }
        return pages;
    }

    //保存表头 表身数据
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        var val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ.modify")) {
            var tbNo = buff.getString("tbNo");

            // tbNo is read directly from the buffer, so a modify page must have been opened in
            // this session first.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            var svrDownload = new LocalService(this, TradeServices.SvrTranXJ.download.id());
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                rm.setMessage(svrDownload.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            var dataOut = svrDownload.dataOut();
            // copyValues takes the posted head fields onto the downloaded head, so head edits
            // travel with the same save.
            dataOut.head().copyValues(dataSet.head());
            // Restricting copyRecord to these two fields means posted values for any other column,
            // such as PartCode_ or Unit_, are ignored.
            var defs = new FieldDefs();
            for (String code : Arrays.asList("Num_", "Remark_")) {
                defs.add(code);
            }
            // Rewinds the posted set so the fetch loop visits every posted row from the start.
            dataSet.first();
            while (dataSet.fetch()) {
                // locate also moves dataOut's cursor to the matching row, which is the row
                // copyRecord writes into; an unknown It_ aborts the whole save before modify is
                // called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            var svr = TradeServices.SvrTranXJ.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    //删除表身
    public IPage deleteBody() throws IOException {
        JspPageDialog pages = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ.modify")) {

            var tbNo = pages.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            var svrDownload = TradeServices.SvrTranXJ.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                rm.setMessage(svrDownload.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsXJ = svrDownload.dataOut();
            var its = getRequest().getParameterValues("it");
            if (its != null) {
                for (var it : its) {
                    // locate places the cursor on the matching row, and delete removes that row
                    // from dsXJ before the set is passed to modify.
                    if (dsXJ.locate("It_", it)) {
                        dsXJ.delete();
                    }
                }
            }

            var svrModify = TradeServices.SvrTranXJ.modify.callLocal(this, dsXJ);
            if (svrModify.isFail()) {
                rm.setMessage(svrModify.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    //选择商品
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranXJ.selectProduct");
        return gather.exec();
    }

    /**
     * Adds selected products to the sheet whose number is in the modify buffer. An empty list
     * returns at once without any message. Any failure before modify returns with a message and
     * nothing saved. Exceptions are caught and passed on as messages.
     */
    @Override
    public void appendBody(JspPageDialog pages, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ.modify")) {
            var tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的进货单号！");
                return;
            }

            //下载指定单号的询价单
            var svrDownload = TradeServices.SvrTranXJ.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                sh.addMessage(svrDownload.message());
                return;
            }
            DataSet dsXJ = svrDownload.dataOut();
            for (ShopRecord item : items) {
                var partCode = item.getPartCode();
                // Each part code is looked up through TAppPartStock.SelectProduct; the current
                // record of that output supplies the copied fields.
                var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }

                DataSet dataSource = svr.dataOut();
                // Fields are copied by position, so Code_ lands in PartCode_ and the other three
                // keep their names; both arrays must stay the same length and order.
                String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_"};
                String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_"};
                // A part already in the body only gains quantity, e.g. Num_ 5 plus an item of 3
                // gives 8. Rows appended earlier in this loop are searched too, so repeated part
                // codes in items merge into one row.
                if (dsXJ.locate("PartCode_", item.getPartCode())) {
                    dsXJ.setValue("Num_", dsXJ.getDouble("Num_") + item.getNum());
                } else {
                    dsXJ.append();
                    dsXJ.copyRecord(dataSource.current(), sourceFields, targetFields);
                    // It_ takes the new row's record number; saveData and deleteBody later match
                    // rows by this value.
                    dsXJ.setValue("It_", dsXJ.recNo());
                    dsXJ.setValue("TBNo_", tbNo);
                    dsXJ.setValue("Num_", item.getNum());
                    // New rows start with zero prices, not final, and an empty remark.
                    dsXJ.setValue("MinUP_", 0);
                    dsXJ.setValue("MaxUP_", 0);
                    dsXJ.setValue("AvgUP_", 0);
                    dsXJ.setValue("Final_", false);
                    dsXJ.setValue("Remark_", "");
                }
            }

            var svrModify = TradeServices.SvrTranXJ.modify.callLocal(this, dsXJ);
            if (svrModify.isFail()) {
                sh.addMessage(svrModify.message());
                return;
            }

            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);

            // 集中更新购物车例数
            sh.setNum(dsXJ.size());

            //刷新询价单购物车
            var shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.XJ, tbNo, dsXJ.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Builds the head fields: sheet number and both user fields are read-only, and the date is
     * required and must match yyyy-MM-dd.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, "单据单号", "TBNo_").setReadonly(true);
        new DateField(search, "单据日期", "TBDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        new StringField(search, "管理编号", "ManageNo_");
        new StringField(search, "备注", "Remark_");
        new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
        new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
    }

    /**
     * Builds the body columns. Num_ and Remark_ are editable only at status 0, which is also the
     * only status that gets a delete link. A second line holds the remark under a blank first
     * cell.
     */
    private void initBodyFields(DataGrid grid, int status) {
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        StringField col2 = new StringField(grid, "单位", "Unit_", 3);
        col2.setReadonly(true);
        DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
        // Edits to the quantity call onGridEdit() on the client.
        col3.getEditor().setOnUpdate("onGridEdit()");
        col3.setReadonly(status != 0);
        OperaField fdDelete = null;
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                // The delete link passes the row's It_ to deleteAlter, which targets deleteBody.
                url.setSite(String.format("javascript:deleteAlter('FrmTranXJ.deleteBody',%s)", record.getInt("It_")));
            });
        }
        var line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, "备注", "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark cell spans all master columns but one, so with the blank cell the line
        // matches the grid width; e.g. in draft the master line has 5 fields, giving a span of 4
        // plus 1.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (this.getClient().isPhone()) {
            // fdDelete stays null when the status is not 0, so the phone line omits it in that
            // case.
            if(status == 0){
                grid.addLine().addItem(it, col1, fdDelete);
            }else {
                grid.addLine().addItem(it, col1);
            }

            grid.addLine().addItem(col2, col3).setTable(true);
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
