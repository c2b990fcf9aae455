/*
 * Camera stand-in (a device): a Player whose VideoControl shows the picture file named by the
 * system property camera.image as its preview Item and hands that file's bytes as the snapshot.
 */
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl
{
    private int state = UNREALIZED;

    private static byte[] picture() throws IOException
    {
        FileInputStream in = new FileInputStream(System.getProperty("camera.image"));
        try
        {
            byte[] data = new byte[in.available()];
            int n = 0;
            while (n < data.length) n += in.read(data, n, data.length - n);
            return data;
        }
        finally
        {
            in.close();
        }
    }

    public Object initDisplayMode(int mode, Object arg)
    {
        Image image = null;
        try
        {
            byte[] data = picture();
            image = Image.createImage(data, 0, data.length);
        }
        catch (IOException e) {}
        return new ImageItem("Camera", image, ImageItem.LAYOUT_CENTER, "camera");
    }

    public byte[] getSnapshot(String imageType) throws MediaException
    {
        if (state != STARTED) throw new MediaException("Camera not started");
        try
        {
            return picture();
        }
        catch (IOException e)
        {
            throw new MediaException(e.getMessage());
        }
    }

    /**
     * JSR-135 throws IllegalStateException for an unrealized or closed Player; this stub instead
     * returns itself while unrealized and null once closed.
     */
    public Control getControl(String name)
    {
        return (name.equals("VideoControl") && state != CLOSED) ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[] {this};
    }

    public void realize() { state = REALIZED; }
    public void prefetch() { state = PREFETCHED; }
    public void start() { state = STARTED; }
    public void stop() { state = PREFETCHED; }
    public void deallocate() { state = REALIZED; }
    public void close() { state = CLOSED; }
    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return 0; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "video/x-camera"; }
    public void setLoopCount(int count) {}
    /**
     * Listeners are ignored here, so no PlayerListener events ever arrive, unlike a real Player.
     */
    public void addPlayerListener(PlayerListener listener) {}
    public void removePlayerListener(PlayerListener listener) {}
}
