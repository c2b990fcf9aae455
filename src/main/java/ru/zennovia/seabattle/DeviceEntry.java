package ru.zennovia.seabattle;

import ru.zennovia.blueT.Tag;

/**
 * Bluetooth устройство
 */
public final class DeviceEntry {

    /**
     * Сам девайс
     */
    public Tag device;
    /**
     * Канал связи с ним
     */
    public int channel;

    /**
     * Конструктор
     */
    public DeviceEntry(Tag device, int channel) {
        // Keeps a Tag together with the channel number that reaches it.
        this.channel = channel;
        this.device = device;
    }
}
