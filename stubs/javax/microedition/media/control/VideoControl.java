/*
 * Stand-in for JSR-135's VideoControl, which MicroEmulator does not have: only the members
 * that PhotoCapture calls. The camera stand-in (javax.microedition.media.CameraPlayer) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    byte[] getSnapshot(String imageType) throws MediaException;
}
