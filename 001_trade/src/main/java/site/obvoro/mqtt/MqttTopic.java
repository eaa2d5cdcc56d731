package site.obvoro.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.ServerConfig;

/**
 * Topics of the devices at the cash desk (customer display and cash box) and the publishing of a
 * message to them through the MQTT broker of the settings (mqtt.host, mqtt.port; 127.0.0.1:1883 by
 * default) with the Paho client. A message is sent once (QoS 0) in a short connection; when the broker can't be reached
 * the failure is logged and the page goes on.
 */
public class MqttTopic {
    private static final Logger log = LoggerFactory.getLogger(MqttTopic.class);

    /** What the customer display shows: each kind of figure, or the light off. */
    public enum Display {
        灭灯, 单价, 总计, 收款, 找零;

        /** The message for the display: the kind and the figure with two decimals. */
        public String payload(double value) {
            // Example: 总计 with 12.5 gives type 2, name 总计, value 12.50; type is the ordinal, so
            // the order of constants must stay.
            return String.format("{\"type\":%d,\"name\":\"%s\",\"value\":\"%.2f\"}", ordinal(), name(), value);
        }
    }

    /** Topic of the customer display of a cash desk. */
    public static String display(String corpNo, String userCode, String machineCode) {
        // Company, user and machine codes, slash separated, in that order.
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
        try {
            MqttClient client = new MqttClient(String.format("tcp://%s:%d", host, port),
                    "obvoro-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            // Waits at most three seconds for the broker so the page isn't held long.
            options.setConnectionTimeout(3);
            client.connect(options);
            try {
                client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
                // disconnect is skipped when publish throws, but close still runs.
                client.disconnect();
            } finally {
                client.close();
            }
            return true;
        } catch (MqttException e) {
            log.warn("mqtt publish to {} failed: {}", topic, e.getMessage());
            return false;
        }
    }

}
