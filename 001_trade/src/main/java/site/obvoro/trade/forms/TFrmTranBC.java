package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.MongoTable;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.CusCreditLiit;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableNotODToBC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.AllowExportCusInfo;
import site.obvoro.common.admin.options.user.AllowUpdateBCLogistics;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.ColumnDefine;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.BatchGetCusLastUP;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.taobao.LogisticsBrowserPrint;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.logistics.ILogisticsRequest;
import site.obvoro.logistics.LogisticsFactoryImpl;
import site.obvoro.logistics.LogisticsTools;
import site.obvoro.logistics.cainiao.link.print.CainiaoLogisticsPrint;
import site.obvoro.stock.lotNo.LotNo_BC;
import site.obvoro.trade.SPParts;
import site.obvoro.trade.forms.custom.KdApiEOrderDemo;
import site.obvoro.trade.forms.custom.KdElectronicReturn;
import site.obvoro.trade.forms.custom.TranBCHasDAReport;
import site.obvoro.trade.report.PrintBCReport;
import site.obvoro.trade.report.TranBCOutReport;
import site.obvoro.trade.report.TranBCReport;
import site.obvoro.trade.report.TranBCReport_132004;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
	private static final Logger log = LoggerFactory.getLogger(TFrmTranBC.class);

	@Autowired
	public CurrencyRate currencyRate;

	@Override
	public IPage execute() throws ServiceExecuteException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle("销售单");

		UIFooter footer = jspPage.getFooter();
		PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
		if (ps.isAppend()) {
			footer.addButton("增加单据", "TFrmTranBC.appendStep1");
		}

		// 加载所有插件
		List<TFrmTranBC.TFrmTranBC_executeImpl> impls = PluginsFactory.getPluginsList(this, TFrmTranBC.TFrmTranBC_executeImpl.class);

		footer.addButton("合并打印", "javascript:mergePrint();");
		if (getClient().isPhone()) {
			impls.forEach(impl -> impl.execute_attachFooter(footer));
		}

		// 读取报表选项
		ReportOptions report = new ReportOptions(this);
		// Amount columns and totals are hidden only when the user's wholesale price control is set
		// to hide.
		boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;
		boolean allowViewProfit = AllowViewProfit.isOn(this);
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {

			// 设置js文件、css文件
			jspPage.addScriptFile("js/ord/bc/TFrmTranBC.js");
			jspPage.addCssFile("css/FrmMyWorkFlow.css");
			jspPage.addScriptCode(code -> {
				code.println("trCheck();");
				code.println("clearNearHidden();");
				code.println("initTFrmTranBCForm();");
				code.println("setFocusSelect('TBNo_,SearchText_');");
				if (getClient().isPhone()) {
					code.println("initScrollBarHistory('main');");
				} else {
					code.println("initScrollBarHistory('content');");
				}
			});

			jspPage.appendContent(html -> {
				html.println("<div id='payRemark' style='display: none;'>");
				html.println("<div>");
				html.println("<input type='hidden' id='tbNo' name='tbNo'/>");
				html.println("<span style='vertical-align: top;'>内部备注：</span>");
				html.println("<textarea id='payRemark' name='payRemark' rows='4' cols='20'></textarea>");
				html.println("</div>");
				html.println("<div style='margin: 0.5em;'>");
				html.println("<p style='color:red;' id='payRemarkMsg'></p>");
				html.println("<button id='save'>确认</button>");
				html.println("</div>");
				html.println("</div>");
			});

			DataRow dataIn = new DataRow();
			dataIn.setValue("TBNo_", "BC*"); // 销售单号
			// These two corporations start the default date range one month back; everyone else
			// starts from today.
			if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
				// 默认查询一个月前起的单据
				dataIn.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
			} else {
				dataIn.setValue("TBDate_From", new FastDate()); // 单据日期
			}
			dataIn.setValue("TBDate_To", new FastDate());
			// Status -2 is the initial status filter passed to the search; the form may replace it
			// with the value the user chose.
			dataIn.setValue("Status_", "-2");
			dataIn.setValue("MaxRecord_", 500);
			VuiForm findForm = new VuiForm(jspPage.getContent());
			findForm.buffer(buff);
			findForm.dataRow(dataIn);
			findForm.strict(false);
			int defaultDisplay;
			if (isPhone()) {
				defaultDisplay = ViewDisplay.默认隐藏.ordinal();
				findForm.templateId(getId() + "_execute_search"); // 这里是搜索模板ID的命名，要在后台写对应的模板文件
			} else {
				defaultDisplay = ViewDisplay.选择显示.ordinal();
				findForm.templateId(getId() + "_execute_search_pc"); // 这里是搜索模板ID的命名，要在后台写对应的模板文件
			}
			SsrFormStyleDefault formStyle = findForm.defaultStyle();
			findForm.addBlock(formStyle.getString("销售单号", "TBNo_")).display(0);
			findForm.addBlock(formStyle.getDate("单号起始", "TBDate_From")).display(0);
			findForm.addBlock(formStyle.getDate("单号截止", "TBDate_To")).display(0);

			findForm.addBlock(formStyle.getString("订单/料号", "OrdNo_")).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("收货客户", "RecCode_", DialogConfig.showCusDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())).display(defaultDisplay);
			// 出货单状态
			SsrBlock statusBlock = findForm.addBlock(StatusField.get("Status_"));
			statusBlock.display(defaultDisplay);
			boolean workflow = AdminServices.TAppTBOptions.workflowEnabled
					.callLocal(this, DataRow.of("tb", TBType.BC.name())).getHeadOutElseThrow()
					.getBoolean("WorkFlowEnabled_");
			// The sign-off status option appears in the status filter only when workflow is
			// enabled for BC documents. The call throws if the option service returns no head.
			if (workflow) {
				statusBlock.toMap("2", "签核状态");
			}
			findForm.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getString("发货仓别", "WHCode_").dialog(DialogConfig.showPartStockDialog())).display(defaultDisplay);

			Map<String, String> sortSet = new LinkedHashMap<>();
			sortSet.put("0", "默认排序");
			sortSet.put("1", "金额升序");
			sortSet.put("2", "金额降序");
			sortSet.put("3", "收款类别升序");
			sortSet.put("4", "收款类别降序");
			findForm.addBlock(formStyle.getString("排序选择", "Index_").toMap(sortSet)).display(defaultDisplay);

			Map<String, String> statusMap = new LinkedHashMap<>();
			statusMap.put("-1", "所有备货状态");
			statusMap.put("0", "不需备货");
			statusMap.put("1", "待备货");
			statusMap.put("2", "备货中");
			statusMap.put("3", "备货完成");
			statusMap.put("4", "备货结案");

			// Plugin search blocks are inserted here, so they sit before the stock-status block
			// and the payment checkboxes.
			impls.forEach(impl -> impl.execute_attachSearch(findForm));

			findForm.addBlock(formStyle.getString("备货状态", "ScanStatus_").toMap(statusMap)).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("现金收款", "CashAmount_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("企业代收", "FastAmount_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("银行付款", "BankAmount_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("后付款", "NoPay_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("包含赠品", "IncludeSpare")).display(defaultDisplay);

			findForm.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

			// loadConfig runs after every block is added and readAll runs last, so saved settings
			// and request values fill in the complete form.
			findForm.loadConfig(this);

			findForm.readAll(getRequest(), "submit", "search");

			// The service input is copied from dataIn after readAll, so it carries the request
			// values, and the code rewrites below never change what the search form shows.
			DataRow headIn = new DataRow();
			headIn.copyValues(dataIn);

			// The search service receives payment filters as codes rather than booleans: NoPay_
			// becomes 0, CashAmount_ 1, FastAmount_ 2 and BankAmount_ 3. Unchecked boxes are left
			// as they came in.
			if (headIn.getBoolean("NoPay_")) {
				headIn.setValue("NoPay_", 0);
			}
			if (headIn.getBoolean("CashAmount_")) {
				headIn.setValue("CashAmount_", 1);
			}
			if (headIn.getBoolean("FastAmount_")) {
				headIn.setValue("FastAmount_", 2);
			}
			if (headIn.getBoolean("BankAmount_")) {
				headIn.setValue("BankAmount_", 3);
			}

			// On failure the page is returned with only the message; the list, toolbar and totals
			// are not built.
			ServiceSign callLocal = TradeServices.TAppTranBC.search.callLocal(this, headIn);
			if (callLocal.isFail()) {
				jspPage.setMessage(callLocal.message());
				return jspPage;
			}

			DataSet ds = callLocal.dataOut();
			if (getClient().isPhone()) {
				// Only the phone list is re-sorted, newest document number first; the PC grid
				// keeps the service order.
				ds.setSort(new String[]{"TBNo_ DESC"});
			}

			UIForm listForm = new UIForm(jspPage.getContent());
			listForm.setId("form2");
			listForm.addHidden("tbNos", "");
			listForm.setAction("TWebTranBCConfig.saveInspectionAll");
			if (getClient().isPhone()) {
				VuiChunk chunkBlock = new VuiChunk(listForm);
				chunkBlock.dataSet(ds);
				chunkBlock.strict(false);
				SsrBlockStyleDefault style = chunkBlock.defaultStyle();
				SsrChunkStyleCommon come = new SsrChunkStyleCommon();

				VuiBlock310101 block310101 = new VuiBlock310101(chunkBlock);

				// 选择框
				impls.forEach(impl -> impl.execute_appendPhoneSelect(block310101, style, ds));
				// Plugins normally supply the row checkbox; with no plugin loaded, a plain
				// row-number slot is used so the slot is never left empty.
				if (impls.isEmpty()) {
					block310101.slot0(style.getIt());
				}
				// 订单号
				block310101.slot1(
						come.getTBNo(
								ds,
								"",
								"TBNo_",
								"Status_",
								() -> {
									UrlRecord url = new UrlRecord();
									url.setSite("TFrmTranBC.modify").putParam("tbNo", ds.getString("TBNo_"));
									return url.getUrl();
								}
						)
				);
				// 内部备注
				block310101.slot2(
						come.getCustomString("", "opera",
								() -> String.format("<a href=\"javascript:void(0)\" onclick=\"javascript:updatePayRemark(this,'%s')\" data-value=\"%s\">内部备注</a>", ds.getString("TBNo_"), htmlAttr(ds.getString("PayRemark_")))
						)
				);
				// 客户简称
				VuiBlock1101 block1101 = new VuiBlock1101(chunkBlock);
				block1101.slot0(style.getRowString2("客户简称", "CusName").url(
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("CusInfo").putParam("code", ds.getString("CusCode_"))
									.putParam("url", this.getClass().getSimpleName());
							return url.getUrl();
						})
				);
				// 日期
				VuiBlock3201 block3201 = new VuiBlock3201(chunkBlock);
				block3201.slot0(style.getString2("出货日期", "TBDate_"));
				// 人员
				block3201.slot1(
						come.getCustomString("业务人员", "SalesName_",
								() -> {
									UrlRecord url = new UrlRecord();
									url.setSite("UserInfo").putParam("code", ds.getString("SalesCode_")).putParam("bgu", this.getClass().getSimpleName()).putParam("bgn", "销售单");
									return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), ds.getString("SalesName_"));
								}
						)
				);
				// 仓别
				block3201.slot2(style.getString2("仓别", "WHCode_"));
				// 印数
				VuiBlock3201 block3201_1 = new VuiBlock3201(chunkBlock);
				block3201_1.slot0(
						come.getCustomString("印数", "PrintTimes_", () -> ds.getDouble("PrintTimes_", -2) + "")
				);
				// 建档人员
				block3201_1.slot1(style.getString2("建档人员", "AppName").url(
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("UserInfo").putParam("code", ds.getString("AppUser_"))
									.putParam("bgu", this.getClass().getSimpleName())
									.putParam("bgn", "销售单");
							return url.getUrl();
						})
				);
				// 更新人员
				block3201_1.slot2(style.getString2("更新人员", "UpdateName").url(
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("UserInfo").putParam("code", ds.getString("UpdateUser_"))
									.putParam("bgu", this.getClass().getSimpleName())
									.putParam("bgn", "销售单");
							return url.getUrl();
						})
				);
				// 税金
				VuiBlock3201 block3201_2 = new VuiBlock3201(chunkBlock);
				block3201_2.slot0(come.getCustomString("税金", "Tax_", () -> ds.getDouble("Tax_", -2) + ""));
				// The sorting-list status is shown on phone only for this corporation; the PC grid
				// always has the column.
				if ("131001".equals(getCorpNo())) {
					block3201_2.slot1(come.getCustomString("分拣单", "CWSortingCount_",
							() -> ds.getInt("CWSortingCount_") > 0 ? "已生成" : "未生成"
					));
				}
				// 总金额
				if (showWholesaleUP) {
					VuiBlock1101 block1101_1 = new VuiBlock1101(chunkBlock);
					block1101_1.slot0(
							come.getCustomRowString(
									"总金额",
									"TOriAmount_",
									() -> ds.getDouble("TOriAmount_", -2) + ""
							)
					);
				}
				if (allowViewProfit) {
					// 毛利
					VuiBlock1101 block1101_2 = new VuiBlock1101(chunkBlock);
					block1101_2.slot0(
							come.getCustomRowString(
									"毛利",
									"Profit_",
									() -> ds.getDouble("Profit_", -2) + ""
							)
					);
				}
				// 内部备注
				VuiBlock1101 block1101_3 = new VuiBlock1101(chunkBlock);
				block1101_3.slot0(style.getRowString2("企业内部备注", "PayRemark_")).setCssClass("payRemark");

			} else {
				DataGrid grid = new DataGrid(listForm);
				grid.setDataSet(ds);
				grid.setId("grid");
				// 选择
				AbstractField ids = null;
				ids = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
				// The checkbox value joins number, status and customer code with backticks; the
				// client script splits on that character, and the phone plugin default uses the
				// same format.
				ids.createText((ds1, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
						ds1.getString("TBNo_"), ds1.getInt("Status_"), ds1.getString("CusCode_")));

				new ItField(grid);
				// 单号
				AbstractField tbNoField = new TBNoField(grid, "销售单号", "TBNo_", "Status_").setShortName("");
				tbNoField.createUrl((ds1, url) -> {
					url.setSite("TFrmTranBC.modify").putParam("tbNo", ds1.getString("TBNo_"));
				});

				// 出货日期
				new DateField(grid, "出货日期", "TBDate_");

				// 客户代码
				AbstractField cusCode = new StringField(grid, "客户代码", "CusCode_", 4);
				// 客户简称
				CusField fd_CusName = new CusField(grid, "客户简称", "CusCode_", "CusName");
				fd_CusName.createUrl((ds1, url) -> {
					url.setSite("CusInfo").putParam("code", ds1.getString("CusCode_"))
							.putParam("url", this.getClass().getSimpleName());
				});

				// 收货客户
				AbstractField recCode = new CusField(grid, "收货客户", "RecCode_", "RecName");
				recCode.createUrl((ds1, url) -> {
					url.setSite("CusInfo").putParam("code", ds1.getString("RecCode_"))
							.putParam("url", this.getClass().getSimpleName());
				});

				// 业务人员
				AbstractField fd_SalesName = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
				fd_SalesName.createUrl((ds1, url) -> {
					url.setSite("UserInfo").putParam("code", ds1.getString("SalesCode_"))
							.putParam("bgu", this.getClass().getSimpleName())
							.putParam("bgn", "销售单");
					url.setTarget("_blank");
				});

				// 仓别
				new StringField(grid, "仓别", "WHCode_", 4);

				// 总金额
				AbstractField fd_CashAmount = null;
				AbstractField fd_BankAmount = null;
				AbstractField fd_FastAmount = null;
				if (showWholesaleUP) {
					new DoubleField(grid, "总金额", "TOriAmount_", 4);
					fd_CashAmount = new DoubleField(grid, "现金", "CashAmount_", 3);
					fd_BankAmount = new DoubleField(grid, "刷卡", "BankAmount_", 3);
					fd_FastAmount = new DoubleField(grid, "代收", "FastAmount_", 3);
				}
				// 毛利
				if (allowViewProfit) {
					new DoubleField(grid, "毛利", "Profit_", 4);
				}
				// 税金
				new DoubleField(grid, "税金", "Tax_", 4);

				// 印数
				new DoubleField(grid, "印数", "PrintTimes_", 3);

				// 备货状态
				RadioField fd_ScanStatus = new RadioField(grid, "备货状态", "ScanStatus_", 4);
				fd_ScanStatus.add("不需备货", "待备货", "备货中", "备货完成", "备货结案");

				// 更新时间
				DateTimeField fd_UpdateTime = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
				// 分拣单
				AbstractField fdSortingCount = new StringField(grid, "分拣单", "CWSortingCount_", 4);
				fdSortingCount.createText(((dataSet, output) -> {
					if (dataSet.getInt("CWSortingCount_") > 0) {
						output.print("已生成");
					} else {
						output.print("未生成");
					}
				}));
				// 物流单号
				StringField fastMail = new StringField(grid, "物流单号", "FastMail_", 6);
				fastMail.createUrl((ds1, url) -> {
					url.setSite("https://www.baidu.com/s");
					url.putParam("wd", ds1.getString("FastMail_"));
					url.setTarget("_blank");
				});
				// 物流公司
				AbstractField logisticsName = new StringField(grid, "物流公司", "Logistics_", 4);
				// 管理编号
				AbstractField manageNo = new StringField(grid, "管理编号", "ManageNo_", 5);
				// 合计数量
				AbstractField f_sumQty = new DoubleField(grid, "合计数量", "SumNum_", 4);
				// 建档人员
				UserField fd_AppName = new UserField(grid, "建档人员", "AppUser_", "AppName");
				fd_AppName.createUrl((ds1, url) -> {
					url.setSite("UserInfo").putParam("code", ds1.getString("AppUser_"))
							.putParam("bgu", this.getClass().getSimpleName())
							.putParam("bgn", "销售单");
					url.setTarget("_blank");
				});
				// 更新人员
				UserField updateUser = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
				updateUser.createUrl((ds1, url) -> {
					url.setSite("UserInfo").putParam("code", ds1.getString("UpdateUser_"))
							.putParam("bgu", this.getClass().getSimpleName())
							.putParam("bgn", "销售单");
					url.setTarget("_blank");
				});
				AbstractGridLine comRemark = grid.getLine(1);
				new StringField(comRemark, "", "blank");
				StringField remark = new StringField(comRemark, "企业内部备注", "PayRemark_", 2);
				remark.setReadonly(false);

				AbstractGridLine bill = grid.getLine(2);
				new StringField(bill, "", "blank");
				new StringField(bill, "单据备注", "Remark_", 2).setReadonly(true);
				AbstractGridLine scheduleField = grid.getLine(3);
				new StringField(scheduleField, "", "blank");
				new StringField(scheduleField, "签核进度", "CheckRecord", 2).setReadonly(true);
				ButtonField updateBtn = new ButtonField(comRemark, "", "submit", "search");
				updateBtn.createText((dataSet, html) -> html.print("<button type='button' onclick=\"updateRemark(this,'%s')\">保存</button>", dataSet.getString("TBNo_")));
				// 操作
				OperaField fd_Opera = new OperaField(grid);
				fd_Opera.setWidth(5);
				fd_Opera.setField("opera2");
				fd_Opera.setShortName("");
				fd_Opera.createText((ds1, html) -> {
					// 企业内部备注
					String content = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">企业内部备注</a>", ds1.dataSet().recNo());
					html.print(content);
					if (ps.isPrint()) {
						html.print(" | ");

						// The service and key parameters are sent empty in this print URL.
						String url = String.format("TFrmTranBC.sendPrint?type=TranBC&tbNo=%s&status=%s&class=TExportTranBC&printClassName=TRptTranBC&service=%s&key=%s",
								ds1.getString("TBNo_"), ds1.getInt("Status_"), "", "");

						String tbNo = ds1.getString("TBNo_");
						int printimes = ds1.getInt("PrintTimes_");
						html.print("<a href=\"javascript:alertPrint(%d, '%s', '%s', true)\">",
								printimes, tbNo, url);
						html.print("<img src='%s'/>", ImageConfig.PRINT());
						html.print("</a>");
					}
				});

				List<AbstractField> showGrids = new ArrayList<AbstractField>();// 用于支持自取列显示
				showGrids.add(recCode);// 收货客户
				showGrids.add(fd_ScanStatus);// 备货状态
				showGrids.add(cusCode); // 客户代码
				showGrids.add(fd_UpdateTime); // 更新时间
				showGrids.add(fdSortingCount);// 分拣
				showGrids.add(fastMail);// 物流单号
				showGrids.add(logisticsName);
				showGrids.add(manageNo);
				showGrids.add(f_sumQty);
				showGrids.add(fd_AppName);// 建档人员
				showGrids.add(updateUser);// 更新人员

				// The payment columns exist only when wholesale prices are shown; outside this
				// branch the fields are null and must not be added to the custom column list.
				if (showWholesaleUP) {
					showGrids.add(fd_CashAmount);
					showGrids.add(fd_BankAmount);
					showGrids.add(fd_FastAmount);
				}

				GridColumnsManager gridColumnsManager = new GridColumnsManager(this, grid);
				// The last argument tells the column manager whether any rows came back, so an
				// empty result is loaded differently from a filled one.
				gridColumnsManager.loadFromMongo("TFrmTranBC", showGrids, grid.dataSet().size() > 0);

				// Each extra grid line is shown only when its text is non-empty. PayRemark_ is
				// tested before Remark_ because a field list naming PayRemark_ also contains the
				// text "Remark_"; reversing the checks would tie the internal-remark line to the
				// bill remark.
				grid.setBeforeOutput(t -> {
					if (t.getFields().toString().contains("PayRemark_")) {
						t.setVisible(!"".equals(t.dataSet().getString("PayRemark_")));
					} else if (t.getFields().toString().contains("Remark_")) {
						t.setVisible(!"".equals(t.dataSet().getString("Remark_")));
					} else {
						t.setVisible(!"".equals(t.dataSet().getString("CheckRecord")));
					}
				});
				int script = 2;
				for (ColumnDefine define : gridColumnsManager.getDefines()) {
					if (!define.isVisible()) {
						script += 1;
					}
				}
				// The master line has more fields than the remark row should span; 2 is subtracted
				// as a base and one more for each column the user hid, so with 20 master fields
				// and 3 hidden columns the remark cell spans 20 - 5 = 15.
				comRemark.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - script);
				bill.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
				scheduleField.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

				jspPage.add("grid", grid);
			}

			// 页末工具栏
			UIToolbar toolbar = jspPage.getToolBar(this);
			// 常用帮助
			PageHelp.get(toolbar, "TFrmTranBC");

			// 数据合计
			double total = 0.0d, profit = 0.0d, fdSumNum = 0.0d, fdTax = 0.0d;
			// The totals always cover every returned row, whatever sort the phone view applied; a
			// missing value counts as zero.
			for (ds.first(); ds.fetch(); ) {
				total += ds.getDouble("TOriAmount_");
				profit += ds.getDouble("Profit_");
				fdSumNum += ds.getDouble("SumNum_");
				fdTax += ds.getDouble("Tax_");
			}

			UISheetLine sumSheet = new UISheetLine(toolbar);
			sumSheet.setCaption("数据合计");
			if (showWholesaleUP) {
				new StrongItem(sumSheet).setName("总金额").setValue(total);
			}
			// Total profit needs the profit option and is also withheld for the corporations named
			// in that customer list.
			if (allowViewProfit && !CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
				new StrongItem(sumSheet).setName("总毛利").setValue(profit);
			}
			new StrongItem(sumSheet).setName("总数量").setValue(fdSumNum);
			new StrongItem(sumSheet).setName("总税金").setValue(fdTax);

			// 操作
			UISheetUrl sheetUrl = new UISheetUrl(toolbar);

			impls.forEach(impl -> impl.execute_attachSheetUrl(sheetUrl, this.getClient().isPhone()));
			sheetUrl.addUrl().setName("复查销售价").setSite("TFrmTranBC.checkBCUP");
			if (!this.getClient().isPhone())
				sheetUrl.addUrl().setName("表格自定义").setSite("TFrmTranBC.setExecuteCustomGrid");
			if ("194008".equals(getCorpNo()) && AllowViewProfit.isOn(this)) {
				sheetUrl.addUrl().setName("定制提成报表").setSite("TFrmTranBC.reportForm");
			}

			sheetUrl.addUrl().setName("销售数量明细变更查询").setSite("TFrmTranBC.saleLog");
			if (ps.isOutput()) {
				UISheetExportUrl sheetExportUrl = new UISheetExportUrl(toolbar);

				UrlRecord urlBatchModify = sheetExportUrl.addUrl();
				urlBatchModify.setName("导出所有的销售单明细").setSite("TFrmTranBC.exportDetail");
				// Both exports pass the search service id and its export key so the export runs
				// against the same query as this page.
				urlBatchModify.putParam("service", callLocal.id());
				urlBatchModify.putParam("exportKey", callLocal.getExportKey());

				UrlRecord urlLogisticModify = sheetExportUrl.addUrl();
				urlLogisticModify.setName("导出所有销售单清单").setSite("TFrmTranBC.exportList");
				urlLogisticModify.putParam("service", callLocal.id());
				urlLogisticModify.putParam("exportKey", callLocal.getExportKey());

				impls.forEach(impl -> impl.execute_attachExportSheetUrl(sheetExportUrl, callLocal));
			}

			// A message left in the user buffer by an earlier action is shown once and then
			// cleared, so it does not come back on reload.
			String err = jspPage.getValue(buff, "msg");
			if (!"".equals(err)) {
				jspPage.setMessage(err);
				buff.setValue("msg", "");
			}
		}

		return jspPage;
	}

	@SuppressWarnings("resource")
	public IPage exportDetail() throws WorkingException {
		return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranBC.getBatchExportData).export("TFrmTranBC",
				"TFrmTranBC.exportDetail");
	}

	@SuppressWarnings("resource")
	public IPage exportList() throws WorkingException {
		return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmTranBC.exportList");
	}

	@SuppressWarnings("resource")
	public IPage exportBC_131001() throws WorkingException, WorkingException {
		return new ExportExcelQueue(this).export("TFrmTranBC", "TFrm131001Export.exportBCProfit");
	}

	/**
	 * Escapes the five characters that can break out of an HTML attribute or element. The
	 * ampersand is replaced first so the entities added later are not escaped a second time. Null
	 * becomes an empty string.
	 */
	private static String htmlAttr(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Saves the internal remark and writes a success or failure ResultMessage to the response
	 * instead of returning a page.
	 */
	public void updataPayRemark() throws IOException {
		ResultMessage resultMessage = new ResultMessage();
		String tbNo = getRequest().getParameter("tbNo");
		String payRemark = getRequest().getParameter("payRemark");
		ServiceSign tSvr = TradeServices.TAppTranB1H.Updata_PayRemark
				.callLocal(this, DataRow.of("PayRemark_", payRemark, "TBNo_", tbNo));
		if (tSvr.isFail()) {
			resultMessage.setResult(false);
			resultMessage.setMessage(tSvr.message());
		} else {
			resultMessage.setResult(true);
			resultMessage.setMessage("保存成功！");
		}
		getResponse().getWriter().print(resultMessage);
	}

	/**
	 * Plugin hooks for the list page. Every method has a default, so a plugin overrides only the
	 * hooks it needs.
	 */
	public interface TFrmTranBC_executeImpl extends PluginsImpl {

		default void execute_attachSearch(VuiForm section) {

		}

		/**
		 * 手机端为页脚追加按钮
		 *
		 * @param footer 页脚部分
		 */
		default void execute_attachFooter(UIFooter footer) {

		}

		/**
		 * 手机端为数据明细设置选择框
		 *
		 * @param chunk      数据表单
		 * @param chunkStyle 样式
		 * @param dataOut    数据
		 */
		default void execute_appendPhoneSelect(VuiBlock310101 chunk, SsrBlockStyleDefault chunkStyle, DataSet dataOut) {
			chunk.slot0(
					chunkStyle.getCheckboxIt(
							"items",
							() -> String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("Status_"),
									dataOut.getString("CusCode_"))));
		}

		default void execute_attachSheetUrl(UISheetUrl sheetUrl, boolean isPhone) {

		}

		default void execute_attachExportSheetUrl(UISheetExportUrl urlBar, ServiceSign callLocal) {

		}
	}

	public interface TFrmTranBC_modifyImpl extends PluginsImpl {
		default void modify_attachPrint(UISheetUrl sheetUrl, String tbNo, ExportFile exportFile, String userPrintModel) {

		}

		default void modify_attachSheetUrl(UISheetUrl sheetUrl) {
		}
	}

    public IPage modify() throws WorkingException,
            CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        String source = getRequest().getParameter("source");
        UIHeader header = jspPage.getHeader();
        if ("tranSN".equals(source)) {
            header.addLeftMenu("TFrmTranSN", "备货单");
            header.addLeftMenu("TFrmTranSN.appendTranSN", "登记备货单");
            header.setPageTitle("销售单明细");
        } else {
            header.addLeftMenu("TFrmTranBC", "销售单");
            header.setPageTitle("修改销售单");
        }

        // ticket=1 asks for a copy of the ticket for the bill given by the tbNo parameter. A
        // failure only shows its message and the page still renders.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranBC.copyTicket", TBType.BC.name(),
                        getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // The buffer holds per-user state for this page: the current bill number and any pending
        // message. It is closed when the try block ends, after updateBuffer has written back the
        // final data.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // getValue takes the bill number from the request or, when none is given, from the
            // buffer; an empty result means neither is available, so nothing can be loaded.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号缓存为空，请重新进入单据详情页面！");
                return jspPage;
            }

            /**
             * Search
             */
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");
            jspPage.setSearchWaitingId(search.getId());

            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            /**
             * 取得客户上游及类型
             */
            ReportOptions report = new ReportOptions(this);
            // The batch cache loads customer records on demand by code; only the bill's customer
            // is read here.
            BatchCache<CusInfoEntity> CusList = EntityQuery.findBatch(this, CusInfoEntity.class);

            String cusCode = dataOut.head().getString("CusCode_");
            // A bill whose customer is missing from the cache aborts the whole page with
            // CusNotFindException rather than rendering without price controls.
            CusInfoEntity cusInfo = CusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();

            // The price-visibility level comes from the customer's upstream level. upHide removes
            // price fields from the head and zeroes the width of price columns; only upReadWrite
            // lets discount, unit price and commission be edited.
            TUserUPControl upControl = report.getUpControl(outUPLevel);
            new StringField(search, "单别", "TB_").setHidden(true);
            new StringField(search, "销售单号", "TBNo_").setReadonly(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new CodeNameField(search, "付款客户", "CusCode_").setNameField("CusName_").setReadonly(true);
            CodeNameField fdRecCode = new CodeNameField(search, "收货客户", "RecCode_").setNameField("RecName_");
            fdRecCode.setDialog(DialogConfig.showCusDialog());
            fdRecCode.setReadonly(true);
            new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
            if (upControl != TUserUPControl.upHide) {
                new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
                if (salesSlip) {
                    new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
                }
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // Decimal places of the bill currency and of the home currency are kept in
                    // hidden fields for the page script; a currency with no head record falls back
                    // to 0 places.
                    int point1 = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
                new DoubleField(search, "税金", "Tax_");
                new DoubleField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
            }

            /**
             * 如果管理编号以OC开始，则备注和管理编号不能修改
             */
            String manageNo = dataOut.head().getString("ManageNo_");
            AbstractField colRemark = new StringField(search, "备注", "Remark_");
            AbstractField colManageNo = new StringField(search, "管理编号", "ManageNo_");
            // Bills whose management number starts with OC come from an order, so remark and
            // management number are locked here and the order remark is shown in the toolbar
            // below.
            if (manageNo.startsWith("OC")) {
                colRemark.setReadonly(true);
                colManageNo.setReadonly(true);
            }
            if (LogisticsTools.isPrintLogisticsTemplate(this) || CusMenus.isOrderMenu(this, "FrmLogisticsQuote")) {
                new StringField(search, "<a href=\"TFrmTranBC.modifyLogistics\">物流公司</a>", "Logistics_")
                        .setReadonly(true).setDialog("showLogisticsDialog");
            } else {
                new StringField(search, "<a href=\"TFrmTranBC.selectLogistics\">物流公司</a>", "Logistics_")
                        .setReadonly(true).setDialog("showLogisticsDialog");
            }
            new StringField(search, "物流单号", "FastMail_").setReadonly(true);
            new StringField(search, "对账单号", "BillNo_").setReadonly(true);

            if ("224023".equals(getCorpNo()) || "231185".equals(getCorpNo())) {
                CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"1"});
            }

            new ExpendField(search, "其他内容", "other");
            new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranBC.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // On a bill awaiting sign-off, revoke sends 2 so that it goes through the workflow
            // service; in any other state it sends 0 and returns the bill to draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the button that was pressed, or null on a plain page view; its data
            // string is the target status ("save" never reaches here because that button runs a
            // script instead of submitting).
            ButtonField submit = search.readAll();
            if (submit != null) {
                // Status 2 means send for sign-off, so it goes to the workflow service; every
                // other value (1 take effect, -1 void, 0 revoke) goes to the plain status update.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.update_status.id());
                    svr2.dataIn().head().setValue("Status_", updateStatus);
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the change went into an approval
                        // flow rather than applying at once, so the page redirects and carries the
                        // message through the buffer, which is shown and cleared at the end of the
                        // next render.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "TFrmTranBC.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            // The local head copy is updated so that it reflects the new status
                            // even before the reload below.
                            dataOut.head().setValue("Status_", updateStatus);
                            if (updateStatus == 0 && "171005".equals(getCorpNo())
                                    || "201006".equals(getCorpNo())) {
                                try (MemoryBuffer buffScan = new MemoryBuffer(
                                        BufferType.getUserForm, getUserCode(),
                                        "TWebTranBCConfig")) {
                                    buffScan.clear();
                                }
                            }
                        }
                    }
                }

            }

            // The bill is downloaded a second time because a status change submitted above may
            // have altered it on the server; rendering from the first download would show the old
            // status, buttons and lines.
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            } else
                dataOut = svr3.dataOut();

            // Binding the head only after the reload keeps the form fields in step with the
            // refreshed data rather than the copy read before the submit was handled.
            search.setRecord(dataOut.head());

            /**
             * 特定企业不让修改上游客户
             */
            if (CustomerList.langWangCsmCorpNos().contains(getCorpNo()) &&
                    CusInfoEntity.OutUPLevelEnum.OutUP2_.equals(outUPLevel)) {
                // For these companies, a customer at upstream level OutUP2_ cannot pick a
                // different receiving customer, so the dialog is closed.
                fdRecCode.getDialog().close();
            }

            /**
             * Grid
             */
            final int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_modify.js");
            // page_main gets the status and company number so that the script can apply the same
            // editable or read-only rules on the client.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s,'%s');", status, getCorpNo());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(this, TBType.BC));
                // When enabled, this turns each grid remark input into a three-row textarea
                // carrying the same value; the span padding is cleared so that the wider box fits.
                if (CorpConfig.changeRemarkInputToTextArea(this)) {
                    html.println("$('table.dbgrid tr td span').css('padding-right','0');");
                    html.println("$('table.dbgrid tr td[role=\"Remark_\"] input').each(function(){");
                    html.println("    var textarea = $($(\"<p/>\").append($(this).clone()).html().replace('input','textarea')");
                    html.println("    +$(this).val()+'</textarea>');");
                    html.println("    textarea.attr('rows',3);");
                    html.println("    $(this).replaceWith(textarea);");
                    html.println("});");
                }
            });
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranBC.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // When a workflow alert page is returned it replaces this page entirely, so nothing
            // after this point is rendered.
            UICustomPage flowAlertPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (flowAlertPage != null) {
                return flowAlertPage;
            }

            // Draft bills keep save, take effect and void and lose revoke; other bills keep only
            // revoke, and voided bills (-1) keep no buttons at all.
            if (status == 0) {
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

            /**
             * Body
             */
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBC.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 in effect shows every line on one page, which the line totals
            // and the client-side editing rely on.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
            if (CorpConfig.showPartImage(this)) {
                StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col33 = new StringField(grid, "单位", "Unit_", 3);
            StringField col22 = new StringField(grid, "英文名称", "EnDescSpec", 8);
            col22.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                    html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
                } else {
                    html.print(record.getString("EnDesc_"));
                }
            });

            StringField col2 = new StringField(grid, "仓别", "CWCode_", 4);
            col2.setOnclick("selectCWCode(this)");
            // PartCode_ is sent along with the warehouse so that the stock lookup knows which item
            // it applies to.
            col2.getEditor().getDataField().add("PartCode_");
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != 0);
            StringField col2_1 = new StringField(grid, "仓别备注", "CWRemark", 5);
            DoubleField col10 = new DoubleField(grid, "仓存量", "CurStock_", 4);
            if (CorpConfig.showPartDefaultCW(this)) {
                new StringField(grid, "储位", "DefaultCW_", 6);
            }

            // For most companies the package rate is display-only; only the listed companies may
            // edit it, and then only on a draft.
            if (!"204008".equals(getCorpNo()) && !"164003".equals(getCorpNo())
                    && !"214009".equals(getCorpNo()) && !"214015".equals(getCorpNo())) {
                new DoubleField(grid, "包装量", "Rate1_", 3);
            } else {
                DoubleField rate = new DoubleField(grid, "包装量", "Rate1_", 3);
                rate.getEditor().setOnUpdate("onGridEdit()");
                rate.setReadonly(status != 0);
            }
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col11 = new DoubleField(grid, "件数", "Num1_", 3);
            col11.getEditor().setOnUpdate("onGridEdit()");
            // Package count is editable only on a draft and only when package-count input is
            // switched on.
            col11.setReadonly(status != 0 || !showNum1);

            DoubleField col23 = null;
            if ("214001".equals(getCorpNo())) {
                col23 = new DoubleField(grid, "提成比例", "SalesScale_", 3);
                col23.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
            }

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            // Discount and unit price are locked when the bill is not a draft, when the user lacks
            // read-write price rights, or when the customer has quote control enabled.
            col5.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);
            col5.setFormat("0.##");
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
            if ("224023".equals(getCorpNo())) {
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
            }
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0);

            /**
             * 隐藏价格信息
             */
            if (upControl == TUserUPControl.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
            }

            StringField col30 = new StringField(grid, "包装单位", "Unit1_", 3);
            col30.setAlign("center");
            DoubleField col31 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
            col31.getEditor().setOnUpdate("onGridEdit()");
            col31.setReadonly(status != 0 || enableQuoteControl);
            DoubleField col32 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);
            // Package unit, package price and package amount are kept in the grid but shown at
            // zero width unless multi-unit quoting is on, so the data is still there for the
            // script.
            if (!salesSlip) {
                col30.setWidth(0);
                col31.setWidth(0);
                col32.setWidth(0);
            }
            AbstractField col13 = new DoubleField(grid, "已出数量", "OutNum_", 4);
            AbstractField col19 = new DoubleField(grid, "待出数量", "NotFNum", 4);
            AbstractField col15 = new StringField(grid, "订单单号", "OrdNo_", 6);
            AbstractField col16 = new StringField(grid, "订序", "OrdIt_", 2);
            AbstractField col18 = new StringField(grid, "管理编号", "ManageNo_", 6);
            AbstractField col17 = new StringField(grid, "促销包", "SPNo_", 6);
            DoubleField col20 = new DoubleField(grid, "体积", "Volume_", 4);
            DoubleField col21 = new DoubleField(grid, "重量", "Weight_", 4);

            OperaField opera = new OperaField(grid);
            opera.setName("查看");
            opera.setWidth(3);
            opera.setField("opera1");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranBC.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3).setField("fdDelete").setValue("删除");
                fdDelete.setShortName("");
                // The row number, status and company number are passed to the delete script so
                // that it can confirm the action and post the row to deleteBody.
                fdDelete.createUrl((record, url) -> url.setSite(String.format(
                        "javascript:deleteRowAlter('TFrmTranBC.deleteBody',%s, '%s', '%s')",
                        record.getInt("It_"), status, getCorpNo())));
            }

            boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
            OperaField fdScan = null;
            if (isPartSecurity) {
                fdScan = new OperaField(grid);
                fdScan.setField("scan").setName("扫描").setValue("扫描").setShortName("");
                fdScan.createUrl((record, url) -> url.setSite(
                        "javascript:scanSecurityCode('TFrmTranBC.securityCode','%s','%s','%s','','%s','%s')", tbNo,
                        record.getString("It_"), status, record.getString("PartCode_"),
                        record.getString("CWCode_")));
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            // recNo gives the position of the row in the data set; the script uses it to toggle
            // that row's remark line, whose id has the form tr<recNo>_1.
            opera2.createUrl((record, url) -> url.setSite(
                    String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            OperaField operaCopy = null;
            if (status == 0) {
                operaCopy = new OperaField(grid);
                // Copy starts at width 0 and is shown (width 3) only on desktop when bills may be
                // made without an order.
                operaCopy.setShortName("").setValue("复制").setWidth(0);
                operaCopy.createUrl((ds, url) -> {
                    url.setSite("TFrmTranBC.copyItem");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });
            }

            if (!cwctrl) {
                col2.setWidth(0);
            }

            // Line 1 is the second row drawn under each item and holds the remark; its cell spans
            // every master column except the first, which is the blank cell.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.createText((record, html) -> {
                if (status == 0) {
                    // The remark cell id includes the row position so that the remark picker link
                    // can target that row's input.
                    col12.setId(String.format("Remark_%s", record.dataSet().recNo()));
                    String remarkTitle = "备注";
                    if (CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
                        remarkTitle = String.format("<a href=\"javascript:selectRemark('%s')\">备注</a>", col12.getId());
                    }
                    col12.setName(remarkTitle);
                }
                html.print(record.getString("Remark_"));
            });
            col12.setReadonly(status != 0);
            // 备注列宽
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            boolean enableNotODToBC = EnableNotODToBC.isOn(this);
            // 是否显示自定义列
            if (getClient().isPhone()) {
                // On phones the grid becomes stacked lines and custom columns are not used; the
                // delete and scan actions appear only on drafts.
                if (status == 0)
                    grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                else
                    grid.addLine().addItem(it, col1, opera);
                PhoneLine line = grid.addLine();
                if (cwctrl) {
                    line.addItem(col2);
                }
                line.addItem(col33, col10).setTable(true);
                if (upControl != TUserUPControl.upHide) {
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
                grid.addLine().addItem(col3, col9).setTable(true);
            } else {
                // These columns may be shown or hidden by the user; the saved layout is loaded
                // under the key TFrmTranBC.modify, and the last argument says whether the bill is
                // editable.
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col2_1);
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                items.add(col17);
                items.add(col18);
                items.add(col19);
                items.add(col20);
                items.add(col21);
                items.add(col22);
                // col23 is null unless the commission column was created for its one company; it
                // is still added to the list as it is.
                items.add(col23);
                if (enableNotODToBC && operaCopy != null) {
                    operaCopy.setWidth(3);
                    items.add(operaCopy);
                }

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranBC.modify", items, (status == 0));

                boolean custom = "164003".equals(getCorpNo()) || "214015".equals(getCorpNo());
                // 特定企业之外，隐藏无备注的备注行
                if (!custom) {
                    // Except for the two custom companies, a remark line is drawn only when that
                    // item has a remark.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
            }

            /**
             * Footer、Toolbar
             */
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 数据合计
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                initDataTotal(jspPage, section, dataOut, upControl);
            }

            initLinkOpera(jspPage, dataOut, enableNotODToBC);

            // 打印报表
            if (dataOut.size() > 0) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption("打印报表");
                // The print count is put into the download service's input so that the export key
                // made from it carries the count to the printed report.
                svr.dataIn().head().setValue("PrintTimes_", dataOut.head().getInt("PrintTimes_"));
                initPrintReport(section, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
            }

            // 如果存在对应订单，那么在单据内显示订单信息
            if (manageNo.startsWith("OC")) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.setCaption("订单信息");
                section.addLine(dataOut.head().getString("Remark_"));
            }

            // Adding items is offered only on a draft and only when bills may be made without an
            // order; promotion packs also need the sales promotion option, and quick entry is
            // offered on desktop only.
            if (status == 0 && enableNotODToBC) {
                footer.addButton("增加", "TFrmTranBC.selectProduct");

                boolean enableSales = EanbleSalesPromotion.isOn(this);
                if (enableSales) {
                    footer.addButton("促销", "TFrmTranBC.selectSP?cusCode=" + cusCode);
                }
                if (!getClient().isPhone()) {
                    footer.addButton("快录", String.format("javascript:showRapidInput('%s', 'BC')", cusCode));
                }
                footer.addButton("扫描", "TWebScanBarcode");
            }
            /**
             * 送审驳回
             */
            String flowIt = getRequest().getParameter("flowIt");
            // Bills awaiting sign-off get the signature script and the approve or reject buttons,
            // which post to TFrmTranBC.check.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmTranBC.check");
            }

            if (status == 1 && getClient().isPhone()) {
                footer.addButton("登记新单", "TFrmTranBC.appendStep1");
                footer.addButton("返回查询", "TFrmTranBC");
            }

            // The refreshed data is written back to the buffer so that later actions on this bill
            // work from the current state.
            updateBuffer(buff, dataOut);

            // This shows a message left by a previous request, such as the sign-off notice before
            // the redirect, and clears it so that it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        return FrmTranQC.submission(this, "TFrmTranBC", tbNo);
    }

    public IPage copyItem() {
        // The result message is left in the modify page buffer, which the redirect target reads to
        // show it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = TradeServices.TAppTranBC.copyItem.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmTranBC.modify").put("tbNo", tbNo);
        }
    }

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("选择促销包");
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("查询促销明细添加到销售订单");
        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("添加", "javascript:submitForm('form2','appendBC')");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSP");
                var buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            try (var obj = new TFrmTranBCRecord(this)) {
                jspPage.addScriptCode(hpl -> hpl.print("trCheck();"));
                String cusCode = jspPage.getValue(buff, "cusCode");
                var search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranBC.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(getClass().getSimpleName() + "_selectSP_search");
                var formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearcText_"));
                search.addBlock(formStyle.getString("促销类别", "SPType_").toMap("0", "0.单项打折")
                        .toMap("1", "1.买M送N").toMap("2", "2.组合优惠"));
                // The promotion type defaults to 0 before the request is read, so a request
                // without SPType_ is treated as a single-item discount.
                search.dataRow().setValue("SPType_", "0");
                search.addBlock(formStyle.getString("商品搜索", "PartCode_").autofocus(true));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                var headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("CusCode_", cusCode);
                var svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();

                var form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                var grid = jspPage.createGrid(form2, dataOut);
                var it = new ItField(grid);
                var select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((ds, output) -> {
                    output.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            ds.getString("TBNo_"), ds.getString("It_"), ds.getString("PartCode_"));
                });
                var col1 = new TBLinkField(grid, "促销编号", "TBNo_", "It_");
                var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                var col3 = new DoubleField(grid, "库存量", "Stock_");
                var col4 = new DoubleField(grid, "数量", "Num_", 4);
                var col5 = new DoubleField(grid, "单价", "OriUP_", 4);
                var col6 = new BooleanField(grid, "赠品", "IsSpare_", 2);
                var line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "促销说明", "Subject_");

                var line2 = grid.getLine(2);
                new StringField(line2, "", "_blank");
                new StringField(line2, "备注", "Remark_");

                // The description and remark cells span every master column except the leading
                // blank one.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                } else {
                    // On desktop the remark line is hidden for rows with an empty Remark_.
                    grid.setBeforeOutput(be -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
                }
                // 提交表单
                String submit = getRequest().getParameter("opera");
                if (submit != null) {
                    String tbNo_BC = jspPage.getValue(buffModify, "tbNo");
                    DataSet dsBC = obj.open(tbNo_BC);
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    boolean cwctrl = EnableTranDetailCW.isOn(this);
                    String currency = dsBC.head().getString("Currency_");
                    String defCurrency = currencyRate.getDefaultCurrency(this);
                    String[] arr = getRequest().getParameterValues("checkBoxName");
                    if (arr == null || arr.length == 0) {
                        buff.setValue("msg", "请选择需要添加的促销商品！");
                        return new RedirectPage(this, "TFrmTranBC.selectSP");
                    }
                    // Each checkbox value is TBNo_, It_ and PartCode_ joined by backticks, as
                    // written by the select column below.
                    SPParts items = new SPParts(arr);
                    StringBuilder msg = new StringBuilder();
                    // Type 0 (single-item discount) copies only the checked line of each
                    // promotion; other types copy every line of the chosen promotion.
                    if ("0".equals(search.dataRow().getString("SPType_"))) {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download
                                        .callLocal(this, DataRow.of("TBNo_", item.getTbNo())).getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                            }
                            var price = new GetCusProductPrice(this, cusCode);
                            // Prices for all parts of the promotion are prepared first, so
                            // price.of below can look them up one by one.
                            dsSP.forEach(row -> price.prepare(row.getString("PartCode_")));
                            // The cursor is reset after forEach so locate and fetch scan the
                            // promotion from its first line.
                            dsSP.first();
                            if (dsSP.locate("It_", item.getTbIt())) {
                                try {
                                    copySPtoBC(dsSP.current(), dsBC, item.getPartCode(), currency, cusCode,
                                            defCurrency, isOrderMenu, cwctrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                        | DataValidateException e) {
                                    // Copy errors are collected instead of thrown, so all checked
                                    // items are tried before the messages are shown.
                                    msg.append(e.getMessage());
                                }
                            }
                        });
                    } else {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download
                                        .callLocal(this, DataRow.of("TBNo_", item.getTbNo())).getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                            }
                            var price = new GetCusProductPrice(this, cusCode);
                            dsSP.forEach(row -> price.prepare(row.getString("PartCode_")));
                            dsSP.first();
                            while (dsSP.fetch()) {
                                try {
                                    copySPtoBC(dsSP.current(), dsBC, dsSP.getString("PartCode_"), currency, cusCode,
                                            defCurrency, isOrderMenu, cwctrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                        | DataValidateException e) {
                                    msg.append(e.getMessage());
                                }
                            }
                        });
                    }
                    // If any item failed, the order is not saved at all, even though other items
                    // were already copied into dsBC.
                    if (!"".equals(msg.toString())) {
                        buff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmTranBC.selectSP");
                    }
                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                    } else {
                        buff.setValue("msg", "添加成功！");
                    }
                    // The shopping count is updated with the current line count of the order
                    // whether or not the save worked.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());
                    return new RedirectPage(this, "TFrmTranBC.selectSP");
                } else {
                    // A stored message is shown once and then cleared, so it does not reappear on
                    // the next load.
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
                return jspPage;
            }
        }
    }

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var tbNo = dataSet.head().getString("TBNo_");
            // An empty order number is rejected before the stored order is downloaded, since every
            // later step looks the order up by it.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // Only the yyyy-MM-dd shape is checked, so a value such as 2024-13-40 passes here.
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            String currency = dataOut.head().getString("Currency_");
            // The client head is copied over the downloaded head, but Currency_ was read just
            // before, so amounts are formatted in the stored currency of the order.
            dataOut.head().copyValues(dataSet.head());
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BC);
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "IsFree_", "Rate1_",
                    "Remark_", "CurStock_", "BoxOriUP_", "RDCode_"))
                defs.add(code);
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    // Num_ and OriUP_ are checked as numeric before any copy into dataOut, so one
                    // bad line rejects the whole save and nothing reaches the modify service.
                    getResponse().getWriter().print(rm);
                    return null;
                }

                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // Lines are matched to the stored order by It_, so the client can only edit lines
                // that already exist; an unknown It_ aborts the save instead of adding a line.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }


                // Only the fields listed in defs are taken from the client row, so other stored
                // columns of the line keep their downloaded values.
                dataOut.copyRecord(dataSet.current(), defs);

                // 仓库
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                // The unit price is rounded to the company's price precision for this bill type;
                // with oriUPPoint 4, 12.345678 becomes 12.3457.
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero Rate1_ is replaced by 1, so a missing conversion rate never leaves a line
                // with a zero rate.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                // 更新销售比例
                dataOut.setValue("SalesScale_", dataSet.getDouble("SalesScale_"));
                // A free line keeps its whole quantity as SpareNum_ and carries no amount;
                // collectSpare later counts lines by SpareNum_ > 0.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // Clearing SpareNum_ on a paid line undoes an earlier free marking, so the
                    // spare total follows the current IsFree_ flag.
                    dataOut.setValue("SpareNum_", 0);
                    // With the currency-rate menu in use, amounts are formatted by currency rules;
                    // otherwise they are rounded to 2 decimals, e.g. 3 × 1.005 gives 3.02.
                    if (isOrderMenu) {
                        // 指定帐套不计算金额
                        if (!"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        }
                        // Box amounts are only recomputed when multi-unit quote pricing is on;
                        // otherwise BoxOriAmount_ keeps the value copied from the client row.
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        // 指定帐套不计算金额
                        if (!"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_", Utils.roundTo((dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_")), -2));
                        }
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo((dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")), -2));
                    }
                }
            }
            var svr = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The warehouse of the saved head is kept in the modify buffer even when the save
            // fails, since it is written after the result is printed.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 汇总赠品数量及金额
    public IPage collectSpare() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // The order number comes from the buffer of the modify page, so this only works after
            // that page has stored it.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("缓存出错，找不到要修改的销售单单号！");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            double tfreeNum = 0;
            double tfreeAmount = 0;
            while (dataOut.fetch()) {
                // Only lines with SpareNum_ above zero count as free; the amount uses unit price
                // times Num_, e.g. 2 at 5.5 adds 11, not the stored OriAmount_, which is 0 for
                // free lines.
                if (dataOut.getDouble("SpareNum_") > 0) {
                    tfreeNum = tfreeNum + dataOut.getDouble("Num_");
                    tfreeAmount = tfreeAmount + dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }
            // Totals are rounded to 4 decimals only for display.
            rm.setMessage(String.format("赠品数量：%s，赠品金额：%s",
                    Utils.roundTo(tfreeNum, -4),
                    Utils.roundTo(tfreeAmount, -4)));
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        // 表单标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("修改销售单单身");

        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // 包装量/件数录入
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 是否订购汇率菜单
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 是否控制仓别库存数量？
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        // 小数位设定
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BC);
        return new BuildModifyRecord() {
            // Set in initFields and read by initRight. The toolbar link therefore carries the part
            // code only if the fields are built first.
            String partCode = "";

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/bc/TFrmTranBC_modifyBody-3.js");
                jspPage.addScriptCode((html) -> {
                    // These values go into the script unquoted, so they must be plain numbers.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow dataRow) throws CusNotFindException {
                // This uses the same buffer key as contentDeleteBody, so both see the same cusCode
                // and tbNo.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranBC.this.getUserCode(), "TFrmTranBC.modify")) {
                    // 权限设定
                    ReportOptions report = new ReportOptions(jspPage.getForm());
                    // 取客户的单价权限
                    BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // The page cannot be built without the customer, because the price permission
                    // comes from the customer's level.
                    CusInfoEntity cusInfo = cusBatch.get(buff.getString("cusCode")).orElseThrow(()->new CusNotFindException(buff.getString("cusCode")));
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
                    TUserUPControl upControl = report.getUpControl(outUPLevel);
                    partCode = dataRow.getString("PartCode_");
                    // 原币小数位
                    if (isOrderMenu) {
                        new DoubleField(form, "原币小数位", "Point1_").setHidden(true);
                        // A currency that is not found gives 0 decimal places.
                        int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, dataRow.getString("Currency_")).map(e -> e.getPoint_()).orElse(0);
                        form.current().setValue("Point1_", point1);
                    }
                    // 品名规格
                    new StringField(form, "品名规格", "descSpec").createText((rs, html) -> {
                        String descSpec = rs.getString("Desc_");
                        String spec = rs.getString("Spec_");
                        // The spec is joined with a full-width comma only when it is not empty.
                        if (!"".equals(spec))
                            descSpec += "，" + spec;
                        html.println(descSpec);
                    }).setReadonly(true);
                    // 包装量
                    new StringField(form, "包装量", "Rate1_").setReadonly(true);
                    // 件数
                    new DoubleField(form, "件数", "Num1_")
                            .setOninput("Num1_oninput()").setOnclick("this.select()")
                            .setReadonly(!showNum1);
                    // 数量
                    new DoubleField(form, "数量", "Num_").setAutofocus(true)
                            .setOninput("Num_oninput()").setOnclick("this.select()");
                    // upHide removes the price columns. Any other level shows them, but only
                    // upReadWrite can edit them.
                    if (upControl != TUserUPControl.upHide) {
                        // 标准价
                        new DoubleField(form, "标准价", "GoodUP_").setReadonly(true);
                    }
                    if (upControl != TUserUPControl.upHide) {
                        // 折数
                        new DoubleField(form, "折数", "Discount_").setFormat("0.##")
                                .setOninput("Discount_oninput()").setReadonly(upControl != TUserUPControl.upReadWrite);
                        // 销售价
                        new DoubleField(form, "销售价", "OriUP_")
                                .setOninput("OriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(upControl != TUserUPControl.upReadWrite);
                        // 金额
                        new DoubleField(form, "金额", "OriAmount_").setReadonly(true);
                    }
                    if (salesSlip) {
                        // 包装单位
                        StringField fdUnit1 = new StringField(form, "包装单位", "Unit1_");
                        fdUnit1.setReadonly(true);
                        // 包装单价
                        AbstractField fdBoxOriUP = new DoubleField(form, "包装单价", "BoxOriUP_")
                                .setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(showInUP != TUserUPControl.upReadWrite);
                        // 包装金额
                        AbstractField fdBoxOriAmount = new DoubleField(form, "包装金额", "BoxOriAmount_")
                                .setReadonly(true);

                        // The package price fields follow the user's own price level, not the
                        // customer's.
                        if (showInUP == TUserUPControl.upHide) {
                            fdBoxOriUP.setHidden(true);
                            fdBoxOriAmount.setHidden(true);
                        }
                    }
                    // 仓别
                    new StringField(form, "仓别", "CWCode_").setReadonly(true)
                            .setDialog("showPartCodePartStockDialog", partCode)
                            .setHidden(!cwctrl);
                    // 仓存量
                    new DoubleField(form, "仓存量", "CurStock_")
                            .setReadonly(true).setHidden(!cwctrl);
                    // 备注
                    StringField remarkField = new StringField(form, "备注", "Remark_");
                    // The remark picker is offered only to the corporations in this list.
                    if (CustomerList.langWangCsmCorpNos().contains(TFrmTranBC.this.getCorpNo())) {
                        remarkField.setDialog("showRemarkDialog");
                    }
                    // 赠品
                    new BooleanField(form, "赠品", "IsFree_")
                            .setOnclick("IsFree_onclick()");
                    // 赠品数量
                    new DoubleField(form, "赠品数量", "SpareNum_").setReadonly(true);
                    // 已出数量
                    new DoubleField(form, "已出数量", "OutNum_").setReadonly(true);
                    // 已出赠品
                    new DoubleField(form, "已出赠品", "SpareOut_").setReadonly(true);
                    // 订单单号
                    new StringField(form, "订单单号", "OrdNo_").setReadonly(true);
                    // 订序
                    new StringField(form, "订序", "OrdIt_").setReadonly(true);
                    // 促销包
                    new StringField(form, "促销包", "SPNo_").setReadonly(true);
                    // 指定帐套显示提成比例
                    if ("214001".equals(TFrmTranBC.this.getCorpNo())) {
                        // 提成比例
                        new StringField(form, "提成比例", "SalesScale_")
                                .setReadonly(upControl != TUserUPControl.upReadWrite);
                    }
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // The header Amount_ is rebuilt from all rows before posting. For example, rows of
                // 100 and 50.5 give 150.5. With no rows it is 0.
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // 帮助
                PageHelp.get(toolbar, "TFrmTranBC.modifyBody");
                // 商品替用
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName("商品替用");
                url.setSite("TFrmTranBC.productReplace");
                url.putParam("partCode", partCode);
            }
        }.build(jspPage, this, "TFrmTranBC", "TAppTranBC.download", "TAppTranBC.modify");
    }

    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            // With no "it" parameter nothing is deleted, but modify still runs. Line numbers that
            // are not found are ignored.
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }

            // The message is left in the shared buffer for the modify page to show after the
            // redirect.
            if (obj.modify())
                buff.setValue("msg", "删除成功！");
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }

    /**
     * Step one stores the warehouse and the cart flag for appendHead. It then sends the user to
     * customer selection, which returns to appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            // 按仓别显示本地库存
            buff.setValue("localWHStock", localWHCode);
            // A missing "shopping" parameter gives false.
            buff.setValue("shopping", Boolean.valueOf(this.getRequest().getParameter("shopping")));
        }

        // 选择客户目标页
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("isEntrust", false);
            // After a customer is picked, the selection page goes on to appendHead with the chosen
            // code.
            buff.setValue("selectTarget", "TFrmTranBC.appendHead");
            buff.setValue("proirPage", "TFrmTranBC");
            buff.setValue("selectTitle", "选择客户");
        }

        return new RedirectPage(this, "SelectCusInfo");
    }

    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // 未设置本地仓别时取默认仓别
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            // 读取客户资料
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            // 按客户运输方式
            String freightWay = entity.getFreightWay_();
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BC.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("DeptCode_", "10050008");
            head.setValue("DeptName_", "10050008");
            // The salesperson is either the one on the customer record or the current user.
            // CostCorpNo_ below is derived from whichever one is chosen.
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            if (salesValueByCusInfo)
                head.setValue("SalesCode_", entity.getSalesCode_());  // 继承客户的销售员
            else
                head.setValue("SalesCode_", getUserCode());
            // This must come after SalesCode_ is set, because it reads that value.
            head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
            head.setValue("SellsName_", this.getSession().getUserName());
            head.setValue("PayType_", 1);
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                head.setValue("Currency_", entity.getCurrency_());
            else
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            // The exchange rate is 1 when the currency has no header record.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_")).map(e -> e.getNewRate_()).orElse(1D));
            head.setValue("Tax_", 0);            // 税别
            head.setValue("Status_", 0);        // 保存
            head.setValue("TBDate_", new FastDate());        // 销售日期
            head.setValue("CashAmount_", 0);
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            head.setValue("FreightWay_", freightWay);
            head.setValue("TaxRate_", entity.getTaxRate_());

            // Without the cart flag, only the header is saved and the user goes straight to
            // editing it.
            if (buff.getBoolean("shopping")) {
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartCatalog.detail")) {
                    DataSet dsBC = obj.dataSet;
                    // 读取购物车中的数据
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    // A failed cart read goes back to the catalog with the record's message.
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    StringBuilder msg = new StringBuilder();

                    StringBuilder msg2 = new StringBuilder();
                    DataSet shop = svr1.dataOut();
                    // 是否订购汇率菜单
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    String currency = entity.getCurrency_();
                    // 本位币
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    // Without a common customer, the customer itself serves as the common one for
                    // pricing.
                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                    if (Utils.isEmpty(commonCusCode))
                        commonCusCode = cusCode;
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    // Every cart part code is registered with the price helper before the loop.
                    // The price.of calls inside the loop then read from prepared data instead of
                    // looking up one part at a time.
                    shop.forEach(shopRow -> {
                        price.prepare(shopRow.getString("PartCode_"));
                    });
                    // 逐笔加入购物车中的商品
                    while (shop.fetch()) {
                        String descSpec = shop.getString("Desc_");
                        if (!"".equals(shop.getString("Spec_")))
                            descSpec += "," + shop.getString("Spec_");
                        // 已有相同商品（含赠品标记）则提示并跳过
                        if (dsBC.locate("PartCode_;IsFree_", shop.getString("PartCode_"), shop.getDouble("SpareNum_") > 0)) {
                            msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                        } else {
                            // 新增
                            ProductPrice productPrice = price.of(shop.getString("PartCode_"));
                            dsBC.append();
                            dsBC.copyRecord(shop.current(), new String[]{"GoodUP_", "Desc_", "Spec_",
                                    "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_",
                                    "CWCode_", "PartCode_"});
                            dsBC.setValue("Remark_", shop.getString("Remark_"));
                            // The price is tried in this order: customer quote for this quantity,
                            // common-customer quote, last price, base price. If all of them give
                            // nothing, the price copied from the cart row is kept.
                            dsBC.setValue("OriUP_", productPrice
                                    .orGetCCPrice(dsBC.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsBC.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsBC.getDouble("OriUP_")));
                            dsBC.setValue("GoodUP_", productPrice.getGoodPrice());
                            // The discount is sales price over standard price. For example, 8 / 10
                            // gives 0.8. When either price is zero the discount is set to 1, which
                            // also avoids dividing by zero.
                            if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                                dsBC.setValue("Discount_", 1);
                            } else {
                                dsBC.setValue("Discount_", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_"));
                            }
                            // For a customer currency other than the home currency, only a quote
                            // in that currency is accepted. That quote replaces both prices and
                            // resets the discount to 1.
                            if (isOrderMenu && !currency.equals(defCurrency)) {
                                double oriUP = productPrice
                                        .orGetCCPrice(currency, shop.getDouble("Num_"))
                                        .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                        .get();
                                // The row has already been appended to dsBC when this happens. A
                                // non-empty msg2 redirects before obj.append, so no row of this
                                // batch is saved.
                                if (oriUP == 0) {
                                    msg2.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！\r\n", descSpec, shop.getString("PartCode_"), cusCode, currency));
                                    continue;
                                } else {
                                    dsBC.setValue("GoodUP_", oriUP);
                                    dsBC.setValue("OriUP_", oriUP);
                                    dsBC.setValue("Discount_", 1);
                                }
                            }
                            dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                            // The line number is the row's position in the data set, counted just
                            // after the append.
                            dsBC.setValue("It_", dsBC.recNo());
                            dsBC.setValue("TBNo_", buff.getString("tbNo"));
                            dsBC.setValue("Final_", false);
                            if (shop.getBoolean("IsFree_")) {
                                dsBC.setValue("IsFree_", true);
                                dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                            } else {
                                dsBC.setValue("IsFree_", false);
                            }
                            dsBC.setValue("CurStock_", shop.getDouble("Stock"));
                            // The delivery date is set to three days from now.
                            dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                            // A missing pack rate counts as 1 so the next division never divides
                            // by zero. For example, Num_ 24 with Rate1_ 12 gives Num1_ 2.
                            if (dsBC.getDouble("Rate1_") == 0) {
                                dsBC.setValue("Rate1_", 1);
                            }
                            dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                            // A row that carries free quantity contributes no amount.
                            if (shop.getDouble("SpareNum_") > 0) {
                                dsBC.setValue("OriAmount_", 0);
                            } else {
                                if (isOrderMenu) {
                                    // With the currency menu, the amount is formatted by the
                                    // currency's rules; otherwise the raw product is stored.
                                    dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                            dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                } else {
                                    // 计算OriAmount_
                                    dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                                }
                            }
                        }
                    }
                    // Duplicate messages are checked before currency messages. Either one sends
                    // the user back to the cart and nothing is saved.
                    if (!"".equals(msg.toString())) {
                        shopBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    if (!"".equals(msg2.toString())) {
                        shopBuff.setValue("msg", msg2.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    // The cart is cleared only after the document is saved. A failed save leaves
                    // the cart as it was.
                    if (obj.append()) {
                        // The flag is reset so that a later visit to appendHead does not read the
                        // cart again.
                        buff.setValue("shopping", false);
                        // 清空购物车中的数据
                        LocalService svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                        if (!svr2.exec()) {
                            shopBuff.setValue("msg", obj.getMessage());
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                    } else {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                }
            } else {
                if (!obj.append()) {
                    buffSearch.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBC");
                }
            }
            // TBNo_ is read only after a successful append, which is what fills in the document
            // number.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s", tbNo));
        }
    }

    @Override
    public IPage selectProduct() throws TBNotSupportException, WorkingException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBC.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // With no customer code in the owner page's buffer the user is sent back to the document
        // with a note, because prices and stock depend on the customer.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
                buffS.setValue("msg", "客户代码为空，请您重新进入单据进行商品添加");
                return new RedirectPage(this, "TFrmTranBC");
            }
        }

        BatchCache<CusInfoEntity> cuslit = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cuslit.get(cusCode).orElseThrow(() -> new WorkingException("客户代码不允许为空")).getOutUPLevel_();
        // When the user's price control for this customer's price level is set to hide, prices
        // stay hidden in the picker.
        if(new ReportOptions(this).getUpControl(outUPLevel) == TUserUPControl.upHide) {
            //查询当前登录人的权限是否控制单价查看
            gather.setShowPrice(false);
        }

        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"), "TB_", "BC");
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.modify"); TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            if (items.stream().anyMatch(item -> item.isSpare())) {
                //如果还赠品逻辑 的商品
                if ("15202510".equals(this.getUserCode())) {
                    // 收银员帐号勾选赠品时，需有临时优惠权限
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！");
                        return;
                    }
                }
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBC = obj.open(tbNo);
            String cusCode = dsBC.head().getString("CusCode_");
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The document's warehouse must appear in the warehouse list, or nothing is added.
            if (!svr2.dataOut().locate("CWCode_", dsBC.head().getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            StringBuilder msg = new StringBuilder();

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dsBC.head().getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // 读取单据价格的小数位
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BC);
            boolean cusGrade = CusQuotationGrade.isOn(this);
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            // With no common customer set, the customer itself serves as the source of common
            // quotes.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            // All part codes are prepared before the loop so price.of can answer each part from
            // one batch.
            items.forEach(item -> price.prepare(item.getPartCode()));
            final double salesScale = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this,
                    DataRow.of("CusCode_", cusCode)).getHeadOutElseThrow().getDouble("SalesScale_");

            for (var item : items) {

//                1、判断当前商品是否在购物车若存则直接将数量添加进去；
//                2、如存则判断当前方式操作，modifyNum减1添加，不是传递操作数量
                String partCode = item.getPartCode();
                double num = item.getNum();
                //选择已报价单位
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_",
                                dsBC.head().getString("WHCode_"), "TB_", "BC"));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }

                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                // For box sales the entered count is in boxes and becomes base units, e.g. 3 boxes
                // at Rate1_ 12 give Num_ 36.
                if (data.getBoolean("BoxSales_")) { // 如果是箱装销售，那么单位等于箱规单位
                    num = num * rate1;
                }

                boolean spareStatus = item.isSpare();
                //如果当前销售单已存在商品则为数量相加,否则添加该商品信息
                if (dsBC.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    // When the modifyNum request parameter is true the quantity replaces the
                    // line's quantity; otherwise it is added to it.
                    if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                        dsBC.setValue("Num_", num);
                    } else {
                        dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
                    }
                    // 针对成本而言，赠品的金额等于零，因此，单产品点GO添加的时候，需要另外计算
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
                } else {
                    dsBC.append();
                    dsBC.copyRecord(data.current(), "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                            "UPControl_", "InNum_");

                    ProductPrice productPrice = price.of(partCode);

                    if (enableQuoteControl) {
                        // 启用了报价管控
                        double oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num).get();
                        // Under quote control a zero price blocks the part and the loop moves on
                        // to the next item; the collected messages stop the whole save after the
                        // loop, except for corp 171015, which accepts a zero price.
                        if (oriUP == 0 && !"171015".equals(this.getCorpNo())) {
                            msg.append(String.format("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！<br/>",
                                    data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency));
                            continue;
                        }

                        dsBC.setValue("GoodUP_", oriUP);
                        dsBC.setValue("OriUP_", oriUP);
                        // The box price falls back to the unit price times Rate1_, e.g. 2.5 at
                        // Rate1_ 12 gives 30, when no quote exists for Unit1_.
                        dsBC.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orElse(oriUP * dsBC.getDouble("Rate1_")));
                    } else {
                        // 未启用报价管控
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 如果单据中的币别和默认币别不一致，则按单据币别获取商品价格
                            double oriUP = productPrice.orGetCCPrice(currency, num)
                                    .orGetCommonCCPrice(currency, num).get();
                            dsBC.setValue("GoodUP_", oriUP);
                            dsBC.setValue("OriUP_", oriUP);
                            dsBC.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                    .orElse(oriUP * dsBC.getDouble("Rate1_")));
                        } else {

                            // BoxOriUP_ is set before OriUP_ is overwritten below, so its fallback
                            // uses the OriUP_ copied from the product record, not the customer
                            // price.
                            dsBC.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dsBC.getString("Unit1_"))
                                    .orGetCommonCCPrice(num, dsBC.getString("Unit1_"))
                                    .orElse(dsBC.getDouble("OriUP_") * dsBC.getDouble("Rate1_")));

                            //带出商品价目,客户临时特价,建议售价、客户最近设定价格、底价
                            dsBC.setValue("GoodUP_", productPrice.getGoodPrice());
                            // The price falls through in order: customer quote, common customer
                            // quote, last price, base price, then the product record's own OriUP_.
                            dsBC.setValue("OriUP_", productPrice
                                    .orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(dsBC.getDouble("OriUP_")));

                            // A caller-supplied price wins only when customer grading is off and
                            // the price is positive.
                            if (item.getOriup() > 0 && !cusGrade) {
                                // 如果客户没有启用客户等级，则允许在添加商品时指定当前商品的POP单价
                                dsBC.setValue("OriUP_", item.getOriup());
                            }
                        }
                    }

                    // 若不修改 Discount_ 的精度话 改成1 就是1.0000 所以可能会影响一下精度，这里就强制转换
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                        dsBC.setValue("Discount_", 1);
                    } else {
                        dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    }
                    dsBC.setValue("Num_", num);
                    // 针对成本而言，赠品的金额等于零，因此，单产品点GO添加的时候，需要另外计算
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
                    dsBC.setValue("MakeNum_", 0);
                    dsBC.setValue("InNum_", 0);
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // The line number It_ is the record position after append, and deleteBody
                    // finds lines by it.
                    dsBC.setValue("It_", dsBC.recNo());
                    dsBC.setValue("TBNo_", tbNo);
                    dsBC.setValue("PartCode_", partCode);
                    if (cwctrl) {
                        dsBC.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_"));
                    }
                    dsBC.setValue("Final_", false);
                    // The free flag comes from SpareNum_, so a gift with a zero quantity is stored
                    // as a normal line.
                    dsBC.setValue("IsFree_", dsBC.getDouble("SpareNum_") > 0);
                    dsBC.setValue("CurStock_", data.getDouble("Stock_")); // 当前库存
                    // The expected ship date is set to three days after the moment the line is
                    // added, not after the document date.
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3)); // 预计出货日期为预设当前日期加三天
                    dsBC.setValue("SalesScale_", salesScale); // 业务提成比例
                }
                //备注
                if (!Utils.isEmpty(item.getRemark())) {
                    dsBC.setValue("Remark_", item.getRemark());
                }
                // A zero Rate1_ becomes 1 before it is used as a divisor for Num1_.
                if (dsBC.getDouble("Rate1_") == 0) {
                    dsBC.setValue("Rate1_", 1);
                }
                // Num1_ is the quantity in the second unit, e.g. Num_ 36 at Rate1_ 12 gives 3.
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));

                if (dsBC.getBoolean("IsFree_")) {
                    // 赠品时，0成本，等于 0
                    dsBC.setValue("OriAmount_", 0);
                } else {
                    // With the currency-rate menu on, amounts are rounded per the document
                    // currency; without it they keep the raw product.
                    if (isOrderMenu) {
                        dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                        if (salesSlip) {
                            // 当前单据处于"单据启用多单位报价"， 计算出售价单位的金额
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_")));
                        }
                    } else {
                        dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                        if (salesSlip) {
                            // 当前单据处于"单据启用多单位报价"， 计算出售价单位的金额
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_"));
                        }
                    }
                }
            }

            // Any quote-control message blocks saving the whole batch, even items that were added
            // fine.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }

            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
            } else {
                // 添加多单位操作后，需要在此将需要订货数量填入界面上
                if (items.size() == 1
                        && dsBC.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                    jspPage.add("Num", dsBC.getInt("Num_"));
                }
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsBC.size());
                // 刷新出货单头表的添加次数，商品总数
                Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo, dsBC.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBC = obj.open(tbNo);
            String[] its = this.getRequest().getParameterValues("it");
            String deleteIts = null;
            // Without it parameters nothing is deleted, but the document is still saved and a
            // success reply is printed.
            if (its != null) {
                for (String it : its) {
                    if (dsBC.locate("It_", it)) {
                        dsBC.delete();
                        // deleteIts builds ",a,b"; the leading comma is cut off before it is
                        // stored in the header field.
                        deleteIts = (deleteIts == null ? "" : deleteIts) + "," + it;
                    }
                }
            }
            if (deleteIts != null) {
                dsBC.head().setValue("deleteIts", deleteIts.substring(1));
            }
            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
            // The result is true even when the save fails; only the message tells the two apart.
            rm.setResult(true);

            getResponse().getWriter().print(rm);

            // The reply is written straight to the response, so no page is returned.
            return null;
        }
    }

    public IPage selectODToBC() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("从销售订单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:addTBNo()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.getLines().add("从销售订单导入");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectODToBC")) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("setFocusSelect('SearchText_');");
            });

            // 获取出货客户
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code the page cannot look up the customer, so it stops here. The
            // code comes from the per-user buffer, so opening the page directly without that
            // buffer shows this message.
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("客户代码缓存为空，请重新进入此页面添加订单明细");
                return jspPage;
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.selectODToBC").buffer(buff).dataRow(new DataRow()).strict(false);
            // Hidden by default on phones. On other clients the optional search fields are shown,
            // and a separate template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            // 出货客户
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            ReportOptions report = new ReportOptions(this);
            // An unknown customer code raises CusNotFindException instead of carrying on. The
            // customer's price level sets whether prices are hidden further down.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusList.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUPLevel);
            search.addBlock(formStyle.getString("出货客户", "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            buff.setValue("CusName", cusName);

            // 单号起始
            search.addBlock(formStyle.getDate("单号起始", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // For these two company numbers, the start date defaults to the first day of the month
            // four months back. Everyone else defaults to the first day of the current month.
            // Either default can be replaced by submitted or stored values in readAll below.
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                search.dataRow().setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            } else {
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }

            // 单号截止
            search.addBlock(formStyle.getDate("单号截止", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // 收货客户
            search.addBlock(formStyle.getCodeName("收货客户", "RecCode_", DialogConfig.showCusDialog()).placeholder("请点击获取收货客户")).display(display);

            // 单据编号
            search.addBlock(formStyle.getString("单据编号", "tbNo_OD"));

            // 商品类别
            search.addBlock(formStyle.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true)).display(display);

            // 库存状态
            search.addBlock(formStyle.getString("库存状态", "StockStatus_").toMap("0", "全部显示").toMap("1", "库存充足").toMap("2",
                    "库存不足")).display(display);

            search.dataRow().setValue("StockStatus_", "0");

            // 待出数量为0不显示
            search.addBlock(formStyle.getBoolean("待出数量为0不显示", "WaitNum"));
            search.dataRow().setValue("WaitNum", true);

            // 库存数量为0不显示
            search.addBlock(formStyle.getBoolean("库存数量为0不显示", "isStockEqZero"));
            search.dataRow().setValue("isStockEqZero", false);

            // Defaults are set before loadConfig and readAll, so stored settings and submitted
            // values take priority over them.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            String tbNo_OD = search.dataRow().getString("tbNo_OD");
            String dateFrom = search.dataRow().getString("TBDate_From");
            String dateTo = search.dataRow().getString("TBDate_To");
            String recCode = search.dataRow().getString("RecCode_");
            String partClass = search.dataRow().getString("partClass");

            // Both dates are plain strings of the same length, so a mismatch means exactly one of
            // them was cleared. Empty both to drop the date filter; filling only one is rejected
            // here rather than sent as a half-open range.
            if (dateFrom.length() != dateTo.length()) {
                jspPage.setMessage("请输入起始日期或截止日期！");
                return jspPage;
            }

            // 组装查询条件
            DataRow headIn = new DataRow();
            // WaitNum and isStockEqZero are always passed as strings. The other filters are added
            // only when they are non-empty, so empty inputs add no condition.
            headIn.setValue("WaitNum", search.dataRow().getString("WaitNum"));
            headIn.setValue("isStockEqZero", search.dataRow().getString("isStockEqZero"));
            // If one date is present, the earlier length check guarantees the other is too.
            if (!"".equals(dateFrom)) {
                headIn.setValue("TBDate_From", dateFrom);
                headIn.setValue("TBDate_To", dateTo);
            }
            if (!"".equals(tbNo_OD))
                headIn.setValue("TBNo_", tbNo_OD);
            if (!"".equals(cusCode))
                headIn.setValue("CusCode_", cusCode);
            if (!"".equals(recCode))
                headIn.setValue("RecCode_", recCode);
            if (!"".equals(partClass))
                headIn.setValue("partClass", partClass);
            String searchText = search.dataRow().getString("SearchText_");
            if (!"".equals(searchText))
                headIn.setValue("SearchText_", searchText);

            // 查询可导入的销售订单
            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            int stockStatus = search.dataRow().getInt("StockStatus_");
            // The stock filter runs on the returned rows, not in the service. Value 1 keeps rows
            // where the ordered quantity is at most the stock, and 2 keeps rows where it is
            // greater. For example, OrdNum_ 10 against Stock 8 is kept only under 2. Value 0, or
            // an empty result, skips the loop.
            if (!dataOut.eof() && stockStatus > 0) {
                // A removed row is skipped with continue, and fetch moves on from the cursor
                // position that delete leaves. Stepping the cursor inside the loop as well would
                // risk skipping rows.
                while (dataOut.fetch()) {
                    if (stockStatus == 1) {
                        if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                            dataOut.delete();
                            continue;
                        }
                    } else {
                        if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                            dataOut.delete();
                            continue;
                        }
                    }
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value packs five fields joined by backticks, in this order: order
                // number, line number, pending quantity, delivery type and address code. The
                // script that adds selected lines splits on this order, so the order and separator
                // must not change.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"), record.getString("WaitNum"), record.getString("RDCode_"), record.getString("AddressCode_"));
            });
            AbstractField it = new ItField(grid);

            // 计划交期
            DateField col1 = new DateField(grid, "计划交期", "OutDate_");

            TBLinkField col2 = new TBLinkField(grid, "订购单号", "TBNo_");

            StringField col3 = new StringField(grid, "单序", "It_", 3);
            col3.setAlign("center");
            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");

            AbstractField col24 = new StringField(grid, "商品类别", "Class1_", 6);
            col24.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });
            col2.setRole("partClass");
            new DoubleField(grid, "包装量", "Rate1_", 4);
            new DoubleField(grid, "件数", "Num1_", 2);
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField num2;
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            if (avaiStockOption) {
                num2 = new DoubleField(grid, "可用库存", "Stock", 4);
            } else {
                num2 = new DoubleField(grid, "库存量", "Stock", 4);
            }
            DoubleField col7 = new DoubleField(grid, "订单数量", "OrdNum_", 4);
            DoubleField num1 = new DoubleField(grid, "待出数量", "WaitNum", 4);
            num1.setReadonly(false);
            num1.getEditor().setOnUpdate("onGridEdit()");

            AbstractField col16 = new BooleanField(grid, "赠品", "IsFree_", 3);
            AbstractField col9 = new DoubleField(grid, "销售价", "OriUP_", 3);
            AbstractField col10 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // 隐藏价格
            if (upControl == TUserUPControl.upHide) {
                col9.setWidth(0);
                col10.setWidth(0);
            }

            StringField col11 = new StringField(grid.getLine(1), "管理编号", "ManageNo_", 4);
            StringField col21 = new StringField(grid.getLine(1), "客户订单", "CusPurNo_", 4);
            col21.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("CusPurNo_"))) {
                    html.println(record.getString("CusPurNo_") + "-" + record.getInt("CusPurIt_"));
                } else {
                    html.print("");
                }

            });
            StringField col23 = new StringField(grid.getLine(1), "发货类别", "RDName_", 4);
            AbstractField col20;
            // For the same two company numbers, the remark column shows the header remark
            // (HRemark) instead of the line remark (BRemark). The row-visibility check on the
            // desktop branch follows the same split.
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                col20 = new StringField(grid.getLine(1), "备注", "HRemark", 10);
            } else {
                col20 = new StringField(grid.getLine(1), "备注", "BRemark", 10);
            }

            // The second line spans the full width of the master line. Its last cell takes
            // whatever is left after the 4+2+2 spans, worked out from the master field count minus
            // 3. Adding or removing master fields changes that width.
            grid.getLine(1).getCell(0).setColSpan(4);
            grid.getLine(1).getCell(1).setColSpan(2);
            grid.getLine(1).getCell(2).setColSpan(2);
            grid.getLine(1).getCell(3).setColSpan(grid.getMasterLine().getFields().size() - 3);

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // The link toggles the detail row whose id is made from the current record number. For
            // example, record 5 toggles "tr5_1".
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractField col12 = new DoubleField(grid.getExpender(), "已出货量", "OutNum_", 4);
            AbstractField col13 = new DoubleField(grid.getExpender(), "可出数量", "Num_", 4);
            AbstractField col14 = new StringField(grid.getExpender(), "商品编号", "PartCode_", 4);
            AbstractField col15 = new DateField(grid.getExpender(), "订购日期", "TBDate_");
            AbstractField col17 = new DoubleField(grid.getExpender(), "赠品数量", "OrdSpareNum_", 4);
            AbstractField col18 = new DoubleField(grid.getExpender(), "标准价", "GoodUP_", 4);
            AbstractField col19 = new DoubleField(grid.getExpender(), "折数", "Discount_", 4);
            if ("214001".equals(this.getCorpNo())) {
                AbstractField extractionRatio = new DoubleField(grid.getExpender(), "提成比例", "SalesScale_", 3);
            }
            ExpendField expender2 = new ExpendField(grid, "操作", "expend", 3);
            expender2.setShortName("");
            // Phones get a plain text input for the pending quantity. Its data attribute carries
            // the order number and line number as JSON, so the script can match the edit to the
            // right row. The fixed line layout below replaces the desktop columns.
            if (this.getClient().isPhone()) {
                num1.createText((record, html) -> {
                    String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("TBNo_", record.getString("TBNo_"));
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getString(num1.getField()), new Gson().toJson(map));
                });

                grid.addLine().addItem(it, select, col4, expender2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col1, num2).setTable(true);
                grid.addLine().addItem(col7, num1).setTable(true);
                grid.addLine().addItem(col19, col9).setTable(true);
                grid.addLine().addItem(col10, col5).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col15, col18).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col16, col17).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col14).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col20).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col23).setTable(true).setExpender(expender2);
            } else {
                // 根据是否有备注信息判断显示对应的行
                grid.setBeforeOutput(line -> {
                    String hRemark = line.dataSet().getString("HRemark");
                    String bRemark = line.dataSet().getString("BRemark");
                    if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) { // 仅判断表头备注
                        line.setVisible(!"".equals(hRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    } else {
                        line.setVisible(!"".equals(bRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    }
                });

                // Users can rearrange desktop columns, with the stored layout loaded from Mongo
                // under this page key. The setup link below opens the editor for that layout.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                List<AbstractField> list = new ArrayList<>();
                list.add(col12);
                list.add(col24);
                gcm.loadFromMongo("TFrmTranBC.selectODToBC", list, true);

                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName("表格自定义").setSite("TFrmTranBC.setSelectODToBCCustomGrid");

            }
        }
        return jspPage;
    }

    /**
     * All print settings are written to the shared FrmSendPrint buffer before redirecting, and
     * that page reads them back. The buffer is closed when the try block ends, which happens
     * before the redirect page is returned.
     */
    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tbNos = this.getRequest().getParameter("tbNos");
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNos);
            buff.setValue("printClassName", "TRptTranBC");
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", "TFrmTranBC");
            buff.setValue("type", "");

            // The service's id and export key go into the params JSON, so the print page can fetch
            // the merged data for the given order numbers.
            ServiceSign svr = TradeServices.TAppTranBC.searchMergePrintData;
            svr.dataIn().head().setValue("tbNos", tbNos);
            svr.setSession(this.getSession());

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", svr.id());
            params.put("exportKey", svr.getExportKey());
            params.put("TRptTranBC", "TranBC");
            params.put("type", "TranBC");
            params.put("tbno", tbNos);
            params.put("className", "TExportTranBC");

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 将所选销售订单明细加入当前销售单中
    public void ODAppendBody() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {

            // 读取销售订单记录
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), "TFrmTranBC.selectODToBC"); // 读取销售单记录
                    MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                            "TFrmTranBC.modify")) {

                String ordNo = jspPage.getValue(buff, "tbNo_OD");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String dateFrom = jspPage.getValue(buff, "TBDate_From");
                String dateTo = jspPage.getValue(buff, "TBDate_To");
                String partCode = jspPage.getValue(buff, "partCode");
                String searchText = jspPage.getValue(buff, "SearchText_");

                String[] products = getRequest().getParameterValues("products");
                StringBuilder msg = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();
                StringBuilder cusAddressMsg = new StringBuilder();

                if (products == null || products.length == 0) {
                    map.put("msg", "请选择销售订单记录，再执行加入操作");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataRow headIn = new DataRow();
                if (!"".equals(dateFrom)) {
                    headIn.setValue("TBDate_From", dateFrom.toString());
                    headIn.setValue("TBDate_To", dateTo.toString());
                }
                if (!"".equals(ordNo)) {
                    headIn.setValue("TBNo_", ordNo);
                }
                if (!"".equals(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                if (!"".equals(partCode)) {
                    headIn.setValue("PartCode_", partCode);
                }
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataSet dsOD = svr.dataOut();
                // 读取当前销售单资料
                DataSet dsBC = obj.open(jspPage.getValue(buffBC, "tbNo"));
                String bcCusCode = dsBC.head().getString("CusCode_");
                String currency = dsBC.head().getString("Currency_");
                String bcAddress = dsBC.head().getString("Address_");
                boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

                if (!cusCode.equals(bcCusCode)) {
                    map.put("msg", "销售订单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 读取客户收货地址
                DataSet cusAddress = new DataSet();
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", this.getCorpNo());
                mongo.add("and cusCode_='%s'", Utils.safeString(cusCode));
                mongo.open();
                if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                    cusAddress.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                for (String item : products) {
                    // Each product token is backtick-separated as tbNo`it`num, optionally followed
                    // by a fourth or fifth field. At least three fields are required, or indexing
                    // throws. The RD code is read only when exactly four fields are present, and
                    // the address code only when exactly five are, so a five-field token yields an
                    // empty RD code.
                    String[] items = item.split("`");
                    String tbNo = items[0];
                    String it = items[1];
                    double num = Utils.strToDoubleDef(items[2], 0);
                    String rdCode = items.length == 4 ? items[3] : "";
                    String addressCode = items.length == 5 ? items[4] : "";

                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format("销售订单%s单序%s不存在。<br/>", tbNo, it));
                        continue;
                    }

                    // A line counts as a duplicate when part code, free flag (derived from
                    // SpareNum_ > 0), order number and SP number all match an existing sales slip
                    // line. Duplicates are reported and skipped rather than appended.
                    if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                            dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"), dsOD.getString("SPNo_"))) {
                        String descSpec = dsOD.getString("Desc_");
                        if (!"".equals(dsOD.getString("Spec_"))) {
                            descSpec += "," + dsOD.getString("Spec_");
                        }
                        msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                        continue;
                    }

                    // When the currency-rate menu is enabled, only order lines in the slip's own
                    // currency are imported. Without that menu, currency is not compared at all.
                    if (!(isOrdermenu && !currency.equals(dsOD.getString("Currency_")))) {
                        if (dsOD.locate("TBNo_;It_", tbNo, it)) {
                            String manageNo = dsOD.getString("ManageNo_");
                            if (manageNo.startsWith("OW")
                                    && ObvoroCommon.checkCwCodeRepair(this, dsOD.getString("WHCode_"))) {
                                msg2.append(String.format("【%s-%s】由云仓销售订单抛转，不允许导入销售单！", dsOD.getString("TBNo_"),
                                        dsOD.getString("It_")));
                                continue;
                            }
                        }
                        // A mismatch is only recorded here, and the line is still appended.
                        // Because cusAddressMsg then becomes non-empty, the later header copy is
                        // skipped and the response returns before modify(), so nothing is saved.
                        if (!Utils.isEmpty(bcAddress) && !Utils.isEmpty(addressCode)
                                && cusAddress.locate("code_", addressCode)) {
                            if (!cusAddress.getString("address_").equals(bcAddress)) {
                                cusAddressMsg.append(String.format(
                                        "【%s-%s】销售单地址：【%s】；销售订单地址：【%s】，不允许导入销售单！", dsOD.getString("TBNo_"),
                                        dsOD.getString("It_"), bcAddress, cusAddress.getString("address_")));
                            }
                        }

                        dsBC.append();
                        dsBC.copyRecord(dsOD.current(), new String[] { "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_",
                                "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_",
                                "OriAmount_" });
                        if (!"164003".equals(this.getCorpNo()) && !"214015".equals(this.getCorpNo())) {
                            dsBC.setValue("Remark_", dsOD.getString("BRemark"));
                        }
                        if ("184021".equals(this.getCorpNo())) {
                            dsBC.setValue("Remark_", dsOD.getString("HRemark"));
                        }
                        dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_"));
                        // The discount is the original price over the standard price, formatted to
                        // at most two decimals; for example, 8 / 10 gives 0.8. If either price is
                        // zero, it falls back to 1 so the division never runs on zero.
                        if (dsBC.getDouble("OriUP_") != 0 && dsBC.getDouble("GoodUP_") != 0) {
                            dsBC.setValue("Discount_",
                                    Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                        } else {
                            dsBC.setValue("Discount_", 1);
                        }
                        // The requested quantity is capped at the order's outstanding WaitNum. A
                        // num of 0 (including an unparsable value) means take the full WaitNum;
                        // for example, a request of 50 against a WaitNum of 30 gives 30.
                        if (num != 0 && num >= dsOD.getDouble("WaitNum")) {
                            dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                        } else {
                            dsBC.setValue("Num_", num);
                        }

                        dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                        dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                        dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                        dsBC.setValue("RDCode_", rdCode);
                        dsBC.setValue("MakeNum_", 0);
                        dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                        // After append() the record number is the new line's position, and it is
                        // used as the line sequence.
                        dsBC.setValue("It_", dsBC.recNo());
                        // This reads tbNo from the order-selection buffer, not from buffBC.
                        dsBC.setValue("TBNo_", buff.getString("tbNo"));
                        dsBC.setValue("Final_", false);
                        if (dsOD.getBoolean("IsFree_")) {
                            dsBC.setValue("IsFree_", true);
                            dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                        } else {
                            dsBC.setValue("IsFree_", false);
                        }

                        dsBC.setValue("CurStock_", dsOD.getDouble("Stock"));
                        dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));

                        // Rate1_ is forced to be non-zero so that the Num1_ division below cannot
                        // divide by zero; for example, Num_ 24 with Rate1_ 12 gives Num1_ 2.
                        if (dsBC.getDouble("Rate1_") == 0) {
                            dsBC.setValue("Rate1_", 1);
                        }
                        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                        dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                        // Free (spare) lines carry no amount.
                        if (dsOD.getDouble("SpareNum_") > 0) {
                            dsBC.setValue("OriAmount_", 0);
                            dsBC.setValue("BoxOriAmount_", 0);
                        } else {
                            // For this corporation, OriAmount_ is left as copied from the order
                            // when the requested quantity equals the full ordered quantity, and is
                            // recomputed otherwise. For every other corporation it is always
                            // recomputed.
                            boolean isCorpNo = !("224023".equals(this.getCorpNo()) && dsOD.getDouble("OrdNum_") == num);
                            if (isOrdermenu) {
                                if (isCorpNo) {
                                    // With the currency-rate menu on, amounts are rounded by the
                                    // slip currency's rules. Otherwise OriAmount_ is rounded to
                                    // two decimals and BoxOriAmount_ is left unrounded.
                                    dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                            dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                            dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                                }
                            } else {
                                if (isCorpNo) {
                                    dsBC.setValue("OriAmount_", Utils.roundTo(
                                            dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_",
                                            dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                                }
                            }
                        }

                        // When no order number was given as a filter, the first successfully
                        // appended line supplies the order whose header fields are copied below.
                        if ("".equals(ordNo)) {
                            ordNo = dsOD.getString("TBNo_");
                        }
                    } else {
                        msg2.append(String.format("销售订单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！<br/>", tbNo, it));
                    }
                }

                // Header fields are copied only when every address check passed. The copy happens
                // before the msg and msg2 checks, but those still stop the save.
                if (!"".equals(ordNo) && Utils.isEmpty(cusAddressMsg.toString())) {
                    ServiceSign svr2 = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", ordNo));
                    if (svr2.isFail()) {
                        map.put("msg", svr2.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    DataSet ds = svr2.dataOut();
                    if (!"164003".equals(this.getCorpNo()) && !"214015".equals(this.getCorpNo())) {
                        dsBC.head().copyValues(ds.head(), new String[] { "Logistics_", "FastMail_", });
                        // The area, address, phone and contact fields are taken from the order
                        // only when the order header has no Address_ value.
                        if (!ds.head().hasValue("Address_"))
                            dsBC.head()
                                    .copyValues(ds.head(),
                                            new String[] { "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_",
                                                    "Tel_", "Contact_", });
                    }
                    if ("204017".equals(this.getCorpNo())) {
                        dsBC.head().setValue("ManageNo_", ds.head().getString("ManageNo_"));
                    }
                    if ("174012".equals(this.getCorpNo())) {
                        dsBC.head().setValue("ManageNo_", ordNo);
                    }
                }

                // Errors are reported in a fixed priority: currency and cloud-warehouse blocks
                // first, then missing or duplicate lines, then address mismatches. Any of them
                // aborts the whole batch before modify(), so a partial selection is never saved.
                if (!"".equals(msg2.toString())) {
                    map.put("msg", msg2.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!"".equals(cusAddressMsg.toString())) {
                    map.put("msg", cusAddressMsg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The line count is returned on failure as well, so the client can show the
                // current size.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                String tbNo_BC = dsBC.head().getString("TBNo_");
                // The saved slip number is stored back into the modify buffer so that the edit
                // page stays on this slip.
                buffBC.setValue("tbNo", tbNo_BC);
                Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());

                map.put("msg", "添加成功!");
                map.put("num", dsBC.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    // 根据销售订单生成销售单
    public IPage appendODToBC() throws CusNotFindException {
        String ordNo, tbNo_OD;
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader Header = jspPage.getHeader();
        Header.addLeftMenu("TFrmTranOD", "销售订单");
        Header.addLeftMenu("TFrmTranOD.modify", "查看销售订单");
        Header.setPageTitle("生成销售单");

        UIFooter Footer = jspPage.getFooter();
        Footer.setCheckAllTargetId("chkPartCode");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 填写表单的说明文件
        {
            {
                UISheetHelp sheet = new UISheetHelp(toolbar);
                sheet.getLines().add("销售订单生成销售单");
            }
        }


        // Both the buffer and the order record are closed when the block ends, so they must not be
        // used after it; the page itself is returned afterwards.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendODToBC");
             TFrmTranODRecord objOD = new TFrmTranODRecord(this)) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> html.print("page_main();"));

            ordNo = jspPage.getValue(buff, "ordNo");
            // The order number is placed inside a single-quoted JS string within an href, so it is
            // passed through toJsLiteral first instead of being inserted raw.
            Footer.addButton("生成销售单", String.format("javascript:addTBNo('%s')", toJsLiteral(ordNo)));

            // 查询销售订单数据
            DataSet dsOD = objOD.open(ordNo);
            String cusCode = dsOD.head().getString("CusCode_");
            // The customer code is saved to the buffer so later requests in this form can read it
            // without reopening the order.
            buff.setValue("cusCode", cusCode);

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.appendODToBC")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_appendODToBC_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString("库存状态", "StockStatus_")
                    .toMap("0", "全部显示")
                    .toMap("1", "库存充足")
                    .toMap("2", "库存不足")));
            search.dataRow().setValue("StockStatus_", "0");
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            ReportOptions report = new ReportOptions(this);
            // A customer missing from the cache throws CusNotFindException instead of rendering
            // with no price-control level; the short name above falls back to the code itself.
            CusInfoEntity.OutUPLevelEnum upControl = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            TUserUPControl upControlEnum = report.getUpControl(upControl);
            search.addBlock(formStyle.getString("出货客户", "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            buff.setValue("CusName", cusName);
            search.addBlock(formStyle.getString("单据编号", "tbNo_OD").readonly(true));
            search.dataRow().setValue("tbNo_OD", ordNo);
            search.buffer().setValue("tbNo_OD", ordNo);

            // 此处需调用，以取得条件输入值
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 根据条件查询数据
            tbNo_OD = search.dataRow().getString("tbNo_OD");
            DataRow headIn = new DataRow();
            // Empty order number or customer code is left out of the query head so the service
            // does not filter on a blank value.
            if (!"".equals(tbNo_OD)) {
                headIn.setValue("TBNo_", tbNo_OD);
            }
            if (!"".equals(cusCode)) {
                headIn.setValue("CusCode_", cusCode);
            }
            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            // A failed service call only shows its message; the page still renders a grid from
            // whatever dataOut holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 生成动态表格
            {
                // 根据库存状态过滤
                int stockStatus = search.dataRow().getInt("StockStatus_");
                // The eof check avoids entering the filter on an empty result, and status 0
                // ("全部显示") skips filtering entirely.
                if (!dataOut.eof() && stockStatus > 0) {
                    // Rows are deleted while iterating; this relies on DataSet.delete keeping
                    // fetch positioned so the next row is not skipped. Status 1 keeps rows where
                    // ordered quantity is at most stock, status 2 keeps rows where it exceeds
                    // stock; 0 keeps everything.
                    while (dataOut.fetch()) {
                        if (stockStatus == 1) { //库存充足
                            if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                                dataOut.delete();
                            }
                        } else { //库存不足
                            if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                                dataOut.delete();
                            }
                        }
                    }
                }

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The page size of 1000 keeps an order's lines on one page, so the footer's
                // select-all checkbox covers all of them.
                grid.getPages().setPageSize(1000);
                // 加入选择栏
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // The checkbox value packs order number, item number and pending quantity joined
                // by backticks; the page script that builds the sales document splits on that
                // character, so none of the three fields may contain a backtick.
                select.createText(((dataSet, output) -> output.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        dataSet.getString("TBNo_"),
                        dataSet.getString("It_"),
                        dataSet.getString("WaitNum"))));
                AbstractField it = new ItField(grid);
                DateField col1 = new DateField(grid, "计划交期", "OutDate_");
                // 订购单号
                TBLinkField col2 = new TBLinkField(grid, "订购单号", "TBNo_");
                // 项次
                StringField col3 = new StringField(grid, "单序", "It_", 3);
                col3.setAlign("center");
                // 名称规格
                AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                // 包装量
                new DoubleField(grid, "包装量", "Rate1_", 4);
                new DoubleField(grid, "件数", "Num1_", 2);
                // 单位
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                //有勾选可用库存参数展示可用库存，否则展示库存量
                boolean avaiStockOption = AvailableStockOption.isOn(this);
                AbstractField col6;
                if (avaiStockOption) {
                    col6 = new DoubleField(grid, "可用库存", "Stock", 4);
                } else {
                    col6 = new DoubleField(grid, "库存量", "Stock", 4);
                }
                DoubleField col7 = new DoubleField(grid, "订单数量", "OrdNum_", 4);
                DoubleField col8 = new DoubleField(grid, "待出数量", "WaitNum", 4);
                col8.setReadonly(false);
                col8.getEditor().setOnUpdate("onGridEdit()");
                AbstractField col16 = new BooleanField(grid, "赠品", "IsFree_", 3);
                AbstractField col9 = new DoubleField(grid, "销售价", "OriUP_", 3);
                AbstractField col10 = new DoubleField(grid, "金额", "OriAmount_", 3);
                // Under the hide level the price and amount columns stay in the grid with zero
                // width, so the data is still in the rows but not shown.
                if (upControlEnum == TUserUPControl.upHide) {
                    col9.setWidth(0);
                    col10.setWidth(0);
                }
                //备注行
                new StringField(grid.getLine(1), "", "blank");
                StringField col11 = new StringField(grid.getLine(1), "管理编号", "ManageNo_", 4);
                AbstractField col20 = new StringField(grid.getLine(1), "备注", "BRemark", 10);
                // The blank first cell spans three columns so the management number lines up under
                // the product description column.
                grid.getLine(1).getCell(1).setColSpan(3);
                // The remark cell spans every master-line column except the two taken by the blank
                // cell, so this must run after all master-line fields are added; adding a column
                // later would leave the remark line too short.
                grid.getLine(1).getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 2);
                OperaField opera2 = new OperaField(grid);
                {
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue("备注");
                    opera2.setName("备注");
                    opera2.setShortName("");
                    // The link toggles the remark line whose id is built from the record number
                    // plus "_1", matching the second grid line (getLine(1)).
                    opera2.createUrl(((dataSet, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataSet.dataSet().recNo()))));
                }
                // 扩展
                // 已出货量
                AbstractField col12 = new DoubleField(grid.getExpender(), "已出货量", "OutNum_", 4);
                // 可出数量
                AbstractField col13 = new DoubleField(grid.getExpender(), "可出数量", "Num_", 4);
                // 商品编号
                AbstractField col14 = new StringField(grid.getExpender(), "商品编号", "PartCode_", 4);
                // 订购日期
                AbstractField col15 = new DateField(grid.getExpender(), "订购日期", "TBDate_");
                // 赠品数量
                AbstractField col17 = new DoubleField(grid.getExpender(), "赠品数量", "OrdSpareNum_", 4);
                // 标准价
                AbstractField col18 = new DoubleField(grid.getExpender(), "标准价", "GoodUP_", 4);
                // 折数
                AbstractField col19 = new DoubleField(grid.getExpender(), "折数", "Discount_", 4);
                //提成比例
                if ("214001".equals(getCorpNo())) {
                    new DoubleField(grid.getExpender(), "提成比例", "SalesScale_", 3);
                }
                ExpendField expender2 = new ExpendField(grid, "操作", "expend", 3);
                expender2.setShortName("");
                // On phones the grid is rebuilt as stacked two-column lines, with the expander
                // hiding the less-used ones; the pending quantity becomes a text input carrying
                // order number and item number as JSON so the phone script can identify the row.
                if (getClient().isPhone()) {
                    col8.createText((dataSet, output) -> {
                        String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("TBNo_", dataSet.getString("TBNo_"));
                        map.put("It_", dataSet.getString("It_"));
                        output.println(input, dataSet.getString(col8.getField()), new Gson().toJson(map));
                    });
                    grid.addLine().addItem(it, select, col4, expender2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col1, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col19, col9).setTable(true);
                    grid.addLine().addItem(col10, col5).setTable(true);
                    grid.addLine().addItem(col11).setTable(true);
                    grid.addLine().addItem(col15, col18).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col12, col13).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col16, col17).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col14).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col20).setTable(true).setExpender(expender2);
                } else {
                    //备注或管理编号不为空时才显示备注行
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("BRemark")) || !"".equals(line.dataSet().getString("ManageNo_")));
                    });
                }
            }
        } // MemoryBuffer
        return jspPage;
    }

    private static String toJsLiteral(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * 按销售订单加入销售单明细，结果以JSON输出
     *
     * @return null
     * @throws IOException               异常
     * @throws WorkingException          异常
     * @throws DataValidateException
     */
    public IPage appendBodyByOD() throws IOException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendODToBC")) {
            try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String ordNo = jspPage.getValue(buff, "ordNo");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String[] products = getRequest().getParameterValues("products");
                if (products == null || products.length == 0) {
                    map.put("msg", "请选择销售订单记录，再执行加入操作");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                StringBuilder msg = new StringBuilder();
                DataRow headIn = new DataRow();
                if (!"".equals(ordNo)) {
                    headIn.setValue("TBNo_", ordNo);
                }
                if (!"".equals(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                // 查询销售订单明细
                var svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                DataSet dsOD = svr.dataOut();
                DataSet dsBC = obj.dataSet;
                String currency = dsOD.getString("Currency_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                double tAmount = 0.0;
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);//是否启用整件报价
                for (String item : products) {// products格式: 单号`序号`数量
                    // Each product entry is split on backticks as order number, line number and
                    // quantity; the order and line numbers are read here, so an entry with fewer
                    // than two parts throws before any check is made.
                    String tbNo = item.split("`")[0]; // 订单号
                    String it = item.split("`")[1]; // 序号
                    if (item.split("`").length >= 1) {
                        // The third part is parsed with a default of 0, so a missing or
                        // non-numeric quantity becomes 0, and the quantity rule below then takes
                        // the order's whole waiting quantity.
                        double num = Utils.strToDoubleDef(item.split("`")[2], 0.0); // 数量
                        // The order line must be present in the search result for the given order
                        // and customer; a missing line only adds a message and the loop continues
                        // with the next entry.
                        if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                            msg.append(String.format("销售订单%s单序%s不存在。<br/>", tbNo, it));
                        } else {
                            // 判断该商品是否已加入
                            if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                                    dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"),
                                    dsOD.getString("SPNo_")) ) {
                                String descSpec = dsOD.getString("Desc_");
                                if (!"".equals(dsOD.getString("Spec_")))
                                    descSpec += "," + dsOD.getString("Spec_");
                                msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                            } else {
                                // 加入明细
                                dsBC.append();
                                // The order row is copied first, and the fields set after it
                                // (quantity, amount, remark and the rest) overwrite the copied
                                // values, so this call must stay ahead of them.
                                dsBC.copyRecord(dsOD.current(),
                                        new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                                                "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_",
                                                "OriAmount_"});

                                // 销售单备注默认带上订单的备注（个别帐套除外）
                                if (!"164003".equals(getCorpNo())
                                        && !"214015".equals(getCorpNo()))
                                    dsBC.setValue("Remark_", dsOD.getString("BRemark"));
                                dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_")); // 提成比例
                                // 按单价计算折扣率
                                if (dsBC.getDouble("OriUP_") != 0 && dsBC.getDouble("GoodUP_") != 0)
                                    dsBC.setValue("Discount_",
                                            Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                                else
                                    dsBC.setValue("Discount_", 1);
                                // A requested quantity of 0, or one at or above the order's
                                // waiting quantity, is capped to WaitNum; for example, with
                                // WaitNum 8, a request of 10 or of 0 gives 8 and a request of 5
                                // gives 5.
                                if (num != 0 && num >= dsOD.getDouble("WaitNum"))
                                    dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                                else
                                    dsBC.setValue("Num_", num);
                                dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                                dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                                dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                                dsBC.setValue("MakeNum_", 0);   // 默认备货数量为0
                                dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                                // The line number is the record's position in the detail set, and
                                // the detail belongs to the sale slip number held in the user's
                                // form buffer rather than to the order number.
                                dsBC.setValue("It_", dsBC.recNo());
                                dsBC.setValue("TBNo_", buff.getString("tbNo"));
                                dsBC.setValue("Final_", false);
                                // A free line carries its whole quantity as spare quantity, so
                                // SpareNum_ always equals Num_ on free lines.
                                if (dsOD.getBoolean("IsFree_")) {
                                    dsBC.setValue("IsFree_", true);
                                    dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                                } else {
                                    dsBC.setValue("IsFree_", false);
                                }
                                dsBC.setValue("CurStock_", dsOD.getDouble("Stock")); // 当前库存
                                dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3)); // 默认3天到货
                                // A zero unit rate is replaced by 1 before the division below; for
                                // example, Num_ 24 with Rate1_ 12 gives Num1_ 2, and with Rate1_ 0
                                // it gives 24.
                                if (dsBC.getDouble("Rate1_") == 0)
                                    dsBC.setValue("Rate1_", 1);
                                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                                dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                                // Lines with a spare quantity on the order get zero amounts, so
                                // they add nothing to tAmount.
                                if (dsOD.getDouble("SpareNum_") > 0) {
                                    dsBC.setValue("OriAmount_", 0); // 赠品本币金额为零
                                    //整件金额处理
                                    dsBC.setValue("BoxOriAmount_", 0);
                                }else {
                                    // 特殊处理：个别帐套数量未改变时，金额不重新计算
                                    boolean isCorpNo = !"224023".equals(getCorpNo()) || dsOD.getDouble("OrdNum_") != num;//订单数量
                                    // With the currency-rate menu, amounts are rounded by the
                                    // currency's rule; without it, OriAmount_ is rounded to two
                                    // decimals and BoxOriAmount_ is not rounded.
                                    if (isOrderMenu) {
                                        if (isCorpNo) // 重新计算本币金额
                                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                        if (salesSlip) {//启用整件报价
                                            //整件金额处理
                                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this ,currency,dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                                        }
                                    } else {
                                        if (isCorpNo) // 重新计算本币金额
                                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                                        if (salesSlip) {//启用整件报价
                                            //整件金额处理
                                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                                        }
                                    }
                                }
                                // tAmount sums only the lines added in this call, and the corp
                                // 212017 remark below reports it as the amount of this shipment.
                                tAmount += dsBC.getDouble("OriAmount_");
                            }
                        }
                    }
                }
                // 加主表数据
                String tbNo_OD = dsOD.getString("TBNo_");
                // An empty order number means no order row was reached, and the head fields are
                // then left as they are.
                if (!"".equals(tbNo_OD)) {
                    // 读取销售订单的主表内容
                    var svr2 = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", tbNo_OD));
                    if (svr2.isFail()) {
                        map.put("msg", svr2.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return null;
                    }
                    DataSet ds = svr2.dataOut();
                    // 复制销售订单的主表内容
                    dsBC.head().copyValues(ds.head(), new String[]{"SalesCode_", "PayType_", "RecCode_", "FreightWay_",
                            "WHCode_", "Logistics_", "FastMail_", "RecName_", "FastName_", "Remark_", "ManageNo_",
                            "SalesName_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_", "Tel_",
                            "Contact_", "TaxRate_", "RDCode_"});

                    if (!"181013".equals(getCorpNo()) && !"201002".equals(getCorpNo())) {
                        dsBC.head().copyValues(ds.head(),
                                new String[]{"CashAmount_", "BankName_", "BankAmount_", "FastCorpNo_", "FastAmount_"});
                    }
                    // 个别帐套将订单的支付信息写入备注
                    if (("181013".equals(getCorpNo()) || "201002".equals(getCorpNo())) && ds.head().getInt("Process_") == 0) {
                        String remark = dsBC.head().getString("Remark_");
                        if (ds.head().getDouble("CashAmount_") != 0)
                            remark += String.format("，现金付款 %s 元", ds.head().getDouble("CashAmount_"));
                        if (ds.head().getDouble("BankAmount_") != 0)
                            remark += String.format("，%s 支付 %s 元", ds.head().getString("BankName_"), ds.head().getDouble("BankAmount_"));
                        if (ds.head().getDouble("FastAmount_") != 0) {
                            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                            // The collecting customer is shown by short name when it is found,
                            // otherwise by its raw code.
                            remark += String.format("，%s 代收 %s 元", cl.getOrDefault(CusInfoEntity::getShortName_, ds.head().getString("FastCorpNo_")), ds.head().getDouble("FastAmount_"));
                        }
                        dsBC.head().setValue("Remark_", remark);
                    }
                    // 个别帐套在备注中显示余款与优惠券信息
                    if ("212017".equals(getCorpNo())) {
                        String remark = dsBC.head().getString("Remark_");
                        StringBuilder str = new StringBuilder();
                        double endAmount = ds.head().getDouble("EndAmount_");
                        double couponAmount = ds.head().getDouble("CouponAmount_");
                        double useAmount = ds.head().getDouble("UseCoupon_");
                        str.append("前期余款：").append(endAmount).append("，");
                        // The earlier coupon balance is shown as the remaining coupon amount plus
                        // the coupon already used.
                        str.append("前期优惠券：").append(couponAmount + useAmount).append("，");
                        str.append("减此次发货：").append(tAmount).append("，");
                        // The remaining balance is the earlier balance minus this shipment's
                        // total; for example, 1000 minus 300 gives 700.
                        str.append("剩余货款：").append(endAmount - tAmount).append("，");
                        str.append("剩余优惠券：").append(couponAmount);
                        dsBC.head().setValue("Remark_", remark + "；" + str.toString());
                    }
                    // 其它内容
                    dsBC.head().setValue("ID_", Utils.newGuid());
                    dsBC.head().setValue("CusCode_", cusCode);
                    dsBC.head().setValue("TB_", TBType.BC.name());
                    dsBC.head().setValue("TBDate_", new FastDate());
                    dsBC.head().setValue("Status_", 0);
                    dsBC.head().setValue("DeptCode_", "10050008");
                    dsBC.head().setValue("DeptName_", "10050008");
                    dsBC.head().setValue("TOriAmount_", 0);
                    // 币别从订单取
                    if (isOrderMenu) {
                        dsBC.head().setValue("Currency_", ds.head().getString("Currency_"));
                    } else {
                        dsBC.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
                    }
                    // The exchange rate is the newest rate of the chosen currency, or 1.0 when the
                    // currency is not found.
                    dsBC.head().setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, dsBC.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getNewRate_)
                            .orElse(1.0d));
                    dsBC.head().setValue("Tax_", 0);
                    dsBC.head().setValue("CorpNo_", getCorpNo());
                    dsBC.head().setValue("Final_", false);
                    // 个别帐套将原订单号填入管理单号
                    if ("174012".equals(getCorpNo()))
                        dsBC.head().setValue("ManageNo_", tbNo_OD);
                }
                // A failed save returns its message together with the current detail count, so the
                // page can still refresh its line count.
                if (!obj.append()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                // The slip number is stored for the modify page before the messages are checked,
                // so a partly added slip can still be opened.
                String tbNo_BC = dsBC.head().getString("TBNo_");
                buffBC.setValue("tbNo", tbNo_BC);
                // 有提示信息时直接返回
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                map.put("msg", "添加成功!");
                buffBC.setValue("msg", "销售订单成功转成销售单");
                // The shopping record is written with the current slip number and its line count.
                Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());

                // 更新菜单
                map.put("msg", "添加成功 <script>callForm('TFrmTranBC.modify');</script>");
                map.put("num", dsBC.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
        return null;
    }

    // 添加临时优惠
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("临时优惠");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("此项用于整体优惠，常用于去除零头。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // Without the coupon-input option, the user is sent back to the modify page with a
            // message, and no slip is read.
            if(!AllowBCCouponInput.isOn(this)){
                buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBC.tempPreferential");
            search.setId("append");

            String tbNo = jspPage.getValue(buff, "tbNo");
            // Stops with an error when the modify buffer holds no slip number.
            DataValidateException.stopRun("单据编号未找到，请确认是否存在！", "".equals(tbNo));

            // 读取销售单
            var svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dsBC = svr.dataOut();
            DataRow record = svr.dataOut().head();
            search.setRecord(record);

            // 查询优惠卷的货号是否存在
            var svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            new DoubleField(search, "当前金额", "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, "优惠减扣", "preferentialAmount");
            StringField fdSubject = new StringField(search, "优惠原因", "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));

            String subject = fdSubject.getString();

            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0D);
            // The first display, which has no opera parameter, only shows the form; validation and
            // saving happen only on submit.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;
            // Any non-zero amount is accepted; a negative entry turns the line below into an
            // addition rather than a reduction.
            if (amount == 0) {
                jspPage.setMessage("请输入正确的金额！");
                return jspPage;
            }
            if ("".equals(subject)) {
                jspPage.setMessage("请填写优惠原因！");
                return jspPage;
            }

            // 登记优惠原因
            var svr3 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr3.isFail()) {
                return jspPage.setMessage(svr3.message());
            }
            String cwCode = getRequest().getParameter("localWHStock");
            if (cwCode == null || "".equals(cwCode)) {
                // The default warehouse is only a fallback; when it is empty too, the line takes
                // the slip head's warehouse.
                cwCode = DefaultCWCode.getString(this);
            }

            // 开始填充明细内容
            dsBC.append();
            dsBC.setValue("Desc_", "减：优惠金额");
            dsBC.setValue("Spec_", "");
            // The discount is stored as a single line with quantity 1 and a negated price, so the
            // line amount equals minus the entered amount.
            dsBC.setValue("GoodUP_", -amount);
            dsBC.setValue("OriUP_", -amount);
            dsBC.setValue("Discount_", 1);
            dsBC.setValue("Unit_", "元");
            dsBC.setValue("SpareNum_", 0);
            dsBC.setValue("Num_", 1);
            // UPControl_ -3 marks this line as a temporary price reduction.
            dsBC.setValue("UPControl_", -3); // 负三表示临时减免金额
            dsBC.setValue("Remark_", subject);
            dsBC.setValue("MakeNum_", 0);
            dsBC.setValue("InNum_", 0);
            dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
            dsBC.setValue("It_", dsBC.recNo());
            dsBC.setValue("TBNo_", buff.getString("tbNo"));
            dsBC.setValue("PartCode_", "{03}");
            dsBC.setValue("CWCode_",
                    cwCode != null && !"".equals(cwCode) ? cwCode : dsBC.head().getString("WHCode_"));
            dsBC.setValue("Final_", false);
            dsBC.setValue("IsFree_", false);
            dsBC.setValue("CurStock_", 0);
            dsBC.setValue("OriAmount_", -amount);
            dsBC.setValue("Rate1_", 1);
            dsBC.setValue("Num1_", 1);

            // The head amount is summed again over all lines, including the new negative one; for
            // example, lines of 500 and 20 with a 20 discount give 500.
            SumRecord sum = new SumRecord(dsBC);
            sum.addField("OriAmount_").run();
            dsBC.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
            var svr4 = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr4.isFail()) {
                jspPage.setMessage(svr4.message());
                return jspPage;
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    // 库存检查
    public IPage stockCheck() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("库存检查");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("当前页面主要用于检测销售单中可用库存为零的商品");

        // Uses the same buffer key as the modify page, so tbNo and partCode are the values that
        // page stored, and "msg" written here is shown there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the buffer no longer holds the order, so the page stops here
            // instead of downloading a blank order number.
            DataValidateException.stopRun("缓存过期，请重新操作！", "".equals(tbNo));
            // 下载销售单明细
            ServiceSign svr1 = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dsBC = svr1.dataOut();

            // 检查商品库存
            DataSet dataIn = new DataSet();
            // Sends one row per detail line (It_, part, warehouse), so stock is looked up per line
            // rather than per part.
            while ((dsBC.fetch())) {
                dataIn.append().setValue("It_", dsBC.getInt("It_")).setValue("PartCode_", dsBC.getString("PartCode_"))
                        .setValue("CWCode_", dsBC.getString("CWCode_"));
            }
            ServiceSign svr2 = TradeServices.TAppTranBC.GetWHCodeStock.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();

            // 删除可用库存量大于零的记录
            dataOut.first();
            // Keeps only lines whose available stock is zero or negative. Each kept row is filled
            // with the order's display fields by matching It_. The stock value is also written
            // back onto the detail line in dsBC.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("CurStock_") > 0) {
                    dataOut.delete();
                } else {
                    // A stock row whose It_ is not in the order is kept, but without the copied
                    // order fields.
                    if (dsBC.locate("It_", dataOut.getInt("It_"))) {
                        dataOut.copyRecord(dsBC.current(), new String[] { "PartCode_", "Desc_", "Spec_", "CWCode_",
                                "Rate1_", "Num1_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "IsFree_",
                                "OutNum_", "Num_" });
                        dsBC.setValue("CurStock_", dataOut.getDouble("CurStock_"));
                    }
                }

            }
            // The cursor is moved back to the start after the deletions, so eof() here means no
            // zero-stock line remains.
            dataOut.first();
            if (dataOut.eof()) {
                jspPage.setMessage("当前没有库存小于或等于0的商品！");
            }

            // 生成表单
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form1");
            acform.setAction("TFrmTranBC.stockCheck");

            // 删除
            footer.addButton("删除", String.format("javascript:submitForm('%s','delete')", acform.getId()));
            footer.setCheckAllTargetId("checkPartCode");

            DataGrid grid = jspPage.createGrid(acform, dataOut);

            CustomField select = new CustomField(grid, "选择", 2);
            select.setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value is the line number It_, not the part code, so deletion
                // removes exact lines even when a part appears twice.
                html.print("<input type=\"checkbox\" name=\"checkPartCode\"value=\"%s\"/>", record.getString("It_"));
            });

            StringField it = new StringField(grid, "序", "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "仓别 ", "CWCode_", 2);
            DoubleField col3 = new DoubleField(grid, "仓储量 ", "CurStock_", 2);
            DoubleField col4 = new DoubleField(grid, "包装量 ", "Rate1_", 2);
            DoubleField col5 = new DoubleField(grid, "件数 ", "Num1_", 2);
            DoubleField col6 = new DoubleField(grid, "数量 ", "Num_", 2);
            DoubleField col7 = new DoubleField(grid, "标准价 ", "GoodUP_", 2);
            DoubleField col8 = new DoubleField(grid, "折数 ", "Discount_", 2);
            DoubleField col9 = new DoubleField(grid, "单价 ", "OriUP_", 2);
            DoubleField col10 = new DoubleField(grid, "金额 ", "OriAmount_", 2);
            BooleanField col11 = new BooleanField(grid, "赠品 ", "IsFree_", 1);
            DoubleField col12 = new DoubleField(grid, "已出数量 ", "OutNum_", 2);

            // Data Operation;
            String delete = getRequest().getParameter("opera");
            // Any non-empty opera triggers deletion, because this form posts only one action.
            if ((delete != null) && (!"".equals(delete))) {
                String[] its = getRequest().getParameterValues("checkPartCode");
                if (its != null) {
                    for (String item : its) {
                        // Each ticked It_ is looked up in the downloaded order. Values not found
                        // are ignored.
                        if (dsBC.locate("It_", item)) {
                            dsBC.delete();
                        }
                    }

                    // 保存修改后的销售单
                    DataSet dataIn2 = new DataSet();
                    dataIn2.head().copyValues(dsBC.head());
                    // The header total is rebuilt from the remaining lines. For example, lines of
                    // 100 and 50 with the 50 line deleted give a TOriAmount_ of 100.
                    double TOriAmount = 0;
                    dsBC.first();
                    while (dsBC.fetch()) {
                        dataIn2.append();
                        dataIn2.copyRecord(dsBC.current());
                        TOriAmount += dsBC.getDouble("OriAmount_");
                    }
                    dataIn2.head().setValue("TOriAmount_", TOriAmount);
                    // The whole order, head plus remaining lines, is posted through modify. The
                    // deleted lines are simply absent.
                    ServiceSign svr3 = TradeServices.TAppTranBC.modify.callLocal(this, dataIn2);
                    if (svr3.isFail()) {
                        jspPage.setMessage(svr3.message());
                        return jspPage;
                    }
                    // The message goes into the shared buffer because the redirect discards this
                    // page's own message.
                    buff.setValue("msg", "小于或等于0的商品库存删除成功！");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                // Reached only when a delete was posted with no boxes ticked.
                jspPage.setMessage("请选择需要删除的商品！");
            }

            // 检查客户端系统
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col11).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
        }
        return jspPage;
    }

    // 商品替用
    public IPage productReplace() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("商品替用");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请选择您想要替换的商品。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String partCode = jspPage.getValue(buff, "partCode");// 商品编码

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存过期，请重新操作！", "".equals(tbNo));
            ServiceSign svr1 = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dsBC = svr1.dataOut();
            // Reads the customer code from the order head, so replacement candidates can be priced
            // for this customer.
            DataRow record = svr1.dataOut().head();

            // 找出修改商品的仓别
            String cwCode = "";
            // Uses the warehouse of the first line with this part. If the part is not on the
            // order, cwCode stays empty.
            if (dsBC.locate("PartCode_", partCode)) {
                cwCode = dsBC.getString("CWCode_");
            }
            // 查询可替用的商品
            ServiceSign svr2 = TradeServices.TAppTranOD.getPartCodeReplace.callLocal(this,
                    DataRow.of("CWCode_", cwCode, "PartCode_", partCode, "CusCode_", record.getString("CusCode_")));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataSet = svr2.dataOut();

            // 生成表单
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            acForm.setAction("TFrmTranBC.productReplace");

            footer.addButton("替用", String.format("javascript:submitForm('%s', 'modify')", acForm.getId()));

            DataGrid grid = jspPage.createGrid(acForm, dataSet);

            CustomField select = new CustomField(grid, "选择", 2);
            select.setAlign("center").setShortName("");
            // The radio value is the candidate's Code_, which becomes newCode on submit.
            select.createText((rs, html) -> html.print(
                    "<input type=\"radio\" id=\"radioCode\" name=\"radioCode\" value=\"%s\"/>", rs.getString("Code_")));

            StringField col1 = new StringField(grid, "商品品牌 ", "Brand_", 3);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "Code_");
            col2.setShortName("");
            PartClassField col3 = new PartClassField(grid, "商品类别 ", "Class1_", 6);
            DoubleField col4 = new DoubleField(grid, "总库存 ", "Stock_", 2);
            DoubleField col5 = new DoubleField(grid, "标准价 ", "GoodUP_", 2);
            DoubleField col6 = new DoubleField(grid, "折数 ", "Discount_", 2);
            DoubleField col7 = new DoubleField(grid, "单价 ", "OriUP_", 2);
            RadioField col8 = new RadioField(grid, "单价受控 ", "UPControl_", 7);
            col8.add("允许代理商、专卖店修改售价", "不允许代理商、专卖店修改售价");
            StringField col9 = new StringField(grid, "单位 ", "Unit_", 2);
            // Data Operator
            String modify = getRequest().getParameter("opera");
            // A "modify" post with no radio selected shows a prompt and redraws the list instead
            // of saving.
            if ("modify".equals(modify)) {
                String newCode = getRequest().getParameter("radioCode");
                if ((newCode == null) || ("".equals(newCode))) {
                    jspPage.setMessage("请先选择一个替用的商品！");
                } else {
                    // The already downloaded order and candidate list are passed on, so the save
                    // step does not query them again.
                    return productReplaceSave(dsBC, dataSet, cwCode, newCode);
                }
            }

            // 检查客户系统
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, col2);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 若不为空则显示错误信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows a message left by a failed productReplaceSave, then clears it so it appears
            // only once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    // 保存替用商品
    public IPage productReplaceSave(DataSet dsBC, DataSet dataSet, String cwCode, String newCode) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // The part being replaced is read again from the shared buffer, so it matches the code
            // used to build the candidate list.
            String partCode = buff.getString("partCode");

            dataSet.first();
            // Only the candidate whose Code_ equals newCode is applied. It overwrites the first
            // order line that has the old part code.
            while (dataSet.fetch()) {
                // 只取所选替用商品的资料
                if (newCode != null && newCode.equals(dataSet.getString("Code_"))
                        && dsBC.locate("PartCode_", partCode)) {
                    dsBC.setValue("Desc_", dataSet.getString("Desc_"));
                    dsBC.setValue("Spec_", dataSet.getString("Spec_"));
                    dsBC.setValue("PartCode_", newCode);
                    dsBC.setValue("Unit_", dataSet.getString("Unit_"));
                    // The line keeps the warehouse of the original line.
                    dsBC.setValue("CWCode_", cwCode);
                    dsBC.setValue("Unit1_", dataSet.getString("Unit1_"));
                    dsBC.setValue("Rate1_", dataSet.getString("Rate1_"));
                    dsBC.setValue("Discount_", dataSet.getString("Discount_"));
                    dsBC.setValue("UPControl_", dataSet.getString("UPControl_"));
                    dsBC.setValue("CurStock_", dataSet.getString("Stock_"));
                }
            }
            // The order is posted even if no candidate matched. In that case it goes out
            // unchanged.
            ServiceSign svr = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr.isFail()) {
                // On failure the message is kept in the buffer and the user is sent back to the
                // replacement page, which shows it once.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.productReplace");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * 产品条码 打印
     *
     * @return IPage
     * @throws DataValidateException
     */
    public IPage printPartBarCode() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("打印商品及外箱条码");

        UIFooter footer = jspPage.getFooter();
        // Reads from the "TFrmTranBC.print" buffer, not the modify one, so tbNo here must be
        // stored under that key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.print")) {
            jspPage.addScriptFile("js/TFrmTranBC_printPartBarCode.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存过期，请重新操作！", "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranBC.PrintPartBarCode.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranBC.sendPrintBarcode");
            // These hidden fields start empty. They are kept in the printBarcode form, which
            // submits to sendPrintBarcode.
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");

            DataGrid grid = jspPage.createGrid(form2, dataSet);
            CustomField select = new CustomField(grid, "选择", 2);
            select.createText((record, html) -> {
                // The checkbox value is the part code. The input ids below append the same part
                // code, so one input can be matched to its checkbox.
                html.print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">",
                        record.getString("PartCode_"));
            });
            new DescSpecField(grid, "品名规格", "PartCode_");
            new DoubleField(grid, "数量", "Num_", 2);
            StringField col3 = new StringField(grid, "内部条码", "IDCode_", 4);
            col3.setAlign("center");
            StringField col4 = new StringField(grid, "条码数量", "Num_", 4);
            col4.createText((record, html) -> {
                html.print(
                        "<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("Num_"));
            });
            StringField col5 = new StringField(grid, "外箱条码", "BoxCode_", 4);
            col5.setAlign("center");
            StringField col6 = new StringField(grid, "外箱数量", "Num_", 4);
            col6.createText((record, html) -> {
                // With no pack size set, the whole quantity counts as one box. Otherwise boxes are
                // rounded up, so Num_ 25 with BoxNum_ 10 gives 3 outer labels.
                double boxNum = record.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = record.getDouble("Num_");
                }
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / boxNum);
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            });
            new DoubleField(grid, "包装量", "BoxNum_", 2);
            StringField col8 = new StringField(grid, "统一售价", "ListUP_", 4);
            col8.createText((record, html) -> {
                html.print(
                        "<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            });

            // The print call gets the service id, export key and client device, so the printout
            // can be tied to this query's result.
            footer.addButton("打印",
                    String.format("javascript:printF('%s', '%s', '%s');", svr.id(), svr.getExportKey(), getClient().getDevice()));
            footer.addButton("重置", "javascript:location.reload();");
            footer.setCheckAllTargetId("checkCode");

            // These totals use the same box rule as the grid column, so the summary matches the
            // per-row figures.
            double totalNum = 0;
            double totalBoxCodeNum = 0;
            while (dataSet.fetch()) {
                totalNum += dataSet.getDouble("Num_");
                // 未设包装量时按整单一箱计算
                double boxNum = dataSet.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = dataSet.getDouble("Num_");
                }
                totalBoxCodeNum += Math.ceil(dataSet.getDouble("Num_") / boxNum);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请选择要打印的条码：");
            section1.addLine(String.format(
                    "<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/><label for=\"idCode\">内盒条码清单</label>合计数量：%s",
                    totalNum));
            section1.addLine(String.format(
                    "<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/><label for=\"boxCode\">外箱条码清单</label>合计数量：%s",
                    totalBoxCodeNum));

        }
        return jspPage;
    }

    // 签核记录界面
    public IPage showFlowRecord() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage("调用错误，必须传入销售单号！");
            return page;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataSet = svr.dataOut();
        if (dataSet.eof()) {
            page.setMessage("暂无签核记录");
            return page;
        }

        UISheetLine line = new UISheetLine(page.getContent());
        line.setCaption("签核信息");

        while (dataSet.fetch()) {
            UIComponent components_1 = new UIComponent(line);
            new UIText(components_1).setText(String.format("销售单号：%s（%s）", escapeHtml(tbNo),
                    Utils.isEmpty(dataSet.getString("Data_")) ? "超信" : "物流"));
            UIComponent components_2 = new UIComponent(line);
            new UIText(components_2).setText(String.format("%s", escapeHtml(dataSet.getString("Subject_"))));
            UIComponent components_3 = new UIComponent(line);
            new UIText(components_3).setText(String.format("备注：%s", escapeHtml(dataSet.getString("Remark_"))));
            UIComponent components_4 = new UIComponent(line);
            new UIText(components_4).setText("<hr>签核记录：");
            new UIText(components_4).setText(dataSet.getString("Remark"));
            new UIText(components_4).setText("<hr>");
        }
        return page;
    }

    private static String escapeHtml(String text) {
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

    // 销售单结账
    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage form = new UICustomPage(this);
        UIHeader header = form.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("销售单结账");

        UIToolbar bar = form.getToolBar(this);
        UISheetHelp help = new UISheetHelp(bar);
        help.addLine("现金收款金额必须输入，若为0，则全部记入应收账款！");

        UIFooter footer = form.getFooter();
        footer.addButton("保存", "javascript:submitForm('accFrom','modify')");

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = form.getValue(buff, "tbNo");

            DataValidateException.stopRun("销售单单号未找到，请确认是否存在！", "".equals(tbNo));
            DataSet dsBC = obj.open(tbNo);
            DataRow headBC = dsBC.head();
            headBC.setValue("PayType_", "月结");
            // 根据外币汇率模块是否上架，来判断是否启用汇率
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 销售单币别和默认币别是否一致
            String currency = headBC.getString("Currency_");
            // 获取集团当前的默认币别
            String defCurrency = currencyRate.getDefaultCurrency(this);
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            // 调用查询当前客户应收金额接口
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", headBC.getString("CusCode_")));
            if (svr.isFail()) {
                form.setMessage(svr.message());
                return form;
            }
            double arAmount = -svr.dataOut().head().getDouble("ARAmount_");

            //获取销售单本次应收未核销金额
            String redisAmount = Redis.getValue(String.join("-", getCorpNo(), headBC.getString("CusCode_"), tbNo));
            if (!Utils.isEmpty(redisAmount)) {
                arAmount = Double.parseDouble(redisAmount);
            }

            // 计算应收总额
            double cashAmount = arAmount + headBC.getDouble("TOriAmount_");

            headBC.setValue("ARAmount_", arAmount);
            headBC.setValue("CashAmount", cashAmount);

            // 生成 UI
            UIFormVertical formUI1 = new UIFormVertical(form.getContent());
            formUI1.setAction("TFrmTranBC.accounts");
            formUI1.setId("accFrom");
            formUI1.setRecord(headBC);

            // 设置付款方式
            StringField fdPayType = new StringField(formUI1, "付款方式", "PayType_");
            fdPayType.setReadonly(true);

            // 设置销售单金额
            new StringField(formUI1, "本单金额", "TOriAmount_").setReadonly(true);

            // 设置历史欠款
            StringField fdHistAmount = new StringField(formUI1, "历史欠款", "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);

            // 设置应收累计
            new StringField(formUI1, "应收累计", "CashAmount").setReadonly(true);

            // 设置现金收款
            DoubleField fdCashAmount = new DoubleField(formUI1, "现金收款", "CashAmount_");

            // 刷卡账户名称
            StringField fdBankName = new StringField(formUI1, "刷卡账户", "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);

            // 刷卡金额
            DoubleField fdBankAmount = new DoubleField(formUI1, "刷卡金额", "BankAmount_");

            // 设置代收企业
            CodeNameField fdFastCorpNo = new CodeNameField(formUI1, "代收企业", "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");

            DoubleField fdFastAmount = new DoubleField(formUI1, "代收金额", "FastAmount_");

            formUI1.readAll();

            String opera = getRequest().getParameter("opera");
            // 如果不是结账，则指向当前页
            if (!"modify".equals(opera)) {
                return form;
            }

            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headBC.setValue("PayType_", payType);
            headBC.setValue("CashAmount_", ifNull(fdCashAmount.getString()));
            headBC.setValue("HistAmount_", ifNull(fdHistAmount.getString()));
            headBC.setValue("GiveAmount_", "0");
            if (payType != 0) {
                headBC.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                headBC.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                if (headBC.getDouble("BankAmount_") > 0) {
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        form.setMessage("刷卡账户不能为空，请选择刷卡账户！");
                        return form;
                    }
                    headBC.setValue("BankName_", bankName);
                } else {
                    headBC.setValue("BankName_", "");
                }
                if (headBC.getDouble("FastAmount_") > 0) {
                    String fastCorpNo = fdFastCorpNo.getString();
                    if (fastCorpNo == null || "".equals(fastCorpNo)) {
                        form.setMessage("代收企业不能为空，请选择代收企业！");
                        return form;
                    }
                    headBC.setValue("FastName_", getRequest().getParameter("FastName_"));
                    headBC.setValue("FastCorpNo_", fastCorpNo);
                } else {
                    headBC.setValue("FastName_", "");
                    headBC.setValue("FastCorpNo_", "");
                }
            }

            // 只有在0为待定状态下才能修改销售单状态
            if (!"0".equals(headBC.getString("Status_"))) {
                form.setMessage(String.format("当前销售单【%s】已经生效，不允许做任何修改！", tbNo));
                return form;
            }
            if (!obj.modify()) {
                form.setMessage(obj.getMessage());
                return form;
            }

            buff.setValue("msg", "您已结账成功，请注意核对！");
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页头大标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("修改物流信息");
        // 设置页尾工具栏
        UIFooter footer = jspPage.getFooter();
        //工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        //帮助说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址");
        section.addLine("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护");

        //初始化记录
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            // The buffer is shared with the modify page under the same key. It supplies the order
            // number being edited and carries the one-shot result message back from setLogistics.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Without an order number from the buffer, nothing can be loaded, so only the
                // error message is shown.
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                    return jspPage;
                }

                // 添加脚本文件
                jspPage.addScriptFile("js/ord/bc/TFrmTranBC_logistics.js");

                // 填充弹框签核备注内容div
                jspPage.appendContent((html) -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注'/>");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });

                if ("131001".equals(getCorpNo())) {
                    jspPage.addScriptCode((html) -> {
                        // 设置样式
                        html.println("$('#BehalfIdentity_').parents('li').css('width','80%');");
                        html.println("$('#BehalfShop_').parents('li').css('width','80%');");
                        html.println("$('#BehalfReason_').parents('li').css('width','80%');");
                        html.println("$('#FareSettle_').parents('li').css('width','80%');");
                        html.println("$('#FareReason_').prev('label').css('max-width','9em');");
                        html.println("$('#FareReason_').parents('li').css('width','80%');");
                    });
                }

                DataRow record = obj.open(tbNo).head();
                //搜索表单
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranBC.setLogistics");
                search.setId("logisticsForm");
                search.setRecord(record);

                //是否为特定客户帐套
                boolean isCustomer = "171003".equals(getCorpNo());
                boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);

                int status = record.getInt("Status_");
                // Status -1 is a voided order. Every field is shown read-only and the method
                // returns before any buttons, hidden flow fields or address grid are added, so
                // nothing can be submitted from this page.
                if (status == -1) {
                    //作废状态禁止修改物流及收货信息
                    new StringField(search, "物流公司", "Logistics_").setReadonly(true);
                    new StringField(search, "运单号码", "FastMail_").setReadonly(true);
                    new StringField(search, "货运方式", "FreightWay_").setReadonly(true);
                    new StringField(search, "收货地址", "Address_").setReadonly(true);
                    new StringField(search, "收货人员", "Contact_").setReadonly(true);
                    new StringField(search, "收货电话", "Tel_").setReadonly(true);
                    // For this corp the freight is stored in the other-discount column, so it is
                    // shown read-only and never entered here.
                    if ("212025".equals(getCorpNo())) {
                        new StringField(search, "运费", "OtherDiscount_").setReadonly(true);//其他优惠字段用来存放运费
                    }
                    if ("131001".equals(getCorpNo())) {
                        new OptionField(search, "代发人身份", "BehalfIdentity_").put("1", "钓友")
                                .put("2", "预选店").put("3", "其他店家").setReadonly(true);
                        new StringField(search, "店名", "BehalfShop_").setReadonly(true);
                        new StringField(search, "代发原因", "BehalfReason_").setReadonly(true);
                        new OptionField(search, "运费承担", "FareSettle_").put("1", "1.客户承担-并此单结算")
                                .put("2", "2.客户承担-月结结算").put("3", "3.属飞鹰总部责任").setReadonly(true);
                        new OptionField(search, "运费飞鹰承担原因", "FareReason_")
                                .put("1", "1.客户前期订单缺货").put("2", "2.质量不良紧急补发货")
                                .put("3", "3.物流遗失补发").put("4", "4.运费客户承担").setReadonly(true);
                    }
                    return jspPage;
                }

                String subject = "";
                String flowIt = getRequest().getParameter("flowIt");
                // Receiving and agent fields become read-only only for this corp when the order
                // status is 1. Other statuses leave them editable, subject to the permission check
                // further down.
                boolean is131001 = "131001".equals(getCorpNo()) && status == 1;
                // A flowIt parameter means the page was opened from an approval task. The buttons
                // then call approve or reject with escaped IDs instead of plain save.
                if (!Utils.isEmpty(flowIt)) {
                    footer.addButton("核准", String.format("javascript:agree('%s', '%s')", jsString(flowIt),
                            jsString(tbNo)));
                    footer.addButton("拒签", String.format("javascript:disAgree('%s', '%s')", jsString(flowIt),
                            jsString(tbNo)));

                    // 下载审批任务表明细
                    LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet dataSet = svr.dataOut();
                    // Only the first row with a non-empty Data_ sets the subject. If no row has
                    // one, the subject stays empty and the approval info block and the address
                    // list rules below act as if there were no approval.
                    while (dataSet.fetch()) {
                        if (!Utils.isEmpty(dataSet.getString("Data_"))) {
                            subject = dataSet.getString("Subject_");
                            break;
                        }
                    }
                } else {
                    //保存按钮
                    footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
                }

                // 设置超链接
                footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
                UISheetUrl sections = new UISheetUrl(toolbar);
                UrlRecord urlCus = sections.addUrl();
                urlCus.setName("客户资料修改");
                urlCus.setSite("TFrmCusInfo.modify");
                urlCus.putParam("code", record.getString("RecCode_"));

                if ("131001".equals(getCorpNo()) && status != -1) {
                    sections.addUrl(NumBadgeItem.get(jspPage, "夹带附档", "TFrmTranBC.uploadFile", tbNo))
                            .putParam("status", "0");
                }

                // Hidden fields are filled by the approval script before the form is posted.
                new StringField(search, "flowIt", "flowIt").setHidden(true);
                new StringField(search, "flowTBNo", "flowTBNo").setHidden(true);
                new StringField(search, "isAgree", "isAgree").setHidden(true);
                new StringField(search, "flowRemark", "flowRemark").setHidden(true);
                StringField Logistics_ = new StringField(search, "物流公司", "Logistics_");
                Logistics_.setDialog("showLogisticsDialog");
                Logistics_.setPlaceholder("请选择合适的物流公司");
                new StringField(search, "运单号码", "FastMail_");
                if ("212025".equals(getCorpNo())) {
                    new StringField(search, "运费", "OtherDiscount_").setReadonly(true);//其他优惠字段用来存放运费
                }
                new StringField(search, "货运方式", "FreightWay_");
                StringField Address_ = new StringField(search, "收货地址", "Address_");
                Address_.setReadonly(is131001);
                StringField Contact_ = new StringField(search, "收货人员", "Contact_");
                Contact_.setReadonly(is131001);
                StringField Tel_ = new StringField(search, "收货电话", "Tel_");
                Tel_.setReadonly(is131001);

                if ("131001".equals(getCorpNo())) {
                    new OptionField(search, "代发人身份", "BehalfIdentity_").put("1", "钓友")
                            .put("2", "预选店").put("3", "其他店家").setReadonly(is131001);
                    new StringField(search, "店名", "BehalfShop_").setReadonly(is131001);
                    new StringField(search, "代发原因", "BehalfReason_").setReadonly(is131001);
                    new OptionField(search, "运费承担", "FareSettle_").put("1", "1.客户承担-并此单结算")
                            .put("2", "2.客户承担-月结结算").put("3", "3.属飞鹰总部责任").setReadonly(is131001);
                    new OptionField(search, "运费飞鹰承担原因", "FareReason_").put("1", "1.客户前期订单缺货")
                            .put("2", "2.质量不良紧急补发货").put("3", "3.物流遗失补发")
                            .put("4", "4.运费客户承担").setReadonly(is131001);

                    //审批流新增显示物流信息
                    if (!Utils.isEmpty(subject)) {
                        UISheetLine sheet = new UISheetLine(jspPage.getContent());
                        // The title runs up to and including the marker text "物流信息", whose length
                        // is 4 chars, so the +4 keeps the marker in the title. If the marker is
                        // absent, indexOf returns -1 and the title is the first 3 chars of the
                        // subject.
                        String title = subject.substring(0, subject.indexOf("物流信息") + 4);
                        sheet.setCaption(title + "：");
                        // The rest after the marker is split on the full-width comma, and each
                        // piece becomes one text line. With no marker present this drops the first
                        // 3 chars of the subject.
                        subject = subject.substring(subject.indexOf("物流信息") + 4);
                        String[] arr = subject.split("，");
                        for (String item : arr) {
                            UIComponent general = new UIComponent(sheet);
                            new UIText(general).setText(item.trim());
                        }
                    }
                }

                //未开启修改物流信息，则禁止修改收货信息
                if (!enableUpdateBCLogistics) {
                    Address_.setReadonly(true);
                    Contact_.setReadonly(true);
                    Tel_.setReadonly(true);

                    //特定客户帐套
                    if (isCustomer) {
                        //是否允许导出客户资料
                        boolean showAddress = AllowExportCusInfo.isOn(this);
                        // For this one customer corp, the address is hidden only when both the
                        // logistics option and the export option are off.
                        if (!showAddress) {
                            Address_.setHidden(true);
                        }
                    }
                }

                // Must run after all fields exist, so each one is filled from the record set
                // above, or the buffer, before rendering.
                search.readAll();

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // The message is shown once and then cleared, so a reload does not repeat the
                    // result left by setLogistics.
                    buff.setValue("msg", "");
                }

                // 允许修改物流且无审批信息
                if (enableUpdateBCLogistics && Utils.isEmpty(subject)) {
                    //显示收货地址列表
                    String cusCode = record.getString("RecCode_");

                    MongoQuery mongo = new MongoQuery(this);
                    mongo.add("select * from %s", MongoTable.getCusInfo());
                    mongo.add("where corpNo_='%s'", getCorpNo());
                    mongo.add("and cusCode_='%s'", cusCode);
                    mongo.open();

                    DataSet dataSet = new DataSet();
                    // The grid appears only when a customer document exists. Otherwise nothing is
                    // shown, not even the clear row.
                    if (!mongo.eof()) {
                        if (mongo.current().hasValue("receiving_")) {
                            dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                        }

                        //添加一行清空
                        dataSet.append().setValue("address_", "(空)").setValue("contact_", "(空)")
                                .setValue("mobile_", "(空)");

                        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

                        ItField it = new ItField(grid);
                        StringField address = new StringField(grid, "收货地址", "address_", 12);
                        address.setShortName("");
                        StringField contact = new StringField(grid, "收货人员", "contact_", 6);
                        StringField mobile = new StringField(grid, "收货电话", "mobile_", 7);

                        OperaField opera = new OperaField(grid);
                        opera.setValue("选择");
                        opera.setShortName("");
                        opera.createUrl((ds, url) -> {
                            // Saved addresses carry code_ and fill all three fields. A row without
                            // it only gets the fixed link that empties them.
                            if (ds.hasValue("code_")) {
                                url.setSite(String.format("javascript:selectLogistics('%s','%s','%s')",
                                        jsString(ds.getString("address_")), jsString(ds.getString("contact_")),
                                        jsString(ds.getString("mobile_"))));
                            } else {
                                opera.createText((item, html) -> {
                                    html.println(
                                            "<a href=\"javascript:selectLogistics('','','')\">清空地址</a>");
                                });
                            }
                        });

                        // Only phone clients get the stacked two-line layout. Other clients keep
                        // the grid's default column layout.
                        if (getClient().isPhone()) {
                            grid.addLine().addItem(it, address, opera);
                            grid.addLine().addItem(contact, mobile).setTable(true);
                        }
                    }
                }
                return jspPage;
            }
        }
    }

    public IPage setLogistics() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The message is set on a page that is not returned, so the user only sees the
            // redirect back to the form.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }

            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Logistics_", getRequest().getParameter("Logistics_"));
            headIn.setValue("FastMail_", getRequest().getParameter("FastMail_"));
            headIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_"));
            headIn.setValue("Contact_", getRequest().getParameter("Contact_"));
            headIn.setValue("Tel_", getRequest().getParameter("Tel_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            headIn.setValue("BehalfReason_", getRequest().getParameter("BehalfReason_"));
            headIn.setValue("FareSettle_", getRequest().getParameter("FareSettle_"));
            headIn.setValue("FareReason_", getRequest().getParameter("FareReason_"));
            headIn.setValue("BehalfIdentity_", getRequest().getParameter("BehalfIdentity_"));
            headIn.setValue("BehalfShop_", getRequest().getParameter("BehalfShop_"));

            // This corp saves through its own custom service. All others use the standard trade
            // service with the same input row.
            ServiceSign svr;
            if ("131001".equals(getCorpNo())) {
                svr = CustomServices.TApp131001.setLogistics.callLocal(this, headIn);
            } else {
                svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, headIn);
            }
            // On failure the error is stored in the shared buffer and the user goes back to the
            // edit form, where selectLogistics shows it once.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }

            // Success sends the user on to the order modify page with a confirmation message held
            // in the same buffer.
            buff.setValue("msg", "物流信息修改成功，请您注意核查！");
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (var obj = new TFrmTranBCRecord(this)) {
            // The BC number comes from the buffer of the modify page, and the SP number from the
            // request.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                var tbNo_SP = getRequest().getParameter("tbNo");
                var tbNo_BC = buff.getString("tbNo");

                var dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP)).getDataOutElseThrow();

                var dsBC = obj.open(tbNo_BC);

                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsBC.head().getString("Currency_");
                String cusCode = dsBC.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                var its = getRequest().getParameterValues("its");
                var items = dsSP.records();
                // Without an its parameter every SP line is copied; with it, only lines whose It_
                // is listed.
                if (its != null && its.length > 0) {
                    var list = List.of(its);
                    items = items.stream()
                            .filter(item -> list.contains(item.getString("It_")))
                            .collect(Collectors.toList());
                }

                var price = new GetCusProductPrice(this, cusCode);
                // All part codes are prepared first so the later price.of calls for each item find
                // their prices already loaded.
                items.forEach(item -> price.prepare(item.getString("PartCode_")));
                StringBuilder msg = new StringBuilder();
                // Errors from one item are collected and the loop continues, so every failing part
                // is reported together.
                items.forEach(item -> {
                    try {
                        copySPtoBC(item, dsBC, item.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(item.getString("PartCode_")));
                    } catch (WorkingException | PartNotFindException | CusNotFindException |
                             DataValidateException ex) {
                        msg.append(ex.getMessage());
                    }
                });
                // If any item failed, nothing is saved, even for items that were copied without
                // error.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The shopping count is written only after the modify succeeds, using the line
                // count of dsBC after merging.
                if (obj.modify()) {
                    Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());
                    map.put("msg", "添加成功!");
                    map.put("num", dsBC.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(new Gson().toJson(map));
                } else {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    private void copySPtoBC(DataRow record, DataSet dsBC, String product, String currency, String cusCode,
                            String defCurrency, boolean isOrderMenu, boolean cwctrl, ProductPrice price)
            throws WorkingException, PartNotFindException, CusNotFindException {
        var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", product,
                "CusCode_", cusCode, "CWCode_", dsBC.head().getString("WHCode_")));

        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        var ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }
        boolean spareStatus = record.getBoolean("IsSpare_");
        var partCode = record.getString("PartCode_");
        var num = record.getDouble("Num_");
        // An existing line is merged only when part code, free flag and source SP number all
        // match; the same part from another SP document, or as a spare versus paid, gets its own
        // line.
        if (dsBC.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
            // SpareNum_ follows the merged total only for spare lines, so a free line always has
            // SpareNum_ equal to Num_ and a paid line keeps zero.
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
        } else {
            dsBC.append();
            dsBC.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            // It_ takes the record position right after append, so new lines are numbered by their
            // place in dsBC.
            dsBC.setValue("It_", dsBC.recNo());
            if (cwctrl) {
                dsBC.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_")); // 帶出呢張單的倉庫號
            }
            dsBC.setValue("SPNo_", record.getString("TBNo_"));
            dsBC.setValue("PartCode_", record.getString("PartCode_"));
            dsBC.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBC.setValue("Discount_", record.getDouble("Discount_"));
            dsBC.setValue("OriUP_", record.getDouble("OriUP_"));
            // In a non-default currency the SP prices are replaced by the customer's quote for
            // that currency; a zero quote rejects this item instead of adding it at the
            // default-currency price.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = price.orGetCCPrice(currency, num).get();
                if (oriUP == 0) {
                    throw new WorkingException(
                            String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>",
                                    record.getString("PartCode_"), cusCode, currency));
                }
                dsBC.setValue("GoodUP_", oriUP);
                dsBC.setValue("OriUP_", oriUP);
                // 记录原始折扣为1
                dsBC.setValue("Discount_", 1);
            }
            dsBC.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBC.setValue("Num_", num);
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
            dsBC.setValue("Remark_", record.getString("Remark_"));
            dsBC.setValue("Amount_", record.getDouble("Amount_"));
            dsBC.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBC.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // Unit1_ and Rate1_ are set on both merged and new lines, so the last SP record decides
        // the pack unit; with no pack unit the base unit is used at rate 1.
        if (!"".equals(record.getString("Unit1_"))) {
            dsBC.setValue("Unit1_", record.getString("Unit1_"));
            dsBC.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBC.setValue("Unit1_", record.getString("Unit_"));
            dsBC.setValue("Rate1_", 1);
        }
        // Num1_ is derived from the merged Num_, e.g. Num_ 24 at Rate1_ 12 gives Num1_ 2.
        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
        // 比例改变，金额要变
        if (dsBC.getBoolean("IsFree_")) {
            dsBC.setValue("OriAmount_", 0);
        } else if (isOrderMenu) {
            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
        } else {
            dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
        }
        dsBC.post();
    }

    private String ifNull(String field) {
        return field == null || "".equals(field) ? "0" : field;
    }

    // 导出bom
    public IPage exportBOM() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmBOM.batchExportBom");
    }

    // 根据本次交易符合条件商品更新单价
    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var svrDownload = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svrDownload.isFail()) {
                buff.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            var head = svrDownload.dataOut().head();
            var dataOut = svrDownload.dataOut();
            String cusCode = head.getString("CusCode_");
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // A customer without a common customer code falls back to its own code for common
            // prices.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));
            for (var ds : dataOut) {
                var partCode = ds.getString("PartCode_");
                var productPrice = price.of(partCode);
                var num = ds.getDouble("Num_");
                // Default-currency price order: customer quote, common customer quote, last price,
                // base price, and finally the price the line already has.
                double oriUP = productPrice
                        .orGetCCPrice(num)
                        .orGetCommonCCPrice(num)
                        .orGetLastPrice()
                        .orGetBasePrice()
                        .orElse(ds.getDouble("OriUP_"));
                // Foreign-currency lines take only currency quotes; a zero result keeps the old
                // GoodUP_ and OriUP_, but the zero still feeds the discount and amounts below.
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    oriUP = productPrice
                            .orGetCCPrice(currency, num)
                            .orGetCommonCCPrice(currency, num)
                            .get();
                    if (oriUP != 0) {
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    }
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                } else {
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                }

                // Discount_ is OriUP_ over GoodUP_ to two decimals, e.g. 8 over 10 gives 0.8; a
                // zero on either side gives 1.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                } else {
                    ds.setValue("Discount_", 1);
                }
                double oriAmount;
                // Spare quantity is left out of the amount, e.g. Num_ 10 with SpareNum_ 2 at 5
                // gives 40.
                double spareNum = ds.getDouble("SpareNum_");
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);

                // Box amounts are kept only with multi-unit quote pricing on; any spare quantity
                // zeroes the whole box amount.
                if (salesSlip) {
                    if (ds.getDouble("SpareNum_") != 0) {
                        // 如果赠送，金额为0
                        ds.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        } else {
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                        }
                    }
                }
            }

            // All lines are saved in one call, and the outcome is passed back to the modify page
            // through the buffer.
            var svrModify = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svrModify.isFail()) {
                buff.setValue("msg", svrModify.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    // 批次折扣
    public IPage batchDiscount() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("销售单批次打折");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             var obj = new TFrmTranBCRecord(this)) {
            var search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBC.batchDiscount");
            search.setId("batch");

            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // 取得本次开单的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售售单单号！");
                return jspPage;
            }
            // 查询出当前单据明细
            var dsBC = obj.open(tbNo);
            // Totals include free lines at their OriUP_, since this loop skips none.
            double totalNum = 0;
            double totalAmount = 0;
            while (dsBC.fetch()) {
                totalNum += dsBC.getDouble("Num_");
                totalAmount += dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_");
            }
            var fdNum = new DoubleField(search, "数量合计", "TNum_");
            search.current().setValue(fdNum.getField(), totalNum);
            fdNum.setReadonly(true);
            var fdAmount = new DoubleField(search, "商品金额", "totalAmount");
            search.current().setValue(fdAmount.getField(), totalAmount);
            fdAmount.setReadonly(true);

            var fdDiscount = new DoubleField(search, "统一折扣", "discount");
            fdDiscount.setAutofocus(true);
            fdDiscount.setPlaceholder("请输入正确的折数");

            new DoubleField(search, "折后金额", "afterToriAmout");

            jspPage.addScriptFile("js/retail/TFrmTranBE_batchDiscount.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", dsBC.head().getInt("Status_"));
                html.println("compute();");
                html.println("$('#%s').select();", fdDiscount.getField());
            });
            search.readAll();
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("备注：若商品不允许打折，统一打折将对该商品无效！");
            // 获取提交方法
            String submit = getRequest().getParameter("opera");
            // Without opera the page only shows the form, so the first visit never changes the
            // document.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            double discount = fdDiscount.getDouble();
            // 校验输入是否为0
            if (discount == 0) {
                jspPage.setMessage("统一折数不允许为零！");
                return jspPage;
            }
            // 全部重新计算商品折率Discount_
            dsBC.first();
            while (dsBC.fetch()) {
                // 该商品为赠送时不计算折率， 不参与打折
                if (dsBC.getBoolean("IsFree_")) {
                    continue;
                }
                // Lines with no list price are skipped, since OriUP_ is GoodUP_ times the discount
                // and would become zero.
                if (dsBC.getDouble("GoodUP_") == 0) {
                    continue;
                }
                dsBC.setValue("Discount_", discount);
                dsBC.setValue("OriUP_", dsBC.getDouble("GoodUP_") * discount);
                // Here OriAmount_ is Num_ times OriUP_ with no spare deduction or rounding, unlike
                // updateOriUP.
                dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
            }
            if (obj.modify()) {
                jspPage.setMessage("修改成功！");
            } else {
                jspPage.setMessage(obj.getMessage());
            }
            return jspPage;
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranBC", "销售单");
        page.setOwnerPage("TFrmTranBC");
        page.setAction("TFrmTranBC.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranBC", "销售单");
        page.addMenuPath("TFrmTranBC.modify", "修改销售单");
        page.setOwnerPage("TFrmTranBC.modify");
        page.setAction("TFrmTranBC.setCustomGrid");
        page.call();
        return page;
    }

    public IPage setSelectODToBCCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranBC.modify", "修改销售单");
        page.addMenuPath("TFrmTranBC.selectODToBC", "从销售订单");
        page.setOwnerPage("TFrmTranBC.selectODToBC");
        page.setAction("TFrmTranBC.setSelectODToBCCustomGrid");
        page.call();
        return page;
    }

    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty bill number means the modify page left nothing in the user buffer, so the
            // %s in this message is filled with an empty string.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }
            {//下载该单的详细面板资料
                LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("SetSort", true);
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                    // The error text goes into the shared "TFrmTranBC.modify" buffer rather than
                    // onto this page, so the modify page shows it after the redirect.
                    return new RedirectPage(this, "TFrmTranBC.modify");
                } else {
                    DataSet dataOut = svr.dataOut();

                    //把备注行单独存起来
                    DataSet ds = new DataSet();
                    // Rows with UPControl_ below zero are remark rows. They are moved into ds and
                    // deleted from dataOut, so the sort below orders only goods rows.
                    while (dataOut.fetch()) {
                        if (dataOut.getInt("UPControl_") < 0) {
                            ds.append();
                            ds.copyRecord(dataOut.current());
                            dataOut.delete();
                        }
                    }
                    DataSet dataSort = new DataSet();

                    // Sorting happens after the remarks are taken out, so remarks never mix with
                    // goods rows and always end up after them.
                    dataOut.setSort("Desc_", "Spec_");
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataSort.append();
                        dataSort.copyRecord(dataOut.current());
                        // It_ is rewritten from the record number, giving consecutive sequence
                        // numbers. For example, 3 goods rows and 2 remarks become It_ 1, 2, 3 for
                        // the goods and 4, 5 for the remarks.
                        dataSort.setValue("It_", dataSort.recNo());
                    }
                    //最后再添加备注
                    ds.first();
                    while (ds.fetch()) {
                        dataSort.append();
                        dataSort.copyRecord(ds.current());
                        // Remarks keep counting from where the goods rows stopped, so the
                        // numbering has no gaps.
                        dataSort.setValue("It_", dataSort.recNo());
                    }

                    // The bill head from the download is copied across, so the modify service
                    // saves against the same bill.
                    dataSort.head().copyValues(dataOut.head());

                    // The success or failure text is stored in the buffer either way, and the user
                    // always lands back on the modify page.
                    var svr1 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
                    if (svr1.isFail())
                        buff.setValue("msg", svr1.message());
                    else
                        buff.setValue("msg", "按品名规格重排序号成功！");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
            }
        }
    }

    /**
     * Works like setItByDesc, except the rows come from getSortData and are ordered by the three
     * class levels before name and spec.
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }

            {//下载该单的详细面板资料
                var svr = new LocalService(this, TradeServices.TAppTranBC.getSortData.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                var dataOut = svr.dataOut();

                //把备注行单独存起来
                var ds = new DataSet();
                while (dataOut.fetch()) {
                    if (dataOut.getInt("UPControl_") < 0) {
                        ds.append();
                        ds.copyRecord(dataOut.current());
                        dataOut.delete();
                    }
                }
                var dataSort = new DataSet();

                // Class1_ to Class3_ take priority, and Desc_ and Spec_ only order rows inside the
                // same class path.
                dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
                dataOut.first();
                while (dataOut.fetch()) {
                    dataSort.append();
                    dataSort.copyRecord(dataOut.current());
                    dataSort.setValue("It_", dataSort.recNo());
                }
                //最后再添加备注
                ds.first();
                while (ds.fetch()) {
                    dataSort.append();
                    dataSort.copyRecord(ds.current());
                    dataSort.setValue("It_", dataSort.recNo());
                }

                // The head is copied so the modify call updates the bill that was downloaded.
                dataSort.head().copyValues(dataOut.head());

                var svr1 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                } else {
                    buff.setValue("msg", "按类别及品名规格排序成功！");
                }
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
        }
    }

    /**
     * Scan page for security codes of one bill line. The line is identified by tbNo and it taken
     * from the buffer, and partCode and cwCode are passed on to the selection page.
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");
        UIFooter footer = jspPage.getFooter();
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("asyncSacn('content #form1');");
                // num is written into a single-quoted JavaScript literal, so it is escaped before
                // being printed into the script.
                html.println("page_init('%s');", escapeJsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            //搜索工具
            UIFormHorizontal form = jspPage.createSearch(buff);
            // Each scan submits to securityGoods. The hidden fields below carry the line keys so
            // that handler receives them with every scan.
            form.setAction("TFrmTranBC.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = jspPage.getValue(buff, "it");
            var partCode = jspPage.getValue(buff, "partCode");
            var cwCode = jspPage.getValue(buff, "cwCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            // The outer box code input is added only when the company number equals "212025".
            if ("212025".equals(getCorpNo())) {//外箱箱码
                new StringField(form, "外箱箱码", "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

            {
                StringField col2 = new StringField(form, "扫描", "num1");
                col2.setHtmType("radio").setValue("1");
            }
            {
                StringField col3 = new StringField(form, "退回", "num2");
                col3.setHtmType("radio").setValue("-1");
            }
            //状态为“已扫描”
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode((html) -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }
            //表格
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            // Sort_ asks the download to return the codes in sorted order for the grid.
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            {
                new ButtonField(form.getButtons(), "确定", "submit", "search").setHidden(true);
            }
            // The count, the grid and the export button appear only when at least one code has
            // been scanned.
            if (!dataOut.eof()) {
                //合计条数
                var fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                // The scanned count is the number of rows returned, not a sum of quantities.
                form.current().setValue(fdCol.getField(), dataOut.size());
                // 中间表格
                var grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                var col0 = new ItField(grid);
                var col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                var col5 = new StringField(grid, "单位", "Unit_", 3);
                var col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                // col9 stays null unless the company matches. It is added to the phone layout only
                // under the same check.
                StringField col9 = null;
                if ("212025".equals(getCorpNo())) {
                    //外箱箱码
                    col9 = new StringField(grid, "外箱箱码", "OutBoxCode_", 6);
                }
                var col7 = new StringField(grid, "销售单号", "TBNo_", 6);
                var col8 = new StringField(grid, "单序", "It_", 3);
                // 允许删除条码
                OperaField opera = null;
                // Deleting a code is offered only while the status is not 1, matching the
                // read-only state above.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranBC.deleteSecurityBC");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }
                // 支持移动端
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    if ("212025".equals(getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }
                UrlRecord url1 = new UrlRecord();
                // The export link passes the service and its export key, so the queued export can
                // repeat the same query.
                url1.setSite("TFrmTranBC.exportSecurityCode")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("tbNo", tbNo)
                        .putParam("it", it);

                footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url1.getUrl()));

            }
            // Import and select are offered only for status "0". Excel import is left out on
            // phones.
            if ("0".equals(status)) {
                if (!getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBC.importSecurityCode")
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton("从Excel导入", url.getUrl());
                }
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranBC.selectSecurityCode")
                        .putParam("tbNo", tbNo)
                        .putParam("it", it)
                        .putParam("partCode", partCode)
                        .putParam("cwCode", cwCode);
                footer.addButton("选择", url.getUrl());
            }
            String msgx = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so it appears once and not on every
            // reload.
            if (!"".equals(msgx)) {
                jspPage.setMessage(msgx);
                buff.setValue("msg", "");
            }
            // The warn and success flags are reset after being used, so each sound plays once per
            // scan result.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode((html) -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode((html) -> {

                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
            return jspPage;
        }
    }

    /**
     * Lists in-stock codes for the scanned item's part and warehouse so the user can pick several
     * and add them to the bill line.
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmTranBC.securityCode", "防伪码扫描");
            header.setPageTitle("选择防伪码");
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择当前扫描商品在库防伪码导入");
        }
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // This page has its own buffer key. addSecurityCode writes its errors here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSecurityCode")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            VuiForm search = new VuiForm(jspPage.getContent());
            // Non-strict mode and a fresh DataRow let the search run with whatever fields the
            // request provides.
            search.action("TFrmTranBC.selectSecurityCode").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(getClass().getSimpleName() + "_selectSecurityCode_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("防伪码", "SecurityCode_")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            // Status_ 1, together with the part and warehouse codes, limits the search to codes of
            // this item in this warehouse.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranBC.addSecurityCode");
            // The Add button posts form2, which holds the checkboxes, to addSecurityCode.
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone())
                footer.addButton("返回", "TFrmTranBC.securityCode");
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // 复选框的值为：防伪码`单号`单序
            var fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.setShortName("").createText((record, html) -> {
                // All three parts are escaped because they are written inside a double-quoted HTML
                // attribute.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        escapeHtmlAttr(record.getString("SecurityCode_")), escapeHtmlAttr(tbNo), escapeHtmlAttr(it));
            }).setAlign("center");
            var col0 = new ItField(grid);
            var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            var col2 = new StringField(grid, "单位", "Unit_", 3);
            var col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            String msgx = jspPage.getValue(buff, "msg");
            if (!"".equals(msgx)) {
                jspPage.setMessage(msgx);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Writes the chosen codes to the bill line one by one. Errors return to the selection page,
     * and success returns to the scan page.
     */
    public IPage addSecurityCode() {
        // Two buffers are opened because the failure message belongs to the selection page and the
        // success message to the scan page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            String[] values = getRequest().getParameterValues("checkBoxName");
            // Without a selection nothing is called, and the user is sent back with a prompt.
            if (values == null || values.length == 0) {
                buff.setValue("msg", "请选择要添加的防伪码");
                return new RedirectPage(this, "TFrmTranBC.selectSecurityCode");
            }
            for (String value : values) {
                // arr[0], arr[1] and arr[2] are the security code, bill number and line number, in
                // the order the checkbox value was built.
                String[] arr = value.split("`");
                var svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, DataRow.of("SecurityCode_", arr[0], "BCNo_", arr[1], "BCIt_", arr[2]));
                // The loop stops at the first failure. Codes already written in earlier iterations
                // are not rolled back here.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBC.selectSecurityCode");
                }
            }
            buffScan.setValue("msg", "添加成功");
        }
        return new RedirectPage(this, "TFrmTranBC.securityCode");
    }

    /**
     * 防伪码扫描 开始>导出Excel
     *
     * @throws WorkingException 异常
     */
    public IPage exportSecurityCode() throws WorkingException {
        // The export is queued, and the user returns to the scan page.
        return new ExportExcelQueue(this).export("TFrmTranBC.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    /**
     * Escapes text for a single-quoted JavaScript string inside a script block. Null gives an
     * empty string.
     */
    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\' -> sb.append("\\\\");
            case '\'' -> sb.append("\\'");
            case '"' -> sb.append("\\\"");
            case '<' -> sb.append("\\u003c");
            case '>' -> sb.append("\\u003e");
            case '&' -> sb.append("\\u0026");
            case '\n' -> sb.append("\\n");
            case '\r' -> sb.append("\\r");
            // U+2028 and U+2029 count as line terminators in older JavaScript, so a raw one would
            // break the string literal.
            case '\u2028' -> sb.append("\\u2028");
            case '\u2029' -> sb.append("\\u2029");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes text for a quoted HTML attribute. Both quote kinds are covered, so either delimiter
     * is safe. Null gives an empty string.
     */
    private static String escapeHtmlAttr(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            // & is replaced first within each character's case, so the entities produced for other
            // characters are not escaped a second time.
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.securityCode", "防伪码扫描");
        header.setPageTitle("从Excel导入");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        // 输入框
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 按钮
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('#file1').css('margin-left','1em');");
        });

        try {
            // 读取excel模板
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init();
            // The template is read on every request; only a submit carrying importFile=true runs
            // the import, otherwise the upload form is shown.
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            // 读取数据集
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            // An empty head dataset means no file was sent, yet the flow still falls through to
            // the success redirect below.
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                // Only the current row of the upload dataset is read as a file.
                DataSet data = imp.readFileData(dataSet.current());
                // 逐行登记防伪码
                excelAppend(data, tbNo, it);
            }
            // The completion message is written to the user buffer read by the scan page, then
            // that page is shown.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranBC.securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * Binds each security code in the file to the given order and line, stopping at the first
     * failing row; rows before it stay bound.
     */
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        // Rewinds so fetch starts from the first row even if the dataset was read before.
        data.first();
        while (data.fetch()) {
            ServiceSign svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, DataRow.of(
                    "SecurityCode_", data.getString("SecurityCode_"),
                    "BCNo_", tbNo,
                    "BCIt_", it
            ));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    // 防伪码扫描
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The buffer keys the scan form's fields per user; results are written back to it for the
        // redirected page to display.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String bcNo = jspPage.getValue(buff, "tbNo");
            String bcIt = jspPage.getValue(buff, "it");
            // Throws NumberFormatException when "num" is absent or not an integer; a positive
            // value adds the scan, zero or negative deletes it.
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));
            ServiceSign svr;
            // Scanned codes may arrive as a URL; the actual code is taken from its "c" query
            // parameter.
            if (securityCode.startsWith("http")) {
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            if (num > 0) {
                headIn.setValue("BCNo_", bcNo);
                headIn.setValue("BCIt_", bcIt);
                // Without an outer box code a single security code is bound; with one, the ALL
                // variant is called instead.
                if (Utils.isEmpty(outBoxCode))
                    svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, headIn);
                else
                    svr = TradeServices.TAppTranBC.updateSecurityBCALL.callLocal(this, headIn);
            } else
                svr = TradeServices.TAppTranBC.deleteSecurityBC.callLocal(this, headIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBC.securityCode");
            }

            // On add, the service returns the line number it used, which is carried into the
            // redirect so the scan page stays on that line; deletes keep the incoming value.
            if (num > 0)
                bcIt = svr.dataOut().head().getString("BCIt_");

            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);

            return new RedirectPage(this, "TFrmTranBC.securityCode").put("tbNo", bcNo).put("it", bcIt);
        }
    }

    // 删除防伪码
    public IPage deleteSecurityBC() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            // Deletes by security code alone, without order number or line.
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.deleteSecurityBC.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranBC.securityCode");
        }
    }

    /**
     * Builds the totals panel for a sales order: quantities, amounts, receivables, credit limit
     * and, for some corps, debt ratio and profit.
     */
    private void initDataTotal(UICustomPage jspPage, UISheetLine section, DataSet dataOut, TUserUPControl upControl) throws WorkingException {
        DataRow head = dataOut.head();
        double totalNum = 0;
        double spareAmount = 0;
        double totalNumWeight = 0;
        double totalVolume = 0;
        // Totals are summed over detail rows; gift amount is spare quantity times original unit
        // price, volume is unit volume times quantity.
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            spareAmount += dataOut.getDouble("SpareNum_") * dataOut.getDouble("OriUP_");
            totalNumWeight += dataOut.getDouble("NumWeight");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
        }
        double tOriAmount = head.getDouble("TOriAmount_");
        String cusCode = head.getString("CusCode_");
        String tbNo = head.getString("TBNo_");
        // Settlement link appears only for status 0 and is withheld for one corp.
        if (head.getInt("Status_") == 0 && !"201002".equals(getCorpNo()))
            section.getOperaUrl().setName("结账").setUrl("TFrmTranBC.accounts").setId("accounts");
        // 合计
        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName("总数量").setValue(totalNum).setId("totalNum");
        // Amount is hidden when the user's price control is upHide.
        if (upControl != TUserUPControl.upHide)
            new StrongItem(line1).setName("，总金额").setValue(tOriAmount).setId("totalAmount");
        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("总重量").setValue(totalNumWeight);
        }
        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName("赠品金额").setValue(spareAmount).setId("spareAmount");
        new StrongItem(line2).setName("，现金收款").setValue(head.getDouble("CashAmount_"));
        UIComponent line3 = new UIComponent(section);
        // 刷卡
        new StrongItem(line3).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        // 刷卡户名（银行名称）
        new UIText(line3).setText("，账户：" + head.getString("BankName_"));
        UIComponent line4 = new UIComponent(section);
        // 代收
        new StrongItem(line4).setName("代收").setValue(head.getDouble("FastAmount_"));
        // 代收户名（企业名称）
        new UIText(line4).setText("，企业：" + head.getString("FastName_"));
        // Volume and weight line appears only when either total is non-zero.
        if (totalVolume != 0 || totalNumWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("总体积").setValue(totalVolume).setId("totalVolume");
            new StrongItem(line7).setName("，总重量").setValue(totalNumWeight).setId("totalWeight");
        }
        // 应收帐款
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of(
                "CusCode_", cusCode
        ));
        // A failed receivable lookup aborts the whole panel.
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
        // The service returns the balance with the opposite sign, so it is negated here; a cached
        // value under corp-customer-order in Redis replaces it when present and is used as stored,
        // without negation.
        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
        String redisAmount = Redis.getValue(String.join("-", getCorpNo(), cusCode, tbNo));
        if (!Utils.isEmpty(redisAmount))
            arAmount = Double.parseDouble(redisAmount);
        // Receivable including this order, e.g. prior balance 300 plus order total 120 gives 420;
        // one corp also adds its draft total below.
        double cashAmount = arAmount + tOriAmount;
        UIComponent line5 = new UIComponent(section);
        // Receivable lines are shown only to users allowed to execute acc.ar.manage.
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        if (ps.isExecute()) {
            // Status 0 or 2 shows the balance excluding this order plus the combined total; other
            // statuses show the balance alone.
            if (head.getInt("Status_") == 0 || head.getInt("Status_") == 2) {
                new StrongItem(line5).setName("不含本单应收").setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");
                if ("212025".equals(getCorpNo())) {
                    UIComponent line9 = new UIComponent(section);
                    new StrongItem(line9).setName("草稿单合计").setValue(head.getDouble("DraftAmount") + tOriAmount);
                    cashAmount += head.getDouble("DraftAmount");
                }
                UIComponent line8 = new UIComponent(section);
                new StrongItem(line8).setName("合计应收").setValue(cashAmount).setId("cashAmount");
            } else {
                new StrongItem(line5).setName("应收帐款").setValue(arAmount == 0 ? 0 : arAmount);
            }
        }
        if (CusCreditLiit.isOn(this)) {
            // 判断授信金额
            ServiceSign svr3 = CrmServices.TAppCusInfo.getCusCreditLimit.callLocal(this, DataRow.of(
                    "CusCode_", cusCode
            ));
            // A failed credit lookup only sets a page message and the panel continues.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.message());
            } else {
                double cusCredits = svr3.dataOut().head().getDouble("CusCredits");
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName("可用额度").setValue(cusCredits);
                // Remaining credit after this order is shown only for status 0.
                if (head.getInt("Status_") == 0) {
                    UIComponent line7 = new UIComponent(section);
                    new StrongItem(line7).setName("可用额度(含本单)").setValue(cusCredits - tOriAmount);
                }
            }
        }
        if (CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
            //欠款占比 （销售应收/销售额）当年销售
            double saleAmount = getYearSaleAmount(cusCode);
            double overScale = 0D;
            // Guards the division when this year's sales plus this order sum to zero; the ratio
            // then stays 0.
            if (saleAmount + tOriAmount != 0) {
                // Ratio is rounded to four decimals before being shown as a percentage, e.g.
                // (420)/(1000+120) gives 0.375 and displays 37.5%.
                overScale = Utils.strToDoubleDef(Utils.formatFloat("0.####", (arAmount + tOriAmount) / (saleAmount + tOriAmount)), 0D);
            }
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("欠款占比(含本单)").setValue(overScale * 100).setUnit("%");

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            ServiceSign svr = CustomServices.TApp131001.getBCProfitData.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                DataSet dataSet = svr.dataOut();
                if (!dataSet.eof()) {
                    // Only the last row of the profit result is displayed.
                    dataSet.last();
                    UIComponent line8 = new UIComponent(section);
                    StrongItem profitStrong = new StrongItem(line8);
                    profitStrong.setName("销售毛利").setValue(dataSet.getDouble("Profit_"));
                    UIComponent line9 = new UIComponent(section);
                    StrongItem profitRateStrong = new StrongItem(line9);
                    profitRateStrong.setName("销售毛利率").setValue(dataSet.getDouble("ProfitRate_")).setUnit("%");
                }
            }
        }
    }

    // 当年销售额
    private double getYearSaleAmount(String cusCode) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranBC.getYearSaleAmount.callLocal(this, DataRow.of(
                "CusCode_", cusCode
        ));
        // Any failure is raised as a WorkingException, which aborts initDataTotal.
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut().head().getDouble("Amount");
    }

    /**
     * Builds the "other functions" link group on the toolbar. Which links appear depends on the
     * bill's Status_ value (0, 1, 2 or -1), the current account number, menu customizations and
     * the client device.
     */
    private void initLinkOpera(UIPage page, DataSet dataOut, boolean enableNotODToBC) throws WorkingException {
        UIToolbar toolbar = page.getToolBar();
        int status = dataOut.head().getInt("Status_");

        // 其它功能
        UISheetUrl section3 = new UISheetUrl(toolbar);
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");
        if (status == 0) {
            section3.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranBC.tempPreferential');");
            section3.addUrl().setName("库存检查").setSite("javascript:callForm('TFrmTranBC.stockCheck');");
            section3.addUrl().setName("从销售订单导入").setSite(String.format("TFrmTranBC.selectODToBC?cusCode=%s", cusCode));
            section3.addUrl().setName("从销售退货单导入").setSite(String.format("TFrmTranBC.selectAGToBC?cusCode=%s", cusCode));
            section3.addUrl().setName("本单批次打折").setSite("TFrmTranBC.batchDiscount");
            section3.addUrl().setName("更新商品单价").setSite("TFrmTranBC.updateOriUP");
            section3.addUrl().setName("按品名规格重排序号").setSite("TFrmTranBC.setItByDesc");
            section3.addUrl().setName("按类别及品名规格排序").setSite("TFrmTranBC.setSortByClassDesc");
            section3.addUrl().setSite("TFrmTranBC.submission").setName("送检").putParam("tbNo", tbNo);
            if (!getClient().isPhone()) {
                section3.addUrl().setName("表格自定义").setSite("TFrmTranBC.setCustomGrid");
            }

            if (CusMenus.isOrderMenu(this, "FrmSaleForecast")) {
                section3.addUrl()
                        .setName("销售预测调拨")
                        .setSite(String.format("FrmSaleTransfer.searchBC?tbNo=%s", tbNo))
                        .setTarget("FrmSaleTransfer");
            }
            // Plugins run after the built-in draft links, so their entries appear below them; this
            // runs for drafts only.
            PluginsFactory.getPluginsList(this, TFrmTranBC_modifyImpl.class)
                    .forEach(item -> {
                        item.modify_attachSheetUrl(section3);
                    });
            if (isPhone()) {
                // 手机端添加出货复检按钮
                section3.addUrl().setSite("TWebTranBCConfig.saveInspection").setName("出货复检");
            }
        }

        // Sign-off history is shown for status 2, and also for drafts when the current account is
        // in the langWang customer list.
        if (status == 2 || (CustomerList.langWangCsmCorpNos().contains(getCorpNo()) && status == 0)) {
            section3.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        // Attachments and lot number links are shown for every status except -1; the current
        // status is passed along so the target page can decide what may be edited.
        if (status != -1) {
            section3.addUrl(NumBadgeItem.get(page, "夹带附档", "TFrmTranBC.uploadFile", tbNo))
                    .putParam("status", String.valueOf(status));
            section3.addUrl().setName("批号管理").setSite("TFrmTranBC.selectLotNo")
                    .putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section3.addUrl().setName("查看批号明细").setSite("TFrmTranBC.searchLotNoDetail");

            //指定发货批号仅限该帐套使用
            if ("224023".equals(getCorpNo())) {
                section3.addUrl().setName("指定发货批号").setSite("TFrmTranBC.selectLotNo")
                        .putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).putParam("appointLotNo", "true");
            }
        }

        // Stock preparation, commission exclusion and voucher links only apply once the bill has
        // status 1.
        if (status == 1) {

            section3.addUrl().setName("备货").setSite(String.format("TFrmTranSN.bcCreateTranSN?tbNo=%s", tbNo));

            boolean isCustom = CusMenus.isOrderMenu(this, "FrmExcludeCommission");
            if (isCustom) {
                section3.addUrl().setName("佣金排除设置").setSite(String.format("FrmExcludeCommission?tbNo=%s", tbNo));
            }
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            // Only users with the acc.data.input right see accounting links. With no ToAccNo_ yet,
            // the link lists the source records for this bill on its own date; otherwise it opens
            // the voucher whose number is the account number with "-1" appended, e.g. ToAccNo_
            // "AB001" opens "AB001-1".
            if (ps.isExecute()) {
                String accNo = dataOut.head().getString("ToAccNo_");
                if (Utils.isEmpty(accNo)) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.BC.name(), tbNo, tbDate, tbDate);
                    section3.addUrl(url);
                } else {
                    UrlRecord url = section3.addUrl();
                    url.setName("查看会计凭证");
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", accNo));
                    url.setTarget("TFrmAccBook.modify");
                }
            }
        }

        section3.addUrl().setName("单据价格检查").setSite("TFrmTranBC.checkOriUP");
        section3.addUrl().setName("统计赠品数量").setSite("javascript:collectSpare('TFrmTranBC.collectSpare')");
        section3.addUrl().setName("重取库存").setSite("javascript:callForm('TFrmTranBC.updateStock')");
        section3.addUrl().setName("更新品名规格").setSite("TFrmTranBC.updateDescSpec");

        // The ticket is built from the bill's TB_ type and then stamped with this bill number, so
        // it equals the memory ticket only when this exact bill is already the one copied; in that
        // case neither copy nor paste is offered.
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(this);
        currentTicket.setTBNo(tbNo);
        if (!currentTicket.equals(memoryTicket)) {
            UrlRecord url1 = section3.addUrl();
            url1.setName("复制此单到内存");
            url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            // Paste is offered only on a draft (status 0), only when something was copied earlier,
            // and only when the caller allows bills not sourced from sales orders.
            if (status == 0 && memoryTicket != null && enableNotODToBC) {
                UrlRecord url2 = section3.addUrl();
                url2.setName("粘贴");
                url2.setSite(memoryTicket.getPasteUrl("TFrmTranBC.modify", tbNo));
            }
        }
        // The sorting-sheet link is offered only on status 1 bills with no sorting sheet sent yet
        // (CWSortingCount_ zero or below), which stops the same sheet being sent twice.
        if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting") && status == 1) {
            int CWSortingCount = dataOut.head().getInt("CWSortingCount_");
            if (CWSortingCount <= 0) {
                UrlRecord col9 = section3.addUrl();
                col9.setName("发送仓别分拣单");
                col9.setSite("TFrmTranBC.printCWSorting").putParam("tbNo", tbNo);
            }
        }
    }



    /**
     * Adds the print links for the bill. Every print request goes to sendPrint with the same
     * export service and key; they differ only in printClassName and type.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        // 商品及外箱条码
        UrlRecord url2 = section.addUrl();
        url2.setName("商品及外箱条码");
        url2.setSite("TFrmTranBC.printPartBarCode");
        url2.putParam("tbNo", tbNo);
        // 销售单
        UrlRecord url3 = section.addUrl();
        url3.setName("销售单");

        UrlRecord url = new UrlRecord();
        url.setSite("TFrmTranBC.sendPrint");
        url.putParam("service", export.getService()).putParam("key", export.getKey());
        url.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
        url.putParam("printClassName", "TRptTranBC").putParam("type", "TranBC");

        // The print count is passed to alertPrint so the page can warn before a bill is printed
        // again; the courier slip goes straight to sendPrint without that step.
        int times = head.getInt("PrintTimes_");
        url3.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url.getUrl()));
        // 物流快递单
        UrlRecord url4 = section.addUrl();
        url4.setName("物流(快递)单");
        url4.setSite("TFrmTranBC.sendPrint");
        url4.putParam("service", export.getService());
        url4.putParam("key", export.getKey());
        url4.putParam("tbNo", tbNo);
        url4.putParam("status", status);
        url4.putParam("class", "TExportTranBC");
        url4.putParam("printClassName", "TRptCourier");
        url4.putParam("type", "Courier");

        // 出仓通知单
        UrlRecord url5 = section.addUrl();
        url5.setName("出仓通知单");
        url = new UrlRecord();
        url.setSite("TFrmTranBC.sendPrint");
        url.putParam("service", export.getService()).putParam("key", export.getKey());
        url.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
        url.putParam("printClassName", "TRptStockCWOut").putParam("type", "CWOut");
        // Only this account gets the isExport flag on the outbound notice print.
        if ("204017".equals(getCorpNo())) {
            url.putParam("isExport", "true");
        }
        url5.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url.getUrl()));

        // 客户专用
        if ("C00897".equals(head.getString("CusCode_")) && "171005".equals(getCorpNo())) {
            UrlRecord url7 = section.addUrl();
            url7.setSite("TFrmTranBC.sendPrint");
            url7.setName("客户甲专用");
            url7.putParam("tbNo", tbNo);
            url7.putParam("status", status);
            url7.putParam("printClassName", "TRptTranBCMJD");
            url7.putParam("service", export.getService());
            url7.putParam("key", export.getKey());
        }

        // 定制
        if ("224023".equals(getCorpNo())) {
            // 打印批号明细
            UrlRecord url8 = section.addUrl();
            url8.setSite("TFrmTranBC.sendPrint");
            url8.setName("打印批号明细");
            url8.putParam("service", export.getService());
            url8.putParam("key", export.getKey());
            url8.putParam("tbNo", tbNo);
            url8.putParam("status", status);
            url8.putParam("class", "TExportTranBC");
            url8.putParam("printClassName", "TRptLotDetail");
            url8.putParam("type", "TranBC");

            // 打印批号汇总
            UrlRecord url9 = section.addUrl();
            url9.setSite("TFrmTranBC.sendPrint");
            url9.setName("打印批号汇总");
            url9.putParam("service", export.getService());
            url9.putParam("key", export.getKey());
            url9.putParam("tbNo", tbNo);
            url9.putParam("status", status);
            url9.putParam("class", "TExportTranBC");
            url9.putParam("printClassName", "TRptLotSummary");
            url9.putParam("type", "TranBC");

        }

        // Plugins run last, so any print links they add appear after the built-in ones.
        PluginsFactory.getPluginsList(this, TFrmTranBC_modifyImpl.class).forEach(item -> {
            item.modify_attachPrint(section, tbNo, export, status);
        });
    }

    /**
     * Status is required: a missing or non-numeric value makes parseInt throw. A missing
     * appointLotNo parses as false, giving the normal lot number view.
     */
    public IPage selectLotNo() {
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BC lotNoBC = Application.getBean(this, LotNo_BC.class);
        lotNoBC.setAppointLotNo(Boolean.parseBoolean(getRequest().getParameter("appointLotNo")));
        return lotNoBC.selectLotNo(this, tbNo, status);
    }

    /**
     * Every export below follows one pattern: if the report service succeeds, its data is streamed
     * as that PDF; if it fails, the service message is written to the response as a PDF instead,
     * so the caller always receives a document.
     */
    public void exportDAPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCHasDAReport export = new TranBCHasDAReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf() throws DocumentException, IOException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        // 获取报表抬头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport export = new TranBCReport(getResponse());
            // A non-empty reportRptHead replaces the company name in the head before export, so
            // the printed title can differ from the account's name.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_132004() throws DocumentException, IOException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_132004 export = new TranBCReport_132004(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportOutPdf() throws IOException, DocumentException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData4.id());
        // Table_ selects the detail table the stock report reads; here it is TranB1.
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBCOutReport export = new TranBCOutReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportBCPdf() throws DocumentException, IOException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            PrintBCReport export = new PrintBCReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public IPage printCWSorting() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user and the modify form, so the bill number and the result
        // message are shared with TFrmTranBC.modify. try-with-resources closes it before the
        // redirect is rendered.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmTranBC.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.TAppTranBC.appendToCWSorting.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The message is stored for either outcome, so the modify page shows the result after
            // the redirect.
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "发送仓别分拣单执行完成！");
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    // 检查单据价格
    public IPage checkOriUP() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("单据价格检查");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
            if (!svr.exec("TBNo_", tbNo)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormHorizontal form = jspPage.createSearch(buff);
            new StringField(form, "销售单号", "TBNo_").setReadonly(true);
            new CodeNameField(form, "客户", "CusCode_").setNameField("CusName_").setReadonly(true);
            form.setRecord(dataOut.head());
            form.getButtons();
            form.readAll();

            String cusCode = dataOut.head().getString("CusCode_");
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            // All part codes are registered with prepare first, so the later price.of calls in the
            // loop can look up prices for every row together.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });
            // forEach leaves the cursor at the end of the data set, so it is reset before the
            // fetch loop that writes OldOriUP and NewPrice on each row.
            dataOut.first();
            while (dataOut.fetch()) {
                ProductPrice productPrice = price.of(dataOut.getString("PartCode_"));
                dataOut.setValue("OldOriUP", BatchGetCusLastUP.getCusLastUP(this, cusCode, dataOut.getString("PartCode_")).getOriUP());
                // NewPrice depends on the row quantity, because orGetCCPrice is given Num_.
                dataOut.setValue("NewPrice", productPrice.orGetCCPrice(dataOut.getDouble("Num_")).get());
            }
            // The cursor is reset again so the grid starts rendering from the first row.
            dataOut.first();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setId("grid");
            // The page size is set high enough that all lines of the document fit on one page for
            // the check.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            AbstractField col2 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col3 = new DoubleField(grid, "上次交易价", "OldOriUP", 4);
            col3.createText((record, html) -> {
                // 上次交易价 大于 标准价 the color font is '#47ae54';
                // 上次交易价 小于 标准价 the color font is 'red';
                // 上次交易价 等于 标准价 the color font is '#000';
                String color = "#000";
                // Same colour rule as the unit price column below: green above the standard price
                // GoodUP_, red below it, black when equal. Example: GoodUP_ 10 with OldOriUP 12
                // shows green "12".
                if (record.getDouble("OldOriUP") > record.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (record.getDouble("OldOriUP") < record.getDouble("GoodUP_")) {
                    color = "red";
                }
                html.print("<font style='color: %s'>%s</font>", color, Utils.formatFloat("0.##", record.getDouble("OldOriUP")));
            });
            DoubleField col7 = new DoubleField(grid, "最新报价", "NewPrice", 4);
            DoubleField col4 = new DoubleField(grid, "单价", "OriUP_", 4);
            col4.createText((rs, num) -> {
                // 单价 大于 标准价 the color font is '#47ae54';
                // 单价 小于 标准价 the color font is 'red';
                // 单价 等于 标准价 the color font is '#000';
                String color = "#000";
                if (rs.getDouble("OriUP_") > rs.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (rs.getDouble("OriUP_") < rs.getDouble("GoodUP_")) {
                    color = "red";
                }
                num.print("<font style='color: %s'>%s</font>", color, Utils.formatFloat("0.##", rs.getDouble("OriUP_")));
            });
            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 4);

            // Only phone clients get the custom multi-line layout; other clients show the columns
            // in the order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("单据价格检查");
        }
        return jspPage;
    }

    /**
     * A draft document (Status_ 0) is written to the shopping cart with its line count; any other
     * status removes it from the cart. The warehouse and customer are then stored for later pages,
     * and ordNo is cleared.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0)
            shop.write(TBType.BC, tbNo, dataOut.size());
        else
            shop.delete(TBType.BC, tbNo);

        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("ordNo", "");
    }

    // 发送单据打印
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String isExport = getRequest().getParameter("isExport");
            String url = String.format("TFrmTranBC.modify?tbNo=%s", tbNo);
            // For this one corp number, status 2 also counts as not yet in effect when deciding
            // whether printing is allowed.
            boolean isCus = "204017".equals(getCorpNo());
            // 单据未生效情况
            if (("0".equals(status) || (isCus && "2".equals(status))) && Utils.isEmpty(isExport)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }

                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BC.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }

            // These buffer values are what FrmSendPrint reads after the redirect. lastUrl sends
            // the user back to this document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");

            DataSet ds = obj.open(tbNo);
            String logistics = ds.head().getString("Logistics_");
            String recCode = ds.head().getString("RecCode_");

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name from the request is used as a JSON key whose value is the print
            // type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("logistics", logistics);
            params.put("recCode", recCode);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage sendPrintBarcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");

            String type = getRequest().getParameter("type");
            // "idCode" selects the inner-box barcode report with type idCode1. Any other or
            // missing type falls back to the outer-box report with idCode3.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            // The code list is passed with a "List:" prefix in params, and is also stored
            // unprefixed as codeAndNum.
            params.put("code", "List:" + getRequest().getParameter("code"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranBC.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 修改物流信息
    public IPage modifyLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("修改物流信息");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址");
        section1.addLine("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护");

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // tbNo comes from the modify form buffer, so an empty value means the user did not
                // arrive here from the modify page.
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                    return jspPage;
                }
                jspPage.addScriptFunction(html -> {
                    // selectLogistics fills the form from a chosen grid row. The cascading area
                    // selects are replaced with a single option holding the chosen value, because
                    // their option lists are filled only on the server for the current record.
                    html.println("function selectLogistics(area1, area2, area3, area4, area5, contact, tel) {");
                    html.println("    $('#Area1_').val(area1);");
                    html.println("    $('#Area2_').empty().append($('<option>').val(area2).text(area2));");
                    html.println("    $('#Area3_').empty().append($('<option>').val(area3).text(area3));");
                    html.println("    $('#Area4_').empty().append($('<option>').val(area4).text(area4));");
                    html.println("    $('#Area5_').val(area5);");
                    html.println("    $('#Contact_').val(contact);");
                    html.println("    $('#Tel_').val(tel);");
                    html.println("}");
                });
                DataRow record = obj.open(tbNo).head();
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranBC.setLogisticsTemplate");
                search.setId("logisticsForm");
                search.setRecord(record);
                boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);
                int status = record.getInt("Status_");
                // Status -1 shows all logistics fields read-only, with no save button and no
                // address picker.
                if (status == -1) {
                    new StringField(search, "物流公司", "Logistics_").setReadonly(true);
                    new StringField(search, "运单号码", "FastMail_").setReadonly(true);
                    new StringField(search, "货运方式", "FreightWay_").setReadonly(true);
                    new StringField(search, "收货地址", "Address_").setReadonly(true);
                    new StringField(search, "收货人员", "Contact_").setReadonly(true);
                    new StringField(search, "收货电话", "Tel_").setReadonly(true);
                } else {
                    footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord url1 = section2.addUrl();
                    url1.setName("客户资料修改");
                    url1.setSite("TFrmCusInfo.modify");
                    url1.putParam("code", record.getString("RecCode_"));

                    if (!Utils.isEmpty(record.getString("Logistics_")))
                        section2.addUrl().setName("打印快递单").setSite("TFrmTranBC.printLogistics").putParam("logistics", record.getString("Logistics_")).putParam("tbNo", tbNo);

                    StringField col1 = new StringField(search, "物流公司", "Logistics_");
                    col1.setDialog("showLogisticsDialog");
                    col1.setPlaceholder("请选择合适的物流公司");
                    new StringField(search, "物流单号", "FastMail_").setHidden(true);
                    new StringField(search, "货运方式", "FreightWay_");
                    BaseArea base = Application.getBean(BaseArea.class);
                    List<String> area1List = base.getBaseArea("Area1_");
                    OptionField fdArea1 = new OptionField(search, "省份", "Area1_");
                    for (String area : area1List) {
                        fdArea1.put(area, area);
                    }
                    OptionField fdArea2 = new OptionField(search, "城市", "Area2_");
                    OptionField fdArea3 = new OptionField(search, "县区", "Area3_");
                    OptionField fdArea4 = new OptionField(search, "街道", "Area4_");
                    new StringField(search, "详细地址", "Area5_").setPlaceholder("请输入收货人地址");
                    new StringField(search, "收货人员", "Contact_").setPlaceholder("请输入收货人姓名");
                    new StringField(search, "收货电话", "Tel_").setPlaceholder("请输入收货人电话");

                    // The form is read once here so the province value is available to fill the
                    // city list. It is read again after the city, district and street options are
                    // added, so each select keeps its stored value.
                    search.readAll();
                    jspPage.addScriptFile("js/area/BaseArea.js");
                    jspPage.addScriptCode(html -> {
                        html.println("page_main();");
                    });

                    if (!"".equals(fdArea1.getString())) {
                        List<String> area2 = base.getBaseArea(fdArea1.getString());
                        for (String area : area2) {
                            fdArea2.put(area, area);
                        }
                    }
                    if (!"".equals(fdArea2.getString())) {
                        // Lower area levels are looked up by joining the parent names with a
                        // backtick, for example "province`city" for the district list.
                        List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                        for (String area : area3) {
                            fdArea3.put(area, area);
                        }
                    }
                    if (!"".equals(fdArea3.getString())) {
                        List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                        for (String area : area4) {
                            fdArea4.put(area, area);
                        }
                    }
                    search.readAll();
                    //获取mongoDB该客户的其他收货信息
                    if (enableUpdateBCLogistics) {
                        String cusCode = record.getString("RecCode_");
                        MongoQuery mongo = new MongoQuery(this);
                        mongo.add("select * from %s", MongoTable.getCusInfo());
                        mongo.add("where corpNo_='%s'", getCorpNo());
                        mongo.add("and cusCode_='%s'", cusCode);
                        mongo.open();
                        DataSet dataSet = new DataSet();
                        // When the customer has no record in the collection, the page returns
                        // early with a message, so a pending msg in the buffer is neither shown
                        // nor cleared on this request.
                        if (mongo.eof()) {
                            jspPage.setMessage("当前客户暂时没有可用的收货地址");
                            return jspPage;
                        }
                        if (mongo.current().hasValue("receiving_")) {
                            dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                        }
                        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                        ItField it = new ItField(grid);
                        new StringField(grid, "省", "Area1_", 5);
                        new StringField(grid, "市", "Area2_", 5);
                        new StringField(grid, "县", "Area3_", 5);
                        new StringField(grid, "镇", "Area4_", 5);
                        new StringField(grid, "详细地址", "Area5_", 8);

                        StringField col5 = new StringField(grid, "收货地址", "address_", 12);
                        col5.setShortName("");
                        StringField col6 = new StringField(grid, "收货人员", "contact_", 6);
                        StringField col7 = new StringField(grid, "收货电话", "mobile_", 7);
                        OperaField opera = new OperaField(grid);
                        opera.setValue("选择");
                        opera.setShortName("");
                        opera.createUrl((rs, url) -> {
                            // Every field goes through jsString because the values come from
                            // stored customer data and are placed inside a quoted JavaScript call.
                            url.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s','%s','%s','%s')", jsString(rs.getString("Area1_")), jsString(rs.getString("Area2_")),
                                    jsString(rs.getString("Area3_")), jsString(rs.getString("Area4_")), jsString(rs.getString("Area5_")), jsString(rs.getString("contact_")), jsString(rs.getString("mobile_"))));
                        });
                        if (getClient().isPhone()) {
                            grid.addLine().addItem(it, col5, opera);
                            grid.addLine().addItem(col6, col7).setTable(true);
                        }
                    }
                }
                // The message is shown once and then cleared from the buffer, so it does not
                // appear again on the next visit.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * 修改物流信息，并且打印快递单
     *
     * @return IPage
     */
    public IPage setLogisticsTemplate() {
        JspPageDialog jspPage = new JspPageDialog(this);
        //修改物流
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
            }
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Logistics_", getRequest().getParameter("Logistics_"));
            headIn.setValue("FastMail_", getRequest().getParameter("FastMail_"));
            headIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_"));
            headIn.setValue("Area1_", getRequest().getParameter("Area1_"));
            headIn.setValue("Area2_", getRequest().getParameter("Area2_"));
            headIn.setValue("Area3_", getRequest().getParameter("Area3_"));
            headIn.setValue("Area4_", getRequest().getParameter("Area4_"));
            headIn.setValue("Area5_", getRequest().getParameter("Area5_"));
            headIn.setValue("Contact_", getRequest().getParameter("Contact_"));
            headIn.setValue("Tel_", getRequest().getParameter("Tel_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            ServiceSign svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            buff.setValue("msg", "物流信息修改成功，请您注意核查！");

            if (LogisticsTools.isPrintLogisticsTemplate(this))
                return new RedirectPage(this, "TFrmTranBC.printLogistics")
                        .put("tbNo", tbNo)
                        .put("logistics", headIn.getString("Logistics_"));
            else
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
        }//end try
    }

    /**
     * 打印快递单
     *
     * @return IPage
     */
    public IPage printLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.addLeftMenu("TFrmTranBC.modifyLogistics", "修改物流信息");
        header.setPageTitle("打印快递单");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("获取电子面单并打印");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String logistics = jspPage.getValue(buff, "logistics");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return jspPage;
            }
            jspPage.addScriptFile("js/retail/TFrmTranBC-2.js");
            jspPage.addScriptFile("js/retail/LodopFuncs.js");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("打印新快递单", String.format("javascript:printNum('%s', %s)", tbNo, logistics.contains("菜鸟")));

            ServiceSign svr = TradeServices.TAppTranBC.getFastMail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, "快递单号", "FastMail_", 5);
            OperaField opera = new OperaField(grid);
            opera.setValue("重新打印该快递单");
            opera.setShortName("");
            if (logistics.contains("菜鸟")) {
                opera.createUrl((record, url) -> {
                    String fastMail = record.getString("FastMail_");
                    //顺丰则重新刷新页面下载
                    if (fastMail.startsWith("SF"))
                        url.setSite("javascript:location.reload();");
                    else
                        url.setSite(String.format("javascript:getTempate_caiNiao('%s', '%s')", tbNo, fastMail));
                });
            } else {
                opera.createUrl((rs, url) -> {
                    url.setSite(String.format("javascript:getTempate('%s', '%s')", tbNo, rs.getString("FastMail_")));
                });
            }
            //本地云打印 下载
            if (logistics.contains("菜鸟")) {
                String ossSite = ObvoroOss.host() + "/";
                new OperaField(grid).createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    String ossUrl = record.getString("OssUrl_");
                    String fastMail = record.getString("FastMail_");
                    if (fastMail.startsWith("SF") && !Utils.isEmpty(ossUrl)) {
                        url.setSite(ossUrl).setTarget("_blank");
                        html.println("<a href='%s' target='_blank'>打印</a>",
                                ossSite + ossUrl);
                    }
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 获取菜鸟电子面单
     *
     * @return IPage
     */
    public IPage getTranBCs_caiNiao() throws ServiceException {
        JsonPage jsonPage = new JsonPage(this);
        //单号
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        //数量
        int num = Utils.strToIntDef(getRequest().getParameter("num"), 1);
        //调用服务
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        DataSet dataOut = svr.dataOut();
        int sum = 0;
        DataRow headOut = dataOut.head();
        Map<String, Object> tranBC = new HashMap<>();
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            Map<String, String> templateMap = new LinkedHashMap<>();
            String taskId = tbNo + "-" + (templateCount + i);
            headOut.setValue("TBNo_", taskId);

            //获取物流信息
            ILogisticsRequest express = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode, "");
            if (!express.send(dataOut))
                return jsonPage.setResultMessage(false, express.getMessage());

            String fastMail = express.getFastMail();
            if (fastMail == null)
                return jsonPage.setResultMessage(false, "获取物流单号失败");
            String standard = express.getTemplate();
            if (standard == null)
                return jsonPage.setResultMessage(false, "获取打印数据失败");
            String buildText = express.getBuildText();
            //保存有效物流单号、模版数据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", standard);
            headIn.setValue("BuildText_", buildText);
            if (!svr1.exec()) {
                return jsonPage.setResultMessage(false, svr1.message());
            }
            // 待打印的物流模版
            templateMap.put("template", standard);
            templateMap.put("fastMail", fastMail);
            templateList.add(templateMap);

            sum++;
            String custom = "";
            String print = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail, standard, custom);
            prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));
        }

        tranBC.put("printName", printName);
        tranBC.put("logistics", logistics);
        tranBC.put("printTemplate", templateList);
        tranBC.put("tbNo", tbNo);
        String msg = String.format("成功获取%s个快递单", sum);
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);
        result.put("prints", prints);
        result.put("logisticsCode", logisticsCode);
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 获取电子面单
     *
     * @return IPage
     */
    public IPage getTranBCs() throws Exception {
        JsonPage jsonPage = new JsonPage(this);
        //单号
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }
        //数量
        String num = getRequest().getParameter("num");
        int n = 0;
        if (!"".equals(num)) {
            n = Integer.parseInt(num);
        }
        LocalService svr;
        svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        int sum = 0;
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        String fastMail = headOut.getString("FastMail_");
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, String> template = new LinkedHashMap<>();
            headOut.setValue("TBNo_", tbNo + "-" + (templateCount + i));
            tranBC.put("printName", printName);
            tranBC.put("logistics", logistics);

            KdApiEOrderDemo kdNiao = new KdApiEOrderDemo(getCorpNo());

            KdElectronicReturn kdr = kdNiao.setData(svr.dataOut());
            if (!kdr.getSuccess()) {
                return jsonPage.setResultMessage(false, kdr.getReason());
            }
            fastMail = kdr.getOrder().getLogisticCode();

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", kdr.getPrintTemplate());
            if (!svr1.exec()) {
                return jsonPage.setResultMessage(false, svr1.message());
            }
            template.put("template", kdr.getPrintTemplate());
            template.put("fastMail", fastMail);
            templateList.add(template);
            sum++;
        }
        tranBC.put("printTemplate", templateList);

        List<Object> goods = new ArrayList<>();
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }
        tranBC.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBC.put("fastMail", fastMail);
        tranBC.put("contact", headOut.getString("Contact_"));
        tranBC.put("tel", headOut.getString("Tel_"));
        tranBC.put("addressC", headOut.getString("Address_"));
        tranBC.put("manageNo", headOut.getString("ManageNo_"));
        tranBC.put("goods", goods);
        tranBC.put("remark", headOut.getString("Remark_"));
        tranBC.put("company", headOut.getString("Company_"));
        tranBC.put("mobile", headOut.getString("Mobile_"));
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"),
                headOut.getString("CityName"), headOut.getString("ExpAreaName"), headOut.getString("Address"));
        tranBC.put("addressB", address);
        tranBC.put("tbNo", tbNo);
        String msg = String.format("成功获取%s个快递单", sum);
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);
        jsonPage.setData(result);

        return jsonPage;
    }

    /**
     * 根据快递单号获取电子面单
     *
     * @return page
     */
    public IPage getTemplate_caiNiao() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据编号不允许为空！");
        }
        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail)) {
            return jsonPage.setResultMessage(false, "快递单为空！");
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail)) {
            return jsonPage.setResultMessage(false, svr.message());
        }

        DataRow headOut = svr.dataOut().head();
        String printName = headOut.getString("PrintName_");
        String standard = headOut.getString("Template_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        String taskId = tbNo + "-" + Utils.random(1000);
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        String custom = "";
        String print = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail, standard, custom);
        prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("prints", prints);
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 根据快递单号获取电子面单
     *
     * @return page
     */
    public IPage getTemplate() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }
        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail)) {
            return jsonPage.setResultMessage(false, "快递单为空！");
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        tranBC.put("printTemplate", headOut.getString("Template_"));
        tranBC.put("printName", headOut.getString("PrintName_"));
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 快递单搜索
     */
    public IPage searchLogistics() {
        // 设置一些基本资料
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("快递单搜索");
        // 添加右上按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击搜索框对快递单号进行查询");
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchLogistics")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            // 生成搜索布署器
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.searchLogistics")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // Extra conditions stay hidden on phones and are offered as optional on other clients,
            // each with its own saved template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_searchLogistics_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchLogistics_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 增加条件字段：快递单号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("快递单号", "FastMail_"), "MaxRecord_"));
            // The result cap is seeded to 500 before readAll, so a submitted value replaces it but
            // a first visit still limits the query.
            search.dataRow().setValue("MaxRecord_", 500);
            // 增加销售单号，默认为"BC*"
            search.addBlock(formStyle.getString("销售单号", "TBNo_"));
            // The defaults below are set before readAll, which lets submitted values override
            // them; "BC*" limits the search to sales bills by number prefix.
            search.dataRow().setValue("TBNo_", "BC*");
            // 加入起始日期，截止日期开关
            search.addBlock(formStyle.getDate("单号起始", "TBDate_From")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both dates default to today, so an unsubmitted first load shows only today's bills.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.addBlock(formStyle.getDate("单号截止", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new FastDate());
            // 增加查询字段：收货客户
            search.addBlock(formStyle.getCodeName("收货客户", "RecCode_",
                            new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取收货客户"))
                    .display(display);
            // 物流公司
            search.addBlock(formStyle.getString("物流公司", "Logistics_")
                            .dialog(new String[]{DialogConfig.showLogisticsDialog()})
                            .placeholder("请选择物流公司"))
                    .display(display);
            // 加载条件配置
            search.loadConfig(this);
            // Values are only read from the request when "submit" is present, so buffered or
            // default values apply otherwise.
            search.readAll(getRequest(), "submit");
            // 调用服务
            ServiceSign svr = TradeServices.TAppTranBC.searchLogistics.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 查询结果输出
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setDataSet(dataOut);
            // Rows are only split across three lines on phones; elsewhere the grid keeps its
            // default one-row layout of all columns, so a new column added above appears on the PC
            // view without further wiring.
            grid.setId("grid");
            // 序号
            AbstractField it = new ItField(grid);
            // 销售单号
            AbstractField col1 = new TBNoField(grid, "销售单号", "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // 出货日期
            DateField col2 = new DateField(grid, "出货日期", "TBDate_");
            // 客户简称
            CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            col4.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", getClass().getSimpleName() + ".searchLogistics");
            });
            // 收货客户
            CusField col5 = new CusField(grid, "收货客户", "RecCode_", "RecName");
            col5.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("RecCode_"));
                url.putParam("url", getClass().getSimpleName() + ".searchLogistics");
            });
            //物流公司
            new StringField(grid, "物流公司", "Logistics_", 6);
            // 快递单号
            StringField col3 = new StringField(grid, "快递单号", "FastMail_", 6);
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            }
            // A message left in the buffer by another action is shown once and then cleared, so it
            // does not reappear on the next search.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 重取账面库存
     */
    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 输入定义
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // 取缓存中的销售单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单！");
                // The message set on this dialog page is not carried by the redirect, so the
                // modify page does not show it; only values written to the buffer survive.
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            // 取dsBC的数据
            DataSet dsBC = obj.open(tbNo);
            // 判断选项的值
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            // 把dsBC数据放入ds2
            DataSet ds2 = new DataSet();
            // The service is told which bill to update through the head row; the body rows carry
            // only part code and stock figure, matched back by PartCode_.
            ds2.head().setValue("TBNo_", tbNo);
            while (dsBC.fetch()) {
                ds2.append();
                ds2.setValue("PartCode_", dsBC.getString("PartCode_"));
                // 判断选项，有可用量
                if (avaiStockOption) {
                    // Available stock already has this bill's own quantity reserved against it, so
                    // Num_ is added back; otherwise re-saving the bill would count its own lines
                    // as unavailable and under-report stock by that amount.
                    ds2.setValue("CurStock_", GetStockDetail.getAvaiNum(this, dsBC.getString("PartCode_"),
                            dsBC.getString("CWCode_")) + dsBC.getDouble("Num_"));// 可用量＋本单数量
                } else {
                    // With the option off the book stock is used as is, because book stock is not
                    // reduced by an unposted bill and adding Num_ would double count it.
                    ds2.setValue("CurStock_", GetStockDetail.getStockNum(this, dsBC.getString("PartCode_"),
                            dsBC.getString("CWCode_")));
                }
            }
            // 调用服务更新库存
            ServiceSign svr2 = TradeServices.TAppTranBC.updateCurStock.callLocal(this, ds2);
            if (svr2.isFail()) {
                // Messages are written to the modify buffer because the redirect drops the current
                // page; the modify page reads and clears "msg" on its next render.
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            buff.setValue("msg", "重取账面库存已完成！");
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }

    /**
     * 更新品名规格
     */
    public IPage updateDescSpec() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // 取缓存中的销售单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单！");
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            // 调用服务
            ServiceSign svr2 = TradeServices.TAppTranBC.updateDescSpec.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "更新品名规格完成！");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * 对查询出来的销售单进行签核
     */
    public IPage check() {
        // Two buffers are kept: the modify-page buffer for messages shown after editing, and the
        // list-page buffer for the empty-number case that sends the user back to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A refusal ("0") needs a remark; any other isAgree value, including a missing one, is
            // treated as agreement further down.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 销售单号为空时返回列表页
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", "销售单号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "TFrmTranBC");
            }
            // 传入的是一个DataSet
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days to keep it, so an empty expiration
                // time is rejected before the service is called.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // Only an explicit "1" demands a signature; a missing isAgree passes this check
                // yet is still sent as agreement.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // 调用服务
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The flag tells the modify page that a workflow check just happened; messages for
            // failures go to the same buffer under "msg".
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranBC.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 物流信息签核
     */
    public IPage checkLogistics() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranBC.selectLogistics?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 传入的是一个DataSet
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // Unlike check(), tbNo is not tested for emptiness here, so a request without flowTBNo
            // fails on substring rather than redirecting.
            dataIn.head().setValue("TB_", tbNo.substring(0, 2))
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark);
            // 调用服务
            ServiceSign svr = CustomServices.TApp131001.checkLogistics.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranBC.selectLogistics?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("msg", "签核处理完成！");
            return new RedirectPage(this, "TFrmTranBC.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 打印销售单条码标签
     */
    public void printBarCodeBC() throws IOException, DocumentException, WorkingException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = TradeServices.TAppTranBC.GetReportData1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();

        // The PDF is written straight to the response, so this action returns no page; a failed
        // data call raises WorkingException before any output starts.
        ExportPdf export = new ExportPdf(this, this.getResponse());
        // 指定报表模板
        export.setTemplateId("TranBCReportBarCode");
        export.getTemplate().setDataSet(dataOut);
        export.export();
    }

    /**
     * 上传附件FrmUploadFile
     */
    public IPage uploadFile() {
        // The upload helper is fetched as a bean per call and told the form id, so attachments
        // stay grouped under this form and permission checks use it.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TOrd", "销售管理");
        build.addMenuPath("TFrmTranBC", "销售单");
        build.addMenuPath("TFrmTranBC.modify", "修改销售单");
        build.setFormId("TFrmTranBC");
        //开启权限验证
        build.enableSecurity(true);
        return build.execute();
    }

    /**
     * 上传
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranBC");
        //开启权限验证
        build.enableSecurity(true);
        return build.upload();
    }

    /**
     * 删除附件
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranBC");
        //开启权限验证
        build.enableSecurity(true);
        return build.deleteFile();
    }

    /**
     * 批量导入物流信息
     */
    public IPage importExcel_212025() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // 设置一些基本资料
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("Excel导入");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");

        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        // 添加右上按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：请下载模板填写正确的销售单号及物流信息后导入系统");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranBC.importExcel_212025");
            imp.init();

            // The two hidden flags are mutually exclusive in practice: a template download writes
            // straight to the response, so null is returned and no page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 解析文件
                DataSet dataSet = imp.dataSet();
                // An empty list of uploaded files means nothing was chosen; each uploaded file is
                // otherwise imported and posted on its own.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        this.excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form)
                    .setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * 调用服务端导入物流信息
     */
    private void excelAppend(DataSet data, UIForm form) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, WorkingException {
        DataSet dataIn = new DataSet();
        // The cursor is reset so every row is copied even if the reader left it past the start.
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }
        ServiceSign svr = TradeServices.TAppTranBC.importLogisticsInfo.callLocal(this, dataIn);
        if (svr.isFail()) {
            // Throwing stops the remaining files from importing; rows already accepted by earlier
            // calls are not rolled back here.
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Shows sales lines within the searched dates with unit price, discount and standard sale
     * price side by side so prices can be rechecked, and offers an Excel export of the same
     * result.
     */
    public IPage checkBCUP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("复查销售价");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统最多支持最近100天的记录检查哦");

        // The buffer key includes the user code and this entry point, so each user keeps their own
        // last search for this page, separate from the one used by reportForm.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBC.checkBCUP"});) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.checkBCUP").buffer(buff).dataRow(new DataRow()).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search");
            // Phones get the compact template with the customer and class blocks hidden by
            // default; other clients get the PC template where they can be chosen for display.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search_pc");
            }

            cn.cerc.ui.ssr.form.SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true)));
            search.addBlock(formStyle.getDate("起始日期", "TBDate_From").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());

            search.addBlock(formStyle.getDate("截止日期", "TBDate_To").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getCodeName("客户搜索", "CusCode_", new String[]{DialogConfig.showCusDialog()}).placeholder("请点击获取客户")).display(display);
            search.addBlock(formStyle.getString("商品类别", "partClass").dialog(new String[]{DialogConfig.showProductClassDialog()}).placeholder("请点击选择商品类别").readonly(true)).display(display);

            search.loadConfig(this);
            // Reading the request and buffer must come after the defaults above are set, so values
            // the user submitted or saved earlier replace today's dates.
            search.readAll(getRequest(), "submit");

            // The 100-day limit is measured from today back to the end date, not from the start
            // date; an end date 101 days ago is rejected even though the help line speaks of the
            // start date. A start date far in the past still passes as long as the end date is
            // recent.
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_To")) > 100) {
                jspPage.setMessage("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！");
                return jspPage;
            }
            // A copy of the search row is sent, so the class fields added below are not written
            // back into the form or its buffer.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The product class comes from the dialog as levels joined by "->", for example
            // "A->B->C" gives Class1_=A, Class2_=B, Class3_=C. An empty value splits to a single
            // empty string, so Class1_ is then set to "" rather than left out. Levels beyond the
            // third are dropped.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = TradeServices.TAppTranBC.checkBCUP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col1.createUrl((r, u) -> {
                u.setSite("CusInfo");
                u.putParam("code", r.getString("CusCode_"));
                u.putParam("url", this.getClass().getSimpleName() + ".checkBCUP");
            });
            DateField col9 = new DateField(grid, "单据日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "单据单号", "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col10 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col8 = new DoubleField(grid, "销售标准价", "OutUP_", 4);

            // Line layout is only built for phones; other clients show the columns in the order
            // they were created.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col8).setTable(true);
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出到Excel").setSite("TFrmTranBC.exportBCUP");
            // The export link carries the service id and export key so exportBCUP can rerun the
            // same query through the export queue instead of recomputing it from the page.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportBCUP() throws WorkingException {
        // The first argument must match the buffer key used by checkBCUP so the export sees the
        // same search conditions.
        return new ExportExcelQueue(this).export("TFrmTranBC.checkBCUP", "TFrmTranBC.exportBCUP");
    }

    /**
     * Builds the custom commission report from planned-date, customer, sales and buyer filters
     * plus two commission rates and an exchange rate, then lists amounts and both commission
     * values per line.
     */
    public IPage reportForm() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("定制提成报表");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("定制提成报表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBC"});) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.reportForm");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            DateField fdDateFrom = new DateField(search, "计划交期起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both planned-date bounds default to today, so a first visit shows a single day's
            // report.
            search.current().setValue(fdDateFrom.getField(), new FastDate());

            DateField fdDateTo = new DateField(search, "计划交期截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "发票号码", "InvoiceNo_");

            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "品名查询", "PartType_");

            CodeNameField fdCusCode = new CodeNameField(search, "搜索客户", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            CodeNameField fdSalesCode = new CodeNameField(search, "业务人员", "SalesCode_");
            fdSalesCode.setPlaceholder("请点击获取业务人员");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            CodeNameField fdBuyerCode = new CodeNameField(search, "采购人员", "BuyersCode_");
            fdBuyerCode.setPlaceholder("请点击获取采购人员");
            fdBuyerCode.setDialog(DialogConfig.showsalesmanDialog());

            // Default commission rates are 1.5% and 0.6%; for an RMB total of 10000 they would
            // give 150 and 60.
            DoubleField rate1 = new DoubleField(search, "提成率1", "Rate_1");
            search.current().setValue(rate1.getField(), 0.015);
            DoubleField rate2 = new DoubleField(search, "提成率2", "Rate_2");
            search.current().setValue(rate2.getField(), 0.006);

            // Default exchange rate of 1 treats amounts as already in RMB.
            DoubleField tax = new DoubleField(search, "汇率", "ExRate_");
            search.current().setValue(tax.getField(), 1.00);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Values read here override the defaults above with the user's submission or the
            // buffered previous search.
            search.readAll();

            // Rates and exchange rate are checked as text before the service call, because a
            // non-numeric value typed by the user would otherwise reach the report calculation.
            if (Utils.isNotNumeric(search.current().getString("Rate_1")) || Utils.isNotNumeric(search.current().getString("Rate_2"))) {
                jspPage.setMessage("请输入正确的提成率格式！");
                return jspPage;
            }
            if (Utils.isNotNumeric(search.current().getString("ExRate_"))) {
                jspPage.setMessage("请输入正确的汇率格式！");
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranBC.addReportForm.callLocal(this, search.current());
            // On failure the service message is shown on the page and no grid or export link is
            // built.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col = new StringField(grid, "销售单计划日期", "OutDate_", 6);
            StringField col1 = new StringField(grid, "发票号码", "InvoiceNo_", 6);
            StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col3 = new StringField(grid, "单身备注", "PoNo_", 6);
            StringField col4 = new StringField(grid, "品名描述", "PartType_", 6);
            StringField col5 = new StringField(grid, "颜色", "EnSpec_", 6);
            DescSpecField col6 = new DescSpecField(grid, "产品描述", "Code_");
            StringField col7 = new StringField(grid, "数量", "Num_", 6);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "销售单价", "OriUP_", 6);
            col8.setAlign("center");
            DoubleField col9 = new DoubleField(grid, "销售总金额", "sum_", 6);
            col9.setAlign("center");
            StringField col10 = new StringField(grid, "币别", "Currency_", 6);
            col10.setAlign("center");
            DoubleField col11 = new DoubleField(grid, "汇率", "ExRate_", 6);
            col11.setAlign("center");
            DoubleField col12 = new DoubleField(grid, "人民币销售总金额", "RmbGet_", 6);
            col12.setAlign("center");
            DoubleField col13 = new DoubleField(grid, "业务提成1", "SaleGet_", 6);
            col13.setAlign("center");
            DoubleField col14 = new DoubleField(grid, "业务提成2", "BuyGet_", 6);
            col14.setAlign("center");
            UserField col15 = new UserField(grid, "业务人员", "SalesCode_", "SaleName_");
            col15.setAlign("center");
            UserField col16 = new UserField(grid, "采购人员", "BuyersCode_", "BuyName_");
            col16.setAlign("center");

            // As in checkBCUP, the stacked layout applies only on phones.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col8, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord url4 = section4.addUrl();
            url4.setName("导出到XLS").setSite("TFrmTranBC.exportDetails");
            url4.putParam("service", svr.id());
            url4.putParam("exportKey", svr.getExportKey());

        }
        return jspPage;
    }

    public IPage exportDetails() throws WorkingException {
        // The first argument matches the buffer key of reportForm, which is just the class name,
        // so the export reuses that form's saved conditions.
        return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmTranBC.exportDetails");
    }

    public IPage searchOW() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("查看出库申请单");
        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranBC.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), "TFrmTranBC.searchOW")) {

                // The values come from the modify form's buffer, so this page works both with
                // request parameters and when reopened without them.
                String tbNo = page.getValue(buff, "tbNo");
                String cwCode = page.getValue(buff, "cwCode");

                // An empty sale number goes back to the modify page with a message, and no remote
                // call is made.
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "销售单号不能为空！");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }

                // The warehouse must have an access record with status 2; otherwise a
                // WorkingException stops the page here, before anything is written to buff1.
                DataSet dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, where -> {
                    where.eq("wh_code_", cwCode);
                    where.eq("status_", 2);
                }).isEmptyThrow(() -> new WorkingException("未申请接入云仓，请先申请通过后再操作！")).dataSet();

                // This corporation number decides which remote tenant the download below runs
                // against, and it is kept for the print step.
                String corpNo = dataCsmAccess.getString("csm_corp_no_");

                // These two values are saved under the "TFrmTranBC.searchOW" buffer so sendOWPrint
                // can read them back after the user leaves this page.
                buff1.setValue("tbNo", tbNo);
                buff1.setValue("csm_corp_no_", corpNo);

                DataRow dataRow = new DataRow();
                dataRow.setValue("origin_no_", tbNo);

                // The remote call is signed with the cloud warehouse corporation's token, so the
                // outbound request is looked up by the sale number in that tenant's data.
                ServiceSign svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
                DataSet dataOW = svr.dataOut();

                // An empty result means no outbound request carries this sale number; the message
                // is put in the modify page's buffer so it shows after the redirect.
                if (dataOW.eof()) {
                    buff.setValue("msg", "出库申请单号未找到，请检查数据");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }

                // 构建头面板
                UIFormHorizontal form = page.createSearch(buff);
                // The header fields read from the downloaded head row, and the grid reads its
                // detail rows.
                form.setRecord(dataOW.head());
                new StringField(form, "单据状态", "status_").setHidden(true);
                new StringField(form, "出库申请单号", "tb_no_").setReadonly(true);
                new CodeNameField(form, "托管企业", "entrust_code_").setNameField("est_name_").setReadonly(true);
                new StringField(form, "单据日期", "tb_date_").setReadonly(true);
                new StringField(form, "存储仓别", "wh_code_").setReadonly(true);
                new CodeNameField(form, "付款客户", "cus_code_").setNameField("cus_name_").setReadonly(true);
                new StringField(form, "计划交期", "out_date_").setReadonly(true);
                new StringField(form, "管理编号", "manage_no_").setReadonly(true);
                new StringField(form, "备注", "remark_").setReadonly(true);
                new StringField(form, "物流公司", "logistics_").setReadonly(true);
                new StringField(form, "物流单号", "fast_mail_").setReadonly(true);
                new StringField(form, "货运方式", "freight_way_").setReadonly(true);
                new DoubleField(form.getExpender(), "总数量", "total_num_").setReadonly(true);
                new DoubleField(form.getExpender(), "总金额", "total_amount_").setReadonly(true);

                // 构建明细面板
                UIForm acForm = new UIForm(page.getContent());
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                // A page size of 10000 keeps every detail line on one page, because this view has
                // no paging controls.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, "序", "it_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(grid, "品名规格", "part_code_", 4);
                col1.createText((record, html) -> {
                    html.print(record.getString("Desc_") + " " + record.getString("Spec_"));
                });
                col1.setReadonly(true);
                AbstractField col2 = new DoubleField(grid, "库存量", "stock_", 4).setReadonly(true);
                AbstractField col3 = new DoubleField(grid, "数量", "num_", 3).setReadonly(true);
                AbstractField col6 = new DoubleField(grid, "体积", "Volume_", 4).setReadonly(true);
                AbstractField col7 = new DoubleField(grid, "重量", "Weight_", 4).setReadonly(true);
                AbstractField col8 = new StringField(grid, "出库单号", "os_no_", 4).setReadonly(true);
                // On phones the columns are regrouped into stacked lines; on other clients the
                // grid keeps its plain column layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
                // 构建下列表功能
                UIToolbar toolbar = page.getToolBar(this);
                // The export key ties the print request to this exact download result, so the
                // printed list matches what is on screen.
                ExportFile export = new ExportFile("SvrTranOW.download", svr.getExportKey());

                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印清单");
                UrlRecord url = section3.addUrl();
                url.setSite("TFrmTranBC.sendOWPrint");
                url.setName("出库申请单");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                // The print link passes the head's number and status so the print page gets the
                // values of the document that was found.
                url.putParam("tbNo", dataOW.head().getString("tb_no_"));
                url.putParam("status", dataOW.head().getString("status_"));
                url.putParam("class", "TExportTranOW");
                url.putParam("printClassName", "TRptTranOW");
                url.putParam("type", "TranOW");
            }
            return page;
        }
    }

    public IPage sendOWPrint() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchOW")) {

            // 获取请求参数
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // The return link uses the number saved by searchOW in buff1, not the request
            // parameter, so the way back opens the document that was last viewed.
            String url = String.format("TFrmTranBC.searchOW?tbNo=%s", buff1.getString("tbNo"));
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OW.name());
            buff.setValue("tableName", "outbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");
            // In the print buffer, "service" holds the cloud warehouse corporation number, while
            // the JSON params below hold the export service name under the same key.
            buff.setValue("service", buff1.getString("csm_corp_no_"));

            // 使用 JSON 构建参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name from the request is used as a JSON key with the type as its
            // value. If that parameter is missing, the put call gets a null key.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            // All print parameters are stored as one JSON string, and FrmSendPrint reads the
            // command and params from its own buffer after the redirect.
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 查看销售单明细选择的批号明细
     */
    public IPage searchLotNoDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("查看批号明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看销售单明细选择的批号明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // The sale number is read from the modify page's buffer only, so this page shows lines
            // for whatever document that page last stored.
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            // When the service fails, its message is shown on the page and no grid is built.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "商品编号", "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col3 = new StringField(grid, "英文品名", "EnDesc_", 6);
            StringField col4 = new StringField(grid, "批号", "LotNo_", 6);
            StringField col5 = new StringField(grid, "仓别", "CWCode_", 6);
            StringField col6 = new StringField(grid, "数量", "Num_", 6);
            // On phones the fields are regrouped into stacked lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            return jspPage;
        }
    }

    /**
     * 查询销售记录明细变更
     *
     * @return 查询页面
     */
    public IPage saleLog() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("销售数量明细变更查询");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售数量明细变更查询");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.saleLog")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.saleLog").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the user filter starts hidden; on other clients it can be shown on demand,
            // and each client type uses its own saved template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_saleLog_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_saleLog_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 搜索关键字
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getString("销售单号", "TBNo_").autofocus(true));
            // 起始日期
            search.addBlock(formStyle.getDate("起始日期", "DateFrom_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The default range is the current month, from its first day to its last day. Because
            // readAll runs afterwards, values from the request or buffer replace these defaults.
            search.dataRow().setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            // 截止日期
            search.addBlock(formStyle.getDate("截止日期", "DateTo_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("DateTo_", new Datetime().toMonthEof().getDate());

            search.addBlock(formStyle
                            // 制单人员↓
                            .getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})
                            .placeholder("请点击获取制单人员"))
                    .display(display);

            // The saved layout for the template id chosen above is loaded before the request is
            // read.
            search.loadConfig(this);

            // 读取参数条件
            search.readAll(getRequest(), "submit");

            // These two conditions are set after readAll, so request values cannot change them.
            // The query always covers quantity changes on sales documents.
            search.dataRow().setValue("Field_", "Num_");
            search.dataRow().setValue("TB_", TBType.BC.name());
            // 读取数据
            ServiceSign svr = TradeServices.TAppTranBC.searchSaleLog.callLocal(this, search.dataRow());
            // When the query fails, the page shows only the message and the search form.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 创建 grid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_");
            AbstractField col2 = new DoubleField(grid, "旧数量", "OldValue_", 4);
            AbstractField col3 = new DoubleField(grid, "新数量", "NewValue_", 4);
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            AbstractField col5 = new StringField(grid, "变更说明", "Log_", 12);
            UserField col6 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
            AbstractField col7 = new StringField(grid, "建档日期", "AppDate_", 8);
            // On phones the columns are regrouped into stacked lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists the current customer's sales return lines so they can be picked and added to the sales
     * order.
     */
    public IPage selectAGToBC() throws DataException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("从销售退货单导入");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:shop_addTBNo(getParams('AG', 'BC', 'chkPartCode'))");

        jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
        jspPage.addScriptCode(html -> html.print("page_main();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectAGToBC")) {
            // 取得指定的客户代码
            String cusCode = jspPage.getValue(buff, "cusCode");
            // The customer code is placed in the buffer before this page is opened; without it
            // there is no customer to filter returns by.
            if (Utils.isEmpty(cusCode)) {
                return jspPage.setMessage("缓存出错，找不到客户代码");
            }

            // 根据客户代码取得客户资料
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException("找不到客户代码：%s", cusCode));
            // 根据客户代码取得客户权限资料
            ReportOptions report = new ReportOptions(this);
            // The customer's price level decides whether price and amount columns are hidden
            // further down.
            TUserUPControl upControl = report.getUpControl(cusInfo.getOutUPLevel_());

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            // 创建查询区
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search");
            // Phones get the collapsed search layout; other devices switch to the PC template with
            // optional fields set to choose-to-show.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            // 客户参照选择
            search.addBlock(formStyle.getString("出货客户", "CusName_").readonly(true));
            // The customer name is also kept in the buffer so the search form shows it after a
            // reload.
            search.dataRow().setValue("CusName_", cusInfo.getShortName_());
            buff.setValue("CusName_", cusInfo.getShortName_());
            search.dataRow().setValue("CusCode_", cusCode);

            search.addBlock(formStyle.getDate("单号起始", "StartDate_"));
            search.dataRow().setValue("StartDate_", new FastDate().toMonthBof());
            search.addBlock(formStyle.getDate("单号截止", "EndDate_"));
            search.dataRow().setValue("EndDate_", new FastDate().toMonthEof().getDate());

            search.addBlock(formStyle.getCodeName("退货客户", "RecCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(formStyle
              .getString("单据编号", "TBNo_")).display(display);
            search.loadConfig(this);
            // Request values read on submit override the defaults above, and the search then runs
            // with the merged row.
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value packs order number, line number and quantity, split with a
            // backtick; AGAppendBody splits it back the same way.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
              record.getString("TBNo_"), record.getString("It_"), record.getString("Num_")));

            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "退货单号", "TBNo_");
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, "包装量", "Rate1_", 4);
            DoubleField col5 = new DoubleField(grid, "件数", "Num1_", 2);
            StringField col6 = new StringField(grid, "单位", "Unit_", 3);
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col7;
            if (avaiStockOption)
                col7 = new DoubleField(grid, "可用库存", "Stock", 4);
            else
                col7 = new DoubleField(grid, "库存量", "Stock", 4);
            DoubleField col8 = new DoubleField(grid, "数量", "Num_", 4);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col9 = new BooleanField(grid, "赠品", "IsFree_", 3);
            AbstractField col10 = new DoubleField(grid, "销售价", "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // Width 0 hides price and amount when the customer's price control is upHide.
            if (upControl == TUserUPControl.upHide) {
                col10.setWidth(0);
                col11.setWidth(0);
            }
            // Only phones get the grouped multi-line layout; elsewhere the grid keeps its default
            // columns.
            if (isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Appends the selected sales return lines (AG) to the sales order being edited (BC) and writes
     * a JSON reply with msg, and on success num and menu.
     */
    public void AGAppendBody() throws IOException {
        // 销售退货单转销售单 AG->BC
        var jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        String msg;
        try (var bcRecord = new TFrmTranBCRecord(this);
             var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectAGToBC");
             var buffBC = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.modify")) {
            String tbNoAG = jspPage.getValue(buff, "TBNo_");
            String cusCode = jspPage.getValue(buff, "cusCode");
            String startDate = jspPage.getValue(buff, "StartDate_");
            String endDate = jspPage.getValue(buff, "EndDate_");
            String searchText = jspPage.getValue(buff, "SearchText_");

            String[] products = getRequest().getParameterValues("products");
            StringBuilder msg2 = new StringBuilder();
            StringBuilder msg3 = new StringBuilder();

            // Each product value is "TBNo`It`Num", as written by the checkbox column in
            // selectAGToBC.
            if (products == null || products.length == 0) {
                map.put("msg", "请选择销售退货单记录，再执行加入操作");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            //term：查询条件
            DataRow headIn = new DataRow();
            // With no start date in the buffer the current month is used, matching the default on
            // the selection page.
            if (!Utils.isEmpty(startDate)) {
                headIn.setValue("StartDate_", startDate);
                headIn.setValue("EndDate_", endDate);
            } else {
                headIn.setValue("StartDate_", new FastDate().toMonthBof());
                headIn.setValue("EndDate_", new FastDate().toMonthEof());
            }
            if (!Utils.isEmpty(tbNoAG))
                headIn.setValue("TBNo_", tbNoAG);

            if (!Utils.isEmpty(cusCode))
                headIn.setValue("CusCode_", cusCode);

            if (!Utils.isEmpty(searchText))
                headIn.setValue("SearchText_", searchText);

            // The search runs again with the buffered conditions, so dsAG holds the same rows the
            // user saw when ticking the boxes.
            ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            DataSet dsAG = svr.dataOut();
            // The sales order number comes from the modify page's buffer, and new rows are
            // appended to it.
            DataSet dsBC = bcRecord.open(jspPage.getValue(buffBC, "tbNo"));
            String bcCusCode = dsBC.head().getString("CusCode_");
            String currency = dsBC.head().getString("Currency_");
            
            boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // cusCode comes from the buffer this page shares with selectAGToBC; rows of another
            // customer's order must not be mixed in. A missing cusCode throws here.
            if (!cusCode.equals(bcCusCode)) {
                map.put("msg", "销售退货单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            for (var item : products) {
                // Assumes three backtick-separated parts; a malformed value throws
                // ArrayIndexOutOfBoundsException.
                String[] items = item.split("`");
                String tbNo = items[0];
                String it = items[1];
                double num = Utils.strToDoubleDef(items[2], 0);
                String descSpec;
                // A selected line missing from the search result, or already on the sales order,
                // is only recorded in msg2; the loop keeps going so every problem is reported in
                // one reply.
                if (!dsAG.locate("TBNo_;It_", tbNo, it)) {
                    msg = String.format("销售退货单%s单序%s不存在。<br/>", tbNo, it);
                    msg2.append(msg);
                } else if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsAG.getString("PartCode_"),
                  dsAG.getDouble("SpareNum_") > 0, dsAG.getString("OrdNo_"), dsAG.getString("SPNo_"))) {
                    descSpec = dsAG.getString("Desc_");
                    if (!"".equals(dsAG.getString("Spec_")))
                        descSpec = descSpec + "," + dsAG.getString("Spec_");
                    msg = String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec);
                    msg2.append(msg);
                } else if (isOrdermenu && !currency.equals(dsAG.getString("Currency_"))) {
                    msg = String.format("销售退货单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！<br/>", tbNo, it);
                    msg3.append(msg);
                } else {
                    dsBC.append();
                    dsBC.copyRecord(dsAG.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_",
                      "Unit_", "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_",
                      "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});

                    dsBC.setValue("Remark_", dsAG.getString("BRemark"));
                    dsBC.setValue("SalesScale_", dsAG.getDouble("SalesScale_"));
                    // 处理折扣
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                        dsBC.setValue("Discount_", 1);
                    } else
                        dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    // 需求数量处理
                    if (num != 0 && num >= dsAG.getDouble("Num_"))
                        dsBC.setValue("Num_", dsAG.getDouble("Num_"));
                    else
                        dsBC.setValue("Num_", num);

                    dsBC.setValue("ManageNo_", dsAG.getString("ManageNo_"));
                    dsBC.setValue("OrdNo_", dsAG.getString("OrdNo_"));
                    dsBC.setValue("OrdIt_", dsAG.getInt("OrdIt_"));
                    // 补充资料
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // It_ is the new row's position in dsBC, so it follows the row count after
                    // append.
                    dsBC.setValue("It_", dsBC.recNo());
                    dsBC.setValue("TBNo_", buffBC.getString("tbNo"));
                    dsBC.setValue("Final_", false);
                    if (dsAG.getBoolean("IsFree_")) {
                        dsBC.setValue("IsFree_", true);
                        dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                    } else {
                        dsBC.setValue("IsFree_", false);
                    }
                    dsBC.setValue("CurStock_", dsAG.getDouble("Stock"));
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));

                    if (dsBC.getDouble("Rate1_") == 0)
                        dsBC.setValue("Rate1_", 1);
                    // Rate1_ was forced to at least 1 just above, so this division never divides
                    // by zero; e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2.
                    dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                    dsBC.setValue("BoxOriUP_", dsAG.getString("BoxOriUP_"));

                    // Lines with SpareNum_ > 0 are given zero amounts; the others are priced from
                    // OriUP_ and Num_.
                    if (dsAG.getDouble("SpareNum_") > 0) {
                        dsBC.setValue("OriAmount_", 0);
                        dsBC.setValue("BoxOriAmount_", 0);
                    } else {
                        // With currency rates on, amounts are formatted for the order's currency;
                        // otherwise OriAmount_ is rounded to two decimals and BoxOriAmount_ is
                        // left unrounded.
                        if (isOrdermenu) {
                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                            if(salesSlip)
                                dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                        } else {
                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                            if(salesSlip)
                                dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                        }
                    }
                }
            }

            // 币别不一致的提示
            if (!"".equals(msg3.toString())) {
                map.put("msg", msg3.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // 单据不存在或重复添加时，报错提示
            if (!"".equals(msg2.toString())) {
                map.put("msg", msg2.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // 执行销售单修改
            if (!bcRecord.modify()) {
                map.put("msg", bcRecord.getMessage());
                map.put("num", dsBC.size());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            String tbNo_BC = dsBC.head().getString("TBNo_");
            buffBC.setValue("tbNo", tbNo_BC);
            // The new line count is written to the shopping record for this sales order once it is
            // saved.
            Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());

            map.put("msg", "添加成功!");
            map.put("num", dsBC.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
