package site.obvoro.common.collector;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IForm;

import site.obvoro.common.collector.entity.CollectorProjectEntity;
import site.obvoro.common.ui.parts.UISheetUrl;

/** Links a bill page to the scanners (data collectors) of the company. */
public class CollectorUtils {

    /**
     * Opens (or finds) the collecting job of the bill shown by the page (TBNo_ of dataOut's head)
     * and adds to the section the link that shows the job's code for a scanner to take up; the
     * scanner goes back to backUrl when done.
     */
    public static void buildCollectorQRCode(IForm owner, UISheetUrl section, DataSet dataOut,
            CollectorProjectEntity.CollectorTypeEnum type, CollectorProjectEntity.CollectorObjTypeEnum objType,
            String backUrl) {
        // Without a bill number no job can be keyed, so no link is added.
        String tbNo = dataOut.head().getString("TBNo_");
        if (tbNo.isEmpty())
            return;
        // Keyed by company, bill and type ordinal, so a bill has at most one job per collecting
        // type. An existing job is reused as stored, so its objType is not updated.
        CollectorProjectEntity project = EntityOne.open(owner, CollectorProjectEntity.class, tbNo,
                String.valueOf(type.ordinal())).orElseInsert(item -> {
                    item.setCorp_no_(owner.getCorpNo());
                    item.setTb_no_(tbNo);
                    item.setType_(type);
                    item.setObj_type_(objType);
                    item.setApp_user_(owner.getUserCode());
                    item.setApp_date_(new Datetime());
                });
        // The link name follows the enum constant; for example, type 出库 gives 采集器出库.
        section.addUrl()
                .setName(String.format("采集器%s", type.name()))
                .setSite("FrmCollector.qrcode")
                .putParam("projectId", String.valueOf(project.getUID_()))
                .putParam("tbNo", tbNo)
                .putParam("backUrl", backUrl);
    }

}
