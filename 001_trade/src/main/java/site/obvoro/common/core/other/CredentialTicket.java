package site.obvoro.common.core.other;

import java.util.Objects;

import site.obvoro.common.core.TBType;

/**
 * A bill copied to the user's memory (its type and number), to be pasted into another bill: the
 * paste opens the target bill's page with ticket=1, which copies the lines of this bill into it.
 */
public class CredentialTicket {
    private String tb;
    /**
     * Empty until setTBNo is called, so two fresh tickets of the same type compare equal.
     */
    private String tbNo = "";

    public CredentialTicket(TBType tb) {
        this.tb = tb.name();
    }

    /** Type of the copied bill, e.g. OD. */
    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public CredentialTicket setTBNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    /** The address that pastes this ticket into the bill tbNo of the page (e.g. TFrmTranOD.modify). */
    public String getPasteUrl(String page, String tbNo) {
        // tbNo here is the target bill, not this ticket's own number (getTBNo).
        return String.format("%s?tbNo=%s&ticket=1", page, tbNo);
    }

    @Override
    public boolean equals(Object obj) {
        // Two tickets are equal when both the bill type and the bill number match.
        if (!(obj instanceof CredentialTicket))
            return false;
        CredentialTicket other = (CredentialTicket) obj;
        return Objects.equals(tb, other.tb) && Objects.equals(tbNo, other.tbNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tb, tbNo);
    }

}
