/*
 * Starts the real Window on a daemon thread and polls the open frames for up to about 10 s until a
 * Window frame holds a JTextPane. It then drives a session by typing into that pane and waiting
 * for each answer: pwd, cd to a directory that does not exist (whose error must be red), and exit.
 * System.out and System.err are saved first and put back in the finally block, so whatever the
 * window sets them to during the run does not outlive the test.
 */
package dev.caldezo.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

/** needs a display, e.g. Xvfb */
class WindowTest {

    @Test
    void keysTypedIntoThePaneReachThePromptAndTheAnswersShowInIt() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        Thread window = new Thread(Window::new);
        window.setDaemon(true);
        window.start();
        try {
            JTextPane pane = null;
            // Up to 100 rounds of 100 ms each; the loop ends as soon as a pane is found.
            for (int i = 0; i < 100 && pane == null; i++) {
                Thread.sleep(100);
                for (Frame frame : Frame.getFrames()) {
                    // The pane is reassigned for every frame, so only the result for the last
                    // frame in the array is kept after each round.
                    pane = frame instanceof Window ? find(frame) : null;
                }
            }
            // If no pane was found, pane is null here and pane.getText() in waitFor throws
            // NullPointerException.
            waitFor(pane, "\u2550\u2550\u2550\u2550\u2550");
            waitFor(pane, "acli|not-logged-in|");
            // a key typed while the window prints can land inside the printed text: type once the answer is in
            type(pane, "pwd\n");
            // new File("").getAbsolutePath() is the JVM's current directory, which the pwd answer
            // must quote in full.
            waitFor(pane, "current working directory: " + new File("").getAbsolutePath());
            // The accented letter checks that a non-ASCII typed character reaches the prompt
            // unchanged.
            type(pane, "cd nowhére\n");
            waitFor(pane, "> cd nowhére"); // the prompt's echo
            waitFor(pane, "directory does not exist: " + new File("nowhére").getAbsolutePath());
            StyledDocument document = pane.getStyledDocument();
            // indexOf gives the offset of the first occurrence, and getCharacterElement returns
            // the styled run that covers that offset.
            int error = document.getText(0, document.getLength()).indexOf("directory does not exist");
            assertEquals(Color.RED, StyleConstants.getForeground(document.getCharacterElement(error).getAttributes()));
            type(pane, "exit\n");
            waitFor(pane, "Finished with exit code 0");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    /**
     * Sends every character as its own KEY_TYPED event; KeyEvent requires VK_UNDEFINED as the key
     * code for that event type, and '\n' is typed like any other character.
     */
    private static void type(JTextPane pane, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // invokeAndWait makes the event thread handle each key before the next one is sent, so
            // the characters arrive in order.
            SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(
                new KeyEvent(pane, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
        }
    }

    private static void waitFor(JTextPane pane, String text) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 s in all.
        for (int i = 0; i < 300 && !pane.getText().contains(text); i++) {
            Thread.sleep(100);
        }
        // The failure message is the pane's whole text, so a timeout shows what did appear.
        assertTrue(pane.getText().contains(text), pane.getText());
    }

    /**
     * Searches depth first and returns the first JTextPane in component order, or null if there is
     * none; a JTextPane is matched before the search could descend into it.
     */
    private static JTextPane find(Container container) {
        for (Component component : container.getComponents()) {
            JTextPane pane = component instanceof JTextPane ? (JTextPane) component
                : component instanceof Container ? find((Container) component) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }
}
