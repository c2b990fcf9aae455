package ru.zennovia.seabattle;

public final class Packet {

    int page = 0;
    int offsetY = 0;
    byte[] data;
    boolean isText;

    public Packet(byte[] data, int length) {
        int len = data.length;
        this.data = data;
        // isText is false only when the 0x03 found from index 1 is the last byte of the array.
        isText = TextFlow.indexOf(this.data, (byte) 0x03, 1) != len - 1;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final int getPage() {
        return this.page;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }
}
