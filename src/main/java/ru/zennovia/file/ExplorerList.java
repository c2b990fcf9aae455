/*
 * Empty implicit-choice list screen titled Explorer, with no items or commands.
 */
package ru.zennovia.file;

import javax.microedition.lcdui.List;

public final class ExplorerList extends List {
    public ExplorerList() {
        super("Explorer", List.IMPLICIT);
    }
}
