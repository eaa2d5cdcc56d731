package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.security.SecurityPolice;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TBChangeLog;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-15")
public class TAppTranDA extends CustomService {
	@Autowired
	public CurrencyRate currencyRate;
	
	/**
	 * 根据采购单号、明细号，提取该明细料号的BOM用料及工序数据
	 * 
	 * @throws DataQueryException 采购单明细不存在时抛出
	 * @return 若结束，返回true
	 */
	@DataValidates({ //
			@DataValidate(value = "TBNo_", message = "%s 不允许为空！"), //
			@DataValidate(value = "It_", message = "%s 不允许为空！")
	}) //
	public boolean getBomDetail() throws DataQueryException {
		DataRow headIn = this.dataIn().head();

		String daNo = headIn.getString("TBNo_"), it = headIn.getString("It_");
		
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select h.TBDate_,b.TBNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_");
		ds.add("from %s b", "PurB");
		ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
		SqlWhere where = ds.addWhere();
		where.eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", daNo).eq("b.It_", it).build();
		ds.openReadonly();
		if (ds.eof())
			throw new DataQueryException(String.format("采购单 %s-%s 不存在！", daNo, it));

		String partCode = ds.getString("PartCode_");
		double num = ds.getDouble("Num_");

		dataOut().head().setValue("PartCode_", partCode);
		dataOut().head().setValue("Num_", num);
		dataOut().head().setValue("TBDate_", ds.getFastDate("TBDate_"));
		dataOut().head().setValue("Desc_", ds.getString("Desc_"));
		dataOut().head().setValue("Spec_", ds.getString("Spec_"));
		var partImage = new PartInfoImage(this, List.of(partCode));
		dataOut().head().setValue("ImageUrl_", partImage.getPartImage(partCode));

		var dsB = new MysqlQuery(this);
		dsB.add("select TBNo_ from %s", "BOMB");
		dsB.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", getCorpNo(), partCode);
		dsB.openReadonly();

		DataSet dataL1 = new DataSet(); // 用料
		DataSet dataL2 = new DataSet(); // 工序
		if (!dsB.eof()) {
			String tbNo = dsB.getString("TBNo_");

			// 用料数据
			var dsL1 = new MysqlQuery(this);
			dsL1.add("select l1.It_,l1.PartCode_,p.Desc_,p.Spec_,l1.AssNum_,l1.LoseRate_,l1.FixedLoss_,l1.BaseNum_,l1.Remark_,");
			dsL1.add("l1.ProcCode_,bp.Name_");
			dsL1.add("from %s l1", "BOML1");
			dsL1.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
			dsL1.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
			dsL1.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", getCorpNo(), tbNo);
			dsL1.openReadonly();
			dataL1.appendDataSet(dsL1);
			while (dataL1.fetch()) {
				double needNum_ = num * dataL1.getDouble("AssNum_") / dataL1.getDouble("BaseNum_")
						* (1 + dataL1.getDouble("LoseRate_")) + dataL1.getDouble("FixedLoss_");
				dataL1.setValue("NeedNum_", needNum_);
			}

			// 工序数据
			var dsL2 = new MysqlQuery(this);
			dsL2.add("select l2.It_,l2.ProcCode_,bp.Name_,l2.Remark_");
			dsL2.add("from %s l2", "BOML2");
			dsL2.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
			dsL2.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'", getCorpNo(), tbNo);
			dsL2.openReadonly();
			dataL2.appendDataSet(dsL2);
		} else {
			for (int i = 1; i <= 10; i++) {
				dataL1.append();
				dataL1.setValue("It_", i).setValue("Name_", "");
				dataL1.setValue("PartCode_", "").setValue("Desc_", "").setValue("Spec_", "");
				dataL1.setValue("AssNum_", 0).setValue("LoseRate_", 0).setValue("BaseNum_", 0);
				dataL1.setValue("NeedNum_", 0).setValue("Remark_", "").setValue("ShowNull", true);

				dataL2.append();
				dataL2.setValue("It_", i).setValue("ProcCode_", "");
				dataL2.setValue("Name_", "").setValue("Remark_", "").setValue("ShowNull", true);
			}
		}

		dataOut().append().setValue("Out1", dataL1.json());
		dataOut().append().setValue("Out2", dataL2.json());
		return true;
	}

