package ru.zennovia.seabattle;

public final class Packet {

    int position = 0;
    int mark = 0;
    byte[] data;
    boolean valid;

    public Packet(byte[] data, int length) {
        int len = data.length;
        this.data = data;
        // valid is false only when the 0x03 found from index 1 is the last byte of the array.
        valid = TextFlow.indexOf(this.data, (byte) 0x03, 1) != len - 1;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setMark(int mark) {
        this.mark = mark;
    }
}
