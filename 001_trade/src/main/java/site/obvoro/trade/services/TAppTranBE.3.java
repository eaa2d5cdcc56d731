package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.trade.TradeTools;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService  {
	/**
	 * Escapes backslashes before quotes so the quote doubling is not undone, and turns null into
	 * an empty string for use inside quoted SQL literals.
	 */
	private static String quoteText(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	public boolean getDetailData1() {
		DataRow headIn = this.dataIn().head();
		StringBuilder BrandRemark = new StringBuilder();
		ReportOptions app = new ReportOptions(this);
		MysqlQuery cdsTmp = new MysqlQuery(this);
		MysqlQuery cdsAddr = new MysqlQuery(this);
		MysqlQuery cdsBrand = new MysqlQuery(this);
		DataRow cdsTranH = dataOut().head();
		DataSet cdsTranB = dataOut();

		// The order number is escaped once here and reused by the header, brand and detail
		// queries, which all embed it into SQL text.
		String beNo = quoteText(headIn.getString("TBNo_"));
		cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,");
		cdsTmp.add("h.ManageNo_,h.Remark_,h.FastMail_,h.SalesCode_,h.WHCode_,");
		cdsTmp.add("h.PayType_,h.AppUser_,h.AppDate_,h.TOriAmount_,h.CashAmount_,h.BankName_,h.Tel_,h.Contact_,");
		cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_,h.CardNo_,vc.Name_ as CardName_,vc.Phone_");
		cdsTmp.add("from %s h", "TranB2H");
		cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
		cdsTmp.add("left join %s vc on vc.CorpNo_='%s' and h.CorpNo_=vc.CorpNo_ and h.CardNo_=vc.Code_",
				"vipcard",getCorpNo());
		cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), beNo);
		cdsTmp.open();
		// When the header is not found, the head stays empty, but the detail query below still
		// runs and TNum is still written.
		if (!cdsTmp.eof()) {
			// 收货地址资料
			String RecCode;
			// The delivery address comes from the receiving code; when it is empty the customer's
			// own record supplies the address.
			if (!"".equals(cdsTmp.getString("RecCode_"))) {
				RecCode = cdsTmp.getString("RecCode_");
			} else {
				RecCode = cdsTmp.getString("CusCode_");
			}
			cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
			cdsAddr.add("from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), quoteText(RecCode));
			cdsAddr.open();

			cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_ from %s b", "TranB2B");
			cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
			cdsBrand.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by p.Brand_ ", getCorpNo(), beNo);
			cdsBrand.open();

			cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
			cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
			cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
			cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
			cdsTranH.setValue("RecCode_", RecCode);
			cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
			cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
			cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
			cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
			cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
			// Falls back to the mobile number when the address record has no landline.
			if (!"".equals(cdsAddr.getString("Tel1_"))) {
				cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
			} else {
				cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
			}
			cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
			cdsTranH.setValue("PrintUser_", getSession().getUserName());
			cdsTranH.setValue("CorpName_", app.getCorpName());
			cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
			cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
			String salesCode = cdsTmp.getString("SalesCode_");
			cdsTranH.setValue("SalesName", UserList.getName(salesCode));
			cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
			cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
			cdsTranH.setValue("CardNo_", cdsTmp.getString("CardNo_"));
			cdsTranH.setValue("CardName_", cdsTmp.getString("CardName_"));
			cdsTranH.setValue("Phone_", cdsTmp.getString("Phone_"));
			// 付款类型
			String str;
			// PayType_ 0 reports the whole TOriAmount_ as cash and ignores CashAmount_; any other
			// value reports only a nonzero CashAmount_. Card and collection amounts are appended
			// after either branch, and the running balance always closes the text.
			if (cdsTmp.getInt("PayType_") == 0) {
				str = String.format("现金付款 %s 元,  ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
			} else {
				if (cdsTmp.getDouble("CashAmount_") != 0) {
					str = String.format("现金付款 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
				} else {
					str = "";
				}
			}
			if (cdsTmp.getDouble("BankAmount_") != 0) {
				str += String.format("刷卡支付 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
			}
			// A collection line needs both a collecting corp code and a nonzero amount; the corp's
			// short name is shown, with the code itself when no customer entity matches.
			if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0) {
				BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
				str += String.format("%s代收 %s 元, ",
						cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
						Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
			}
			cdsTranH.setValue("PayType",
					str + String.format("累计余款：%s 元", Utils.formatFloat("#,##0.00",
							-Utils.roundTo(TradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2))));
			String appUser = cdsTmp.getString("AppUser_");
			cdsTranH.setValue("AppUser_", UserList.getName(appUser));
			cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
			// BrandRemark_ lists each brand with its summed amount, in the order the grouped query
			// returns them.
			cdsBrand.first();
			while (cdsBrand.fetch()) {
				BrandRemark.append("  ").append(cdsBrand.getString("Brand_")).append("  ")
						.append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append("元");
			}
			cdsTranH.setValue("BrandRemark_", BrandRemark.toString());
		}

		// 单身资料
		double TotalNum = 0;
		cdsTmp.clear();
		cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.BoxNum_,pi.BoxUnit_,");
		cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.Discount_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_");
		cdsTmp.add("from %s b", "TranB2B");
		cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
		cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), beNo);
		cdsTmp.open();
		while (cdsTmp.fetch()) {
			cdsTranB.append();
			cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
					"SpareNum_", "OriUP_", "Discount_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_");
			if (cdsTmp.getDouble("SpareNum_") != 0) {
				// A nonzero spare quantity is shown in brackets after the quantity, for example
				// "10(2)".
				cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"),cdsTmp.getString("SpareNum_")));
			} else {
				cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
			}
			// Lines with part code "{04}" keep their text quantity in OutNum but output a numeric
			// Num_ of 0. TotalNum below still counts the original Num_ when UPControl_ allows it.
			if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
				cdsTranB.setValue("Num_", 0);
			} else {
				cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
			}

			// boxRate
			if (cdsTmp.getDouble("BoxNum_") != 0) {
				// PackageNum_ is the quantity in boxes, rounded to three decimals: Num_ 25 with
				// BoxNum_ 12 gives 2.083. A zero BoxNum_ skips the division and reports the raw
				// quantity, so the field then holds pieces, not boxes.
				cdsTranB.setValue("PackageNum_", Utils.roundTo((cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_")), -3));
			} else {
				cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
			}

			// 当不控制金额的的产品 需要扣除数量
			if (cdsTmp.getInt("UPControl_") >= 0) {
				TotalNum += cdsTmp.getDouble("Num_");
			}

			// A line is marked as a gift only when the whole quantity is spare and positive, for
			// example Num_ 3 with SpareNum_ 3; a partly spare line keeps its remark unchanged.
			if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
				cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
			}
			cdsTranB.post();
		}
		cdsTranH.setValue("TNum", TotalNum);
		return true;
	}

	public boolean Search_CusBE() {
		DataRow headIn = this.dataIn().head();
		BuildQuery f = new BuildQuery(this);
		f.byField("h.CorpNo_", getCorpNo());
		f.byField("h.TB_", TBType.BE.name());
		if (headIn.exists("CusCode_")) {
			f.byField("h.CusCode_", headIn.getString("CusCode_"));
		}
		if (headIn.exists("TBNo_")) {
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		}
		// Without the show-all option, users only see orders they entered. A supplied AppUser_
		// adds a second condition on the same field.
		if (!ShowAllCus.isOn(this)) {
			f.byField("h.AppUser_", getUserCode());
		}
		if (headIn.exists("AppUser_")) {
			f.byField("h.AppUser_", headIn.getString("AppUser_"));
		}
		// TBDate_To is read whenever TBDate_From is present, so the caller must supply both.
		if (headIn.exists("TBDate_From")) {
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}
		if (headIn.exists("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		}
		f.add("select h.*,c.ShortName_ as CusName_ ");
		f.add("from %s h ", "TranB2H");
		f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
		MysqlQuery cdsTmp = f.open();

		while (cdsTmp.fetch()) {
			String appUser = cdsTmp.getString("AppUser_");
			cdsTmp.setValue("AppName", UserList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
			String salesCode = cdsTmp.getString("SalesCode_");
			cdsTmp.setValue("SalesName", UserList.getName(salesCode));
		}
		dataOut().appendDataSet(cdsTmp);
		return true;
	}

	public boolean Download_BEDetail() throws DataValidateException {
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
		f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
		f.add("from %s ", "TranB2B");
		f.add("where CorpNo_=N'%s' and TBNo_=N'%s'", getCorpNo(), quoteText(headIn.getString("TBNo_")));
		MysqlQuery cdsTmp = f.open();
		// Fails when the order has no detail lines, so callers never receive an empty detail set.
		DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());
		dataOut().appendDataSet(cdsTmp);
		return true;
	}

	public boolean CopyFromCusBE() throws CusNotFindException, DataValidateException {
		DataRow headIn = this.dataIn().head();
		Variant Discount = new Variant();
		// 客户资料提取
		String CusCode = headIn.getString("CusCode_");
		if ("".equals(CusCode)) {
			return fail("客户代码不允许为空！");
		}
		String cwCode = headIn.getString("CWCode_");
		if ("".equals(cwCode)) {
			return fail("仓别代码不允许为空！");
		}
		String CopyBENo = headIn.getString("TBNo_");
		if ("".equals(CopyBENo)) {
			return fail("被复制的订单编号不允许为空！");
		}

		boolean cwctrl = EnableTranDetailCW.isOn(this);
		// 依客户代码获取价格欄位
		String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
		// A zero discount would make GoodUP_ divide by zero, so it is treated as no discount
		// (1.0).
		if (Discount.getDouble() == 0) {
			Discount.setValue(1.0);
		}

		BuildQuery f = new BuildQuery(this);
		// 单身
		f.byField("b.CorpNo_", getCorpNo());
		f.byField("b.TBNo_", CopyBENo);
		f.add("select b.PartCode_,b.CusPart_,pi.Desc_,pi.Spec_,pi.CWCode_,");
		f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,");
		// The price column depends on the customer, so OriUP_ carries the current list price from
		// the part record rather than the price on the copied order.
		f.add("pi.%s as OriUP_,", UPField);
		f.add("pi.UPControl_ from %s b ", "TranB2B");
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
		MysqlQuery cdsTmp = f.open();
		// 移动资料
		cdsTmp.first();
		while (!cdsTmp.eof()) {
			this.dataOut().append();
			this.dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
			this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
			this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
			this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
			this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
			this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
			this.dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
			this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
			this.dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
			this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
			this.dataOut().setValue("Discount_", Discount.getDouble());
			// GoodUP_ is the price before discount: OriUP_ 90 with Discount_ 0.9 gives 100.
			this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_") / Discount.getDouble());
			this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
			// With per-line warehouses enabled, stock is read from the part's own warehouse;
			// otherwise it is read from the warehouse the caller chose. CWCode_ is returned from
			// the part either way.
			this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
					!cwctrl ? cwCode : cdsTmp.getString("CWCode_")));// 取出即时库存量
			this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_")); // 返回料品资料中的仓别
			this.dataOut().post();
			cdsTmp.next();
		}
		return true;
	}

	// 查询已生效的客户退回单
	public boolean SearchBEToAI() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		// Only effective orders, marked Final_ 1, are listed.
		f.byField("Final_", 1);
		f.byField("TB_", TBType.BE.name());
		if (headIn.hasValue("CusCode_")) {
			f.byField("CusCode_", headIn.getString("CusCode_"));
		}
		if (headIn.hasValue("TBNo_")) {
			f.byField("TBNo_", headIn.getString("TBNo_"));
		}
		if (headIn.hasValue("TBDate_From")) {
			f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}
		if (headIn.hasValue("ManageNo_")) {
			f.byField("ManageNo_", headIn.getString("ManageNo_"));
		}
		f.add("select * from %s ", "TranB2H");
		f.setOrderText("order by TBDate_");
		MysqlQuery cdsTmp = f.open();
		// Raises an error when nothing matches instead of returning an empty list.
		DataValidateException.stopRun("找不到符合条件的客户退回单，请重新查询！", cdsTmp.eof());
		while (cdsTmp.fetch()) {
			String appUser = cdsTmp.getString("AppUser_");
			cdsTmp.setValue("AppName", UserList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
		}
		dataOut().appendDataSet(cdsTmp);
		return true;

	}

	// 下载已生效客户退回单的单身及库存
	public boolean Download_BEDetails() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		// 单据编号
		String TBNo = headIn.getString("TBNo_");
		DataValidateException.stopRun("单据编号不允许为空，请确认！", "".equals(TBNo));
		BuildQuery f = new BuildQuery(this);
		// 给具体的sql语句
		f.byField("h.CorpNo_", getCorpNo());
		f.byField("h.Final_", 1);
		f.byField("h.TBNo_", TBNo);
		if (headIn.hasValue("It_")) {
			f.byField("b.It_", headIn.getString("It_"));
		}
		if (headIn.hasValue("PartCode_")) {
			f.byField("b.PartCode_", headIn.getString("PartCode_"));
		}
		f.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,pi.AllowDiscount_,");
		f.add("b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
		f.add("b.Remark_,b.GoodUP_,b.Discount_,b.Unit1_,b.Rate1_,h.WHCode_,b.CWCode_,b.UPControl_ ");
		f.add("from %s h", "TranB2H");
		f.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranB2B");
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
		f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
		MysqlQuery cdsTmp = f.open();
		// Stops before stock lookup when nothing matches, so the loop below always has rows.
		DataValidateException.stopRun("找不到符合条件的客户退回单，请重新查询！", cdsTmp.eof());
		dataOut().appendDataSet(cdsTmp);
		// 更新库存
		while (dataOut().fetch()) {
			dataOut().setValue("Stock", GetStockDetail.getStockNum(this, dataOut().getString("PartCode_"),
					dataOut().getString("CWCode_")));
		}
		return true;
	}
}
