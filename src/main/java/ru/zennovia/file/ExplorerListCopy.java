/*
 * Same empty implicit-choice list titled Explorer, with no items or commands of its own.
 */
package ru.zennovia.file;

import javax.microedition.lcdui.List;

public final class ExplorerListCopy extends List {
    public ExplorerListCopy() {
        super("Explorer", List.IMPLICIT);
    }
}
