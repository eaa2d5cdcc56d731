package site.obvoro.common.core.other;

import com.google.gson.Gson;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;

/**
 * Copy and paste of bills: the ticket of the copied bill is kept in the user's buffer
 * (BufferType.getUserForm, user, "CredentialTicket", field ticket, as JSON).
 */
public class TicketFactory {
    public static final String BUFFER_KEY = "CredentialTicket";

    /** A ticket of the bill type of this code. */
    public static CredentialTicket create(String tb) {
        return new CredentialTicket(TBType.of(tb));
    }

    /** The ticket in the user's memory, null when nothing was copied. */
    public static CredentialTicket load(IHandle handle) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), BUFFER_KEY)) {
            String json = buff.getString("ticket");
            if (Utils.isEmpty(json))
                return null;
            return new Gson().fromJson(json, CredentialTicket.class);
        }
    }

    /** Keeps the ticket in the user's memory, replacing the one copied before. */
    public static void save(IHandle handle, CredentialTicket ticket) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), BUFFER_KEY)) {
            buff.setValue("ticket", new Gson().toJson(ticket));
        }
    }

    /**
     * Pastes the ticket in memory into the bill targetTBNo of type targetTB by calling the copy
     * service of the target (e.g. TAppTranOD.copyTicket) with srcTB, srcTBNo, targetTB and
     * targetTBNo; in the company corpNo when it is not the signed-in one.
     */
    public static void copyTicket(IForm form, String corpNo, String service, String targetTB, String targetTBNo)
            throws WorkingException {
        CredentialTicket ticket = load(form);
        if (ticket == null || Utils.isEmpty(ticket.getTBNo()))
            throw new WorkingException("内存中没有可以粘贴的单据，请先复制单据！");
        DataRow headIn = DataRow.of("srcTB", ticket.getTB(), "srcTBNo", ticket.getTBNo(), "targetTB", targetTB,
                "targetTBNo", targetTBNo);
        ServiceSign sign = new ServiceSign(service);
        ServiceSign svr;
        if (Utils.isEmpty(corpNo) || corpNo.equals(form.getCorpNo()))
            svr = sign.callLocal(form, headIn);
        else
            svr = sign.callRemote(new RemoteToken(form, corpNo), headIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
    }

}
