package converter;

import converter.dataStorage.GenericTermCalculator;
import converter.transformers.BaseTransformer;
import converter.transformers.OtxRootTransformer;
import converter.transformers.toIsoOtx.fromStx.StxToIsoOtx_ConverterStart;
import converter.transformers.toStx.fromIsoOtx.IsoOtxToStx_ConverterStart;
import converter.transformers.toStx.fromOldOtx.OldOtxToStx_ConverterStart;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Converts old OTX and ISO OTX projects, directories, PTX archives and single scripts to STX,
 * and STX to ISO OTX.
 * <ul>
 *  <li>old OTX files: .otxp, .otx, .otxb, .otxh, .otxt, .ptx, .ndx
 *  <li>ISO OTX files: .otx, .otxb, .otxh, .otxt
 *  <li>STX files:     .stxp, .stx, .stxb, .stxt, .ptxs
 * </ul>
 */
public class FileConverter {

    /**
     * Most checks below compare these suffixes against lower-cased names, so they must stay lower
     * case; changeSuffix swaps the otx and stx forms when a file changes dialect.
     */
    public static final String OTXP_SUFFIX = ".otxp";
    public static final String STXP_SUFFIX = ".stxp";
    public static final String ISO_OTX_SUFFIX = ".otx";
    public static final String SOFTING_STX_SUFFIX = ".stx";
    public static final String OTXB_SUFFIX = ".otxb";
    public static final String STXB_SUFFIX = ".stxb";
    public static final String OTXT_SUFFIX = ".otxt";
    public static final String STXT_SUFFIX = ".stxt";
    public static final String OTXH_SUFFIX = ".otxh";
    public static final String STXH_SUFFIX = ".stxh";
    public static final String PTX_SUFFIX = ".ptx";
    public static final String PTXS_SUFFIX = ".ptxs";
    public static final String NDX_SUFFIX = ".ndx";
    public static final String JAVA_SUFFIX = ".java";
    public static final String DTS7_SUFFIX = ".prj";
    public static final String DTS8_SUFFIX = ".xprj"; 
    /**
     * Files with this suffix inside the copied hmi folder get their script suffixes rewritten by
     * convertDtsHmiFile.
     */
    public static final String MONACO_HMI_SUFFIX = ".mnc";

    /**
     * Subfolder names resolved against the static project path: scripts are read from otx and
     * written to stx, and the hmi folder is copied to hmi_stx before its files are rewritten.
     */
    public static final String OTX_FOLDER_NAME_IN_DTS_PROJECT = "otx";
    
    private static final String STX_FOLDER_NAME_IN_DTS_PROJECT = "stx";
    private static final String HMI_FOLDER_NAME_IN_DTS_PROJECT = "hmi";
    private static final String HMI_STX_FOLDER_NAME_IN_DTS_PROJECT = "hmi_stx";

    /**
     * BACKUP is appended to a source directory or archive name when the source is kept. CONVERTED
     * names the sibling folder that takes the output when no separate destination is given, and
     * also marks a library outside the project as already converted.
     */
    public final static String BACKUP = "_backup";
    public final static String CONVERTED = "_converted";
    /**
     * Set through setOwnPath; while it is null, getOwnPath works out a location from where the
     * Schema/Core/otx.xsd resource was loaded.
     */
    public static String m_ownPath = null;
	/**
	 * Only gates debugPrint; nothing in this class sets it, so progress lines stay silent unless
	 * it is changed here.
	 */
	private static boolean m_DebugPrint = false;
	
	/**
	 * Must be set before convert is called with the project-folder direction, because that branch
	 * resolves its otx, stx, hmi and hmi_stx folders against this path and ignores sourcePath. A
	 * null value ends in the generic catch of that branch as a complete failure.
	 */
	public static File m_dtsProjectPath = null;

    /**
     * Fragments of the minimal project file written by createProjectFile: prolog, project element,
     * a root at '.', and an optional start script line.
     */
    private static final String XMLPROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
    private static final String PROJFILE_PROJECT_START = "<project>";
    private static final String PROJFILE_PROJECT_END = "</project>";
    private static final String PROJFILE_ROOT = "  <root path=\".\"/>";
    private static final String PROJFILE_STARTSCRIPT_START = "  <start script=\"";
    private static final String PROJFILE_STARTSCRIPT_END = "\"/>";
	
    /**
     * null, AUTODETECT and AUTODETECT_TO_STX are resolved by detectProjectType inside convert and
     * never reach the workers. The project-folder constant is handled only by convert itself,
     * which runs the old-OTX direction on the otx subfolder.
     */
    public enum ConvertDirection {
        SOFTING_OTX_TO_STX,
        ISO_OTX_TO_STX,
        STX_TO_ISO,
        AUTODETECT_TO_STX,
        AUTODETECT,
        DTS_TO_STX  
    }
    
    /**
     * Prints to standard output only while m_DebugPrint is true; convertOneDirectory uses it for
     * progress on large trees.
     */
    public static void debugPrint(String line) {
    	if (!m_DebugPrint) {
    		return;
    	}
    	
    	System.out.println(line);
    }
    
    /**
     * Fallback logger that convert creates when the caller passes none. Every message is kept in
     * memory with its level as prefix for the report; errors, warnings and infos are also printed
     * when no report was requested, while FAIL messages are only kept, never printed.
     */
    private static class ConsoleLogger implements ILogging {

        private boolean m_onConsole;

        /**
         * writeReport true keeps messages off the console, so they are then seen only through
         * getAll and the report.
         */
        public ConsoleLogger(boolean writeReport) {
            super();
            m_onConsole = !writeReport;
        }

        /**
         * Grows for the whole run; getAll hands out this live list itself.
         */
        private ArrayList<String> m_loggerContent = new ArrayList<String>();

        @Override
        public void writeError(String logmessage) {
            if (m_onConsole) {
                System.out.println("ERROR: " + logmessage);
            }
        	m_loggerContent.add("ERROR:" + logmessage);
        }

        @Override
        public void writeWarning(String logmessage) {
            if (m_onConsole) {
                System.out.println("Warning: " + logmessage);
            }
        	m_loggerContent.add("WARNING:" + logmessage);
        }

        @Override
        public void writeInfo(String logmessage) {
            if (m_onConsole) {
                System.out.println(logmessage);
            }
       	 m_loggerContent.add("INFO:" + logmessage);
        }
        
        @Override
        public void writeFailError(String logmessage) {
        	m_loggerContent.add("FAIL:" + logmessage);
        }
        
        @Override
        public ArrayList<String> getAll() {
            return m_loggerContent;
        }

    }

    /**
     * Overrides the folder getOwnPath returns, which getStxSchemaRootPath searches first for a
     * Schema directory.
     */
    public static void setOwnPath(String ownPath) {
        m_ownPath = ownPath;
    }

    /**
     * Stores the flag in the static Settings field, so it applies to every later conversion in
     * this process, not only to the next one.
     */
    public static void setGenerateGetXmlChildElements(boolean generateGetXmlChildElements) {
        Settings.generateGetXmlChildElements = generateGetXmlChildElements;
    }
    
    //
    // detection functions
    //
    public static ConvertDirection detectProjectType(String sourcePath, ILogging myLogger)
            throws ConversionError {
        // A missing path yields null, which convert turns into a "Could not detect project type"
        // failure. Project and STX suffixes decide at once; a .otx file is sniffed for its editor
        // generation, a .ptx archive for its entry names and a directory by counting its scripts.
        // Any other file, such as .otxb, gives null.
        File src = new File(sourcePath);
        if (!src.exists()) {
            return null;
        }
        String path = src.getAbsolutePath().toLowerCase();
        if (path.endsWith(STXP_SUFFIX)) {
            return ConvertDirection.STX_TO_ISO;
        }
        if (path.endsWith(SOFTING_STX_SUFFIX)) {
            return ConvertDirection.STX_TO_ISO;
        }
        if (path.endsWith(OTXP_SUFFIX)) {
            return ConvertDirection.SOFTING_OTX_TO_STX;
        }
        // A single .otx counts as old OTX only when its header marks the older editor generation;
        // plain ISO files and files that cannot be read are treated as ISO.
        if (path.endsWith(ISO_OTX_SUFFIX)) {
            OtxStudio otxStudio = detectOtxStudioInOtxFile(src);
            if (otxStudio == OtxStudio.OtxStudio2) {
                return ConvertDirection.SOFTING_OTX_TO_STX;
            }
            else {
                return ConvertDirection.ISO_OTX_TO_STX;
            }
        }
        if (path.endsWith(PTXS_SUFFIX)) {
            return ConvertDirection.STX_TO_ISO;
        }
        if (path.endsWith(PTX_SUFFIX)) {
            return detectPtxType(src, myLogger);
        }
        if (src.isDirectory()) {
            return detectProjectDir(src);
        }
        return null;
    }

