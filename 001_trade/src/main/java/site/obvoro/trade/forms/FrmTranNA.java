/*
 * Manages batch purchase-request documents, which turn production-order batches into required
 * material quantities, through pages and JSON endpoints that call the TradeServices.SvrTranNA
 * services. execute lists documents matching a search, and appendHead creates a new head and
 * redirects to modify. modify loads one document by the tbNo read through the per-user
 * "FrmTranNA.modify" buffer, applies status-button submissions and shows the buttons the status
 * allows. selectMK lists production-order lines whose checked rows post to appendBody; deleteBody
 * and saveData serve page script and read tbNo from that same buffer key. Messages travel across
 * redirects in a "msg" buffer value that the target page shows once and then clears.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.TranNaHEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * 批次申购单
 *
 */
@Webform(module = "TPur", name = "批次申购单", group = MenuGroupEnum.日常操作)
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmTranNA extends CustomForm {

    /**
     * Builds the list page: search defaults, the search service call, then either a card view on
     * phones or a grid on other clients, and finally any pending message.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("批次申购单");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("维护批次申购单，用于处理制令单批次将需求用量计算出来");

        // 增加的按钮
        UIFooter footer = jspPage.getFooter();
        // Checks the append right of the same permission the class is annotated with; without it
        // the "增加" button that leads to appendHead is not offered.
        PassportRecord ps = new PassportRecord(this, "make.purchase.manage");
        if (ps.isAppend()) {
            footer.addButton("增加", "FrmTranNA.appendHead");
        }

        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        jspPage.addScriptCode(html -> html.print("trCheck();"));

        // 开始生成查询面板
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA")) {
            DataSet dataSet;
            // Defaults for the search: the first to the last day of the current month, status_
            // "-2" and at most 500 records. search.readAll below can replace any of them with
            // values from the request or the buffer.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            // Attaching the "FrmTranNA" buffer lets the form keep the criteria between visits;
            // appendHead writes its failure message into this same buffer key.
            search.buffer(buff);
            search.dataRow(dataRow);

            search.action(FrmTranNA.class.getSimpleName());

            // Phones use the plain template with the optional fields hidden by default, while
            // other clients use the "_pc" template where the user chooses which fields to show.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The free-text box and the record limit are bound to SearchText_ and MaxRecord_, so
            // the 500 default above caps the rows the service returns.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            search.addBlock(
                            style.getDateRange("单据日期", "TBDate_From", "TBDate_To").required(true).placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);

            // status_ is edited through TBStatusEnum.statusMap, so the search sends the map key
            // rather than a label.
            FormStringField fdStatus = style.getString("单据状态", "status_");
            fdStatus.toMap(TBStatusEnum.statusMap);
            search.addBlock(fdStatus).display(display);

            search.loadConfig(this);
            search.strict(false);

            // readAll merges the submitted values into the data row, and the whole row goes to the
            // search service. On failure only the message is shown and the page is returned
            // without results.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrTranNA.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                dataSet = svr.dataOut();
            }

            // Phones get one card per record built from blocks, and other clients get a table
            // grid; both read the same result set.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataSet);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The link supplier reads tb_no_ from dataSet itself, not from a passed record, so
                // each card links to its own document only because the chunk moves dataSet to the
                // current row while rendering.
                block1.slot1(chunkStyle.getTBNo(dataSet, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranNA.modify");
                    url.putParam("tbNo", dataSet.getString("tb_no_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("单据日期", "tb_date_"));
                block2.slot1(blockStyle.getRowString2("管理编号", "manage_no_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // mode_ and finish_ hold numbers; toList turns them into the labels of the NaMode
                // and NaFinish enums.
                block3.slot0(blockStyle.getRowNumber("计算模式", "mode_").toList(TranNaHEntity.NaMode.values()));
                block3.slot1(blockStyle.getRowNumber("结案状态", "finish_").toList(TranNaHEntity.NaFinish.values()));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("备注", "remark_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowString2("更新人员", "update_name"));
                block5.slot1(blockStyle.getRowString2("更新时间", "update_date_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(blockStyle.getRowString2("建档人员", "create_name"));
                block6.slot1(blockStyle.getRowString2("建档时间", "create_date_"));
                
            } else {

                // The grid sits inside a form with id "form2".
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");

                // 显示表格
                DataGrid grid = new DataGrid(form);
                grid.setDataSet(dataSet);
                new ItField(grid);

                AbstractField col1 = new TBNoFieldNew(grid, "单据编号", "tb_no_", "status_");
                // As in the card view, the URL is built from dataSet's current row during output,
                // giving FrmTranNA.modify?tbNo=<tb_no_> for each row.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranNA.modify");
                    url.putParam("tbNo", dataSet.getString("tb_no_"));
                });
                new DateField(grid, "单据日期", "tb_date_");
                new StringField(grid, "管理编号", "manage_no_");
                new OptionField(grid, "计算模式", "mode_").copyValues(TranNaHEntity.NaMode.values());
                new OptionField(grid, "结案状态", "finish_").copyValues(TranNaHEntity.NaFinish.values());
                new StringField(grid, "备注", "remark_", 10);
                new StringField(grid, "更新人员", "update_name");
                new DateField(grid, "更新时间", "update_date_", 10);
                new StringField(grid, "建档人员", "create_name", 6);
                new DateField(grid, "建档时间", "create_date_");

                // A second line per record holds an empty cell and the approval-progress text
                // (CheckRecord). setBeforeOutput hides that line for records whose CheckRecord is
                // empty.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "签核进度", "CheckRecord", 2).setReadonly(true);
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("CheckRecord"))));
                // Cell 1 is the progress cell, and its span equals the master line's field count,
                // so it stretches across the row; with 11 master fields it spans 11 columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // Shows a message left by another action, such as a failed appendHead, then blanks it
            // so it does not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edit page for one document: it loads by tbNo, applies a pressed status button, reloads, then
     * picks buttons, footer, grid columns and the script state from the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranNA", "批次申购单");
        header.setPageTitle("内容");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("维护批次申购单内容");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
            // An empty tbNo means neither the request nor the buffer supplied a number, so nothing
            // can be loaded.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的批次申购单号！");
                return jspPage;
            }
            // This first download only supplies the current status, which decides what the revoke
            // button will send before any change is applied.
            ServiceSign svr = TradeServices.SvrTranNA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();

            // The head is edited in a search-style horizontal form bound to the buffer, and it
            // posts back to modify.
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId(search.getId());
            search.setAction("FrmTranNA.modify");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");

            // status_ is kept as a hidden field so the head's status travels with the form without
            // being editable.
            new StringField(search, "单据状态", "status_").setHidden(true);
            new StringField(search, "单据单号", "tb_no_").setReadonly(true);
            new DateField(search, "单据日期", "tb_date_");
            new OptionField(search, "计算模式", "mode_").copyValues(TranNaHEntity.NaMode.values());
            new OptionField(search, "结案状态", "finish_").copyValues(TranNaHEntity.NaFinish.values());
            new StringField(search, "管理编号", "manage_no_");
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);

            // Save is a plain button whose script sends the data to saveData as JSON. The status
            // buttons carry the target status ordinal as their data, and readAll reports the
            // pressed one.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranNA.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "" + TBStatusEnum.已生效.ordinal());
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "" + TBStatusEnum.已作废.ordinal());
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Revoke sends 已送签's ordinal when the document is currently 已送签; in every other status
            // it sends 未生效's ordinal, so revoking an effective document asks for it to return to
            // 未生效.
            if (dataSet.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "" + TBStatusEnum.已送签.ordinal());
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "" + TBStatusEnum.未生效.ordinal());
            }
            bt3.setCSSClass_phone("revoke");
            // 签核按钮
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // Passes the requested status and the document number to update_status; on failure
                // the message names the button, e.g. "单据生效失败，原因：…".
                ServiceSign svr2 = TradeServices.SvrTranNA.update_status.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                if (svr2.isFail()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    // 送签后重新打开单据
                    if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                        // A WorkFlow_ value in the reply means the change started an approval
                        // flow; the message is parked in the buffer and the page is redirected so
                        // it reopens on fresh data.
                        buff.setValue("msg", "单据送签成功！");
                        return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", tbNo);
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        // Without an approval flow the change is reported in place and the new
                        // status is written into the already loaded head.
                        dataSet.head().setValue("status_", updateStatus);
                    }
                }
            }

            // Downloads again so that the head, the body and the status reflect any change made
            // above.
            ServiceSign svr3 = TradeServices.SvrTranNA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataSet = svr3.dataOut();
            search.setRecord(dataSet.head());
            // This status drives the button pruning, the delete column and the page_main call.
            // Status_ and TB_ are placed on the form's current record beside the loaded head
            // fields.
            int status = dataSet.head().getInt("status_");
            search.current().setValue("Status_", status);
            search.current().setValue("TB_", TBType.NA.name());
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // Runs page_main with the status and starts initTran with the user's auto-save
                // interval from TranAutoSave.
                html.println("page_main(%s);", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 界面切换
            jspPage.addScriptFunction(html -> {
                // Generated script: a nonzero status makes every form input read-only, disables
                // selects and checkboxes, and removes images from the first form's spans. With
                // status 0, grid rows whose opera_type_ is 0 get ass_num_, select_ and remark_
                // locked.
                html.println("function page_main(status) {");
                html.println("    if (status != 0) {");
                html.println("        $(\"form input\").attr(\"readonly\", true);");
                html.println("        $(\"form select\").attr(\"disabled\", true);");
                html.println("        $(\"[type='checkbox']\").attr(\"disabled\", true);");
                html.println("        $(\"content form:first-of-type span img\").remove();");
                html.println("    } else {");
                html.println("        $.each($(\".dbgrid tr\"), function() {");
                html.println("            if ($(this).find(\"th\").length == 0) {");
                html.println("                var row = new GridRow(this);");
                html.println("                if (row.get(\"opera_type_\") == 0) {");
                html.println("                    row.getCell(\"ass_num_\").find(\"input\").attr(\"readonly\", \"readonly\");");
                html.println("                    row.getCell(\"select_\").find(\"input\").attr(\"disabled\", \"disabled\");");
                html.println("                    row.getCell(\"remark_\").find(\"input\").attr(\"readonly\", \"readonly\");");
                html.println("                }");
                html.println("            }");
                html.println("        });");
                html.println("    }");
                html.println("}");
            });

            // 返回工作流的值，若有值则已经触发送签
            UICustomPage returnPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (returnPage != null)
                return returnPage;

            // Buttons by status: 未生效 keeps save, 生效 and 作废 and gains the footer "增加" to selectMK.
            // Any other status keeps only revoke, and 已作废 shows no buttons at all.
            if (status == TBStatusEnum.未生效.ordinal()) {
                // 能添加明细
                search.getButtons().remove(bt3);
                UIFooter footer = jspPage.getFooter();
                footer.addButton("增加", "FrmTranNA.selectMK");

            } else {
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废.ordinal()) {
                    search.getButtons().remove(bt3);
                }
            }

            // The body grid sits in a form aimed at deleteBody, with id "deleteBody".
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranNA.deleteBody");

            DataGrid grid = jspPage.createGrid(acform, dataSet);
            // A page size of 10000 lets the whole body show on one page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center").setShortName("");
            AbstractField col1 = new StringField(grid, "制令单号", "mk_no_", 6);
            AbstractField col2 = new StringField(grid, "制序", "mk_it_", 2);
            AbstractField col3 = new StringField(grid, "品名规格", "PartCode_", 6);
            // A second PartCode_ column shows the description and spec, with an empty short name.
            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            AbstractField col5 = new StringField(grid, "单位", "Unit_", 2);
            AbstractField col6 = new StringField(grid, "数量", "Num_", 2);
            AbstractField col7 = new StringField(grid, "订单单号", "ordNo", 6);
            AbstractField col8 = new StringField(grid, "订序", "ordIt", 2);
            AbstractField col9 = new DateField(grid, "预交货期", "OutDate_");

            OperaField fdDelete = null;
            // Lines can be deleted only while the document is 未生效.
            if (status == TBStatusEnum.未生效.ordinal()) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    // The link calls deleteAlter with the line number and a callback that
                    // reapplies page_main. For it_ 3 and status 0 the URL is
                    // javascript:deleteAlter('FrmTranNA.deleteBody',3,'',()=>page_main(0)).
                    String deleteArgs = String.format("%s,'',()=>page_main(%s)",
                            record.getInt("it_"), status);
                    url.setSite(String.format("javascript:deleteAlter('FrmTranNA.deleteBody',%s)", deleteArgs));
                });
            }

            // Phones show each body row as five stacked lines; the other lines are laid out as
            // tables.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, fdDelete);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            // Shows a message parked by a redirect, such as "添加成功！" from appendBody or "单据送签成功！"
            // from a status change, and then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Creates an empty document head through the append service. On failure the message goes into
     * the list page's buffer and the user returns to FrmTranNA; on success the user is sent to
     * modify with the new tb_no_.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA")) {
            ServiceSign svr = TradeServices.SvrTranNA.append.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranNA");
            }
            String tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", tbNo);
        }
    }

    /**
     * JSON endpoint for deleting one body line. The ResultMessage stays unsuccessful unless the
     * service succeeds.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        // The buffer key is getId() plus ".modify", which is how modify is addressed, so this
        // reads the number of the document modify last worked on.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws DataValidateException when no document number is buffered, so no
            // service call is made.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));
            String it = getRequest().getParameter("it");
            // Deletes the line whose it_ matches the request parameter "it" within the buffered
            // document.
            ServiceSign svr1 = TradeServices.SvrTranNA.deleteBody.callLocal(this,
                    DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }
        return jsonPage;
    }

    /**
     * Lists production-order lines to import. Checked rows post to appendBody, whose messages are
     * shown here on failure and on modify on success.
     */
    public IPage selectMK() {
        DataSet dataSet;
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranNA.modify", "单据内容");
        header.setPageTitle("选择商品");
        jspPage.addScriptCode(html -> html.println("trCheck();"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择制令单，导入到批次申购单中");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("添加", "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataRow dataRow = new DataRow();
            // The default delivery window runs from the first day of last month to the last day of
            // the month two months ahead; in month M that covers M-1 through M+2, four months.
            dataRow.setValue("date_from", new Datetime().inc(Datetime.DateType.Month, -1).toMonthBof().getDate());
            dataRow.setValue("date_to", new Datetime().inc(Datetime.DateType.Month, +2).toMonthEof().getDate());
            dataRow.setValue("max_record_", 500);
            // tbNo rides along with the criteria, so the selectMK service learns which document
            // the lines are meant for.
            dataRow.setValue("tbNo", tbNo);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // The search posts back to selectMK and uses the same templates and display rule as
            // the list page.
            search.action(FrmTranNA.class.getSimpleName() + ".selectMK");

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmTranNA.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").maxRecord("max_record_"));
            search.addBlock(style.getDateRange("交期时间", "date_from", "date_to").required(true).placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);

            search.loadConfig(this);
            search.strict(false);

            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrTranNA.selectMK.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                dataSet = svr.dataOut();
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // The result form posts to appendBody and carries tbNo as a hidden field, because
            // appendBody reads it from the request and not from the buffer.
            form.setAction(FrmTranNA.class.getSimpleName() + ".appendBody");
            form.addHidden("tbNo", tbNo);

            DataGrid grid = jspPage.createGrid(form, dataSet);
            // Up to 500 rows per page, matching the default max_record_.
            grid.getPages().setPageSize(500);

            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value joins the order number and line with a backquote, e.g. A1`3 for
            // mk_no_ A1 and mk_it_ 3. The name checkBoxName is what appendBody reads and what the
            // footer's check-all targets.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("mk_no_"), record.getString("mk_it_"));
            });
            AbstractField col1 = new StringField(grid, "制令单号", "mk_no_", 6);
            AbstractField col2 = new StringField(grid, "制序", "mk_it_", 2);
            AbstractField col3 = new StringField(grid, "品名规格", "PartCode_", 6);
            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            AbstractField col5 = new StringField(grid, "单位", "Unit_", 2);
            AbstractField col6 = new StringField(grid, "数量", "Num_", 2);
            AbstractField col7 = new StringField(grid, "订单单号", "ordNo", 2);
            AbstractField col9 = new DateField(grid, "预交货期", "OutDate_");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Imports the checked production-order lines into the document. All messages go to the modify
     * buffer, which both selectMK and modify read, so each shows on the page the user is sent to.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranNA.modify")) {
            // tbNo comes from the hidden field on the selectMK form.
            String tbNo = getRequest().getParameter("tbNo");

            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked, the user goes back to selectMK with a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾明细");
                return new RedirectPage(this, "FrmTranNA.selectMK").put("tbNo", tbNo);
            }

            // The head carries the document number, and each checked value becomes one body row of
            // mk_no_ and mk_it_.
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("tb_no_", tbNo);
            for (String item : items) {
                // A value must split into exactly two parts, or the whole import is aborted.
                // "A1`3" gives ["A1","3"], while "A1" or "A1`" gives one part, because split drops
                // trailing empty strings.
                String[] mkItem = item.split("`");
                if (mkItem.length != 2) {
                    buff.setValue("msg", "请先勾的明细异常，请重新选择");
                    return new RedirectPage(this, "FrmTranNA.selectMK").put("tbNo", tbNo);
                }
                dataSet.append();
                dataSet.setValue("mk_no_", mkItem[0]);
                dataSet.setValue("mk_it_", mkItem[1]);
            }

            // All rows go to the service in one call; if it fails, its message is shown on
            // selectMK and no success is reported.
            ServiceSign svr = TradeServices.SvrTranNA.appendBody.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranNA.selectMK").put("tbNo", tbNo);
            }

            buffM.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmTranNA.modify").put("tbNo", tbNo);
        }
    }

    /**
     * JSON endpoint behind saveTran. It reads the posted JSON document from the "data" parameter,
     * merges it with the stored document and saves the result through the save service.
     */
    public IPage saveData() {
        JsonPage jsonPage = new JsonPage(this);
        DataSet dataSet;
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        String val = getRequest().getParameter("data");
        dataSet = new DataSet().setJson(val);

        String target = getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            // The document number comes from the buffer modify uses, not from the posted data.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }
            ServiceSign svr1 = TradeServices.SvrTranNA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            // isFail passes the service's failure message straight into the JSON reply.
            if (svr1.isFail(rm::setMessage)) {
                return jsonPage;
            }
            DataSet dsBody = svr1.dataOut();
            DataSet dataIn = new DataSet();
            // The stored head is copied first and the posted head second, so posted fields
            // overwrite stored ones and stored fields the page did not send are kept.
            dataIn.head().copyValues(dsBody.head());
            dataIn.head().copyValues(dataSet.head());
            // 明细中要复制的字段
            String[] defs = new String[]{"it_", "ass_num_", "select_", "remark_"};
            // 赋值后保存于服务中
            for (dataSet.first(); dataSet.fetch(); ) {
                if (!dsBody.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataIn.append().copyRecord(dataSet.current(), defs);
            }
            // The service gets the merged head and only the posted lines; success sets the result
            // flag and "保存成功！".
            ServiceSign svr = TradeServices.SvrTranNA.save.callLocal(this, dataIn);
            if (svr.isFail(rm::setMessage)) {
                return jsonPage;
            }
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return jsonPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Hands the function code to callDefault.
        return super.callDefault(funcCode);
    }
}
