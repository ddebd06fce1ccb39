/*
 * Parses the command-line arguments, then either opens the GUI or runs a single conversion
 * directly. Flags select the GUI, a fixed conversion direction and an XML report. The first two
 * arguments that do not start with a dash become the input and output files, and any later ones
 * are ignored. The GUI starts when asked for or when no input file was given. Otherwise a
 * ConversionError is caught, and a fail banner is printed only when no report was requested.
 */
package converter;

import converter.gui.GUI;

public class Main {
    private static final String START_GUI = "-i";
    private static final String SOFTING_OTX_TO_STX = "-softing_otx_to_stx";
    private static final String ISO_OTX_TO_STX = "-iso_otx_to_stx";
    private static final String STX_TO_ISO = "-stx_to_iso";
    private static final String XMLREPORT = "-xmlreport";
    
    public static void main(String[] args) {
        String inputFile = null;
        String outputFile = null;
        boolean guiStartFlag = false;
        // Stays AUTODETECT unless a direction flag appears; if several appear, the last one wins.
        FileConverter.ConvertDirection conversionDirection = FileConverter.ConvertDirection.AUTODETECT;
        boolean generateReport = false;
        String pathToReport = null;
        
        for(int i = 0; i< args.length; i++)
        {
            // Dash arguments that match no known flag are silently ignored.
            if(args[i].startsWith("-"))
            {
                if(args[i].equals(START_GUI))
                {
                    guiStartFlag = true;
                }
                else if(args[i].equals(SOFTING_OTX_TO_STX))
                {
                    conversionDirection = FileConverter.ConvertDirection.SOFTING_OTX_TO_STX;
                }
                else if(args[i].equals(ISO_OTX_TO_STX))
                {
                    conversionDirection = FileConverter.ConvertDirection.ISO_OTX_TO_STX;
                }
                else if(args[i].equals(STX_TO_ISO))
                {
                    conversionDirection = FileConverter.ConvertDirection.STX_TO_ISO;
                }
                else if(args[i].equals(XMLREPORT))
                {
                    generateReport = true;
                    // The report path is optional: the next argument is consumed only if it exists
                    // and is not a flag, so "-xmlreport -i" leaves pathToReport null.
                    if(args.length > i+1 && !args[i+1].startsWith("-"))
                    {
                        pathToReport = args[i+1];
                        ++i;
                    }
                }
            }
            else
            {
                if(inputFile == null)
                {
                    inputFile = args[i];
                }
                else if (outputFile == null)
                {
                    outputFile = args[i];
                }
            }
        }
        
        if (guiStartFlag || inputFile == null) {
            GUI.startGUI(inputFile, outputFile, conversionDirection, generateReport, pathToReport);
        } else {
            try {
                FileConverter.convert(inputFile, outputFile, false, conversionDirection, null, generateReport, 
                        pathToReport);
            } catch (ConversionError e) {
                if(generateReport != true) {
                    System.out.println("=============FAIL===========");
                }
            }
        }
    }

}
