package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnableAutoFinishDA;
import site.obvoro.common.admin.options.corp.TranABOverchargeFlowUser;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.trade.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "开发者甲", name =  "开发者乙", date = "2024-04-15")
public class TAppTranAB extends CustomService {

	
	/**
	 * Applies a receipt (positive num) or return (negative num) to one finalised purchase line of
	 * the given supplier; when no line matches, only the platform flag step below can run.
	 */
	public static void UpdatePurB_InNum1(IHandle handle, String SupCode, String purNo, int purIt, String partCode,
		double num) throws DataException{
		
		BuildQuery f = new BuildQuery(handle);
		f.byField("H.CorpNo_", handle.getCorpNo());
		f.byField("H.SupCode_", SupCode);
		f.byField("H.Final_", true);
		f.byField("B.PartCode_", partCode);
		f.byField("B.TBNo_", purNo);
		f.byField("B.It_", purIt);
		f.add("select B.* from %s B inner join %s H ", "PurB", "PurH");
		f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
		MysqlQuery cdsTmp = f.open();
		
		if(!cdsTmp.eof()) {
			double inNum = cdsTmp.getDouble("InNum_");
			//验证物流单中商品进货数量若大于采购数量的是否超过采购超收比例
			if(CorpConfig.verifyABNumMoreDANum(handle) || purNo.startsWith(TBType.DB.name())) {
				if (inNum + num < 0) {
					throw new DataValidateException(String.format("商品 %s 退货数量不允许大于采购数量", partCode));
				}
				Optional<PartinfoEntity> partOption = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
				if (!partOption.isPresent()) {
					throw new DataQueryException("找不到商品编号：%s", partCode);
				}
				//超过超收比例时仅允许指定用户进货
				Double overScale = partOption.get().getOverScale_();
				// The tolerance is proportional: with Num_ 100 and OverScale_ 0.05, receiving up
				// to 105 passes; 106 is rejected unless the current user equals the configured
				// overcharge user.
				if(inNum + num > cdsTmp.getDouble("Num_") * (1 + overScale)) {
					if (!handle.getUserCode().equals(TranABOverchargeFlowUser.value(handle))) { //判断是否指定用户
						throw new DataValidateException(String.format("商品 %s 进货数量不允许大于采购数量，且超过超收比例", partCode));
					}
				}
			}
			//验证采购单据是否结案回写状态和结案数量(采购结案进货，可能产生退货)
			if(cdsTmp.getInt("Finish_") == 2) {
				throw new DataValidateException(String.format("采购单号 %s-%d，已经结案，无法进货！", purNo, purIt));
			}
			cdsTmp.edit();
			// InNum_ is rounded to four decimals before it is compared with Num_, so accumulated
			// floating error cannot keep a fully received line open; a negative num (a return) can
			// take it back below Num_ and reopens the line by resetting Finish_ to 0.
			cdsTmp.setValue("InNum_", Utils.roundTo(inNum + num, -4));
			if(cdsTmp.getDouble("InNum_") >= cdsTmp.getDouble("Num_")) {
				// 启用自动结案时 Finish_=2，否则 Finish_=1；并置 SupAccept_=2
				if (EnableAutoFinishDA.isOn(handle)) {
					cdsTmp.setValue("Finish_", 2);
				} else {
					cdsTmp.setValue("Finish_", 1);
				}
				cdsTmp.setValue("SupAccept_", 2);
			} else {
				cdsTmp.setValue("Finish_", 0);
			}
			cdsTmp.post();

			// The same quantity is mirrored to the receive count through a local service call; a
			// failure stops the run after PurB has already been posted, so the caller's
			// transaction must roll both back.
			ServiceSign svr = TradeServices.SvrTranFA.updateReceiveNum.callLocal(handle, DataRow.of(
					"TBNo_", purNo, "It_", purIt, "Num_", num
			));
			DataValidateException.stopRun(svr.message(), svr.isFail());

			MysqlQuery cdsTmp1 = new MysqlQuery(handle);
			MysqlQuery ds = new MysqlQuery(handle);
			cdsTmp1.add("select sum(Num_) as Num_, sum(InNum_) as InNum_ from %s", "PurB");
			SqlWhere whereB = cdsTmp1.addWhere();
			whereB.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", cdsTmp.getString("TBNo_"));
			whereB.build();
			cdsTmp1.open();
			ds.clear();
			ds.add("select * from %s", "PurH");
			SqlWhere whereH = ds.addWhere();
			whereH.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", cdsTmp.getString("TBNo_"));
			whereH.build();
			ds.open();
			if (ds.eof()) {
				throw new DataValidateException(String.format("未找到相应的采购单号%s，无法回写待进货量，请确认！", purNo));
			}
			ds.edit();
			// Achieve_ is the received fraction of the whole order, e.g. 30 received of 120
			// ordered gives 0.25; an order whose Num_ sum is zero would divide by zero here.
			ds.setValue("Achieve_", cdsTmp1.getDouble("InNum_") / cdsTmp1.getDouble("Num_"));
			ds.post();
		}

		//判断是否是与平台对接，平台的功能
		if (CusMenus.isOrderMenu(handle, "FrmImpSupSA")) {
			MysqlQuery ds = new MysqlQuery(handle);
			ds.add("select * from %s", "transab");
			SqlWhere where = ds.addWhere();
			where.eq("CorpNo_", handle.getCorpNo()).eq("PurNo_", purNo).eq("PurIt_", purIt);
			where.build();
			ds.open();
			if (!ds.eof()) {
				ds.edit();
				ds.setValue("IsReturn_", num > 0);
				ds.post();
			}
		}
	}

