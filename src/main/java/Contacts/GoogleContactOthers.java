package Contacts;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.UserDefinedField;
import com.google.gdata.data.contacts.Website;
import com.google.gdata.data.extensions.Organization;

import java.util.AbstractMap;

class GoogleContactOthers extends BaseContactOthers
{
	private ContactEntry _googleDoc;
	private BatchProcessor _batch;



	public GoogleContactOthers(ContactEntry googleDoc, BatchProcessor batch, GoogleGroupsEngine groups, DateTime modifiedTime, GoogleContact parent)
	{
		super(parent);
		this._googleDoc = googleDoc;
		this._batch = batch;

		// Groups
		// Also set modifiedDate to the latest Modified Date of a group (if contact belong to several groups)
		DateTime lastModified = new DateTime(0L);
		// GetGroups moves lastModified forward to the newest group update. It also drops unknown
		// memberships from the contact's list.
		this.Groups = groups.GetGroups(googleDoc.getGroupMembershipInfos(), lastModified);
		// modifiedTime is changed in place, so the caller sees the later of the contact and group
		// times.
		if (lastModified.compareTo(modifiedTime) > 0)
			modifiedTime.setValue(lastModified.getValue());

		// Sites
		for (Website website : googleDoc.getWebsites())
		{
			// Websites without a rel keep their custom label behind a "LABEL:" prefix.
			String relOrLabel = website.getRel() == null ? "LABEL:" + website.getLabel() : website.getRel().toValue();
			this.Sites.add(new AbstractMap.SimpleEntry(relOrLabel, website.getHref()));
		}

		// Organization details
		if (this._googleDoc.hasOrganizations())
		{
			// Only the first organization is read. A missing part becomes an empty string.
			this.JobTitle = this._googleDoc.getOrganizations().get(0).getOrgTitle() == null ? "" : this._googleDoc.getOrganizations().get(0).getOrgTitle().getValue();
			this.CompanyName = this._googleDoc.getOrganizations().get(0).getOrgName() == null ? "" : this._googleDoc.getOrganizations().get(0).getOrgName().getValue();
			this.Department = this._googleDoc.getOrganizations().get(0).getOrgDepartment() == null ? "" : this._googleDoc.getOrganizations().get(0).getOrgDepartment().getValue();
			this.Location = this._googleDoc.getOrganizations().get(0).getWhere() == null ? "" : this._googleDoc.getOrganizations().get(0).getWhere().getValueString();
		}

		// Comments, only if content is specified
		if (this._googleDoc.getContent() != null)
		{
			try
			{
				this.Comment = this._googleDoc.getPlainTextContent();
				// CleanTrialText edits the buffer in place, so the result is read back from sb.
				StringBuffer sb = new StringBuffer(this.Comment);
				// Here we should check and remove service text from Google comments
				GoogleHelperFromDotNet.CleanTrialText(sb);
				this.Comment = sb.toString();
			}
			catch(IllegalStateException ex)
			{
				// Content is not plain text; comment is left unset
			}
		}

		// Custom Fields
		for (UserDefinedField fld: this._googleDoc.getUserDefinedFields())
			this.Customs.add(new AbstractMap.SimpleEntry(fld.getKey(), fld.getValue()));
	}

}
