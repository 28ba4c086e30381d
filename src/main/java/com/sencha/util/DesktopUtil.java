package com.sencha.util;

import com.sencha.exceptions.BasicException;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Lets the user pick a file or folder in the desktop's chooser dialog.
 */
public class DesktopUtil {

    /**
     * Shows a chooser for a file.
     *
     * @return the chosen file, or null if the user cancelled
     */
    public static File selectFile() {
        return select(JFileChooser.FILES_ONLY);
    }

    /**
     * Shows a chooser for a folder.
     *
     * @return the chosen folder, or null if the user cancelled
     */
    public static File selectDirectory() {
        return select(JFileChooser.DIRECTORIES_ONLY);
    }

    private static File select(final int mode) {
        final File[] selected = new File[1];
        try {
            // Swing dialogs belong on the event thread; this waits until the user closes it.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileSelectionMode(mode);
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        selected[0] = chooser.getSelectedFile();
                    }
                }
            });
        } catch (Exception ex) {
            throw BasicException.raise(ex);
        }
        return selected[0];
    }
}
