/*
 * Runs a Swing window for viewing QAV files and editing their tile ids. A drawing loop on the main
 * thread shares the static `qav`, `qframe` and `qlayer` with the button listeners. It redraws the
 * current frame about every 16 ms through `Engine`. The listeners move the frame and layer
 * indices, open a file, change tile ids, and write a numbered backup before saving over the
 * `.qav`. `main` must build the frame before calling `Engine.init`, because the constructor
 * creates the static `canvas` that it receives.
 */
package ru.melvoro.QAViewer;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QAViewer extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private final static double ticks = 60;
	public static Canvas canvas;
	public static BufferedImage bf;
	static QAV qav;
	public static int qframe = 0;
	public static int qlayer = 0;

	private JTextField textField;

	public static void main(String[] args) throws InterruptedException {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			try {
				// The constructor assigns the static `canvas`, so `Engine.init` below gets a real
				// component and not null.
				QAViewer frame = new QAViewer();
				frame.setVisible(true);
				Engine.init(canvas);

				while (true) {
					// Open QAV changes qav and qframe under the same lock, so a frame is never drawn
					// from one file with the other file's frame index.
					synchronized (QAViewer.class) {
						if (qav != null)
							qav.Draw(qframe * qav.ticksPerFrame, 0, 0);
					}

					// Sleeping 16 ms gives roughly 60 redraws a second.
					Thread.sleep(16);
				}
			} catch (ArithmeticException e) {
				crash("ArithmeticException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (ArrayIndexOutOfBoundsException e) {
				crash("ArrayIndexOutOfBoundsException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (ArrayStoreException e) {
				crash("ArrayStoreException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (ClassCastException e) {
				crash("ClassCastException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (IllegalMonitorStateException e) {
				crash("IllegalMonitorStateException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (IllegalStateException e) {
				crash("IllegalStateException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (IllegalThreadStateException e) {
				crash("IllegalThreadStateException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (IndexOutOfBoundsException e) {
				crash("IndexOutOfBoundsException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (NegativeArraySizeException e) {
				crash("NegativeArraySizeException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (NullPointerException e) {
				crash("NullPointerException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (NumberFormatException e) {
				crash("NumberFormatException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			} catch (SecurityException e) {
				crash("SecurityException: " + (e.getMessage() == null ? "" : e.getMessage()) + " \r\n"
						+ stackTraceToString(e));
			}
		} catch (Exception e) {
			// Any other exception, including `InterruptedException` from the sleep or a
			// look-and-feel failure, is only printed, and `main` returns.
			e.printStackTrace();
		}
	}

	public QAViewer() {
		// Tiles are loaded before any widget exists, so the first draw already has them.
		Engine.loadpics("TILES000.ART");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 558, 259);
		contentPane = new JPanel();
		// With no layout manager, every widget is placed only by its `setBounds` call.
		contentPane.setLayout(null);
		setContentPane(contentPane);

		canvas = new Canvas();
		canvas.setBounds(214, 10, 320, 200);
		canvas.setBackground(Color.BLACK);
		contentPane.add(canvas, BorderLayout.CENTER);

		JLabel lblFrame = new JLabel("Frame:   0 / 0");
		lblFrame.setBounds(62, 48, 86, 14);
		contentPane.add(lblFrame);

		JButton buttonPrevFrame = new JButton("<");
		buttonPrevFrame.setBounds(10, 44, 42, 23);
		buttonPrevFrame.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (qav == null)
					return;
				// Clamps at 0, so pressing at the first frame just refreshes the label and the
				// tile field.
				if (qframe > 0)
					qframe--;
				// The label shows the last valid index, so a file with 5 frames reads "Frame: 4 /
				// 4" at the end.
				lblFrame.setText("Frame:   " + qframe + " / " + (qav.nFrames - 1));
				textField.setText(Integer.toString(qav.frame[qframe].layer[qlayer].id));
				canvas.repaint();
			}
		});
		contentPane.add(buttonPrevFrame);

		JButton buttonNextFrame = new JButton(">");
		buttonNextFrame.setBounds(158, 44, 42, 23);
		buttonNextFrame.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (qav == null)
					return;
				// Stops at `nFrames - 1`, which keeps `qav.frame[qframe]` in range.
				if (qframe < qav.nFrames - 1)
					qframe++;
				lblFrame.setText("Frame:   " + qframe + " / " + (qav.nFrames - 1));
				textField.setText(Integer.toString(qav.frame[qframe].layer[qlayer].id));
				canvas.repaint();
			}
		});
		contentPane.add(buttonNextFrame);

		JLabel lblLayer = new JLabel("Layer:   0 / 7");
		lblLayer.setBounds(62, 82, 86, 14);
		contentPane.add(lblLayer);

		JButton buttonPrevLayer = new JButton("<");
		buttonPrevLayer.setBounds(10, 78, 42, 23);
		buttonPrevLayer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (qav == null)
					return;
				if (qlayer > 0)
					qlayer--;
				textField.setText(Integer.toString(qav.frame[qframe].layer[qlayer].id));
				lblLayer.setText("Layer:   " + qlayer + " / " + 7);
			}
		});
		contentPane.add(buttonPrevLayer);

		JButton buttonNextLayer = new JButton(">");
		buttonNextLayer.setBounds(158, 78, 42, 23);
		buttonNextLayer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (qav == null)
					return;
				// Layers are fixed at eight, indices 0 to 7, here and in the Set tile loop.
				if (qlayer < 7)
					qlayer++;
				textField.setText(Integer.toString(qav.frame[qframe].layer[qlayer].id));
				lblLayer.setText("Layer:   " + qlayer + " / " + 7);
			}
		});
		contentPane.add(buttonNextLayer);

		JLabel lblTilenum = new JLabel("Tilenum:");
		lblTilenum.setBounds(10, 115, 50, 14);
		contentPane.add(lblTilenum);

		textField = new JTextField();
		textField.setBounds(70, 112, 130, 20);
		contentPane.add(textField);

		JButton btnSetTile = new JButton("Set tile");
		btnSetTile.setBounds(10, 140, 190, 23);
		btnSetTile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (qav == null)
					return;
				String num = textField.getText();
				// Strips everything but digits, so "t12a" becomes 12. An entry with no digits
				// leaves an empty string, and too many digits overflow `int`; `parseInt` rejects
				// both with `NumberFormatException`.
				num = num.replaceAll("[^0-9]", "");
				int newtile = Integer.parseInt(num);
				// The tile is loaded before the dialog, whatever the answer turns out to be.
				Engine.loadtile(newtile);

				int n = JOptionPane.showConfirmDialog(null, "о чувак, я чувствую, ты хочешь применить изменения ко всем кадрам, да? ",
					null, JOptionPane.YES_NO_CANCEL_OPTION);
				// No changes only the current frame and layer, and Yes replaces
				// that tile everywhere. Cancel or close leaves every id as it was, though the tile
				// has already been loaded by then.
				if (n == JOptionPane.NO_OPTION) {
					qav.frame[qframe].layer[qlayer].id = newtile;
					textField.setText(Integer.toString(qav.frame[qframe].layer[qlayer].id));
				}
				if (n == JOptionPane.YES_OPTION) {
					// The id under the current frame and layer sets which tile gets replaced.
					int oldtile = qav.frame[qframe].layer[qlayer].id;
					for (int i = 0; i < qav.nFrames; i++) {
						for (int l = 0; l < 8; l++) {
							int tile = qav.frame[i].layer[l].id;
							// Id 0 is never replaced. If the current layer holds 0, Yes changes
							// nothing. If it holds 5, every layer of every frame holding 5 gets
							// the new id.
							if (tile != 0 && tile == oldtile) {
								qav.frame[i].layer[l].id = newtile;
							}
						}
					}
					textField.setText(Integer.toString(qav.frame[qframe].layer[qlayer].id));
				}
				canvas.repaint();
			}
		});
		contentPane.add(btnSetTile);

		JButton btnPathQav = new JButton("Path QAV");
		btnPathQav.setBounds(10, 174, 190, 23);
		contentPane.add(btnPathQav);

		btnPathQav.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (qav == null)
					return;

				int bnum, fil;
				// find the first backup number that is not taken yet
				for (bnum = 0; (fil = Compat.Bopen(qav.dirname + qav.filename + bnum + ".bak", "r")) != -1; bnum++) {
					Compat.Bclose(fil);
				}

				fil = Compat.Bopen(qav.dirname + qav.filename + bnum + ".bak", "rw");
				// The backup holds `qav.oldFile`, not the current edits. It is written before
				// `SaveQAV` overwrites the `.qav` on the next line.
				Compat.Bwrite(fil, qav.oldFile, qav.oldFile.length);
				Compat.Bclose(fil);
				qav.SaveQAV(qav.dirname + qav.filename + ".qav");
				JOptionPane.showMessageDialog(null, "Saved " + qav.filename + bnum + ".bak", null,
					JOptionPane.INFORMATION_MESSAGE);
			}
		});

		JButton btnOpenQav = new JButton("Open QAV");
		btnOpenQav.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				final JFileChooser fileChooser = new JFileChooser();
				// The chooser starts in the open file's folder, or in the working directory when
				// nothing is loaded yet.
				if (qav != null)
					fileChooser.setCurrentDirectory(new File(qav.dirname));
				else
					fileChooser.setCurrentDirectory(new File("./"));
				FileNameExtensionFilter filter = new FileNameExtensionFilter("QAV files (*.qav)", "qav");
				fileChooser.setFileFilter(filter);
				int returnVal = fileChooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fileChooser.getSelectedFile();
					// Replacing the file and resetting both indices happens in one block under the
					// drawing loop's lock. The loop therefore never pairs the new file with an old
					// index past its frame count.
					synchronized (QAViewer.class) {
						qav = new QAV(file);
						qav.Preload();
						qframe = 0;
						qlayer = 0;
					}
					// The labels and field are refreshed outside the lock, from the new file's
					// frame 0, layer 0.
					lblFrame.setText("Frame:   " + qframe + " / " + (qav.nFrames - 1));
					textField.setText(Integer.toString(qav.frame[qframe].layer[qlayer].id));
					lblLayer.setText("Layer:   " + qlayer + " / " + 7);
					canvas.repaint();
				}
			}
		});
		btnOpenQav.setBounds(10, 10, 190, 23);
		contentPane.add(btnOpenQav);
	}

	/**
	 * Puts one frame per line, each led by a tab and ended by CRLF, to match the line endings that
	 * `main` builds.
	 */
	public static String stackTraceToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : e.getStackTrace()) {
			sb.append("\t" + element.toString());
			sb.append("\r\n");
		}
		return sb.toString();
	}

	public static void crash(String txt) {

		// The modal dialog blocks until the user closes it, and only then does the process exit
		// with -1.
		JOptionPane.showMessageDialog(null, txt, null, JOptionPane.ERROR_MESSAGE);
		System.exit(-1);
	}
}
