/*
 * Builds and runs an SWT window for converting OTX and STX scripts and projects: the user picks a
 * source file or folder, an optional destination folder, a conversion direction and options, then
 * starts a conversion. Each change to the inputs calls updateGUIElements, which stops any running
 * analysis and starts an AnalyzeDirThread. That thread classifies the paths in getSelectionInfo
 * off the UI thread and posts an InOutResult back through Display.asyncExec, which sets the info
 * label and enables Convert, Goto and Backup. Convert starts a ConvertThread that calls
 * FileConverter.convert and sends each log line back to the UI thread for the coloured log view,
 * whose plain text is also kept for Save Log. m_mutex guards m_converterThread, which the UI
 * thread and the converter thread share.
 */
package converter.gui;

import static converter.FileConverter.debugPrint;

import converter.ConversionError;
import converter.FileConverter;
import converter.ILogging;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GUI {
	/**
	 * The insertion order of this LinkedHashMap fixes the order of the direction combo's items, so
	 * a combo index and a position in this map's iteration refer to the same entry; convert() maps
	 * the chosen label back to its direction by comparing strings, which needs every label to be
	 * distinct.
	 */
	private static Map<FileConverter.ConvertDirection, String> m_convertDirectionToString = new LinkedHashMap<FileConverter.ConvertDirection, String>();
	static {
		m_convertDirectionToString.put(FileConverter.ConvertDirection.SOFTING_OTX_TO_STX, "SOFTING OTX -> STX");
		m_convertDirectionToString.put(FileConverter.ConvertDirection.ISO_OTX_TO_STX, "ISO OTX -> STX");
		m_convertDirectionToString.put(FileConverter.ConvertDirection.STX_TO_ISO, "STX -> ISO OTX");
		m_convertDirectionToString.put(FileConverter.ConvertDirection.AUTODETECT, "AUTODETECT");
	}
	private Display m_display = null;
	private Shell m_shell = null;
	
	private Text m_sourceText = null;
	private Text m_destinationDirectoryText = null;
	
	private Button m_selectInputFileButton = null;
	private Button m_selectInputDirectoryButton = null;
	private Button m_selectOutputDirectoryButton = null;
	private Button m_sourceScriptWarningsButton = null;
	/**
	 * Mirrors the warnings checkbox; it is read when Convert is pressed and passed to
	 * ConvertThread as the source script warnings flag.
	 */
	private boolean m_sourceScriptWarnings = true;
	private Button m_createBackupButton = null;
	/**
	 * The user's last backup choice. It is kept apart from the checkbox because the analysis
	 * result forces the box checked and disabled while converting or when no backup is possible,
	 * and this value restores the box once it is enabled again.
	 */
	private boolean m_createBackup = true;
	
	private Label m_selectionInfoLabel = null;

	private Button m_convertButton = null;
	private Button m_clearOutputDirectoryButton = null;
	
	private StyledText m_loggingStyledText = null;
	/**
	 * Plain-text copy of everything appended to the log view, without styles; Save Log writes this
	 * and Clear Log replaces it.
	 */
	private StringBuilder m_loggingTextMem = new StringBuilder();
	
	private final Color m_colorWarning;
	private final Color m_colorError;
	private final Color m_colorInfo;
	
	/**
	 * Guards m_converterThread, which convert() sets on the UI thread and ConvertThread clears
	 * when it finishes.
	 */
	private Object m_mutex = new Object();
	
	private Thread m_converterThread = null;
	
	private Combo m_combo_direction = null;
	
	private Button m_clearSourceButton;
	private Button m_gotoSourceButton;
	private Button m_gotoDestButton;
	private Button m_saveLogButton;
	private Button m_clearLogButton;
	/**
	 * Passed unchanged to FileConverter.convert for every conversion started from this window.
	 */
	private String m_reportPath;
	private boolean m_createReport;

	/**
	 * Blocks until the window is closed, because the constructor runs the SWT event loop itself.
	 */
	public static void startGUI(String sourcePath, String destPath, FileConverter.ConvertDirection convertDirection, boolean createReport, String reportPath) {
		new GUI(sourcePath, destPath, convertDirection, createReport, reportPath);
	}

	/**
	 * Builds the widgets in grid order, wires the listeners, then runs the event loop on the
	 * calling thread, which becomes the UI thread; the constructor returns only after the shell is
	 * disposed, and then frees the colours and the display.
	 */
	private GUI(String sourcePath, String destPath, FileConverter.ConvertDirection convertDirection, boolean createReport, String reportPath) {
		m_createReport = createReport;
		m_reportPath = reportPath;
		
		m_display = new Display();
		m_shell = new Shell(m_display);
		m_shell.setText("Converter");

		// Foregrounds for warning, error and info lines in the log view; they are OS resources and
		// are disposed only after the event loop ends, when no widget can draw with them any more.
		m_colorWarning = new Color(m_display, 210, 150, 0);
		m_colorError = new Color(m_display, 200, 0, 0);
		m_colorInfo = new Color(m_display, 20, 160, 20);
		
		GridLayout gridLayout = new GridLayout(7, false);
		m_shell.setLayout(gridLayout);

		// shared by the clear and goto buttons
		GridData buttonGd = new GridData();
		buttonGd.horizontalAlignment = SWT.FILL;

		GridData gd;

		m_selectInputFileButton = new Button(m_shell, SWT.CENTER | SWT.UP);
		m_selectInputFileButton.setText("Set source file");
		
		m_selectInputDirectoryButton = new Button(m_shell, SWT.CENTER | SWT.UP);
		m_selectInputDirectoryButton.setText("Set source folder");

		m_sourceText = new Text(m_shell, SWT.BORDER);
		// A null start path shows as an empty field, which getSelectionInfo reports as no source
		// set.
		m_sourceText.setText((sourcePath != null) ? sourcePath : "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		m_sourceText.setLayoutData(gd);
		
		m_clearSourceButton = new Button(m_shell, SWT.CENTER | SWT.RIGHT);
		m_clearSourceButton.setText("Clear");
		m_clearSourceButton.setLayoutData(buttonGd);
		
		m_gotoSourceButton = new Button(m_shell, SWT.CENTER | SWT.RIGHT);
		m_gotoSourceButton.setText("Goto");
		m_gotoSourceButton.setLayoutData(buttonGd);
		
		m_selectOutputDirectoryButton = new Button(m_shell, SWT.CENTER | SWT.DOWN);
		m_selectOutputDirectoryButton.setText("Set destination folder");
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.FILL;
		m_selectOutputDirectoryButton.setLayoutData(gd);

		m_destinationDirectoryText = new Text(m_shell, SWT.BORDER);
		m_destinationDirectoryText.setText((destPath != null) ? destPath : "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		m_destinationDirectoryText.setLayoutData(gd);

		m_clearOutputDirectoryButton = new Button(m_shell, SWT.CENTER | SWT.RIGHT);
		m_clearOutputDirectoryButton.setText("Clear");
		m_clearOutputDirectoryButton.setLayoutData(buttonGd);

		m_gotoDestButton = new Button(m_shell, SWT.CENTER | SWT.RIGHT);
		m_gotoDestButton.setText("Goto");
		m_gotoDestButton.setLayoutData(buttonGd);

		gd = new GridData();
		gd.horizontalSpan = 7;
		gd.horizontalAlignment = SWT.FILL;
		// Spans all seven columns, so the selection info gets a row of its own.
		m_selectionInfoLabel = new Label(m_shell, SWT.NONE);
		m_selectionInfoLabel.setLayoutData(gd);
		m_selectionInfoLabel.setText("");
		

		//conversion direction
		Label directionLabel = new Label(m_shell, SWT.NONE);
		directionLabel.setText("Conversion direction:");
		gd = new GridData();
		gd.horizontalSpan = 2;
		directionLabel.setLayoutData(gd);
		m_combo_direction = new Combo(m_shell, SWT.READ_ONLY);
		// Fills the combo from the map and selects the entry whose key is the requested direction;
		// for example AUTODETECT, fourth in the map, gives selectIndex 3. If nothing matches, as
		// with a null direction, the first entry stays selected.
		String items[] = new String[m_convertDirectionToString.size()];
		int ind = 0;
		int selectIndex = 0;
		for( Map.Entry<FileConverter.ConvertDirection, String> entry : m_convertDirectionToString.entrySet() ) {
			items[ind] = entry.getValue();
			if( entry.getKey() == convertDirection ) {
				selectIndex = ind;
			}
			++ind;
		}
		m_combo_direction.setItems(items);
		m_combo_direction.select(selectIndex);

		// checkbox 'source script validation'
		m_sourceScriptWarningsButton = new Button(m_shell, SWT.RIGHT | SWT.CHECK);
		m_sourceScriptWarningsButton.setText("Show source script warnings");
		m_sourceScriptWarningsButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		m_sourceScriptWarningsButton.setSelection(m_sourceScriptWarnings);
		m_sourceScriptWarningsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				m_sourceScriptWarnings = m_sourceScriptWarningsButton.getSelection();
			}
		});

		m_createBackupButton = new Button(m_shell, SWT.CENTER | SWT.CHECK);
		m_createBackupButton.setText("Backup");
		m_createBackupButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Acts only while the box is enabled; m_createBackup then records the choice and a
				// new analysis runs, because the destination message depends on it.
				if( m_createBackupButton.isEnabled() ) {
					m_createBackup = m_createBackupButton.getSelection();
					updateGUIElements("Create backup button selected");
				}
			}
		});
		
		m_convertButton = new Button(m_shell, SWT.CENTER | SWT.DOWN);
		m_convertButton.setText("Convert");
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.horizontalSpan = 1;
		m_convertButton.setLayoutData(gd);

		m_loggingStyledText = new StyledText(m_shell, SWT.BOTTOM | SWT.H_SCROLL | SWT.V_SCROLL | SWT.RADIO);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalSpan = 6;
		m_loggingStyledText.setLayoutData(gd);
		m_loggingStyledText.setText("");
		// Shows each scrollbar only when the text's preferred size reaches the client area plus
		// trim in that direction, so a short log shows no bars.
		Listener listener = new Listener() {
	        public void handleEvent(Event event) {
	        	StyledText text = (StyledText)event.widget;
	        	Rectangle rect1 = text.getClientArea();
	        	Rectangle rect2 = text.computeTrim(rect1.x, rect1.y, rect1.width, rect1.height);
	        	Point size = text.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	        	text.getHorizontalBar().setVisible(rect2.width <= size.x);
	        	text.getVerticalBar().setVisible(rect2.height <= size.y);
	        }};
	        m_loggingStyledText.addListener(SWT.Resize,  listener);
		m_loggingStyledText.setEditable(false);
		
		Label labelSpacer = new Label(m_shell, SWT.LEFT);
		gd = new GridData();
		gd.horizontalSpan = 3;
		labelSpacer.setLayoutData(gd);

		m_saveLogButton = new Button(m_shell, SWT.CENTER | SWT.RIGHT);
		m_saveLogButton.setText("Save Log...");
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan = 1;
		m_saveLogButton.setLayoutData(gd);

		m_clearLogButton = new Button(m_shell, SWT.CENTER | SWT.RIGHT);
		m_clearLogButton.setText("Clear Log");
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.horizontalSpan = 2;
		m_clearLogButton.setLayoutData(gd);
		

		setupButtonsSelectionListeners();
		updateGUIElements("GUI init");
		// Added last: the initial source and destination texts were set before this point, so they
		// fire no modify event, and the explicit call above is the only analysis at startup.
		setupTextsModifyListeners();
	    
		m_shell.layout();
		m_shell.setBounds(200, 200, 750, 500);
		m_shell.open();
		// Dispatches events until the shell is disposed, sleeping whenever the queue is empty.
		while(!m_shell.isDisposed()) {
			if( !m_display.readAndDispatch() ) {
				m_display.sleep();
			}
		}
		m_colorWarning.dispose();
		m_colorInfo.dispose();
		m_colorError.dispose();
		m_display.dispose();
	}
	
	/**
	 * True only while a ConvertThread has been started and has not ended; checking isAlive also
	 * covers a thread that ended without clearing the field.
	 */
	private boolean isConverterRunning() {
		synchronized(m_mutex) {
			return (m_converterThread != null) && m_converterThread.isAlive();
		}
	}

	/**
	 * Set by the UI thread to ask the analysis thread to stop; volatile so the worker sees the
	 * write. analyzeSubDirs checks it for each folder, and run() checks it before posting a
	 * result.
	 */
	private volatile boolean m_stop_analyzeDirThread = false;
	private AnalyzeDirThread m_analyzedDirThread = null;
	
	/**
	 * Runs on the UI thread after any input change and when a conversion starts or ends. It
	 * enables or disables the inputs from the converter state, then replaces the analysis: the old
	 * AnalyzeDirThread is stopped and joined, the info label is cleared, and a new thread analyzes
	 * the current trimmed texts. Convert, the Goto buttons and Backup are not set here; the
	 * analysis result sets them.
	 */
	private void updateGUIElements(String reason) {
		boolean converterRunning = isConverterRunning();
		debugPrint("updateGUIElements: " + reason);
		// control buttons/ texts
		m_selectInputFileButton.setEnabled(!converterRunning);
		m_selectOutputDirectoryButton.setEnabled(!converterRunning);
		m_clearOutputDirectoryButton.setEnabled(!converterRunning);
		m_selectInputDirectoryButton.setEnabled(!converterRunning);
		m_clearSourceButton.setEnabled(!converterRunning);
		m_sourceText.setEnabled(!converterRunning);
		m_destinationDirectoryText.setEnabled(!converterRunning);
		m_combo_direction.setEnabled(!converterRunning);

		m_shell.redraw();
		
		// directory analyzing
		stopAnalyzeDirThread();
		String input = getSourceFile();
		String outputDir = getDestinationDirectory();
		m_selectionInfoLabel.setText("");
		startAnalyzeDirThread(m_display, input, outputDir, converterRunning);
	}

	/**
	 * Does nothing when no analysis thread exists. Otherwise it raises the stop flag, waits for
	 * the thread to finish and lowers the flag again, so the next thread starts without a pending
	 * stop; an interrupt while waiting is ignored and the field is still cleared.
	 */
	private void stopAnalyzeDirThread() {
		debugPrint("stopAnalyzeDirThread 1");
		if( m_analyzedDirThread == null ) { return; }
		debugPrint("stopAnalyzeDirThread 2");
		m_stop_analyzeDirThread = true;
		try {
			m_analyzedDirThread.join();
		} catch( InterruptedException ignored ) {}
		m_analyzedDirThread = null;
		m_stop_analyzeDirThread = false;
		debugPrint("stopAnalyzeDirThread 3");
	}

	/**
	 * Expects stopAnalyzeDirThread to have run first; the assert checks this only when assertions
	 * are enabled.
	 */
	private void startAnalyzeDirThread(Display display, String sourceTxt, String destTxt, boolean converterRunning) {
		assert(m_analyzedDirThread == null);
		m_stop_analyzeDirThread = false;
		m_analyzedDirThread = new AnalyzeDirThread(display, sourceTxt, destTxt, converterRunning);
		debugPrint("startAnalyzeDirThread: " + sourceTxt + ", " + destTxt);
		m_analyzedDirThread.start();
	}
	
	/**
	 * One-shot worker that runs getSelectionInfo off the UI thread, so scanning large folders does
	 * not freeze the window. Its fields are fixed at construction, while m_createBackup is read
	 * from the outer object when run() starts.
	 */
	private class AnalyzeDirThread extends Thread {
		private AnalyzeDirThread( Display display, String sourceTxt, String destTxt, boolean converterRunning ) {
			m_display = display;
			m_sourceTxt = sourceTxt;
			m_destTxt = destTxt;
			m_converterRunning = converterRunning;
		}
		
		@Override
		public void run() {
			final InOutResult result = getSelectionInfo(m_sourceTxt, m_destTxt, m_converterRunning, m_createBackup);
			// A stop request means a newer analysis replaces this one, so the result is dropped
			// rather than posted.
			if( m_stop_analyzeDirThread ) {
				debugPrint("AnalyzeDirThread end 1");
				return;
			}
			debugPrint("AnalyzeDirThread end 2");
			// Widgets may only be touched on the UI thread, so the result is applied through
			// asyncExec.
			m_display.asyncExec(new Runnable() {
				@Override
				public void run() {
					// The window may have closed since this was posted.
					if( m_shell.isDisposed() ) { return; }
					m_selectionInfoLabel.setText(result.m_infoMessage);
					m_convertButton.setEnabled( !m_converterRunning && result.m_go );
					m_gotoSourceButton.setEnabled( !m_converterRunning && result.m_source_valid );
					m_gotoDestButton.setEnabled( !m_converterRunning && result.m_destination_valid );
					// While converting, or when the paths allow no backup, the box is shown
					// checked and disabled, and convert() then reads it as checked; otherwise the
					// user's stored choice is restored.
					if( m_converterRunning || !result.m_canBackup ) {
						m_createBackupButton.setEnabled(false);
						m_createBackupButton.setSelection(true);
					} else {
						m_createBackupButton.setEnabled(true);
						m_createBackupButton.setSelection(m_createBackup);
					}

					m_shell.redraw();
					debugPrint("AnalyzeDirThread GUI update");
				}
			});
		}
		private Display m_display;
		private String m_sourceTxt;
		private String m_destTxt;
		private boolean m_converterRunning;
	}
	
	/**
	 * Result of one analysis: the info label text plus four enable flags, m_go for Convert,
	 * m_source_valid and m_destination_valid for the two Goto buttons, and m_canBackup for the
	 * backup checkbox.
	 */
	private class InOutResult {
		public String m_infoMessage;
		public boolean m_go;
		public boolean m_source_valid;
		public boolean m_destination_valid;
		public boolean m_canBackup;
		public InOutResult(String infoMessage, boolean go, boolean source_valid, boolean destination_valid, boolean canBackup) { 
			m_infoMessage = infoMessage;
			m_go = go;
			m_source_valid = source_valid;
			m_destination_valid = destination_valid;
			m_canBackup = canBackup;
		}
	}
	/**
	 * Classifies source and destination using file system checks only, building one source
	 * sentence and one destination sentence. go starts as source validity and is cleared by a
	 * destination that is, or is named like, a file. Example: an existing readable 'a.otx' source,
	 * an empty destination and backup on give sourceFileCount 1 and the label 'Source file is
	 * *.otx script.  No destination directory/file set (Converted script is placed in same
	 * directory as source).' with go true.
	 */
	private InOutResult getSelectionInfo(String sourceTxt, String destTxt, boolean converterRunning, boolean createBackup) {
		debugPrint("getSelectionInfo");
		// While converting, every flag is false, so Convert, both Goto buttons and Backup stay
		// disabled.
		if( converterRunning ) { 
			return new InOutResult("Converting...", false, false, false, false);
		}

		File source = new File(sourceTxt);
		File dest = new File(destTxt);
		boolean go;
		boolean source_valid = false;
		boolean destination_valid = false;
		boolean canBackup = false;
		int sourceFileCount = 0;
		String sourceMessage = "";
		String destinationMessage = "";
		// The checks run in order, so the first failing condition names the problem; an empty
		// field is tested before any file access.
		if( sourceTxt.isEmpty() ) {
			sourceMessage = "No source directory/file set";
		} else if( !source.exists() ) {
			sourceMessage = "'" + source.getAbsolutePath() + "' does not exist";
		} else if( !source.canRead() ) {
			sourceMessage = "'" + source.getAbsolutePath() + "' is not readable";
		} else if( source.isFile() ){
			if( sourceTxt.toLowerCase().endsWith(".otxp") ) {
				source_valid = true;
				sourceMessage = "Source file is *.otxp project file";
			} else if( sourceTxt.toLowerCase().endsWith(".stxp") ) {
				source_valid = true;
				sourceMessage = "Source file is *.stxp project file";
			} else if( sourceTxt.toLowerCase().endsWith(".otx") ) {
				source_valid = true;
				sourceFileCount = 1;
				sourceMessage = "Source file is *.otx script";
			} else if( sourceTxt.toLowerCase().endsWith(".stx") ) {
				source_valid = true;
				sourceFileCount = 1;
				sourceMessage ="Source file is *.stx script";
			} else if( sourceTxt.toLowerCase().endsWith(".ptx") ) {
				source_valid = true;
				sourceFileCount = 1;
				sourceMessage ="Source file is *.ptx project file";
			} else if( sourceTxt.toLowerCase().endsWith(".ptxs") ) {
				source_valid = true;
				sourceFileCount = 1;
				sourceMessage ="Source file is *.ptxs project file";
			} else {
				sourceMessage = "'" + source.getAbsolutePath() + "' is no otx project, script or directory";
			}			
		} else if( source.isDirectory() ) {
			// The top level is checked first: a project file wins with -1, otherwise the script
			// count decides. Only when the top level holds neither is the whole tree scanned.
			int scriptCount = analyzeDir(source);
			if( scriptCount == -1 ) {
				sourceMessage = "Source directory contains a project file";
				source_valid = true;
			} else if( scriptCount == 1 ) {
				sourceMessage = "Source directory contains a script file";
				source_valid = true;
			} else if( scriptCount > 1 ) {
				sourceMessage = "Source directory contains script files";
				source_valid = true;
			} else {
				// Projects anywhere in the tree take precedence over scripts in the message. A
				// null result, from a stop request or a large tree with nothing found, leaves the
				// source invalid with a neutral message.
				int subDirCounts[] = analyzeSubDirs(source);
				if( subDirCounts == null ) {
					sourceMessage = "Source is directory";
				} else if( subDirCounts[0] == 1 ) {
					sourceMessage = "Source directory contains a project file";
					source_valid = true;
				} else if( subDirCounts[0] > 1 ) {
					sourceMessage = "Source directory contains project files";
					source_valid = true;
				} else if( subDirCounts[1] == 1 ) {
					sourceMessage = "Source directory contains a script file";
					source_valid = true;
				} else if( subDirCounts[1] > 1 ) {
					sourceMessage = "Source directory contains script files";
					source_valid = true;
				} else if( subDirCounts[0] == 0 && subDirCounts[1] == 0 ) { 
					sourceMessage = "Source directory contains no projects or scripts";
				} else {
					assert false;
					sourceMessage = "Source is directory";				
				}
			}
		} else {
			sourceMessage = "'" + source.getAbsolutePath() + "' is neither file nor directory";
		}

		go = source_valid;
		// An empty destination is allowed and backup is offered; the message depends on whether a
		// single script is converted with backup on.
		if( destTxt.isEmpty() ) {
			destinationMessage = "No destination directory/file set";
			destination_valid = false;
			canBackup = true;
			if( sourceFileCount > 0 && createBackup ) {
				destinationMessage += " (Converted script is placed in same directory as source)";
			} else {
				destinationMessage += " (Conversion replaces source)";
			}
		} else if( dest.exists() && !dest.isDirectory() ) {
			go = false;
			destination_valid = false;
			destinationMessage = "'" + dest.getAbsolutePath() + "' must be a directory";
		} else {
			if( dest.exists() ) {
				destination_valid = true;
				// A destination equal to the source folder, or to a source file's parent folder,
				// is the only existing-folder case that offers backup. The parent is compared on
				// absolute paths, so a relative source file still matches.
				if( source_valid && source.isDirectory() && source.equals(dest) ) {
					destinationMessage = "(Conversion replaces source)";
					canBackup = true;
				} else if( source_valid && source.isFile() && source.getAbsoluteFile().getParentFile().equals(dest.getAbsoluteFile()) ) {
					canBackup = true;
					if( sourceFileCount > 0 && createBackup ) {
						destinationMessage = " (Converted script is placed in same directory as source)";
					} else {
						destinationMessage = " (Conversion replaces source)";
					}
				} else {
					// listFiles returns null on an I/O error, for example; that case is reported
					// as empty.
					File[] subFiles = dest.listFiles();
					if( subFiles == null || subFiles.length == 0 ) {
						destinationMessage = "Destination directory is empty";
					} else {
						destinationMessage = "Destination directory is NOT empty";
					}
				}
			} else {
				destinationMessage = "Destination directory will be created";
			}
			// A destination whose name ends in a project or script extension is rejected even if
			// it does not exist yet; for example 'out.stx' gives 'must be a directory' and
			// disables Convert.
			if( fileIsProjectFile(dest) || fileIsScriptFile(dest) ) {
				go = false;
				destination_valid = false;
				canBackup = false;
				destinationMessage = "'" + dest.getAbsolutePath() + "' must be a directory";
			}
		}
		// The destination sentence is added only for a valid source, so an invalid source shows
		// just its own problem.
		String infoMessage = sourceMessage;
		if( destinationMessage != null && source_valid ) {
			infoMessage += ".  " + destinationMessage + ".";
		}
		return new InOutResult(infoMessage, go, source_valid, destination_valid, canBackup);
	}
	
	//returns -1 if the directory contains a project file, otherwise the count of script files in it
	private int analyzeDir(File path) {
		int scriptCount = 0;
		for( File entry : path.listFiles() ) {
			if( entry.isFile() ) {
				if( fileIsProjectFile(entry) ) { return -1; }
				if( fileIsScriptFile(entry) ) {++scriptCount; }
			}
		}
		return scriptCount;
	}
	
	/**
	 * Recursive scan of the whole tree that returns counts of project files, script files and all
	 * entries seen, or null when stopped or abandoned; unreadable subfolders are skipped. Example:
	 * a folder whose only entry is a subfolder holding 'a.otxp' and 'b.otx' returns {1, 1, 3}, the
	 * two files below plus the subfolder itself.
	 */
	private int[] analyzeSubDirs(File source) {
		// Checked on each call, so a stop request ends the recursion at the next folder and the
		// null is passed up through every level.
		if( m_stop_analyzeDirThread ) {
			debugPrint("abort analyzeSubDirs " + source.getAbsolutePath());
			return null;
		}
		debugPrint("analyzeSubDirs " + source.getAbsolutePath());
		// counts: [projects], [scripts], [totalFiles]
		int[] counts = new int[] {0, 0, 0};
		File[] entries = source.listFiles();
		if( entries == null ) { return counts; }	// no input directory can not produce any project or script
		counts[2] = entries.length;
		for( File entry : entries ) {
			if( entry.canRead() && entry.isDirectory() ) {
				int subCounts[] = analyzeSubDirs(entry);
				// A null from any subfolder aborts the whole scan.
				if( subCounts == null ) { return null; }
				counts[0] += subCounts[0];
				counts[1] += subCounts[1];
				counts[2] += subCounts[2];
			} else if( entry.isFile() ) {
				if( fileIsProjectFile(entry) ) {
					++counts[0];
				} else if( fileIsScriptFile(entry) ) {
					++counts[1];
				}
			}

			if( counts[0] > 1 && counts[1] > 1 ) {
				// we already found more than one project and more than one script in the input directory tree
				break;
			}
			// a huge tree without any project or script is too expensive to scan completely
			if( counts[2] > 10000 && counts[0] == 0 && counts[1] == 0 ) {
				// For example, once 10001 entries have been seen with no match, the scan gives up
				// and the source is shown as a plain directory.
				return null;
			}
		}
		return counts;
	}
	
	/**
	 * Opens the path in the desktop's file browser; a file or a missing path opens its parent
	 * folder instead. A failure to open is ignored.
	 */
	private void openFolder(String dirName) {
		File dir = new File(dirName);
		if( !dir.isDirectory() ) {
			dir = dir.getAbsoluteFile().getParentFile();
		}
		try {
			Desktop.getDesktop().open(dir);
		} catch (IOException ignored) { }
	}

	private void setupButtonsSelectionListeners() {
		// select input file
		m_selectInputFileButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
				// The dialog starts in the current source folder, or in the parent of the current
				// source path if that parent exists.
				FileDialog dialog = new FileDialog(m_shell);
				dialog.setText("Choose file...");
				String file = getSourceFile();
				if( file != null && !file.isEmpty() ) {
					File current = new File(file);
					if( current.exists() && current.isDirectory() ) {
						dialog.setFilterPath(current.getAbsolutePath());
					} else {
						File parentDir = current.getAbsoluteFile().getParentFile();
						if( parentDir.exists() && parentDir.isDirectory() ) {
							dialog.setFilterPath(parentDir.getAbsolutePath());
						}
					}
				}
				String selectedFile = dialog.open();
				if( selectedFile != null ) {
					// setSource fires the field's modify listener, which already refreshes; this
					// call runs the refresh again.
					setSource(selectedFile);
					updateGUIElements("select InputFile button");
				}
            }
        });

		// select input directory 
		m_selectInputDirectoryButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(m_shell);
				dialog.setText("Choose directory...");
				String str = getSourceFile();
				if( str != null && !str.isEmpty() ) {
					File current = new File(str);
					if( current.exists() && current.isDirectory() ) {
						dialog.setFilterPath(current.getAbsolutePath());
					} else {
						File parentDir = current.getAbsoluteFile().getParentFile();
						if( parentDir.exists() && parentDir.isDirectory() ) {
							dialog.setFilterPath(parentDir.getAbsolutePath());
						}
					}
				}
				String selected = dialog.open();
				if (selected != null) {
					setSource(selected);
					updateGUIElements("select InputDirectory button");
				}
			}
		});
		
		// clear input Path
		m_clearSourceButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// The field's modify listener starts the refresh, so no explicit update is made
            	// here.
            	setSource("");
            }
        });
		
		// goto source
		m_gotoSourceButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	openFolder(getSourceFile());
            }
        });
		
		// goto destination
		m_gotoDestButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	openFolder(getDestinationDirectory());
            }
        });

		// Select output directory button
		m_selectOutputDirectoryButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(m_shell);
				dialog.setText("Choose output directory...");
				String str = getDestinationDirectory();
				if( str != null && !str.isEmpty() ) {
					File current = new File(str);
					if( current.exists() && current.isDirectory() ) {
						dialog.setFilterPath(current.getAbsolutePath());
					} else {
						File parentDir = current.getAbsoluteFile().getParentFile();
						if( parentDir.exists() && parentDir.isDirectory() ) {
							dialog.setFilterPath(parentDir.getAbsolutePath());
						}
					}
				}
				String selected = dialog.open();
				if (selected != null) {
					// setDestination changes the field, and its modify listener starts the new
					// analysis.
					setDestination(selected);
				}
			}
		});
		
		// Convert button
		m_convertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				convert();
			}
		});
		
		// Clear output directory button
		m_clearOutputDirectoryButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	setDestination("");
            }
        });

		// save log to file
		m_saveLogButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	onSaveLog();
            }
		});

		// clear log
		m_clearLogButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// Clears both the view and the stored copy, so a later Save Log matches what is
            	// shown.
            	m_loggingStyledText.setText("");
            	m_loggingTextMem = new StringBuilder();
            }
		});
	}

	/**
	 * Saves the plain-text log to a file chosen in a save dialog. A cancelled dialog, an
	 * unwritable parent folder or a write error ends the method without a message. The stored copy
	 * is written, so styles and colours are not kept.
	 */
	private void onSaveLog() {
		FileDialog dialog = new FileDialog(m_shell, SWT.SAVE);
	    dialog.setText("Save log");
	    dialog.setFilterPath("C:/");
	    String[] filterExt = { "*.log"};
	    dialog.setFileName("otx_converter.log");
	    dialog.setFilterExtensions(filterExt);
	    String selected = dialog.open();
	    if( selected == null || selected.isEmpty() ) { return; }
    	File f = new File(selected);
    	File parentDir = f.getParentFile();
    	if( !parentDir.canWrite() ) { return; }
    	FileWriter fw;
		try {
			fw = new FileWriter(f);
		} catch (IOException e1) {
			return;
		}
		try {
			fw.write(m_loggingTextMem.toString());
		} catch (IOException e1) {
			// The finally block still closes the writer on this path.
			return;
		} finally {
			try {
				fw.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Each edit in either field restarts the analysis through updateGUIElements.
	 */
	private void setupTextsModifyListeners() {
		// input box modified events
		m_sourceText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateGUIElements("source modified");
			}
		});
		m_destinationDirectoryText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateGUIElements("destination modified");
			}
		});
	}
	
	private void setSource(String str) {
		str = (str != null) ? str : "";
		m_sourceText.setText(str);
	}

	/**
	 * Trimmed, so leading or trailing spaces never reach the analysis or the converter.
	 */
	private String getSourceFile() {	
		return m_sourceText.getText().trim();
	}

	private void setDestination(String str) {
		str = (str != null) ? str : "";
		m_destinationDirectoryText.setText(str);
	}

	private String getDestinationDirectory() {
		return m_destinationDirectoryText.getText().trim();
	}
	
	/**
	 * Must run on the UI thread; worker threads reach it through ConvertThread.appendStyledLine.
	 * The start offset is taken before appending, so the style covers exactly the new line
	 * including its line separator, and the view then scrolls to the last line. Once the widget is
	 * disposed nothing is recorded, not even in the stored copy.
	 */
	private void appendStyledLine(Color color, String str) {
		if( m_loggingStyledText.isDisposed() ) {
			return;
		}
		str += System.lineSeparator();
		m_loggingTextMem.append(str);
		int start = m_loggingStyledText.getText().length();
		m_loggingStyledText.append(str);
		StyleRange styleRange = new StyleRange();
		styleRange.start = start;
		styleRange.length = str.length();
		styleRange.foreground = color;
		m_loggingStyledText.setStyleRange(styleRange);
		m_loggingStyledText.setTopIndex(m_loggingStyledText.getLineCount()-1);
	}
	
	/**
	 * Matched on the lower-cased name, so 'A.OTXP' counts as well.
	 */
	private boolean fileIsProjectFile(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".otxp") || name.endsWith(".stxp");
	}
	/**
	 * Only .otx and .stx count here; .ptx and .ptxs do not.
	 */
	private boolean fileIsScriptFile(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".otx") || name.endsWith(".stx");
	}
	
	/**
	 * Runs on the UI thread and holds m_mutex while it checks the destination, picks the direction
	 * and starts a ConvertThread. A non-empty existing folder asks for confirmation unless the
	 * source is a single script or the folder is the source's own folder; a missing destination is
	 * created first, and an empty destination skips these checks.
	 */
	private void convert() {
		synchronized( m_mutex ) {
			String source = getSourceFile();
			String dest = getDestinationDirectory();
			if( !dest.isEmpty() ) {
				File destFile = new File(dest);
				if( destFile.exists() ) {
					File sourceFile = new File(source);
					if( destFile.isDirectory() && destFile.list().length > 0 && // non empty dest dir
							!fileIsScriptFile(sourceFile) ) {//source is not a script file;
						File sourceDir;
						if( sourceFile.isFile() ) { sourceDir = sourceFile.getParentFile(); }
						else { sourceDir = sourceFile; }
						if( !destFile.equals(sourceDir) ) {
							// Any answer but Yes, including closing the box, cancels the
							// conversion.
							MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
							messageBox.setText("Conversion warning");
							messageBox.setMessage("The destination folder '" + destFile.getAbsolutePath() + "' is not empty.\nDo you really want to proceed?");
							int buttonID = messageBox.open();
							switch(buttonID) {
							case SWT.YES:
								break;
							case SWT.NO:
							default:
								appendStyledLine(m_colorError, "Conversion cancelled.");
								return;
							}
						}
					}
				} else {
					// mkdirs also creates missing parent folders; if it fails, the error is logged
					// and no thread starts.
					if( !destFile.mkdirs() ) {
						appendStyledLine(m_colorError, "Could not create the output path '" + destFile.toString() + "'");
						return;
					}
				}
			}
			// Maps the selected label back to its direction; AUTODETECT remains if no label
			// matches.
			int idx = m_combo_direction.getSelectionIndex();
			String dir_str = m_combo_direction.getItem(idx);
			FileConverter.ConvertDirection dir = FileConverter.ConvertDirection.AUTODETECT;
			for(  Map.Entry<FileConverter.ConvertDirection, String> entry : m_convertDirectionToString.entrySet() ) {
				if( entry.getValue().equals(dir_str) ) {
					dir = entry.getKey();
					break;
				}
			}
			
			// The backup flag comes from the checkbox, which the analysis forces checked whenever
			// backup cannot be chosen.
			m_converterThread = new ConvertThread(dir, source, dest, m_createBackupButton.getSelection(), m_sourceScriptWarnings);
			m_converterThread.start();
			// Called after the thread field is set, so isConverterRunning sees the conversion and
			// the inputs are disabled.
			updateGUIElements("converter thread start");
		}
	}

	/**
	 * Runs one conversion on its own thread; every widget access is forwarded to the UI thread.
	 */
	private class ConvertThread extends Thread {
		private FileConverter.ConvertDirection m_direction;
		private String m_source;
		private String m_destinationDirectory;
		private boolean m_backup;
		private boolean m_showPreValidationWarnings; 

		public ConvertThread(FileConverter.ConvertDirection dir, String source, String destinationDirectory, boolean backup, boolean showPreValidationWarnings) {
			m_direction = dir;
			m_source = source;
			m_destinationDirectory = destinationDirectory;
			m_backup = backup;
			m_showPreValidationWarnings = showPreValidationWarnings;
		}
		
		@Override
		public void run() {
			try {
				debugPrint("Start convert");
				// The backup flag is passed inverted; the log sink, the warnings flag and the
				// report settings are passed through as they are.
				FileConverter.convert(m_source, m_destinationDirectory, !m_backup,  m_direction, m_logging, m_showPreValidationWarnings, m_createReport, m_reportPath);
				debugPrint("End convert");
				appendStyledLine(m_colorInfo, "Conversion successful.\n");
			} catch (ConversionError e1) {
				appendStyledLine(m_colorError, "Conversion failed!\n");
			} catch (RuntimeException e) {
				m_display.asyncExec(new Runnable() {
					@Override
					public void run() {
						throw e;
					}
				});
				throw e;
			}

			// Cleared under the mutex, so isConverterRunning sees the end before the refresh below
			// runs.
			synchronized (m_mutex) { 
				m_converterThread = null;
			}
			
			// Re-enables the inputs on the UI thread now that conversion has finished, unless the
			// window has closed meanwhile.
			if( m_display.isDisposed() ) { return; }
			m_display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if( !m_shell.isDisposed() ) { updateGUIElements("Convert thread end"); }
					
				}
			});
		}
		
		/**
		 * Log sink given to FileConverter: each message goes to the view with a prefix and a
		 * colour, and into m_loggerContent; getAll returns that list itself.
		 */
		private ILogging m_logging = new ILogging() {
			private ArrayList<String> m_loggerContent = new ArrayList<String>();
			@Override
			public void writeError(String message) {
				// A single space is shown without a prefix, so it can serve as a blank separator
				// line. Every stored entry carries its prefix, as the report needs.
				appendStyledLine(m_colorError, message.equals(" ") ? message : "ERROR:" + message);
				m_loggerContent.add("ERROR:" + message);
			}
			@Override
			public void writeWarning(String message) {
				appendStyledLine(m_colorWarning, message.equals(" ") ? message : "WARNING:" + message);
				m_loggerContent.add("WARNING:" + message);
			}

			@Override
			public void writeInfo(String message) {
				appendStyledLine(m_colorInfo, message.equals(" ") ? message : "INFO:" + message);
				m_loggerContent.add("INFO:" + message);
			}

			// Fail messages are only stored for getAll and are not shown in the view.
			@Override
			public void writeFailError(String failMessage) {
				m_loggerContent.add("FAIL:" + failMessage);
			}
			@Override
			public ArrayList<String> getAll() {
				return m_loggerContent;
			}
		};
		
		// forwards the line to the GUI thread; once the window has closed, the conversion goes on
		// without showing it
		private void appendStyledLine(Color color, String str ) {
			// This check only avoids posting to a disposed display; the outer method also checks
			// the widget before it writes.
			if( m_display.isDisposed() ) { return; }
			m_display.asyncExec(new Runnable() {
				@Override
				public void run() {
					GUI.this.appendStyledLine(color, str);
				}
			});
		}
	}
}
