/*
 * Runs the picocli command line inside a maximized Swing window whose single text pane serves both
 * as terminal output and as keyboard input. Each typed character is queued and handed to the CLI
 * through a blocking InputStream, while standard output and error are replaced by streams that
 * write into the pane, error text in red. The constructor then blocks running the CLI until it
 * exits and prints the exit code.
 */
package dev.caldezo.cli;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import picocli.CommandLine;

/** runs the CLI inside a normal window */
public class Window extends JFrame {

	public Window() {
		this.setTitle("nimbusware console");
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setExtendedState( this.getExtendedState()|JFrame.MAXIMIZED_BOTH );

		JPanel mainPanel = new JPanel(new BorderLayout());

		getContentPane().add(mainPanel);


		// Scratch list for the key listener: each typed character is added, copied into the queue
		// as a one-element list, then cleared.
		List<Character> chars = new ArrayList<>();
		AtomicInteger maxSize = new AtomicInteger(1024);
		// Carries typed characters from the Swing event thread to the thread reading the CLI's
		// input; take blocks until a key has been typed.
		LinkedBlockingQueue<List<Character>> typedKeys = new LinkedBlockingQueue<>();
		InputStream in = new InputStream() {
			@Override
			public int read(byte[] b) {
				maxSize.set(b.length);
				try {
					List<Character> chars = typedKeys.take();
					byte[] typed = chars.stream().map(String::valueOf).collect(Collectors.joining()).getBytes(); // as the terminal decodes them
					if (typed.length > b.length) {
						throw new RuntimeException("how did that happen? " + typed.length + ", " + b.length);
					}
					for (int i=0; i<typed.length; i++) {
						b[i] = typed[i];
					}
					return typed.length;
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public int read() {
				// unsupported since callers should call read(byte[])
				throw new UnsupportedOperationException();
			}
		};

		JTextPane textPane = new JTextPane();
		textPane.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
				// Queues each typed character, control characters such as Enter included, as its
				// own list.
				try {
					chars.add(e.getKeyChar());
					typedKeys.put(new ArrayList<>(chars));
					chars.clear();
				} catch (InterruptedException e1) {
					throw new RuntimeException(e1);
				}
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		// Editable, so the pane takes focus and key events and typed characters also appear in its
		// document.
		textPane.setEditable(true);
		mainPanel.add(new JScrollPane(textPane));

		// The System.setOut and System.setErr calls below replace whatever streams this installs.
		MessageConsole mc = new MessageConsole(textPane);
		mc.redirectOut();
		mc.redirectErr(Color.RED, null);
		mc.setMessageLines(100);

		OutputStream out = new OutputStream() {
			// the terminal writes a byte at a time: a character of several bytes shows once its last byte came
			private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE);
			// Holds up to four undecoded bytes, enough for any UTF-8 sequence, until they form a
			// character.
			private final ByteBuffer bytes = ByteBuffer.allocate(4);

			@Override
			public void write(int b) {
				// Two chars fit any code point, even a surrogate pair; with UTF-8, the three bytes
				// of a three-byte character decode to nothing on the first two writes and to one
				// char on the third.
				CharBuffer chars = CharBuffer.allocate(2);
				decoder.decode(bytes.put((byte)b).flip(), chars, false);
				// Compacting keeps undecoded trailing bytes at the front for the next write.
				bytes.compact();
				try {
					textPane.getStyledDocument()
					.insertString(textPane.getStyledDocument().getLength(), chars.flip().toString(), new SimpleAttributeSet());
				} catch (BadLocationException e) {
					throw new RuntimeException(e);
				}
			}
		};
		System.setOut(new PrintStream(out));

		SimpleAttributeSet red = new SimpleAttributeSet();
		StyleConstants.setForeground(red, Color.RED);
		// Decodes the same way as the output stream, but inserts the text with the red attributes.
		OutputStream err = new OutputStream() {
			private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE);
			private final ByteBuffer bytes = ByteBuffer.allocate(4);

			@Override
			public void write(int b) {
				CharBuffer chars = CharBuffer.allocate(2);
				decoder.decode(bytes.put((byte)b).flip(), chars, false);
				bytes.compact();
				try {
					textPane.getStyledDocument()
						.insertString(textPane.getStyledDocument().getLength(), chars.flip().toString(), red);
				} catch (BadLocationException e) {
					throw new RuntimeException(e);
				}
			}
		};
		System.setErr(new PrintStream(err));

		this.setVisible(true);
		textPane.requestFocusInWindow();
		
		// The window is shown and focused first so typed keys reach the queue while this call
		// blocks the constructor until the CLI finishes.
		int exitCode = new CommandLine(new Cli(true, in, System.out)).execute(new String[0]);
		System.out.println("Finished with exit code " + exitCode + ". You can now close the window.");

	}

	public static void main(String[] args) {
		new Window();
	}

}
