package com.raltatia.components;

import android.database.Cursor;

/**
 * A Bluetooth LE beacon of a pass, as stored in the BluetoothLE table.
 */
public final class BluetoothBeacon {
    public String id;
    public String uuid;
    public String message;
    public String serialNumber;
    public String webServiceUrl;

    public BluetoothBeacon(String id, String message, String serialNumber, String webServiceUrl, String uuid) {
        this.id = id;
        this.message = message;
        this.serialNumber = serialNumber;
        this.webServiceUrl = webServiceUrl;
        this.uuid = uuid;
    }

    /**
     * Columns: Id, UUID, SerialNumber, WebServiceURL, Message, LastUpdate, Active.
     */
    public BluetoothBeacon(Cursor cursor) {
        this(cursor.getString(0), cursor.getString(4), cursor.getString(2), cursor.getString(3), cursor.getString(1));
    }

    /**
     * The beacon's card, without pass type id or download URL.
     */
    public final UniqueCardId getCardId() {
        return new UniqueCardId(serialNumber, webServiceUrl, "", "");
    }

    @Override
    public String toString() {
        return "BluetoothBeacon{id='" + id + "', uuid='" + uuid + "', message='" + message
                + "', serialNumber='" + serialNumber + "', webServiceUrl='" + webServiceUrl + "'}";
    }
}
