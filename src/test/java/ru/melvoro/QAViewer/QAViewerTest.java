package ru.melvoro.QAViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the window as a user does; the working directory is stubs/, and the dialogs are answered here.
public class QAViewerTest {

	static final int RED = 0xFC0000, GREEN = 0x00FC00, BLUE = 0x0000FC, YELLOW = 0xFCFC00, WHITE = 0xFCFCFC;
	static QAViewer viewer;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// as main does
		SwingUtilities.invokeAndWait(() -> {
			viewer = new QAViewer();
			viewer.setVisible(true);
		});
		Engine.init(QAViewer.canvas);
	}

	@Test
	public void openQavAndStepFramesAndLayers() throws Exception {
		open();
		assertEquals("Frame:   0 / 2", find(JLabel.class, 0).getText());
		assertEquals("Layer:   0 / 7", find(JLabel.class, 1).getText());
		assertEquals("1", find(JTextField.class, 0).getText());
		// Frame 0: red tile 1 centred on (120, 100); white tile 256 (32x8) zoomed twice, centred on
		// (200, 100); tile 3 (8x4, picanm offsets +4, -2) with its top left corner on (152, 50).
		assertEquals(RED, pixel(112, 92));
		assertEquals(0, pixel(128, 100));
		assertEquals(WHITE, pixel(231, 107));
		assertEquals(0, pixel(232, 100));
		assertEquals(BLUE, pixel(152, 50));
		assertEquals(YELLOW, pixel(159, 53));
		assertEquals(0, pixel(151, 50));
		assertEquals(0, pixel(152, 49));

		click(">", 1);
		assertEquals("Layer:   1 / 7", find(JLabel.class, 1).getText());
		assertEquals("256", find(JTextField.class, 0).getText());
		click(">", 0);
		assertEquals("Frame:   1 / 2", find(JLabel.class, 0).getText());
		assertEquals("2", find(JTextField.class, 0).getText());
		// Frame 1: green tile 2 over red tile 1, which shows through the hole (index 255).
		assertEquals(GREEN, pixel(152, 92));
		assertEquals(RED, pixel(160, 100));

		// Opening again starts at frame 0, layer 0.
		open();
		assertEquals("Frame:   0 / 2", find(JLabel.class, 0).getText());
		assertEquals("Layer:   0 / 7", find(JLabel.class, 1).getText());
	}

	@Test
	public void setTileNoChangesOneLayerYesEveryLayerWithTheTile() throws Exception {
		open();
		QAV qav = QAViewer.qav;
		setTile("257", JOptionPane.NO_OPTION);
		assertEquals(257, qav.frame[0].layer[0].id);
		assertEquals(1, qav.frame[1].layer[0].id);
		// Tile 257 is a 4x4 grey ramp; its first pixel is index 64.
		assertEquals(0x404040, pixel(118, 98));
		assertEquals(0, pixel(112, 92));

		click(">", 0);
		setTile("3", JOptionPane.YES_OPTION);
		assertEquals(3, qav.frame[1].layer[0].id);
		assertEquals(3, qav.frame[2].layer[1].id);
		assertEquals(257, qav.frame[0].layer[0].id);
		assertEquals(2, qav.frame[1].layer[1].id);

		setTile("5", JOptionPane.CANCEL_OPTION);
		assertEquals(3, qav.frame[1].layer[0].id);
	}

	@Test
	public void pathQavBacksUpBesideTheQavThenSavesIt() throws Exception {
		File file = open();
		byte[] original = Files.readAllBytes(file.toPath());
		setTile("257", JOptionPane.NO_OPTION);
		for (int n = 0; n < 2; n++) {
			click("Path QAV", 0);
			assertEquals("Saved sample" + n + ".bak", answer(JOptionPane.OK_OPTION));
			assertArrayEquals(original, Files.readAllBytes(new File(tmp.getRoot(), "sample" + n + ".bak").toPath()));
		}
		// Only frame 0, layer 0's tile number differs.
		ByteBuffer.wrap(original).order(ByteOrder.LITTLE_ENDIAN).putInt(36 + 12, 257);
		assertArrayEquals(original, Files.readAllBytes(file.toPath()));
	}

	// Opens a copy of the stand-in QAV, in a folder that is not the working directory.
	File open() throws Exception {
		File file = new File(tmp.getRoot(), "sample.qav");
		Files.copy(new File("sample.qav").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		click("Open QAV", 0);
		JFileChooser chooser = dialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {});
		return file;
	}

	void setTile(String text, int option) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(JTextField.class, 0).setText(text));
		click("Set tile", 0);
		answer(option);
	}

	// Draws the current frame as main does and reads a pixel of the picture.
	int pixel(int x, int y) {
		QAViewer.qav.Draw(QAViewer.qframe * QAViewer.qav.ticksPerFrame, 0, 0);
		return QAViewer.bf.getRGB(x, y) & 0xFFFFFF;
	}

	// Clicks the n-th button with that text; a dialog it opens stays open for dialog().
	void click(String text, int n) throws Exception {
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		collect(viewer.getContentPane(), AbstractButton.class, buttons);
		buttons.removeIf(b -> !b.getText().equals(text));
		SwingUtilities.invokeLater(buttons.get(n)::doClick);
		SwingUtilities.invokeAndWait(() -> {});
	}

	Object answer(int option) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> pane.setValue(option));
		SwingUtilities.invokeAndWait(() -> {});
		return pane.getMessage();
	}

	<T extends Component> T find(Class<T> type, int n) {
		List<T> found = new ArrayList<T>();
		collect(viewer.getContentPane(), type, found);
		return found.get(n);
	}

	static <T extends Component> T dialog(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			List<T> found = new ArrayList<T>();
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					collect(w, type, found);
			if (!found.isEmpty())
				return found.get(0);
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}
}
