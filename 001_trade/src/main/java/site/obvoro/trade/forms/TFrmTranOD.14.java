package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

	@Autowired
	public CurrencyRate currencyRate;

	public IPage tempPreferential() throws DataValidateException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
		header.setPageTitle("临时优惠");
		UIFooter footer = jspPage.getFooter();
		footer.addButton("保存", "javascript:submitForm('append','append')");
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine("说明：   此项用于整体优惠，常用于去除零头。");
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
				TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
			// Permission is checked before reading the order number so users without the option
			// are sent back with a message.
			if (!AllowBCCouponInput.isOn(this)) {
				buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
				return new RedirectPage(this, "TFrmTranOD.modify");
			}
			String tbNo = jspPage.getValue(buff, "tbNo");
			DataValidateException.stopRun("订单单号未找到，请确认是否存在！", "".equals(tbNo));

			// 校验优惠券录入
			ServiceSign svr1 = PdmServices.TAppCoupon.InputCoupon.callLocal(this,
					DataRow.of("ProductCode", "{03}"));
			if (svr1.isFail()) {
				jspPage.setMessage(svr1.message());
				return jspPage;
			}

			UIFormVertical search = new UIFormVertical(jspPage.getContent());
			search.setAction("TFrmTranOD.tempPreferential");
			search.setId("append");

			// 获取单头信息
			DataSet dsOD = obj.open(tbNo);
			search.setRecord(dsOD.head());

			// 原始金额
			new StringField(search, "当前金额", "TOriAmount_").setReadonly(true);

			// 临时优惠
			StringField fdPreferential = new StringField(search, "优惠扣减", "preferentialAmount");
			StringField fdSubject = new StringField(search, "优惠原因", "subject");
			fdSubject.setDialog("showTempPrefererntialDialog");
			search.readAll();

			String cwCode = getRequest().getParameter("localWHStock");

			double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
			String subject = fdSubject.getString();

			String submit = super.getRequest().getParameter("opera");
			// 若表单未提交，直接向用户显示数据
			if (!"append".equals(submit))
				return jspPage;
			// Zero, and any text that does not parse, both reach here as 0 and are rejected;
			// negative values are not rejected.
			if (amount == 0) {
				jspPage.setMessage("请输入正确的金额");
				return jspPage;
			}

			if ("".equals(subject)) {
				jspPage.setMessage("请填选优惠原因");
				return jspPage;
			}

			// 增加使用记录
			ServiceSign svr2 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
			if (svr2.isFail()) {
				return jspPage.setMessage(svr2.message());
			}

			// 若本地销售仓库为空，则尝试默认仓库
			if (cwCode == null || "".equals(cwCode)) {
				cwCode = DefaultCWCode.getString(this);
			}

			// 开始插入数据
			dsOD.append();
			dsOD.setValue("Desc_", "减：优惠金额");
			dsOD.setValue("Spec_", "");
			// The discount is stored as one line of quantity 1 with a negative price, so it lowers
			// the order total by exactly the entered amount.
			dsOD.setValue("GoodUP_", -amount);
			dsOD.setValue("OriUP_", -amount);
			dsOD.setValue("Discount_", 1);
			dsOD.setValue("Unit_", "元");
			dsOD.setValue("SpareNum_", 0);
			dsOD.setValue("Num_", 1);
			// Left as -3 with part code "{03}", matching the code passed to the coupon check
			// above.
			dsOD.setValue("UPControl_", -3);
			dsOD.setValue("Remark_", subject);
			dsOD.setValue("MakeNum_", 0);
			dsOD.setValue("InNum_", 0);
			dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_"));
			// The line number is taken from the position of the appended row, so it follows the
			// current row count of the order.
			dsOD.setValue("It_", dsOD.recNo());
			dsOD.setValue("TBNo_", buff.getString("tbNo"));
			dsOD.setValue("PartCode_", "{03}");
			// Fallback order is request warehouse, then default setting, then the order header
			// warehouse.
			dsOD.setValue("CWCode_", cwCode != null && !"".equals(cwCode) ? cwCode : dsOD.head().getString("WHCode_"));
			dsOD.setValue("Final_", false);
			dsOD.setValue("IsFree_", false);
			dsOD.setValue("CurStock_", 0);
			dsOD.setValue("OriAmount_", -amount);
			dsOD.setValue("Rate1_", 1);
			dsOD.setValue("Num1_", 1);
			// Delivery date is fixed at three days after the order date, e.g. an order dated the
			// 10th gets the 13th.
			dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
			// 写入数据库
			if (!obj.modify()) {
				jspPage.setMessage(obj.getMessage());
				return jspPage;
			}

			return new RedirectPage(this, "TFrmTranOD.modify");
		}
	}

	public IPage copyPart() {
		JspPageDialog jspPage = new JspPageDialog(this);
		jspPage.setJspFile("wholesale/TFrmTranOD_getSingleBody.jsp");
		try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
			// 获取传入数据
			String tbNo = getRequest().getParameter("tbNo");
			DataSet ds = obj.open(tbNo);
			String it = getRequest().getParameter("it");

			// 复制单身数据
			if (ds.locate("It_", it)) {
				DataRow record = ds.current();
				ds.append();
				ds.copyRecord(record);
				// The copy keeps every field of the source line except its item number, which is
				// renumbered to its new position.
				ds.setValue("It_", ds.recNo());
				// 修改数据
				if (!obj.modify()) {
					jspPage.add("isDel", false);
					jspPage.setMessage(obj.getMessage());
				} else {
					jspPage.add("isDel", true);
				}
			}
			return jspPage;
		}
	}

	public IPage accounts() throws DataValidateException, WorkingException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
		header.setPageTitle("销售订单结账");
		jspPage.addScriptCode(html -> {
			html.println("setFocusSelect('CashAmount_,BankAmount_,FastAmount_');");
		});
		UIFooter footer = jspPage.getFooter();
		// 指定帐套使用专用的结账提交脚本
		if ("168001".equals(this.getCorpNo())) {
			footer.addButton("保存", "javascript:accountAlter('accFrom');");
		} else {
			footer.addButton("保存", "javascript:submitForm('accFrom','modify');");
		}
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine("现金收款金额必须输入，若为0，则全部记入应收账款！");

		try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
				MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
			String tbNo = jspPage.getValue(buff, "tbNo");
			DataValidateException.stopRun("销售订单单号未找到，请确认是否存在！", "".equals(tbNo));

			// 打开单据
			DataSet dsOD = obj.open(tbNo);
			DataRow headOD = dsOD.head();

			// Preset only for display; on submit the field is re-read and stored as an integer,
			// defaulting to 1 when the text is not numeric.
			headOD.setValue("PayType_", "月结");

			// 启用汇率菜单时，非默认币别的单据不允许结账
			boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
			String currency = headOD.getString("Currency_");
			String defCurrency = currencyRate.getDefaultCurrency(this);
			// Only enforced when the exchange-rate menu is enabled; without it orders in any
			// currency may be settled.
			if (isOrderMenu && !currency.equals(defCurrency)) {
				buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
				return new RedirectPage(this, "TFrmTranOD.modify");
			}

			ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", headOD.getString("CusCode_")));
			if (svr.isFail()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			// 获取客户应收余额
			double arAmount = Utils.roundTo(-svr.dataOut().head().getDouble("ARAmount_"), -2);
			// Amount to collect is prior balance plus this order; e.g. 120.46 owed plus an order
			// of 300 gives 420.46.
			double cashAmount = arAmount + headOD.getDouble("TOriAmount_");

			headOD.setValue("ARAmount_", arAmount);
			headOD.setValue("CashAmount", Utils.roundTo(cashAmount, -2));

			UIFormVertical search = new UIFormVertical(jspPage.getContent());
			search.setAction("TFrmTranOD.accounts");
			search.setId("accFrom");
			search.setRecord(headOD);

			// 付款方式
			StringField fdPayType = new StringField(search, "付款方式", "PayType_");
			fdPayType.setReadonly(true);

			// 本单金额
			new DoubleField(search, "本单金额", "TOriAmount_").setReadonly(true);

			// 历史欠款
			StringField fdHistAmount = new StringField(search, "历史欠款", "ARAmount_");
			fdHistAmount.setId("HistAmount_");
			fdHistAmount.setReadonly(true);

			// 应收累计
			new DoubleField(search, "应收累计", "CashAmount").setReadonly(true);

			// 现金收款
			DoubleField fdCashAmount = new DoubleField(search, "现金收款", "CashAmount_");

			// 刷卡账户
			StringField fdBankName = new StringField(search, "刷卡账户", "BankName_");
			fdBankName.setDialog("showsaBankNameDialog");
			fdBankName.setReadonly(true);

			// 刷卡金额
			DoubleField fdBankAmount = new DoubleField(search, "刷卡金额", "BankAmount_");

			// 代收/付金额
			CodeNameField fdFastCorpNo = new CodeNameField(search, "代收企业", "FastCorpNo_");
			fdFastCorpNo.setDialog("showFastCorpDialog");
			fdFastCorpNo.setReadonly(true);
			fdFastCorpNo.setNameField("FastName_");
			DoubleField fdFastAmount = new DoubleField(search, "代收金额", "FastAmount_");
			
			// 读取Form中数据
			search.readAll();

			String submit = super.getRequest().getParameter("opera");
			// 若表单未提交，直接向用户显示数据
			if (!"modify".equals(submit))
				return jspPage;

			// 更新数据
			int payType = Utils.strToIntDef(fdPayType.getString(), 1);
			headOD.setValue("PayType_", payType);
			headOD.setValue("CashAmount_", this.ifNull(fdCashAmount.getString()));
			headOD.setValue("PayAmount_", this.ifNull(fdCashAmount.getString()));
			headOD.setValue("HistAmount_", this.ifNull(fdHistAmount.getString()));
			headOD.setValue("GiveAmount_", "0");
			// 若是非现付，则写入刷卡与代收款项
			if (payType != 0) {
				headOD.setValue("BankAmount_", this.ifNull(fdBankAmount.getString()));
				headOD.setValue("FastAmount_", this.ifNull(fdFastAmount.getString()));

				// Checked only when a value is present, so an empty bank amount passes and is read
				// as zero below.
				if (headOD.hasValue("BankAmount_") && Utils.isNotNumeric(headOD.getString("BankAmount_")))
					throw new DataValidateException("刷卡金额必须是数字");

				if (headOD.getDouble("BankAmount_") > 0) {
					String bankName = fdBankName.getString();
					if (bankName == null || "".equals(bankName)) {
						jspPage.setMessage("刷卡账户不能为空，请选择刷卡账户！");
						return jspPage;
					}
					headOD.setValue("BankName_", bankName);
				} else
					headOD.setValue("BankName_", "");
				if (headOD.getDouble("FastAmount_") > 0) {
					String fastCorpNo = fdFastCorpNo.getString();
					if (fastCorpNo == null || "".equals(fastCorpNo)) {
						jspPage.setMessage("代收企业不能为空，请选择代收企业！");
						return jspPage;
					}
					// The display name comes straight from the request, while the code comes from
					// the bound form field.
					headOD.setValue("FastName_", super.getRequest().getParameter("FastName_"));
					headOD.setValue("FastCorpNo_", fastCorpNo);
				} else {
					headOD.setValue("FastName_", "");
					headOD.setValue("FastCorpNo_", "");
				}
			}

			// 如果单据已经审核，则不允许做任何操作
			if (!"0".equals(headOD.getString("Status_"))) {
				jspPage.setMessage(String.format("当前销售单【%s】已经生效，不允许做任何修改！", tbNo));
				return jspPage;
			}

			if (!obj.modify()) {
				jspPage.setMessage(obj.getMessage());
				return jspPage;
			}

			buff.setValue("msg", "您已结账成功，请注意核对！");
			return new RedirectPage(this, "TFrmTranOD.modify");
		}
	}
}
