package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the framework's AppClient (outside code): the browser or device of the request. */
public class AppClient {
    public static final String phone = "phone";
    public static final String pc = "pc";
    private final HttpServletRequest request;

    public AppClient(HttpServletRequest request) {
        this.request = request;
    }

    /** The device named by the request parameter "device", else guessed from the User-Agent. */
    public String getDevice() {
        String device = request == null ? null : request.getParameter("device");
        if (device != null && !device.isEmpty())
            return device;
        String agent = request == null ? null : request.getHeader("User-Agent");
        if (agent != null && (agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPhone")))
            return phone;
        return pc;
    }

    public boolean isPhone() {
        return phone.equals(getDevice());
    }
}
