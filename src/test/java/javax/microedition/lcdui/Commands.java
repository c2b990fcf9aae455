package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Test helper: fires a screen's command as its soft key does, and picks a row of a List.
 */
public final class Commands
{
    public static Command find(Displayable screen, String label)
    {
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = (Command)commands.elementAt(i);
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    public static void press(Displayable screen, String label)
    {
        Command c = find(screen, label);
        if (c == null) throw new AssertionError("no command " + label);
        screen.getCommandListener().commandAction(c, screen);
    }

    public static void select(List list, int row)
    {
        list.setSelectedIndex(row, true);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }
}
