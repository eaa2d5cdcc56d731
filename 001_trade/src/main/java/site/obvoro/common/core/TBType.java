package site.obvoro.common.core;

/**
 * The bill types: the code is the first letters of a bill number and the TB_ of its header. Each
 * knows its title and the form that shows one bill of its type (empty when there is none).
 */
public enum TBType implements ITBConfig {
    /**
     * The constant's name is the code matched against bill numbers and TB_. Renaming a constant
     * stops it from matching stored codes.
     */
    AA("进货单（期初）", "TFrmTranAB.modify"),
    AB("进货单", "TFrmTranAB.modify"),
    AC("成本分摊单", ""),
    AD("调拨单（入库）", ""),
    AE("盘点单", ""),
    AG("销售退货单", "TFrmTranAG.modify"),
    AH("批号入库单", ""),
    AI("零售退货单", "TFrmTranAI.modify"),
    AL("组装单", ""),
    AM("退料单", ""),
    AO("其它入库单", ""),
    AP("付款单", ""),
    AR("收款单", ""),
    BA("领料单", "TFrmTranBA.modify"),
    BC("销售单", "TFrmTranBC.modify"),
    BE("零售单", "TFrmTranBE.modify"),
    BG("进货退回单", "TFrmTranBG.modify"),
    BI("拆卸单（出库）", ""),
    BO("出库单", ""),
    BR("报废单", "TFrmTranBR.modify"),
    CashBE("收银零售单", "FrmTranCheckoutBE"),
    CD("现金日记账", ""),
    CP("应付对账单", ""),
    CR("应收对账单", ""),
    CT("收银交班单", ""),
    DA("采购订单", "TFrmTranDA.modify"),
    DB("委外采购单", "FrmTranDB.modify"),
    DE("门店订单", "TFrmTranDE.modify"),
    FA("采购申请单", "FrmTranFA.modify"),
    FB("费用报销单", ""),
    FO("预测订单", "FrmTranFO.modify"),
    FT("成本结转单", ""),
    FY("费用单", ""),
    IW("云仓调拨单", ""),
    MK("生产订单", "TFrmTranOD.modify"),
    MLBE("商城零售单", "FrmMallBE.modify"),
    MO("商城订单", ""),
    MTBC("营销销售单", ""),
    MTBE("营销零售单", ""),
    NA("组装拆卸单", "FrmTranNA.modify"),
    OC("网单", "TFrmTranOC.modify"),
    OD("销售订单", "TFrmTranOD.modify"),
    OE("门店要货单", "TFrmTranOE.modify"),
    ON("网单通知单", "FrmTranNoticeOC.modify"),
    OS("云仓销售单", ""),
    OW("云仓出库单", "FrmTranOW.modify"),
    PWO("生产工单", ""),
    RA("应收调整单（增加）", ""),
    RB("应收调整单（减少）", ""),
    RN("采购收货单", "FrmTranRN.modify"),
    SA("供应商对账单", "FrmTranSA.modify"),
    SP("防伪标签", ""),
    UA("进货单变更单", "FrmTranUA.modify"),
    UB("销售单变更单", "FrmTranUB.modify"),
    UO("销售订单变更单", "FrmTranUO.modify"),
    WL("物流报价单", ""),
    XJ("询价单", "FrmTranXJ.modify"),
    /** Any code that is not a bill type of this list. */
    Other("其它单据", "");

    private final String title;
    private final String detailUrl;

    /**
     * ITBConfig.name() is met by the enum's own name().
     */
    TBType(String title, String detailUrl) {
        this.title = title;
        this.detailUrl = detailUrl;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String detailUrl() {
        return detailUrl;
    }

    /** The bill type of this code; Other when the code is none of the list. */
    public static TBType of(String tb) {
        return ofElse(tb, Other);
    }

    /** The bill type of this code, or def when the code is none of the list. */
    public static TBType ofElse(String tb, TBType def) {
        if (tb != null) {
            for (TBType item : values()) {
                // Exact, case-sensitive match. Other's own name is never matched, so the text
                // Other gives def.
                if (item != Other && item.name().equals(tb))
                    return item;
            }
        }
        return def;
    }

    /** The bill type of this code; stops with an error when the code is none of the list. */
    public static TBType ofElseThrow(String tb) {
        // null marks a code that was not found, so this also fails for the text Other.
        TBType item = ofElse(tb, null);
        if (item == null)
            throw new IllegalArgumentException(String.format("不支持的单据类别 %s", tb));
        return item;
    }

}
