/*
 * Redirects System.out and System.err into the document of a Swing text component. Each stream is
 * replaced by an autoflushing PrintStream over a buffering inner stream, and every flush appends
 * the buffered text to the end of the document. The document and component are captured once in
 * the constructor and shared by both streams and the line limiter. The optional limiter trims the
 * oldest lines after each insertion.
 */
package dev.caldezo.cli;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/** shows what is written to System.out and System.err in a text component */
public class MessageConsole {

    private final JTextComponent textComponent;
    private final Document document;
    /**
     * Null until the first setMessageLines call; it is kept so a later call can detach the old
     * limiter.
     */
    private DocumentListener lineLimiter;

    public MessageConsole(JTextComponent textComponent) {
        this.textComponent = textComponent;
        this.document = textComponent.getDocument();
    }

    /** writes System.out into the text component */
    public void redirectOut() {
        // A null colour and a null copy stream mean the text goes in with no explicit attributes
        // and is not echoed anywhere.
        System.setOut(new PrintStream(new ConsoleOutputStream(null, null), true, StandardCharsets.UTF_8));
    }

    /** writes System.err into the text component in the given colour, and also to printStream when it is not null */
    public void redirectErr(Color textColor, PrintStream printStream) {
        System.setErr(new PrintStream(new ConsoleOutputStream(textColor, printStream), true, StandardCharsets.UTF_8));
    }

    /** keeps at most the given number of lines in the document, removing the oldest ones */
    public void setMessageLines(int lines) {
        // Removing the previous listener first keeps a single limiter active, so only the latest
        // line count applies.
        if (lineLimiter != null) {
            document.removeDocumentListener(lineLimiter);
        }
        lineLimiter = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // the document may not be changed while it notifies
                SwingUtilities.invokeLater(() -> removeLinesOver(lines));
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };
        document.addDocumentListener(lineLimiter);
    }

    private void removeLinesOver(int lines) {
        Element root = document.getDefaultRootElement();
        int excess = root.getElementCount() - lines;
        if (excess > 0) {
            try {
                // The end offset of the element at excess - 1 covers the whole oldest excess
                // lines, including their newlines, so one remove call drops them all.
                document.remove(0, root.getElement(excess - 1).getEndOffset());
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The PrintStream's autoflush calls flush after println and array writes, which turns the
     * collected bytes into document text.
     */
    private class ConsoleOutputStream extends ByteArrayOutputStream {

        private final SimpleAttributeSet attributes;
        private final PrintStream printStream;

        ConsoleOutputStream(Color textColor, PrintStream printStream) {
            this.printStream = printStream;
            if (textColor != null) {
                attributes = new SimpleAttributeSet();
                StyleConstants.setForeground(attributes, textColor);
            } else {
                attributes = null;
            }
        }

        @Override
        public synchronized void flush() {
            // Reading and resetting inside the same synchronized flush means bytes written by
            // another thread cannot slip in between and be lost. Decoding the whole buffer at once
            // keeps multi-byte UTF-8 characters whole.
            String message = toString(StandardCharsets.UTF_8);
            reset();
            // A flush with nothing buffered leaves the document and caret untouched.
            if (message.isEmpty()) {
                return;
            }
            try {
                document.insertString(document.getLength(), message, attributes);
                // Moving the caret to the new end makes the view follow the newest output.
                textComponent.setCaretPosition(document.getLength());
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            if (printStream != null) {
                // The copy is written only after the document insert succeeds.
                printStream.print(message);
            }
        }
    }
}
