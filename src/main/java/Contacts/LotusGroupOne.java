/*
 * Wraps one Notes group document and keeps its member names in two parallel lists, one as stored
 * and one upper-cased, so membership checks ignore letter case. The constructor reads the group's
 * name, id, member list and modification time. AddMembers and RemoveMember change both lists and
 * then write the whole member list back and save the document.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

class LotusGroupOne {
  private String _unid;
  public String Name;
  public String GroupId;
  public Date LastModified;
  private Document GroupDoc;
  public ArrayList<String> Members = new ArrayList<String>();
  public ArrayList<String> MembersUpper = new ArrayList<String>();

  public LotusGroupOne(Document groupDoc) throws NotesException {
    this.GroupDoc = groupDoc;
    this._unid = groupDoc.getUniversalID();
    Name = groupDoc.getItemValueString("ListName").trim();
    GroupId = groupDoc.getItemValueString("ListNameId").trim();
    // Falls back to the creation time when the document reports no last-modified time.
    LastModified = (groupDoc.getLastModified() == null ? groupDoc.getCreated() : groupDoc.getLastModified()).toJavaDate();
    Vector<String> members = groupDoc.getItemValue("Members");
    for (String member : members) {
      String memberTmp = member.trim();
      // Blank member entries are dropped, so the two lists stay the same length.
      if (!DotNet.StringIsNullOrEmpty(memberTmp)) {
        Members.add(memberTmp);
        MembersUpper.add(memberTmp.toUpperCase());
      }
    }
  }

  public final void AddMembers(ArrayList<String> userFullNames, java.util.Date updatedTime) throws NotesException {
    boolean isAdded = false;
    for (String userFullName : userFullNames) {
      String userFullNameUpper = userFullName.toUpperCase();
      // Matches case-insensitively, so "Ann Lee" is not added again when "ANN LEE" is already a
      // member.
      if (!MembersUpper.contains(userFullNameUpper)) {
        Members.add(userFullName);
        MembersUpper.add(userFullNameUpper);
        isAdded = true;
      }
    }
    // The document is saved only when at least one name was new.
    if (isAdded) {
      GroupDoc.replaceItemValue("Members", new Vector<String>(Members));
      GroupDoc.save(true, false, true);
      // updatedTime is an in-out value: it is moved forward in place, so the caller sees the
      // latest save time.
      if (GroupDoc.getLastModified().toJavaDate().compareTo(updatedTime) > 0) {
        //update time if the group was modified later
        updatedTime.setTime(GroupDoc.getLastModified().toJavaDate().getTime());
      }
    }
  }

  public final void RemoveMember(String userFullName) throws NotesException {
    String userFullNameUpper = userFullName.toUpperCase();
    // List.remove(Object) drops only the first matching entry.
    if (MembersUpper.contains(userFullNameUpper)) {
      MembersUpper.remove(userFullNameUpper);
    }
    // members may be stored with a different letter case
    for (int i = 0; i < Members.size(); i++) {
      if (Members.get(i).toUpperCase().equals(userFullNameUpper)) {
        Members.remove(i);
        GroupDoc.replaceItemValue("Members", new Vector<String>(Members));
        GroupDoc.save(true, false, true);
        break;
      }
    }
  }
}
