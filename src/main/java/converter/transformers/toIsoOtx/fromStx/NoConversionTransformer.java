/*
 * Marks source elements whose types have no counterpart in the target as unconvertible: it logs an
 * error for each and then hands the element on unchanged in kind. The constructor registers this
 * transformer for every type in its lists. isFittingTransformer then declines three of those
 * types, but only when a condition holds. processElementChild writes an error whose wording
 * matches the case that applied, switches off post-validation on the shared conversion data, and
 * passes the element to the namespace transformer held there.
 */
package converter.transformers.toIsoOtx.fromStx;

import converter.ILogging;
import converter.dataStorage.GenericTermCalculator;
import converter.transformers.AbstractConversionData;
import converter.transformers.BaseTransformer;

import org.w3c.dom.Element;

public class NoConversionTransformer extends BaseTransformer {
  /**
   * These constants are used both when registering and in the special-case checks, so the names in
   * the two places cannot drift apart.
   */
  private static final String SETXMLELEMENTATTRIBUTES = "SetXmlElementAttributes";
  private static final String GETJOBPROGRESS = "GetJobProgress";
  private static final String GETJOBINFO = "GetJobInfo";
  private static final String ENCODINGLITERAL = "EncodingLiteral";

  public NoConversionTransformer(AbstractConversionData convData) {
    super(convData);

    // The arrays only group the type names for readability; each group is registered in the same
    // way below. The trailing commas in these initializers add no empty entry.
    final String[] systemFunctions = new String[] { "CalculatedProcedureCall", "GetCurrentPackage",
        "GetCurrentScriptDirectory", "GetCurrentScriptName", "GetDTSProjectName", "GetDTSTracePath",
        "GetLastEditTime", "GetLibraryVersion", "GetOTXVersion", "GetPackageRoot", "GetProjectName",
        "GetProjectVersion", "GetRuntimePath", "GetRuntimeVersion", "GetScriptVersion", "GetUsername", "GetOSName",
        "GetOTXRTTracePath", "Encrypt", "Decrypt", "GetHomeDirectory", "GetDownloadDirectory", "GetDocumentDirectory",
        "GetPictureDirectory", "GetAppDataDirectory", "SortedMap", "OrderedMap", };

    final String[] busTypes = new String[] { "ConnectInterface", "DisconnectInterface", "GetBusMonitorFrames",
        "StartBusMonitor", "StartBusTrace", "StartBusTraceWithInterfaceResource", "StartSymbolicTrace",
        "StopBusMonitor", "StopBusTrace", "StopSymbolicTrace", "LinkDatabaseFile", "UnlinkDatabaseFile",
        "GetComChannelByNameAndInterfaceResource", "GetComChannelName", "GetDataBaseVersion",
        "GetInterfaceConnectionStatus", "GetInterfaceFromInterfaceResource", "GetInterfaceResources", "GetInterfaces",
        "GetPhysicalVehicleLink", "GetResultError", "GetVCISerialNumber", "GetBusIdentifierFromResponse",
        "CalculateResponseFromPDU", "StartComBehavior", "StartComBehaviorLiteral", "StartComBehaviorValue",
        "StartComBehaviorVariable", "InterfaceResource", "InterfaceResourceValue", "InterfaceResourceVariable", "Bus",
        "BusVariable", "BusValue", "BusException", };

    final String[] expectedIdentTypes = new String[] { "GetExpectedIdents", "GetNumberOfExpectedIdents",
        "GetExpectedIdentFromEcu", "GetAddressOffset", };

    final String[] diagnosticTypes = new String[] { "GetIntervalOfTextTableElement", "GetByteLength",
        "GetBytePosition", "GetDbComParameterValueAsInteger", "GetDecimalPlaces", "GetDescription", "GetDTCTextFromCode",
        "GetLongName", "GetMaximumLimitOfParameter", "GetMinimumLimitOfParameter", "GetTextId", "GetUnit", "IsJob",
        "DTCTextType", "DTCTextTypeLiteral", "DTCTextTypeValue", "DTCTextTypeVariable", };

    final String[] projectTypes = new String[] { "SelectDynamicProject", "GetActiveProjectDbFiles", };

    final String[] sdgTypes = new String[] { "IsSDG", "GetSDGsFromComChannel", "GetSDGsFromService", "GetSDGFromData",
        "GetSDGShortName", "GetSDGSemantic", "IsSDGData", "GetSDGDatas", "GetSDGDataContent", "GetSDGDataSemantic",
        "SDG", "SDGValue", "SDGVariable", "SDGData", "SDGDataValue", "SDGDataVariable", };

    final String[] darkModeTypes = new String[] { "IsDarkModeEnabled", };

    final String[] fileTypes = new String[] { "CreateDirectory", "SetFileAttributeWriteProtected", "SetFilePointer",
        "GetFilePointer", "GetFileName", "GetFileAttributeWriteProtected", "Read", };

    final String[] channelTypes = new String[] { "CloseChannel", "DestroyChannel", "OpenChannel", "ReceiveData",
        "SendData", "SetChannelParameter", "GetChannel", "IsChannelOpen", "Channel", "ChannelVariable", "ChannelValue",
        "ChannelException", };

    final String[] xmlTypes = new String[] { "SetXmlChildTextnode", "SetXmlDocumentEncoding", "CreateXmlTextnode",
        "GetXmlChildNodes", "GetXmlDocumentEncoding", "GetXmlElementAttribute", "GetXmlNodeParent", "ToXmlElement",
        "ToXmlTextnode", "XmlFromString", "XmlNodeHasParent", "XmlNodeIsElement", "XmlNodeIsTextnode",
        SETXMLELEMENTATTRIBUTES, "XmlTextnode", "XmlTextnodeVariable", "XmlTextnodeValue", };

    final String[] sqlTypes = new String[] { "GetSQLColumnNames", "GetSQLColumnTypes", };

    final String[] jobTypes = new String[] { GETJOBPROGRESS, GETJOBINFO, };

    final String[] displayTypes = new String[] { "GetBaseValue", "GetDisplayPrecision", "GetDisplayRadix", };

    final String[] clipboardTypes = new String[] { "CopyStringToClipboard", "GetStringFromClipboard", "FileDialog",
        "FolderDialog", };

    final String[] zipTypes = new String[] { "ZipMemory", "UnZipMemory", };

    // Every array is registered with this same transformer, so splitting names across groups has
    // no effect on matching.
    convData.addTransformerByTypes(this, systemFunctions);
    convData.addTransformerByTypes(this, busTypes);
    convData.addTransformerByTypes(this, expectedIdentTypes);
    convData.addTransformerByTypes(this, diagnosticTypes);
    convData.addTransformerByTypes(this, projectTypes);
    convData.addTransformerByTypes(this, sdgTypes);
    convData.addTransformerByTypes(this, darkModeTypes);
    // The varargs form also takes bare names, so single types are registered here without an
    // array.
    convData.addTransformerByTypes(this, "DLLCall", "EXECall", "OTXCall");
    convData.addTransformerByTypes(this, fileTypes);
    convData.addTransformerByTypes(this, channelTypes);
    convData.addTransformerByTypes(this, clipboardTypes);
    convData.addTransformerByTypes(this, "ConvertQuantity");
    convData.addTransformerByTypes(this, "RemovePersistent");
    convData.addTransformerByTypes(this, displayTypes);
    convData.addTransformerByTypes(this, xmlTypes);
    convData.addTransformerByTypes(this, sqlTypes);
    convData.addTransformerByTypes(this, jobTypes);
    convData.addTransformerByTypes(this, ENCODINGLITERAL);
    convData.addTransformerByTypes(this, zipTypes);
  }

