/*
 * Holds the English text of log and error messages as public static String fields. Most are format
 * templates whose %s slots String.format fills at the call site, in the order they appear. The
 * fields are not final, so code can replace a message at runtime. A template used with fewer
 * arguments than slots makes String.format throw MissingFormatArgumentException.
 */
package Contacts;

public class Lang
{
    /**
     * Messages without %s slots, like this one, can be logged as they stand without formatting.
     */
    public static String Log_CanelExcProcCanc = "Process cancelled";
    public static String Log_GoogleContAddRemEmptySkipped = "Empty contact skipped: %s";
    public static String Log_GoogleContAddRemSkippedByCat = "Contact is skipped by category: %s (%s)";
    public static String Log_GooglContAddRemNotRemByCat = "Contact is not removed by category: %s (%s)";
    /**
     * Three slots: one value in parentheses, then two values joined by a slash.
     */
    public static String Log_BaseContSyncManEmptySkip = "Empty contact skipped (%s): %s/%s";
    public static String Log_BaseContSyncManSkipByCat = "Contact is skipped by category: %s (%s)";
    public static String Log_BaseContSyncManUndefDocType = "Undefined DocType property of the document: %s.";
    public static String Log_ContBatchProcUnidNotDefined = "UNID is not defined %s";
    /**
     * Two slots: the contact first, then its URI.
     */
    public static String Log_ContBatchProcCantRetrOne = "Can't retrieve one contact: %s, Uri: %s";
    public static String Log_ContBatchProcErrorWhileBatchRun = "Error while contacts batch run: %s";
    /**
     * This label and the next have no slots and end in a colon, ready for text to follow.
     */
    public static String Log_ContBatchProcInterrReason = "Interrupt reason:";
    public static String Log_ContBatchProcStatReason = "Status reason:";
    /**
     * One slot, for the processed contact.
     */
    public static String Log_ContBatchProcNoIdNorBatchId = "Processed contact doesn't have neither ID nor BatchID %s";
    public static String Log_ContBatchProcNoId = "Processed contact doesn't have ID. BatchId: %s %s";
    public static String Log_ContBatchProcNoBatchId = "Processed contact doesn't have BatchId. ID: %s %s";
    public static String Log_ContBatchProcNoBatch = "Contact's batch is absent. Id: %s, BatchId: %s";
    public static String Log_ContBatchProcStatusIsNull = "Contact's batch status is null: %s %s";
    public static String Log_ContBatchProcUnxpCode = "Unexpected contact's batch status code: %s %s";
    public static String Log_ContBatchProcCantRepr = "Can't reprocess contact because it's not found in the store. BatchId: %s";
    public static String Log_ContBatchProcCantFindSelfuri = "Can't find self URI for event: %s";
    /**
     * Three slots: one in parentheses, then two separated by a space.
     */
    public static String Log_ContBatchProcCantRetrOneCont = "Can't retrieve one contact (%s): %s %s";
    public static String Log_ContBatchProcCantRetrCont = "Can't retrieve the contact: %s";
    public static String Log_ContBatchProcLotusContNotReqrId = "IBM Notes contacts being retrieved do not require Google ID: %s";
    public static String Log_ContBatchProcUnexpOperType = "Unexpected operation type: %s";
    /**
     * Two slots, the attempt number and then the error text; same wording as
     * Log_GroupsEngCantConnectGoogle.
     */
    public static String Log_ContEngCantConnGoogle = "Can't connect to Google (attempt: %s): %s";
    public static String Log_ContEngCantRetrUnpCont = "Can't retrieve unprocessed contacts: %s";
    /**
     * The removing and removed messages each take a single count.
     */
    public static String Log_ContEngInitRemGoogleCont = "Initial contacts sync: removing %s Google contacts...";
    public static String Log_ContEngInitRemovedGoogleCont = "Initial contacts sync: removed %s Google contacts...";
    public static String Log_ContEngInitRemLotusCont = "Initial contacts sync: removing %s IBM Notes contacts...";
    public static String Log_ContEngInitRemovedLotusCont = "Initial contacts sync: removed %s IBM Notes contacts...";
    public static String Log_ContEngLnDb = "Contacts database server %s, path: %s";
    public static String Log_ContEngUnexpFirstSyncMode = "Unexpected first sync mode: %s";
    /**
     * Two slots: the error text, then debug detail after Debug:.
     */
    public static String Log_ContEngErrInFindLotusUnprContacts = "Error while FindLotusUnprContacts: %s. Debug: %s";
    public static String Log_ContEngLotusDocCntBefore = "Documents in contacts view before sync: %s";
    public static String Log_ContEngStarted = "Synchronizing contacts...";
    public static String Log_ContEngWrongDbView = "Wrong contacts database: it doesn't contain view 'People'";
    public static String Log_ContSyncrUnexpSyncType = "Unexpected sync type: %s";
    public static String Log_LHelperCannotDelete = "You are not authorized to delete documents in IBM Notes database.";
    public static String Log_LHelperCannotCreate = "You are not authorized to create documents in IBM Notes database.";
    public static String Log_LHelperInsuffAccess = "You have insufficient access level to IBM Notes database.";
    public static String Log_LHelperCantConvUnToAbbr = "Can't convert username \"%s\" to abbreviated name: %s";
    /**
     * Four slots: the first two are joined by !! and the last two follow Error: in the
     * parentheses, with nothing between them; Log_LHelperCantOpenLnDb3 has the same text.
     */
    public static String Log_LHelperCantOpenLnDb = "Can't open IBM Notes database %s!!%s (Error: %s%s)";
    public static String Log_LHelperContCantOpenContDb = "Can't open contacts database";
    public static String Log_LHelperContUnexpDbType = "Unexpected local database type: %s";
    public static String Log_LHelperContViewPeopleNull = "View People is absent in Contacts database";
    /**
     * Two slots: one in parentheses, then the error text.
     */
    public static String Log_LHelperCantOpenLnDb2 = "Can't open IBM Notes database (%s): %s";
    public static String Log_LHelperCantOpenPrivateAB = "Can't open private Address Book: %s";
    public static String Log_LHelperCantOpenLnDb3 = "Can't open IBM Notes database %s!!%s (Error: %s%s)";
    /**
     * Trial paragraph that InsertTrialText wraps in the trial markers and CleanTrialText removes
     * again; it has no slots and is inserted as it stands.
     */
    public static String Log_GHelperTrialText = "This entry is synchronized by the trial version of ContactBridge. Please visit www.contactbridge.example to order the product online, or get a quote for commercial purpose use, such as migration. This paragraph will be removed after you activate the product and perform Sync All.";
    public static String Log_LHelperErrSaveRtf = "Error while saving to RTF field: %s";
    /**
     * SetExtendedProperty fills it with the property name and a stack trace of the current thread.
     */
    public static String Log_GHelperTryAddNullVal = "Trying to add a null value: %s Stack: %s";
    public static String Log_GoogleContDatesCantParse = "Can't parse Google Birthday (%s): %s";
    public static String Log_GroupsEngCantConnectGoogle = "Can't connect to Google (attempt: %s): %s";
    public static String Log_LotusContDatesCantAddExtra = "Can't add extra dates: %s";
    /**
     * Two slots with a line break between them.
     */
    public static String Log_LotusContEmailsErrIn = "Error in LotusContactEmails: %s \n Debug: %s";
    public static String Log_LotusContCantUpdate = "Can't update contact (%s): %s";
    public static String Log_LotusContAddRemAdded = "Added to IBM Notes: %s";
    public static String Log_LotusContAddRemFromLotus = "Removed from IBM Notes: %s";
    /**
     * No slots; a fixed text.
     */
    public static String Log_LotGrEngCreatedByAs = "Created by ContactBridge";
    public static String Log_AslCantSyncConts = "Can't synchronize contacts: %s";
    public static String Log_ContEngContacts = "Contacts. %s...";
    public static String Log_GHelperCantFindFileName = "todo!";
    public static String Log_GHelperCantBackupGCont = "todo!";
    /**
     * Two slots: the contact in parentheses, then the error text.
     */
    public static String Err_CantRemoveContact = "Can't remove contact (%s): %s";
    /**
     * Three slots: the contact, the error text, then the replica ID.
     */
    public static String Err_CantSaveContact = "Can't save contact (%s): %s. ReplicaID: %s";
}
