package site.obvoro.common.admin.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.admin.options.UserOption;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.crm.entity.CusInfoEntity;

/**
 * What a user may see on bills and reports: the price columns (purchase, factory, wholesale and
 * retail price) and the company's name and bill remarks. By default it reads the signed-in
 * company and user; another company's user may be named.
 */
public class ReportOptions {
    private final IHandle handle;
    private final String corpNo;
    private final String userCode;

    public ReportOptions(IHandle handle) {
        // Reads the signed-in company and user.
        this(handle, handle.getCorpNo(), handle.getUserCode());
    }

    public ReportOptions(IHandle handle, String corpNo, String userCode) {
        this.handle = handle;
        this.corpNo = corpNo;
        this.userCode = userCode;
    }

    /** 进货价 (InUP_) */
    public TUserUPControl getShowInUP() {
        return upControl(new ShowInUP());
    }

    /** 零售价 (ListUP_) */
    public TUserUPControl getShowOutUP() {
        return upControl(new ShowOutUP());
    }

    /** 批发价 (OutUP2_) */
    public TUserUPControl getShowWholesaleUP() {
        // Keys "ShowWholesaleUP" and "ShowBottomUP" must match the codes stored in s_user_option.
        return upControl(new PriceOption("ShowWholesaleUP", "批发价显示方式"));
    }

    /** 出厂价 (OutUP_) */
    public TUserUPControl getShowBottomUP() {
        return upControl(new PriceOption("ShowBottomUP", "出厂价显示方式"));
    }

    /**
     * How the user sees the price that a customer of the given price level pays: level 0 buys at
     * the factory price, 1 at the wholesale price, 2 at the retail price, any other at the
     * purchase price.
     */
    public TUserUPControl getUpControl(CusInfoEntity.OutUPLevelEnum level) {
        // Goes by ordinal, so reordering OutUPLevelEnum changes which price a level sees. A null
        // level counts as level 0, the factory price.
        switch (level == null ? 0 : level.ordinal()) {
        case 0:
            return getShowBottomUP();
        case 1:
            return getShowWholesaleUP();
        case 2:
            return getShowOutUP();
        default:
            return getShowInUP();
        }
    }

    public String getCorpName() {
        // Empty name when the company has no row.
        return EntityQuery.findOne(handle, OurInfoEntity.class, corpNo).map(OurInfoEntity::getName_).orElse("");
    }

    /** 销售单表头备注 */
    public String getReportTranBCHead() {
        // The remarks are company settings of corpNo. The user code plays no part.
        return new RemarkOption("ReportTranBCHead", "销售单表头备注").getOtherValue(handle, corpNo);
    }

    /** 销售单表尾备注 */
    public String getReportTranBCFoot() {
        return new RemarkOption("ReportTranBCFoot", "销售单表尾备注").getOtherValue(handle, corpNo);
    }

    private TUserUPControl upControl(UserOption option) {
        // A stored value that is no number, or no stored row, gives upReadWrite.
        int value = Utils.strToIntDef(option.getUserValue(handle, corpNo, userCode), TUserUPControl.upReadWrite.ordinal());
        TUserUPControl[] items = TUserUPControl.values();
        // Out-of-range numbers, e.g. -1 or 5, also fall back to upReadWrite, so the price stays
        // visible and editable.
        return value >= 0 && value < items.length ? items[value] : TUserUPControl.upReadWrite;
    }

    private static class PriceOption extends UserOption {
        private final String key;
        private final String title;

        PriceOption(String key, String title) {
            this.key = key;
            this.title = title;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDefault() {
            // "2", the ordinal of upReadWrite.
            return String.valueOf(TUserUPControl.upReadWrite.ordinal());
        }
    }

    private static class RemarkOption extends CorpOption {
        private final String key;
        private final String title;

        RemarkOption(String key, String title) {
            this.key = key;
            this.title = title;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

}
