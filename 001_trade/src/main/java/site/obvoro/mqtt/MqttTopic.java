package site.obvoro.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.ServerConfig;

/**
 * Topics of the devices at the cash desk (customer display and cash box) and the publishing of a
 * message to them through the MQTT broker of the settings (mqtt.host, mqtt.port; 127.0.0.1:1883 by
 * default). A message is sent once (QoS 0) in a short connection; when the broker can't be reached
 * the failure is logged and the page goes on.
 */
public class MqttTopic {
    private static final Logger log = LoggerFactory.getLogger(MqttTopic.class);

    /** What the customer display shows: each kind of figure, or the light off. */
    public enum Display {
        灭灯, 单价, 总计, 收款, 找零;

        /** The message for the display: the kind and the figure with two decimals. */
        public String payload(double value) {
            return String.format("{\"type\":%d,\"name\":\"%s\",\"value\":\"%.2f\"}", ordinal(), name(), value);
        }
    }

    /** Topic of the customer display of a cash desk. */
    public static String display(String corpNo, String userCode, String machineCode) {
        return String.format("%s/%s/%s/display", corpNo, userCode, machineCode);
    }

    /** Topic of the cash box of a cash desk. */
    public static String cash_box(String corpNo, String userCode, String machineCode) {
        return String.format("%s/%s/%s/cash_box", corpNo, userCode, machineCode);
    }

    /** Sends the message to the topic; returns false when it could not be sent. */
    public static boolean publish(String topic, String payload) {
        String host = ServerConfig.getProperty("mqtt.host", "127.0.0.1");
        int port = ServerConfig.getInt("mqtt.port", 1883);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(3000);
            OutputStream out = socket.getOutputStream();
            // CONNECT, protocol MQTT 3.1.1, clean session, keep alive 30s
            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            writeString(connect, "MQTT");
            connect.write(4);
            connect.write(0x02);
            connect.write(0);
            connect.write(30);
            writeString(connect, "obvoro-" + UUID.randomUUID().toString().substring(0, 8));
            writePacket(out, 0x10, connect.toByteArray());
            byte[] ack = socket.getInputStream().readNBytes(4);
            if (ack.length < 4 || (ack[0] & 0xF0) != 0x20 || ack[3] != 0) {
                log.warn("mqtt broker {}:{} refused the connection", host, port);
                return false;
            }
            // PUBLISH, QoS 0
            ByteArrayOutputStream publish = new ByteArrayOutputStream();
            writeString(publish, topic);
            publish.write(payload.getBytes(StandardCharsets.UTF_8));
            writePacket(out, 0x30, publish.toByteArray());
            // DISCONNECT
            out.write(new byte[] { (byte) 0xE0, 0 });
            out.flush();
            return true;
        } catch (IOException e) {
            log.warn("mqtt publish to {} failed: {}", topic, e.getMessage());
            return false;
        }
    }

    private static void writeString(ByteArrayOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length & 0xFF);
        out.write(bytes);
    }

    private static void writePacket(OutputStream out, int type, byte[] body) throws IOException {
        out.write(type);
        int length = body.length;
        do {
            int digit = length % 128;
            length /= 128;
            if (length > 0)
                digit |= 0x80;
            out.write(digit);
        } while (length > 0);
        out.write(body);
        out.flush();
    }

}