    /**
     * Scans the archive's entry names once. Any .otxp, .otxh or .ndx entry means old OTX,
     * otherwise ISO: an archive holding index.xml and a.otx gives ISO, one holding Proj.otxp and
     * a.otx gives old OTX. The ZipFile is closed in every case, and a corrupt archive becomes a
     * complete failure.
     */
    private static ConvertDirection detectPtxType(File src, ILogging myLogger)
            throws ConversionError {
        boolean hasOtxp = false;
        boolean hasOtxh = false;
        boolean hasNdx = false;
        boolean hasIndexXml = false;
        ConvertDirection result = null;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(src);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Names are lower-cased, so 'Index.XML' also counts; only an index.xml at the
                // archive root matches, because the whole entry name is compared.
                String name = e.getName().toLowerCase();
                if (name.endsWith(OTXP_SUFFIX)) {
                    hasOtxp = true;
                }
                if (name.endsWith(OTXH_SUFFIX)) {
                    hasOtxh = true;
                }
                if (name.endsWith(NDX_SUFFIX)) {
                    hasNdx = true;
                }
                if (name.equals("index.xml")) {
                    hasIndexXml = true;
                }
            }
            if (hasOtxp || hasOtxh || hasNdx) {
                assert (!hasIndexXml);
                result = ConvertDirection.SOFTING_OTX_TO_STX;
            } else if (hasIndexXml) {
                result = ConvertDirection.ISO_OTX_TO_STX;
            } else if (!hasOtxp) {
                result = ConvertDirection.ISO_OTX_TO_STX;
            }
        } catch (ZipException e) {
            throw new ConversionError("Unzip: " + e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    myLogger);
        } catch (IOException e) {
            throw new ConversionError("Unzip: " + e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    myLogger);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }

        if (result == null) {
            result = ConvertDirection.SOFTING_OTX_TO_STX;
        }
        return result;
    }
    
    /**
     * Counts script and project files in the whole tree; getFiles with onlySotxOtx set keeps only
     * those files and leaves directories out. Example for the rules below: one .otxp, one .stxp,
     * three .stx and two .otx files tie on project files, and 3 > 2 gives STX_TO_ISO.
     */
    private static ConvertDirection detectProjectDir(File src) {
        // first check for project files
        int otxpCount = 0;
        int stxpCount = 0;
        int otxtCount = 0;
        int stxtCount = 0;
        int otxCount = 0;
        int stxCount = 0;

        List<File> list = getFiles(src, true);
        for (File file : list) {
            String filename = file.getName().toLowerCase();
            if (filename.endsWith(OTXP_SUFFIX)) {
                otxpCount++;
            }
            if (filename.endsWith(STXP_SUFFIX)) {
                stxpCount++;
            }
            if (filename.endsWith(OTXT_SUFFIX)) {
                otxtCount++;
            }
            if (filename.endsWith(STXT_SUFFIX)) {
                stxtCount++;
            }
            // '.otxp' does not end in '.otx', so project files are not counted as scripts here.
            if (filename.endsWith(ISO_OTX_SUFFIX)) {
                otxCount++;
            }
            if (filename.endsWith(SOFTING_STX_SUFFIX)) {
                stxCount++;
            }
        }
        // Project files decide first. On a tie, more .stx/.stxt than .otx/.otxt files means STX.
        // Then any old project or .otxt means old OTX. Last, each .otx file is checked for its
        // editor.
        if (otxpCount > stxpCount) {
            return ConvertDirection.SOFTING_OTX_TO_STX;
        }
        if (stxpCount > otxpCount) {
            return ConvertDirection.STX_TO_ISO;
        }
        if (stxCount + stxtCount > otxCount + otxtCount) {
            return ConvertDirection.STX_TO_ISO;
        }
        if (otxpCount > 0 || otxtCount > 0) {
            return ConvertDirection.SOFTING_OTX_TO_STX;
        }
        //else no sign of project -> check for OTX files
        for (File file : list) {
            String filename = file.getName().toLowerCase();
            if (!filename.endsWith(ISO_OTX_SUFFIX)) {
                continue;
            }
            if (detectOtxStudioInOtxFile(file) == OtxStudio.OtxStudio2) {
                return ConvertDirection.SOFTING_OTX_TO_STX;
            }
        }
        return ConvertDirection.ISO_OTX_TO_STX;
    }

    /**
     * Result of sniffing a .otx header: not from the vendor's editor, older generation (treated as
     * old OTX) or newer generation (treated as ISO).
     */
    private enum OtxStudio {
        NoOtxStudio,
        OtxStudio2,
        OtxStudio4
    }

    /**
     * Reads at most the first 10000 chars with the platform default charset in a single read call,
     * and decides from text markers alone; the file is never parsed as XML. A file that cannot be
     * opened or read gives NoOtxStudio.
     */
    private static OtxStudio detectOtxStudioInOtxFile(File file) {
        FileReader reader = null;
        String allText = null;

        try {
            reader = new FileReader (file);
        }
        catch (FileNotFoundException e) {
            return OtxStudio.NoOtxStudio;
        }

        try {
            // Only the head of the file is inspected, so the namespace and EditorVersion markers
            // must appear within this many chars to be seen.
            final int maxSize = 10000;
            char[] buffer = new char[maxSize];
            reader.read(buffer);
            allText = new String(buffer);
        }
        catch (IOException e) {
            return OtxStudio.NoOtxStudio;
        }
        finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        boolean isSoftingFile = false;
        // The newer-generation namespace is checked before line breaks are flattened, and it wins
        // over any EditorVersion value.
        if (allText.indexOf("http://www.softing.com/SOTX/") >= 0) {
            return OtxStudio.OtxStudio4;
        }
        // String.matches needs the whole text to match, and "." does not match line terminators.
        // Flattening CR and LF into '§' lets the ".*" around the EditorVersion patterns span the
        // whole file.
        allText = allText.replace('\r', '§');
        allText = allText.replace('\n', '§');
        // A file counts as the vendor's when it declares the extensions namespace or when its
        // EditorVersion data element names the vendor or its editor; otherwise it is taken as
        // plain ISO.
        if (allText.indexOf("http://www.softing.com/OTX/softingExtensions") >= 0) {
            isSoftingFile = true;
        }
        else {
            if (allText.matches(".*<[_a-zA-Z]*:?data *key *= *\"EditorVersion\">[ a-zA-Z0-9,]*(Softing|OTX Studio)[ a-zA-Z0-9,\\.]*</[_a-zA-Z]*:?data>.*")) {
                isSoftingFile = true;
            }
        }
        if (!isSoftingFile) {
            return OtxStudio.NoOtxStudio;
        }
        // Version 1.x or 2.x in EditorVersion means the older generation and any other version
        // text the newer one; a vendor file with no matching version entry falls back to the older
        // generation. For example 'Version 2.5' gives the older, 'Version 4.1' the newer.
        if (allText.matches(".*<[_a-zA-Z]*:?data *key *= *\"EditorVersion\">.*Version +1\\..*</[_a-zA-Z]*:?data>.*")
            || allText.matches(".*<[_a-zA-Z]*:?data *key *= *\"EditorVersion\">.*Version +2\\..*</[_a-zA-Z]*:?data>.*")) {
            return OtxStudio.OtxStudio2;
        }
        if (allText.matches(".*<[_a-zA-Z]*:?data *key *= *\"EditorVersion\">.*Version.*</[_a-zA-Z]*:?data>.*") ) {
            return OtxStudio.OtxStudio4;
        }
        return OtxStudio.OtxStudio2;
    }

    //
    // convert
    //
    public static void convert(String sourcePath, String destPath,
                               boolean deleteOriginals,
                               ConvertDirection direction, ILogging myLogger,
                               boolean generateReport, String reportPath)
            throws ConversionError {
        // Same as the full overload with source validation switched on.
        convert(sourcePath, destPath, deleteOriginals, direction, myLogger,
                true, generateReport, reportPath);
    }

    /**
     * Entry point for every kind of source. It prepares the schema types, turns an empty destPath
     * into null, resolves an automatic direction and dispatches on the lower-cased canonical
     * suffix: project files, archives and directories return from their own branch after an
     * optional report, binary scripts and unknown files fail, and only .otx and .stx reach the
     * single-script code at the end. Each failure this method detects itself logs a FAIL line and
     * writes the report before it throws.
     */
    public static void convert(String sourcePath, String destPath,
                               boolean deleteOriginals,
                               ConvertDirection direction, ILogging myLogger,
                               boolean validateSource, boolean generateReport,
                               String reportPath) throws ConversionError {
        if (myLogger == null) {
            // Without a logger, messages are collected and printed to the console only when no
            // report is requested.
            myLogger = new ConsoleLogger(generateReport);
        }
        // Runs on every call, before the source is even checked, and logs through the same logger
        // as the conversion.
        GenericTermCalculator.calculateTypesFromSchema(myLogger);
        // The window passes "no destination" as an empty string.
        if (destPath != null && destPath.isEmpty()) {
            destPath = null;
        }
        
        // Existence is checked on the path as given; a missing source fails completely and, with a
        // report, is reported against destPath or else sourcePath.
        File inputFile = new File(sourcePath);
        if (!inputFile.exists()) {
            String errorMessage = "The given source file "
                    + inputFile.getAbsolutePath() + " does not exist!";
            writeFailMsgToLogger(reportPath, myLogger, destPath,
                                 sourcePath, errorMessage,
                                 generateReport);
            throw new ConversionError(
                errorMessage,
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                myLogger);
        }
        // detectProjectType can itself throw for an unreadable archive; that error propagates
        // without going through writeFailMsgToLogger.
        if (direction == null
            || direction == ConvertDirection.AUTODETECT
            || direction == ConvertDirection.AUTODETECT_TO_STX) {
            direction = detectProjectType(sourcePath, myLogger);
            if (direction == null) {
                String errorMessage = "Could not detect project type of "
                        + inputFile.getAbsolutePath() + "!";
                writeFailMsgToLogger(reportPath, myLogger, destPath,
                                     sourcePath, errorMessage,
                                     generateReport);
                throw new ConversionError(
                    errorMessage,
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    myLogger);
            }
            myLogger.writeInfo("Autodetected direction " + direction);
        }
        if (deleteOriginals) {
            myLogger.writeInfo("Original files will be deleted after conversion");
        }

        String sourceRealPath = null;
        String sourceCannonicalPath = null;
        try {
        	// The lower-cased canonical path drives all suffix checks below, making them
        	// case-insensitive. The real path is the place on disk, for folders and reports.
        	sourceRealPath = inputFile.getCanonicalPath();
        	sourceCannonicalPath = sourceRealPath.toLowerCase();
        }
        catch (IOException e) {
            String errorMessage = "The source path '" + sourcePath + "' is corrupt.";
            writeFailMsgToLogger(reportPath, myLogger, destPath,
                    sourcePath, errorMessage,
                    generateReport);
            throw new ConversionError(
                errorMessage,
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                myLogger);
        }
        
        // Ignores sourcePath and destPath: the otx subfolder of the static project path is
        // converted as old OTX into its stx subfolder, then hmi is copied to hmi_stx and the
        // copies rewritten. Any exception, a partial ConversionError from the directory step
        // included, is wrapped into a new error with status CONVERSION_FAILED_COMPLETELY, and the
        // hmi steps are then skipped.
        if (direction == ConvertDirection.DTS_TO_STX) {
        	try {
                Path otxPath = m_dtsProjectPath.toPath().resolve(OTX_FOLDER_NAME_IN_DTS_PROJECT);
                File otxProjectPath = otxPath.toFile();
            
                Path stxPath = m_dtsProjectPath.toPath().resolve(STX_FOLDER_NAME_IN_DTS_PROJECT);
                File destPathStx = stxPath.toFile();

                String dtsProjectPathCannonical =  m_dtsProjectPath.getCanonicalPath();
                // The project folder itself serves as projectBasePath, so libraries referenced
                // inside it count as part of the project.
                convertOneDirectory(otxProjectPath, destPathStx.getCanonicalPath(), dtsProjectPathCannonical,
                						deleteOriginals, ConvertDirection.SOFTING_OTX_TO_STX, myLogger,
                						validateSource, generateReport, reportPath);
                
                Path hmiPath = m_dtsProjectPath.toPath().resolve(HMI_FOLDER_NAME_IN_DTS_PROJECT);
                File hmiProjectPath = hmiPath.toFile();

                Path destHmiPathStx = m_dtsProjectPath.toPath().resolve(HMI_STX_FOLDER_NAME_IN_DTS_PROJECT);
                File destPathHmiStx = destHmiPathStx.toFile();

                // copy complete hmi folder
                copyDirectory(hmiProjectPath, destPathHmiStx);
                
                // adapt monaco hmi files
                convertDtsHmiDirectory(destPathHmiStx, myLogger);
                
                // The report is anchored at the project folder, not at sourcePath.
                if (generateReport) {
                    ReportGenerator.createReport(reportPath, myLogger, dtsProjectPathCannonical);
                }
            } catch (Exception e) {
                throw new ConversionError("Error occured during Dts conversion: '" + e.getMessage() + "'",
                        ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                        myLogger);
            }
        	return;
        }
        
        // The empty first branch lets single .otx and .stx scripts leave this chain and reach the
        // single-script code below; every other branch returns or throws.
        if (sourceCannonicalPath.endsWith(ISO_OTX_SUFFIX)
            || sourceCannonicalPath.endsWith(SOFTING_STX_SUFFIX)) {
        } else if (sourceCannonicalPath.endsWith(OTXP_SUFFIX)
            || sourceCannonicalPath.endsWith(STXP_SUFFIX)) {
            try {
                // A project file stands for its whole folder, so it needs a parent directory; a
                // bare relative name such as 'p.otxp' has no parent File and fails here.
                if (inputFile.getParentFile() == null) {
                    throw new ConversionError(
                    		"The parent directory of '" + sourceCannonicalPath + "' could not be retrieved.",
                                                          ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                                          myLogger);
                }
                String projectBasePath = 
                		inputFile.getParentFile().getCanonicalPath();
                // destPath may be null here; convertOneDirectory then writes to '<dir>_converted'
                // and swaps it with the source.
                convertOneProject(inputFile, destPath, 
                                  projectBasePath, deleteOriginals, direction,
                                  myLogger, validateSource, generateReport,
                                  reportPath);
                if (generateReport) {
                    ReportGenerator.createReport(reportPath, myLogger,
                            destPath != null ? destPath : projectBasePath);
                }
            } catch (IOException e) {
            	// An IOException from getCanonicalPath is reported with the same message as the
            	// missing-parent case above.
            	throw new ConversionError("The parent directory of '" + sourceCannonicalPath + "' could not be retrieved.",
                        ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                        myLogger);
            }
            return;
        } else if (sourceCannonicalPath.endsWith(PTX_SUFFIX)
            || sourceCannonicalPath.endsWith(PTXS_SUFFIX)) {
            // The lower-cased canonical path goes in as projectBasePath; because it ends in an
            // archive suffix, convertOnePtx swaps it for its scratch folder.
            convertOnePtx(inputFile, destPath, sourceCannonicalPath, deleteOriginals,
                          direction, myLogger, validateSource, generateReport,
                          reportPath);
            if (generateReport) {
                ReportGenerator.createReport(reportPath, myLogger, destPath != null ? destPath : sourceRealPath);
            }
            return;
        } else if (sourceCannonicalPath.endsWith(OTXB_SUFFIX)
            || sourceCannonicalPath.endsWith(STXB_SUFFIX)) {
            // Compiled .otxb and .stxb scripts are refused outright.
            String errorMessage = "Binary scripts ( "
                    + inputFile.getAbsolutePath()
                    + " ) can only be executed by the RT. They can not be read, modified or converted. Take the sources and convert these.";
            writeFailMsgToLogger(reportPath, myLogger, destPath,
                                 sourceRealPath, errorMessage,
                                 generateReport);
            throw new ConversionError(
                errorMessage,
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                myLogger);
        } else {
            // Any other directory is converted as a tree rooted at its real path; a plain file
            // with an unknown suffix fails.
            if (inputFile.isDirectory()) {
                convertOneDirectory(inputFile, destPath,
                		sourceRealPath, deleteOriginals, direction,
                                    myLogger, validateSource, generateReport, reportPath);
                if (generateReport) {
                    ReportGenerator.createReport(reportPath, myLogger,
                            destPath != null ? destPath : sourceRealPath);
                }
                return;
            }
            String errorMessage = "The given source file "
                    + inputFile.getAbsolutePath() + " is of unknown type!";
            writeFailMsgToLogger(reportPath, myLogger, destPath,
                                 sourceRealPath, errorMessage,
                                 generateReport);
            throw new ConversionError(
                errorMessage,
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                myLogger);
        }
        //convert script file

        String targetSuffix = "";
        // Scripts go to .otx for STX_TO_ISO and to .stx for both OTX directions.
        if (direction == ConvertDirection.STX_TO_ISO) {
            targetSuffix = ISO_OTX_SUFFIX;
        } else {
            targetSuffix = SOFTING_STX_SUFFIX;
        }
        String newDest = null;
        // A destPath ending in .otx or .stx (case-sensitive) names the target file; anything else
        // is a folder that receives the source's name, and in both cases the suffix is then set to
        // the target one. Example: source a.otx with destPath '/out' becomes '/out/a.stx', with
        // destPath '/out/b.otx' it becomes '/out/b.stx'.
        if (destPath != null && !destPath.isEmpty()) {
            if (!(destPath.endsWith(ISO_OTX_SUFFIX) || destPath.endsWith(SOFTING_STX_SUFFIX) )) {
            	destPath = new File(destPath, inputFile.getName()).getAbsolutePath();
            }
            //dest is full path to file
        	newDest = changeSuffix(destPath, targetSuffix);
        } else {
            // Without a destination the result lands beside the source with the target suffix, for
            // example a.otx next to a.stx.
            newDest = changeSuffix(inputFile.getAbsolutePath(), targetSuffix);
        }
        try {
            // deleteOriginals becomes deleteSelf, but convertOneScript reaches its delete only
            // after the result validated, so a failed or invalid conversion keeps the source.
            convertOneScript(inputFile, newDest, direction, myLogger, validateSource, deleteOriginals);
        } catch (ConversionError e) {
            // The failure is logged and reported against the target path, then rethrown unchanged,
            // status included.
            writeFailMsgToLogger(reportPath, myLogger, newDest, sourcePath, e.getMessage(), generateReport);
            throw e;
        }
        if (generateReport) {
            ReportGenerator.createReport(reportPath, myLogger, newDest);
        }
    }

    /**
     * Recursively copies files, replacing existing ones. Each destination directory is made with
     * mkdir, which creates one level only; this works because the level above creates its parent
     * first, so the top destination's parent must already exist. Files already in the destination
     * but absent from the source stay.
     */
    private static void copyDirectory(File srcDirectory, File destDirectory) throws IOException {
    	destDirectory.mkdir();
    	
    	File[] files = srcDirectory.listFiles();
        for(File file : files) {
        	String fileName = file.getName();
        	if (file.isDirectory()) {
        		copyDirectory(file, Paths.get(destDirectory.getCanonicalPath(), fileName).toFile());
        	}
        	else {
        		Files.copy(Paths.get(file.getCanonicalPath()), 
        				Paths.get(destDirectory.getCanonicalPath(), fileName),
        				StandardCopyOption.REPLACE_EXISTING);
        	}
        }
    }
    
	/**
	 * Walks the copied tree and rewrites each file whose lower-cased name ends with the HMI
	 * suffix, leaving all other files untouched.
	 */
	private static void convertDtsHmiDirectory(File hmiPath, ILogging myLogger)
            throws ConversionError, IOException {
		for (File file : hmiPath.listFiles()) {
			String fileName = file.getName().toLowerCase();
			if (file.isDirectory()) {
				convertDtsHmiDirectory(file, myLogger);
			}
			else {     
				if (fileName.endsWith(MONACO_HMI_SUFFIX)) {
					convertDtsHmiFile(file, myLogger);					
				}
			}
		}
	}
	
	/**
	 * Reads the file with the platform default charset, rewrites script suffixes and writes the
	 * whole text back in place. Every '.otx' in the text is replaced, not only at the end of a
	 * name, so after the first two passes a leftover such as 'x.otxh' still becomes 'x.stxh'.
	 */
	private static void convertDtsHmiFile(File hmiFile, ILogging myLogger)
            throws ConversionError, IOException {
		char[] origBuffer = readFileIntoBuffer(hmiFile, myLogger);
		String orig = new String(origBuffer);
		
		StringBuilder stringBuilder = new StringBuilder(orig);
		
		replaceinDtsHmiFile(OTXT_SUFFIX, STXT_SUFFIX, stringBuilder);
		replaceinDtsHmiFile(OTXP_SUFFIX, STXP_SUFFIX, stringBuilder);
		replaceinDtsHmiFile(ISO_OTX_SUFFIX, SOFTING_STX_SUFFIX, stringBuilder);
		
		writeFileFromBuffer(hmiFile, stringBuilder.toString(), myLogger);
		
		myLogger.writeInfo("Converted HMI file '" + hmiFile.getCanonicalPath() + "'");
	}
	
	/**
	 * Restarts the search from the start after each replacement; this ends only because newSuffix
	 * never contains oldSuffix, which holds for the three pairs passed in.
	 */
	private static void replaceinDtsHmiFile(String oldSuffix, String newSuffix, StringBuilder stringBuilder) {
		int index = stringBuilder.indexOf(oldSuffix);
		while (index > -1) {
			stringBuilder.replace(index, index + oldSuffix.length(), newSuffix);
			index = stringBuilder.indexOf(oldSuffix);
		}
	}
	
    /**
     * A missing or relative reportPath is resolved against destPath, or sourcePath when no
     * destination was given.
     */
    private static void writeFailMsgToLogger(String reportPath,
                                             ILogging myLogger,
                                             String destPath,
                                             String sourcePath,
                                             String errorMessage,
                                             boolean generateReport) {
        // The FAIL line is logged even without a report, so a caller-supplied logger still
        // receives it.
        myLogger.writeFailError(errorMessage);
        if (generateReport) {
            ReportGenerator.createReport(
                reportPath,
                myLogger,
                destPath != null ? destPath : sourcePath);
        }
    }

    /**
     * Converts or copies one file into destFolder, which must end with a separator, and returns
     * true only for a script whose source has a procedure named main. Scripts and project files
     * get the target suffix, archives are converted and then backed up or deleted, .ndx becomes
     * index.xml, .otxh is dropped, and everything else, .otxt and .stxt included under their new
     * suffix, is copied byte for byte.
     */
    private static boolean convertOneFile(File oldFile, String destFolder,
                                          String projectBasePath,
                                          boolean deleteOriginals,
                                          ConvertDirection direction,
                                          ILogging logger,
                                          boolean validateSource,
                                          boolean generateReport,
                                          String reportPath)
            throws ConversionError {
    	// destFileName below is plain concatenation, so a folder without a trailing separator
    	// would merge the file name into the folder name.
    	assert (destFolder.endsWith(File.separator));
        assert (!oldFile.getParentFile().equals(new File(destFolder)));

        String destFileName = destFolder + oldFile.getName();
        String thisFileNameLower = oldFile.getName().toLowerCase();

        if (direction == ConvertDirection.STX_TO_ISO) {
            if (thisFileNameLower.endsWith(SOFTING_STX_SUFFIX)) {
                String newFileName = 
                		changeSuffix(destFileName, ISO_OTX_SUFFIX);
                return convertOneScript(oldFile, newFileName, direction,
                    logger, validateSource, deleteOriginals);
            }
            // In this direction the project file is handed on, but convertProjectFile returns at
            // once for STX_TO_ISO, so no .otxp is written.
            if (thisFileNameLower.endsWith(STXP_SUFFIX)) {
                String newFileName = changeSuffix(destFileName, OTXP_SUFFIX);
                convertProjectFile(oldFile, newFileName, projectBasePath,
                    deleteOriginals, direction, logger, validateSource,
                    generateReport, reportPath);
                return false;
            }
            // .stxt files are only renamed; their content is copied unchanged by copyFile at the
            // end.
            if (thisFileNameLower.endsWith(STXT_SUFFIX)) {
                destFileName = changeSuffix(destFileName, OTXT_SUFFIX);
            }
            if (thisFileNameLower.endsWith(PTXS_SUFFIX)) {
                destFileName = changeSuffix(destFileName, PTX_SUFFIX);
                // projectBasePath is passed on; for an archive inside a tree it no longer ends in
                // an archive suffix, so convertOnePtx keeps the outer base instead of switching to
                // its scratch folder.
                convertOnePtx(oldFile, destFileName, projectBasePath,
                    deleteOriginals, direction, logger, validateSource,
                    generateReport, reportPath);
                // After conversion the source archive, unless deleted, is renamed to "<name>_backup"
                // in place. The rename result is ignored.
                if (!deleteOriginals) {
                    fileRenameWithRetry(oldFile, new File(oldFile.getParentFile(),
                                                          oldFile.getName() + BACKUP), 3, logger);
                }
                return false;
            }
        } else {
            //OTX to STX
            if (thisFileNameLower.endsWith(ISO_OTX_SUFFIX)) {
                String newFileName 
                	= changeSuffix(destFileName, SOFTING_STX_SUFFIX);
                return convertOneScript(oldFile, newFileName, direction,
                    logger, validateSource, deleteOriginals);
            }
            if (thisFileNameLower.endsWith(OTXP_SUFFIX)) {
                String newFileName 
                	= changeSuffix(destFileName, STXP_SUFFIX);
                convertProjectFile(oldFile, newFileName, projectBasePath,
                    deleteOriginals, direction, logger, validateSource,
                    generateReport, reportPath);
                return false;
            }
            if (thisFileNameLower.endsWith(OTXT_SUFFIX)) {
                destFileName = changeSuffix(destFileName, STXT_SUFFIX);
            }
            // Header files are neither converted nor copied, so they are absent from the output
            // tree.
            if (thisFileNameLower.endsWith(OTXH_SUFFIX)) {
                return false;
            }
            if (thisFileNameLower.endsWith(PTX_SUFFIX)) {
                destFileName = changeSuffix(destFileName, PTXS_SUFFIX);
                convertOnePtx(oldFile, destFileName, projectBasePath,
                    deleteOriginals, direction, logger, validateSource,
                    generateReport, reportPath);
                if (!deleteOriginals) {
                    fileRenameWithRetry(oldFile, new File(oldFile.getParentFile(),
                                                          oldFile.getName() + BACKUP), 3, logger);
                }
                return false;
            }
            // Each .ndx in a folder writes that folder's index.xml, so with two .ndx files the
            // later one wins; the .ndx itself is not copied.
            if (thisFileNameLower.endsWith(NDX_SUFFIX)) {
                String indexXmlPath = destFolder + "index.xml";
                convertNdxFile(oldFile, indexXmlPath, logger);
                return false;
            }
        }

        copyFile(oldFile, new File(destFileName), logger);
        return false;
    }

    /**
     * Tries renameTo up to tryCnt times with a half-second pause and a warning after each failed
     * attempt; with 3 tries a rename that keeps failing costs about 1.5 s and three warnings. An
     * interrupt during the pause is swallowed.
     */
    private static boolean fileRenameWithRetry(File oldFile,
                                               File newFile,
                                               int tryCnt, ILogging logger) {
        int i = 0;
        for (; i < tryCnt; i++) {
            if (oldFile.renameTo(newFile)) {
                return true;
            }
            try {
            	Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if (logger != null) {
                logger.writeWarning("Can't rename "
                                    + oldFile.getAbsolutePath() + " to "
                                    + newFile.getAbsolutePath()
                                    + ", retry " + (i + 1));
            }
        }
        return false;
    }

    /**
     * Picks validating builders for source and target dialect, optionally validates the source,
     * parses it again without validation, runs the transformer into a fresh document, saves it,
     * copies any helper scripts it newly imports and validates the saved file. The result is
     * written even when the transformer reports failure or validation fails; both cases then throw
     * CONVERSION_COMPLETED_WITH_ERRORS. Only a fully valid result lets deleteSelf remove the
     * source, and the return value tells whether the source has a main procedure.
     */
    private static boolean convertOneScript(File file,
                                            String dest,
                                            ConvertDirection direction,
                                            ILogging logger,
                                            boolean validateSource,
                                            boolean deleteSelf)
            throws ConversionError {
        assert (dest.endsWith(ISO_OTX_SUFFIX)
                || dest.endsWith(SOFTING_STX_SUFFIX) || dest.endsWith(JAVA_SUFFIX));

        logger.writeInfo(" ");
        logger.writeInfo("Convert " + file.getAbsolutePath() + " to " + dest);

        // Without validateSource no source handler exists, and the shared source builder is given
        // a null handler.
        MyErrorHandler errorHandlerSource = null;
        if (validateSource) {
            errorHandlerSource = new MyErrorHandler(logger, true);
        }
        // The target handler logs schema problems as errors, while the source handler with
        // onlyWarnings set logs them as warnings.
        MyErrorHandler errorHandlerTarget = new MyErrorHandler(logger, false);
        DocumentBuilder docBuilderSource = null;
        DocumentBuilder docBuilderTarget = null;
        // The validating builders are shared static instances; installing a handler here replaces
        // the one from any earlier script, and because each handler is new, getFirstError reports
        // only this call's problems.
        if (direction == ConvertDirection.SOFTING_OTX_TO_STX) {
            docBuilderSource = getValidatingDocumentBuilder_OldOtx(errorHandlerSource, logger);
            docBuilderTarget = getValidatingDocumentBuilder_Stx(errorHandlerTarget, logger);
        } else if (direction == ConvertDirection.STX_TO_ISO) {
            docBuilderSource = getValidatingDocumentBuilder_Stx(errorHandlerSource, logger);
            docBuilderTarget = getValidatingDocumentBuilder_IsoOtx(errorHandlerTarget, logger);
        } else if (direction == ConvertDirection.ISO_OTX_TO_STX) {
            docBuilderSource = getValidatingDocumentBuilder_IsoOtx(errorHandlerSource, logger);
            docBuilderTarget = getValidatingDocumentBuilder_Stx(errorHandlerTarget, logger);
        } else {
            assert (false);
        }
        //check source validity
        if (validateSource) {
            Document document = null;
            try {
                document = docBuilderSource.parse(file);
                String status = errorHandlerSource.getFirstError();
                // An invalid source only warns and conversion goes on; only a null document with
                // no recorded error is fatal.
                if (status != null || document == null) {
                    if (status == null) {
                        throw new ConversionError(
                            "Parse error",
                            ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                            logger);
                    }
                    logger.writeWarning("Source script is not valid: "
                                        + status
                                        + "\r\nConverted script may contain errors.");
                }
            } catch (SAXException e) {
                throw new ConversionError(
                    "Parse error: " + e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
            } catch (IOException e) {
                throw new ConversionError(
                    "File error: " + e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
            }
        }

        // The transformers work on a document from the plain non-validating builder, parsed a
        // second time even when it was already validated above.
        Document sourceDocument = null;
        Document targetDocument = null;
        DocumentBuilder docBuilder;
        try {
            docBuilder = 
            	FileConverter.getDocumentBuilder();
            sourceDocument = docBuilder.parse(file);
            targetDocument = docBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            throw new ConversionError(
                "Parser error: " + e.getMessage(),
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
        } catch (SAXException e) {
            throw new ConversionError(
                "Parse error: " + e.getMessage(),
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
        } catch (IOException e) {
            throw new ConversionError(
                "File error: " + e.getMessage(),
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
        }
        //do it
        boolean success = false;
        // success false means some parts could not be converted; the partial document is still
        // saved below.
        OtxRootTransformer conv = null;
        if (direction == ConvertDirection.SOFTING_OTX_TO_STX) {
            conv = new OldOtxToStx_ConverterStart(targetDocument, logger);
            success = conv.convert(sourceDocument);
        } else if (direction == ConvertDirection.STX_TO_ISO) {
            conv = new StxToIsoOtx_ConverterStart(targetDocument, logger);
            success = conv.convert(sourceDocument);
        } else if (direction == ConvertDirection.ISO_OTX_TO_STX) {
            conv = new IsoOtxToStx_ConverterStart(targetDocument, logger);
            success = conv.convert(sourceDocument);
        } else {
            assert (false);
        }
        // Imports the transformer added to the result; their helper scripts are copied from the
        // jar next to the converted script.
        Set<String> newImports = conv.getNewImports();
        //save result
        if (targetDocument != null) {
            // Saved before validation because the target builder parses the file on disk, not the
            // DOM.
            File destFile = save(file, dest, targetDocument, logger);
            //copy additional util scripts
            copyUtilScripts(newImports, destFile, sourceDocument, logger);

            if (success) {
                Document testDoc = null;
                try {
                    testDoc = docBuilderTarget.parse(destFile);
                    String status = errorHandlerTarget.getFirstError();
                    // A recorded schema error in the written file makes the conversion partial,
                    // not failed, and the written file stays.
                    if (status != null) {
                        throw new ConversionError(
                            "Converted script is invalid: " + status,
                            ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS,
                            logger);
                    } else if (testDoc == null) {
                        throw new ConversionError(
                            "Converted script is invalid",
                            ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS,
                            logger);
                    }
                } catch (SAXException e) {
                	e.printStackTrace();
                    throw new ConversionError(
                        "Converted script error: " + e.getMessage(),
                        ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS,
                        logger);
                } catch (IOException e) {
                    throw new ConversionError(
                        "Converted script file error: " + e.getMessage(),
                        ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS,
                        logger);
                }
            } else {
                // The converter has already logged what it could not convert; the result is kept
                // like an invalid one.
                throw new ConversionError(
                    "Script could not be converted completely",
                    ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS,
                    logger);
            }
        } else {
            assert (false);
            throw new ConversionError(
                "Conversion failed",
                ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
        }

        // Reached only after a clean validation of the result.
        if (deleteSelf) {
            if (!file.delete()) {
                logger.writeWarning("Could not delete "
                                    + file.getAbsolutePath());
            }
        }

        // Checked on the source document, not on the converted one.
        return hasMainProcedure(sourceDocument);
    }

    /**
     * Finds the package root of the written script by climbing one directory per segment of the
     * source root element's package attribute, then copies each newly imported helper script from
     * the jar's OtxHelpScripts resources below that root. Example: target '/p/a/b/T.stx' with
     * package 'a.b' climbs from '/p/a/b' to '/p', and an import 'lib.Util.stx' is written to
     * '/p/lib/Util.stx'. A missing package attribute reads as '' and, as no directory has an empty
     * name, logs an error and copies nothing.
     */
    private static void copyUtilScripts(Set<String> newImports,
                                        File targetTest, Document sourceDoc,
                                        ILogging logger) {

        if (newImports == null || newImports.isEmpty()) {
            return;
        }

        try {

            String packageName = sourceDoc
                    .getDocumentElement().getAttribute("package");

            File canonicalTargetTest = targetTest.getCanonicalFile();
            File packageRoot = canonicalTargetTest.getParentFile();
            
            // walk up one directory per package segment, each segment must match its directory
            while (true) {
                // With no dot left, index is -1 and substring(0) is the whole remaining segment.
                int index = packageName.lastIndexOf(".");
                String subpack = packageName.substring(index + 1);
                if (!subpack.equals(packageRoot.getName())) {
                    logger.writeError("The package root of the script '" +  canonicalTargetTest.toString() + "' could not be retrieved.");
                    return;
                }

                packageRoot = packageRoot.getParentFile();
                // The loop stops after the last segment was matched and stepped over, so
                // packageRoot is then the directory above the package.
                if (index < 0) {
                    break;
                }
                packageName = packageName.substring(0, index);
            }

            // copy the helper scripts of the new imports below the package root
            Iterator<String> iter = newImports.iterator();
            while (iter.hasNext()) {
                String scriptPackage = iter.next();
                // The file suffix is split off before dots turn into separators, so 'x.y.Z.stx'
                // maps to 'x/y/Z.stx'.
                String suffix = getSuffix(scriptPackage);
                
                scriptPackage = scriptPackage.substring(0, scriptPackage.length() - suffix.length());
                String scriptPath = scriptPackage.replace(".", File.separator) + suffix;

                File targetScript = new File(packageRoot, scriptPath);
                // Resource paths inside the jar use '/', hence the backslash replacement where the
                // platform separator is '\'.
                copyFileFromJarTo(
                    targetScript,
                    "/converter/OtxHelpScripts/" + scriptPath.replace("\\", "/"),
                    logger);
            }
        } catch (IOException e) {
            logger.writeError("The package root of the script '" +  targetTest.toString() + "' could not be retrieved.");
        }

    }

    /**
     * Never overwrites: an existing target is left as it is. Otherwise parent folders and an empty
     * file are created first, so when the resource is missing an empty file remains and an error
     * is logged.
     */
    private static void copyFileFromJarTo(File targetFile, String jarFilePath,
                                          ILogging logger) {
        if (targetFile.exists()) {
            return;
        }

        // create the parent directories and an empty targetFile
        try {
            File parentDir = targetFile.getParentFile();
            parentDir.mkdirs();
            targetFile.createNewFile();
        } catch (IOException e) {
            logger.writeError("The file '" + targetFile
                              + "' could not be opened/created: "
                              + e.getMessage());
            return;
        }

        InputStream fromJar = FileConverter.class.getResourceAsStream(jarFilePath);
        if (fromJar == null) {
            logger.writeError("Could not extract the script '" + jarFilePath
                              + "' from own jar file.");
            return;
        }

        byte[] buffer = new byte[4096];
        OutputStream toFile = null;

        try {
            toFile = new FileOutputStream(targetFile);
            int offset = 0;
            // read returns -1 at the end of the resource, which ends the copy.
            while ((offset = fromJar.read(buffer)) > 0) {
                toFile.write(buffer, 0, offset);
            }

        } catch (FileNotFoundException e) {
            logger.writeError("The file '" + targetFile + "' could not be opened/created: "
                              + e.getMessage());
            return;
        } catch (IOException e) {
            logger.writeError("An IO error occured while copying the file '"
                              + jarFilePath + "': " + e.getMessage());
            return;
        } finally {
            if (fromJar != null) {
                try {
                    fromJar.close();
                } catch (IOException e) {
                }
            }
            if (toFile != null) {
                try {
                    toFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Looks only at direct element children of the 'procedures' element that getChildElement
     * returns and compares the name attribute exactly, so 'Main' does not count; without
     * procedures the answer is false.
     */
    private static boolean hasMainProcedure(Document testDoc) {

        Element root = testDoc.getDocumentElement();

        Element procedures = BaseTransformer.getChildElement(root, null, "procedures");
        if (procedures == null) {
            return false;
        }

        NodeList nl = procedures.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            if (nl.item(i).getNodeType() == Element.ELEMENT_NODE)
            {
                Element procedure = (Element)nl.item(i);
                if (procedure.getAttribute("name").equals("main")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rewrites a project file for the OTX directions: each additional_package_root path is
     * resolved against the project file's folder, libraries inside projectBasePath keep their path
     * with only the suffix changed, libraries outside are converted next to themselves, and the
     * list is written back with .otxt references renamed. For STX_TO_ISO it does nothing and
     * writes no file; it returns null in both cases.
     */
    private static String convertProjectFile(File otxpFile, String destFile,
                                             String projectBasePath,
                                             boolean deleteSource,
                                             ConvertDirection direction,
                                             ILogging logger,
                                             boolean validateSource,
                                             boolean generateReport,
                                             String reportPath)
            throws ConversionError {
        if (direction == ConvertDirection.STX_TO_ISO) {
            return null;
        }
        logger.writeInfo("Convert " + otxpFile.getAbsolutePath());
        char[] buffer = readFileIntoBuffer(otxpFile, logger);
        File destFileDescriptor = new File(destFile);

        // Read and written back with the platform default charset through FileReader and
        // FileWriter.
        String orig = new String(buffer);
        List<String> allLibs = getAllLibs(orig);
        List<String> newLibPaths = new ArrayList<String>();
        for (String libName : allLibs) {
            File libFile = new File(libName);
            File resolvedLibFile;
            // Relative library paths are relative to the project file's own folder, not to the
            // working directory.
            if (libFile.isAbsolute()) {
                resolvedLibFile = libFile;
            } else {
                resolvedLibFile = new File(otxpFile.getParent(), libFile.getPath());
            }

            // If canonical paths cannot be built, the library is handled as lying outside the
            // project.
            try {
                String lowerBasePath = projectBasePath.toLowerCase();
                String oldPath;
                String newLibName;

                // For a referenced .otxp or .ptx, the containing directory decides whether the
                // library lies inside the project; for anything else, the path itself decides. The
                // check compares whole path parts, lower-cased, with the lower-cased projectBasePath.
                // Libraries inside the project only get their suffix changed,
                // and referenced directories keep their name.
                if (libFile.getName().toLowerCase().endsWith(OTXP_SUFFIX)) {
                    oldPath = resolvedLibFile.getParentFile().getCanonicalPath().toLowerCase();
                    newLibName = changeSuffix(libName, STXP_SUFFIX);
                } else if (libFile.getName().toLowerCase().endsWith(PTX_SUFFIX)) {
                    oldPath = resolvedLibFile.getParentFile().getCanonicalPath().toLowerCase();
                    newLibName = changeSuffix(libName, PTXS_SUFFIX);
                } else {
                    oldPath = resolvedLibFile.getCanonicalPath().toLowerCase();
                    newLibName = libName;
                }

                // For example, with base '/proj' a library under '/proj/lib' is inside, one under
                // '/project2/lib' is not.
                if (Paths.get(oldPath).startsWith(lowerBasePath)) {
                    newLibPaths.add(newLibName);
                    continue;
                }
            } catch (IOException e) {
            }

            // library project outside of the project folder
            if (libFile.getName().toLowerCase().endsWith(OTXP_SUFFIX)) {
                // converted project directory next to the library project directory
                File newLibDir = new File(resolvedLibFile.getParentFile()
                        .getParentFile(), resolvedLibFile.getParentFile().getName()
                        + CONVERTED);
                // the same directory as referenced in the project file
                File newLibDirRel = new File(libFile.getParentFile()
                        .getParentFile(), libFile.getParentFile().getName()
                        + CONVERTED);
                // is there already a converted project file next to the library?
                String newLibFileName = changeSuffix(libFile.getName(),
                                                     STXP_SUFFIX);
                // An .stxp beside the original library shows it was converted in place earlier;
                // the reference then points to that file in the library's own folder.
                File convertedLibFile = new File(resolvedLibFile.getParentFile(),
                                            newLibFileName);
                if (convertedLibFile.exists()) {
                    logger.writeInfo("Library at "
                                     + resolvedLibFile.getAbsolutePath()
                                     + " is already converted");
                    newLibPaths.add(
                        new File(libFile.getParentFile(), newLibFileName)
                           .getPath());
                    continue;
                }

                // An existing '_converted' sibling is taken as proof of an earlier conversion and
                // is not redone.
                if (newLibDir.exists()) {
                    //already converted
                    logger.writeInfo("Library at "
                                     + resolvedLibFile.getAbsolutePath()
                                     + " is already converted");
                } else {
                    // Libraries are converted without deleting their originals, with the including
                    // project's base path and the same direction.
                    convertOneProject(
                        resolvedLibFile, newLibDir.getAbsolutePath(), projectBasePath,
                        false, direction, logger, validateSource,
                        generateReport, reportPath);
                }
                // The new reference keeps the original's relative form: '../lib/L.otxp' becomes
                // '../lib_converted/L.stxp'.
                newLibPaths.add(new File(newLibDirRel, newLibFileName).getPath());
                continue;
            }

            // PTX library outside of the project folder
            if (libFile.getName().toLowerCase().endsWith(PTX_SUFFIX)) {
                // Archives are converted next to the original as '.ptxs'; unlike projects and
                // directories there is no already-converted check, so each run converts them
                // again.
                convertOnePtx(
                    resolvedLibFile, changeSuffix(resolvedLibFile.getAbsolutePath(), PTXS_SUFFIX),
                    projectBasePath,
                    false, direction, logger, validateSource,
                    generateReport, reportPath);
                newLibPaths.add(changeSuffix(libFile.getPath(), PTXS_SUFFIX));
                continue;
            }

            // library directory outside of the project folder
            File newLibDir = new File(resolvedLibFile.getParentFile(), resolvedLibFile.getName() + CONVERTED);
            // the same directory as referenced in the project file
            File newLibDirRel = new File(libFile.getParentFile(), libFile.getName() + CONVERTED);
            if (newLibDir.exists()) {
                //already converted
                logger.writeInfo("Library at " + resolvedLibFile.getAbsolutePath() + " is already converted");
            } else {
                convertOneDirectory(resolvedLibFile, newLibDir.getAbsolutePath(), projectBasePath,
                    false, direction, logger, validateSource, generateReport, reportPath);
            }
            newLibPaths.add(newLibDirRel.getPath());
        }
        // Only .otxt references directly followed by a double quote are renamed; all other text is
        // copied as is.
        String newContent = replaceLibs(orig 
        		, newLibPaths).replaceAll("\\.otxt\"", ".stxt\"");
        writeFileFromBuffer(destFileDescriptor, newContent, logger);

        return null;
    }

    private static void convertNdxFile(File ndxFile, String destFile,
                                       ILogging logger)
            throws ConversionError {
        char[] buffer = readFileIntoBuffer(ndxFile, logger);

        String orig = new String(buffer);
        // Line breaks are normalized first, so CR LF, CR and LF files split the same way.
        orig = orig.replaceAll("\r\n", "\n");
        orig = orig.replaceAll("\r", "\n");
        String[] lines = orig.split("\n");
        List<String> fileList = new ArrayList<String>();
        String projectName = "OTX";
        for (String line : lines) {
            if (line.toLowerCase().endsWith(OTXH_SUFFIX)) {
                continue;
            }
            // Only the first space separates; the rest of the line, trimmed, is the file name, so
            // names with spaces survive.
            int index = line.indexOf(' ');
            if (index < 0) {
                continue;
            }
            String filename = line.substring(index + 1).trim();
            if (filename.toLowerCase().endsWith(OTXP_SUFFIX)) {
            	int dotIndex = filename.lastIndexOf('.');
                if (dotIndex < 0) {
                    projectName = filename;
                } else {
                    projectName = filename.substring(0, dotIndex);
                }
            }
            
            fileList.add(replaceSuffixesOTX2STX(filename));
        }

        String indexXml = createPTXIndexFile(projectName, fileList, logger);

        File destFileDescriptor = new File(destFile);
        writeFileFromBuffer(destFileDescriptor, indexXml, logger);
    }

    /**
     * Builds a CATALOG document with the project SHORT-NAME, an empty ADMIN-DATA and one ABLOCK
     * per file, each with an empty SHORT-NAME and a single FILE, and serializes it as a UTF-8
     * string indented by two spaces. An empty fileList gives an empty ABLOCKS element, and every
     * XML or encoding problem becomes a complete failure.
     */
    public static String createPTXIndexFile(String projectName,
                                                   List<String> fileList,
                                                   ILogging logger)
            throws ConversionError {
        try {
            DocumentBuilder docBuilder = getDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("CATALOG");
            doc.appendChild(root);

            Element shortName = doc.createElement("SHORT-NAME");
            shortName.setTextContent(projectName);
            root.appendChild(shortName);

            Element adminData = doc.createElement("ADMIN-DATA");
            root.appendChild(adminData);

            Element aBlocks = doc.createElement("ABLOCKS");
            root.appendChild(aBlocks);

            for (String path : fileList) {
                Element aBlock = doc.createElement("ABLOCK");
                aBlocks.appendChild(aBlock);

                Element aShortName = doc.createElement("SHORT-NAME");
                aBlock.appendChild(aShortName);

                Element files = doc.createElement("FILES");
                aBlock.appendChild(files);

                Element file = doc.createElement("FILE");
                files.appendChild(file);
                file.setTextContent(path);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Property key understood by the JDK's built-in transformer that sets the indent
            // width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            // The bytes are decoded with the same charset as the declared output encoding.
            return new String(out.toByteArray(), "UTF-8");
        } catch (ParserConfigurationException e) {
            throw new ConversionError(e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    logger);
        } catch (TransformerConfigurationException e) {
            throw new ConversionError(e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    logger);
        } catch (TransformerFactoryConfigurationError e) {
            throw new ConversionError(e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    logger);
        } catch (TransformerException e) {
            throw new ConversionError(e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    logger);
        } catch (UnsupportedEncodingException e) {
            throw new ConversionError(e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    logger);
        }
    }

    /**
     * Replaces every occurrence, not only the suffix: '.otxp' and '.otxt' become '.stxp' and
     * '.stxt', and a '.ptx' anywhere in the name becomes '.ptxs'.
     */
    private static String replaceSuffixesOTX2STX(String filename) {
        filename = filename.replaceAll("\\.otx", ".stx");
        filename = filename.replaceAll("\\.ptx", ".ptxs");
        return filename;
    }

    /**
     * Scans the text for the path value of each additional_package_root element, allowing
     * whitespace around 'path' and '='. A match whose next token is not path="..." is skipped by
     * continuing from the current index, and reaching the end of the input stops the scan. The
     * enclosing '<additional_package_roots>' tag also matches the prefix and is skipped that way,
     * while '<additional_package_root  path = "../lib"/>' yields '../lib'; only double quotes work
     * and path must come first.
     */
    private static List<String> getAllLibs(String input) {
        List<String> ret = new ArrayList<String>();
        int index = 0;
        for (;;) {
            //'<additional_package_root' S 'path' '=' ''' s '''
            index = input.indexOf("<additional_package_root", index);
            if (index < 0) {
                break;
            }
            index += "<additional_package_root".length();
            // Every char up to and including the space, control chars among them, counts as
            // whitespace.
            while (index < input.length() && input.charAt(index) <= ' ') {
                index++;        //skip S*
            }
            if (index >= input.length()) {
                break;
            }
            if (input.indexOf("path", index) != index) {
                continue;
            }
            index += "path".length();
            while (index < input.length() && input.charAt(index) <= ' ') {
                index++;        //skip S*
            }
            if (index >= input.length()) {
                break;
            }
            if (input.charAt(index) != '=') {
                continue;
            }
            index++;
            while (index < input.length() && input.charAt(index) <= ' ') {
                index++;        //skip S*
            }
            if (index >= input.length()) {
                break;
            }
            if (input.charAt(index) != '"') {
                continue;
            }
            index++;
            int valueStart = index;
            while (index < input.length() && input.charAt(index) != '"') {
                index++;        //skip to the closing quote
            }
            if (index >= input.length()) {
                break;
            }
            String found = input.substring(valueStart, index);
            ret.add(found);
        }

        return (ret);
    }

    /**
     * Replaces everything between the first '<additional_package_roots>' and the first closing tag
     * with one self-closing element per new path, on CRLF lines indented by eight spaces, and
     * indents the closing tag by two. Without either tag the text comes back unchanged, and an
     * empty list empties the block.
     */
    private static String replaceLibs(String orig, List<String> newLibPaths) {
        String startTag = "<additional_package_roots>";
        String endTag = "</additional_package_roots>";

        int startTagIndex = orig.indexOf(startTag);
        if (startTagIndex < 0) {
            return (orig);
        }
        int contentStart = startTagIndex + startTag.length();
        int endTagIndex = orig.indexOf(endTag);
        if (endTagIndex < 0) {
            return (orig);
        }
        String prefix = orig.substring(0, contentStart) + "\r\n";
        String postfix = orig.substring(endTagIndex);
        StringBuilder libs = new StringBuilder();
        for (String lib : newLibPaths) {
            libs.append("        " + "<additional_package_root path=\""
                         + lib + "\"/>" + "\r\n");
        }

        String newOrig = prefix + libs + "  " + postfix;

        return (newOrig);
    }

    /**
     * Byte copy with a 4 KiB buffer that overwrites destFile; both streams are closed in finally,
     * and a close failure is only logged as a warning.
     */
    private static void copyFile(File sourceFile, File destFile,
                                 ILogging myLogger)
            throws ConversionError {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(sourceFile);
        } catch (FileNotFoundException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        }
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destFile);
        } catch (IOException e) {
            try {
                inputStream.close();
            } catch (IOException e2) {
            }
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        }

        byte[] inBuffer = new byte[4096];
        try {
            int offset;
            while ((offset = inputStream.read(inBuffer)) >= 0) {
                outputStream.write(inBuffer, 0, offset);
            }
        } catch (IOException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
            	myLogger.writeWarning(e.getMessage());
            }
        }
    }

    /**
     * A project file stands for its whole folder: every file beside and below it is converted, the
     * project file itself included through convertOneFile.
     */
    private static void convertOneProject(File projectFile, String destFolder,
                                          String projectBasePath,
                                          boolean deleteOriginals,
                                          ConvertDirection direction,
                                          ILogging myLogger,
                                          boolean validateSource,
                                          boolean generateReport,
                                          String reportPath)
            throws ConversionError {
        convertOneDirectory(projectFile.getParentFile(), destFolder,
            projectBasePath, deleteOriginals, direction, myLogger,
            validateSource, generateReport, reportPath);
    }

    /**
     * Mirrors projectDirectory into destFolder file by file through convertOneFile, going on after
     * errors and keeping only the first. Without a distinct destination it writes to
     * '<dir>_converted', then, unless the first error is a complete failure, moves the source
     * aside (deleted with deleteOriginals, else renamed to '<dir>_backup') and renames the output
     * to the source's name. Returns the relative name of the only main script, or null with none
     * or several; a kept error is logged, reported and thrown after all files.
     */
    private static String convertOneDirectory(File projectDirectory, String destFolder,
                                              String projectBasePath,
                                              boolean deleteOriginals,
                                              ConvertDirection direction,
                                              ILogging logger,
                                              boolean validateSource,
                                              boolean generateReport,
                                              String reportPath) 
            	throws ConversionError {

    	String mainFile = null;
        boolean mainAlreadyFound = false;
        boolean realDestFolder = false;
        
        // A destination equal to the source after normalizing is treated as none, which leads to
        // the in-place swap below.
        if (destFolder != null && !destFolder.isEmpty() && !projectDirectory.toPath().toAbsolutePath().normalize()
                .equals(Paths.get(destFolder).toAbsolutePath().normalize())) {
            realDestFolder = true;
        }
        else {
            // if dest folder is empty or equal to sourceDirectory, use default dest folder name
        	destFolder = projectDirectory.getAbsolutePath() + CONVERTED + File.separator;
            realDestFolder = false;
        }

        String logLine = "Start conversion of directory " + projectDirectory.getAbsolutePath();
        logger.writeInfo(logLine);
        debugPrint(logLine);
        
        if (realDestFolder) {
            logger.writeInfo("   to " + destFolder);
        }

        // getFiles lists directories too, each before its contents, so destination folders are
        // created even when empty.
        List<File> fileList = getFiles(projectDirectory, false);
        ConversionError firstError = null;
        boolean somethingConverted = false;
        int fileCount = 0;
        String projectPath = projectDirectory.getAbsolutePath();
        for (File file : fileList) {
        	fileCount++;
        	// Progress every 100 entries, visible only with debug printing on.
        	if ((fileCount % 100) == 0) {
        		debugPrint("File " + fileCount + "/" + fileList.size());        		
        	}
        	
            // This is the path relative to projectDirectory, with its leading separator stripped.
            // getFiles builds every entry from projectDirectory's own listing, so the absolute
            // path always starts with projectPath.
            String fileName = file.getAbsolutePath().substring(projectPath.length());
            if (fileName.startsWith(File.separator)) {
            	fileName = fileName.substring(1);
            }
            // Underscores are removed from every relative path without '_libs_', but
            // convertOneFile takes the file's own name again, so only folder names change:
            // 'my_lib/a_b.otx' is written as 'mylib/a_b.stx'. The returned main name keeps the
            // stripped form.
            if (!fileName.contains("_libs_")) {
                fileName = fileName.replaceAll("_", "");
            }
            File destFile = new File(destFolder, fileName);
            if (file.isDirectory()) {
                destFile.mkdirs();
                continue;
            }

            File destParent = destFile.getParentFile();
            // Needed for top-level files, whose parent is destFolder itself and is not in the
            // list.
            destParent.mkdirs();
            try {
                boolean main = convertOneFile(file, destParent.getAbsolutePath() + File.separator,
                    		projectBasePath, deleteOriginals, direction, logger,
                            validateSource, generateReport, reportPath);
                // Any return, true or false, counts as converted, plain copies included.
                somethingConverted = true;
                // A second main script clears mainFile while the flag stays set, so a third cannot
                // bring one back: the start script is named only when exactly one exists.
                if (main) {
                    if (mainAlreadyFound) {
                        mainFile = null;
                    } else {
                        mainAlreadyFound = true;
                        mainFile = fileName;
                    }
                }
            } catch (ConversionError e) {
                if (e.getStatus() == ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS) {
                    somethingConverted = true;
                }
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        // One failure among otherwise processed files turns the first error into a partial one: 9
        // scripts converted and 1 unreadable gives CONVERSION_COMPLETED_WITH_ERRORS.
        if (firstError != null && somethingConverted) {
            firstError
                .setStatus(
                    ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS);
        }
    	debugPrint("Files done");

        // The swap runs only when output went to the default '_converted' folder and the first
        // error, if any, is partial; after a complete failure the output folder and the source
        // stay as they are.
        if (!realDestFolder) {
            if (firstError == null
                || firstError.getStatus() == ConversionError.Status
                	.CONVERSION_COMPLETED_WITH_ERRORS) {
                File newFolder = new File(destFolder);
                if (newFolder.canRead()) {
                    boolean success = false;
                    if (deleteOriginals) {
                        // The source is renamed to '<dir>_' before deleting, so the original name
                        // is free even when deleteDirectory leaves files behind, which it does
                        // without failing.
                        File tmpFolder = new File(projectDirectory.getParentFile(),
                                projectDirectory.getName() + "_");
                        if (!fileRenameWithRetry(projectDirectory, tmpFolder, 3, logger)) {
                            logger.writeError("Can't delete "
                                    + projectDirectory.getAbsolutePath());
                        } else {
                            deleteDirectory(tmpFolder.getAbsolutePath(), logger);
                            success = true;
                        }
                    } else {
                        String backupPath = projectDirectory.getAbsolutePath() + BACKUP;
                        File backupFolder = new File(backupPath);
                        // An existing backup is never overwritten; the result then stays in
                        // '_converted'.
                        if (backupFolder.exists()) {
                            logger.writeError("Can't rename "
                                    + projectDirectory.getAbsolutePath() + " to "
                                    + backupPath
                                    + " (backup directory already exists)");
                        } else if (fileRenameWithRetry(projectDirectory, backupFolder, 3, logger)) {
                            logger.writeInfo("Backup'd source directory "
                                    + projectDirectory.getAbsolutePath() + " to "
                                    + backupPath);
                            success = true;
                        } else {
                            logger.writeError("Can't rename "
                                    + projectDirectory.getAbsolutePath() + " to "
                                    + backupPath);
                        }
                    }
                    if (success) {
                        success = false;
                        File sourceDir = new File(projectDirectory.getAbsolutePath());
                        // The swap needs the source name to be free; when it is still taken, the
                        // result stays in '_converted'.
                        if (sourceDir.exists()) {
                            logger.writeError(
                                "Can't rename " + destFolder + " to "
                                + projectDirectory.getAbsolutePath()
                                + " (already exists)");
                        } else {
                            success = 
                            	fileRenameWithRetry(new File(destFolder), sourceDir, 3, logger);
                                if (!success) {
                                    logger.writeError("Can't rename "
                                        + destFolder + " to "
                                        + projectDirectory.getAbsolutePath());
                                }
                            }
                        }
                    // In every unsuccessful case the converted files are kept and their location
                    // is logged.
                    if (!success) {
                        logger.writeError("Find converted files at "
                                + destFolder);
                    }
                }
            }
        }

        // With nothing converted the error is logged as FAIL, otherwise as an ordinary error.
        // destFolder is never null at this point, so the report is anchored at the output folder.
        if (firstError != null) {
            if (!somethingConverted) {
                logger.writeFailError(firstError.getMessage());
            } else {
                logger.writeError(firstError.getMessage());
            }
            if (generateReport) {
            	debugPrint("Report");
                ReportGenerator.createReport(
                    reportPath,
                    logger,
                    destFolder != null ? destFolder : projectBasePath);
            }
            throw firstError;
        }
        return (mainFile);
    }

    /**
     * Unzips the archive into a scratch folder, converts that folder in place, adds a .stxp
     * project file for ISO sources, zips the folder to the target path and removes the scratch
     * folder. The scratch folder is 'tmp' inside the destination folder when a destination is
     * given and 'ptx_tmp' beside the archive otherwise.
     */
    private static void convertOnePtx(File file, String destFile,
                                      String projectBasePath,
                                      boolean deleteOriginals,
                                      ConvertDirection direction,
                                      ILogging logger,
                                      boolean validateSource,
                                      boolean generateReport,
                                      String reportPath)
            throws ConversionError {
        File tmpFolder;
        File destFolder;

        String targetSuffix = "";
        if (direction == ConvertDirection.STX_TO_ISO) {
            targetSuffix = PTX_SUFFIX;
        } else {
            targetSuffix = PTXS_SUFFIX;
        }
        logger.writeInfo("Start conversion of PTX " + file.getAbsolutePath());

        String targetPath = destFile;
        // A destination ending in .ptx or .ptxs is the archive itself and only gets the right
        // suffix; any other destination is a folder that receives the source's name with that
        // suffix. Example: source 'a.ptx' to '/out' in an STX direction gives '/out/a.ptxs' with
        // scratch folder '/out/tmp'.
        if (targetPath != null && !targetPath.isEmpty()) {
            if (targetPath.toLowerCase().endsWith(PTX_SUFFIX)
            	|| targetPath.toLowerCase().endsWith(PTXS_SUFFIX)) {
            	destFolder = new File(targetPath).getParentFile();
            	targetPath = changeSuffix(targetPath, targetSuffix);
            }
            else {
            	destFolder = new File(targetPath);
            	targetPath = new File(destFolder, changeSuffix(file.getName(), targetSuffix)).getAbsolutePath();
            }
            tmpFolder = new File(destFolder, "tmp");
        } else {
            tmpFolder = new File(file.getAbsoluteFile().getParent()
            		+ File.separator + "ptx_tmp");
            targetPath = changeSuffix(file.getAbsolutePath(), targetSuffix);
        }

        // Deletes any folder left at the scratch path before unzipping into it.
        deleteDirectory(tmpFolder.getAbsolutePath(), logger);
        unzip(file, tmpFolder.getAbsolutePath(), logger);
        try {
            // When the archive is the top-level source its own path came in as base; the scratch
            // folder takes over, so libraries inside the archive count as part of the project.
            if (projectBasePath.endsWith(PTX_SUFFIX) || projectBasePath.endsWith(PTXS_SUFFIX)) {
                projectBasePath = tmpFolder.getCanonicalPath();
            }
            // With no destination and deleteOriginals set, the scratch content is converted to
            // 'tmp_converted', the original scratch files are deleted and the result is renamed
            // back, so zipping tmpFolder picks up the converted files.
            String mainPackageName = convertOneDirectory(tmpFolder, null, projectBasePath, true, direction,
                                                        logger, validateSource, generateReport, reportPath);

            // Only ISO archives get a generated project file; old OTX archives keep whatever
            // project file they contain, converted by convertOneFile.
            if (direction == ConvertDirection.ISO_OTX_TO_STX) {
                // The project file is named after the target archive, so '/out/a.ptxs' yields
                // 'a.stxp' at the archive root.
                String ptxProjectName = getPtxProjectName(targetPath);
                createProjectFile(tmpFolder.getAbsolutePath(), ptxProjectName, mainPackageName, logger);
            }
            zip(tmpFolder, targetPath, logger);
        } catch (ConversionError e) {
            // A partly converted archive is still zipped. A complete failure, or an IOException,
            // writes no archive and is passed on, so the source is neither deleted nor backed up.
            // The tmp folder is removed in every case.
            if (e.getStatus() == ConversionError.Status.CONVERSION_COMPLETED_WITH_ERRORS) {
                zip(tmpFolder, targetPath, logger);
            } else {
                throw e;
            }
        } catch (IOException e) {
            throw new ConversionError("PTX error: " + e.getMessage(),
                    ConversionError.Status.CONVERSION_FAILED_COMPLETELY, logger);
		}finally {
            // The scratch folder is removed even when conversion or zipping throws.
            deleteDirectory(tmpFolder.getAbsolutePath(), logger);
        }
        // Runs only after an archive was written.
        if (deleteOriginals) {
            file.delete();
        }
    }

    /**
     * Writes a UTF-8 project file at the scratch root with a root path of '.' and, when a single
     * main script was found, a start script entry. The main name loses a trailing .otx and
     * separators become dots: 'pkg/Main.otx' gives script="pkg.Main".
     */
    private static void createProjectFile(String basePath, String ptx_project_name, String mainFile, ILogging logger)
    		throws ConversionError
	{
		File outFile = new File(basePath + File.separator + ptx_project_name + STXP_SUFFIX);
		BufferedWriter bufferedWriter = null;
		
		try {
			outFile = outFile.getCanonicalFile();
			// createNewFile does not fail when the file exists; the stream below truncates it.
			outFile.createNewFile();
			
			FileOutputStream fileOutputStream = new FileOutputStream(outFile);
			OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-8");
			bufferedWriter = new BufferedWriter(writer);
			bufferedWriter.write(XMLPROLOG);
			bufferedWriter.newLine();
			bufferedWriter.write(PROJFILE_PROJECT_START);
			bufferedWriter.newLine();
			bufferedWriter.write(PROJFILE_ROOT);
			bufferedWriter.newLine();
			if (mainFile != null) {
				if (mainFile.endsWith(ISO_OTX_SUFFIX)) {
					mainFile = mainFile.substring(0, mainFile.length() - ISO_OTX_SUFFIX.length());
				}
				bufferedWriter.write(PROJFILE_STARTSCRIPT_START + mainFile.replace(File.separator, ".") + PROJFILE_STARTSCRIPT_END);
				bufferedWriter.newLine();
			}
			bufferedWriter.write(PROJFILE_PROJECT_END);
			bufferedWriter.newLine();	
		} catch (IOException e) {
            throw new ConversionError("The project file: " + outFile.getAbsolutePath() + " could not be created.",
                    				ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                    				logger);
		}
		finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
				}
			}
		}
	}
    
    /**
     * Drops the last extension and every directory part, split on the platform separator:
     * '/out/a.ptxs' gives 'a'.
     */
    private static String getPtxProjectName(String ptxPath)
	{
		String projectName = ptxPath;
	
		int index = projectName.lastIndexOf(".");
		if (index >= 0) {
			projectName = projectName.substring(0, index);
		}
		
		index = projectName.lastIndexOf(File.separator);
		projectName = projectName.substring(index + 1);
		return projectName;
	}
	
    /**
     * Reads the whole file as text with the platform default charset. The byte length sizes the
     * buffer, and the copy at the end trims it to the chars actually read, so an empty file yields
     * an empty array.
     */
    private static char[] readFileIntoBuffer(File file, ILogging myLogger)
            throws ConversionError {
        char[] buffer;
        FileReader reader;
        try {
            reader = new FileReader (file);
        } catch (FileNotFoundException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        }

        buffer = new char[(int) file.length()];
        int count = 0;
        try {
            // a single read may return fewer chars; multi-byte chars make the file shorter than its byte length
            int read;
            while (count < buffer.length
                   && (read = reader.read(buffer, count, buffer.length - count)) > 0) {
                count += read;
            }
        } catch (IOException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        return Arrays.copyOf(buffer, count);
    }

    /**
     * Overwrites the file with the platform default charset, truncating any existing content.
     */
    private static void writeFileFromBuffer(File file, String buf,
                                            ILogging myLogger)
            throws ConversionError {
        FileWriter writer;
        try {
            writer = new FileWriter (file);
        } catch (IOException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        }

        try {
            writer.write(buf);
        } catch (IOException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Extracts in two passes: first directories and the parents of nested files are created, then
     * each file entry is streamed out. Every target goes through zipEntryTarget, so an entry such
     * as '../x' that resolves outside destDir aborts the extraction as a complete failure and
     * leaves the files written so far.
     */
    private static void unzip(File srcFile, String destDir, ILogging myLogger)
            throws ConversionError {
        new File(destDir).mkdirs();

        ZipFile zip = null;
        try {
            zip = new ZipFile(srcFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names use '/', so they are mapped to the platform separator before the
                // separator check.
                String name = entry.getName().replace('/', File.separatorChar);
                if (entry.isDirectory()) {
                    zipEntryTarget(destDir, name, myLogger).mkdirs();
                } else {
                    if(name.contains(File.separator)){
                        zipEntryTarget(destDir, name, myLogger).getParentFile().mkdirs();
                    }
                }
            }

            entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The raw name works here because java.io.File accepts '/' as separator on every
                // platform.
                String name = entry.getName();
                if (!entry.isDirectory()) {
                    InputStream entryStream = zip.getInputStream(entry);
                    try {
                        saveStream(entryStream, zipEntryTarget(destDir, name, myLogger), myLogger);
                    } finally {
                        entryStream.close();
                    }
                }
            }

        } catch (ZipException e) {
            throw new ConversionError("Unzip: " + e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } catch (IOException e) {
            throw new ConversionError("Unzip: " + e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Canonicalizes both the base and the joined path, which collapses '..' and follows symbolic
     * links, and requires the result to lie under the base by whole path elements: base '/t'
     * accepts '/t/a/b' but rejects '/t2/x' and '/x'.
     */
    private static File zipEntryTarget(String destDir, String name, ILogging myLogger)
            throws ConversionError, IOException {
        File base = new File(destDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new ConversionError("Unzip: the entry '" + name + "' lies outside of the target directory",
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        }
        return target;
    }

    /**
     * Copies the stream into the file, overwriting it; the caller closes inStream.
     */
    private static void saveStream(InputStream inStream, File file,
                                   ILogging myLogger)
            throws ConversionError {
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream (file);
            byte[] buffer = new byte[4096];
            for (int offset; (offset = inStream.read(buffer)) > 0;) {
                outStream.write(buffer, 0, offset);
            }
        } catch (FileNotFoundException e) {
            throw new ConversionError("Unzip: " + e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } catch (IOException e) {
            throw new ConversionError("Unzip: " + e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes the folder's contents, not the folder itself, into a new archive at destFile,
     * replacing any existing file; entry names are relative and use '/'.
     */
    private static void zip(File srcFolder, String destFile, ILogging myLogger)
            throws ConversionError {
        ZipOutputStream zipStream = null;
        try {
            zipStream =
                    new ZipOutputStream(new FileOutputStream(new File(
                                            destFile)));
            addToZip(zipStream, srcFolder, srcFolder, myLogger);
        } catch (FileNotFoundException e) {
            throw new ConversionError("Zip: " + e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Recurses into subfolders before adding the files of the current folder and writes no
     * directory entries, so empty folders are dropped; each file keeps its modification time. An
     * I/O error does not stop this folder's loop: the first one is logged as FAIL and thrown after
     * the folder's remaining files were attempted, while an error from a subfolder propagates at
     * once.
     */
    private static void addToZip(ZipOutputStream zipStream, File srcFolder,
                                 File currentFolder, ILogging myLogger)
        throws ConversionError {

    	File[] list = currentFolder.listFiles();
        if (list == null) {
            return;
        }
        ConversionError firstError = null;
        String prefix = srcFolder.getAbsolutePath();
        if (!prefix.endsWith(File.separator)) {
            prefix = prefix + File.separator;
        }
        String currentPrefix = currentFolder.getAbsolutePath();
        if (!currentPrefix.endsWith(File.separator)) {
            currentPrefix = currentPrefix + File.separator;
        }
        // Entry prefix is the path below srcFolder: for srcFolder '/t' and current folder '/t/a/b'
        // it is 'a/b/', and '' at the top.
        String entryPrefix = currentPrefix.substring(prefix.length()).replace('\\', '/');

        for (File file : list) {
            if (file.isDirectory()) {
                addToZip(zipStream, srcFolder, file,
                    myLogger);
            }
        }
        for (File file : list) {
            if (!file.isDirectory()) {
                String name = entryPrefix + file.getName();
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(file.lastModified());
                try {
                    zipStream.putNextEntry(entry);
                } catch (IOException eIo) {
                    if (firstError == null) {
                        firstError =
                            new ConversionError("Zip: " + eIo.getMessage(),
                                                ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                                myLogger);
                    }
                }
                try {
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                        for (;;) {
                            byte[] buffer = new byte[4096];
                            int offset;
                            if ((offset = inputStream.read(buffer)) <= 0) {
                                break;
                            }
                            zipStream.write(buffer, 0, offset);
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (IOException eIo) {
                    if (firstError == null) {
                        firstError =
                            new ConversionError("Zip: " + eIo.getMessage(),
                                                ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                                myLogger);
                    }
                }
                try {
                    zipStream.closeEntry();
                } catch (IOException eIo) {
                    if (firstError == null) {
                        firstError =
                            new ConversionError("Zip: " + eIo.getMessage(),
                                                ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                                myLogger);
                    }
                }
            }
        }
        if (firstError != null) {
            myLogger.writeFailError(firstError.getMessage());
            throw firstError;
        }
    }

    /**
     * OTX-side script, template and project suffixes; with isSoftingStxFile it filters the files
     * getFiles keeps for detection.
     */
    private static boolean isSoftingOtxFile(String fileNameLowCase) {
        if (fileNameLowCase.endsWith(OTXP_SUFFIX)
            || fileNameLowCase.endsWith(ISO_OTX_SUFFIX)
            || fileNameLowCase.endsWith(OTXT_SUFFIX)) {
            return (true);
        }
        return (false);
    }

    private static boolean isSoftingStxFile(String fileNameLowCase) {
        if (fileNameLowCase.endsWith(STXP_SUFFIX)
            || fileNameLowCase.endsWith(SOFTING_STX_SUFFIX)
            || fileNameLowCase.endsWith(STXT_SUFFIX)) {
            return (true);
        }
        return (false);
    }

    /**
     * Depth-first listing. With onlySotxOtx only matching files are kept and directories are
     * walked but not listed; without it every file and directory is listed, each directory before
     * its contents. A directory that cannot be listed contributes nothing.
     */
    private static List<File> getFiles(File folder, boolean onlySotxOtx) {
        List<File> ret = new ArrayList<File>();
        getFiles(folder, ret, onlySotxOtx);
        return (ret);
    }

    private static void getFiles(File rootFile, List<File> queue, boolean onlySotxOtx) {
    	File[] fileList = rootFile.listFiles();
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            if (file.isFile()) {
                String fileNameLowCase = file.getName().toLowerCase();
                if (!onlySotxOtx
                    || isSoftingOtxFile(fileNameLowCase)
                    || isSoftingStxFile(fileNameLowCase)) {
                    queue.add(file);
                    continue;
                }
            }
            if (file.isDirectory()) {
                if (!onlySotxOtx) {
                    queue.add(file);
                }
                getFiles(file, queue, onlySotxOtx);
            }
        }
    }

    /**
     * Lazily created and shared by all conversions in this class loader: one plain namespace-aware
     * parser and one validating parser per dialect, the validating ones getting a new error
     * handler on every request.
     */
    private static DocumentBuilder m_docBuilder = null;
    private static DocumentBuilder m_docBuilder_OldOtx = null;
    private static DocumentBuilder m_docBuilder_IsoOtx = null;
    private static DocumentBuilder m_docBuilder_Stx = null;

    /**
     * Non-validating, namespace-aware builder that drops comments; it parses the documents the
     * transformers read and creates the new target documents.
     */
    public static DocumentBuilder getDocumentBuilder()
            throws ParserConfigurationException {
        if (m_docBuilder == null) {
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);          //support for namespaces
            dbf.setExpandEntityReferences(false);       //I don't need refs
            dbf.setIgnoringComments(true);        //ignore comments
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            m_docBuilder = dbf.newDocumentBuilder();

        }
        return (m_docBuilder);
    }

    /**
     * Built on first use from the old-OTX schema list, served from classpath resources because no
     * base path is given.
     */
    public static DocumentBuilder getValidatingDocumentBuilder_OldOtx(
    		MyErrorHandler errorHandler, ILogging myLogger) {
        if (m_docBuilder_OldOtx == null) {
            m_docBuilder_OldOtx = getValidatingDocumentBuilder(
                getSchema100softing(), null);
        }
        m_docBuilder_OldOtx.setErrorHandler(errorHandler);
        return (m_docBuilder_OldOtx);
    }

    public static DocumentBuilder getValidatingDocumentBuilder_IsoOtx(
    		MyErrorHandler errorHandler, ILogging myLogger) {
        if (m_docBuilder_IsoOtx == null) {
            m_docBuilder_IsoOtx = getValidatingDocumentBuilder(
                getSchema100iso(), null);
        }
        m_docBuilder_IsoOtx.setErrorHandler(errorHandler);
        return (m_docBuilder_IsoOtx);
    }

    /**
     * Unlike the other two, STX schemas are read from a Schema folder on disk found by
     * getStxSchemaRootPath, which throws when none exists; that search runs only when the builder
     * is first created.
     */
    public static DocumentBuilder getValidatingDocumentBuilder_Stx(
    		MyErrorHandler errorHandler, ILogging myLogger)
            throws ConversionError {
        if (m_docBuilder_Stx == null) {
            m_docBuilder_Stx = getValidatingDocumentBuilder(
                getSchema300softing(),
                getStxSchemaRootPath(myLogger));
        }

        m_docBuilder_Stx.setErrorHandler(errorHandler);
        return (m_docBuilder_Stx);
    }

    /**
     * Configures W3C XML Schema validation with the given schema locations as sources and installs
     * a resolver that serves those same schemas by file name. A parser that rejects the schema
     * attributes with IllegalArgumentException yields null, and a configuration error is printed
     * and also gives null.
     */
    public static DocumentBuilder getValidatingDocumentBuilder(
                                                String[] schemas, String basePath) {
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;

        dbf.setNamespaceAware(true);          //support for namespaces
        dbf.setValidating(true);              //validate the document
        dbf.setExpandEntityReferences(false);       //I don't need refs
        dbf.setIgnoringComments(true);        //ignore comments

        final String JAXP_SCHEMA_LANGUAGE =
            "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
        final String W3C_XML_SCHEMA =
            "http://www.w3.org/2001/XMLSchema";
        final String JAXP_SCHEMA_SOURCE =
            "http://java.sun.com/xml/jaxp/properties/schemaSource";

        try {
            dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
            dbf.setAttribute(JAXP_SCHEMA_SOURCE, schemas);
            // do not resolve external entities of the validated document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            builder = dbf.newDocumentBuilder();
            builder.setEntityResolver(
               new MyEntityResolver(schemas, basePath));
        } catch (IllegalArgumentException x) {
            assert (false);
            return (null);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return (builder);
    }

    /**
     * Maps each schema's file name to its configured relative path, so any file: system id whose
     * last name part matches is served from the classpath when rootPath is null, or from rootPath
     * on disk otherwise. Other ids go back to the parser; when two schemas share a file name the
     * later one in the list wins.
     */
    private static class MyEntityResolver implements EntityResolver {
        private HashMap<String, String>  m_map_file_to_path;
        private String m_rootPath;

        public MyEntityResolver(String[] schemaPathes, String rootPath) {
            m_map_file_to_path = new HashMap<>();
            for (String fileName : schemaPathes) {
                File file = new File(fileName);
                String fileOnly = file.getName();
                m_map_file_to_path.put(fileOnly, fileName);
            }
            m_rootPath = rootPath;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException {
            if (!systemId.startsWith("file:")) {
                return (null);
            }

            String fileName;
            try {
                // Only the last path element counts, so 'file:/any/dir/otx.xsd' becomes 'otx.xsd'.
                fileName = new File(new URI(systemId)).getName();
            } catch (URISyntaxException e) {
                return (null);
            }
            String path = m_map_file_to_path.get(fileName);
            if (path == null) {
                return (null);       //let the parser do the job itself
            }

            InputStream is;
            if (m_rootPath == null) {
                // A relative name passed to Class.getResource resolves against this class's
                // package, so the schemas are looked up below the converter package on the
                // classpath.
                URL url = this.getClass().getResource(path);
                assert (url != null);
                URLConnection con = url.openConnection();
                is = con.getInputStream();
            } else {
                File schemaFile = new File(m_rootPath, path);

                is = new FileInputStream(schemaFile);
            }

            // The schema stream is always decoded as UTF-8.
            InputSource ret = new InputSource(new InputStreamReader(is, "UTF-8"));
            ret.setEncoding("UTF-8");
            return ret;
        }

    }

    /**
     * Collects parser reports for one parse: warnings are logged unless they are schema_reference
     * warnings about otxInformationMetaData.xsd, errors are logged as errors or, with
     * onlyWarnings, as warnings, and the first error text is kept for getFirstError. It never
     * rethrows, and fatal errors take the same path as errors.
     */
    private static class MyErrorHandler implements ErrorHandler {
        private ILogging m_logger;
        private String m_firstError;
        private boolean m_onlyWarnings;
    
        public MyErrorHandler(ILogging logger, boolean onlyWarnings)
        {
            m_logger = logger;
            m_firstError = null;
            m_onlyWarnings = onlyWarnings;
        }
    
        public void warning(SAXParseException e) throws SAXException
        {
        	storeWarning(e);
        }
        public void error(SAXParseException e) throws SAXException
        {
            // With onlyWarnings, errors and fatal errors are logged as warnings, and the first one
            // is still kept for getFirstError.
            if (m_onlyWarnings) {
            	storeWarning(e);
            	if (m_firstError == null) {
            		m_firstError = e.getMessage();
            	}
            }
            else {
            	storeError(e);
            }
        }
        public void fatalError(SAXParseException e) throws SAXException
        {
            error(e);
        }
        private void storeError(SAXParseException e)
        {
    		int line = e.getLineNumber();
    		int column = e.getColumnNumber();
    		String sourceId = e.getSystemId();
    		if (sourceId == null) {
    			sourceId = e.getPublicId();
    		}
    		String issuer;
    		if (sourceId == null) {
    			issuer = "";
    		}
    		else {
    			issuer = sourceId + " ";
    		}
    		String allErrorHints = (issuer + "(" + line + "/" + column + ") " + e.getMessage());

    		m_logger.writeError(allErrorHints);
    		if (m_firstError == null) {
    			m_firstError = allErrorHints;
    		}
        }
        private void storeWarning(SAXParseException e)
        {
    		String message = e.getMessage(); 
    		
    		String allLower = message.toLowerCase();
    		// Both tests run on the lower-cased message, so this warning is dropped whatever case
    		// the parser uses.
    		if (allLower.contains("otxinformationmetadata.xsd")
        		&& allLower.contains("schema_reference")) {
    			return;
        	}
    		
    		m_logger.writeWarning(message);
        }
        
        public String getFirstError()
        {
            return (m_firstError);
        }
    }

    /**
     * Schema lists are relative resource names; the same strings serve as JAXP schema sources and,
     * through their file names, as keys for the entity resolver. Each call returns a new array;
     * this one is used for the old-OTX dialect.
     */
    public static String[] getSchema100softing() {
        return (new String[] {
                    "Schema/w3c/xml.xsd",
                    "Schema/w3c/xmlmime.xsd",
                    "Schema/Core/otx.xsd",
                    "Schema/Auxiliaries/otxAppInfo.xsd",
                    "Schema/Auxiliaries/otxDiagMetaData.xsd",
                    "Schema/StandardInterface/otxIFD_Quantities.xsd",
                    "Schema/StandardInterface/otxIFD_DateTime.xsd",
                    "Schema/StandardInterface/otxIFD_Event.xsd",
                    "Schema/StandardInterface/otxIFD_DiagCom.xsd",
                    "Schema/StandardInterface/otxIFD_DiagDataBrowsing.xsd",
                    "Schema/StandardInterface/otxIFD_Flash.xsd",
                    "Schema/StandardInterface/otxIFD_HMI.xsd",
                    "Schema/StandardInterface/otxIFD_I18n.xsd",
                    "Schema/StandardInterface/otxIFD_Job.xsd",
                    "Schema/StandardInterface/otxIFD_Logging.xsd",
                    "Schema/StandardInterface/otxIFD_Math.xsd",
                    "Schema/StandardInterface/otxIFD_Measure.xsd",
                    "Schema/StandardInterface/otxIFD_StringUtil.xsd",
                    "Schema/StandardInterface/otxIFD_SQL.xsd",
                    "Schema/softing/Assert.xsd",
                    "Schema/softing/dom.xsd",
                    "Schema/softing/ExternCall.xsd",
                    "Schema/softing/File.xsd",
                    "Schema/softing/GenericIO.xsd",
                    "Schema/softing/SoftingCore.xsd",
                    "Schema/softing/SoftingDiagnostics.xsd"
                });
    }

    /**
     * Schema list for the ISO dialect; it repeats most names of the old-OTX list and adds further
     * interface schemas.
     */
    public static String[] getSchema100iso() {
        return (new String[] {
                    "Schema/w3c/xml.xsd",
                    "Schema/w3c/xmlmime.xsd",
                    "Schema/Core/otx.xsd",
                    "Schema/Auxiliaries/otxAppInfo.xsd",
                    "Schema/Auxiliaries/otxDiagMetaData.xsd",
                    "Schema/StandardInterface/otxIFD_Assertion.xsd",
                    "Schema/StandardInterface/otxIFD_Quantities.xsd",
                    "Schema/StandardInterface/otxIFD_DateTime.xsd",
                    "Schema/StandardInterface/otxIFD_Event.xsd",
                    "Schema/StandardInterface/otxIFD_EventPlus.xsd",
                    "Schema/StandardInterface/otxIFD_DiagCom.xsd",
                    "Schema/StandardInterface/otxIFD_DiagComPlus.xsd",
                    "Schema/StandardInterface/otxIFD_DiagDataBrowsing.xsd",
                    "Schema/StandardInterface/otxIFD_DiagDataBrowsingPlus.xsd",
                    "Schema/StandardInterface/otxIFD_Flash.xsd",
                    "Schema/StandardInterface/otxIFD_FlashPlus.xsd",
                    "Schema/StandardInterface/otxIFD_HMI.xsd",
                    "Schema/StandardInterface/otxIFD_I18n.xsd",
                    "Schema/StandardInterface/otxIFD_Job.xsd",
                    "Schema/StandardInterface/otxIFD_JSON.xsd",
                    "Schema/StandardInterface/otxIFD_Logging.xsd",
                    "Schema/StandardInterface/otxIFD_Math.xsd",
                    "Schema/StandardInterface/otxIFD_Measure.xsd",
                    "Schema/StandardInterface/otxIFD_StringUtil.xsd",
                    "Schema/StandardInterface/otxIFD_DataType.xsd",
                    "Schema/StandardInterface/otxIFD_File.xsd",
                    "Schema/StandardInterface/otxIFD_Util.xsd",
                    "Schema/StandardInterface/otxIFD_Xml.xsd",
                    "Schema/StandardInterface/otxIFD_Persistence.xsd",
                    "Schema/StandardInterface/otxIFD_DiagConfiguration.xsd",
                    "Schema/StandardInterface/otxIFD_SQL.xsd",
                    "Schema/StandardInterface/otxIFD_ZipHandling.xsd",
                });
    }

    /**
     * Schema list for the STX dialect; these paths are resolved against the folder from
     * getStxSchemaRootPath.
     */
    public static String[] getSchema300softing() {
        return (new String[] {
                    "Schema/w3c/xml.xsd",
                    "Schema/w3c/xmlmime.xsd",
                    "Schema/softing/sotx.xsd",
                    "Schema/Auxiliaries/otxAppInfo.xsd",
                    "Schema/Auxiliaries/otxDiagMetaData.xsd",
                    "Schema/softing/sotxIFD_StringUtil.xsd",
                    "Schema/softing/sotxIFD_DateTime.xsd",
                    "Schema/softing/sotxIFD_Quantities.xsd",
                    "Schema/softing/sotxIFD_DiagCom.xsd",
                    "Schema/softing/sotxIFD_DiagDataBrowsing.xsd",
                    "Schema/softing/sotxIFD_Event.xsd",
                    "Schema/softing/sotxIFD_ExternCall.xsd",
                    "Schema/softing/sotxIFD_File.xsd",
                    "Schema/softing/sotxIFD_Flash.xsd",
                    "Schema/softing/sotxIFD_GenericIO.xsd",
                    "Schema/softing/sotxIFD_HMI.xsd",
                    "Schema/softing/sotxIFD_I18n.xsd",
                    "Schema/softing/sotxIFD_Job.xsd",
                    "Schema/softing/sotxIFD_JSON.xsd",
                    "Schema/softing/sotxIFD_Logging.xsd",
                    "Schema/softing/sotxIFD_Math.xsd",
                    "Schema/softing/sotxIFD_Xml.xsd",
                    "Schema/softing/sotxIFD_Persistence.xsd",
                    "Schema/softing/sotxIFD_DiagConfiguration.xsd",
                    "Schema/softing/sotxIFD_SQL.xsd",
                    "Schema/softing/sotxIFD_ZipHandling.xsd",
                });
    }

    /// <summary>
    /// Gets the base path of this  program
    /// </summary>
    public static String getOwnPath() {
        // Without an explicit path, locates the Schema/Core/otx.xsd resource relative to this
        // class. From a jar URL, recognized by '!', the jar's directory is returned; from a plain
        // file URL, five getParentFile steps up from otx.xsd, so
        // '/b/classes/converter/Schema/Core/otx.xsd' gives '/b'. Any URL or I/O problem yields
        // null.
        if (m_ownPath != null) {
            return (m_ownPath);
        }
        //at least we know where Otx.xsd is:
        URL schemaUrl = FileConverter.class.getResource("Schema/Core/otx.xsd");
        String loc = schemaUrl.toString();
        int index = loc.indexOf('!');
        String ret = null;
        if (index < 0) {
            File file;
            try {
                file = new File(schemaUrl.toURI());
                file = file.getParentFile().getParentFile().getParentFile();
                file = file.getParentFile().getParentFile();
                ret = file.getCanonicalPath();
            } catch (URISyntaxException e) {
                return (null);
            } catch (IOException e) {
                return (null);
            }
        } else {
            // 'jar:file:/d/conv.jar!/converter/...' is cut at '!' and stripped of 'jar:' to
            // 'file:/d/conv.jar', whose directory '/d' is returned.
            String filePart = loc.substring(0, index);
            //filePart is the URL of the jar file, we need its directory
            if (filePart.startsWith("jar:")) {
                filePart = filePart.substring("jar:".length());
            }
            try {
                URL url = new URL(filePart);
                File file = new File(url.toURI());
                file = file.getParentFile();
                ret = file.getCanonicalPath();
            } catch (MalformedURLException e) {
                return (null);
            } catch (URISyntaxException e) {
                return (null);
            } catch (IOException e) {
                return (null);
            }
        }
        return (ret);
    }

    /// <summary>
    /// Gets the path of the schema
    /// </summary>
    public static String getStxSchemaRootPath(ILogging myLogger) throws ConversionError {
        // Tries four roots in order, the own path, the working directory, two levels above the own
        // path and two levels above the working directory, and returns the canonical form of the
        // first with a readable 'Schema' folder; finding none is a complete failure.
        List<File> checklist = new ArrayList<File>();
        checklist.add(new File(getOwnPath()));
        checklist.add(new File("."));
        checklist.add(new File(getOwnPath(), ".." +  File.separator + ".."));
        checklist.add(new File(".." +  File.separator + ".."));

        try {
            for (File file : checklist) {
                File schemaDir = new File(file, "Schema");
                if (schemaDir.canRead()) {
                    return (file.getCanonicalPath());
                }
            }
        } catch (IOException e) {
            throw new ConversionError("Can't get schema path (" + e.getMessage() + ")",
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      myLogger);
        }

        throw new ConversionError("Can't find schema path",
                                  ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                  myLogger);
    }

    /**
     * Cuts at the last dot in the whole string and appends newSuffix: 'lib.otxp' with '.stxp'
     * gives 'lib.stxp', and a name without a dot just gets the suffix, 'a' giving 'a.stx'. A null
     * suffix returns the name unchanged.
     */
    public static String changeSuffix(String filename, String newSuffix) {
        if (newSuffix == null) {
            return (filename);
        }
        int index = filename.lastIndexOf('.');
        if (index >= 0) {
            filename = filename.substring(0, index);
        }
        filename += newSuffix;
        return (filename);
    }
    
    /**
     * Returns the text from the last dot, dot included, or '' when there is none: 'x.y.Z.stx'
     * gives '.stx'.
     */
    public static String getSuffix(String filename)
    {
        int index = filename.lastIndexOf(".");

        String suffix = "";
        if (index >= 0) {
            suffix = filename.substring(index, filename.length());
        }
        
        return suffix;
    }

    /**
     * Serializes the DOM to dest as indented UTF-8, overwriting any existing file; transformer
     * problems become complete failures.
     */
    private static File save(File file, String dest, Document doc,
                             ILogging logger)
            throws ConversionError {
        assert (dest != null);
        File destFile = new File(dest);
        try {
            Transformer transformer =
                TransformerFactory.newInstance()
                   .newTransformer();
            transformer
                .setOutputProperty(OutputKeys.ENCODING,
                                   "UTF-8");
            transformer
                .setOutputProperty(OutputKeys.INDENT,
                                   "yes");
            transformer
                .setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                                   "2");
            StreamResult result =
                new StreamResult(destFile);
            DOMSource source =
                new DOMSource(doc);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      logger);
        } catch (TransformerFactoryConfigurationError e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      logger);
        } catch (TransformerException e) {
            throw new ConversionError(e.getMessage(),
                                      ConversionError.Status.CONVERSION_FAILED_COMPLETELY,
                                      logger);
        }

        return destFile;
    }

    private static void deleteDirectory(String path, ILogging logger) {
    	File directory = new File(path);
        // A path that is not a directory is ignored. Every directory that cannot be removed,
        // nested ones included, is reported; a file that cannot be deleted is not.
        if (directory.isDirectory()) {
        	// Contents go first because File.delete removes only empty directories.
        	for (File file : directory.listFiles()) {
        		if (file.isDirectory()) {
        			deleteDirectory(file.getAbsolutePath(), logger);
        		} else if (file.isFile()) {
        			file.delete();
        		}
        	}
        	directory.delete();
            if (directory.exists()) {
                logger.writeWarning("Could not delete directory '" + path + "'");
            }
        }
    }

}
