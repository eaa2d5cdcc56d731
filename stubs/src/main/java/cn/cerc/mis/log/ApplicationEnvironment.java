package cn.cerc.mis.log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Stand-in for the framework's ApplicationEnvironment (outside code): the name and address of this host. */
public class ApplicationEnvironment {

    public static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String hostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
