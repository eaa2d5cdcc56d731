/*
 * Serves the online order pages for TBType OE: listing and searching orders on PC and phone,
 * binding an order that has no customer type to a customer or member record, editing the head and
 * lines, changing status, adding products from the shopping selection, and turning an effective
 * order into a sales order, a retail bill or a cloud-warehouse outbound request. The steps hand
 * tbNo, cusCode, cardNo and a one-shot msg to each other through per-user MemoryBuffer entries
 * named after form steps. Every data access is a local service call, and a failure becomes a page
 * message or a buffered msg followed by a redirect. appendBody is the ShoppingForm hook, and it
 * runs plugin checks before saving.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block101;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.phone.Block109;
import cn.cerc.ui.phone.Block110;
import cn.cerc.ui.phone.Block111;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block118;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.phone.Block302;
import cn.cerc.ui.phone.Block304;
import cn.cerc.ui.phone.Block402;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.OEDefaultBusiness;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.LinkBothField;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the form under module TOrd and requires the sell.order.wholesale permission. Prototype
 * scope makes Spring create a new instance for each lookup, so the injected currencyRate belongs
 * to one use of the form.
 */
@LastModified(name = "李明", date = "2023-09-07")
@Webform(module = "TOrd", name = "在线订货单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOE extends CustomForm implements ShoppingForm {
    /**
     * Used only in appendBody, to log the part, customer, working and validation exceptions it
     * catches before their message goes to the shopping handle.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOE.class);

    /**
     * Injected by Spring. pushToOD reads the default currency from it when the FrmCurrencyRate
     * menu check reports false for this account.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 获取在线订货单
    @Override
    public IPage execute() throws ServiceExecuteException {
        // Builds the PC list page from four parts. A search form keeps its values in the user's
        // TFrmTranOE buffer, and a service search runs on them. A grid shows the results with
        // per-row links, the export links are tied to this search, and a total of the amounts
        // shown ends the page. A phone client gets the same page, but with the form posting to
        // execute_phone and a stacked grid layout.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("在线订货单");

        // 工具栏布局
        UIFooter footer = jspPage.getFooter();
        // Starts a new order at appendStep1. That method clears the appendHead buffer and sends
        // the user to customer selection.
        footer.addButton("增加单据", "TFrmTranOE.appendStep1");

        // 读取缓存内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE")) {
            // 查询链接的js脚本
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOE");
            // Phones submit the search to execute_phone instead. That method ignores these
            // conditions and lists only effective orders that are still waiting to be accepted.
            if (getClient().isPhone()) {
                search.action("TFrmTranOE.execute_phone");
            }
            // The buffer and strict(false) let typed conditions carry over between visits. The
            // setValue calls below seed defaults before loadConfig and readAll run, so values that
            // readAll reads afterwards can override them.
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // Caps the search at 500 rows by default, through the MaxRecord_ field of the search
            // text block.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString("订货单号", "TBNo_"));
            search.dataRow().setValue("TBNo_", "DE*");

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The date range defaults to the first day of the current month through today. For
            // example, on the 20th it covers days 1 to 20 of that month.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new FastDate());

            // Code -1 means no filter on customer type. Codes 0, 1 and 2 match the CusType_ values
            // that the grid and execute_phone treat as enterprise customer, member and unbound.
            search.addBlock(formStyle.getString("客户类型", "CusType_").toMap("-1", "所有用户").toMap("0", "企业用户").toMap("1", "会员用户").toMap("2", "未知用户"));
            search.dataRow().setValue("CusType_", "-1");

            // Code -1 means any progress, and codes 0 to 4 are the Process_ stages. saveEntrust
            // allows changes only at stage 0.
            search.addBlock(formStyle.getString("出货进度", "Process_").toMap("-1", "所有进度").toMap("0", "等待接收").toMap("1", "已接收，等待出货").toMap("2", "部分出货").toMap("3", "全部出货").toMap("4", "交易完成"));
            search.dataRow().setValue("Process_", "-1");

            search.addBlock(StatusField.get("Status_"));
            // StatusField supplies the status choices. The search starts on status 1, the
            // effective orders that updateStatus1 produces.
            search.dataRow().setValue("Status_", "1");

            // 设置客户
            search.addBlock(formStyle.getCodeName("订货客户", "CusCode_", DialogConfig.showCusDialog()).placeholder("请点击获取客户"));

            // 设置一键切换为所有销售
            boolean showAllCus = ShowAllCus.isOn(this);
            // When ShowAllCus is on, the user may pick any salesman. Otherwise the salesman is
            // fixed to the current user through a hidden code field and a read-only name. The code
            // is also written into the buffer, so the stored condition matches the current user.
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName("责任业务", "SalesCode_", DialogConfig.showsalesmanDialog()).placeholder("请点击获取责任业务"));
            } else {
                search.addBlock(formStyle.getHiddenField("SalesCode_", "SalesCode_"));
                search.addBlock(formStyle.getString("责任业务", "SalesCode__name").readonly(true));

                // 更新内部的业务人员名称
                search.buffer().setValue("SalesCode_", getUserCode());
                search.dataRow().setValue("SalesCode__name", UserList.getName(getUserCode()));
                search.buffer().setValue("SalesCode__name", UserList.getName(getUserCode()));
            }

            search.loadConfig(this);
            // The row that readAll fills is passed as-is as the search service's head, so the
            // field names added above double as the service's condition names.
            search.readAll(getRequest(), "submit");

            // 呼出服务读取在线订单
            var svr = TradeServices.TAppTranOE.search.callLocal(this, search.dataRow());
            // On failure the page returns early with only the service message: no grid, toolbar,
            // totals or buffered msg.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // grid组件布局
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            TBNoField col1 = new TBNoField(grid, "订货单号", "TBNo_", "Status_");
            col1.setShortName("");
            // Each order number links to modify with its tbNo. The edit page and the later binding
            // steps start from there.
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranOE.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField col2 = new DateField(grid, "订单日期", "TBDate_");

            RadioField col3 = new RadioField(grid, "客户类型", "CusType_", 4);
            col3.add("企业用户", "会员用户", "未知用户");

            StringField col4 = new StringField(grid, "下游简称", "CusCode_", 8);
            // The customer cell depends on CusType_. Type 1 links to the member record by CardNo_
            // and shows CardName_. Type 0 links to the customer record by CusCode_, shows
            // CusName_, and passes this form's class name and title as the url and name
            // parameters. Any other value shows a red not-bound prompt that links to selectCusType
            // with tbNo. Names are escaped because they go inside raw anchor markup.
            col4.createText((record, html) -> {
                String cusName = record.getString("CusName_");
                String cardNo = record.getString("CardNo_");
                String cardName = record.getString("CardName_");
                int cusType = record.getInt("CusType_");
                UrlRecord url = new UrlRecord();
                switch (cusType) {
                    case 1:
                        // 跳转到会员档
                        url.setSite("VipInfo");
                        url.putParam("code", cardNo);
                        // escapeHtml turns a name such as A<B into A&lt;B, so the name cannot
                        // break the surrounding link markup.
                        var str1 = String.format("<a href='%s' target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(cardName));
                        html.print(str1);
                        break;
                    case 0:
                        // 跳转到客户档
                        url.setSite("CusInfo");
                        url.putParam("code", record.getString("CusCode_"));
                        url.putParam("url", this.getClass().getSimpleName());
                        url.putParam("name", this.getName());
                        var str2 = String.format("<a href='%s' target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(cusName));
                        html.print(str2);
                        break;
                    default:
                        url.setSite("TFrmTranOE.selectCusType");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        // The link text here is fixed markup written in code, so it is printed
                        // without escaping.
                        var str3 = String.format("<a href='%s'>%s</a>", url.getUrl(), "<font color='red'>未绑定</font>（点击设置）");
                        html.print(str3);
                }
            });

            DoubleField col5 = new DoubleField(grid, "总金额", "TOriAmount_", 3);

            RadioField col6 = new RadioField(grid, "出货进度", "Process_", 6);
            // The labels follow Process_ order 0 to 3. The partial-shipment and full-shipment
            // entries share the same image.
            col6.add(String.format("<img src=\"%s\"/> 等待接收", ImageConfig.WAIT_ACCEPT()));
            col6.add(String.format("<img src=\"%s\"/> 已接收，等待出货", ImageConfig.SURE_RECEIVE()));
            col6.add(String.format("<img src=\"%s\"/> 部分出货", ImageConfig.ALL_OUT()));
            col6.add(String.format("<img src=\"%s\"/> 全部出货", ImageConfig.ALL_OUT()));

            DoubleField col7 = new DoubleField(grid, "印数", "PrintTimes_", 2);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                // On PC the remark row is hidden for records whose Remark_ is empty. The check on
                // the fields' text matches only the line that contains Remark_, so the master row
                // always stays visible.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                // The remark cell spans all master columns except one, because the blank cell
                // takes the first. For example, with 8 master fields the remark spans 7.
                int count = grid.getMasterLine().getFields().size() - 1;
                line1.getCell(1).setColSpan(count);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 抬头信息
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("在线订货单用于管理下游的在线订货，确认无误后需要转成销售订单，销售单进行出货");
            section1.addLine("为便于管理订货，需要下游客户与上游客户建立对接关系");

            // 导出文件
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Both export links carry this search's service id and export key, so each export
            // refers to this exact search. The detail export additionally attaches the download
            // service.
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出所有的在线订货明细").setSite("TFrmTranOE.exportDetail");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            UrlRecord url2 = section2.addUrl();
            url2.setName("导出所有的在线订货清单").setSite("TFrmTranOE.exportList");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // 汇总总金额
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();

            // 合计信息
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("总金额").setValue(sum.getDouble("TOriAmount_"));

            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 导出在线订货单清单
    public IPage exportList() throws WorkingException {
        // Hands the export to ExportExcelQueue under form TFrmTranOE. The service and exportKey
        // request parameters come from the links built in execute.
        return new ExportExcelQueue(this).export("TFrmTranOE", "TFrmTranOE.exportList");
    }

    // 导出在线订货单明细
    public IPage exportDetail() throws WorkingException {
        // Uses the same queue as exportList but attaches the order download service, which the
        // list export does not use.
        return new ExportExcelQueue(this)
                .setDownloadService(TradeServices.TAppTranOE.download)
                .export("TFrmTranOE", "TFrmTranOE.exportDetail");
    }

    // 获取在线订货单手机端
    public IPage execute_phone() {
        // Phone list page. It ignores any search form and loads only orders with Status_ 1 and
        // Process_ 0, sorted by TBDate_, then groups them by customer type.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("在线订货单");

        // 读取缓存内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE")) {
            // 查询已生效且等待接收的订货单
            ServiceSign svr = TradeServices.TAppTranOE.search.callLocal(this, DataRow.of("Status_", 1, "Process_", 0));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            dataOut.setSort("TBDate_");
            dataOut.first();

            DataSet dataCus_link = new DataSet();
            DataSet dataVip_link = new DataSet();
            DataSet dataSet_unlink = new DataSet();
            // Splits the rows into three DataSets by CusType_: 0 for enterprise customers, 1 for
            // members, and anything else for unbound orders. Each append is followed by
            // copyRecord, which fills the new row from the current order row.
            while (dataOut.fetch()) {
                int cusType = dataOut.getInt("CusType_");
                if (cusType == 0) {
                    dataCus_link.append();
                    dataCus_link.copyRecord(dataOut.current());
                } else if (cusType == 1) {
                    dataVip_link.append();
                    dataVip_link.copyRecord(dataOut.current());
                } else {
                    dataSet_unlink.append();
                    dataSet_unlink.copyRecord(dataOut.current());
                }
            }

            Block102 title1 = new Block102(jspPage.getContent());
            title1.getTitle().setText("已授权客户");

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            // eof is true here only when nothing was appended to the group, and that case shows
            // the empty-state note.
            if (dataCus_link.eof()) {
                Block901 block = new Block901(box1);
                block.addLine("当前暂时没有建立授权关系的企业用户下单");
            }

            // first rewinds the cursor before fetch walks every row. Each entry shows the date,
            // name and amount, and opens modify for its tbNo.
            dataCus_link.first();
            while (dataCus_link.fetch()) {
                Block101 line = new Block101(box1);
                line.getTitle().setText(String.format("%s：%s，%s元", dataCus_link.getFastDate("TBDate_").getDate(), dataCus_link.getString("CusName_"), dataCus_link.getDouble("TOriAmount_")));
                UrlRecord url = line.getUrl();
                url.setName("内容");
                url.setSite("TFrmTranOE.modify");
                url.putParam("tbNo", dataCus_link.getString("TBNo_"));
            }

            Block102 title2 = new Block102(jspPage.getContent());
            title2.getTitle().setText("已授权会员");
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            if (dataVip_link.eof()) {
                Block901 block = new Block901(box2);
                block.addLine("当前暂时没有建立授权关系的会员用户下单");
            }

            dataVip_link.first();
            while (dataVip_link.fetch()) {
                Block101 line = new Block101(box2);
                // Member orders show CardName_ where customer orders show CusName_.
                line.getTitle().setText(String.format("%s：%s，%s元", dataVip_link.getFastDate("TBDate_").getDate(), dataVip_link.getString("CardName_"), dataVip_link.getDouble("TOriAmount_")));
                UrlRecord url = line.getUrl();
                url.setName("内容");
                url.setSite("TFrmTranOE.modify");
                url.putParam("tbNo", dataVip_link.getString("TBNo_"));
            }

            // 只有默认业务员才显示未授权类型的订单
            boolean defaultBusiness = this.getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));
            if (defaultBusiness) {
                Block102 title3 = new Block102(jspPage.getContent());
                title3.getTitle().setText("未授权类型");
                UIGroupBox box3 = new UIGroupBox(jspPage.getContent());
                if (dataSet_unlink.eof()) {
                    Block901 block = new Block901(box3);
                    block.addLine("当前暂时没有未知类型的客户下单");
                }

                dataSet_unlink.first();
                while (dataSet_unlink.fetch()) {
                    Block101 line = new Block101(box3);
                    // Unbound rows display a fixed empty-name marker in place of a name.
                    line.getTitle().setText(String.format("%s：%s，%s元", dataSet_unlink.getFastDate("TBDate_").getDate(), "（空）", dataSet_unlink.getDouble("TOriAmount_")));
                    UrlRecord url = line.getUrl();
                    url.setName("内容");
                    url.setSite("TFrmTranOE.modify");
                    url.putParam("tbNo", dataSet_unlink.getString("TBNo_"));
                }
            }

            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 选择客户类别
    public IPage selectCusType() {
        // Offers the two binding choices for an unbound order. tbNo is read through the
        // TFrmTranOE.modify buffer, and both links pass it as a parameter to the search page for
        // the chosen type.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.addLeftMenu("TFrmTranOE.modify", "修改在线订货单");
        header.setPageTitle("选择关联类型");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 标题信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请根据客户的认证信息和下单数量选择合适的关联类型");
        section1.addLine("企业用户常用于批发流程作业，建议关联到客户基本档");
        section1.addLine("会员用户常用于零售流程作业，建议关联到会员基本档");

        // 读取缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo stops the page with a cache error instead of building links that point
            // at no order.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            Block101 line1 = new Block101(box);
            line1.getTitle().setText("关联企业用户");
            UrlRecord url1 = line1.getUrl();
            url1.setSite("TFrmTranOE.searchCusInfo");
            url1.putParam("tbNo", tbNo);

            Block101 line2 = new Block101(box);
            line2.getTitle().setText("关联会员用户");
            UrlRecord url2 = line2.getUrl();
            url2.setSite("TFrmTranOE.searchVipInfo");
            url2.putParam("tbNo", tbNo);
        }

        return jspPage;
    }

    // 查询客户列表
    public IPage searchCusInfo() {
        // PC page for binding an order to an existing customer. The order's booking details fill a
        // search form, that form's values drive the customer search, and the results list a select
        // action for customers not yet linked to another account.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.addLeftMenu("TFrmTranOE.modify", "修改在线订货单");
        header.setPageTitle("客户列表");

        // 读取缓存内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            // 查询链接的js脚本
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranOE.searchCusInfo");

            UIToolbar toolbar = jspPage.getToolBar(this);

            // 抬头信息
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请根据电话号码联系相关人员，核实无误后请选择下游客户进行绑定！");
            section1.addLine("若找不到符合条件的客户，请前往【客户管理】菜单进行登记！");

            // 客户管理链接
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("客户管理");
            url1.setSite("TFrmCusInfo");

            // 下单客户的书面信息
            var svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            // The booking head is copied into the form first. The read-only account, address and
            // contact fields then show the order's own data, and the editable fields start from
            // it.
            DataRow record1 = svr1.dataOut().head();
            search.current().copyValues(record1);

            StringField fdCusCorpNo = new StringField(search, "下游帐套", "CusCorpNo_");
            fdCusCorpNo.setReadonly(true);

            // 通用查询条件
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            // 责任业务人员
            CodeNameField fdAppUser = new CodeNameField(search, "主责业务", "SalesCode_");
            fdAppUser.setPlaceholder("请点击获取业务人员");
            fdAppUser.setDialog(DialogConfig.showUserDialog());

            // 地址
            StringField fdAddress = new StringField(search, "收货地址", "Address_");
            fdAddress.setReadonly(true);

            // 手机号码
            StringField fdMobile = new StringField(search, "手机号码", "Mobile_");

            // 收货人员
            StringField fdContect = new StringField(search, "收货人员", "Contact_");
            fdContect.setReadonly(true);

            ButtonField button = new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The whole form row becomes the customer search's input. It includes the copied
            // booking values and whatever readAll took from the request.
            var svr2 = TradeServices.TAppTranOE.searchCusInfo.callLocal(this, search.current());
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataSet dataOut = svr2.dataOut();

            // 查询客户信息
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            LinkBothField col1 = new LinkBothField(grid, "客户简称", "ShortName_", "VineCorp_");
            col1.setShortName("");
            // The short name links to the customer record and passes this step's page as the url
            // parameter.
            col1.createUrl((rs, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", rs.getString("Code_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchCusInfo");
            });
            StringField col2 = new StringField(grid, "地址", "Address_", 6);
            StringField col3 = new StringField(grid, "联系人", "Contact_", 6);
            StringField col4 = new StringField(grid, "手机号码", "Mobile_", 6);
            UserField col5 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            StringField col6 = new StringField(grid, "状态", "Final_", 4);
            col6.setAlign("center");
            // Final_ true shows as effective; any other value shows as not effective.
            col6.createText((rs, html) -> {
                if (rs.getBoolean("Final_")) {
                    html.print("已生效");
                } else {
                    html.print("未生效");
                }
            });
            OperaField opera = new OperaField(grid, "操作", 3);
            opera.setShortName("");
            // Only customers with an empty VineCorp_ get a select action, which goes to setCusInfo
            // with cusCode. Customers already linked to an account get an empty label, so no
            // action is offered.
            opera.createUrl((rs, url) -> {
                if ("".equals(rs.getString("VineCorp_"))) {
                    opera.setValue("选择");
                    url.setSite("TFrmTranOE.setCusInfo");
                    url.putParam("cusCode", rs.getString("Code_"));
                } else {
                    opera.setValue("");
                }
            });

            // Only phones get this stacked layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // 提示其他信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 查询客户列表（phone）
    public IPage searchCusInfo_phone() throws WorkingException, CorpNotFindException, ServiceExecuteException {
        // Phone version of the customer binding step. It shows the booking address, contact and
        // mobile, each with its own search button, plus a free-text search box. The submit value
        // decides which text becomes the search condition.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.addLeftMenu("TFrmTranOE.modify", "修改在线订货单");
        header.setPageTitle("关联客户档");

        // 读取缓存内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            // 抬头信息
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请根据电话号码联系相关人员，核实无误后请选择下游客户进行绑定！");
            section1.addLine("若找不到符合条件的客户，请前往【客户管理】菜单进行登记！");

            // 客户管理链接
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("客户管理");
            url1.setSite("TFrmCusInfo");

            // 下单客户的书面信息
            var svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataRow record1 = svr1.dataOut().head();
            var header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText("依收件信息搜索");
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setAction("TFrmTranOE.searchCusInfo");
            UIGroupBox box1 = new UIGroupBox(aForm);
            Block111 line1 = new Block111(box1);
            line1.getLabel().setText("收货地址：");
            line1.getInput().setId("address");
            line1.getInput().setName("address");
            line1.getInput().setReadonly(true);
            line1.getInput().setText(record1.getString("Address_"));
            line1.getInput().setRows(3);
            line1.getSearch().setId("address_submit");
            line1.getSearch().setName("submit");
            line1.getSearch().setValue("address");
            line1.getSearch().setText("查询");

            Block110 line2 = new Block110(box1);
            line2.getLabel().setText("收件人员：");
            line2.getInput().setId("contact");
            line2.getInput().setName("contact");
            line2.getInput().setReadonly(true);
            line2.getInput().setValue(record1.getString("Contact_"));
            line2.getSearch().setId("contact_submit");
            line2.getSearch().setName("submit");
            line2.getSearch().setValue("contact");
            line2.getSearch().setText("查询");

            Block110 line3 = new Block110(box1);
            line3.getLabel().setText("联系电话：");
            line3.getInput().setId("mobile");
            line3.getInput().setName("mobile");
            line3.getInput().setReadonly(true);
            line3.getInput().setValue(record1.getString("Mobile_"));
            line3.getSearch().setId("mobile_submit");
            line3.getSearch().setName("submit");
            line3.getSearch().setValue("mobile");
            line3.getSearch().setText("查询");

            var header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText("自定义查询条件");

            UIForm aForm2 = new UIForm(jspPage.getContent());
            aForm2.setAction("TFrmTranOE.searchCusInfo");
            UIGroupBox box21 = new UIGroupBox(aForm2);
            // searchText is read through the same buffer as tbNo, so the free-text box can show
            // the last typed value.
            String searchText = jspPage.getValue(buff, "searchText");
            Block104 line4 = new Block104(box21);
            line4.getInput().setId("searchText");
            line4.getInput().setName("searchText");
            line4.getInput().setValue(searchText);
            line4.getInput().setAutofocus(true);
            line4.getSubmit().setName("searchText_submit");
            line4.getSubmit().setName("submit");
            line4.getSubmit().setValue("searchText");

            DataRow headIn2 = new DataRow();
            String submit = getRequest().getParameter("submit");

            // submit names the button that was pressed. address, contact or mobile searches on
            // that booking value, and searchText searches on the typed text. With no submit, for
            // example on arrival from a link, the search matches on the booking mobile number
            // rather than on SearchText_.
            if (submit != null) {
                if ("address".equals(submit)) {
                    headIn2.setValue("SearchText_", record1.getString("Address_"));
                }
                if ("contact".equals(submit)) {
                    headIn2.setValue("SearchText_", record1.getString("Contact_"));
                }
                if ("mobile".equals(submit)) {
                    headIn2.setValue("SearchText_", record1.getString("Mobile_"));
                }
                if ("searchText".equals(submit)) {
                    headIn2.setValue("SearchText_", searchText);
                }
            } else {
                headIn2.setValue("Mobile_", record1.getString("Mobile_"));
            }

            var svr2 = TradeServices.TAppTranOE.searchCusInfo.callLocal(this, headIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // 查询客户信息
            DataSet dataOut = svr2.dataOut();
            UIGroupBox box31 = new UIGroupBox(jspPage.getContent());

            dataOut.first();
            // Each result becomes a card. Its icon and certification category come from the
            // booking info record of the customer's linked account. When no record is found, the
            // default left icon and category 0 are kept.
            while (dataOut.fetch()) {
                String corpNo = dataOut.getString("VineCorp_");
                Block301 block = new Block301(box31);
                block.getLeftIcon().setSrc(ImageConfig.BLOCK301_LEFT());

                int category = 0;
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getBookInfo());
                mongo.add("where corpNo_='%s'", dataOut.getInt("VineCorp_"));
                mongo.open();
                if (!mongo.eof()) {
                    String iconImage = mongo.getString("iconImage_");
                    if (!"".equals(iconImage)) {
                        block.getLeftIcon().setSrc(iconImage);
                    }
                    category = mongo.getInt("attestCategory_");
                }

                // 这里显示的是认证标识
                UISpan auth = null;
                // Only linked customers are checked for certification. A linked account missing
                // from OurInfoList throws CorpNotFindException out of the page.
                if (!"".equals(corpNo)) {
                    boolean isAuthentication = OurInfoList.get(corpNo).orElseThrow(() -> new CorpNotFindException(corpNo)).getAuthentication_();
                    if (isAuthentication) {
                        auth = new UISpan();
                        auth.setRole("green");
                        auth.setText("已认证");
                    }
                }

                // 这里显示的是头像标识
                UIImage img = getCatImage(category);

                String vineCorp = dataOut.getString("VineCorp_");
                UrlRecord url = block.getOperator();
                // A linked customer cannot be chosen again: its action only shows a message, and
                // it gets the link icon. Otherwise the action opens setCusInfo with the customer's
                // code.
                if (!"".equals(vineCorp)) {
                    url.setSite("javascript:showMsg(\"该客户已经存在互联关系\")");
                    block.addIcon(img);
                    block.addIcon(new UIImage().setSrc(ImageConfig.LINK_BOTH()).setAlt("互联客户"));
                } else {
                    url.setSite("TFrmTranOE.setCusInfo");
                    url.putParam("cusCode", dataOut.getString("Code_"));
                    block.addIcon(img);
                }

                // The certified badge, when present, is rendered as markup in front of the short
                // name. Otherwise an empty string takes its place.
                block.setTitle("%s%s", auth != null ? auth.toString() : "", dataOut.getString("ShortName_"));
                block.add("电话", dataOut.getString("Mobile_"));
                block.add("姓名", dataOut.getString("Contact_"));
                block.add("地址", dataOut.getString("Address_"));
            }

            // 提示其他信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 文本转为 HTML 实体
    private static String escapeHtml(String text) {
        // Replaces the five HTML-special characters with entities and returns an empty string for
        // null. For example, Tom's <b> becomes Tom&#39;s &lt;b&gt;.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 认证画像
    private UIImage getCatImage(int attestCategory) {
        // Categories 1 to 4 pick flower, star, moon and sun. Any other value, including the 0 used
        // when no booking record exists, falls back to grass.
        UIImage img = new UIImage();
        switch (attestCategory) {
            case 1:
                img.setSrc(ImageConfig.FLOWER());
                break;
            case 2:
                img.setSrc(ImageConfig.STAR());
                break;
            case 3:
                img.setSrc(ImageConfig.MOON());
                break;
            case 4:
                img.setSrc(ImageConfig.SUN());
                break;
            default:
                img.setSrc(ImageConfig.GRASS());
                break;
        }
        return img;
    }

    // 修改在线订货单(确认客户信息)
    public IPage setCusInfo() {
        // Confirmation page shown before binding: the order's booking data sits beside the chosen
        // customer's record. tbNo and cusCode are both read through the searchCusInfo buffer that
        // the customer binding steps share. The confirm button in the footer then calls
        // saveLinkCus.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.addLeftMenu("TFrmTranOE.modify", "修改在线订货单");
        header.addLeftMenu("TFrmTranOE.selectCusType", "选择客户类型");
        header.addLeftMenu("TFrmTranOE.searchCusInfo", "客户列表");
        header.setPageTitle("设置关联客户");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("确认关联", "TFrmTranOE.saveLinkCus");
        footer.addButton("重新查询", "TFrmTranOE.searchCusInfo");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 标题信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请谨慎操作，一经绑定不允许私自修改！！！");

        // 客户管理
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("客户管理");
        url.setSite("TFrmCusInfo");

        // 读取缓存
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo")) {
            String tbNo = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            // A missing customer code stops the page, because both the second block and the later
            // save need it.
            String cusCode = jspPage.getValue(buff2, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("缓存出错，客户代码不允许为空！");
                return jspPage;
            }

            // 获取订货单的内容信息
            var svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow record1 = svr1.dataOut().head();

            // 放入表头
            Block102 header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText("客户注册资料");

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            new Block112(box1).setLeftText("企业名称：").setRightText(record1.getString("ShortName_"));
            new Block112(box1).setLeftText("收件地址：").setRightText(record1.getString("Address_"));
            new Block112(box1).setLeftText("收件人员：").setRightText(record1.getString("Contact_"));
            new Block112(box1).setLeftText("联系电话：").setRightText(record1.getString("Mobile_"));

            // 获取客户编号的客户信息
            var svr2 = TradeServices.TAppTranOE.getCusInfo.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataRow record2 = svr2.dataOut().head();

            // 表头二
            Block102 header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText("客户基本资料");

            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            new Block112(box2).setLeftText("客户简称：").setRightText(record2.getString("CusName_"));
            new Block112(box2).setLeftText("客户地址：").setRightText(record2.getString("Address_"));
            new Block112(box2).setLeftText("负责人员：").setRightText(record2.getString("SalesName_"));
            new Block112(box2).setLeftText("电话号码：").setRightText(record2.getString("Mobile_"));
        }

        return jspPage;
    }

    // 保存关联的客户信息
    public IPage saveLinkCus() {
        // Binds the order to the customer through setCusInfo, then prepares the next form. It
        // leaves a message for TFrmCusInfo.setShareBrand and the customer code for
        // TFrmCusInfo.modify, and clears the searchCusInfo buffer so its tbNo and cusCode are not
        // reused by a later binding.
        UICustomPage jspPage = new UICustomPage(this);

        // 读取缓存内容
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.setShareBrand");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {

            String tbNo = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            String cusCode = jspPage.getValue(buff2, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("缓存出错，客户代码不允许为空！");
                return jspPage;
            }

            // 呼出服务保存关联客户信息
            var svr2 = TradeServices.TAppTranOE.setCusInfo.callLocal(this, DataRow.of("TBNo_", tbNo, "CusCode_", cusCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // 成功后呼入服务设置当前客户的授权品牌
            buff1.setValue("msg", "成功绑定客户，请您根据实际情况对该客户设置相应的品牌授权！");
            // The clear happens only after the service succeeds. On failure the earlier return
            // leaves tbNo and cusCode in the buffer for another try.
            buff2.clear();
            buff3.setValue("code", cusCode);

            // The redirect passes the CardNo_ returned by the binding service, not the customer
            // code that was sent.
            String cardNo = svr2.dataOut().head().getString("CardNo_");
            return new RedirectPage(this, String.format("TFrmCusInfo.setShareBrand?cardNo=%s", cardNo));
        }
    }

    // 查询会员列表
    public IPage searchVipInfo() {
        // Member version of the phone binding search. It reads tbNo through the searchVipInfo
        // buffer and posts both of its forms back to searchVipInfo.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.addLeftMenu("TFrmTranOE.modify", "修改在线订货单");
        header.setPageTitle("关联会员档");

        // 读取缓存内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchVipInfo")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            // 抬头信息
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请根据电话号码联系相关人员，核实无误后请选择会员进行绑定！");
            section1.addLine("若找不到符合条件的会员，请前往【会员管理】菜单进行登记！");

            // 会员管理链接
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("会员管理");
            url1.setSite("TFrmCusInfo1");

            // 下单会员的书面信息
            var svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataRow record1 = svr1.dataOut().head();
            var header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText("依收件信息搜索");

            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setAction("TFrmTranOE.searchVipInfo");
            UIGroupBox box1 = new UIGroupBox(aForm);
            Block111 line1 = new Block111(box1);
            line1.getLabel().setText("收货地址：");
            line1.getInput().setId("address");
            line1.getInput().setName("address");
            line1.getInput().setReadonly(true);
            line1.getInput().setText(record1.getString("Address_"));
            line1.getInput().setRows(3);
            line1.getSearch().setId("address_submit");
            line1.getSearch().setName("submit");
            line1.getSearch().setValue("address");
            line1.getSearch().setText("查询");

            Block110 line2 = new Block110(box1);
            line2.getLabel().setText("收件人员：");
            line2.getInput().setId("contact");
            line2.getInput().setName("contact");
            line2.getInput().setReadonly(true);
            line2.getInput().setValue(record1.getString("Contact_"));
            line2.getSearch().setId("contact_submit");
            line2.getSearch().setName("submit");
            line2.getSearch().setValue("contact");
            line2.getSearch().setText("查询");

            Block110 line3 = new Block110(box1);
            line3.getLabel().setText("联系电话：");
            line3.getInput().setId("mobile");
            line3.getInput().setName("mobile");
            line3.getInput().setReadonly(true);
            line3.getInput().setValue(record1.getString("Mobile_"));
            line3.getSearch().setId("mobile_submit");
            line3.getSearch().setName("submit");
            line3.getSearch().setValue("mobile");
            line3.getSearch().setText("查询");

            var header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText("自定义查询条件");
            UIForm aForm2 = new UIForm(jspPage.getContent());
            aForm2.setAction("TFrmTranOE.searchVipInfo");
            UIGroupBox box21 = new UIGroupBox(aForm2);

            String searchText = jspPage.getValue(buff, "searchText");
            Block104 line4 = new Block104(box21);
            line4.getInput().setId("searchText");
            line4.getInput().setName("searchText");
            line4.getInput().setValue(searchText);
            line4.getInput().setAutofocus(true);
            line4.getSubmit().setName("searchText_submit");
            line4.getSubmit().setName("submit");
            line4.getSubmit().setValue("searchText");

            DataRow headIn2 = new DataRow();
            String submit = getRequest().getParameter("submit");
            // Same choice as in the customer search: the pressed button picks the booking address,
            // contact, mobile or typed text. Without submit, the search matches on the booking
            // mobile.
            if (submit != null) {
                if ("address".equals(submit)) {
                    headIn2.setValue("SearchText_", record1.getString("Address_"));
                }
                if ("contact".equals(submit)) {
                    headIn2.setValue("SearchText_", record1.getString("Contact_"));
                }
                if ("mobile".equals(submit)) {
                    headIn2.setValue("SearchText_", record1.getString("Mobile_"));
                }
                if ("searchText".equals(submit)) {
                    headIn2.setValue("SearchText_", searchText);
                }
            } else {
                headIn2.setValue("Mobile_", record1.getString("Mobile_"));
            }

            var svr2 = TradeServices.TAppTranOE.searchVipInfo.callLocal(this, headIn2);

            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // 查询会员信息
            DataSet dataOut = svr2.dataOut();
            UIGroupBox box31 = new UIGroupBox(jspPage.getContent());

            dataOut.first();
            // Each member row shows the name plus address and mobile. Members already linked to an
            // account get the link image appended to the description and only a message action.
            // Other members link to setVipInfo with their card number.
            while (dataOut.fetch()) {
                Block302 line = new Block302(box31);
                line.setTitle(dataOut.getString("CardName_"));
                line.setDescribe(String.format("地址：%s, 电话：%s", dataOut.getString("Address_"), dataOut.getString("Mobile_")));

                String vineCorp = dataOut.getString("VineCorp_");
                UrlRecord url = line.getUrl();
                if (!"".equals(vineCorp)) {
                    String title = "互联会员";
                    String img = String.format("<img src=\"%s\" title=\"%s\">", ImageConfig.LINK_BOTH(), title);
                    line.setDescribe(line.getDescribe() + img);
                    url.setSite("javascript:showMsg(\"该会员已经存在互联关系\")");
                } else {
                    url.setSite("TFrmTranOE.setVipInfo");
                    url.putParam("cardNo", dataOut.getString("CardNo_"));
                }
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 获取会员列表（确认会员信息）
    public IPage setVipInfo() {
        // Member confirmation page, matching setCusInfo. tbNo and cardNo come through the
        // searchVipInfo buffer, and the confirm button calls saveLinkVip.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.addLeftMenu("TFrmTranOE.modify", "修改在线订货单");
        header.addLeftMenu("TFrmTranOE.searchVipInfo", "会员列表");
        header.setPageTitle("设置关联会员");

        // 工具栏
        UIFooter footer = jspPage.getFooter();
        footer.addButton("确认关联", "TFrmTranOE.saveLinkVip");
        footer.addButton("重新查询", "TFrmTranOE.searchVipInfo");

        // 中间栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 抬头信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请谨慎操作，一经绑定不允许私自修改！！！");

        // 会员管理
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("会员管理");
        url.setSite("TFrmCusInfo1");

        // 读取缓存
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchVipInfo")) {

            String tbNo = jspPage.getValue(buff2, "tbNo");

            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            String cardNo = jspPage.getValue(buff2, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage("缓存出错，会员卡号不允许为空！");
                return jspPage;
            }

            // 获取订货单的内容信息
            var svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow record1 = svr1.dataOut().head();

            // 放入表头
            var header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText("会员注册资料");

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            new Block112(box1).setLeftText("企业名称：").setRightText(record1.getString("ShortName_"));
            new Block112(box1).setLeftText("收件地址：").setRightText(record1.getString("Address_"));
            new Block112(box1).setLeftText("收件人员：").setRightText(record1.getString("Contact_"));
            new Block112(box1).setLeftText("联系电话：").setRightText(record1.getString("Mobile_"));

            // 获取会员卡号的会员信息
            var svr2 = TradeServices.TAppTranOE.getVipInfo.callLocal(this, DataRow.of("CardNo_", cardNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataRow record2 = svr2.dataOut().head();

            // 表头二
            var header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText("会员基本资料");

            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            new Block112(box2).setLeftText("会员名称：").setRightText(record2.getString("CardName_"));
            new Block112(box2).setLeftText("会员地址：").setRightText(record2.getString("Address_"));
            // Here CusName_ is shown as the member's retail group.
            new Block112(box2).setLeftText("零售分组：").setRightText(record2.getString("CusName_"));
            new Block112(box2).setLeftText("电话号码：").setRightText(record2.getString("Mobile_"));
        }

        return jspPage;
    }

    // 保存关联的会员信息
    public IPage saveLinkVip() {
        // Binds the order to the member card, then leaves a message for TFrmVipCard.setShareBrand
        // and the card number for TFrmVipCard.modify. It clears the searchVipInfo buffer only
        // after the service succeeds.
        UICustomPage jspPage = new UICustomPage(this);

        // 读取缓存内容
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.setShareBrand");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchVipInfo");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {

            String tbNo = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，在线订货单号不允许为空！");
                return jspPage;
            }

            String cardNo = jspPage.getValue(buff2, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage("缓存出错，会员卡号不允许为空！");
                return jspPage;
            }

            // 呼出服务保存关联会员卡档
            var svr2 = TradeServices.TAppTranOE.setVipInfo.callLocal(this, DataRow.of("TBNo_", tbNo, "CardNo_", cardNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // 成功后呼入服务设置当前会员卡档的授权品牌
            buff1.setValue("msg", "成功绑定会员，请您根据实际情况对该会员设置相应的品牌授权！");
            buff2.clear();
            buff3.setValue("code", cardNo);

            // The redirect uses the CardNo_ the service returns rather than the cardNo that was
            // sent.
            String linkCard = svr2.dataOut().head().getString("CardNo_");
            return new RedirectPage(this, String.format("TFrmVipCard.setShareBrand?cardNo=%s", linkCard));
        }
    }

    // 修改在线订货单pc显示
    public IPage modify() throws Exception {
        // PC edit page built on CustomModifyDocument. The overrides below supply the script, head
        // fields, line grid, footer, help text, totals, links and buffer updates. The services set
        // at the end name TAppTranOE.download for loading and TAppTranOE.modify for saving.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.setPageTitle("修改在线订货单");

        // ticket=1 asks to paste a previously copied document ticket into this order. A failure
        // only becomes a message, and the page still loads.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranOE.copyTicket", TBType.OE.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        var build = new CustomModifyDocument(this, jspPage) {

            // Loads the edit scripts and starts page_main with the order status, initTran with the
            // autosave seconds from TranAutoSave, and initBodyEntrust with the four entrust field
            // names.
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/ord/oe/TFrmTranOE_modify.js");
                jspPage.addScriptFile("js/ord/oe/SelectBodyEntrust.js");
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                    html.println("initBodyEntrust('%s', '%s', '%s', '%s');", "EntrustName_", "EntrustCode_", "GroupCode_", "EntrustCorp_");
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {

                DataRow dataRow = dataOut().head();
                // The name field follows CusType_. Type 0 shows the customer code and name, type 1
                // the card number and member name, and any other value the customer code under the
                // downstream label. All are read-only, because binding is done only through the
                // binding pages.
                int cusType = dataRow.getInt("CusType_");
                CodeNameField col1;
                if (cusType == 0) {
                    col1 = new CodeNameField(search, "客户简称", "CusCode_");
                    col1.setNameField("CusName_");
                } else if (cusType == 1) {
                    col1 = new CodeNameField(search, "会员名称", "CardNo_");
                    col1.setNameField("CardName_");
                } else {
                    col1 = new CodeNameField(search, "下游简称", "CusCode_");
                    col1.setNameField("CusName_");
                }
                col1.setReadonly(true);

                new StringField(search, "订单单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new DoubleField(search, "订单总额", "TOriAmount_").setReadonly(true);

                new DateField(search, "期望交期", "ReceiveDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "备注", "Remark_");

                new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {

                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");

                it.setShortName("");

                // The group, account and code entrust columns are added only when the server runs
                // as the CSM original. saveEntrust changes EntrustCode_ on these lines.
                if (Original.CSM == Original.getOriginal(ServerConfig.getAppOriginal())) {
                    // 集团信息
                    new StringField(grid, "集团代码", "GroupCode_").setReadonly(false);
                    new StringField(grid, "企业帐套", "EntrustCorp_").setReadonly(false);
                    new StringField(grid, "企业代码", "EntrustCode_").setReadonly(false);

                    // 使用部门
                    StringField col8 = new StringField(grid, "归属企业", "EntrustName_", 6);
                    col8.setReadonly(true);
                }

                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
                col2.getEditor().setOnUpdate("onGridEdit()");

                // Quantity is editable only while the order is a draft (status 0), and onGridEdit
                // runs after each change.
                col2.setReadonly(status != 0);

                DoubleField col3 = new DoubleField(grid, "标准价", "GoodUP_", 3);
                DoubleField col4 = new DoubleField(grid, "折数", "Discount_", 3);
                DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
                DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
                BooleanField col7 = new BooleanField(grid, "赠品", "IsFree_", 2);
                OperaField opera = new OperaField(grid);
                opera.setName("查看");

                // The delete column is added only for drafts. On phones it also appears in the
                // first row only then.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                // The remark toggle targets the row id tr<recNo>_1, for example tr3_1 for the
                // third record, which is that record's remark line.
                opera2.createUrl((rs, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo()));
                });

                // 备注明细行
                new StringField(grid.getLine(1), "", "").createText((rs, html) -> {
                });
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (TFrmTranOE.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1, opera);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                } else {
                    // On PC the remark line is hidden for any line whose Remark_ is empty.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // Products can be added only to drafts. selectProduct opens the product selection
                // page.
                if (status == 0) {
                    footer.addButton("增加", "TFrmTranOE.selectProduct");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                // 抬头信息
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护在线订货单的内容");
                section1.addLine("在线订货单生效后现只允许作废或生成销售订单，无法撤销修改！");
                section1.addLine("若要修改，请您将其先作废，然后复制此单到一张新单中进行修改！");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // The quantity and amount totals carry the ids totalNum and totalAmount, which
                // gives the page script a handle on them.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                // 合计信息
                new StrongItem(section).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                DataRow dataRow = dataOut.head();
                int status = dataRow.getInt("Status_");
                String tbNo = dataRow.getString("TBNo_");

                UISheetUrl section = new UISheetUrl(toolbar);

                // currentTicket describes this order. memoryTicket is whatever was copied earlier
                // and may be null, which the paste check below tests.
                CredentialTicket currentTicket = TicketFactory.create(TBType.OE.name());
                CredentialTicket memoryTicket = TicketFactory.load(this);
                currentTicket.setTBNo(tbNo);

                // Conversion links appear only for effective orders (status 1). A CSM account gets
                // the cloud-warehouse push. Otherwise type 0 gets a sales order and type 1 a
                // retail bill.
                if (status == 1) {
                    // 外部关联信息
                    OurInfoEntity ourInfo = OurInfoList.get(getCorpNo()).orElseThrow(() -> new RuntimeException(getCorpNo()));
                    int cusType = dataRow.getInt("CusType_");
                    UrlRecord url = section.addUrl();
                    if (ourInfo.getOriginal_() == Original.CSM) {
                        // 云仓帐套生成云仓销售订单
                        url.setName("生成云仓销售订单");
                        url.setSite("javascript:navigateTo('TFrmTranOE.pushToOW', '系统正在生成中...')");
                    } else if (cusType == 0) {
                        // 上游转换销售单
                        url.setName("生成销售订单");
                        url.setSite("TFrmTranOE.pushToOD");
                    } else if (cusType == 1) {
                        url.setName("生成零售单");
                        url.setSite("TFrmTranOE.pushToBE");
                    }
                }

                // Copy appears for a non-empty order that is not a draft and is not already the
                // copied ticket. Paste appears only on drafts, and only when something has been
                // copied. For example, an effective order copied here can be pasted into a new
                // draft.
                if (!dataOut.eof() && !currentTicket.equals(memoryTicket) && status != 0) {
                    UrlRecord url = section.addUrl();
                    url.setName("复制此单到内存");
                    url.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
                }

                if (memoryTicket != null && status == 0) {
                    UrlRecord url = section.addUrl();
                    url.setName("粘贴");
                    url.setSite(memoryTicket.getPasteUrl("TFrmTranOE.modify", tbNo));
                }

            }

            // No export or print links are offered for this document; both hooks are left empty.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow dataRow, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow dataRow, String tbNo, ExportFile export) {
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // Writes the order's cusCode into the buffer and keeps the shopping cache in step.
                // A draft records its line count, and any other status removes the order from the
                // cache.
                DataRow dataRow = dataOut.head();
                buff.setValue("cusCode", dataRow.getString("CusCode_"));
                String tbNo = dataRow.getString("TBNo_");
                int status = dataRow.getInt("Status_");
                //更新购物车的数量
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.OE, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.OE, tbNo);
                }
            }

            @Override
            public String getUpdateStatusService(int updateStatus) {
                // Status 0 maps to updateStatus0 and 1 to updateStatus1. Every other requested
                // status maps to updateStatus3, the void action.
                if (updateStatus == 0) {
                    return "TAppTranOE.updateStatus0";
                } else if (updateStatus == 1) {
                    return "TAppTranOE.updateStatus1";
                } else {
                    return "TAppTranOE.updateStatus3";
                }
            }
        };

        // These ids tie the document to this form and its services. execute then builds everything
        // into jspPage, which is returned.
        build.setFormId("TFrmTranOE");
        build.setFormName("在线订货单");
        build.setServiceDownload("TAppTranOE.download");
        build.setServiceModify("TAppTranOE.modify");
        build.execute();
        return jspPage;
    }

    // 修改在线订货单手机端
    public IPage modify_phone() {
        // Phone edit page built by hand. It downloads the order by the tbNo from the modify
        // buffer, then shows the summary, receivable, delivery date, remark, booking data, an
        // editable quantity for each line, and the operation log.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.setPageTitle("修改在线订货单");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();

        // 抬头信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("维护在线订货单的内容");
        section1.addLine("在线订货单现生效后只允许作废或生成销售订单，无法撤销修改！");
        section1.addLine("若要修改，请您将其先作废，然后复制此单到一张新单中进行修改！");

        // js事件
        jspPage.addScriptFile("js/ord/oe/TFrmTranOE_modify.js");
        jspPage.addCssFile("css/product-li-phone.css");

        // 读取缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");

            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线订货单号！");
                return jspPage;
            }

            // 获取订货单内容
            var svr1 = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            DataRow record1 = dataOut.head();
            int status = record1.getInt("Status_");
            int cusType = record1.getInt("CusType_");

            CredentialTicket currentTicket = TicketFactory.create(TBType.OE.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);
            currentTicket.setTBNo(tbNo);

            // 工具栏布局
            if (status == 0) {
                // Drafts get save, effect, void and, when something has been copied, paste.
                // Effective orders get void plus one conversion button chosen by account origin
                // and customer type.
                footer.addButton("保存", "javascript:saveOE()");
                footer.addButton("生效", "TFrmTranOE.updateStatus1");
                footer.addButton("作废", "TFrmTranOE.updateStatus3");
                if(memoryTicket != null){
                    footer.addButton("粘贴", memoryTicket.getPasteUrl("TFrmTranOE.modify",tbNo));
                }
            } else if (status == 1) {
                footer.addButton("作废", "TFrmTranOE.updateStatus3");
                OurInfoEntity ourInfo = OurInfoList.get(getCorpNo()).orElseThrow(() -> new RuntimeException(getCorpNo()));
                if (ourInfo.getOriginal_() == Original.CSM) {
                    footer.addButton("生成出库申请单", "TFrmTranOE.pushToOW");
                } else if (cusType == 0) {
                    // 上游转换销售单
                    footer.addButton("生成销售订单", "TFrmTranOE.pushToOD");
                } else if (cusType == 1) {
                    footer.addButton("生成零售单", "TFrmTranOE.pushToBE");
                }
            }
            //复制单据到内存
            if(!dataOut.eof() && !currentTicket.equals(memoryTicket) && status != 0){
                // Same copy rule as the PC links: the order is not empty, not a draft and not
                // already in memory.
                footer.addButton("复制",String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            }

            // 汇总数量
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_");
            sum.run();

            // A hidden input with id tbNo carries the order number into the page script.
            UIInputText input = new UIInputText();
            input.setStyle("display: none;").setValue(tbNo).setId("tbNo");
            jspPage.getContent().addComponent(input);

            Block102 title1 = new Block102(jspPage.getContent());
            title1.getTitle().setText("订单汇总");

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            new Block112(box1).setLeftText("采购单号：").setRightText(record1.getString("TBNo_"));

            // Unbound orders get links to both binding searches, plus help lines on choosing a
            // type.
            if (cusType == 0) {
                new Block112(box1).setLeftText("客户简称：").setRightText(record1.getString("CusName_"));
            } else if (cusType == 1) {
                new Block112(box1).setLeftText("会员名称：").setRightText(record1.getString("CardName_"));
            } else {
                // 订货单可关联
                Block118 line1 = new Block118(box1);
                line1.setLeftText("下游简称：");

                UrlRecord url1 = line1.addUrl();
                url1.setName("关联客户");
                url1.setSite("TFrmTranOE.searchCusInfo");
                url1.putParam("tbNo", tbNo);

                UrlRecord url2 = line1.addUrl();
                url2.setName("关联会员");
                url2.setSite("TFrmTranOE.searchVipInfo");
                url2.putParam("tbNo", tbNo);

                // 抬头信息
                UISheetHelp section2 = new UISheetHelp(toolbar);
                section2.addLine("请根据客户的认证信息和下单数量选择合适的关联类型");
                section2.addLine("企业用户常用于批发流程作业，建议关联到客户基本档");
                section2.addLine("会员用户常用于零售流程作业，建议关联到会员基本档");
            }

            new Block112(box1).setLeftText("总计数量：").setRightText(sum.getString("Num_"));
            new Block112(box1).setLeftText("合计金额：").setRightText(record1.getString("TOriAmount_"));

            // getARAmont throws when the receivable service fails. The page then stops with that
            // message, and the rest of the page is not built.
            try {
                new Block112(box1).setLeftText("应收账款：").setRightText(this.getARAmont(record1));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            // 期望交期
            Block109 line16 = new Block109(box1);
            line16.getLabel().setText("期望交期：");
            line16.getInput().setId("ReceiveDate_");
            line16.getInput().setName("ReceiveDate_");
            line16.getInput().setValue(record1.getFastDate("ReceiveDate_").getDate());
            line16.getSelect().setOnclick(DialogConfig.getDialog(DialogConfig.showDateDialog(), line16.getId()));

            // 备注
            Block108 line17 = new Block108(box1);
            line17.getLabel().setText("订单备注：");
            line17.getInput().setId("Remark_");
            line17.getInput().setName("Remark_");
            line17.getInput().setValue(record1.getString("Remark_"));

            // 获取订货单的内容信息
            var svr2 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // 获取收货内容
            DataRow record2 = svr2.dataOut().head();
            Block102 title2 = new Block102(jspPage.getContent());
            title2.getTitle().setText("收货资料");
            UIForm aform = new UIForm(jspPage.getContent());
            UIGroupBox box2 = new UIGroupBox(aform);
            new Block112(box2).setLeftText("收货地址：").setRightText(record2.getString("Address_"));

            Block108 line21 = new Block108(box2);
            line21.getLabel().setText("收件人员：");
            line21.getInput().setId("Contact_");
            line21.getInput().setName("Contact_");
            line21.getInput().setValue(record2.getString("Contact_"));

            Block108 line23 = new Block108(box2);
            line23.getLabel().setText("联系电话：");
            line23.getInput().setId("Mobile_");
            line23.getInput().setName("Mobile_");
            line23.getInput().setValue(record2.getString("Mobile_"));

            // 获取商品内容
            Block102 title3 = new Block102(jspPage.getContent());
            title3.getTitle().setText("订货明细");

            // Every line starts with the account's book image as a fallback, and the part's own
            // stored icon replaces it when present. The loop issues one part-info query per line.
            String bookImg = AdminTools.getBookImage(this, getCorpNo(), ImageConfig.BLOCK301_LEFT());

            for (DataRow item : dataOut) {
                item.setValue("ImgUrl_", bookImg);
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getPartInfo());
                mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), item.getString("PartCode_"));
                mongo.open();
                if (!mongo.eof()) {
                    String iconImage = mongo.getString("iconImage_");
                    if (!"".equals(iconImage)) {
                        item.setValue("ImgUrl_", iconImage);
                    }
                }
            }

            UIGroupBox box3 = new UIGroupBox(jspPage.getContent());

            // Each product card wires its quantity box to the page's count script through the
            // line's It_ id, its unit price and its discount. For example, typing calls
            // count(this,12.5,0.9) and the plus button calls count(this,12.5,0.9,1).
            for (DataRow item : dataOut) {
                Block402 bk104 = new Block402(box3);

                bk104.setTitle(String.format("%s,%s", item.getString("Desc_"), item.getString("Spec_")));
                if (item.hasValue("ImgUrl_")) {
                    bk104.getProduct().setSrc(item.getString("ImgUrl_"));
                }
                bk104.getProduct().setOnclick("location.href='TFrmProSearch.productDetail?partcode=" + item.getString("PartCode_") + "'");
                bk104.getInput().setName("num");
                bk104.getInput().setId(item.getString("It_"));
                bk104.getInput().setValue(item.getString("Num_"));

                double oriUP = item.getDouble("OriUP_", -2);
                double discount = item.getDouble("Discount_", -2);
                double oriAmount = item.getDouble("OriAmount_", -2);

                bk104.getInput().setOninput(String.format("count(this,%s,%s)", oriUP, discount));
                bk104.getAdd().setOnclick(String.format("count(this,%s,%s,1)", oriUP, discount));
                bk104.getDiff().setOnclick(String.format("count(this,%s,%s,-1)", oriUP, discount));
                bk104.getDescribe().setText(String.format("库存: %s", item.getDouble("Stock_", -2)));
                bk104.getRemark().setText(String.format("单价：%s&nbsp;折数：%s&nbsp;金额：%s", oriUP, discount, oriAmount));
                bk104.getRemark().setId("remark");
            }


            UIGroupBox box4 = new UIGroupBox(jspPage.getContent());
            Block102 block102 = new Block102(box4);
            block102.getTitle().setText("订单操作记录");

            // The operation log is read from the order's history record. With no record a note
            // says so; otherwise each child message shows its time and content.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", getCorpNo(), tbNo);
            mongo.open();
            if (mongo.eof()) {
                Block901 block901 = new Block901(box4);
                block901.addLine("当前订单没有操作记录");
            } else {
                DataSet dataLog = mongo.getChildDataSet("message_");
                while (dataLog.fetch()) {
                    Block304 block302 = new Block304(box4);
                    block302.setTitle(dataLog.getString("time_"));
                    block302.setDescribe(dataLog.getString("content_"));
                }
            }

            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    //应收账款
    private String getARAmont(DataRow dataRow) throws WorkingException {
        // Returns the customer's or member's receivable as text, negating the ARAmount_ the
        // service returns. For example, a returned 150 shows as -150.0. An unbound order shows the
        // empty marker without calling any service.
        double ARAmount = 0;

        int cusType = dataRow.getInt("CusType_");
        if (cusType == 0) {
            String cusCode = dataRow.getString("CusCode_");
            var svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet ds = svr.dataOut();
            ARAmount = -ds.head().getDouble("ARAmount_");
        } else if (cusType == 1) {
            String cardNo = dataRow.getString("CardNo_");
            var svr = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet ds = svr.dataOut();
            ARAmount = -ds.head().getDouble("ARAmount_");
        } else {
            return "（空）";
        }
        return "" + ARAmount;
    }

    // 订货单变作未生效状态
    public IPage updateStatus0() {
        // Reverts the order to draft through updateStatus0, stores the outcome as msg in the
        // modify buffer, and redirects to modify for display.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线订货单号！");
                return jspPage;
            }

            // 撤销单据
            var svr = TradeServices.TAppTranOE.updateStatus0.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", String.format("单据撤销失败，原因：%s", svr.message()));
            } else {
                buff.setValue("msg", String.format("单据撤销成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOE.modify");
    }

    // 订货单变作生效状态
    public IPage updateStatus1() {
        // Makes the order effective, using the same buffered msg and redirect pattern as
        // updateStatus0.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线订货单号！");
                return jspPage;
            }

            // 生效单据
            var svr = TradeServices.TAppTranOE.updateStatus1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", String.format("单据生效失败，原因：%s", svr.message()));
            } else {
                buff.setValue("msg", String.format("单据生效成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOE.modify");
    }

    // 订货单变作作废状态
    public IPage updateStatus3() {
        // Voids the order with the same pattern. As in the two methods above, an empty tbNo
        // returns the dialog page with a message instead of redirecting.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线订货单号！");
                return jspPage;
            }

            // 作废单据
            var svr = TradeServices.TAppTranOE.updateStatus3.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", String.format("单据作废失败，原因：%s", svr.message()));
            } else {
                buff.setValue("msg", String.format("单据作废成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOE.modify");
    }

    // 检查完成后提交保存
    public String saveData() throws IOException {
        // Save call that answers with a ResultMessage. The request's data parameter is a JSON
        // DataSet whose head and lines are laid over a fresh download of the order. null is
        // returned because the response has already been written.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        // 从前台获取要保存的数据
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        //读出缓存中存的单号
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            tbNo = buff.getString("tbNo");
            //单号检查
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 从服务中获取要保存的数据（与原单据相同的内容）
        LocalService svr1 = new LocalService(this, TradeServices.TAppTranOE.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            //单据读取失败
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        // Every value in the posted head overwrites the downloaded one. Fields that were not
        // posted keep their stored values.
        dataOut.head().copyValues(dataSet.head());

        //根据序号依次修改body中父数据
        FieldDefs defs = new FieldDefs();
        // Only It_, Num_ and Remark_ are copied from posted lines, so prices, discounts and free
        // flags stay as downloaded.
        for (String code : Arrays.asList("It_", "Num_", "Remark_")) {
            defs.add(code);
        }
        //通过序号将输入的编辑内容更新到之前查询到的数据上
        dataSet.first();
        while (dataSet.fetch()) {
            // Posted lines are matched by It_. A single unknown It_ aborts the whole save with a
            // message before anything is sent.
            if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                dataOut.copyRecord(dataSet.current(), defs);
                // A free line puts its whole quantity into SpareNum_ with amount 0. A paid line
                // gets SpareNum_ 0 and amount Num_ × OriUP_ rounded, for example 3 × 12.5 = 37.5.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }
            } else {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 保存内容
        ServiceSign svr = TradeServices.TAppTranOE.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    // 删除子表内容
    public IPage deleteBody() throws IOException, DataValidateException {
        // Deletes the line given by the it parameter through deleteBody and reports the outcome in
        // a ResultMessage written to the response. An empty tbNo makes stopRun throw
        // DataValidateException instead.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            DataValidateException.stopRun("缓存出错，找不到在线订货单号！", "".equals(tbNo));

            // 删除订货单中的记录
            var svr = TradeServices.TAppTranOE.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }

        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    // 单身信息修改
    public IPage modifyBody() {
        // Edit page for one line, built by BuildModifyRecord with the download and modify
        // services. Only quantity and remark are editable; every other field is read-only.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", "在线订货单");
        header.addLeftMenu("TFrmTranOE.modify", "修改在线订货单");
        header.setPageTitle("修改在线订货单单身");

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headOut = search.current();
                jspPage.addScriptFile("js/ord/oe/TFrmTranOE_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.print("page_main(%s);", headOut.getInt("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow dataRow) {
                // Description and spec are joined with a full-width comma when a spec exists. For
                // example, Pen and Blue give Pen，Blue.
                new StringField(search, "品名规格", "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);

                new StringField(search, "单位", "Unit_").setReadonly(true);
                new DoubleField(search, "数量", "Num_").setOninput("Num_oninput()").setOnclick("this.select()");
                new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
                new DoubleField(search, "折数", "Discount_").setReadonly(true);
                new DoubleField(search, "单价", "OriUP_").setReadonly(true);
                new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
                new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);

                new BooleanField(search, "赠品", "IsFree_").setReadonly(true);
                new StringField(search, "备注", "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {

            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护在线订货单单身");
            }

        }.build(jspPage, this, "TFrmTranOE", "TAppTranOE.download", "TAppTranOE.modify");
    }

    // 删除订货单明细(页面)
    public IPage contentDeleteBody() {
        // Page version of deleteBody. It deletes the line given by it and redirects back to modify
        // with the outcome as msg.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // 删除订货单中的记录
            var svr = TradeServices.TAppTranOE.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }

        return new RedirectPage(this, "TFrmTranOE.modify");
    }

    // 新增订货单-选择客户
    public IPage appendStep1() {

        // 清空新增单据的内存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.appendHead")) {
            // Clearing the appendHead buffer first keeps a code left from an earlier attempt from
            // being picked up by appendHead.
            buff.clear();
        }

        // 选择要下单的客户
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            // Configures the shared SelectCusInfo page. Its target is appendHead, its proirPage is
            // this list and its title is the customer choice.
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOE.appendHead");
            buff.setValue("proirPage", "TFrmTranOE");
            buff.setValue("selectTitle", "选择客户");
        }

        return new RedirectPage(this, "SelectCusInfo");
    }

    // 保存新增订货单抬头信息
    public IPage appendHead() {
        // Target of the customer selection. It reads the selected code through the appendHead
        // buffer, creates the order head through append, and opens modify with the new tbNo.
        // Errors go back to SelectCusInfo as that page's msg.
        UICustomPage jspPage = new UICustomPage(this);

        // 读取缓存内容
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.appendHead");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {

            String cusCode = jspPage.getValue(buff1, "code");  //获取客户信息

            if ("".equals(cusCode)) {     //检查客户信息
                buff2.setValue("msg", "客户代码不允许为空");
                return new RedirectPage(this, "SelectCusInfo");
            }
            // 呼出服务生成在线订货单（抬头）
            var svr = TradeServices.TAppTranOE.append.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "SelectCusInfo");
            } else {
                // 跳转到在线订货单的子表
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmTranOE.modify?tbNo=%s", tbNo));
            }
        }
    }

    // 增加在线订货单单身
    public IPage selectProduct() throws TBNotSupportException {
        // Opens the product selection page for this form, filtered by customer. cusCode is read
        // straight from the Redis record behind the owner page's form buffer, without opening a
        // MemoryBuffer.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOE.selectProduct");

        // 定制查询内容
        RedisRecord record = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", record.getString("cusCode"));
    }


    // 继承接口中的方法
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // 检查记录条数
        if (items.size() == 0) {
            // With nothing to add, the method returns before touching the buffer, so the handle
            // gets no message and no result.
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {

            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                sh.addMessage("缓存出错，找不到在线订货单号！");
                return;
            }

            // 呼出服务，获取订货单
            var svr1 = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }

            // The whole order is downloaded, so new items merge into existing lines and the full
            // set is saved in one modify call.
            DataSet dataDE = svr1.dataOut();
            String cusCode = dataDE.head().getString("CusCode_");

            // 记录需要查询的商品
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);

            // Only parts not already on the order with the same free flag are prepared for the
            // batch price lookup, because existing lines keep their price.
            items.forEach((item) -> {
                String partCode1 = item.getPartCode();
                boolean spareStatus1 = item.isSpare();
                if (!dataDE.locate("PartCode_;IsFree_", partCode1, spareStatus1)) {
                    price.prepare(partCode1);
                }
            });

            // 加入商品到在线订货单
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                // 查询商品
                var svr2 = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode));
                // A failed product lookup stops the whole add, so none of the items is saved.
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }

                // The product lookup supplies the box rate Rate1_, the standard price and the
                // BoxSales_ flag for this item.
                DataSet dataSet = svr2.dataOut();
                boolean spareStatus = item.isSpare();  //判断是否为赠品
                double num = item.getNum();
                double rate1 = dataSet.getDouble("Rate1_");

                // 检查是否已经存在此商品
                if (dataDE.locate("PartCode_;IsFree_", partCode, spareStatus)) {
                    // A line counts as existing when both part code and free flag match, so the
                    // paid and free copies of one part are separate lines. modifyNum=true in the
                    // request replaces the quantity; otherwise the item is added to it.
                    if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                        // 是否决定替换掉原始数量
                        dataDE.setValue("Num_", num);
                        dataDE.setValue("Remark_", item.getRemark());
                    } else {
                        // 判断订货的产品规格
                        if (dataSet.getBoolean("BoxSales_")) {
                            // For box sales, the existing quantity is rounded up to whole boxes
                            // before the item's boxes are added. For example, Num_ 25 at rate 12
                            // plus 2 boxes gives ceil(25/12) = 3, then (3 + 2) × 12 = 60.
                            int num1 = Utils.ceil(dataDE.getDouble("Num_") / rate1);
                            dataDE.setValue("Num_", (num1 + num) * rate1);
                            dataDE.setValue("BoxSales_", true);
                        } else {
                            dataDE.setValue("Num_", dataDE.getDouble("Num_") + num);
                        }
                    }
                    // SpareNum_ mirrors the full quantity on free lines and is 0 on paid ones.
                    dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                    // 原订单没有此产品，进行添加操作
                } else {
                    dataDE.append();
                    dataDE.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));

                    // The price falls back step by step: customer product price, then last price
                    // sold, then base price, then the standard GoodUP_ already set on the line.
                    dataDE.setValue("OriUP_", price.of(partCode)
                            // 先按客户产品价格
                            .orGetCCPrice(0)
                            // 再按最近一次的单价
                            .orGetLastPrice()
                            // 最后按基准售价
                            .orGetBasePrice()
                            .orElse(dataDE.getDouble("GoodUP_")));     // 都没有时返回标准售价

                    // Discount is price over standard price, for example 8 / 10 = 0.8. When either
                    // value is 0 the discount is 1, which avoids dividing by zero.
                    if (dataDE.getDouble("OriUP_") == 0 || dataDE.getDouble("GoodUP_") == 0) {
                        dataDE.setValue("Discount_", 1);
                    } else {
                        dataDE.setValue("Discount_", dataDE.getDouble("OriUP_") / dataDE.getDouble("GoodUP_"));
                    }

                    // For box sales the item quantity counts boxes, so 2 boxes at rate 12 store 24
                    // units.
                    if (dataSet.getBoolean("BoxSales_")) {
                        dataDE.setValue("Num_", num * rate1);
                        dataDE.setValue("BoxSales_", true);
                    } else {
                        dataDE.setValue("Num_", num);
                        dataDE.setValue("BoxSales_", false);
                    }
                    dataDE.setValue("IsFree_", spareStatus);
                    dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                    dataDE.setValue("PartCode_", partCode);
                }
                // The item's remark is applied to every line it touches, new or existing, and
                // replaces the remark set in the modifyNum branch.
                dataDE.setValue("Remark_", item.getRemark());
                dataDE.post();
            }

            try {
                // Registered plugins may inspect or change the lines before saving. A
                // DataException from any of them aborts with its message and nothing is saved.
                for (var plugin : PluginsFactory.getPluginsList(this, TFrmTranOE_appendBodyImpl.class)) {
                    plugin.appendBody_beforeCall(this, dataDE);
                }

            } catch (DataException e) {
                sh.addMessage(e.getMessage());
                return;
            }

            // 呼出服务保存在线订货单
            var svr3 = TradeServices.TAppTranOE.modify.callLocal(this, dataDE);
            if (svr3.isFail()) {
                sh.addMessage(svr3.message());
                return;
            }

            // On success the handle gets the message, result true and the new line count. The
            // shopping cache is then set to that count for this order.
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dataDE.size());

            // 更新缓存中的数量信息
            Application.getBean(this, ShoppingImpl.class).write(TBType.OE, tbNo, dataDE.size());
        } catch (PartNotFindException | CusNotFindException | WorkingException | DataValidateException e) {
            // Part or customer lookup failures, working errors and validation failures end the add
            // with a log entry and their message on the handle.
            log.error(e.getMessage(), e);
            sh.addMessage(e.getMessage());
        }
    }

    // 生成零售单
    public IPage pushToBE() throws CusNotFindException {
        // Turns the effective order into a retail bill. It imports the order through
        // TAppTranBE.importFromOE and builds a draft head with the default warehouse, the member
        // card, that card's customer and a salesman. It then copies the lines, appends the bill,
        // and opens TFrmTranBE.modify with the new number in that form's buffer.
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {

            // 获取在线订货单的单号
            String tbNo_OE = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo_OE)) {
                buff1.setValue("msg", "在线订货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            // 调用TAppTranBE服务中importFromOE得到在线订货单下的数据
            ServiceSign svr1 = TradeServices.TAppTranBE.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo_OE));
            if (svr1.isFail()) {
                buff1.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOE.modify");
            }
            DataSet dataOut1 = svr1.dataOut();

            // 建立新的零售单
            DataSet dataIn2 = new DataSet();
            DataRow headIn2 = dataIn2.head();
            headIn2.setValue("ID_", Utils.newGuid());
            headIn2.setValue("TB_", TBType.BE.name());
            headIn2.setValue("TBDate_", new FastDate());
            headIn2.setValue("ManageNo_", tbNo_OE); //管理编号关联在线订单的单号
            headIn2.setValue("Remark_", dataOut1.head().getString("Remark_"));

            // 仓库
            String whCode = DefaultCWCode.getString(this);
            headIn2.setValue("WHCode_", whCode);

            // 会员卡号
            String cardNo = dataOut1.head().getString("CardNo_");
            // A retail bill needs a member card, so an order bound only to a customer stops here
            // with a buffered message.
            if ("".equals(cardNo)) {
                buff1.setValue("msg", "会员卡号为空，无法生成零售单！");
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            headIn2.setValue("CardNo_", cardNo);

            // 客户代码
            String cusCode;
            // A failed card lookup shows its message on this page instead of redirecting back to
            // modify.
            try {
                cusCode = getCusCodeByCard(cardNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            headIn2.setValue("CusCode_", cusCode);

            // 业务员
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            // A customer missing from the batch lookup throws CusNotFindException, even when the
            // salesman is then taken from the current user.
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String salesCode = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_();

            if (salesValueByCusInfo) {
                headIn2.setValue("SalesCode_", salesCode);
            } else {
                headIn2.setValue("SalesCode_", getUserCode());
            }

            // 默认现结
            headIn2.setValue("PayType_", 1);

            // 默认普通单
            headIn2.setValue("OrdType_", 0);

            // 币种
            headIn2.setValue("Currency_", "CNY");
            // Tax 0 and rate 1 go with the CNY currency set above, so line amounts need no
            // conversion.
            headIn2.setValue("Tax_", 0);
            headIn2.setValue("ExRate_", 1);

            // 其它
            headIn2.setValue("TBDate_", new FastDate());
            // The new bill starts as an unconfirmed draft, and copyDataToBE gives each line the
            // same draft status.
            headIn2.setValue("Status_", 0);
            headIn2.setValue("Final_", false);

            // 复制表1数据到表2中
            copyDataToBE(dataOut1, dataIn2);

            // 汇总总金额
            SumRecord sum = new SumRecord(dataIn2);
            sum.addField("OriAmount_");
            sum.run();
            // The head total is the sum of the line OriAmount_ values computed in copyDataToBE,
            // where free lines count as 0.
            headIn2.setValue("TOriAmount_", sum.getValue("OriAmount_"));
            headIn2.setValue("CashAmount_", 0);
            headIn2.setValue("GiveAmount_", 0);

            // 调用TAppTranBE服务中的append服务，新增零售单
            ServiceSign svr2 = TradeServices.TAppTranBE.append.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                buff1.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranOE.modify");
            }
            DataSet dataOut2 = svr2.dataOut();

            // 记录新零售单号并跳转
            buff2.setValue("tbNo", dataOut2.head().getString("TBNo_"));
            buff2.setValue("msg", "在线订货单成功生成零售单");

            // TFrmTranBE.modify reads the new number and message from the buffer that was set just
            // before the redirect.
            return new RedirectPage(this, "TFrmTranBE.modify");
        }
    }

    // 根据卡信息获取客户代码（CusCode_）
    private String getCusCodeByCard(String cardNo) throws WorkingException {
        // A failed lookup becomes a WorkingException with the service message. Otherwise the
        // CusCode_ of the first returned row is returned.
        var svr = TradeServices.TAppTranOE.getCusCodeByCard.callLocal(this, DataRow.of("CardNo_", cardNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        } else {
            return svr.dataOut().head().getString("CusCode_");
        }
    }

    // 复制表1到表2中
    private void copyDataToBE(DataSet dataOut1, DataSet dataIn2) {
        // Merges order lines into bill lines keyed by part, SPNo_ and free flag, where a line is
        // free when SpareNum_ > 0. For example, two paid lines of one part with quantities 2 and 3
        // become one line of 5, and the later line's remark wins.
        dataOut1.first();

        while (dataOut1.fetch()) {
            String partCode = dataOut1.getString("PartCode_");
            String spNo = dataOut1.getString("SPNo_");
            boolean isFree = dataOut1.getDouble("SpareNum_") > 0;

            if (dataIn2.locate("PartCode_;SPNo_;IsFree_", partCode, spNo, isFree)) {
                dataIn2.edit();
                dataIn2.setValue("Num_", dataIn2.getDouble("Num_") + dataOut1.getDouble("Num_"));
                // A merged line's Rate1_ was made non-zero when the line was appended, so Num1_ is
                // units over box rate, for example 24 / 12 = 2.
                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));
            } else {
                dataIn2.append();

                // It_ is the new row's position, giving 1, 2, 3 in order of first appearance.
                dataIn2.setValue("It_", dataIn2.recNo());
                dataIn2.setValue("CWCode_", dataIn2.head().getString("WHCode_"));
                dataIn2.setValue("PartCode_", partCode);

                dataIn2.setValue("Desc_", dataOut1.getString("Desc_"));
                dataIn2.setValue("Spec_", dataOut1.getString("Spec_"));
                dataIn2.setValue("Num_", dataOut1.getDouble("Num_"));
                dataIn2.setValue("Unit_", dataOut1.getString("Unit_"));
                dataIn2.setValue("Unit1_", dataOut1.getString("BoxUnit_"));

                dataIn2.setValue("Rate1_", dataOut1.getDouble("BoxNum_"));
                dataIn2.setValue("SpareNum_", dataOut1.getDouble("SpareNum_"));
                dataIn2.setValue("IsFree_", dataIn2.getDouble("SpareNum_") > 0);
                dataIn2.setValue("GoodUP_", dataOut1.getDouble("GoodUP_"));
                dataIn2.setValue("Discount_", dataOut1.getDouble("Discount_"));
                dataIn2.setValue("OriUP_", dataOut1.getDouble("OriUP_"));
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));

                // A zero box count becomes 1, so the Num1_ division below always has a non-zero
                // divisor and Num1_ then equals Num_.
                if (dataIn2.getDouble("Rate1_") == 0) {
                    dataIn2.setValue("Rate1_", 1);
                }

                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));
                dataIn2.setValue("UPControl_", dataOut1.getInt("UPControl_"));
                dataIn2.setValue("CurStock_", dataOut1.getDouble("Stock_"));
                dataIn2.setValue("CostUP_", 0);
                dataIn2.setValue("Finish_", 0);
                dataIn2.setValue("Final_", false);
                dataIn2.setValue("Status_", 0);
            }
            // The amount is recomputed after every merge, using the price of the line's first
            // copy. For example, 5 × 10 = 50, and free lines get 0.
            if (!dataIn2.getBoolean("IsFree_")) {
                dataIn2.setValue("OriAmount_", dataIn2.getDouble("Num_") * dataIn2.getDouble("OriUP_"));
            } else {
                dataIn2.setValue("OriAmount_", 0);
            }
        }
    }

    // 生成销售订单
    public IPage pushToOD() throws CusNotFindException, WorkingException, DataValidateException {
        // Turns the effective order into a sales order. It imports the order through
        // TAppTranOD.importFromOE and fills the head from the customer record, currency settings
        // and warehouse options. It then copies the lines, appends the order through
        // TAppTranOD_append, and opens TFrmTranOD.modify with the new number.
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {

            // 获取在线订货单的单号
            String tbNo_OE = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo_OE)) {
                buff1.setValue("msg", "在线订货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            // 调用importFromOE得到在线订货单下的数据
            ServiceSign svr1 = TradeServices.TAppTranOD.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo_OE));
            if (svr1.isFail()) {
                buff1.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOE.modify");
            }
            DataSet dataOut1 = svr1.dataOut();

            // 建立新的销售单
            DataSet dataIn2 = new DataSet();
            DataRow headIn2 = dataIn2.head();
            headIn2.setValue("TB_", TBType.OD.name());
            headIn2.setValue("TBDate_", new FastDate());
            headIn2.setValue("CusOrdNo_", tbNo_OE);              // 客户订单号关联在线订单单号
            // The delivery date defaults to three days after today, and copyDataToOD copies it
            // onto every line.
            headIn2.setValue("OutDate_", new FastDate().inc(Datetime.DateType.Day, 3));
            headIn2.setValue("Remark_", dataOut1.head().getString("Remark_"));       // 备注
            headIn2.setValue("ManageNo_", dataOut1.head().getString("ManageNo_"));           // 管理编号

            //获取库房信息
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // The user-level default outbound warehouse wins. When it is empty, the account's
            // default warehouse is used.
            if ("".equals(localWHCode)) {
                localWHCode = DefaultCWCode.getString(this);
            }
            headIn2.setValue("WHCode_", localWHCode);

            // 查询到客户,并对相关收货资料进行赋值
            String cusCode = dataOut1.head().getString("CusCode_");
            if ("".equals(cusCode)) {
                buff1.setValue("msg", "客户代码为空，无法抛转成销售订单！");
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            //获取客户信息实例
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            // The customer record supplies currency, salesman and freight way. A missing record
            // throws CusNotFindException out of the method.
            headIn2.setValue("CusCode_", cusCode);
            headIn2.setValue("RecCode_", cusCode);
            // 取到币种
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // The customer's own currency is used only when the FrmCurrencyRate menu check
                // passes. Otherwise the default currency comes from currencyRate.
                headIn2.setValue("Currency_", entity.getCurrency_());
            } else {
                headIn2.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The rate is the currency's latest rate, or 1.0 when the currency has no head record.
            headIn2.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn2.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            // 查询到业务员
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            String salesCode = entity.getSalesCode_();
            String freightWay = entity.getFreightWay_();
            headIn2.setValue("FreightWay_", freightWay);

            //按客户资料取业务员，否则取当前用户
            if (salesValueByCusInfo) {
                headIn2.setValue("SalesCode_", salesCode);
            } else {
                headIn2.setValue("SalesCode_", getUserCode());
            }

            //成本归属公司
            headIn2.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, headIn2.getString("SalesCode_")));

            // 尝试将在线中表格里的数据放进销售单中
            copyDataToOD(dataOut1, dataIn2);

            // 统计金额，并将表头内容放入到销售订单中
            SumRecord sum = new SumRecord(dataIn2);
            sum.addField("OriAmount_");
            sum.run();
            // TOriAmount_ is the sum of the line amounts computed in copyDataToOD.
            headIn2.setValue("TOriAmount_", sum.getValue("OriAmount_"));

            // 调用服务增加销售订单
            ServiceSign svr2 = TradeServices.TAppTranOD_append.execute.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                buff1.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            // 跳到产生的销售订单信息页面中
            DataSet dataOut2 = svr2.dataOut();
            buff2.setValue("tbNo", dataOut2.head().getString("TBNo_"));
            buff2.setValue("msg", "在线订货单成功生成销售订单");
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 将在线订货单数据复制到销售订单中
    private void copyDataToOD(DataSet dataOut1, DataSet dataIn2) {
        // Lines merge by part, SPNo_ and free flag, as in copyDataToBE. With EnableTranDetailCW
        // on, a line keeps the order line's warehouse; otherwise it takes the head warehouse.
        // CusPurNo_ and CusPurIt_ point back to the order line, and after a merge they point to
        // the last line merged.
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        dataOut1.first();

        while (dataOut1.fetch()) {
            var partCode = dataOut1.getString("PartCode_");
            var spNo = dataOut1.getString("SPNo_");
            boolean isFree = dataOut1.getDouble("SpareNum_") > 0;

            if (dataIn2.locate("PartCode_;SPNo_;IsFree_", partCode, spNo, isFree)) {
                dataIn2.edit();
                dataIn2.setValue("Num_", dataIn2.getDouble("Num_") + dataOut1.getDouble("Num_"));
                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));
                dataIn2.setValue("CusPurNo_", dataOut1.getString("TBNo_"));
                dataIn2.setValue("CusPurIt_", dataOut1.getString("It_"));
            } else {
                dataIn2.append();
                dataIn2.setValue("It_", dataIn2.recNo());
                if (cwctrl) {
                    dataIn2.setValue("CWCode_", dataOut1.getString("CWCode_"));
                } else {
                    dataIn2.setValue("CWCode_", dataIn2.head().getString("WHCode_"));
                }
                dataIn2.setValue("PartCode_", partCode);
                dataIn2.setValue("Num_", dataOut1.getDouble("Num_"));
                dataIn2.setValue("SpareNum_", dataOut1.getDouble("SpareNum_"));
                dataIn2.setValue("IsFree_", dataIn2.getDouble("SpareNum_") > 0);
                dataIn2.setValue("GoodUP_", dataOut1.getDouble("GoodUP_")); //标准售价
                dataIn2.setValue("Discount_", dataOut1.getDouble("Discount_")); //折数
                dataIn2.setValue("OriUP_", dataOut1.getDouble("OriUP_")); //单价
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));
                dataIn2.setValue("CusPurNo_", dataOut1.getString("TBNo_"));
                dataIn2.setValue("CusPurIt_", dataOut1.getString("It_"));
                dataIn2.setValue("Desc_", dataOut1.getString("Desc_"));
                dataIn2.setValue("Spec_", dataOut1.getString("Spec_"));
                dataIn2.setValue("Unit_", dataOut1.getString("Unit_"));
                dataIn2.setValue("Unit1_", dataOut1.getString("BoxUnit_"));
                dataIn2.setValue("Rate1_", dataOut1.getDouble("BoxNum_"));

                // A zero box rate becomes 1, so for example a Num_ of 7 gives Num1_ 7.
                if (dataIn2.getDouble("Rate1_") == 0) {
                    dataIn2.setValue("Rate1_", 1);
                }

                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));
                dataIn2.setValue("UPControl_", dataOut1.getInt("UPControl_"));
                dataIn2.setValue("OutDate_", dataIn2.head().getFastDate("OutDate_"));
                dataIn2.setValue("CurStock_", dataOut1.getDouble("Stock_"));
                // The shipped, spare-out, returned, made and received counters all start at 0, and
                // each new line gets a fresh UpdateKey_.
                dataIn2.setValue("OutNum_", 0);
                dataIn2.setValue("SpareOut_", 0);
                dataIn2.setValue("RetNum_", 0);
                dataIn2.setValue("CostUP_", 0);
                dataIn2.setValue("Finish_", 0);
                dataIn2.setValue("MakeNum_", 0);
                dataIn2.setValue("InNum_", 0);
                dataIn2.setValue("MKFinish_", 0);
                dataIn2.setValue("Final_", false);
                dataIn2.setValue("Status_", 0);
                dataIn2.setValue("UpdateKey_", Utils.newGuid());
                dataIn2.setValue("SPNo_", spNo);
            }

            // Same amount rule as for retail bills: Num_ × OriUP_ for paid lines and 0 for free
            // ones.
            if (!dataIn2.getBoolean("IsFree_")) {
                dataIn2.setValue("OriAmount_", dataIn2.getDouble("Num_") * dataIn2.getDouble("OriUP_"));
            } else {
                dataIn2.setValue("OriAmount_", 0);
            }
        }
    }


    //生成云仓申请单
    public IPage pushToOW() throws CusNotFindException, WorkingException {
        // For CSM accounts. It imports the order through SvrTranOW.importFromOE, requires a
        // customer code, then calls appendFromOE to create the outbound request. The returned
        // tbNos text goes into the FrmTranOW.modify message and is passed on as tbNo.
        UICustomPage jspPage = new UICustomPage(this);

        // 读取缓存内容
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranOW.modify")) {
            // 获取在线订货单号
            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                buff1.setValue("msg", "在线订货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            // 调用importFromOE得到在线订货单下的数据
            ServiceSign svr1 = CsmServices.SvrTranOW.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff1.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOE.modify");
            }
            DataSet dataOut1 = svr1.dataOut();

            // 查询到客户,并对相关资料进行赋值
            String cusCode = dataOut1.head().getString("CusCode_");
            if ("".equals(cusCode)) {
                buff1.setValue("msg", "客户代码为空，无法抛转成销售订单！");
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            // 调用服务生成出库申请单
            ServiceSign svr = CsmServices.SvrTranOW.appendFromOE.callLocal(this, dataOut1);
            if (svr.isFail()) {
                buff1.setValue("msg", String.format("在线订货单成功生成出库申请单失败，原因：%s", svr.message()));
                return new RedirectPage(this, "TFrmTranOE.modify");
            }

            // 跳到云仓申请单信息页面中
            DataSet dataOut2 = svr.dataOut();
            String tbNos = dataOut2.head().getString("tbNos"); //单号
            buff2.setValue("msg", String.format("在线订货单成功生成出库申请单【%s】", tbNos));
            return new RedirectPage(this, "FrmTranOW.modify").put("tbNo", tbNos);
        }
    }

    // 通过订货单的子表信息，对集团信息进行保存（弹出框）
    public IPage saveEntrust() throws IOException, ServiceExecuteException {
        // Changes the entrust company of one line (the it parameter) to the code parameter. The
        // order must still be at Process_ 0, and the part's, customer's and new company's group
        // and account are checked before saving. Every exception, including the rule checks, ends
        // up as the ResultMessage text.
        ResultMessage rm = new ResultMessage();
        String it = getRequest().getParameter("it");
        String code = getRequest().getParameter("code");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            //读出缓存中存的单号
            String tbNo = buff.getString("tbNo");
            //单号检查
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
            // A Process_ other than 0 throws WorkingException, which the catch below turns into
            // the result message.
            if (dataOut.head().getInt("Process_") != 0) {
                // 只有为等待出货状态时才能做归属变更
                throw new WorkingException("当前不是等待出货状态，请勿变更订单归属！");
            }

            dataOut.first();
            // If no line has this It_, nothing changes, but the order is still saved below.
            if (dataOut.locate("It_", it)) {
                // 指定企业帐套
                final String customer = "131001";
                String cusCode = dataOut.head().getString("CusCode_");
                DataSet cusEntrust = CsmServices.SvrEntrustCus.getCusEntrust.callLocal(this, DataRow.of("cusCode", cusCode)).getDataOutElseThrow();
                String cusCorpNo = customer;
                if (!cusEntrust.eof()) {
                    cusCorpNo = cusEntrust.getString("net_corp_no_");
                }

                // 货号信息
                String partCode = dataOut.getString("PartCode_");
                DataSet partEntrust = CsmServices.SvrEntrustCus.getPartEntrust.callLocal(this, DataRow.of("partCode", partCode)).getDataOutElseThrow();
                String partCorpNo = partEntrust.getString("net_corp_no_");
                String partGroup = partEntrust.getString("group_code_");
                String partEnCode = partEntrust.getString("code_");

                // 待变更的子表单的客户信息
                DataSet bEntrust = CsmServices.SvrEntrustCus.download.callLocal(this, DataRow.of("code_", code)).getDataOutElseThrow();
                String bCorpNo = bEntrust.getString("net_corp_no_");
                String bGroup = bEntrust.getString("group_code_");

                // The change is refused when the part's and the new company's group codes differ,
                // or when both groups are empty and the part's own code is not the requested code.
                if ((!partEnCode.equals(code) && Utils.isEmpty(partGroup) && Utils.isEmpty(bGroup)) || !partGroup.equals(bGroup)) {
                    throw new WorkingException(String.format("商品【%s】的所属企业【%s】与【%s】, 不是同集团下的企业！",
                            partCode,
                            partEntrust.getString("short_name_"),
                            bEntrust.getString("short_name_")));
                }

                // Taking customer as the reference account: a part owned by it may only go to it,
                // a part owned elsewhere may not go to it, and when the customer and the part both
                // belong to it, the target must be it too.
                if (customer.equals(partCorpNo) && !customer.equals(bCorpNo)) {
                    // 商品归属为指定企业
                    throw new WorkingException("商品归属均为青松，不允许修改订单归属，修改失败！");
                }

                if (!customer.equals(partCorpNo) && customer.equals(bCorpNo)) {
                    // 商品归属为其他企业
                    throw new WorkingException("商品归属为其他个体户，订单归属不能为青松，修改失败！");
                }

                if (customer.equals(cusCorpNo) && customer.equals(partCorpNo) && !customer.equals(bCorpNo)) {
                    // 当前客户以及商品归属均为指定企业
                    throw new WorkingException("当前客户以及商品归属均为青松，修改失败！");
                }

                // 修改明细的归属企业
                dataOut.setValue("EntrustCode_", code);
            }

            // 保存子表单的客户信息到数据库
            dataOut.head().setValue("isCsm", true);
            // The head is flagged isCsm before the modify call. isOkElseThrow turns a failed save
            // into an exception that is caught below.
            var svr = TradeServices.TAppTranOE.modify.callLocal(this, dataOut);
            svr.isOkElseThrow();

            rm.setResult(true);
            rm.setMessage("修改成功！");
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    // 调用默认方法
    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the base class's callDefault.
        return super.callDefault(funcId);
    }

    /**
     * Plugin hook that appendBody runs after items are merged and before the order is saved.
     * Throwing DataException cancels the save, and its message reaches the shopping handle.
     */
    public interface TFrmTranOE_appendBodyImpl extends PluginsImpl {
        void appendBody_beforeCall(IHandle handle, DataSet dataIn) throws DataException;
    }

}
