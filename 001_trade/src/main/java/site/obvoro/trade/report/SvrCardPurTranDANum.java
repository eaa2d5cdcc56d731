/*
 * Supplies a line chart with one row per period of purchase order counts. process returns sample
 * data stored under SvrCardPurTranDANum if present. Otherwise it takes
 * SvrPurStatis.getStatisPurSum and copies date_ into key_ and num into value_. It then adds field
 * metadata built from BodyOutEntity, so the output columns carry names.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReport;
import site.obvoro.common.core.IVuiReportLine;
import site.obvoro.trade.services.SvrPurStatis;

@CardGroup("TPur")
@LastModified(name = "王小明", date = "2023-09-27")
@Component
@Description("最近半年每月采购订单数据分析")
@Permission("purchase.report.total")
public class SvrCardPurTranDANum extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPurTranDANum.BodyOutEntity> implements IVuiReportLine {
    public static final String title = "最近半年每月采购订单数据分析";

    @SuppressWarnings("serial")
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "月份")
        String key_;
        @Column(length = 20, name = "单据数")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // 尝试取演示数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "SvrCardPurTranDANum");
        // Sample data wins over the live statistics whenever it exists.
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }
        DataSet origin = new SvrPurStatis().getStatisPurSum(handle, DataRow.of());
        // An empty statistics set is returned as is, without the field metadata added below.
        if (origin.eof()) {
            return origin.setOk();
        }
        // Meta output is switched on so that the field names added at the end travel with the
        // data.
        DataSet dataOut = new DataSet().setMeta(true);
        while (origin.fetch()) {
            dataOut.append();
            dataOut.setValue("key_", origin.getString("date_")).setValue("value_", origin.getInt("num"));
        }
        // buildFields yields field-to-name pairs from BodyOutEntity, and each pair is registered
        // on the output's field list under that name.
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> dataOut.fields().add(field).setName(name));
        return dataOut.setOk();
    }
}
