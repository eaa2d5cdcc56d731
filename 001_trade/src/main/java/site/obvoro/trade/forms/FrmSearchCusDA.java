/*
 * Lets a supplier company list purchase orders that a downstream customer pushed to it, open one,
 * receive it or undo the receipt, print it, export it, and view a part's attachments. execute
 * lists orders and links each one to modify. modify shows the order's lines and links to acceptDA,
 * printPDF, exportExcel and partAccessory. Per-user MemoryBuffer instances, named after the form
 * or method, carry values between these calls, including cusCorpNo, tbNo and a "msg" entry.
 * acceptDA and partAccessory store "msg" in the modify buffer before redirecting; modify shows it
 * once and then clears it. Prices and amounts appear only when ReportOptions does not return
 * upHide.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.trade.forms.export.TranDAReport;

/**
 * With prototype scope, Spring builds a new instance each time the bean is requested, so per-call
 * state on the form is not shared between lookups.
 */
@Webform(module = "TPur", name = "接收客户订单", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Description("(该功能暂对部分客户开放)")
@Component
@Scope("prototype")
public class FrmSearchCusDA extends CustomForm {

    /**
     * Builds the order list in this order: work out the customer company, build and read the
     * search form, run the search remotely against that customer, then render phone chunks or a
     * desktop grid, with an optional total.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("在此接收下游客户的采购订单");

        var report = new ReportOptions(this);
        // showInUP is false only when the report option equals upHide; it controls every price and
        // amount display on this page.
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA");) {
            // 页面脚本
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });
            // When no customer code arrives, the customer company number is taken from the
            // FrmTranSA bean instead of a lookup.
            var cusCode = jspPage.getValue(buff, "CusCode_");
            String cusCorpNo;
            if (cusCode == null || cusCode.isEmpty()) {
                var bean = Application.getBean(FrmTranSA.class);
                cusCorpNo = bean.getCusCorpNo();
            } else {
                // If no CusInfoEntity matches the code, cusCorpNo becomes the empty string, and
                // both the name lookup and the remote search receive that empty value.
                cusCorpNo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                        .map(CusInfoEntity::getVineCorp_)
                        .orElse("");
            }
            String cusName = OurInfoList.getShortName(cusCorpNo);

            // 查询条件默认值
            var dataRow = new DataRow();
            // Default range runs from the first day of the current month to today, so a visit with
            // no input shows the current month.
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "DA*");
            dataRow.setValue("IsReturn_", "0");
            dataRow.setValue("cusName", cusName);

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmSearchCusDA").strict(false);
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            var style = search.defaultStyle();
            // An empty or missing IsReturn_ falls back to "0" (not received). The value is written
            // back into dataRow so the tab block starts on that state.
            String isReturn = jspPage.getValue(buff, "IsReturn_");
            if (isReturn == null || isReturn.isEmpty()) {
                isReturn = "0";
            }
            dataRow.setValue("IsReturn_", isReturn);
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("IsReturn_", "TBNo_"))
                    .toMap("", "全部")
                    .toMap("0", "未接收")
                    .toMap("1", "已接收");

            // The customer field is read-only. Its display text comes from CusCode__name, which is
            // filled directly with the short name resolved above.
            search.addBlock(style.getCodeName("客户简称", "CusCode_", new String[] { DialogConfig.showCusDialog() })
                    .readonly(true));
            search.dataRow().setValue("CusCode__name", cusName);
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getString("管理编号", "ManageNo_"));

            // loadConfig and readAll run after every block is added, so the submitted values are
            // read into the same dataRow used for the query below.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用服务查询数据
            var headIn = new DataRow();
            // Starts from every search value, then overrides the fixed filters. SupCode_ is this
            // company's supplier code as recorded by the customer company.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Status_", 1);
            headIn.setValue("Approval_", 1); // 只查询已经审核的数据
            headIn.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo()));
            headIn.setValue("ERPControl_", 0); // 只能接收APP推送的订单
            // RemoteToken targets the customer company, so the search runs against the customer's
            // order data rather than the current company's.
            var svr = TradeServices.TAppTranDA.search.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            // On failure the page returns with only the message. The try-with-resources still
            // closes the buffer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 输出查询结果
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                // chunk 组件
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                var chunkStyle2 = new SsrChunkStyleCommon();

                // block1
                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                // The URL lambda reads TBNo_ from whatever record dataOut is positioned on when it
                // runs, and passes cusCorpNo so modify knows which company to query.
                block4.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSearchCusDA.modify");
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // block2
                var block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("采购日期", "TBDate_"));
                if (showInUP)
                    block11.slot1(chunkStyle.getNumber("总金额", "TOriAmount_"));
                block11.slot2(chunkStyle.getBoolean("接收状态", "IsReturn_")
                        .trueText("已接收").falseText("未接收"));

                // block3
                var block41 = new VuiBlock1101(chunk);
                // The shown customer name is always the cusName resolved for this page, not the
                // row's own CorpName_ value.
                block41.slot0(chunkStyle2.getCustomRowString("客户简称", "CorpName_", () -> cusName));

                // block4
                var block21 = new VuiBlock1101(chunk);
                block21.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));

                // block5
                var block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 创建数据表格控件
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // 序号
                new ItField(grid);

                // 采购单号
                var col1 = new TBNoField(grid, "采购单号", "TBNo_", "Status_");
                // Each order number links to modify with the customer company and the row's order
                // number.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmSearchCusDA.modify");
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 采购日期
                new DateField(grid, "采购日期", "TBDate_").setAlign("center");

                // 客户简称
                var col3 = new StringField(grid, "客户简称", "CorpName_", 5);
                // As on phones, this column prints cusName for every row, whatever CorpName_
                // holds.
                col3.createText((r, html) -> html.print(cusName));

                // 接收状态
                var col4 = new BooleanField(grid, "接收状态", "IsReturn_", 4);
                col4.setBooleanText("已接收", "未接收");

                // 总金额
                var col5 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                // Hiding is done by zero width, so the column still exists and the field count
                // used for the colspan below stays the same.
                if (!showInUP) {
                    col5.setWidth(0);
                }

                // 管理编号
                new StringField(grid, "管理编号", "ManageNo_", 6);

                // 底行
                var line = grid.getLine(1);
                // Second line per record: a blank cell under the sequence column, then the remark.
                new StringField(line, "", "blank");
                new StringField(line, "备注", "Remark_");

                // 合并
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Only the line whose fields mention Remark_ is affected; it is hidden for records
                // with an empty remark.
                grid.setBeforeOutput(line2 -> {
                    if (line2.getFields().toString().contains("Remark_")) {
                        line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                    }
                });
            }

            // The total sums TOriAmount_ over all returned rows and is added to the toolbar only
            // when prices may be shown.
            if (showInUP) {
                var sum = new SumRecord(dataOut);
                sum.addField("TOriAmount_");
                sum.run();
                var section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                new StrongItem(section3).setName("总额").setValue(sum.getDouble("TOriAmount_"));
            }

            // 消息通知
            var msg = jspPage.getValue(buff, "msg");
            // Shows a pending message left by another call, then clears it so it appears only
            // once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Detail page for one customer order. It reads cusCorpNo and tbNo through the modify buffer,
     * checks the link card for attachment rights, downloads the order remotely, and offers receive
     * or undo, print and Excel export.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSearchCusDA", "客户订单");
        header.setPageTitle("查看订单详情");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("查看客户订单明细，并进行接收操作");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA.modify");) {
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");

            // The check is skipped when cusCorpNo is empty or null. Otherwise the customer company
            // is saved through the local saveOptions service, and a failure stops the page.
            if (!"".equals(cusCorpNo) && cusCorpNo != null) {
                var svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
            }

            // 缓存数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number nothing can be downloaded, so the page shows an error and
            // stops.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的采购单单号！");
                return jspPage;
            }

            // 关联关系验证
            var linkCard = AdminServices.ApiLinkCard.getLinkCard.callRemote(new CenterToken(this),
                    DataRow.of("SupCorpNo_", getCorpNo(), "CusCorpNo_", cusCorpNo));
            if (linkCard.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            // PartUpload_ is read from the link card's current record only when one exists; with
            // no record it stays false and part names get no attachment links.
            boolean partUpload = false;
            if (linkCard.dataOut().size() > 0) {
                partUpload = linkCard.dataOut().getBoolean("PartUpload_");
            }

            // 表单
            var search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            var report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;

            // 调用远程服务调取数据
            var svr = TradeServices.TAppTranDA.download.callRemote(new RemoteToken(this, cusCorpNo),
                    DataRow.of("TBNo_", tbNo, "Finish_", 0));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Builds descSpec from Desc_ and, when present, Spec_. Desc_ "Bolt" with Spec_ "M8"
            // gives "Bolt,M8"; an empty Spec_ gives "Bolt".
            dataOut.forEach(item -> {
                var descSpec = item.getString("Desc_");
                if (!"".equals(item.getString("Spec_"))) {
                    descSpec += "," + item.getString("Spec_");
                }
                item.setValue("descSpec", descSpec);
            });

            // 采购单号
            new StringField(search, "采购单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setReadonly(true);
            new CodeNameField(search, "收款供应商", "SupCode_").setNameField("SupName_").setReadonly(true);
            if (showInUP) {
                new DoubleField(search, "订单金额", "TOriAmount_").setReadonly(true);
            }
            new DateField(search, "订单交期", "ReceiveDate_").setReadonly(true);
            new StringField(search, "订单备注", "Remark_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);

            // The head record of the downloaded data fills all the read-only header fields above.
            search.setRecord(dataOut.head());

            // The footer button flips the receipt state. An order not yet received gets "接收订单"
            // with fnl=true; a received one gets "撤销接收" with fnl=false. Both go to acceptDA.
            boolean isReturn = dataOut.head().getBoolean("IsReturn_");
            var urlRecord = new UrlRecord().setSite("FrmSearchCusDA.acceptDA")
                    .putParam("cusCorpNo", cusCorpNo).putParam("tbNo", tbNo);
            if (!isReturn) {
                urlRecord.setName("接收订单");
                urlRecord.putParam("fnl", "true");
            } else {
                urlRecord.setName("撤销接收");
                urlRecord.putParam("fnl", "false");
            }
            footer.addButton(urlRecord.getName(), urlRecord.getUrl());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                // 去掉表单中的图片
                html.println("$('form span img').remove();");
            });

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                // 第 1 行
                var block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());

                var descSpecBlock = chunkStyle.getString2("", "descSpec");
                if (partUpload) {
                    // The link to partAccessory passes the part code and description, and lastUrl
                    // so that page can offer a way back here.
                    descSpecBlock.url(() -> {
                        var url = new UrlRecord();
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", dataOut.getString("PartCode_"));
                        url.putParam("descSpec", dataOut.getString("descSpec"));
                        url.putParam("lastUrl", "FrmSearchCusDA.modify");
                        return url.getUrl();
                    });
                }
                block.slot1(descSpecBlock);

                // 第 2 行
                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getString2("料品编号", "PartCode_"));

                // 第 3 行
                var block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getNumber("件数", "Num1_"));
                block1.slot1(chunkStyle.getNumber("数量", "Num_"));
                block1.slot2(chunkStyle.getNumber("包装量", "Rate1_"));

                // 第 4 行
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单位", "Unit_"));
                if (showInUP) {
                    block2.slot1(chunkStyle.getNumber("标准价", "GoodUP_"));
                    block2.slot2(chunkStyle.getNumber("折数", "Discount_").formatStyle("0.##"));
                }

                // 第 5 行
                var block3 = new VuiBlock3201(chunk);
                if (showInUP) {
                    block3.slot0(chunkStyle.getNumber("单价", "OriUP_"));
                    block3.slot1(chunkStyle.getNumber("金额", "OriAmount_"));
                }
                block3.slot2(chunkStyle.getBoolean("赠品", "IsFree_"));

            } else {
                // 创建数据表格控件
                var grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // With a page size of 10000, orders up to that many lines stay on one grid page.
                grid.getPages().setPageSize(10000);

                // 序号
                var it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setReadonly(true);

                // 料号编码
                new StringField(grid, "料品编号", "PartCode_", 6);

                // 品名规格
                var col1 = new StringField(grid, "品名规格", "descSpec", 12);
                // An empty short name leaves this column without a short caption.
                col1.setShortName("");
                if (partUpload) {
                    col1.createUrl((record1, url) -> {
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", record1.getString("PartCode_"));
                        url.putParam("descSpec", record1.getString("descSpec"));
                        url.putParam("lastUrl", "FrmSearchCusDA.modify");
                    });
                }

                // 单位
                new StringField(grid, "单位", "Unit_", 3);
                // 包装量
                new DoubleField(grid, "包装量", "Rate1_", 3);

                // 件数
                var col3 = new DoubleField(grid, "件数", "Num1_", 3);
                col3.setReadonly(true);
                // 数量
                var col4 = new DoubleField(grid, "数量", "Num_", 3);
                col4.setReadonly(true);

                // 标准价
                var col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
                col5.setReadonly(true);
                // 折数
                var col7 = new DoubleField(grid, "折数", "Discount_", 3);
                col7.setReadonly(true);
                col7.setFormat("0.##");
                // 单价
                var col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                col6.setReadonly(true);
                // 金额
                var col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
                col8.setReadonly(true);
                // The four price columns are kept but given zero width when prices must not be
                // shown.
                if (!showInUP) {
                    col5.setWidth(0);
                    col7.setWidth(0);
                    col6.setWidth(0);
                    col8.setWidth(0);
                }
                // 是否赠品
                var col9 = new BooleanField(grid, "赠品", "IsFree_", 3);
                col9.setReadonly(true);

                var col13 = new RadioField(grid, "结案状态", "Finish_", 5);
                col13.add("未完成", "已完成", "已结案");

                // 底行
                var line = grid.getLine(1);
                new StringField(line, "", "_blank");
                var col12 = new StringField(line, "备注", "Remark_", 2);
                col12.setReadonly(true);

                // 合并
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line2 -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
            }

            // Totals, print and export appear only when the order has lines.
            if (dataOut.size() > 0) {
                var section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                // 数量、金额汇总
                double totalNum = 0, TOriAmount = 0;
                // Loops with fetch over every line to sum Num_ and OriAmount_; the amount total is
                // shown only when prices may be shown.
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                    TOriAmount += dataOut.getDouble("OriAmount_");
                }
                new StrongItem(section3).setName("数量汇总").setValue(totalNum).setId("totalNum");
                if (showInUP) {
                    new StrongItem(section3).setName("金额汇总").setValue(TOriAmount).setId("totalAmount");
                }

                // 打印
                var section2 = new UISheetUrl(toolbar);
                // Print opens in a new window. The head record's UpdateUser_ is passed as
                // userCode, and printPDF forwards it to the detail service.
                section2.addUrl().setName("打印").setSite("FrmSearchCusDA.printPDF")
                        .putParam("cusCorpNo", cusCorpNo).putParam("tbNo", tbNo)
                        .putParam("userCode", dataOut.head().getString("UpdateUser_")).setTarget("_blank");

                // 导出Excel
                var section4 = new UISheetExportUrl(toolbar);
                var url = section4.addUrl();
                url.setName("导出到excel");
                url.setSite("FrmSearchCusDA.exportExcel");
                // The export link carries the export service id and the export key returned by the
                // download call.
                url.putParam("service", TradeServices.TAppTranDA.searchCusDAModifyExport.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // 消息通知
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Reads cusCorpNo, tbNo and userCode straight from the request, not from a buffer. When the
     * detail call fails, a PDF holding only the error message is written instead of the report.
     */
    public void printPDF() throws DocumentException, IOException, DataQueryException {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        String tbNo = getRequest().getParameter("tbNo");
        String userCode = getRequest().getParameter("userCode");

        var svr = TradeServices.TAppTranDA.GetDetailData.callRemote(new RemoteToken(this, cusCorpNo),
                DataRow.of("TBNo_", tbNo, "UserCode_", userCode));
        if (svr.isOk()) {
            var export = new TranDAReport(getResponse());
            // 获取单据权限
            var report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            var dataSet = svr.dataOut();
            // When prices are hidden, OriUP_ and OriAmount_ are set to 0 on every row before
            // export, so the PDF carries no unit price or amount.
            while (dataSet.fetch()) {
                if (!showInUP) {
                    dataSet.setValue("OriUP_", 0);
                    dataSet.setValue("OriAmount_", 0);
                }
            }
            export.export(dataSet);
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Reads tbNo and cusCorpNo from the buffer named for modify, so it depends on modify having
     * run first for this user. It then queues the Excel export with those two values.
     */
    public IPage exportExcel() throws WorkingException, DataQueryException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA.modify"); ) {
            String tbNo = buff.getString("tbNo");
            String cusCorpNo = buff.getString("cusCorpNo");

            // 创建 dataIn
            var dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("cusCorpNo", cusCorpNo);

            return new ExportExcelQueue(this).setDataIn(dataIn).export("FrmSearchCusDA.modify",
                    "FrmSearchCusDA.exportExcel");
        }
    }

    // 商品附件处理
    public IPage partAccessory() {
        // Attachment page for one customer part. Its own parameters come from the partAccessory
        // buffer, while the customer company comes from the modify buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA.partAccessory");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA.modify");) {
            // 页面传参获取
            String cusCorpNo = jspPage.getValue(buff2, "cusCorpNo");
            String lastUrl = jspPage.getValue(buff, "lastUrl");
            // With no lastUrl, the back link goes to modify.
            if (!Utils.isEmpty(lastUrl)) {
                header.addLeftMenu(lastUrl, "返回上一级");
            } else {
                header.addLeftMenu("FrmSearchCusDA.modify", "修改");
            }
            header.setPageTitle("料品附件");

            // 验证下游客户是否允许跨企业上传商品附件
            var linkCard = AdminServices.ApiLinkCard.getLinkCard.callRemote(new CenterToken(this),
                    DataRow.of("SupCorpNo_", getCorpNo(), "CusCorpNo_", cusCorpNo));
            if (linkCard.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            boolean partUpload = false;
            if (linkCard.dataOut().size() > 0) {
                partUpload = linkCard.dataOut().getBoolean("PartUpload_");
            }
            // Without upload rights, the message is stored in the modify buffer and the user is
            // sent back there, where modify shows it once.
            if (!partUpload) {
                buff2.setValue("msg", "下游客户没有向您开放商品附件权限！");
                return new RedirectPage(this, "FrmSearchCusDA.modify");
            }

            // 底部控件
            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("下游客户商品附件查看");

            // 参数
            var partCode = jspPage.getValue(buff, "partCode");
            var descSpec = jspPage.getValue(buff, "descSpec");
            // An empty part code stops the page before any query.
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空");
                return jspPage;
            }

            // 查询数据
            MongoQuery part = new MongoQuery(this);
            part.add("select * from %s", MongoTable.getTemplate());
            part.add("where corpNo_='%s' and partCode_='%s'", cusCorpNo, partCode);
            part.open();

            var dataOut = new DataSet();

            dataOut.appendDataSet(part);

            MongoQuery ds = new MongoQuery(this);
            ds.add("select * from %s", MongoTable.getPartInfo());
            ds.add("where corpNo_='%s' and partCode_='%s'", cusCorpNo, partCode);
            ds.open();
            // When a part-info document exists, each entry of mainImages_ and then otherImages_
            // becomes an extra row whose fileName_ holds the image reference and whose isImg is
            // true.
            if (!ds.eof()) {
                var mainImages_ = ds.assignList("mainImages_");
                mainImages_.stream().forEach(item -> {
                    dataOut.append().setValue("fileName_", item)
                            .setValue("isImg", true);
                });
                var otherImages_ = ds.assignList("otherImages_");
                otherImages_.stream().forEach(item -> {
                    dataOut.append().setValue("fileName_", item)
                            .setValue("isImg", true);
                });
            }

            // 表头
            var search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.current().setValue("partCode", partCode);
            search.current().setValue("descSpec", descSpec);
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, "料品编号", "partCode").setReadonly(true);
            new TextAreaField(search, "品名规格", "descSpec").setReadonly(true);

            // 表单
            String ossSite = ObvoroOss.host();
            String cusCorpNoLambda = cusCorpNo;
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            var col1 = new StringField(grid, "文件名", "fileName_", 10);
            // Image rows show a 100px-high thumbnail that links to fileName_ itself. Other rows
            // build an OSS path: cusCorpNo "C1", partCode "P1", file "a.pdf" gives ossSite +
            // "/C1/template/P1/a.pdf", opened through downloadUrl.
            col1.createText((record, html) -> {
                UIUrl url = new UIUrl();
                if (record.getBoolean("isImg")) {
                    url.setText(String.format("<img src='%s' height='100'>", record.getString("fileName_")));
                    url.setSite(record.getString("fileName_"));
                    url.setTarget("_blank");
                    html.println(url.toString());
                } else {
                    // 拼装下载链接
                    String ossFile = String.format("%s/template/%s/%s", cusCorpNoLambda, partCode,
                            record.getString("fileName_"));
                    url.setSite("javascript:void(0)");
                    url.setOnclick(String.format("downloadUrl(\"%s\")", ossSite + "/" + ossFile));
                    url.setText(record.getString("fileName_"));
                    html.println(url.toString());
                }
            });
            var col2 = new DoubleField(grid, "文件大小", "fileSize_", 4);
            var col3 = new DateTimeField(grid, "上传时间", "uploadTime_");
            // 操作
            var opera = new OperaField(grid);
            opera.setShortName("").setValue("下载");
            // The download action follows the same split: image rows pass fileName_ to downloadUrl
            // directly, and other rows pass the assembled OSS path.
            opera.createText((record, html) -> {
                UIUrl url = new UIUrl();
                url.setText("下载");
                if (record.getBoolean("isImg")) {
                    url.setSite("javascript:void(0)");
                    url.setOnclick(String.format("downloadUrl(\"%s\")", record.getString("fileName_")));
                    html.println(url.toString());
                } else {
                    // 拼装下载链接
                    String ossFile = String.format("%s/template/%s/%s", cusCorpNoLambda, partCode,
                            record.getString("fileName_"));
                    url.setSite("javascript:void(0)");
                    url.setOnclick(String.format("downloadUrl(\"%s\")", ossSite + "/" + ossFile));
                    html.println(url.toString());
                }
            });

            // On phones each record is laid out as two lines: sequence, file name and action on
            // the first, then size and upload time on the second.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                var line2 = grid.addLine();
                line2.addItem(col2, col3).setTable(true);
            }

            // 消息通知
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 接收订单
    public IPage acceptDA() {
        // Receives an order or undoes the receipt. It reads cusCorpNo, tbNo and fnl from the
        // modify buffer and sends fnl as IsReturn_ to the customer company. It stores the outcome
        // in "msg" and redirects to modify.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA.modify")) {
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String fnl = jspPage.getValue(buff, "fnl");

            var svr = TradeServices.SvrTranSA.acceptDA.callRemote(new RemoteToken(this, cusCorpNo),
                    DataRow.of("TBNo_", tbNo, "IsReturn_", fnl));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // On success the message wording depends on fnl: "true" reports the order as
                // received, and any other value reports the receipt as undone.
                buff.setValue("msg", String.format("客户订单%s已%s！", tbNo, "true".equals(fnl) ? "成功接收" : "撤销接收"));
            }
            // 页面跳转
            return new RedirectPage(this, "FrmSearchCusDA.modify");
        }
    }

    /**
     * Dispatches the requested function id through the default handler of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
