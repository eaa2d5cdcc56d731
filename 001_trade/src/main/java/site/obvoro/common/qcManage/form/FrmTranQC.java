package site.obvoro.common.qcManage.form;

public class FrmTranQC {
}
