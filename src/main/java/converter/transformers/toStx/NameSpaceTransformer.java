/*
 * Maps terms from the OTX 1 Softing extension namespaces and the ISO Util namespace to SOTX 3.0.0
 * namespaces, choosing by the term's xsi:type name without prefix. The base class drives the
 * element conversion and asks getNewPrefixAndNS for each element's target. This override picks the
 * new namespace and resolves a prefix for it; any other source namespace is left to the base
 * decision. Two static sets hold the names that do not go to their namespace's default target.
 */
package converter.transformers.toStx;

import converter.transformers.AbstractConversionData;
import converter.transformers.BaseNameSpaceTransformer;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * OTX 1 extension terms from namespaces http://www.softing.com/OTX/softingExtensions - SoftingDiagnostics - SoftingCore
 * - File are mapped to their SOTX 3.0.0 counterparts:<br>
 * - File terms to http://www.softing.com/SOTX/3.0.0/File, except the terms in oldFileToCore which are mapped to
 * http://www.softing.com/SOTX/3.0.0 and FileDialog / FolderDialog which are mapped to HMI<br>
 * Also the following terms from the http://iso.org/OTX/1.0.0/Util namespace are mapped to StringUtil:<br>
 * StringFormat<br>
 * StringFormatException<br>
 */
public class NameSpaceTransformer extends BaseNameSpaceTransformer {
  /**
   * Source namespaces are matched exactly with equals against the element's namespace URI, so any
   * textual difference means no match here.
   */
  private static final String OTX_1_0_File = "http://www.softing.com/OTX/softingExtensions/File";
  private static final String OTX_1_0_Core = "http://www.softing.com/OTX/softingExtensions/SoftingCore";
  private static final String OTX_1_0_Diagnostics = "http://www.softing.com/OTX/softingExtensions/SoftingDiagnostics";

  /**
   * File-extension names that go to the SOTX core namespace instead of File.
   */
  private static final Set<String> oldFileToCore = new HashSet<String>();
  static {
    oldFileToCore.add("GetCurrentScriptDirectory");
    oldFileToCore.add("GetPackageRoot");
    oldFileToCore.add("GetScriptVersion");
    oldFileToCore.add("GetOTXVersion");
    oldFileToCore.add("GetRuntimeVersion");
    oldFileToCore.add("GetRuntimePath");
    oldFileToCore.add("GetUsername");
    oldFileToCore.add("GetLastEditTime");
    oldFileToCore.add("GetCurrentScriptName");
    oldFileToCore.add("GetCurrentPackage");
    oldFileToCore.add("GetDTSProjectName");
    oldFileToCore.add("GetDTSTracePath");
    oldFileToCore.add("GetProjectName");
    oldFileToCore.add("GetProjectVersion");
    oldFileToCore.add("GetLibraryVersion");
  }

  /**
   * SoftingDiagnostics names routed to DiagDataBrowsing; every other name from that namespace goes
   * to DiagCom.
   */
  private static final Set<String> softingDiagToDiagBr = new HashSet<String>();
  static {
    softingDiagToDiagBr.add("IsIntegerParameter");
    softingDiagToDiagBr.add("IsFloatParameter");
    softingDiagToDiagBr.add("IsConstantParameter");
    softingDiagToDiagBr.add("IsJob");
    softingDiagToDiagBr.add("GetMaximumLimitOfParameter");
    softingDiagToDiagBr.add("GetMinimumLimitOfParameter");
    softingDiagToDiagBr.add("GetIntervalOfTextTableElement");
    softingDiagToDiagBr.add("GetLongName");
    softingDiagToDiagBr.add("GetDescription");
    softingDiagToDiagBr.add("GetTextId");
    softingDiagToDiagBr.add("GetUnit");
    softingDiagToDiagBr.add("GetDecimalPlaces");
    softingDiagToDiagBr.add("GetBytePosition");
    softingDiagToDiagBr.add("GetByteLength");
    softingDiagToDiagBr.add("DTCTextType");
    softingDiagToDiagBr.add("DTCTextTypeLiteral");
    softingDiagToDiagBr.add("DTCTextTypeValue");
    softingDiagToDiagBr.add("DTCTextTypeVariable");
    softingDiagToDiagBr.add("GetDTCTextFromCode");
    softingDiagToDiagBr.add("GetComParametersAsList");
  }

  /** Constructor */
  public NameSpaceTransformer(AbstractConversionData aConverterData) {
    super(aConverterData);
  }

  /**
   * Adds nothing to the base behaviour but is public, so other transformers, such as the
   * ToByteField/ToString one, can call it directly on an element.
   */
  @Override
  public void processElementChild(Element input, Element output) {
    super.processElementChild(input, output);
  }

  /**
   * This extension replaces the Softing * namespaces by the new SOTX 3.0 counterparts
   */
  @Override
  protected GetNewPrefixAndNSResult getNewPrefixAndNS(Element input, Element output, String srcType,
      String sourcePrefix, String sourceNameSpace) {
    // Matching is done on srcType (the xsi:type name without prefix) against the sets and names
    // here. sourcePrefix is only passed on to the base class.
    String newNs;
    // Each matched branch only sets newNs and continues to the shared prefix resolution below;
    // only unmatched namespaces return early.
    if (sourceNameSpace.equals(OTX_1_0_File)) {
      // Example: FileDialog from the File extension is not in oldFileToCore, matches the dialog
      // test and so goes to HMI; a File name outside both lists goes to the File namespace.
      if (oldFileToCore.contains(srcType)) {
        newNs = "http://www.softing.com/SOTX/3.0.0";
      } else if (srcType.equals("FileDialog") || srcType.equals("FolderDialog")) {
        newNs = "http://www.softing.com/SOTX/3.0.0/HMI";
      } else {
        newNs = "http://www.softing.com/SOTX/3.0.0/File";
      }
    } else if (sourceNameSpace.equals(OTX_1_0_Diagnostics)) {
      if (softingDiagToDiagBr.contains(srcType)) {
        newNs = "http://www.softing.com/SOTX/3.0.0/DiagDataBrowsing";
      } else {
        newNs = "http://www.softing.com/SOTX/3.0.0/DiagCom";
      }
    } else if (sourceNameSpace.equals(OTX_1_0_Core)) {
      // Of the SoftingCore names, only the two clipboard terms move to HMI; all others go to the
      // core namespace.
      if (srcType.equals("CopyStringToClipboard") || srcType.equals("GetStringFromClipboard")) {
        newNs = "http://www.softing.com/SOTX/3.0.0/HMI";
      } else {
        newNs = "http://www.softing.com/SOTX/3.0.0";
      }
    } else if (sourceNameSpace.equals("http://iso.org/OTX/1.0.0/Util")) {
      // Util terms: only StringFormat and StringFormatException go to StringUtil, all other Util
      // names to the core namespace.
      if (srcType.equals("StringFormat") || srcType.equals("StringFormatException")) {
        newNs = "http://www.softing.com/SOTX/3.0.0/StringUtil";
      } else {
        newNs = "http://www.softing.com/SOTX/3.0.0";
      }
    } else {
      // Source namespaces not listed above keep the base mapping unchanged.
      return super.getNewPrefixAndNS(input, output, srcType, sourcePrefix, sourceNameSpace);
    }

    // Builds the result from true, the chosen namespace and the prefix that resolveNamespace gives
    // for it.
    String newPrefix = resolveNamespace(newNs);
    return new GetNewPrefixAndNSResult(true, newNs, newPrefix);
  }
}