	/**
	 * Propagates received quantity from a purchase line back to its production order line, unless
	 * the purchase header sends goods straight to DA via MakeToDA_ or no order is linked.
	 */
	public static void updateMKInNum(UpdateManager um, IHandle handle, String purNo, int purIt, String partCode, double num) throws DataValidateException {
		// 检索出相对应的采购单，判断采购单是否已经在明细中下发生产单，是否起用整单结案
		MysqlQuery ds = new MysqlQuery(handle);
		ds.add("select b.ODNo_,b.ODIt_,b.Finish_,h.MakeToDA_ from %s b", "PurB");
		ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
		SqlWhere where = ds.addWhere();
		// 没删除的采购单明细
		where.eq("b.CorpNo_", handle.getCorpNo())
			.eq("b.TBNo_", purNo)
			.eq("b.It_", purIt)
			.eq("b.PartCode_", partCode)
			.eq("h.Status_", 1);
		where.build();
		ds.open();
		// Only purchase headers with Status_ 1 count; otherwise the call stops with a not-found
		// error.
		DataValidateException.stopRun(String.format("采购订单 %s 单序 %s 不存在！", purNo, purIt), ds.eof());
		String ordNo = ds.getString("ODNo_");
		String ordIt = ds.getString("ODIt_");
		if (!ds.getBoolean("MakeToDA_") && !Utils.isEmpty(ordNo)) {
			// 判断生产单是否存在
			EntityOne<Ordb> entityB = EntityOne.open(handle, Ordb.class, sqlWhere -> {
				sqlWhere.eq("TBNo_", ordNo);
				sqlWhere.eq("It_", ordIt);
				sqlWhere.eq("PartCode_", partCode);
				sqlWhere.eq("Final_", true);
			});
			DataValidateException.stopRun(String.format("生产订单 %s 单序 %s 不存在！", ordNo, ordIt), entityB.isEmpty());
			// 修改订单已完成入库数量,mrp已生产量
			MrpNumStockData data = um.add(new MrpNumStockData());
			data.setDate(new FastDate());
			data.setPartCode(partCode);
			data.setCwCode(entityB.get().getCWCode_());
			// MRP make quantity moves opposite to the received quantity, so receiving lowers what
			// is still to be made.
			data.setMakeNum(num * -1);
			int oldMKFinish = entityB.get().getMKFinish_();
			entityB.update(item -> {
				item.setInNum_(item.getInNum_() + num);
				// The order line's MKFinish_ copies the purchase line's Finish_, which the receipt
				// step has already set.
				item.setMKFinish_(ds.getInt("Finish_"));
			});
			// Material-list finish state is cascaded only when MKFinish_ actually changed, and
			// only for this one corp number.
			if (oldMKFinish != ds.getInt("Finish_") && "224023".equals(handle.getCorpNo())) {
				updateMakeListB(handle, um, ordNo, partCode, entityB.get().getCWCode_(), ds.getInt("Finish_"));
			}
		}
	}

