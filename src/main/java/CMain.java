/*
 * A Swing tool that looks up values from one Excel workbook for the keys in another and writes the
 * matches to a CSV file. main builds the window on the event thread. The three browse buttons fill
 * path fields. The search button runs converIndex, getData and MatchData in turn. getData turns
 * the data workbook's first sheet into a key-to-value map. MatchData reads column A of the query
 * workbook's first sheet and writes each key beside its mapped value. Both readers use getValue to
 * turn cells into text.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The dialog itself is never shown: it listens to all four buttons and is the parent of the file
 * chooser, while the visible window is the separate JFrame built in initComponents.
 */
public class CMain extends JDialog implements ActionListener {
	
	public CMain(){
		this.initComponents();
	}
	
     
	public static void main(String[] args) {
		// Set the Nimbus look and feel
		try {
			// If Nimbus is not available, you can set the GUI to another look and feel.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				// If Nimbus is absent or setting it throws, the exception is swallowed and the
				// default look and feel stays.
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName() );
					break;
				}
			}
		} catch (Exception e) {
		}

		//Create and display the form
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				// Creating the frame inside invokeLater keeps all Swing construction on the event
				// dispatch thread.
				new CMain();
			}
		});
	}
	
	
	private void initComponents() {
		JFrame jFrame=new JFrame("文件处理");//定义主窗口
		jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jFrame.setResizable(false);
		JPanel p1=new JPanel(new GridBagLayout());//文件面板
		JPanel p2=new JPanel(new GridBagLayout());//显示面板
		JLabel l1=new JLabel("查询文件");
		JLabel l2=new JLabel("数据文件");
		JLabel l21=new JLabel("数据查询列");
		JLabel l22=new JLabel("例如:A,F");
		JLabel l3=new JLabel("结果文件夹");
		
		t1=new JTextField(15);
		t2=new JTextField(20);
		t21=new JTextField(20);
		t3=new JTextField(20);
		b1=new JButton("文件名");
       	b2=new JButton("文件名");
       	b3=new JButton("文件夹");
       	t4=new JTextArea(3,21);
       	JButton bSearch=new JButton("查询");
		
		
		// One constraints object is reused for every cell, so the fill, weightx and ipadx set here
		// apply to all of them; each add copies the constraints, so changing gridx and gridy
		// afterwards does not move earlier components.
		GridBagConstraints gc=new GridBagConstraints();
		gc.fill=GridBagConstraints.HORIZONTAL;
		gc.weightx=2.0;
		gc.gridx=0;
		gc.gridy=0;
		gc.ipadx=10;
		p1.add(new JLabel(""),gc);//第一列空白
		gc.gridx=1;
		gc.gridy=0;
		p1.add(l1,gc);
		gc.gridx=2;
		gc.gridy=0;
		p1.add(t1,gc);
		gc.gridx=3;
		gc.gridy=0;
		p1.add(b1,gc);
		gc.gridx=4;
		gc.gridy=0;
		p1.add(new JLabel(""),gc);//第一行最后空白
		
		gc.gridx=1;
		gc.gridy=1;
		p1.add(l2,gc);
		gc.gridx=2;
		gc.gridy=1;
		p1.add(t2,gc);
		gc.gridx=3;
		gc.gridy=1;
		p1.add(b2,gc);
		gc.gridx=4;
		gc.gridy=1;
		p1.add(new JLabel(""),gc);//第二行最后空白		
		
		gc.gridx=1;
		gc.gridy=2;
		p1.add(l21,gc);
		gc.gridx=2;
		gc.gridy=2;
		p1.add(t21,gc);
		gc.gridx=3;
		gc.gridy=2;
		p1.add(l22,gc);
		gc.gridx=4;
		gc.gridy=2;
		p1.add(new JLabel(""),gc);//第三行最后空白		
		
		gc.gridx=1;
		gc.gridy=3;
		p1.add(l3,gc);
		gc.gridx=2;
		gc.gridy=3;
		p1.add(t3,gc);
		gc.gridx=3;
		gc.gridy=3;
		p1.add(b3,gc);
		gc.gridx=4;
		gc.gridy=3;
		p1.add(new JLabel(""),gc);//第四行最后空白		
	
		gc.gridx=2;
		gc.gridy=4;
		p1.add(bSearch,gc);
		
		GridBagConstraints gc2=new GridBagConstraints();
		gc2.fill=GridBagConstraints.HORIZONTAL;
		gc2.gridx=0;
		gc2.gridy=1;
		p2.add(t4,gc2);
		
		// All four buttons share this listener, and actionPerformed tells them apart by event
		// source.
		b1.addActionListener(this);
       	b2.addActionListener(this);
       	b3.addActionListener(this);
       	bSearch.addActionListener(this);
		
       	jFrame.add(p1,BorderLayout.CENTER);
       	jFrame.add(p2,BorderLayout.SOUTH);
		
		jFrame.pack();
      	jFrame.setVisible(true);
	}

	
	/**
	 * A single chooser is reused, so it reopens in the last folder browsed; its selection mode is
	 * reset before each use.
	 */
	private JFileChooser fileChooser=new JFileChooser();
	private JButton b1;
    private JButton b2;
    private JButton b3;
    private JTextField t1;
    private JTextField t2;
    private JTextField t21;
    private JTextField t3;
    private JTextArea t4;
	
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==b1||e.getSource()==b2||e.getSource()==b3) {
			// The two file buttons pick files, and the folder button picks only directories.
			fileChooser.setFileSelectionMode(e.getSource()==b1||e.getSource()==b2?
					 JFileChooser.FILES_ONLY:JFileChooser.DIRECTORIES_ONLY);
	        int intRetVal = fileChooser.showOpenDialog (this);
	        if (intRetVal == JFileChooser.APPROVE_OPTION){
	        	if (e.getSource()==b1) 
	        	{t1.setText(fileChooser.getSelectedFile().getAbsolutePath());}
	        	if (e.getSource()==b2) 
	        	{t2.setText(fileChooser.getSelectedFile().getAbsolutePath());}
	        	if (e.getSource()==b3) 
	        	{t3.setText(fileChooser.getSelectedFile().getAbsolutePath());}	        	
	        }		
		}else {
			// Only the search button reaches this branch, since just four buttons are registered.
			t4.setText("");
			// The fields are checked in order, and only for being exactly empty; the first empty
			// one shows a message and stops the search.
			if ("".equals(t1.getText())) {
				JOptionPane.showMessageDialog(null,"请选查询文件");
				return;
			}
			if ("".equals(t2.getText())) {
				JOptionPane.showMessageDialog(null,"请选数据文件");
				return;
			}
			if ("".equals(t3.getText())) {
				JOptionPane.showMessageDialog(null,"先选结果文件夹");
				return;
			}
			t4.setText("正在查询，请稍等...");
			Map dataMap=getData(t2.getText(), converIndex(t21.getText()));
			// An empty map covers both a failed read and a data sheet with no rows after the
			// header.
			if(dataMap==null || dataMap.size()<=0){
				t4.setText("无法读取数据文件,查询失败！！！");
				return;
			}
			int r= MatchData(t1.getText(), t3.getText(), dataMap);
			if (r==-1) {
				t4.setText("出现问题，无法查询！！！");
				return;
			}
			if (r==0) {
				t4.setText("查询结束！！！");
				return;
			}		
		}
	}
	
	
	/**
	 * Row 0 is skipped as a header. Each later row maps the text of column selectColumns[0] to
	 * that of selectColumns[1], so "A,F" maps column A to column F. A repeated key keeps the value
	 * of its last row. A null array, or one with fewer than two entries, throws inside the try,
	 * and the map is returned as far as it was filled.
	 */
	public static Map getData (String path,int [] selectColumns ){
		Map dataMap=new HashMap();
		try {
			File file=new File(path);
	        InputStream is = new FileInputStream(file);

			XSSFWorkbook xssfWorkbook = new XSSFWorkbook(is);
			XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
			// getLastRowNum is the zero-based index of the last row, so the bound is inclusive;
			// rows that were never written come back null and are skipped.
			for(int rowNum = 1; rowNum <= xssfSheet.getLastRowNum(); rowNum++) {
				XSSFRow xssfRow = xssfSheet.getRow(rowNum);
				if (xssfRow!=null) {
					XSSFCell cell0=xssfRow.getCell(selectColumns[0]);
					XSSFCell cell1=xssfRow.getCell(selectColumns[1]);

					dataMap.put(getValue(cell0), getValue(cell1));

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}	
		return dataMap; 	
	}
	
	

	/**
	 * The output is outputPath + "/( " + query file name + " )_Match_Result_" + yyyyMMdd date +
	 * ".csv". It has one "key,value" line per query row after the header, and a key absent from
	 * the map gets an empty value. The method returns 0 on success and -1 if any exception occurs.
	 */
	public static int MatchData (String path,String outputPath,Map dataMap){
		int result=0;
		OutputStreamWriter out=null;
		BufferedWriter bw=null;
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
			String date = sf.format(new Date());
			File file=new File(path);
	        InputStream is = new FileInputStream(file);


			XSSFWorkbook xssfWorkbook = new XSSFWorkbook(is);
			XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
			
			File outFile = new File(outputPath+"/( "+file.getName()+" )_Match_Result_"+date+".csv");
			out = new OutputStreamWriter(new FileOutputStream(outFile), "utf-8");
			bw = new BufferedWriter(out);
	        // The leading U+FEFF byte order mark lets readers that check for it detect the UTF-8
	        // encoding.
	        bw.write('\ufeff');

	        for(int rowNum = 1; rowNum <= xssfSheet.getLastRowNum(); rowNum++) {
				XSSFRow xssfRow = xssfSheet.getRow(rowNum);
				if (xssfRow!=null) {
					String key=getValue(xssfRow.getCell(0));
					// The map's values come from getValue, so they are Strings and the cast holds.
					String value= (String)dataMap.get(key);
					value=value==null?"":value;
					bw.write(key+","+value);
					bw.newLine();
				}
			}    
	        bw.close();
		} catch (Exception e) {
			e.printStackTrace();
			result=-1;
			return result;
		} finally {           
            try{   
                if (bw!=null) {
                    // This second close covers the exception path; on success the writer is
                    // already closed, and closing a BufferedWriter again has no effect.
                    bw.close();
                }
            }catch(IOException e){   
                  
            }   
        }
		
		return result;
	}

	

	/**
	 * Booleans and numbers are converted here because getStringCellValue would throw on them;
	 * a missing cell reads as empty, and a formula by the type of its cached result.
	 */
	private static String getValue(XSSFCell xssfCell) {
		if (xssfCell==null) {
			return "";
		}
		int type=xssfCell.getCellType()==XSSFCell.CELL_TYPE_FORMULA?xssfCell.getCachedFormulaResultType():xssfCell.getCellType();
		if (type == XSSFCell.CELL_TYPE_BOOLEAN) {
			return String.valueOf(xssfCell.getBooleanCellValue());
		} else if (type == XSSFCell.CELL_TYPE_NUMERIC) {
			// new BigDecimal(double) prints the exact binary value with no exponent, so 42.0
			// becomes "42" and matches a text key of 42, while 0.1 becomes a long expansion
			// starting "0.1000000000000000055".
			return String.valueOf(new BigDecimal(xssfCell.getNumericCellValue()));
		} else {
			return String.valueOf(xssfCell.getStringCellValue());
		}
	}
	
	
	/**
	 * Each comma-separated part is upper-cased and looked up by indexOf in the alphabet, so "a,F"
	 * gives {0, 5}. A part that is not found, such as " F" with a space, gives -1. Empty input
	 * returns null.
	 */
	public static int [] converIndex (String columnLetters){
		String sIndex="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int selectColumns[]=null;
		if (!columnLetters.equals("")) {
			String columns[]=columnLetters.split(",");
			selectColumns=new int[columns.length];
			int i=0;
			for (String column:columns) {
				selectColumns[i++]=sIndex.indexOf(column.toUpperCase());
			}
		}
		return selectColumns;
	}
	
}
