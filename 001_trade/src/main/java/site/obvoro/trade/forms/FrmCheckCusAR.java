/*
 * Builds a receivables statement between the current company and one customer, read from the
 * customer's own books through remote finance services. execute finds the customer's corp and this
 * company's supplier code within it, asks for payable totals over the chosen year-month range, and
 * renders them as phone cards or a desktop grid. Links from that page carry supCode, cusCorpNo,
 * cusName, ymFrom and ymTo as parameters to showTBDetail (line-level history) and showBillDetail
 * (per-document history), which read them back under the same keys. changeCus lists linked
 * customers, and selectCus saves the choice and redirects back to execute. Amount cells print
 * "0.0" when the report option hides prices.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives each request its own instance; the methods keep no state in fields and
 * pass everything through user buffers, request parameters and link URLs.
 */
@Webform(module = "TPur", name = "应收对账单", group = MenuGroupEnum.管理报表)
@Description("应收客户对账单（普及版专用）")
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-21")
public class FrmCheckCusAR extends CustomForm {
    /**
     * execute logs caught failures here before turning them into a page message.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmCheckCusAR.class);

    /**
     * Order matters here: the customer corp must be known before its supplier code and short name
     * can be looked up. The search form must be read before the remote request is built, because
     * YMFrom and YMTo go into that request.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应收对账单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看与客户的对账单");
        ReportOptions report = new ReportOptions(this);
        // Any option value other than upHide lets amounts show; with upHide every amount cell on
        // this page prints "0.0" instead of the data.
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        // showTBDetail also opens this buffer name as its search buffer, so values stored here,
        // such as Currency_, YMFrom and YMTo, are visible on both pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusAR")) {
            // 取出客户代码
            String cusCode = jspPage.getValue(buff, "CusCode_");
            String cusCorpNo;
            // A customer code from the search box is mapped to the customer's linked corp through
            // CusInfoEntity, and an unknown code gives "" rather than an exception. With no code,
            // the corp comes from the FrmTranSA bean instead.
            if (cusCode != null && !cusCode.isEmpty()) {
                cusCorpNo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).map(CusInfoEntity::getVineCorp_).orElse("");
            } else {
                FrmTranSA obj = Application.getBean(FrmTranSA.class);
                cusCorpNo = obj.getCusCorpNo();
            }
            // 取出供应商代码
            String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());

            // This short name fills the read-only customer box and is passed on to showTBDetail as
            // cusName.
            String cusName = OurInfoList.getShortName(cusCorpNo);
            //查询区域
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form starts from an empty DataRow and is filled with defaults below. The buffer
            // keeps the last values between requests.
            search.action("FrmCheckCusAR").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            //查询区域-客户简称
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog()).readonly(true)));
            // The customer field is read-only and can only be changed through the customer dialog.
            // Its display text lives in the companion key CusCode__name, so that key must be set
            // separately from CusCode_.
            search.dataRow().setValue("CusCode__name", cusName);
            //查询区域-起始年月
            search.addBlock(formStyle.getDate("起始年月", "YMFrom").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            // The start field is required and its pattern accepts exactly six digits, year then
            // month, matching the yyyyMM placeholder. The current year-month is only a default:
            // readAll runs later and can replace it.
            search.dataRow().setValue("YMFrom", new FastDate().getYearMonth());
            //查询区域-截止年月
            search.addBlock(formStyle.getDate("截止年月", "YMTo").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            search.dataRow().setValue("YMTo", new FastDate().getYearMonth());
            search.loadConfig(this);
            // 读取查询参数
            search.readAll(this.getRequest(), "submit");
            // readAll runs after the defaults and the saved config are in place, so request values
            // win. YMForm holds the start year-month despite its spelling, and it is reused in
            // every link below.
            String YMForm = search.dataRow().getString("YMFrom");
            String YMTo = search.dataRow().getString("YMTo");
            //以下是查询结果区域
            DataRow headIn = new DataRow();
            headIn.setValue("TB_", TBType.AP.name());
            headIn.setValue("YMFrom_", YMForm);
            headIn.setValue("YMTo_", YMTo);
            headIn.setValue("SupCode_", supCode);
            // 远程调用获取数据
            ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            // A failed call returns the page with only the service message, and all result
            // rendering is skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone clients get card blocks bound to dataOut, and other clients get a grid. Both
            // branches show the same six amounts and build the same two links.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 序号|详情
                VuiBlock310101 block0 = new VuiBlock310101(chunk);
                block0.slot0(blockStyle.getIt());
                // This is the detail link to showTBDetail. Its parameter names must stay equal to
                // the keys that method reads with getValue, or it falls back to its defaults.
                block0.slot1(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCusAR.showTBDetail");
                    url.putParam("supCode", supCode);
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("cusName", cusName);
                    url.putParam("ymFrom", YMForm);
                    url.putParam("ymTo", YMTo);
                    return String.format("<a href=\"%s\">详情</a>", url.getUrl());
                }));
                // 期初余额|本期进货
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // Each supplier lambda reads the current record of dataOut as the chunk walks the
                // set, and prints "0.0" when prices are hidden.
                block3.slot0(chunkStyle2.getCustomRowString("期初余额", "InitAmount_", () -> showInUP ? "" + dataOut.getDouble("InitAmount_", -2) : "0.0"));
                block3.slot1(chunkStyle2.getCustomRowString("本期进货", "AddAmount_", () -> showInUP ? "" + dataOut.getDouble("AddAmount_", -2) : "0.0"));
                // 本期退货|本期支付
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle2.getCustomRowString("本期退货", "BackAmount_", () -> showInUP ? "" + dataOut.getDouble("BackAmount_", -2) : "0.0"));
                block11.slot1(chunkStyle2.getCustomRowString("本期支付", "ActualAmount_", () -> showInUP ? "" + dataOut.getDouble("ActualAmount_", -2) : "0.0"));
                // 本期调整|期末余额
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle2.getCustomRowString("本期调整", "AdjAmount_", () -> showInUP ? "" + dataOut.getDouble("AdjAmount_", -2) : "0.0"));
                // The end balance is rendered as a link to showBillDetail for the same range.
                // cusName is left out because that page never reads it.
                block21.slot1(chunkStyle2.getCustomRowString("期末余额", "EndAmount_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCusAR.showBillDetail");
                    url.putParam("supCode", supCode);
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("ymFrom", YMForm);
                    url.putParam("ymTo", YMTo);
                    String text = showInUP ? "" + dataOut.getDouble("EndAmount_", -2) : "0.0";
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), text);
                }));
            } else {
                // Each money column replaces its cell text with a lambda so that the price switch
                // applies cell by cell.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                new ItField(grid);
                // 期初余额
                DoubleField col1 = new DoubleField(grid, "期初余额", "InitAmount_", 4);
                col1.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("InitAmount_") : "0.0");
                });
                // 进货额
                DoubleField col2 = new DoubleField(grid, "本期进货", "AddAmount_", 4);
                col2.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("AddAmount_") : "0.0");
                });
                // 退货额
                DoubleField col3 = new DoubleField(grid, "本期退货", "BackAmount_", 4);
                col3.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("BackAmount_") : "0.0");
                });
                // 付款额
                DoubleField col4 = new DoubleField(grid, "本期支付", "ActualAmount_", 4);
                col4.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("ActualAmount_") : "0.0");
                });
                // 本期调整
                DoubleField col5 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                col5.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("AdjAmount_") : "0.0");
                });
                // 期末余额
                DoubleField col6 = new DoubleField(grid, "期末余额", "EndAmount_", 4);
                col6.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("EndAmount_") : "0.0");
                });
                // Clicking the end balance opens showBillDetail in a new window, using the same
                // supplier code, corp and year-month range as the phone link.
                col6.createUrl((record, url) -> {
                    url.setSite("FrmCheckCusAR.showBillDetail");
                    url.putParam("supCode", supCode);
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("ymFrom", YMForm);
                    url.putParam("ymTo", YMTo);
                    url.setTarget("_blank");
                });
                // 对账明细
                OperaField opera = new OperaField(grid);
                // This operation column has an empty short name. Its link opens showTBDetail in a
                // new window, with the same parameters as the phone "详情" link.
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("FrmCheckCusAR.showTBDetail");
                    url.putParam("supCode", supCode);
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("cusName", cusName);
                    url.putParam("ymFrom", YMForm);
                    url.putParam("ymTo", YMTo);
                    url.setTarget("_blank");
                });
            }
            return jspPage;
        } catch (DataException e) {
            // DataException is logged at debug level and any other exception at info. In both
            // cases the page comes back with the message instead of the exception being rethrown.
            log.debug(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        } catch (Exception e) {
            log.info(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        }
    }

    /**
     * Shows line-level statement history. Its parameters come from the link built in execute and
     * are read through this page's own buffer, so they persist across re-submits of the search
     * form. The second buffer is the main page's, used to share Currency_, YMFrom and YMTo with
     * execute.
     */
    public IPage showTBDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // Adds a page script call to trCheck(). The footer below points its check-all control at
        // the id checkBoxName.
        jspPage.addScriptCode(html -> html.println("trCheck();"));
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对账明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询供应商对账明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusAR.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusAR")) {
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
                section1.addLine("查询供应商对账明细");
                // 全选
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");

