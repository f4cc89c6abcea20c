/*
 * Drives the Swing window that CMain.main opens, end to end. Each test starts the program, finds
 * the shown frame by its title and collects its text fields, buttons and status area in
 * component-tree order, then uses them by index. Workbooks are built with Apache POI in a
 * temporary folder made for each test, then typed into the fields or picked through the file
 * choosers, and the search button is clicked on the event thread. Calls that open a modal dialog
 * are queued with invokeLater and the dialog is found by polling, since invokeAndWait would block
 * until it closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Works the window that CMain.main opens; its fields in order are 查询文件, 数据文件, 数据查询列
 * and 结果文件夹, its buttons 文件名, 文件名, 文件夹 and 查询.
 */
public class CMainTest {

	/**
	 * A new, empty folder for each test, so fill writes the workbooks afresh every test and the
	 * folder listing in the last test sees only that test's files.
	 */
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();
	private JFrame frame;
	private List<JTextField> fields;
	private List<JButton> buttons;
	private JTextArea status;

	@Before
	public void start() throws Exception {
		CMain.main(new String[0]);
		// Waits until the event queue has run everything queued before it, so a window built on
		// the event thread is showing when the frames are searched.
		SwingUtilities.invokeAndWait(() -> {});
		for (Frame f:Frame.getFrames()) {
			if (f.isShowing() && "文件处理".equals(f.getTitle())) {
				frame=(JFrame)f;
			}
		}
		// The lists follow depth-first component order, which is what the fixed indexes used by
		// the tests rely on.
		fields=all(frame,JTextField.class);
		buttons=all(frame,JButton.class);
		status=all(frame,JTextArea.class).get(0);
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void startOpensWindow() {
		assertTrue(frame.isShowing());
		assertEquals(4,fields.size());
		assertEquals("查询",buttons.get(3).getText());
	}

	@Test
	public void chooseFillsFields() throws Exception {
		File query=book("query.xlsx",new Object[] {"key"});
		choose(buttons.get(0),query);
		choose(buttons.get(2),tmp.getRoot());
		assertEquals(query.getAbsolutePath(),fields.get(0).getText());
		assertEquals(tmp.getRoot().getAbsolutePath(),fields.get(3).getText());
	}

	@Test
	public void searchWritesCsv() throws Exception {
		fill("a,f",tmp.getRoot().getAbsolutePath());
		SwingUtilities.invokeAndWait(buttons.get(3)::doClick);
		assertEquals("查询结束！！！",status.getText());
		String date=new SimpleDateFormat("yyyyMMdd").format(new Date());
		File csv=new File(tmp.getRoot(),"( query.xlsx )_Match_Result_"+date+".csv");
		String n=System.lineSeparator();
		// Expected rows, traced from fill: the header row is absent, the unmatched key gives an
		// empty value, the row with no key gives two empty cells, the two dup rows give the later
		// value new, the numeric key 42.0 prints as 42, the boolean prints as true and the formula
		// prints its cached result 42. The text starts with a UTF-8 byte order mark.
		assertEquals("\ufeffk1,v1"+n+"missing,"+n+","+n+"dup,new"+n+"42,n42"+n+"b,true"+n+"f,42"+n,
				new String(Files.readAllBytes(csv.toPath()),StandardCharsets.UTF_8));
	}

	@Test
	public void searchStopsOnEmptyOrBadInput() throws Exception {
		fill("a,f",new File(tmp.getRoot(),"missing").getAbsolutePath());
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText(""));
		// Queued rather than waited on, because the message dialog is modal and an invokeAndWait
		// would not return until it closed; setting its value dismisses it.
		SwingUtilities.invokeLater(buttons.get(3)::doClick);
		JOptionPane message=waitFor(JOptionPane.class);
		assertEquals("请选查询文件",message.getMessage());
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));

		// Empty columns with otherwise valid input.
		fill("",tmp.getRoot().getAbsolutePath());
		SwingUtilities.invokeAndWait(buttons.get(3)::doClick);
		assertEquals("无法读取数据文件,查询失败！！！",status.getText());

		// Only the result folder is missing now; the listing below shows that no CSV was written
		// into the temp root.
		fill("a,f",new File(tmp.getRoot(),"missing").getAbsolutePath());
		SwingUtilities.invokeAndWait(buttons.get(3)::doClick);
		assertEquals("出现问题，无法查询！！！",status.getText());
		String[] files=tmp.getRoot().list();
		Arrays.sort(files);
		assertEquals(Arrays.asList("data.xlsx","query.xlsx"),Arrays.asList(files));
	}

	/** Writes both workbooks, if not yet there, and fills the four fields. */
	private void fill(String columns,String folder) throws Exception {
		File query=new File(tmp.getRoot(),"query.xlsx");
		// fill can run up to three times in one test, and the workbooks are written only on the
		// first call.
		if (!query.exists()) {
			book("query.xlsx",new Object[] {"key"},new Object[] {"k1"},new Object[] {"missing"},
					new Object[] {null,"no key"},new Object[] {"dup"},new Object[] {42.0},new Object[] {"b"},
					new Object[] {"f"});
			// The key sits in column A and the value in column F, matching the a,f typed as
			// columns in searchWritesCsv; the no value row has only a key cell.
			book("data.xlsx",new Object[] {"key",null,null,null,null,"value"},
					new Object[] {"k1",null,null,null,null,"v1"},new Object[] {"no value"},
					new Object[] {"dup",null,null,null,null,"old"},
					new Object[] {"dup",null,null,null,null,"new"},
					new Object[] {42.0,null,null,null,null,"n42"},
					new Object[] {"b",null,null,null,null,true},
					new Object[] {"f",null,null,null,null,"=40+2"});
		}
		String[] texts= {query.getAbsolutePath(),new File(tmp.getRoot(),"data.xlsx").getAbsolutePath(),columns,folder};
		SwingUtilities.invokeAndWait(() -> {
			for (int i=0;i<4;i++) {
				fields.get(i).setText(texts[i]);
			}
		});
	}

	private File book(String name,Object[]... rows) throws IOException {
		XSSFWorkbook workbook=new XSSFWorkbook();
		workbook.createSheet();
		for (int r=0;r<rows.length;r++) {
			XSSFRow row=workbook.getSheetAt(0).createRow(r);
			for (int c=0;c<rows[r].length;c++) {
				Object v=rows[r][c];
				// A string starting with = becomes a formula without the =, and any other string
				// plain text; null and other types leave the cell unset.
				if (v instanceof String && !((String)v).startsWith("=")) row.createCell(c).setCellValue((String)v);
				if (v instanceof String && ((String)v).startsWith("=")) row.createCell(c).setCellFormula(((String)v).substring(1));
				if (v instanceof Double) row.createCell(c).setCellValue((Double)v);
				if (v instanceof Boolean) row.createCell(c).setCellValue((Boolean)v);
			}
		}
		// Stores each formula's computed value in the file, so =40+2 carries the cached result 42.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		File file=new File(tmp.getRoot(),name);
		try (FileOutputStream out=new FileOutputStream(file)) {
			workbook.write(out);
		}
		return file;
	}

	/** Clicks a chooser button and approves the chooser it opens with the given file. */
	private void choose(JButton button,File file) throws Exception {
		// Queued, since doClick does not return while the modal chooser it opens is showing.
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser=waitFor(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Lets the work that follows approval finish filling its field before the test reads it.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static <T extends Component> T waitFor(Class<T> type) throws Exception {
		// Polls the showing windows up to 200 times, 50 ms apart, about ten seconds in all, and
		// returns the first match found.
		for (int i=0;i<200;i++) {
			for (Window w:Window.getWindows()) {
				List<T> found=w.isShowing()?all(w,type):new ArrayList<T>();
				if (!found.isEmpty()) {
					return found.get(0);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no "+type.getSimpleName()+" shown");
	}

	private static <T> List<T> all(Container container,Class<T> type) {
		List<T> found=new ArrayList<T>();
		// Pre-order: a match is added before its children, and a matching container is still
		// searched inside.
		for (Component c:container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container)c,type));
			}
		}
		return found;
	}
}