	/**
	 * Marks material-list lines of the given order as finished or reopened and returns their open
	 * quantity to MRP planning; only parts found on a finalised BOM for partCode are touched.
	 */
	public static void updateMakeListB(IHandle handle, UpdateManager um, String tbNo, String partCode, String cwCode, int finish) throws DataValidateException {
		BuildQuery f = new BuildQuery(handle);
		if("".equals(tbNo)) {
			throw new DataValidateException("错误的调用方式：单据编号不允许为空！");
		}
		if("".equals(partCode)) {
			throw new DataValidateException("错误的调用方式：商品料号不允许为空！");
		}

		f.byField("a.CorpNo_", handle.getCorpNo());
		f.byField("a.PartCode_", partCode);
		f.byParam("b.Final_=1");
		f.add("select b.* from %s a", "BOMB");
		f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
		DataSet ds = f.open();

		if (ds.eof())
			return;

		EntityMany<Makelistb> makeEntity = EntityMany.open(handle, Makelistb.class, tbNo);
		for (Makelistb item : makeEntity) {
			// Open quantity is need minus taken, rounded to four decimals; fully taken lines (zero
			// or less) are left alone.
			double notNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);
			if (ds.locate("PartCode_", item.getPartCode_()) && notNum > 0) {
				// Finishing releases the open amount from planning (negative), reopening adds it
				// back; e.g. need 10, taken 4 gives -6 or +6.
				double needNum = finish > 0 ? notNum * -1 : notNum;
				item.setFinish_(finish);
				item.post();
				MrpNumStockData data = um.add(new MrpNumStockData());
				data.setDate(new FastDate());
				data.setCwCode(cwCode);
				data.setPartCode(item.getPartCode_());
				data.setPlanNum(needNum);
			}
		}
	}

	/**
	 * Lists finalised AB documents, filtering only on the head fields the caller sends.
	 */
	public boolean SearchABToBG() {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("Final_", 1);
		f.byField("TB_", TBType.AB.name());
		if(this.dataIn().head().exists("SupCode_"))
			f.byField("SupCode_", this.dataIn().head().getString("SupCode_"));
		if(this.dataIn().head().exists("TBNo_"))
			f.byField("TBNo_", this.dataIn().head().getString("TBNo_"));
		if(this.dataIn().head().exists("TBDate_From"))
			f.byBetween("TBDate_", this.dataIn().head().getFastDate("TBDate_From"), this.dataIn().head().getFastDate("TBDate_To"));

		// Without the show-all option a user sees only documents they applied; with it, AppUser_
		// comes from the input even if absent.
		if (ShowAllCus.isOn(this)) {
			f.byField("AppUser_", dataIn().head().getString("AppUser_"));
		} else {
			f.byField("AppUser_", this.getUserCode());			
			
		}
		
		f.add("select * from %s ", "TranA2H");
		f.setOrderText("order by TBDate_");
		MysqlQuery ds = f.open();

		while(ds.fetch()) {
			String appUser = ds.getString("AppUser_");
			// Display names are filled per row from the cached user list.
			ds.setValue("AppName", UserList.getName(appUser));
			String updateUser = ds.getString("UpdateUser_");
			ds.setValue("UpdateName", UserList.getName(updateUser));
		}

		this.dataOut().appendDataSet(ds);
		return true;
	}

	public boolean Search_ABDetail() throws DataValidateException {
		BuildQuery f = new BuildQuery(this);
		DataRow headIn = dataIn().head();
		f.byField("h.CorpNo_", this.getCorpNo());
		f.byField("h.TB_", TBType.AB.name());
		f.byField("h.Final_", 1);
		if (headIn.hasValue("TBNo_")) {
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		}
		if (headIn.hasValue("It_")) {
			f.byField("b.It_", headIn.getInt("It_"));
		}
		if (headIn.hasValue("TBDate_From")) {
			f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}
		if (headIn.hasValue("SupCode_")) {
			f.byField("h.SupCode_", headIn.getString("SupCode_"));
		}
		if (headIn.hasValue("PartCode_")) {
			f.byField("b.PartCode_", headIn.getString("PartCode_"));
		}
		if (headIn.hasValue("SearchText_")) {
			List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
			// When the search text parses to a part code list it is matched exactly; otherwise it
			// is a fuzzy match over code, description and spec.
			if (items.size() > 0) {
				f.byRange("b.PartCode_", items.toArray(new String[] {}));                // 若能匹配到料号集合，优先匹配
			} else {
				f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
			}
		}
		f.add("select h.TB_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,h.SalesCode_,h.WHCode_,h.Status_,");
		f.add("h.PayType_,h.CashAmount_,h.Currency_,h.ExRate_,h.TOriAmount_,h.Final_,");
		f.add("h.Tax_,h.SupBCNo_,b.SupBCIt_,h.IsReturn_,h.PrintTimes_,h.RecCode_,h.ManageNo_,b.BoxOriUP_,b.BoxOriAmount_,");
		f.add("b.It_,b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,b.Remark_,");
		f.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,b.PurNo_,b.PurIt_,");
		f.add("b.GoodUP_,b.Discount_,b.CWCode_,st.Stock_ as Stock,si.ShortName_ as RecName_");
		f.add("from %s h", "TranA2H");
		f.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranA2B");
		f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
		// Stock comes from the current year-month snapshot for the header warehouse; left join
		// keeps lines with no stock row.
		f.add("left join %s st on st.CorpNo_='%s' and st.CorpNo_=B.CorpNo_ and st.PartCode_=B.PartCode_ and st.CWCode_=h.WHCode_ and st.YM_=%s", "StockNum", this.getCorpNo(), new Datetime().getYearMonth());
		f.setOrderText("Order By b.TBNo_,b.It_,h.TBDate_");
		f.open();
		dataOut().appendDataSet(f.dataSet());
		getODManageNo();

		return true;
	}
	
	/**
	 * 打印商品封装条码--使用
	 */
	public boolean PrintPartBarCode() throws DataValidateException {
		String TBNo = dataIn().head().getString("TBNo_");
		// Only an empty string is rejected here; an unknown number is caught by the empty-result
		// check below.
		if("".equals(TBNo)) {
			throw new DataValidateException("进货单号不允许为空！");
		}
		
		//查询标签条码需要内容
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_"
				+ ",p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_"
				+ " from %s b"
				+ " inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_" 
				+ " inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "TranA2B", "TranA2H"
				, "PartInfo");
		SqlWhere where = cdsTmp.addWhere();
		where.eq("b.CorpNo_", this.getCorpNo());
		where.eq("h.TBNo_", TBNo);
		where.build();
		cdsTmp.add("order by b.TBNo_,b.It_");
		cdsTmp.open();
		
		//按需要查询出结果集
		if(cdsTmp.eof()) {
			throw new DataValidateException(String.format("进货单号 %s 不存在！"
					, TBNo));
		}
		dataOut().appendDataSet(cdsTmp);
		return true;
	}
	
	//采购查看供应商指定送货单协议
	public boolean Search_SupAB() {
		
		DataRow headIn = dataIn().head();
		
		BuildQuery f = new BuildQuery(this);
		
		f.byField("h.CorpNo_", this.getCorpNo());
		f.byField("h.TB_", TBType.AB.name());
		f.byField("h.Final_", true);
		
		if(this.dataIn().head().exists("SupCode_"))
			f.byField("h.SupCode_", headIn.getString("SupCode_"));
		if(this.dataIn().head().exists("TBNo_"))
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		if(this.dataIn().head().exists("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From")
					, headIn.getFastDate("TBDate_To"));
		// MaxRecord_ caps the number of rows returned.
		if(this.dataIn().head().exists("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		}

		
		if (ShowAllCus.isOn(this)) {
			// With show-all on, the applicant filter is applied only when the caller supplies
			// AppUser_.
			if (dataIn().head().exists("AppUser_")) {
				f.byField("h.AppUser_", headIn.getString("AppUser_"));			
			}
		} else {
			f.byField("h.AppUser_", this.getUserCode());
		}
		
		f.add("select h.*,s.ShortName_ as SupName_ ");
		f.add("from %s h ", "TranA2H");
		f.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_ ", "supinfo");
		
		MysqlQuery ds = f.open();

		while(ds.fetch()) {
			String appUser = ds.getString("AppUser_");
			ds.setValue("AppName", UserList.getName(appUser));
			String updateUser = ds.getString("UpdateUser_");
			ds.setValue("UpdateName", UserList.getName(updateUser));
		}

		this.dataOut().appendDataSet(ds);
		return true;
		
	}
	
	//供应商工具导出送货单明细
	public boolean Download_ABDetail() {
		DataRow headIn = dataIn().head();
		
		//单据明细内容
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		// Rows are selected by document number only, with no type or Final_ filter.
		f.byField("TBNo_", headIn.getString("TBNo_"));
		f.add("select It_,PartCode_,Desc_,Spec_,Unit_,Num_,");	
		f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
		f.add("from %s ", "TranA2B");
		
		MysqlQuery ds = f.open();
		dataOut().appendDataSet(ds);
		return true;
	}

}
