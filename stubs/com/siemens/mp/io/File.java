/*
 * Stand-in for the Siemens file API (com.siemens.mp.io.File), which no registry serves.
 * It keeps only the members that SiemensFileExplorer calls and works over a real folder:
 * the roots "a:/" and "b:/" are the subfolders "a" and "b" of the folder named by the
 * system property siemens.root.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public final class File
{
    private Vector opened = new Vector();

    /**
     * Maps "a:/photos/x.png" to siemens.root/a/photos/x.png.
     */
    private static java.io.File local(String path)
    {
        return new java.io.File(System.getProperty("siemens.root"), path.substring(0, 1) + path.substring(2));
    }

    /**
     * Returns a handle for the path, or -1 when nothing is there.
     */
    public final int open(String path)
    {
        java.io.File f = local(path);
        if (!f.exists()) return -1;
        opened.addElement(f);
        return opened.size() - 1;
    }

    /**
     * 1 when the path exists, -1 when it does not.
     */
    public static int exists(String path)
    {
        return local(path).exists() ? 1 : -1;
    }

    public static boolean isDirectory(String path)
    {
        return local(path).isDirectory();
    }

    /**
     * Names in the folder in name order, folders with a trailing '/'; null for no folder.
     */
    public static String[] list(String path)
    {
        java.io.File[] files = local(path).listFiles();
        if (files == null) return null;
        java.util.Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
        }
        return names;
    }

    /**
     * Gives the handle back; the others keep their numbers.
     */
    public final int close(int handle) throws IOException
    {
        opened.setElementAt(null, handle);
        return 0;
    }

    public final int length(int handle)
    {
        return (int)((java.io.File)opened.elementAt(handle)).length();
    }

    public final int read(int handle, byte[] buf, int offset, int count) throws IOException
    {
        RandomAccessFile in = new RandomAccessFile((java.io.File)opened.elementAt(handle), "r");
        try
        {
            return in.read(buf, offset, count);
        }
        finally
        {
            in.close();
        }
    }
}
