/*
 * Works on customer rebate totals in cus_rebate_total and their lines in cus_rebate_detail. search
 * lists one month's totals and then fills in customer and sales person names from in-memory
 * lookups row by row. save writes remarks back with a single batch of updates. detail returns the
 * lines of one TBNo_.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;

/**
 * 客户返点统计
 */
@Description("客户返点统计")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SvrCusRebate extends CustomService {

	/**
	 * YM_ is required and is widened to the first and last day of its month for the TBDate_ range.
	 */
	public boolean search() throws ParseException, WorkingException {
		DataRow headIn = this.dataIn().head();
		BuildQuery f = new BuildQuery(this);

		String ym = headIn.getString("YM_");
		if (Utils.isEmpty(ym)) {
			throw new WorkingException("查询年月不允许为空");
		}
		String beginDate = new Datetime(ym).toMonthBof().getDate();
		String endDate = new Datetime(ym).toMonthEof().getDate();

		f.byField("ct.CorpNo_", getCorpNo());
		f.byBetween("ct.TBDate_", beginDate, endDate);
		if (headIn.hasValue("CusCode_")) {
			f.byField("ct.CusCode_", headIn.getString("CusCode_"));
		}
		if (headIn.hasValue("SearchText_")) {
			f.byLink(new String[] { "ct.Remark_", "ct.TBNo_" }, headIn.getString("SearchText_"));
		}
		// A Remark_ flag of "1" keeps only totals that have a remark; any other non-empty value
		// keeps only totals without one.
		if (headIn.hasValue("Remark_")) {
			if ("1".equals(headIn.getString("Remark_"))) {
				f.byParam("ifnull(ct.Remark_,'')<>''");
			} else {
				f.byParam("ifnull(ct.Remark_,'')=''");
			}
		}
		if (headIn.hasValue("CusType_")) {
			f.byLink(new String[] { "c.CusType_" }, headIn.getString("CusType_"));
		}
		// The inner join with cusinfo drops totals whose customer row is missing; CusType_ is
		// matched through byLink on that joined table.
		f.add("select * from %s ct", "cus_rebate_total");
		f.add("inner join %s c on ct.CorpNo_=c.CorpNo_ and ct.CusCode_=c.Code_"
				,"cusinfo");
		
		f.setOrderText("order by ct.TBDate_,ct.TBNo_");
		
		f.openReadonly();

		// 获取客户信息
		BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
		
		// 将返回数据集合传给dataOut
		this.dataOut().appendDataSet(f.dataSet());
		
		// 逐行补充客户简称与业务员姓名
		while (this.dataOut().fetch()) {
			// 查找客户简称
			this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
			
			// 查找业务员姓名
			String salesCode= this.dataOut().getString("SalesCode_"); 
			// Names are filled after the query from the customer cache and UserList rather than
			// through extra joins.
			this.dataOut().setValue("SalesName_", UserList.getName(salesCode));
		}

		return true;
	}

	/**
	 * Every input row becomes one UPDATE of Remark_ and the update audit fields, keyed by company
	 * and TBNo_; all of them run together in one exec() at the end.
	 */
	public boolean save() throws DataValidateException {
		DataSet dataIn = this.dataIn();
		DataValidateException.stopRun("传入数据为空！", dataIn.eof());

		BatchScript bs = new BatchScript(this);
		while (dataIn.fetch()) {
			String tbNo = dataIn.getString("TBNo_");
			String remark = dataIn.getString("Remark_");
			
			bs.add("update %s", "cus_rebate_total");
			bs.add("set Remark_='%s',UpdateUser_='%s',UpdateDate_='%s'", escapeSql(remark), escapeSql(getUserCode()),
					new Datetime());
			bs.add("where CorpNo_='%s' and TBNo_='%s'", escapeSql(getCorpNo()), escapeSql(tbNo));
			bs.addSemicolon();
		}
		
		bs.exec();
		return true;
	}

	/**
	 * Returns every detail line of the given TBNo_ for the caller's company; an empty TBNo_ stops
	 * the call.
	 */
	public boolean detail() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "cus_rebate_detail");
		ds.add("where CorpNo_='%s' and TBNo_='%s'", escapeSql(getCorpNo()), escapeSql(tbNo));
		ds.openReadonly();
		
		this.dataOut().appendDataSet(ds);
		
		return true;
	}

	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