                // 查询区域
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmCheckCusAR.showTBDetail").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search");
                // 获取参数
                String currency = jspPage.getValue(buffSearch, "Currency_");
                String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
                String cusName = jspPage.getValue(buff, "cusName");
                String supCode = jspPage.getValue(buff, "supCode");
                String ymFrom = jspPage.getValue(buff, "ymFrom");
                String ymTo = jspPage.getValue(buff, "ymTo");
                // A missing start month falls back to the current month and is written to both
                // buffers, so the main page's YMFrom matches it next time. The end month below
                // gets the same treatment.
                if ("".equals(ymFrom)) {
                    ymFrom = new Datetime().getYearMonth();
                    buff.setValue("ymFrom", ymFrom);
                    buffSearch.setValue("YMFrom", ymFrom);
                }
                if ("".equals(ymTo)) {
                    ymTo = new Datetime().getYearMonth();
                    buff.setValue("ymTo", ymTo);
                    buffSearch.setValue("YMTo", ymTo);
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                //查询区域-客户简称
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("客户简称", "cusName").readonly(true)));
                search.dataRow().setValue("cusName", cusName);
                //查询区域-日期范围
                search.addBlock(formStyle.getDateRange("日期范围", "dateFrom", "dateTo").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
                // The range is given display(0). Its defaults run from the first day of ymFrom's
                // month to the last day of ymTo's month, so when both name the same month the
                // range covers exactly that month.
                search.dataRow().setValue("dateFrom", new Datetime(ymFrom).toMonthBof().getDate());
                search.dataRow().setValue("dateTo", new Datetime(ymTo).toMonthEof().getDate());
                //查询区域-是否对账
                search.addBlock(formStyle.getString("是否对账", "IsBill_").toMap("", "所有状态").toMap("0", "未对账").toMap("1", "已对账"));
                // The filter has three values: "" for all states, "0" for not reconciled and "1"
                // for reconciled. It starts at all.
                search.dataRow().setValue("IsBill_", "");
                search.loadConfig(this);
                // 读取查询参数
                search.readAll(this.getRequest(), "submit");
                String dateFrom = search.dataRow().getString("dateFrom");
                String dateTo = search.dataRow().getString("dateTo");
                String isBill = search.dataRow().getString("IsBill_");
                // Only dateFrom is checked here. When it is empty, both ends are reset to the
                // current month, replacing any dateTo that was read.
                if ("".equals(dateFrom)) {
                    dateFrom = new Datetime().toMonthBof().getDate();
                    dateTo = new Datetime().toMonthEof().getDate();
                }
                //以下是查询结果区域
                DataRow head = new DataRow();
                // Currency_ in this head comes from the main page's buffer, not from this form.
                head.setValue("SupCode_", supCode);
                head.setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo);
                head.setValue("IsBill_", isBill);
                head.setValue("Currency_", currency);
                // 远程调用获取数据
                ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callRemote(new RemoteToken(this, cusCorpNo), head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // When at least one row came back, an extra row is appended at the end with
                // OriAmount_ and ARAmount_ set to 0. With no rows, nothing is added. The zero
                // OriAmount_ adds nothing to the totals computed below.
                if (!dataOut.eof()) {
                    dataOut.append();
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("ARAmount_", 0);
                }
                // Results are placed inside a form with id form2 rather than directly in the page
                // content.
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                // Amounts get thousands separators and two decimals, so 1234.5 prints as
                // "1,234.50".
                DecimalFormat dl = new DecimalFormat("#,##0.00");
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(aform);
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    //序号|单号-序号
                    block1.slot0(style1.getIt());
                    block1.slot1(style2.getCustomString("", "TBNo_", () -> Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : dataOut.getString("TBNo_") + "-" + dataOut.getString("It_")));
                    // For this one corp code, two description columns are shown: the internal one
                    // and a second built from EnDesc_ and EnSpec_. The remark block is also left
                    // out for this code further down.
                    if ("224023".equals(cusCorpNo)) {
                        //产品|中英文品名规格
                        new VuiBlock1101(chunk).slot0(
                                style2.getDescSpecField(dataOut, "PartCode_").title("内部品名规格").row());
                        new VuiBlock1101(chunk).slot0(style2.getDescSpecField(
                                dataOut, "品名规格", "enDescSpec", "PartCode_").descField("EnDesc_").specField("EnSpec_").row());
                    } else {
                        new VuiBlock1101(chunk).slot0(
                                style2.getDescSpecField(dataOut, "PartCode_").row());
                    }
                    //日期|管理编号
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(style1.getRowString2("单据日期", "TBDate_"));
                    block2.slot1(style1.getRowString2("管理编号", "ManageNo_"));
                    //单位|数量|单价
                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    block5.slot0(style1.getString2("单位", "Unit_"));
                    block5.slot1(style1.getString2("数量", "Num_"));
                    block5.slot2(style1.getString2("单价", "OriUP_"));
                    //本期应付|本期实付|期末余额
                    VuiBlock3201 block6 = new VuiBlock3201(chunk);
                    block6.slot0(style1.getString2("本期应付", "OriAmount_"));
                    block6.slot1(style1.getString2("本期实付", "DaiAmount_"));
                    block6.slot2(style1.getString2("期末余额", "EndAmount_"));
                    // The area-price row appears only for this corp code, and the desktop grid
                    // uses the same switch.
                    if ("214009".equals((cusCorpNo))) {
                        new VuiBlock1101(chunk).slot0(style1.getRowNumber("元/平方", "AreaOriUP"));
                    }
                    if (!"224023".equals(cusCorpNo)) {
                        new VuiBlock1101(chunk).slot0(
                                style1.getRowString2("备注", "Remark_"));
                    }
                } else {
                    // Columns appear in the order the fields are created below.
                    DataGrid grid = jspPage.createGrid(aform, dataOut);
                    //序号
                    new ItField(grid);
                    //单据日期
                    new DateField(grid, "单据日期", "TBDate_", 6);
                    //单据编号
                    new StringField(grid, "单据编号", "TBNo_", 8);
                    //单序
                    new StringField(grid, "单序", "It_", 2);
                    //管理编号
                    new StringField(grid, "管理编号", "ManageNo_", 6);
                    //品名规格
                    if ("224023".equals(cusCorpNo)) {
                        new DescSpecField(grid, "内部品名规格", "PartCode_");
                        DescSpecField enDescSpec = new DescSpecField(grid, "品名规格", "enDescSpec", "PartCode_");
                        enDescSpec.setDescField("EnDesc_");
                        enDescSpec.setSpecField("EnSpec_");
                    } else {
                        new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                    }
                    //单位
                    new StringField(grid, "单位", "Unit_", 3);
                    //数量
                    new DoubleField(grid, "数量", "Num_");
                    //单价
                    DoubleField col6 = new DoubleField(grid, "单价", "OriUP_");
                    // Each value is formatted through BigDecimal with dl, and a zero value prints
                    // an empty cell rather than "0.00". The three amount columns below follow the
                    // same rule.
                    col6.createText((record, html) -> {
                        double amount = record.getDouble("OriUP_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    //本期应付
                    DoubleField col7 = new DoubleField(grid, "本期应付", "OriAmount_", 4);
                    col7.createText((record, html) -> {
                        double amount = record.getDouble("OriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    //本期实付
                    DoubleField col8 = new DoubleField(grid, "本期实付", "DaiAmount_", 4);
                    col8.createText((record, html) -> {
                        double amount = record.getDouble("DaiAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    //元/平方
                    if ("214009".equals(cusCorpNo)) {
                        new DoubleField(grid, "元/平方", "AreaOriUP");
                    }
                    //期末余额
                    DoubleField col14 = new DoubleField(grid, "期末余额", "EndAmount_", 5);
                    col14.createText((record, html) -> {
                        double amount = record.getDouble("EndAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    //备注
                    if (!"224023".equals(cusCorpNo)) {
                        // For every corp other than the one above, an operation column prints a
                        // link. Its script argument is built from the record number; record 3
                        // gives 'tr3_1'. A second grid line then holds the remark text.
                        OperaField opera = new OperaField(grid);
                        opera.setValue("备注").setName("查看").setShortName("");
                        opera.createText((record, html) -> {
                            String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>", record.dataSet().recNo());
                            html.print(url);
                        });
                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank");
                        new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                        // The remark cell spans all master columns but one, so together with the
                        // blank cell it covers the full row width. With 12 master fields, it spans
                        // 11.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }
                // 金额总计
                SumRecord sum = new SumRecord(dataOut);
                // The totals cover the whole dataOut, including the appended row. IVAmount_ is
                // summed and shown in the toolbar even though it has no grid column.
                sum.addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_");
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                // 总数量
                new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
                // 借方金额
                new StrongItem(section2).setName("借方金额").setValue(sum.getDouble("OriAmount_"));
                // 贷方金额
                new StrongItem(section2).setName("贷方金额").setValue(sum.getDouble("DaiAmount_"));
                // 开票金额
                new StrongItem(section2).setName("开票金额").setValue(sum.getDouble("IVAmount_"));

                //  错误信息
                String msg = jspPage.getValue(buff, "msg");
                // A message left in this page's buffer is shown once and then cleared, so it does
                // not appear again on the next request.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            // Both buffers are closed by their try blocks before the page is returned.
            return jspPage;
        }
    }

    /**
     * Shows per-document history for the range chosen in execute; only supCode, cusCorpNo, ymFrom
     * and ymTo are read. Missing months default to the current month but, unlike showTBDetail, are
     * not written back to any buffer.
     */
    public IPage showBillDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCheckCusAR", "账单查询");
        header.setPageTitle("账单明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看与客户的对账明细");
        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusAR.showBillDetail")) {
            // 取出参数
            String supCode = jspPage.getValue(buff, "supCode");
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if (Utils.isEmpty(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCusAR.showBillDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showBillDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            //查询区域-日期区间
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange("日期范围", "dateFrom", "dateTo").placeholder("yyyy-MM-dd").required(true)));
            // The date range defaults to the first day of ymFrom's month through the last day of
            // ymTo's month. readAll can replace both ends before they go into the head.
            search.dataRow().setValue("dateFrom", new Datetime(ymFrom).toMonthBof().getDate());
            search.dataRow().setValue("dateTo", new Datetime(ymTo).toMonthEof().getDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            //以下是查询结果区域
            DataRow head = new DataRow();
            head.setValue("SupCode_", supCode);
            head.setValue("TBDate_From", search.dataRow().getString("dateFrom"));
            head.setValue("TBDate_To", search.dataRow().getString("dateTo"));
            // Every request from this page sends AdjAmountTag as true.
            head.setValue("AdjAmountTag", true);
            // 远程调用获取数据
            ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail.callRemote(new RemoteToken(this, cusCorpNo), head);
            // The call runs in the customer's corp through RemoteToken. On failure, the page
            // carries only the service message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 最后一笔是合计
            DataSet dataOut = svr.dataOut();
            // The five totals are read from the last row first. That row is then deleted so
            // neither the grid nor the cards show it, and the cursor goes back to the first row
            // before rendering.
            dataOut.last();
            double amount1 = dataOut.getDouble("Amount1", -2);
            double amount4 = dataOut.getDouble("Amount4", -2);
            double amount2 = dataOut.getDouble("Amount2", -2);
            double amount3 = dataOut.getDouble("Amount3", -2);
            double amount5 = dataOut.getDouble("Amount5", -2);
            dataOut.delete();
            dataOut.first();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // It|日期
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("单据日期", "TBDate_").hideTitle(true));
                // 单据编号
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString2("单据编号", "TBNo_"));
                // 单据类型|进货额|退货额
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据类型", "TBName"));
                block2.slot1(chunkStyle2.getCustomString("进货额", "Amount1", () -> showInUP ? "" + dataOut.getDouble("Amount1", -2) : "0.0"));
                block2.slot2(chunkStyle2.getCustomString("退货额", "Amount4", () -> showInUP ? "" + dataOut.getDouble("Amount4", -2) : "0.0"));
                // 付款额|调整额|应付账款
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("付款额", "Amount2", () -> showInUP ? "" + dataOut.getDouble("Amount2", -2) : "0.0"));
                block3.slot1(chunkStyle2.getCustomString("调整额", "Amount5", () -> showInUP ? "" + dataOut.getDouble("Amount5", -2) : "0.0"));
                block3.slot2(chunkStyle2.getCustomString("应付账款", "Amount3", () -> showInUP ? "" + dataOut.getDouble("Amount3", -2) : "0.0"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The grid shows up to 1000 rows per page.
                grid.getPages().setPageSize(1000);
                //序号
                new ItField(grid);
                //单据日期
                new DateField(grid, "单据日期", "TBDate_");
                //单号
                new StringField(grid, "单据编号", "TBNo_", 6);
                //单据类型
                new StringField(grid, "单据类型", "TBName", 6);
                //进货额
                DoubleField col4 = new DoubleField(grid, "进货额", "Amount1", 4);
                // These cells use the same price switch as execute and print "0.0" when prices are
                // hidden.
                col4.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("Amount1", -2) : "0.0");
                });
                //退货额
                DoubleField col12 = new DoubleField(grid, "退货额", "Amount4", 4);
                col12.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("Amount4", -2) : "0.0");
                });
                //付款额
                DoubleField col5 = new DoubleField(grid, "付款额", "Amount2", 4);
                col5.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("Amount2", -2) : "0.0");
                });
                //调整额
                DoubleField col7 = new DoubleField(grid, "调整额", "Amount5", 4);
                col7.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("Amount5", -2) : "0.0");
                });
                //应付账款
                DoubleField col6 = new DoubleField(grid, "应付账款", "Amount3", 4);
                col6.createText((record, html) -> {
                    html.println(showInUP ? "" + record.getDouble("Amount3", -2) : "0.0");
                });
            }
            // The totals from the deleted last row appear only when prices are visible. With
            // prices hidden, the whole section is left out, whereas the cells above print "0.0".
            if (showInUP) {
                // 数据合计
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                //进货
                new StrongItem(section2).setName("进货额").setValue(amount1);
                //退货
                new StrongItem(section2).setName("退货额").setValue(amount4);
                // 付款额
                new StrongItem(section2).setName("付款额").setValue(amount2);
                // 调整额
                new StrongItem(section2).setName("调整额").setValue(amount5);
                // 应付账款
                new StrongItem(section2).setName("应付账款").setValue(amount3);
            }
        }
        return jspPage;
    }

    /**
     * Lists linked customers as blocks, and each block links to selectCus with that customer's
     * code.
     */
    public IPage changeCus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCheckCusAR", "账单查询");
        header.setPageTitle("选择客户");
        // getCusInfo throws WorkingException when the service fails, so a failure here ends the
        // page.
        DataSet dataSet = getCusInfo();
        dataSet.first();
        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");
        while (dataSet.fetch()) {
            // The CusCode_ of each row serves as the corp code for both the Mongo lookup and the
            // selectCus link.
            String cusCorpNo = dataSet.getString("CusCode_");
            Block301 block = new Block301(ui);
            block.getLeftIcon().setSrc(ImageConfig.BLOCK301_LEFT());
            // 寻找客户的信息
            String readme = "";
            // One Mongo query runs per customer against the book-info table, filtered by corpNo_.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", cusCorpNo);
            mongo.open();
            // With no book record, the default icon and "(未设置)" stay in place. An empty iconImage_
            // also keeps the default icon.
            if (!mongo.eof()) {
                String iconImage = mongo.getString("iconImage_");
                if (!"".equals(iconImage)) {
                    block.getLeftIcon().setSrc(iconImage);
                }
                readme = mongo.getString("readme_");
            }
            block.setTitle("%s", dataSet.getString("ShortName_"));
            block.add("主营商品", "".equals(readme) ? "(未设置)" : readme);
            UrlRecord url = block.getOperator();
            url.setSite("FrmCheckCusAR.selectCus");
            url.putParam("cusCorpNo", cusCorpNo);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("若有多个客户可在此进行切换");
        return jspPage;
    }

    /**
     * Saves the chosen customer corp through the local SvrTranSA.saveOptions service and redirects
     * to the main page. The cusCorpNo parameter is passed on without any check.
     */
    public IPage selectCus() throws WorkingException {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
        // A failed save throws WorkingException with the service message, so no redirect happens.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return new RedirectPage(this, "FrmCheckCusAR");
    }

    /**
     * Loads the linked-customer list from the local SvrTranSA.getCusLink service. A failure
     * becomes a WorkingException carrying the service message.
     */
    private DataSet getCusInfo() throws WorkingException {
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * Function ids are dispatched to this class's methods through the base class's default
     * handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