	@WebMethod("商品料号查询，采购专用")
	public DataSet SelectProduct(IHandle sess, DataSet dataIn) throws Exception {
		return new SelectProduct_forPur(sess).execute(dataIn);
	}

	@WebMethod("采购作业：根据订单用料表，生成采购单草稿")
	public DataSet AppendShopingCar(IHandle sess, DataSet dataIn) throws Exception {
		return new MakeList_toDA(sess).execute(dataIn);
	}

	@WebMethod("查询待审核的采购明细")
	public DataSet Search_ApprovalDA(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_approvalDA(sess).execute(dataIn);
	}

	@WebMethod("更新采购数量")
	public DataSet updatePurNum(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_updatePurNum(sess).execute(dataIn);
	}

	@WebMethod("更新供应商代码")
	public DataSet updateSup(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_updateSup(sess).execute(dataIn);
	}

	@WebMethod("合并采购明细")
	public DataSet mergeDetail(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_mergeDetail(sess).execute(dataIn);
	}

	@DataValidates({ //
			@DataValidate("TBNo_"), // 采购单号
			@DataValidate("It_") // 单据序号
	})
	public DataSet deleteDetail(IHandle sess, DataRow headIn)
			throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
		if (!SecurityPolice.check(this, "purchase.order", "update")) {
			throw new DataValidateException("您没有采购单修改权限，无法删除明细");
		}
		// 读取参数
		String tbNo = headIn.getString("TBNo_");
		int it = headIn.getInt("It_");

		// 打开数据
		MysqlQuery dsH = new MysqlQuery(sess);
		MysqlQuery dsB = new MysqlQuery(sess);
		OpenTranDetail(dsH, dsB, tbNo);

		// 判断是否存在该明细号
		if (!dsB.locate("It_", it)) {
			throw new DataQueryException(String.format("单号 %s 中不存在序 %s 的明细，无法删除！", tbNo, it));
		}

		dsB.delete(); // 删除指定明细

		// 删除后重编序
		double oriAmount = 0; // 原币金额
		dsB.first();
		while (dsB.fetch()) {
			dsB.edit();
			dsB.setValue("It_", dsB.recNo());
			dsB.post();
			// 计算总原币金额
			oriAmount += dsB.getDouble("OriAmount_");
		}

		// 重新计算采购单
		dsH.edit();

		// 订购了汇率菜单时，处理币别相关信息
		if (!CusMenus.isOrderMenu(sess, "FrmCurrencyRate")) {
			dsH.setValue("Amount_", oriAmount);
			dsH.setValue("TOriAmount_", oriAmount);
		} else {
			dsH.setValue("Amount_", currencyRate.formatAmount(sess, dsH.getString("Currency_"), oriAmount));
			dsH.setValue("TOriAmount_", currencyRate.formatAmount(sess, currencyRate.getDefaultCurrency(sess),
					oriAmount * dsH.getDouble("ExRate_")));
		}
		dsH.setValue("UpdateUser_", sess.getUserCode());
		dsH.setValue("UpdateDate_", new Datetime());
		dsH.post();

