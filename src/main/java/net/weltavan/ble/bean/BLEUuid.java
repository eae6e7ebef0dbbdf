/*
 * Value object for one GATT write: the device address, the service and characteristic ids and
 * the bytes to write. Built with the nested BLEUuidBuilder.
 */
package net.weltavan.ble.bean;

import java.util.UUID;

public class BLEUuid {

    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private String address;
    private byte[] dataBuffer;

    private BLEUuid(UUID serviceUUID, UUID characteristicUUID) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    /**
     * MAC address of the connected device the write goes to.
     */
    public String getAddress() {
        return address;
    }

    /**
     * The array as passed to the builder, not a copy.
     */
    public byte[] getDataBuffer() {
        return dataBuffer;
    }

    public static class BLEUuidBuilder {

        private final BLEUuid bleUuid;

        public BLEUuidBuilder(UUID serviceUUID, UUID characteristicUUID) {
            bleUuid = new BLEUuid(serviceUUID, characteristicUUID);
        }

        public BLEUuidBuilder setAddress(String address) {
            bleUuid.address = address;
            return this;
        }

        public BLEUuidBuilder setDataBuffer(byte[] dataBuffer) {
            bleUuid.dataBuffer = dataBuffer;
            return this;
        }

        /**
         * Returns the built object; the name is the SDK's.
         */
        public BLEUuid builder() {
            return bleUuid;
        }
    }
}
