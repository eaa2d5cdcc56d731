/*
 * Checks one month's forecast rows and adds derived columns to each of them. The constructor fixes
 * month-suffixed column names. process() then refuses the data unless the adjustment column sums
 * to zero, and writes the copied and summed values onto every row.
 */
package site.obvoro.trade.forecast;

import cn.cerc.db.core.DataSet;

// 用来计算当前预测
public class CaclForecast {
	private DataSet dataSet;
	private String CurrentMonth = "CurrentMonth";
	private String AdjustNum = "AdjustNum";
	private String OutNum = "OutNum";

	public CaclForecast(DataSet dataSet, int month) {
		this.dataSet = dataSet;
		// Appends the month and an underscore, so month 3 turns CurrentMonth into CurrentMonth3_.
		this.CurrentMonth += month + "_";
		this.AdjustNum += month + "_";
		this.OutNum += month + "_";
	}

	protected void addSampleData(int value, int value2, int value3) {
		dataSet.append();
		dataSet.setValue(CurrentMonth, value);
		dataSet.setValue(AdjustNum, value2);
		dataSet.setValue(OutNum, value3);
	}

	public CaclForecast process() {
		double check1 = 0;
		dataSet.first();
		while (dataSet.fetch()) {
			check1 += dataSet.getDouble(AdjustNum);
		}
		// Any nonzero total aborts before a row is written, because the first loop only reads.
		if (check1 != 0) {
			throw new RuntimeException("数据异常：当期借调预售量合计不为0，请联络软件供应商！");
		}
		dataSet.first();
		while (dataSet.fetch()) {
			dataSet.setValue("CurrentNum", dataSet.getDouble(CurrentMonth)); // 历史数据
			dataSet.setValue("AdjustNum_", dataSet.getDouble(AdjustNum)); // 最新借调订货量
			dataSet.setValue("OutNum_", dataSet.getDouble(OutNum)); // 最新上月预销量
			// For example, CurrentMonth3_ = 10 and AdjustNum3_ = -4 give CurForecastNum = 6.
			dataSet.setValue("CurForecastNum", dataSet.getDouble(CurrentMonth) + dataSet.getDouble(AdjustNum)); // 当期预测
		}
		return this;
	}
}
