package com.qimen.api.response;

/**
 * Stand-in for the Qimen SDK's ReceiverinfoQueryResponse (outside code): only the decrypted receiver of an order
 * (ReceiverInfo), as the program reads it.
 */
public class ReceiverinfoQueryResponse {

    /** The decrypted receiver of an order. */
    public static class ReceiverInfo {
        private String name;
        private String mobile;
        private String province;
        private String detailAddress;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getDetailAddress() {
            return detailAddress;
        }

        public void setDetailAddress(String detailAddress) {
            this.detailAddress = detailAddress;
        }
    }
}
