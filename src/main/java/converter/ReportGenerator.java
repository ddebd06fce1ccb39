/*
 * Writes a conversion's collected log to an indented UTF-8 XML file. The public createReport first
 * resolves where the file goes and deletes any existing file there. It then builds a DOM document
 * whose root Conversion element holds one element per INFO block and per top-level FAIL entry,
 * with a Status attribute summarising the counts, and serialises it. Log entries are read as
 * "TYPE:message" strings from the logger's getAll list. Any failure while building or writing is
 * logged as an error rather than thrown.
 */
package converter;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportGenerator {
    
    private static final String REPORT_XML = "report.xml";
    private static final String ERROR = "ERROR";
    private static final String INFO = "INFO";
    private static final String WARNING = "WARNING";
    private static final String FAIL = "FAIL";
    private static final String STATUS = "Status";
    private static final String FILE_INFO = "FILE";
    
    /**
     * Creates an xml report from an arraylist of Strings and a path of the destination.
     * 
     * @param destinationPath a file or a folder for the report (could be relative or absolute),
     *        null for report.xml
     * @param logger ILogging object with report infos saved in it
     * @param fallbackDestinationPath a path that a relative destinationPath is resolved against
     */
    public static void createReport(String destinationPath, ILogging logger, String fallbackDestinationPath) {
        
        File folder = null;
        // A null destination means report.xml, which is relative and so is resolved against the
        // fallback path below.
        File file = new File(destinationPath != null ? destinationPath : REPORT_XML);

        // A path that does not exist yet names a folder, to be created, unless it ends in ".xml",
        // as a destination names a script file only by its suffix.
        if (file.isAbsolute() && !file.exists()) {
            if (!file.getName().toLowerCase().endsWith(".xml")) {
                // If creating the folders fails, the path itself is used as the file to write.
                if (file.mkdirs()) {
                    file = new File(file, REPORT_XML);
                }
            }
        } else if (file.isAbsolute() && file.isDirectory()) {
            // A directory destination gets report.xml inside it.
            file = new File(file, REPORT_XML);
        } else if (!file.isAbsolute()) {
            // A relative destination is resolved against the fallback: a folder is used as it is,
            // and anything else contributes its parent folder. For example, fallback /out/a.otx
            // with destination rep gives /out/rep/report.xml once /out/rep is created.
            File fallbackFolder = new File(fallbackDestinationPath);
            if (!fallbackFolder.isDirectory()) {
                folder = fallbackFolder.getAbsoluteFile().getParentFile();
            }
            
            file = new File(folder != null ? folder : fallbackFolder, file.getPath());
            if (!file.exists()) {
                if (!file.getName().toLowerCase().endsWith(".xml")) {
                    if (file.mkdirs()) {
                        file = new File(file, REPORT_XML);
                    }
                }
            } else if (file.isDirectory()) {
                file = new File(file, REPORT_XML);
            }
        }

        // An existing report file is removed before it is rewritten; a directory at that spot is
        // left alone.
        if(file.exists() && !file.isDirectory()) {
            file.delete();
        }
            
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            
            Document document = docBuilder.newDocument();
            ReportGenerator.createReport(document, logger.getAll());
            
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(file);

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(source, result);
            
        } catch (Exception e) {
            logger.writeError("Creating a report failed:\n" + e);
        }
        
    }
    
    /**
     * Creates an xml report from an arraylist of Strings and a document.
     * 
     * @param document an document
     * @param list a ArrayList<String>
     */
    private static void createReport(Document document, ArrayList<String> list) {
        Element element = document.createElement("Conversion");
        ReportGenerator.analyzeStringReport(document, list, element);
        document.appendChild(element);
    }
    
    private static void analyzeStringReport(Document document, ArrayList<String> list, Element element) {
        String[] subStrings;
        int errors = 0, warnings = 0;
        boolean fail = false;
        
        for (int j = 0; j < list.size(); j++) {
            // Every entry must contain a colon; splitting at the first colon only keeps any later
            // colons inside the message.
            subStrings = list.get(j).split(":", 2);
            String type = subStrings[0];
            String message = subStrings[1];

            // Counts the top-level entry. Entries absorbed into an INFO block are counted in the
            // inner loop instead, so each entry is counted once.
            if (type.equals(WARNING)) {
                warnings++;
            } else if (type.equals(ERROR)) {
                errors++;
            } else if(type.equals(FAIL)) {
                fail = true;
            }

            // An INFO entry opens a block: its message goes into a FILE child, and each following
            // entry becomes a child until the next INFO entry.
            if (type.startsWith(INFO)) {
                Element newElem = document.createElement(type);
                Element newFileElem = document.createElement(FILE_INFO);
                newFileElem.setTextContent(message);
                newElem.appendChild(newFileElem);
                
                // The condition reduces to j + 1 < list.size(), so the loop stops after the last
                // entry.
                while (j < list.size() && j + 1 < list.size()) {
                    j++;
                    String[] tempStrings = list.get(j).split(":", 2);
                    String messageType = tempStrings[0];
                    if (messageType.equals(INFO)) {
                        // Steps back so that the outer loop's increment lands on this INFO entry
                        // and starts a new block with it. For example, with INFO:a, ERROR:x,
                        // INFO:b, j reaches 2, drops back to 1, and the outer loop resumes at 2.
                        j--;
                        break;
                    }
                    String infoMsg = tempStrings[1];
                    
                    if (messageType.equals(WARNING)) {
                        warnings++;
                    } else if (messageType.equals(ERROR)) {
                        errors++;
                    } else if (messageType.equals(FAIL)) {
                        fail = true;
                    }
                    Element elem = document.createElement(messageType);
                    elem.setTextContent(infoMsg);
                    newElem.appendChild(elem);
                }
                element.appendChild(newElem);
            } else if (type.startsWith(FAIL)) {
                Element newElem = document.createElement(type);
                Element newErrElem = document.createElement("ERRORMESSAGE");
                newErrElem.setTextContent(message);
                newElem.appendChild(newErrElem);
                element.appendChild(newElem);
            }
        }

        // Status precedence is: any FAIL first, then no issues, then warnings only, then any
        // errors. For example, one warning plus one error gives the errors status.
        if(fail == true)
        {
            element.setAttribute(STATUS, "Conversion failed.");
        }
        else if (errors == 0 && warnings == 0) {
            element.setAttribute(STATUS, "Completed without errors and warnings");
        } else if (errors == 0 && warnings > 0) {
            element.setAttribute(STATUS, "Completed with warnings");
        } else if (errors > 0) {
            element.setAttribute(STATUS, "Completed with errors/completed partially");
        }
    }
}