		return new DataSet().setState(1);
	}
	
	public DataSet updateOriUP(IHandle sess, DataSet dataIn) throws DataValidateException, TBNoNotFindException,
			WorkingException, SupNotFindException, PartNotFindException {
		DataValidateException.stopRun("传入数据为空，无法更新！", dataIn.eof());

		try (Transaction tx = new Transaction(sess)) {
			MysqlQuery dsH = new MysqlQuery(sess);
			MysqlQuery dsB = new MysqlQuery(sess);
			boolean isOrderMenu = CusMenus.isOrderMenu(sess, "FrmCurrencyRate");
			String defCurrency = currencyRate.getDefaultCurrency(sess);

			while (dataIn.fetch()) {
				String tbNo = dataIn.getString("TBNo_");
				OpenTranDetail(dsH, dsB, tbNo);
				int it = dataIn.getInt("It_");
				String supCode = dsH.getString("SupCode_");
				boolean isModify = false;

				if (dsB.locate("It_", it)) {
					DataValidateException.stopRun(String.format("采购单 %s-%s 已完成，不允许更新", tbNo, it),
							dsB.getInt("Finish_") == 1);
					DataValidateException.stopRun(String.format("采购单 %s-%s 已结案，不允许更新", tbNo, it),
							dsB.getInt("Finish_") == 2);
					DataValidateException.stopRun(String.format("采购单 %s-%s 已有入库数量，不允许更新", tbNo, it),
							dsB.getInt("InNum_") != 0);

					String partCode = dsB.getString("PartCode_");
					GetSupProductPrice price = new GetSupProductPrice(sess, supCode);
					price.prepare(partCode);

					// 获取采购单价
					double oriUP = 0;
					if (isOrderMenu && !defCurrency.equals(dsH.getString("Currency_"))) {
						oriUP = price.of(partCode).orGetCDPrice(dsH.getString("Currency_"), dsB.getDouble("Num_"))
								.get();
					} else {
						oriUP = price.of(partCode).orGetCDPrice(dsB.getDouble("Num_")).orGetBasePrice().orElse(0.0);
					}

					double oldUP = dsB.getDouble("OriUP_");
					if (oriUP != 0 && oriUP != oldUP) {
						isModify = true;
						dsB.edit();
						dsB.setValue("OriUP_", oriUP);
						dsB.setValue("OriAmount_", currencyRate.formatAmount(sess, dsH.getString("Currency_"),
								dsB.getDouble("Num_") * oriUP));

						if (dsB.getDouble("GoodUP_") != 0) {
							dsB.setValue("Discount_", Utils.roundTo(oriUP / dsB.getDouble("GoodUP_"), -2));
						}

						if (dsB.getDouble("SpareNum_") != 0) {
							dsB.setValue("OriAmount_", 0);
						}

						dsB.post();

						// 保存变更日志
						TBChangeLog objTB = new TBChangeLog();
						objTB.setTb(TBType.DA.name());
						objTB.setTbNo(tbNo);
						objTB.setIt(it);
						objTB.setLog("采购进度查询更新最新单价");
						objTB.setField("OriUP_");
						objTB.setFieldName("采购单价");
						objTB.setOldValue(String.valueOf(oldUP));
						objTB.setNewValue(String.valueOf(oriUP));
						objTB.save(sess);
					}
				}

				if (isModify) {
					dsB.first();
					double TAmount_ = 0;
					while (dsB.fetch()) {
						TAmount_ += dsB.getDouble("OriAmount_");
					}

					dsH.edit();
					if (!isOrderMenu) {
						dsH.setValue("Amount_", TAmount_);
						dsH.setValue("TOriAmount_", TAmount_);
					} else {
						dsH.setValue("Amount_", currencyRate.formatAmount(sess, dsH.getString("Currency_"), TAmount_));
						dsH.setValue("TOriAmount_", currencyRate.formatAmount(sess,
								currencyRate.getDefaultCurrency(sess), TAmount_ * dsH.getDouble("ExRate_")));
					}
					dsH.post();
				}
			}
			tx.commit();
		}

		return new DataSet().setState(1);
	}
	
	/**
	 * 根据生产订单号*序号，统计已生效采购单的采购数量，并读取生产订单明细的生产数量
	 * 
	 * @param ordNo    生产订单号
	 * @param ordIt    生产订单序号
	 * @param partCode 生产订单中的料号
	 * @param dataRow  此参数用来存储查询到的数据
	 * @throws DataValidateException 生产订单明细不存在时抛出
	 */
	public void searchDBNumAndMakeNum(String ordNo, String ordIt, String partCode, DataRow dataRow) throws DataValidateException{
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
		ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
		SqlWhere where = ds.addWhere();
		where.eq("b.CorpNo_", getCorpNo()).eq("b.ODNo_", ordNo).eq("b.ODIt_", ordIt);
		where.eq("b.PartCode_", partCode).eq("h.Status_", 1).build();
		ds.openReadonly();
		
		MysqlQuery mq = new MysqlQuery(this);
		mq.add("select b.MakeNum_ from %s b", "OrdB");
		mq.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
		SqlWhere where1 = mq.addWhere();
		where1.eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt);
		where1.eq("b.PartCode_", partCode).eq("h.Status_", 1).build();
		mq.openReadonly();
		DataValidateException.stopRun(String.format("生产订单 %s 单序 %s 不存在！", ordNo, ordIt), mq.eof());
		
		dataRow.setValue("Num_", ds.getDouble("Num_"));
		dataRow.setValue("MakeNum_", mq.getDouble("MakeNum_"));
		
		return;
	}

	public DataSet updateStatusAll(IHandle sess, DataSet dataIn) throws ServiceException, DataException {
		DataValidateException.stopRun("没有可生效的采购单！", dataIn.eof());

		try (Transaction tx = new Transaction(sess)) {
			MysqlQuery cdsTranH = new MysqlQuery(sess);
			MysqlQuery cdsTranB = new MysqlQuery(sess);
			String status = dataIn.head().getString("status");

			dataIn.first();
			while (dataIn.fetch()) {
				String tbNo = dataIn.getString("TBNo_"); // 单据号

				cdsTranH.clear();
				cdsTranH.add("select * from %s", "PurH");
				SqlWhere where = cdsTranH.addWhere();
				where.eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
				cdsTranH.open();
				if (cdsTranH.eof()) {
					throw new TBNoNotFindException(tbNo);
				}
				// 指定帐套变更状态时取系统日期作为单据日期
				if ("222019".equals(sess.getCorpNo())) {
					cdsTranH.edit();
					cdsTranH.setValue("TBDate_", new FastDate());
					cdsTranH.post();
				}
				if ("0".equals(status)) {
					UpdateStatus0(cdsTranH, cdsTranB, tbNo);
				} else {
					UpdateStatus1(this, cdsTranH, cdsTranB, tbNo);
				}
			}

			tx.commit();
			return new DataSet().setState(1);
		}
	}

	// 查询引用该采购单且已生效的 TranA2 单据
	public DataSet checkAB(IHandle sess, DataRow headIn) throws ServiceException, UserNotFindException {
		MysqlQuery daTranH = new MysqlQuery(this);
		daTranH.add("select b.TBNo_ from %s b", "TranA2B");
		daTranH.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
		SqlWhere where = daTranH.addWhere();
		where.eq("b.CorpNo_", sess.getCorpNo()).eq("b.PurNo_", headIn.getString("TBNo_")).eq("h.Status_", 1)
				.build();
		daTranH.openReadonly();

		return daTranH.setOk();
	}
	
	/**
	 * 批量修改采购单预计到货日期
	 */
	@DataValidate("ReceiveDate_")
	public boolean batchModifyReceiveDate(IHandle sess, DataSet dataIn) {
		DataRow headIn = dataIn.head();
		Set<String> tbNos = dataIn.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());
		if(Utils.isEmpty(tbNos))
			return false;
		
		EntityMany<Purh> purh = EntityMany.open(sess, Purh.class,
				where -> where.eq("CorpNo_", sess.getCorpNo()).in("TBNo_", tbNos));
		EntityMany<Purb> purb = EntityMany.open(sess, Purb.class,
				where -> where.eq("CorpNo_", sess.getCorpNo()).in("TBNo_", tbNos));
		try(Transaction tx = new Transaction(sess)) {
			if(purh.isPresent())
				purh.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
			
			if(purb.isPresent())
				purb.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
			
			tx.commit();
		}
		
		return true;
	}

	@DataValidates({ //
			@DataValidate(value = "TB_", name = "单别"), //
			@DataValidate(value = "TBNo_", name = "单据编号"), //
			@DataValidate(value = "Log_", name = "日志内容"), //
			@DataValidate(value = "It_", name = "单序"), //
			@DataValidate(value = "OldValue_", name = "旧值"), //
			@DataValidate(value = "NewValue_", name = "新值"), //
			@DataValidate(value = "Field_", name = "变更字段"), //
			@DataValidate(value = "FieldName_", name = "字段名"), //
	})
	public boolean appendChangeLog(IHandle sess, DataRow headIn) {
		var obj = new TBChangeLog();
		obj.setTb(headIn.getString("TB_"));
		obj.setTbNo(headIn.getString("TBNo_"));
		obj.setIt(headIn.getInt("It_"));
		obj.setField(headIn.getString("Field_"));
		obj.setFieldName(headIn.getString("FieldName_"));
		obj.setLog(headIn.getString("Log_"));
		obj.setNewValue(headIn.getString("NewValue_"));
		obj.setOldValue(headIn.getString("OldValue_"));
		obj.save(this);
		return true;
	}	

	public static void main(String[] args) {
		ServiceSign.buildSourceCode(TAppTranDA.class);
	}
}
