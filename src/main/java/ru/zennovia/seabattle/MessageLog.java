/*
 * Keeps the last few chat messages, each with its height in pixels, and draws as many of the
 * newest as fit into an offscreen Image. addMessage wraps the text with the shared TextRenderer to
 * count its lines and appends the entry, dropping the oldest when full. paintFrom then walks
 * backwards from the newest entry to find the first one that fits and draws them top-down. The
 * colour, font and renderer come from Main.instance, so Main must be set up before the first log
 * is built.
 */
package ru.zennovia.seabattle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.blueT.Tag;

public final class MessageLog
{
    /**
     * Number of messages kept; older ones are dropped from the front.
     */
    public int maxEntries = 4;
    public Vector entries;
    /**
     * Number of entries stored; once the log is full it stays at maxEntries.
     */
    int count;
    Graphics graphics;
    public Image buffer;
    /**
     * Index range drawn by the last paintFrom call.
     */
    int firstVisible = 0;
    int lastVisible = 0;
    int width;
    int height;
    /**
     * Guards createBuffer, so the Vector and image are made only once.
     */
    boolean needsInit = true;
    int initWidth;
    int initHeight;
    
    public MessageLog (int bufferWidth, int bufferHeight)
    {
        initWidth = bufferWidth;
        initHeight = bufferHeight;
        createBuffer();
    }
    
    private void createBuffer()
    {
        if (needsInit == true)
        {
            entries = new Vector();
            count = 0;
            // The buffer size is fixed at construction, and every later paint uses the width and
            // height copied from it.
            buffer = Image.createImage (initWidth, initHeight);
            graphics = buffer.getGraphics();
            graphics.setColor (Main.instance.backgroundColor);
            graphics.fillRect (0, 0, initWidth, initHeight);
            width = initWidth;
            height = initHeight;
            needsInit = false;
        }
    }
    
    public final synchronized void addMessage (String message)
    {
        int newSize = 0;
        DeviceEntry temp = null;

        Tag tag = new Tag (message, 2);
        // layoutWrapped is used here for its return value, the number of wrapped lines, which sets
        // the entry's height.
        newSize = Main.instance.textRenderer.layoutWrapped (tag.text, buffer, 0, 1, (byte) 0, 2, width, 2);
        // The byte casts keep the line count unchanged for values from 0 to 127; for example, 3
        // stays 3.
        newSize = (byte) (1 + (byte) (newSize - 1));

        if (count < maxEntries)
        {
            
            // An entry's height is font.height + 2 pixels per line; with a 10-pixel font, 3 lines
            // take 36 pixels.
            temp = new DeviceEntry(tag, (Main.instance.font.height + 2) * newSize);
            count = count + 1;
            synchronized (entries)
            {
                entries.addElement(temp);
            }
        }
        else
        {
            // When the log is full, the oldest entry is removed first, so count stays at
            // maxEntries.
            entries.removeElementAt(0);
            temp = new DeviceEntry(tag, (Main.instance.font.height + 2) * newSize);
            
            synchronized (entries)
            {
                entries.addElement(temp);
            }
        }
        
        int i = 0;

        for (i=0; i<count; i++)
        {
            synchronized (entries)
            {
                entries.elementAt(i);
            }
        }
        
        // The newest entry is always painted as the last visible one.
        paintFrom (count - 1);
    }
    
    private synchronized void drawMessage(Tag tag, int offsetY, int entryHeight)
    {
        // The text is drawn with the tag's value, and then a red line marks the entry's bottom
        // pixel row.
        Main.instance.textRenderer.drawWrapped(tag.text, buffer, 0, offsetY, (byte) 0, tag.value, width, 2);
        graphics.setColor (0xFF0000);
        graphics.drawLine (0, offsetY+entryHeight-1, width, offsetY+entryHeight-1);
    }
    
    // Redraws the buffer so that the given entry is the last visible one
    private synchronized void paintFrom (int entryToStartFrom)
    {
        DeviceEntry deviceEntry;
        graphics.setColor (0x9B9B9B); // clear the buffer
        graphics.fillRect (0, 0, width, height);
            
        // Walks back from the given entry, subtracting heights until the space is used up or entry
        // 0 has been counted.
        int occupiedHeight = height;
        int startFrom = entryToStartFrom;

        while (occupiedHeight >= 0 && startFrom >= 0)
        {
            synchronized (entries)
            {
                deviceEntry = (DeviceEntry)entries.elementAt(startFrom--);
                occupiedHeight = occupiedHeight - deviceEntry.channel;
            }
        }
        
        // startFrom ends one below the last entry examined: if everything fit it becomes 0,
        // otherwise the entry that overflowed is skipped as well. With height 60, entries of 24
        // each and start 2, the remaining space goes 36, 12, -12, so startFrom ends at -1, becomes
        // 1, and entries 1 and 2 are drawn.
        if (occupiedHeight >= 0)
        {
            startFrom++;
        }
        else
        {
            startFrom += 2;
        }
        
        firstVisible = startFrom;
        lastVisible = entryToStartFrom;

        entries.size();
        
        int counter = 0;
        int current = firstVisible;
        
        // Entries are drawn top-down from y = 0, each below the previous one by its height; if the
        // newest entry alone is taller than the buffer, nothing is drawn.
        while (current <= entryToStartFrom)
        {
            DeviceEntry entry;

            synchronized (entries)
            {
                entry = (DeviceEntry)entries.elementAt (current++);
            }
            
            drawMessage (entry.device, counter, entry.channel);
            counter += entry.channel;
        }
    }
}
