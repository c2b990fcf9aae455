/*
 * Holds an x and y integer pair, given through its package-private constructor.
 */
package ru.zennovia.seabattle;

/**
 * Точка
 */
public final class Point {

    /**
     * Координаты точки
     */
    int x, y;

    /**
     * Конструктор
     */
    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