  @Override
  public boolean isFittingTransformer(Element currElement) {
    // Returning false declines the element, even though its type was registered here. Every
    // registered type without a special condition falls through to true.
    String xsiType = getXsiType(currElement);

    // For example, SetXmlElementAttributes with a replaceSet child returns true and is reported.
    // Without that child it returns false.
    if (xsiType.equals(SETXMLELEMENTATTRIBUTES)) {
      Element replaceSet = getChildElement(currElement, null, "replaceSet");
      if (replaceSet == null) {
        return false;
      }
    } else if (xsiType.equals(GETJOBINFO) || xsiType.equals(GETJOBPROGRESS)) {
      // GetJobInfo or GetJobProgress is declined only when its diagJob child has the type
      // DiagServiceValue. If diagJob is absent, or has any other type, the element is accepted.
      Element diagJob = getChildElement(currElement, null, "diagJob");
      if (diagJob != null) {
        if (getXsiType(diagJob).equals("DiagServiceValue")) {
          return false;
        }
      }
    } else if (xsiType.equals(ENCODINGLITERAL)) {

      // EncodingLiteral is claimed only when its value attribute is exactly "BASE64". With
      // "UTF-8", for example, it returns false.
      if (!getAttribute(currElement, "value").equals("BASE64")) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void processElementChild(final Element currElement, final Element destElement) {
    final String xsiType = this.getXsiType(currElement);
    final ILogging logger = this.getConvData().getLogger();
    String kind = "command";

    // Chooses the word used in the message. For GetUsername the message reads "The otx command
    // 'GetUsername' cannot be converted.", and datatypes such as Bus read "datatype" instead.
    if (GenericTermCalculator.isAnyStxDatatype(xsiType)) {
      kind = "datatype";
    }

    // The flag lives on the shared conversion data and nothing here sets it back, so one
    // unconvertible element turns off post-validation for the rest of the run.
    this.getConvData().setPostValidate(false);

    // These branches mirror the conditions in isFittingTransformer, so the error names the reason
    // the element was claimed.
    if (xsiType.equals(SETXMLELEMENTATTRIBUTES)) {
      logger.writeError("The otx " + kind + " '" + xsiType + "' with the 'replaceSet' parameter cannot be converted.");
    } else if (xsiType.equals(GETJOBINFO) || xsiType.equals(GETJOBPROGRESS)) {
      logger.writeError("The otx " + kind + " '" + xsiType + "' cannot be converted when it's used with a FlashJob.");
    } else if (xsiType.equals(ENCODINGLITERAL)) {
      logger.writeError("The otx " + kind + " '" + xsiType + "' cannot be converted when it's value is 'BASE64'.");
    } else {
      logger.writeError("The otx " + kind + " '" + xsiType + "' cannot be converted.");
    }

    // Hand the element on to the namespace transformer.
    ((NameSpaceTransformer) this.getConvData().getNameSpaceTransformer()).processElementChild(currElement, destElement);
  }

}
