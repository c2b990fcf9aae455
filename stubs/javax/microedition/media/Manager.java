/*
 * Stand-in for javax.microedition.media.Manager, ahead of microemu-midp on the class path:
 * MicroEmulator's createPlayer(String) returns null. Only the method that PhotoCapture calls;
 * "capture://video" opens the camera stand-in.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (!"capture://video".equals(locator)) throw new MediaException("No player for " + locator);
        return new CameraPlayer();
    }
}
