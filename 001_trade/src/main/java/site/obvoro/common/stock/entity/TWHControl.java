/*
 * Chooses how documents carry warehouse codes from two company options. It then resolves the
 * warehouse of a head row or the current detail row under the chosen mode.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWHManage;

/**
 * 仓别管理方式：不分仓（统一为“仓库”）、单头仓别、单身仓别
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    /** 不启用仓库管理时使用的仓别 */
    public static final String DefaultCW = "仓库";

    /**
     * 按公司参数取得仓别管理方式
     */
    public static TWHControl getWHControl(IHandle handle) {
        // With warehouse management off, the result is whcNone whatever EnableTranDetailCW says.
        // The detail option only decides between whcBody and whcHead.
        if (!EnableWHManage.isOn(handle))
            return whcNone;
        return EnableTranDetailCW.isOn(handle) ? whcBody : whcHead;
    }

    /**
     * 单头的仓别
     */
    public String getHeadWH(DataRow head) {
        return this == whcNone ? DefaultCW : head.getString("WHCode_").trim();
    }

    /**
     * 单身当前记录的仓别：单身仓别管理时取其 CWCode_，否则为单头仓别
     */
    public String getBodyWH(DataSet body, String whCode) {
        if (this == whcNone)
            return DefaultCW;
        // Under whcHead, the detail row's own CWCode_ is not read and the passed head code, such
        // as getHeadWH's result, is returned unchanged. Codes read from rows are trimmed.
        return this == whcBody ? body.getString("CWCode_").trim() : whCode;
    }
}
