/*
 * Builds the signing page where a user reviews the documents waiting for their approval, and
 * handles the actions posted back from it. execute picks a status tab from the request, then from
 * the per-user MemoryBuffer keyed "FrmMyWorkFlow", then "0". It calls the SvrMyWorkFlow search
 * service and lists the rows as cards on phones or as a DataGrid on PC, inside a hidden form2 that
 * posts the ticked rows to check. check and updateSubject write an outcome into the same buffer's
 * "msg" entry and redirect back, and execute shows that message once and clears it. detailERP
 * renders one ERP document and posts to check in the same way, and showLastFlowRecord returns JSON
 * for the page script.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.WorkflowBodyEntity;
import site.obvoro.common.oa.workflow.AbstractApprovalsParserBills;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a menu form in module "my" under the daily-operations group and gated by the
 * "users" permission; prototype scope makes Spring create a fresh instance for each bean lookup,
 * so request state held by the form is not shared.
 */
@Webform(module = "my", name = "我的待签单据", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-16")
public class FrmMyWorkFlow extends CustomForm {

    /**
     * Builds the list page in one pass: help lines, the status tab to use, the search form and its
     * defaults, the search service call, the hidden sign-off form, the optional footer buttons,
     * then either phone cards or a PC grid, and finally any pending flash message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("我的待签单据");

        // The corp must be in the OurInfoList cache or CorpNotFindException is thrown; isFPL later
        // hides the proxy column, the history icon column, the subject-update column and the
        // signing-remark display.
        OurInfoEntity ourInfo = OurInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        boolean isFPL = Original.FPL.equals(ourInfo.getOriginal_());

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此进行单据签核");
        section.addLine("点击上方页签，可分别查询每种状态下的签核记录");
        section.addLine("送签中指：查询需要当前用户签核但还没有到当前用户签核的单据以及送签给当前用户的单据");
        // The same buffer type, user code and key are opened by check and updateSubject, which is
        // how their "msg" value and the remembered tab reach this page; try-with-resources closes
        // it when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmMyWorkFlow")) {
            // 引用自定义插件
            jspPage.addScriptFile("js/ord/bc/FrmMyWorkFlow.js");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptFile("js/jSignature/jSignature.min.js");
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // Precedence for the tab: the request parameter wins, else the buffered value, else
            // "0". For example, with no parameter and an empty buffer the page opens on the
            // pending tab "0".
            String wfStatus = getRequest().getParameter("WorkFlowStatus");
            if (Utils.isEmpty(wfStatus)) {
                wfStatus = Utils.isEmpty(buff.getString("WorkFlowStatus")) ? "0" : buff.getString("WorkFlowStatus");
            }

            // This hint matches the history icon column, which is added only for non-FPL corps on
            // tab "0".
            if (!isFPL && "0".equals(wfStatus)) {
                section.addLine("点击表格操作中的图标，可查看该客户最近一笔单据的签核情况");
            }

            VuiForm search = new VuiForm(jspPage.getContent());

            // WorkFlowStatus keeps the tab key while Status_ is the value sent to the service;
            // tabs "4" and "-1" overwrite Status_ with 0 below.
            DataRow headIn = new DataRow();
            headIn.setValue("WorkFlowStatus", wfStatus);
            headIn.setValue("Status_", wfStatus);

            // 查询已签核或已拒签的信息，默认为当月的签核信息
            if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                // A default is filled only when the request gives no value. For example, on tab
                // "1" with no dates the range runs from the first day of the current month
                // (toMonthBof) to now.
                String fromCheckTime = getRequest().getParameter("FromCheckTime_");
                if (Utils.isEmpty(fromCheckTime)) {
                    headIn.setValue("FromCheckTime_", new FastDate().toMonthBof());
                }
                String toCheckTime = getRequest().getParameter("ToCheckTime_");
                if (Utils.isEmpty(toCheckTime)) {
                    headIn.setValue("ToCheckTime_", new FastDate());
                }
            }
            // 查询抄送单的信息，默认为当月的签核信息
            if ("4".equals(wfStatus)) {
                // The CC tab queries status 0 restricted to the notification workflow type, passed
                // as the enum ordinal rather than its name.
                headIn.setValue("Status_", 0);
                headIn.setValue("WorkFlowType_", WorkflowBodyEntity.WorkFlowTypeEnum.通知型.ordinal());
                String fromNotifyTime = getRequest().getParameter("FromNotifyTime_");
                if (Utils.isEmpty(fromNotifyTime)) {
                    headIn.setValue("FromNotifyTime_", new FastDate().toMonthBof());
                }
                // Same month-to-date defaulting as the check-time range, but for the notify-time
                // fields.
                String toNotifyTime = getRequest().getParameter("ToNotifyTime_");
                if (Utils.isEmpty(toNotifyTime)) {
                    headIn.setValue("ToNotifyTime_", new FastDate());
                }
            }
            // 送签中
            if ("-1".equals(wfStatus)) {
                // The in-progress tab also queries status 0, adding SkipSubCheck so the service
                // can include documents that have not yet reached this user.
                headIn.setValue("Status_", 0);
                headIn.setValue("SkipSubCheck", true);
            }

            search.action("FrmMyWorkFlow");
            search.dataRow(headIn);
            search.strict(false);
            search.buffer(buff);

            // Phones use the hidden-by-default display and the base template id; every other
            // client switches to the optional display and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()){
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // LinkedHashMap keeps insertion order, so the tabs render as -1, 0, 1, 2, 4; these
            // keys are the exact wfStatus strings tested throughout this method, and there is no
            // "3" tab.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("-1", "送签中");
            map.put("0", "待签核");
            map.put("1", "已签核");
            map.put("2", "已拒签");
            map.put("4", "抄送单");
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("WorkFlowStatus", "SearchText_"))
                    .toMap(map);
            search.addBlock(formStyle.getString("单据编号", "TBNo_"))
                    .display(display);
            // 只有已签核、已拒签才需要显示签核日期
            if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                // The date-range blocks appear only on the tabs whose defaults were filled above,
                // so the fields they bind to always exist in headIn.
                search.addBlock(formStyle.getDateRange("签核日期", "FromCheckTime_", "ToCheckTime_"))
                        .fixed(search);
            }
            if ("4".equals(wfStatus)) {
                search.addBlock(formStyle.getDateRange("抄送日期", "FromNotifyTime_", "ToNotifyTime_"))
                        .fixed(search);
            }
            search.loadConfig(this);
            // The tab is remembered in the buffer only when readAll reports a "submit"; on a plain
            // visit the buffer keeps its earlier value.
            if (search.readAll(getRequest(), "submit")) {
                buff.setValue("WorkFlowStatus", wfStatus);
            }

            // search.dataRow() is the headIn built above, sent after readAll; on failure the page
            // returns early with the service message, so no list is built and any buffered "msg"
            // stays unshown.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The hidden inputs start empty and carry the names check reads: isAgree, remark,
            // Signature_, expirationTime, isReuse and choose.
            UIForm checkForm = new UIForm(jspPage.getContent());
            checkForm.setAction("FrmMyWorkFlow.check");
            checkForm.setId("form2");
            checkForm.addHidden("isAgree", "");
            checkForm.addHidden("remark", "");
            checkForm.addHidden("Signature_", "");
            checkForm.addHidden("expirationTime", "");
            checkForm.addHidden("isReuse", "");
            checkForm.addHidden("choose", "");

            // 待签核时显示签核按钮
            if (!dataOut.eof()) {
                // Sign-off buttons appear only when the search returned rows and the pending tab
                // is open.
                if ("0".equals(wfStatus)) {
                    UIFooter footer = jspPage.getFooter();
                    // Check-all targets the inputs named checkBoxName, the same parameter name
                    // check reads with getParameterValues.
                    footer.setCheckAllTargetId("checkBoxName");
                    // 注记
                    new UIText(footer.getOperation()).setText("&nbsp;签核意见：");
                    new UIInputText().setId("checkRemark").setOwner(footer.getOperation());

                    // sign stays "" unless the signature option is on and the lookup returns at
                    // least one row; the first row's sign_ is then used.
                    boolean isSign = EnableWorkFlowSign.isOn(this);
                    String sign = "";
                    if (isSign) {
                        ServiceSign signResult = TradeServices.SvrMyWorkFlow.searchWorkFlowSign.callLocal(this);
                        if (signResult.isOk() && !signResult.dataOut().eof()) {
                            sign = signResult.dataOut().getString("sign_");
                        }
                    }

                    //  核准
                    footer.addButton("核准", String.format("javascript:agree('%s',%s)", sign, isSign));
                    //  拒签
                    footer.addButton("拒签", "javascript:disAgree()");
                }
            }
            // 手机版使用卡片显示，PC版使用DataGrid显示数据
            if (getClient().isPhone()) {
                // Phone layout: each lambda below reads dataOut's current record when it is
                // called, so each card shows its own row.
                VuiChunk chunk = new VuiChunk(checkForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault detailStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 typeBlock = new VuiBlock2101(chunk);
                if ("0".equals(wfStatus)) {
                    // The checkbox value is TBNo`It`TB`IsERP, the same four-part layout check
                    // splits on the backtick.
                    typeBlock.slot0(detailStyle.getCheckboxIt("checkBoxName", () -> {
                        return String.format("%s`%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"),
                                dataOut.getString("TB_"), dataOut.getString("IsERP_"));
                    }));
                } else {
                    typeBlock.slot0(detailStyle.getIt());
                }
                // OS or BC rows with a non-empty Data_ are logistics sign-offs and get their own
                // label; every other row uses the TBType title for TB_.
                typeBlock.slot1(chunkStyle.getCustomRowString("单据类型", "TB_", () -> {
                    String tb = dataOut.getString("TB_");
                    String data = dataOut.getString("Data_");
                    if (TBType.OS.name().equals(tb) && !Utils.isEmpty(data)) {
                        return "云仓销售单物流";
                    }
                    if (TBType.BC.name().equals(tb) && !Utils.isEmpty(data)) {
                        return "销售单物流";
                    }
                    return TBType.of(tb).title();
                }));

                VuiBlock1101 noBlock = new VuiBlock1101(chunk);
                // ERP rows link to detailERP with tbNo, status, it and tb, the parameters that
                // method reads; other rows look up a detail page from the prefix Utils.copy(tbNo,
                // 1, 2) returns.
                noBlock.slot0(detailStyle.getRowString2("单据编号", "TBNo_").url(() -> {
                    String tbNo = dataOut.getString("TBNo_");
                    UrlRecord url = new UrlRecord();
                    if (!dataOut.getBoolean("IsERP_")) {
                        String tb = Utils.copy(tbNo, 1, 2);
                        String detailUrl = TBType.of(tb).detailUrl();
                        // 针对销售单与云仓销售单的物流签核，需要特殊处理
                        if (TBType.OS.name().equals(tb) && !Utils.isEmpty(dataOut.getString("Data_"))) {
                            // Logistics sign-offs for these two types open the logistics selection
                            // page instead of the normal detail page.
                            detailUrl = "FrmTranOS.selectLogistics";
                        }
                        if (TBType.BC.name().equals(tb) && !Utils.isEmpty(dataOut.getString("Data_"))) {
                            detailUrl = "TFrmTranBC.selectLogistics";
                        }
                        // When no detail page is known, the url is left without a site and getUrl
                        // returns whatever an empty UrlRecord produces.
                        if (!Utils.isEmpty(detailUrl)) {
                            url.setSite(detailUrl)
                                    .putParam("tbNo", tbNo)
                                    .putParam("flowIt", dataOut.getString("It_"));
                        }
                    } else {
                        url.setSite("FrmMyWorkFlow.detailERP").putParam("tbNo", tbNo)
                                .putParam("status", dataOut.getString("Status_")).putParam("it", dataOut.getString("It_"))
                                .putParam("tb", dataOut.getString("TB_"));
                    }
                    return url.getUrl();
                }));

                VuiBlock1101 subjectBlock = new VuiBlock1101(chunk);
                subjectBlock.slot0(detailStyle.getRowString2("单据摘要", "Subject_"));

                VuiBlock1101 flowNameBlock = new VuiBlock1101(chunk);
                flowNameBlock.slot0(detailStyle.getRowString2("签核人员", "FlowName_"));

                VuiBlock2101 checkNameBlock = new VuiBlock2101(chunk);
                // 只有已签核、已拒签才需要显示最终确认人状态
                if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                    checkNameBlock.slot0(detailStyle.getRowString2("确认人员", "CheckName_"));
                }
                if (!isFPL) {
                    // The exists guard returns "" when the result has no ProxyName_ column,
                    // instead of reading a missing field.
                    checkNameBlock.slot1(chunkStyle.getCustomRowString("代理人员", "ProxyName_", () -> {
                        return dataOut.exists("ProxyName_") ? dataOut.getString("ProxyName_") : "";
                    }));

                    // 只有已签核、已拒签才需要显示签核备注
                    if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                        VuiBlock1101 checkRemarkBlock = new VuiBlock1101(chunk);
                        checkRemarkBlock.slot0(detailStyle.getRowString2("签核备注", "CheckRemark_"));
                    }
                }

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(detailStyle.getRowString2("备注", "Remark_"));

                // 第三行主要显示签核记录
                VuiBlock1201 recordBlock = new VuiBlock1201(chunk);
                // The signing history is read from the Remark field, which is separate from the
                // user remark Remark_ shown above it.
                recordBlock.slot0(detailStyle.getRowString2("签核记录", "Remark"));
            } else {
                // PC layout: the grid is owned by checkForm, so the row checkboxes sit inside
                // form2 and are posted with it.
                DataGrid grid = jspPage.createGrid(checkForm, dataOut);
                if ("0".equals(wfStatus)) {
                    // The checkbox is printed only when Data_ is empty or the row is from ERP; a
                    // non-ERP row with Data_ set gets an empty cell and cannot be selected here.
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center");
                    select.setShortName("").createText((record, html) -> {
                        if (Utils.isEmpty(record.getString("Data_")) || record.getBoolean("IsERP_")) {
                            html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"/>",
                                    record.getString("TBNo_"), record.getString("It_"), record.getString("TB_"), record.getString("IsERP_"));
                        }
                    });
                }
                new ItField(grid);
                StringField typeCol = new StringField(grid, "单据类型", "TB_", 4);
                typeCol.createText((ds, html) -> {
                    String tb = ds.getString("TB_");
                    String data = ds.getString("Data_");
                    if (TBType.OS.name().equals(tb) && !Utils.isEmpty(data)) {
                        html.println("委托销售单物流");
                    } else if (TBType.BC.name().equals(tb) && !Utils.isEmpty(data)) {
                        html.println("销售单物流");
                    } else {
                        html.println(TBType.of(tb).title());
                    }
                });
                StringField noCol = new StringField(grid, "单据编号", "TBNo_", 3);
                // Same link rules as the phone cards, plus a fallback: when the two-character
                // prefix gives no detail page, the three-character prefix Utils.copy(tbNo, 1, 3)
                // is tried; links open in a new window.
                noCol.setShortName("").createUrl((record, url) -> {
                    String tbNo = record.getString("TBNo_");
                    if (!record.getBoolean("IsERP_")) {
                        String tb = Utils.copy(tbNo, 1, 2);
                        String detailUrl = TBType.of(tb).detailUrl();
                        if (TBType.BC.name().equals(tb) && !Utils.isEmpty(record.getString("Data_"))) {
                            detailUrl = "TFrmTranBC.selectLogistics";
                        }
                        if (TBType.OS.name().equals(tb) && !Utils.isEmpty(record.getString("Data_"))) {
                            detailUrl = "FrmTranOS.selectLogistics";
                        }
                        if (Utils.isEmpty(detailUrl)) {
                            detailUrl = TBType.of(Utils.copy(tbNo, 1, 3)).detailUrl();
                        }
                        if (!Utils.isEmpty(detailUrl)) {
                            url.setSite(detailUrl).putParam("tbNo", tbNo).putParam("flowIt", record.getString("It_")).setTarget("_blank");
                        }
                    } else {
                        url.setSite("FrmMyWorkFlow.detailERP").putParam("tbNo", tbNo)
                                .putParam("status", record.getString("Status_")).putParam("it", record.getString("It_"))
                                .putParam("tb", record.getString("TB_"))
                                .setTarget("_blank");
                    }
                });
                new StringField(grid, "单据摘要", "Subject_", 12);
                new StringField(grid, "签核人员", "FlowName_", 4);
                // 只有已签核、已拒签才需要显示最终确认人状态
                if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                    new StringField(grid, "最终确认人员", "CheckName_", 6);
                }
                if (!isFPL) {
                    new StringField(grid, "代理人员", "ProxyName_", 4);
                    if ("0".equals(wfStatus)) {
                        // History icon column, added only for non-FPL corps on the pending tab.
                        OperaField historyOpera = new OperaField(grid);
                        historyOpera.setShortName("").setField("opear1");
                        historyOpera.createText((record, html) -> {
                            // 增加单据类型判断
                            String tbNo = record.getString("TBNo_");
                            String tb = Utils.copy(tbNo, 1, 2);
                            // The icon is not clickable for FB documents or for OS and BC
                            // logistics rows; others call showLastFlowRecord in the page script
                            // with the row's recNo and the showLastFlowRecord URL.
                            boolean isNotShow = tb.equals(TBType.FB.name())
                                    || ((tb.equals(TBType.OS.name()) || tb.equals(TBType.BC.name())) && !Utils.isEmpty(record.getString("Data_")));
                            if (!isNotShow) {
                                String url1 = String.format("FrmMyWorkFlow.showLastFlowRecord?tbNo=%s", record.getString("TBNo_"));
                                String url = String.format("<a href=\"javascript:showLastFlowRecord('%s','%s',1)\"><img src='%s' style=\"width: 1.25rem;\"/></a>",
                                        record.dataSet().recNo(), url1, ImageConfig.workFlowHistoryIcon());
                                html.print(url);
                            } else {
                                html.print("<img src='%s' style=\"width: 1.25rem;\"/>", ImageConfig.workFlowHistoryIcon());
                            }
                        });

                        OperaField subjectOpera = null;
                        // 只有指定帐套需要支持更新
                        if ("131001".equals(getCorpNo())) {
                            subjectOpera = new OperaField(grid);
                            subjectOpera.setShortName("").setField("opear2");
                            subjectOpera.createText((record, html) -> {
                                String tbNo = record.getString("TBNo_");
                                // Only BC documents with an empty Data_ get a working link to
                                // updateSubject; other rows show the caption as plain text.
                                String tb = tbNo.substring(0, 2);
                                if (TBType.BC.name().equals(tb) && Utils.isEmpty(record.getString("Data_"))) {
                                    html.print(String.format("<a href=\"FrmMyWorkFlow.updateSubject?tbNo=%s\">更新摘要</a>", tbNo));
                                } else {
                                    html.print("更新摘要");
                                }
                            });
                        }
                    }
                }
                // 只有已签核、已拒签才需要显示签核备注
                if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                    new StringField(grid, "签核备注", "CheckRemark_", 6);
                }

                AbstractGridLine remarkLine = grid.getLine(1);
                new StringField(remarkLine, "备注", "Remark_");

                AbstractGridLine recordLine = grid.getLine(2);
                new StringField(recordLine, "签核记录", "Remark");
                // The colspan is taken from the master line's field count, so these calls must
                // come after all columns above are added or the lines would be too narrow.
                remarkLine.getCell(0).setColSpan(grid.getMasterLine().getFields().size());
                recordLine.getCell(0).setColSpan(grid.getMasterLine().getFields().size());
                // Runs per output row and hides each extra line when its text is exactly "", so
                // rows without a remark or history add no empty lines.
                grid.setBeforeOutput(line -> {
                    remarkLine.setVisible(!"".equals(remarkLine.dataSet().getString("Remark_")));
                    recordLine.setVisible(!"".equals(recordLine.dataSet().getString("Remark")));
                });
            }

            // One-shot message: once shown it is reset to "" in the buffer so a refresh does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Validates the posted selection and options, builds one dataIn row per ticked document, calls
     * the check service, and always ends by redirecting to the list page with a message left in
     * the buffer.
     */
    public IPage check() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmMyWorkFlow")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // getParameterValues returns null when no checkbox was posted, so both null and empty
            // mean nothing was selected.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要签核的单据");
                return new RedirectPage(this, "FrmMyWorkFlow");
            }

            String remark = getRequest().getParameter("remark");
            String isAgree = getRequest().getParameter("isAgree");
            // A rejection ("0") needs a non-empty remark; approvals may have none.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, "FrmMyWorkFlow");
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // Signature fields are read and checked only when the signature option is on;
            // otherwise none of them reach the service.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // 勾选重复使用签名，使用天数不能为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }
                // 核准时，签名是必填项
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // Any isAgree other than "0", including null or "", is sent as approval.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);

            // Both trackers start as "", so the first item always passes; later items must match
            // it. For example, "BC1`1`BC`false" followed by "OS2`1`OS`false" stops on the second
            // item with the same-type message.
            String oldTB = "";
            String source = "";
            // The checkbox value is "TBNo`It`TB`IsERP", split on the backtick; the fourth part is
            // optional and defaults to "false", so a three-part value is still accepted.
            for (String item : items) {
                // A value with fewer than three parts makes arr[1] or arr[2] throw
                // ArrayIndexOutOfBoundsException.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
                String tb = arr[2];
                String isERP = "false";
                if (arr.length > 3) {
                    isERP = arr[3];
                }
                if (!"".equals(oldTB) && !oldTB.equals(tb)) {
                    buff.setValue("msg", "一次只能签核同一种类型的单据");
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }
                // 不同来源的单据不能一起核准
                if (!"".equals(source) && !source.equals(isERP)) {
                    buff.setValue("msg", "一次只能签核同一种来源的单据");
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }
                // The head's TB_ and IsERP_ are rewritten on every pass, but the checks above keep
                // them equal across items.
                headIn.setValue("TB_", tb);
                headIn.setValue("IsERP_", isERP);
                oldTB = tb;
                source = isERP;
            }

            // On failure the service's message is buffered; on success a fixed completion text is
            // buffered.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "签核处理完成！");
            }
            return new RedirectPage(this, "FrmMyWorkFlow");
        }
    }

    /**
     * Answers the page script's history request for one document with the service's Result_ text
     * as JSON data.
     */
    public IPage showLastFlowRecord() {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = TradeServices.SvrMyWorkFlow.getLastFlowRecord.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            // A failure without a message yields an empty JSON page; one with a message yields a
            // JspPage showing it.
            if (Utils.isEmpty(svr.message())) {
                return new JsonPage(this);
            }
            return new JspPage().setMessage(svr.message());
        }

        String result = svr.dataOut().head().getString("Result_");

        JsonPage jsonPage = new JsonPage(this);
        return jsonPage.setData(result);
    }

    /**
     * Asks the service to refresh one document's subject, buffers the outcome under "msg", and
     * redirects so execute shows it once.
     */
    public IPage updateSubject() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMyWorkFlow")) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = TradeServices.SvrMyWorkFlow.updateSubject.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "更新完成");
            }
            return new RedirectPage(this, "FrmMyWorkFlow");
        }
    }

    // 查询ERP待签核单据详情
    public IPage detailERP() {
        // Builds a read-only view of one ERP document from the tbNo, it, tb and status passed by
        // the list link, with optional approve and reject buttons.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // 状态
        String status = getRequest().getParameter("status");
        header.addLeftMenu("FrmMyWorkFlow", "我的待签单据");
        header.setPageTitle("ERP单据详情");

        // 引用自定义插件
        jspPage.addScriptFile("js/ord/bc/FrmMyWorkFlow.js");

        // 设置virtualForm表单提交签核
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        String tb = getRequest().getParameter("tb");

        // The hidden form posts to check with the source flag fixed to true, so its single item
        // passes check's same-type and same-source rules.
        jspPage.appendContent(html -> {
            html.println("<div id=\"frame\" style=\"display: none;\">");
            html.println("<form id=\"form2\" method=\"post\" action=\"FrmMyWorkFlow.check\">");
            // The ERP detail form posts a four-part checkbox value with its source set to true;
            // parameters are escaped because they come from the request.
            html.println("    <input id=\"checkBoxName\" type=\"hidden\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"/>",
                    escapeHtml(tbNo), escapeHtml(it), escapeHtml(tb), true);
            html.println("    <input id=\"isAgree\" type=\"hidden\" name=\"isAgree\" value=\"\"/>");
            html.println("    <input id=\"remark\" type=\"hidden\" name=\"remark\" value=\"\"/>");
            html.println("</form>");
            html.println("</div>");
        });

        // 设置bubble样式
        if (getClient().isPhone()) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
        } else {
            jspPage.addCssFile("css/FrmWorkFlowDetail.css");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("ERP单据详情");
        section.addLine(String.format("ERP单据编号: %s", tbNo));

        // This service takes lower-case keys tbNo, status and it, unlike the TBNo_ key used by the
        // other calls here.
        ServiceSign detailResult = TradeServices.SvrMyWorkFlow.detailERP.callLocal(this,
                DataRow.of("tbNo", tbNo, "status", status, "it", it));
        if (detailResult.isFail()) {
            jspPage.setMessage(detailResult.message());
            return jspPage;
        }

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("签核记录");
        // The head's Remark field holds the signing history text shown in this section.
        section2.addLine(detailResult.dataOut().head().getString("Remark"));

        String data = detailResult.dataOut().head().getString("Data_");
        // Data_ is a JSON text decoded into a DataSet whose head must carry ReceiptTemplate.
        DataSet dataSet = new DataSet().setJson(data);

        // 根据单据模板获取解析器并输出单据内容
        AbstractApprovalsParserBills parser = Application.getBean(dataSet.head().getString("ReceiptTemplate"), AbstractApprovalsParserBills.class);
        parser.export(jspPage, dataSet);

        // 待签核时可在详情处进行签核
        if ("0".equals(status)) {
            UIFooter footer = jspPage.getFooter();
            // 注记
            new UIText(footer.getOperation()).setText("签核意见：");
            new UIInputText().setId("checkRemark").setOwner(footer.getOperation());
            // 核准
            footer.addButton("核准", "javascript:agreeDetail()");
            // 拒签
            footer.addButton("拒签", "javascript:disAgreeDetail()");
        }
        return jspPage;
    }

    // 转义输出到页面属性中的文本
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /*
        customCall接口
     */
    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }
}
