package ru.zennovia.seabattle;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Таблица рекордов для сохранения в RMS хранилище.
 * <p/>
 * Записи упорядочиваются по убыванию ключа, записанного в первых четырех байтах
 */
public final class RecordStorage implements RecordComparator {

    /**
     * Хранилище RMS
     */
    private RecordStore store;
    /**
     * Перечислитель записей по их приоритету
     */
    private RecordEnumeration enumeration;

    /**
     * Конструктор.
     *
     * @param name имя хранилища
     */
    public RecordStorage(String name) {
        try {
            // Any exception is ignored, leaving store and enumeration null.
            store = RecordStore.openRecordStore(name, true);
            // keepUpdated is false, so every method calls rebuild before reading the order, and
            // reset, since a rebuild alone may leave the position past the end.
            enumeration = store.enumerateRecords(null, this, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Сравнение двух записей
     */
    public final int compare(byte[] data1, byte[] data2) {
        int k1 = 0, k2 = 0;
        k1 = decodeKey(data1);
        k2 = decodeKey(data2);
        // Higher key first: the enumeration runs in descending key order.
        if (k1 > k2) {
            return RecordComparator.PRECEDES;
        }
        if (k1 == k2) {
            return RecordComparator.EQUIVALENT;
        }
        return RecordComparator.FOLLOWS;
    }

    /**
     * Чтение ключа из первых четырех байт записи
     */
    private static int decodeKey(byte[] data) {

        // Big-endian signed int. The masks cancel the sign extension of each byte, e.g. 00 00 01
        // 02 gives 258. Records shorter than four bytes throw.
        int v = 0;
        v |= (data[0] << 24) & 0xff000000;
        v |= (data[1] << 16) & 0x00ff0000;
        v |= (data[2] << 8) & 0x0000ff00;
        v |= (data[3]) & 0x000000ff;
        return v;
    }

    /**
     * Получение количества записей
     *
     * @return количество записей в случае успешного исполнения, -1 в случае
     * ошибки
     */
    public final int getRecordCount() {
        try {
            // Any failure, including a store that never opened, returns -1.
            return store.getNumRecords();
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Сохранение записи вместо первой по порядку
     *
     * @param data данные записи
     */
    public final void saveRecord(byte[] data) {
        // The record with the highest key is replaced, so the record count stays the same once it
        // is nonzero. It is deleted only after the new one is in, so a failed add keeps it; a store
        // that never opened keeps nothing.
        try {
            enumeration.rebuild();
            enumeration.reset();
            int old = (store.getNumRecords() != 0) ? enumeration.nextRecordId() : -1;
            store.addRecord(data, 0, data.length);
            if (old != -1) store.deleteRecord(old);
        } catch (Exception ex) {
        }
    }

    /**
     * Чтение первой по порядку записи
     */
    public final byte[] loadRecord() {
        try {
            enumeration.rebuild();
            enumeration.reset();
            // Returns the highest-key record. An empty store, or one that never opened, throws
            // here, and the method then returns null.
            return enumeration.nextRecord();
        } catch (Exception ex) {
        }
        return null;
    }
}
