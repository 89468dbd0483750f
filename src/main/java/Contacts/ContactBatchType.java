/*
 * Holds, for each queued change, the Lotus unid, the Google entry, its batch operation, and the
 * Lotus full name, replica id and groups needed to resend the change or write its index record.
 */
package Contacts;

import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.contacts.ContactEntry;

import java.util.TreeMap;

class ContactBatchType{
    public ContactBatchType(String unid, ContactEntry contact,
    		BatchOperationType batchType, String lotusFullName, String replicaId,
    		TreeMap<String, String> lotusGroups) {
        Unid = unid;
        Contact = contact;
        BatchType = batchType;
        LotusFullName = lotusFullName;
        ReplicaId = replicaId;
        LotusGroups = lotusGroups;
    }
    public String Unid;
    public ContactEntry Contact;
    public BatchOperationType BatchType;
    public String LotusFullName;
    public String ReplicaId;
    public TreeMap<String, String> LotusGroups;
}
