/*
 * Builds the edit-or-view page for one retail return document of type AI, whose number comes from
 * the user's form buffer. The page has a header form, a line grid, member and totals sections,
 * footer actions and print links. execute is the only entry point: it downloads the document
 * through serviceDownload, applies any submitted status change through serviceUpdateStatus,
 * downloads again, and lays out every part from that second result. Status 0 gives an editable
 * draft and any other status a read-only view. The service ids must be set through the setters
 * before execute runs, and the helpers write customer, warehouse and card values back to the
 * buffer.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableStockCWReport;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Wraps the page it draws on and the form that gives user, client and service context; the service
 * ids are configured on an instance before execute is called.
 */
public class TFrmTranAI_modify_document {
    private final UICustomPage jspPage;
    private final AbstractForm owner;
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;

    /**
     * Keeps the owning form for permissions, options and client checks, and the page that every
     * helper adds components, scripts and messages to.
     */
    public TFrmTranAI_modify_document(AbstractForm owner, UICustomPage jspPage) {
        this.jspPage = jspPage;
        this.owner = owner;
    }

    /**
     * Returns the page, or a RedirectPage to the print handler after a status-1 submission when
     * auto-print is on. Service failures become page messages with an early return; only the
     * option lookup in isAutoPrint can throw DataValidateException out of here.
     */
    public IPage execute() throws DataValidateException {
        DataSet dataOut;
        // The buffer is keyed by the user code and "TFrmTranAI.modify", so other actions of this
        // form share tbNo, msg and the values written by updateBuffer; try-with-resources closes
        // it on every return path, including the early ones.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "TFrmTranAI.modify")) {
            final String tbNo = jspPage.getValue(buff, "tbNo");
            LocalService svr;

            // 验证表单变量是否存在
            if ("".equals(tbNo)) {
                // An empty tbNo means no document number is in the buffer, so nothing can be
                // downloaded and the page only carries this message.
                jspPage.setMessage("缓存出错，找不到要修改的零售退货单单号！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // Links the page's waiting indicator to the header form through its id "search".
            jspPage.setSearchWaitingId(search.getId());

            ReportOptions report = new ReportOptions(owner);
            // 售价
            TUserUPControl showOutUP = report.getShowOutUP();

            // 获取上级菜单传来的值
            {
                // First download, made before any status change; it supplies the card number and
                // the service and export key used for printing.
                svr = new LocalService(owner, serviceDownload);
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 打印导出使用首次下载的服务
                LocalService downloadSvr = svr;
                dataOut = svr.dataOut();
                // The card number is used only for the quick-entry link that initBottom adds for
                // drafts.
                String cardNo = dataOut.head().getString("CardNo_");

                // 表头数据
                initHeadFields(search, showOutUP);

                // 表头按钮
                // 保存
                ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                // The save button is a plain button that runs a page script, so its non-numeric
                // data "save" is not meant for the status parse below.
                bt0.setType("button").setOnclick("saveTran('TFrmTranAI.saveData',this)");
                // 生效
                ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
                // The status buttons carry the target Status_ as their data: 1 makes the document
                // effective, -1 voids it and 0 revokes it back to draft.
                bt1.setOnclick("updateStatus()");
                // 作废
                ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
                bt2.setType("button").setOnclick("cancelAlter(this)");
                // 撤销
                ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");

                // 更新状态
                ButtonField submit = search.readAll();
                if (submit != null) {
                    int updateStatus = Integer.parseInt(submit.getData());
                    svr = new LocalService(owner, serviceUpdateStatus);
                    svr.dataIn().head().setValue("Status_", updateStatus);
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        // Success and failure are both reported through the page message with the
                        // button caption; a failure does not stop the page, which is then built
                        // from the document as stored.
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }

                // 表头用于显示
                svr = new LocalService(owner, serviceDownload);
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
                // Binds the header fields to the head row; initScript reads Status_ and TBNo_ from
                // this record, so it has to run after this line.
                search.setRecord(dataOut.head());
                int status = dataOut.head().getInt("Status_");

                // js脚本
                jspPage.addScriptFile("js/modifyDocument-7.js");
                initScript(search);

                UIHeader header = jspPage.getHeader();
                // Buttons are kept by status: a draft keeps save, effective and void; an effective
                // document (1) keeps only revoke; a voided one (-1) keeps none.
                if (status == 0) {
                    header.setPageTitle("修改零售退货单");
                    search.getButtons().remove(bt3);
                } else {
                    header.setPageTitle("查看零售退货单");
                    search.getButtons().remove(bt0);
                    search.getButtons().remove(bt1);
                    search.getButtons().remove(bt2);
                    if (status == -1)
                        search.getButtons().remove(bt3);
                }

                // delete 表单用于单据删除明细行
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("deleteBody");
                acform.setAction("TFrmTranAI.deleteBody");

                // grid
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 makes the grid show a document's lines on one page instead
                // of splitting them.
                grid.getPages().setPageSize(10000);

                // 序
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                AbstractField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
                // 说明
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                // 启用明细仓别时才设置仓别字段
                boolean cwctrl = EnableTranDetailCW.isOn(owner);
                // 仓别
                StringField col2 = null;
                // The warehouse column is added only when per-line warehouses are enabled and the
                // client is not a phone; otherwise col2 stays null. Its editor also carries
                // PartCode_ alongside the warehouse code.
                if (cwctrl && !owner.getClient().isPhone()) {
                    col2 = new StringField(grid, "仓别", "CWCode_", 5);
                    col2.setOnclick("selectCWCode(this)");
                    col2.getEditor().getDataField().add("PartCode_");
                    col2.setReadonly(status != 0);
                }

                // 数量
                DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
                // Edits to quantity, discount, unit price, amount and the gift flag call
                // onGridEdit() in the page script; each of these columns is read-only once the
                // status is not 0.
                col3.getEditor().setOnUpdate("onGridEdit()");
                col3.setReadonly(status != 0);
                // 零售价
                DoubleField col4 = new DoubleField(grid, "零售价", "GoodUP_", 4);
                // 折数
                DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
                col5.getEditor().setOnUpdate("onGridEdit()");
                // Discount, unit price and amount need both a draft and upReadWrite; a draft with
                // any other price setting still shows them read-only.
                col5.setReadonly(status != 0 || showOutUP != TUserUPControl.upReadWrite);
                col5.setFormat("0.##");
                // 单价
                DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0 || showOutUP != TUserUPControl.upReadWrite);
                // 金额
                DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0 || showOutUP != TUserUPControl.upReadWrite);
                // 赠品
                BooleanField col8 = new BooleanField(grid, "赠品", "IsFree_", 2);
                col8.getEditor().setOnUpdate("onGridEdit()");
                col8.setReadonly(status != 0);

                // 判断不输出零售单价
                if (showOutUP == TUserUPControl.upHide) {
                    // Width 0 hides the four price columns from view while the fields stay part of
                    // the grid.
                    col4.setWidth(0);
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                }
                // 备注
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl((record8, url) -> {
                    // Each row's note link toggles the detail row with id tr<recNo>_1, built from
                    // the row's record number in dataOut, e.g. tr3_1 when recNo is 3.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record8.dataSet().recNo()));
                });

                // 行详情
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank").setReadonly(true);
                StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                col12.setReadonly(status != 0);
                // 备注行跨越主行所有列
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

                // 查看
                OperaField opera = new OperaField(grid);
                opera.setName("查看");
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                opera.createUrl((record8, url) -> {
                    // Viewing a line opens TFrmTranAI.modifyBody with the document number and the
                    // line's It_.
                    url.setSite("TFrmTranAI.modifyBody");
                    url.putParam("tbNo", record8.getString("TBNo_"));
                    url.putParam("it", record8.getString("It_"));
                });

                // 删除
                OperaField fdDelete = null;
                // Delete links exist only for drafts; each one passes the line's It_ to
                // deleteAlter together with the deleteBody action.
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setWidth(3);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue("删除");
                    fdDelete.setShortName("");
                    fdDelete.createUrl((record8, url) -> {
                        url.setSite(
                                String.format("javascript:deleteAlter('TFrmTranAI.deleteBody',%s)",
                                        record8.getInt("It_")));
                    });
                }

                // 设置列位置
                {
                    // The phone layout stacks fields into separate lines, two per table row. The
                    // delete link is placed only for drafts, and the price pairs are skipped when
                    // prices are hidden.
                    if (owner.getClient().isPhone()) {
                        if (status == 0)
                            grid.addLine().addItem(it, col1, opera, fdDelete);
                        else
                            grid.addLine().addItem(it, col1, opera);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        if (showOutUP != TUserUPControl.upHide) {
                            grid.addLine().addItem(col4, col5).setTable(true);
                            grid.addLine().addItem(col6, col7).setTable(true);
                        }

                        grid.addLine().addItem(col8).setTable(true);
                    } else {
                        List<AbstractField> items = new ArrayList<>();
                        items.add(col2);
                        items.add(col14);
                        // On desktop the output hook makes each line visible only when the current
                        // record's Remark_ is non-empty.
                        grid.setBeforeOutput(line4 -> {
                            line4.setVisible(!"".equals(line4.dataSet().getString("Remark_")));
                        });

                        // The desktop column layout comes from GridColumnsManager under the key
                        // "TFrmTranAI.modify". It is given the warehouse and part code columns in
                        // items and whether the document is a draft.
                        GridColumnsManager gcm = new GridColumnsManager(owner, grid);
                        gcm.loadFromMongo("TFrmTranAI.modify", items, status == 0);
                    }
                }

                // 底部作业
                UIFooter footer = jspPage.getFooter();

                // 表尾作业
                UIToolbar toolbar = jspPage.getToolBar();
                // 会员信息
                initHeadInfo(toolbar, dataOut);
                // 数据合计
                if (dataOut.size() > 0) {
                    UISheetLine section3 = new UISheetLine(toolbar);
                    section3.setCaption("数据合计");
                    initDataTotal(section3, dataOut, showOutUP);
                }
                // 表尾链接作业
                initLinkOpera(toolbar, dataOut);
                // 表尾打印报表
                if (dataOut.size() > 0 && !owner.getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    initPrintReport(section2, dataOut.head(), tbNo,
                            new ExportFile(downloadSvr.service(), downloadSvr.getExportKey()));
                }

                // 底部按钮
                initBottom(footer, status, cardNo, tbNo);

                // 更新缓存
                updateBuffer(buff, dataOut);
                // 显示接收变量中预置的信息
                String msg = jspPage.getValue(buff, "msg");
                // A message left in the buffer by another action is shown once and then cleared,
                // so a reload does not repeat it.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // After a submission with data 1 and auto-print on, the request redirects to
                // TFrmTranAI.sendPrint for the TRptTranAI receipt with the reloaded status instead
                // of returning the page; isAutoPrint runs the options service again here and may
                // throw.
                if (submit != null && Integer.parseInt(submit.getData()) == 1 //
                        && isAutoPrint()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAI.sendPrint");
                    url.putParam("service", downloadSvr.service());
                    url.putParam("key", downloadSvr.getExportKey());
                    url.putParam("tbNo", tbNo);
                    url.putParam("status", status + "");
                    url.putParam("class", "TExportTranAI");
                    url.putParam("printClassName", "TRptTranAI");
                    url.putParam("type", "PRINT");
                    return new RedirectPage(owner, url.getUrl());
                }
            }
        }
        return jspPage;
    }

    /**
     * Adds the modify script and start-up calls that receive the reloaded status, the unit price
     * decimal setting for AI documents and the user's auto-save option value.
     */
    private void initScript(UIFormHorizontal search) throws DataValidateException {
        jspPage.addScriptFile("js/retail/TFrmTranAI_modify.js");
        int status = search.current().getInt("Status_");
        jspPage.addScriptCode(html -> {
            html.println("page_main(%s);", status);
            html.println("trPosition();");
            html.println("ModifyShortcuts();");
            html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(owner, TBType.AI));
            // 开启零售自动保存功能
            html.println("initTran('%s');",
                    Application.getBean(TranAutoSave.class).getValue(owner));
        });

        ButtonField botton = search.getSubmit();
        // With the same status-1 submission and auto-print check, the page script also calls
        // printFile for the receipt with this document's number and status.
        if (botton != null && "1".equals(botton.getData()) && isAutoPrint()) {
            jspPage.addScriptCode(html -> {
                String tbNo = search.current().getString("TBNo_");
                // 自动打印退货小票
                html.print(
                        "printFile('','',{type:'PRINT', status:'%s', tbno:'%s', class:'TExportTranAI', print:true});",
                        status, tbNo);
            });
        }
    }

    // 表头字段
    private void initHeadFields(UIFormHorizontal search, TUserUPControl showOutUP) {

        // 退货单号
        new StringField(search, "退货单号", "TBNo_").setReadonly(true);
        // 单据日期
        new DateField(search, "单据日期", "TBDate_") //
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}") //
                .setDialog(DialogConfig.showDateDialog());
        // 入库仓别
        new StringField(search, "入库仓别", "WHCode_") //
                .setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        // 退货客户
        new CodeNameField(search, "退货客户", "CusCode_") //
                .setNameField("CusName_").setReadonly(true);

        // 变更会员
        new StringField(search,
                "<a href=\"TFrmTranAI.searchVipInfo\" id='searchVipInfo'>变更会员</a>",
                "VipName_").setReadonly(true);
        // 业务员
        new CodeNameField(search, "业务人员", "SalesCode_") //
                .setNameField("SalesName_").setReadonly(true) //
                .setPlaceholder("请点击获取业务人员") //
                .setDialog(DialogConfig.showUserDialog());

        // The total amount field is left out when prices are hidden. Of the other header fields,
        // only the date, remark, manage number and tax are left editable, and the tax must match a
        // number with up to four decimals.
        if (showOutUP != TUserUPControl.upHide) {
            // 总金额
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
        }

        // 备注
        new StringField(search, "备注", "Remark_");
        // 对账单号
        new StringField(search, "对账单号", "BillNo_").setReadonly(true);
        // 其他内容
        new ExpendField(search, "其他内容", "other");

        // 客户单号
        new StringField(search.getExpender(), "客户单号", "CusBGNo_").setReadonly(true);
        // 物流信息
        new StringField(search.getExpender(), "物流信息", "Logistics_").setReadonly(true);
        // 更新人员
        new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName") //
                .setReadonly(true);
        // 建档人员
        new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName") //
                .setReadonly(true);
        // 管理编号
        new StringField(search.getExpender(), "管理编号", "ManageNo_");
        // 税金
        new DoubleField(search.getExpender(), "税金", "Tax_") //
                .setPlaceholder("请输入正确的数字") //
                .setPattern("[0-9]+(.[0-9]{0,4})?$");
        // 币别
        new StringField(search.getExpender(), "币别", "Currency_").setReadonly(true);
        // 汇率
        new DoubleField(search.getExpender(), "汇率", "ExRate_").setReadonly(true);
    }

    // 底部按钮
    private void initBottom(UIFooter footer, int status, String cardNo, String tbNo) {
        // Footer actions exist only for drafts: add, quick entry on desktop with the card number,
        // checkout, and either an inline barcode scanner on desktop or a scan page link on phones.
        if (status == 0) {
            // 零售退货新增选择商品界面
            footer.addButton("增加", "TFrmTranAI.selectProduct");
            // 快录
            AppClient client = owner.getClient();
            if (!owner.getClient().isPhone()) {
                footer.addButton("<font color='#8C0044'>快录</font>",
                        String.format("javascript:showRapidInput('%s', 'AI')", cardNo));
            }
            // 结账
            footer.addButton("结账", "TFrmTranAI.accounts");

            // 扫码
            if (!client.isPhone()) {
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
                // The scanner is attached to the footer, and a script selects its input by id so
                // typed or scanned codes go to it when the page opens.
                jspPage.addScriptCode(html -> html.print("$('#%s').select();", bs.getId()));
            } else {
                footer.addButton("扫描", "TWebScanBarcode");
            }
        }
    }

    // 表头会员信息
    private void initHeadInfo(UIComponent toolbar, DataSet dataOut) {
        // The points redemption link is offered only for drafts; the first text line joins
        // VipName_ and CardNo_.
        DataRow head = dataOut.head();

        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption("会员信息");
        // 积分抵扣
        if (head.getInt("Status_") == 0)
            section.getOperaUrl().setName("积分抵扣").setUrl("TFrmTranAI.selectVipCard");
        // 会员、卡号
        new UIText(section)
                .setText(head.getString("VipName_") + "，" + head.getString("CardNo_"));
        // 手机、优惠类型
        String disAcountType;
        // A DisAcountType_ of exactly 1 is shown as discount pricing; any other value is shown as
        // points pricing.
        if (head.getDouble("DisAcountType_") == 1) {
            disAcountType = "打折优惠";
        } else {
            disAcountType = "积分优惠";
        }
        // Points lines appear only when IntegralRate_ and Exchange_ are both positive. Available
        // points are Values_ minus UseValues_, and their cash value is that number divided by
        // Exchange_: for example, 500 total and 200 used at an exchange of 100 give 300 points
        // worth 3.0. A discount rate line follows for discount cards, and the shortcut hint is
        // always added.
        new UIText(section)
                .setText("手机：" + head.getString("VipPhone_") + "，" + disAcountType);

        // 将已用积分转换为金额
        // 汇率
        double exchange = head.getDouble("Exchange_");
        // 积分比率与汇率均大于0时显示积分信息
        if (head.getDouble("IntegralRate_") > 0 && head.getDouble("Exchange_") > 0) {
            // 累计积分
            double values = head.getDouble("Values_");
            // 已用积分
            double useValues = head.getDouble("UseValues_");
            // 可用积分
            double doValues = values - useValues;
            // 可用金额
            double doAmount = (exchange > 0 ? doValues / exchange : 0);
            // 总积分、已用积分
            new UIText(section).setText(String.format("总积分：%s，已用积分：%s", values, useValues));
            // 可用积分、可用金额
            new UIText(section).setText(String.format("可用积分：%s，可用金额：%s", doValues, doAmount));
            // 抵扣金额
            new UIText(section).setText("抵扣金额：" + head.getDouble("WorthCash_"));
        }
        // 判断会员卡选择优惠类型为打折优惠
        if (head.getDouble("DisAcountType_") == 1) {
            // 打折率
            new UIText(section).setText("打折率" + head.getDouble("Discount_"));
        }
        // 变更会员快捷键
        new UIText(section).setText("快捷键：F8变更会员");
    }

    // 表尾数据合计
    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl showOutUP) {
        DataRow head = dataOut.head();
        // 总数量
        double totalNum = 0;
        // 总金额
        double totalAmount = 0;

        // Sums Num_ and OriAmount_ over every line by fetching through dataOut; for example, lines
        // of 2 and 3 units with amounts 10.0 and 15.0 give totals of 5.0 and 25.0.
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            totalAmount += dataOut.getDouble("OriAmount_");
        }

        // 结账方式
        section.setCaption("结账方式");
        // 结账
        if (head.getInt("Status_") == 0)
            section.getOperaUrl().setName("结账").setUrl("TFrmTranAI.accounts");

        // 总数量、总金额
        UIComponent line1 = new UIComponent(section);
        // The totals get element ids totalNum and totalAmount; the amount is omitted when prices
        // are hidden.
        new StrongItem(line1).setName("总数量").setValue(totalNum).setId("totalNum");
        // 售价未隐藏时输出金额
        if (showOutUP != TUserUPControl.upHide)
            new StrongItem(line1).setName("，总金额").setValue(totalAmount).setId("totalAmount");

        // 现金
        UIComponent line2 = new UIComponent(section);
        // Cash, card and collection amounts, with their account and company names, are read
        // straight from the head row, not from the line sums.
        new StrongItem(line2).setName("现金").setValue(head.getDouble("CashAmount_"));

        // 刷卡、账户
        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText("，账户：" + head.getString("BankName_"));

        // 代收、企业
        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName("代收").setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText("，企业：" + head.getString("FastName_"));
    }

    // 表尾链接作业
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut) {
        // Which links appear depends on status: edit tools only for drafts, custom grid only on
        // desktop, lot numbers for any status except -1, and accounting links for effective
        // documents when the user can execute acc.data.input.
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        if (status == 0) {
            section1.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranAI.tempPreferential');");
            section1.addUrl().setName("从零售单导入").setSite("TFrmTranAI.searchBEToAI");
            section1.addUrl().setName("更新商品单价").setSite("TFrmTranAI.updateOriUP");
            if (!owner.getClient().isPhone())
                section1.addUrl().setName("表格自定义").setSite("TFrmTranAI.setCustomGrid");
        }
        if (status != -1)
            section1.addUrl().setName("批号管理").setSite("TFrmTranAI.selectLotNo") //
                    .putParam("tbNo", tbNo) //
                    .putParam("status", String.valueOf(status));

        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");

            // With no voucher number yet, the link goes to the source records for this AI
            // document, using TBDate_ as both start and end date; otherwise it opens the voucher
            // numbered ToAccNo_ followed by "-1".
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.AI.name(), tbNo, tbDate, tbDate);
                section1.addUrl(url);
            } else {
                UrlRecord url = section1.addUrl();
                url.setName("查看会计凭证");
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", String.format("%s-1", accNo));
                url.setTarget("TFrmAccBook.modify");
            }
        }

        // 从内存粘贴数据
        // 建立复制目标
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        // 读出内存里的数据
        CredentialTicket memoryTicket = TicketFactory.load(owner);
        // 准备复制源
        currentTicket.setTBNo(tbNo);
        // The copy link appears only when the ticket held in memory differs from this document's
        // ticket, built from TB_ and tbNo. Paste also needs a draft and a stored ticket, and its
        // URL comes from the stored ticket aimed at this document.
        if (!currentTicket.equals(memoryTicket)) {
            UrlRecord url = section1.addUrl();
            url.setName("复制此单到内存");
            url.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            if (status == 0 && memoryTicket != null) {
                UrlRecord url2 = section1.addUrl();
                url2.setName("粘贴");
                url2.setSite(memoryTicket.getPasteUrl("TFrmTranAI.modify", tbNo));
            }
        }
        section1.addUrl().setName("零售单").setSite("TFrmTranBE");
    }

    // 表尾打印报表
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        // Each link passes the same service, export key, document number and status with class
        // TExportTranAI. printClassName and type pick the return slip, the receipt, and, when the
        // stock CW report option is on, the warehouse-in notice.
        String status = head.getString("Status_");
        UrlRecord url = section.addUrl();
        url.setName("打印退货单");
        url.setSite("TFrmTranAI.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranAI");
        url.putParam("printClassName", "TRptTranAG");
        url.putParam("type", "TranBE");
        // 打印小票
        UrlRecord url3 = section.addUrl();
        url3.setName("打印退货小票");
        url3.setSite("TFrmTranAI.sendPrint");
        url3.putParam("service", export.getService());
        url3.putParam("key", export.getKey());
        url3.putParam("tbNo", tbNo);
        url3.putParam("status", status);
        url3.putParam("class", "TExportTranAI");
        url3.putParam("printClassName", "TRptTranAI");
        url3.putParam("type", "PRINT");

        boolean enableStockCWReport = EnableStockCWReport.isOn(owner);
        if (enableStockCWReport) {
            // 打印进仓通知单
            UrlRecord url2 = section.addUrl();
            url2.setName("打印进仓通知单");
            url2.setSite("TFrmTranAI.sendPrint");
            url2.putParam("service", export.getService());
            url2.putParam("key", export.getKey());
            url2.putParam("tbNo", tbNo);
            url2.putParam("status", status);
            url2.putParam("class", "TExportTranAI");
            url2.putParam("printClassName", "TRptStockCWIn");
            url2.putParam("type", "CWOut");
        }
    }

    // 更新缓存
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        // A draft is written to the shopping cart under AI with its line count; any other status
        // removes its entry. The customer, warehouse (stored under "cwCode") and card are buffered
        // for other actions of this form.
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        // 记录购物车信息
        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.AI, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AI, tbNo);
        }

        // 缓存客户代码、仓库代码、卡号
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    /**
     * Reads AutoPrint_ from the AI document options service on every call. A failed service throws
     * DataValidateException with its message rather than treating auto-print as off.
     */
    private boolean isAutoPrint() throws DataValidateException {
        LocalService svr = new LocalService(owner, AdminServices.TAppTBOptions.Download.id());
        svr.dataIn().head().setValue("TB_", TBType.AI.name());
        if (!svr.exec()) {
            throw new DataValidateException(svr.message());
        }

        return svr.dataOut().head().getBoolean("AutoPrint_");
    }

    /**
     * These getters and setters hold service ids; serviceDownload and serviceUpdateStatus are read
     * by execute, so they must be set first.
     */
    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }
}
